/*
 * Builds a multipart/form-data body by installing a body writer on the request at construction.
 * The writer emits one text/plain part per form field, each opened by a boundary line, then the
 * closing boundary, and returns the byte count. With a null stream it only counts, because the
 * MultipartUtils writers skip writing then. sourceCallback is read on every body write, so it must
 * be set before then.
 */
package app.http

import app.net.HttpRequest
import java.io.OutputStream
import java.net.URL

class MultipartCall(request: HttpRequest) : RequestCall(request) {
    var progressCallback: ((Long, Long) -> Unit)? = null

    lateinit var sourceCallback: (HttpRequest, URL) -> Iterable<*>

    private var bodyWriter: (HttpRequest, OutputStream?, Long) -> Long
    private val boundary: String

    init {
        // Reuses a boundary already in the request's Content-Type header, so the body matches what
        // the header announces.
        boundary = MultipartUtils.generateBoundary(request)
        // Returns the total bytes of the body; progress is reported once, at the end, with that
        // total and the contentLength passed to the writer.
        bodyWriter = { request, outputStream, contentLength ->
            var bytesWritten = 0L
            for ((first, value) in request.formFields()) {
                // Example: boundary b, field a with value 1 gives 3+2+40+2+24+2+2+1+2 = 78 bytes
                // for this part.
                bytesWritten += MultipartUtils.writeString(outputStream, "--$boundary") +
                        MultipartUtils.writeCrlf(outputStream) +
                        MultipartUtils.writeString(
                            outputStream,
                            "Content-Disposition: form-data; name=\"$first\""
                        ) +
                        MultipartUtils.writeCrlf(outputStream) +
                        MultipartUtils.writeString(outputStream, "Content-Type: text/plain") +
                        MultipartUtils.writeCrlf(outputStream) +
                        MultipartUtils.writeCrlf(outputStream) +
                        MultipartUtils.writeString(outputStream, value.toString()) +
                        MultipartUtils.writeCrlf(outputStream)
            }
            val sources = sourceCallback.invoke(
                request,
                request.url()
            ).iterator()
            if (sources.hasNext()) {
                // File parts cannot be written: any source aborts the body
                sources.next()
                throw NullPointerException()
            }
            bytesWritten += MultipartUtils.writeString(outputStream, "--$boundary--") +
                    MultipartUtils.writeCrlf(outputStream)
            progressCallback?.invoke(bytesWritten, contentLength)
            bytesWritten
        }
        // The request keeps this writer now, while the callbacks it reads are looked up only when
        // it runs, so they may be set after construction.
        request.setBodyWriter(bodyWriter)
    }
}
