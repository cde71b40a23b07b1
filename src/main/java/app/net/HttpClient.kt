/*
 * Carries out one HttpRequest: it sets the method and headers, writes a body when there is one,
 * then wraps the status, the body stream and the length in an HttpResponse.
 */
package app.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLEncoder

/** Sends an HttpRequest over HttpURLConnection; I/O failures come as RequestException. */
class HttpClient {
    fun execute(request: HttpRequest): HttpResponse {
        try {
            val connection = request.url().openConnection() as HttpURLConnection
            connection.requestMethod = request.method()
            request.headers().forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val writer = request.bodyWriter()
            // Fields are URL-encoded as name=value pairs joined by "&", and a null value is sent
            // empty. For example, a=1 and b=null give a=1&b=.
            val form = request.formFields().joinToString("&") { (name, value) ->
                URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value?.toString() ?: "", "UTF-8")
            }.toByteArray()
            if (writer != null || form.isNotEmpty()) {
                connection.doOutput = true
                // The length must be fixed before the output stream opens. With a writer, the form
                // is not sent at all.
                val length = writer?.invoke(request, null, 0) ?: form.size.toLong()
                connection.setFixedLengthStreamingMode(length)
                connection.outputStream.use { if (writer != null) writer(request, it, length) else it.write(form) }
            }
            val status = connection.responseCode
            // Statuses of 400 and up read the error stream, and an empty stream replaces a missing
            // one.
            val body = if (status >= 400) connection.errorStream ?: ByteArray(0).inputStream() else connection.inputStream
            return HttpResponse(status, body, connection.contentLengthLong)
        } catch (e: IOException) {
            throw RequestException(e)
        }
    }
}
