/*
 * Runs the request through RequestCall, then writes the response body into a file chosen by
 * destinationCallback. It passes copyTo a size of 1024 and two callbacks: one forwards a value
 * with the response content length to progressCallback, and the other hands a value to
 * response.appendChunk.
 */
package app.http

import app.net.HttpRequest
import app.net.HttpResponse
import app.support.copyTo
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class FileDownloadCall(request: HttpRequest) : RequestCall(request) {
    var progressCallback: ((Long, Long) -> Unit)? = null

    /**
     * Must be assigned before call runs; reading a lateinit that was never set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var destinationCallback: (HttpResponse, URL) -> File

    override fun call(): HttpResponse {
        val response = super.call()
        val destination =
            destinationCallback.invoke(response, request.url())
        // use closes the file stream even when copying throws.
        FileOutputStream(destination).use { outputStream ->
            response.bodyStream().copyTo(outputStream,
                    1024, {
                            progressCallback?.invoke(it, response.contentLength())
                        },
                    {
                        response.appendChunk(it)
                    }
                )
        }
        return response
    }
}
