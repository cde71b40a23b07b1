/*
 * Helpers for multipart bodies: a boundary taken from the request or made from the clock, and
 * writers that return their byte counts and write nothing to a null stream, so a body can be
 * measured without output.
 */
package app.http

import app.net.HttpRequest
import java.io.OutputStream

object MultipartUtils {
    private val CRLF_BYTES = "\r\n".toByteArray()
    fun generateBoundary(request: HttpRequest): String {
        val contentType = request.headers()["Content-Type"]
        val parts = contentType?.split("boundary=", limit = 2)
        // Example: "multipart/form-data; boundary=xyz" gives xyz; with no header or no boundary=
        // text, the current time in millis written in hex is used.
        return parts?.getOrNull(1) ?: System.currentTimeMillis().toString(16)
    }

    fun writeString(outputStream: OutputStream?, string: String): Int {
        val bytes = string.toByteArray()
        outputStream?.write(bytes)
        return bytes.size
    }

    fun writeCrlf(outputStream: OutputStream?): Int {
        outputStream?.write(CRLF_BYTES)
        return CRLF_BYTES.size
    }
}
