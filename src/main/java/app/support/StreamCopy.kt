/*
 * Copies the stream to out in bufferSize chunks, calls onProgress with the running byte total
 * after each chunk, and at end of stream passes onCopy one in-memory copy of every byte.
 */
package app.support

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

fun InputStream.copyTo(
    out: OutputStream,
    bufferSize: Int,
    onProgress: ((progress: Long) -> Unit)?,
    onCopy: ((bytes: ByteArray) -> Unit)?
): Long {
    val buffer = ByteArray(bufferSize)
    var read = read(buffer)
    val bytes = ByteArrayOutputStream(bufferSize)
    var totalRead = 0L
    // A read of 0 bytes keeps the loop going; only -1 ends it.
    while (read >= 0) {
        out.write(buffer, 0, read)
        bytes.write(buffer, 0, read)
        totalRead += read
        onProgress?.invoke(totalRead)
        read = read(buffer)
    }
    onCopy?.invoke(bytes.toByteArray())
    return totalRead
}
