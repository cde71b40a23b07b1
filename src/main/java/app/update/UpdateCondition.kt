/*
 * Each function returns one fixed rule name, one for each way of matching builds.
 */
package app.update

/** How the server's versionsToUpdate picks the builds that must update. */
internal object UpdateCondition {
    fun exact() = "exact"
    fun lessOrEqual() = "lessOrEqual"
    fun greaterOrEqual() = "greaterOrEqual"
    fun never() = "never"
}
