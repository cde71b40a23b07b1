/*
 * Update-check values, defaulting to -1 and an empty condition.
 */
package xyz.garvira.vxm.utils.update

import androidx.annotation.Keep

@Keep
data class UpdateInfo(
    val latestVersion: Int = -1,
    val versionsToUpdate: Int = -1,
    val updateCondition: String = ""
)
