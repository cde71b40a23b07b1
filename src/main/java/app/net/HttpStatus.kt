/*
 * Classify responses by hundreds digit: 2xx is success, 3xx redirect.
 */
package app.net

fun HttpResponse.isSuccess() = statusCode / 100 == 2

fun HttpResponse.isRedirect() = statusCode / 100 == 3
