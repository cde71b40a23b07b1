/*
 * Generic over T, so each result type gets its own converter.
 */
package app.net

/** Turns a response into a value of type T. */
interface ResponseConverter<T> {
    fun convert(response: HttpResponse): T
}
