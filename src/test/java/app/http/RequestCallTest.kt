/*
 * Runs the app's HTTP call classes against an in-process server on a free loopback port. Its /file
 * context answers with a fixed ten-byte body, and /echo returns whatever body was posted. The
 * tests cover a download written to a file chosen by callback, with progress reports. They also
 * cover a multipart form built from the request's fields and the boundary in its Content-Type
 * header. The last test covers an interceptor that replaces the request, and a connection failure
 * wrapped in RequestException.
 */
package app.http

import app.net.HttpRequest
import app.net.RequestException
import app.net.isSuccess
import com.sun.net.httpserver.HttpServer
import converter.BytesConverter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

class RequestCallTest {

    /**
     * Port 0 lets the system pick a free port; url() reads it back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A length of 10 matches "hello file", which is why the progress total asserted below is
        // 10.
        createContext("/file") { it.sendResponseHeaders(200, 10); it.responseBody.use { out -> out.write("hello file".toByteArray()) } }
        createContext("/echo") { exchange ->
            val body = exchange.requestBody.readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    private fun url(path: String) = URL("http://${server.address.hostString}:${server.address.port}$path")

    @After
    fun stop() = server.stop(0)

    @Test
    fun aFileDownloadsToItsDestinationWithProgress() {
        val destination = File.createTempFile("download", ".txt")
        val progress = mutableListOf<Long>()
        val call = FileDownloadCall(HttpRequest(url("/file"))).apply {
            // The callback picks the destination file; its two arguments are not used here.
            destinationCallback = { _, _ -> destination }
            // Every report must carry the total of 10; the done values are kept so the last one
            // can be checked to reach the full length.
            progressCallback = { done, total -> progress += done; assertEquals(10L, total) }
        }

        val response = call.call()

        assertTrue(response.isSuccess())
        assertEquals("hello file", destination.readText())
        // Besides the file, the response still carries the body, which the converter turns back
        // into bytes.
        assertEquals("hello file", String(BytesConverter().convert(response)))
        assertEquals(10L, progress.last())
    }

    @Test
    fun formFieldsArePostedAsMultipartUnderTheHeadersBoundary() {
        val request = HttpRequest(url("/echo"), "POST", mapOf("Content-Type" to "multipart/form-data; boundary=xyz"), listOf("name" to "Sam"))
        // No file parts: the source callback gives an empty list, so only the "name" field is
        // written.
        val call = MultipartCall(request).apply { sourceCallback = { _, _ -> emptyList<Any>() } }

        // The boundary comes from the header. Each part opens with --xyz and is typed text/plain,
        // the body ends with --xyz--, and every line ends in CRLF.
        assertEquals("--xyz\r\nContent-Disposition: form-data; name=\"name\"\r\nContent-Type: text/plain\r\n\r\nSam\r\n--xyz--\r\n",
            String(call.call().body))
    }

    @Test
    fun anInterceptorMayReplaceTheRequestAndAFailureComesAsRequestException() {
        // /missing is never requested: the interceptor swaps in /file before sending.
        val redirected = RequestCall(HttpRequest(url("/missing"), interceptor = { HttpRequest(url("/file")) })).call()
        assertEquals("hello file", String(redirected.body))

        val closed = url("/file")
        // With the server stopped the connection fails, and the cause inside RequestException is
        // the IOException.
        server.stop(0)
        val failure = assertThrows(RequestException::class.java) { RequestCall(HttpRequest(closed)).call() }
        assertTrue(failure.exception is IOException)
    }
}
