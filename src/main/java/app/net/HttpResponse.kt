/*
 * body drains the stream into chunks on its first read, unless bodyStream was already handed out.
 * After that, it returns only the chunks appended so far and never reads the stream again.
 */
package app.net

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** A response whose body is read from its stream, or built from the chunks a reader appends. */
class HttpResponse(val statusCode: Int, private val stream: InputStream, private val contentLength: Long) {
    private val chunks = ByteArrayOutputStream()
    private var streamTaken = false

    fun bodyStream(): InputStream {
        streamTaken = true
        return stream
    }

    fun contentLength() = contentLength

    fun appendChunk(chunk: ByteArray) {
        chunks.write(chunk)
    }

    val body: ByteArray
        get() {
            if (!streamTaken) appendChunk(bodyStream().use { it.readBytes() })
            return chunks.toByteArray()
        }
}
