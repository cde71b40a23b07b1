/*
 * Holds what HttpClient needs to send one request, with defaults for a plain GET that has no
 * headers or body. The body writer is the only part that can change after construction.
 */
package app.net

import java.io.OutputStream
import java.net.URL

/** A request for HttpClient: form fields go in the body unless a body writer is set. */
class HttpRequest(
    private val url: URL,
    private val method: String = "GET",
    private val headers: Map<String, String> = emptyMap(),
    private val formFields: List<Pair<String, Any?>> = emptyList(),
    private val client: HttpClient = HttpClient(),
    private val interceptor: ((HttpRequest) -> HttpRequest?)? = null,
    private val responseCallback: ((HttpRequest, HttpResponse) -> Any?)? = null
) {
    /**
     * The writer's Long result is the byte count on the counting call, and HttpClient hands that
     * count back as the length on the writing call.
     */
    private var bodyWriter: ((HttpRequest, OutputStream?, Long) -> Long)? = null

    fun url() = url
    fun method() = method
    fun headers() = headers
    fun formFields(): Iterable<Pair<String, Any?>> = formFields
    fun client() = client
    fun interceptor() = interceptor
    fun responseCallback() = responseCallback
    fun bodyWriter() = bodyWriter

    /** The writer is called with a null stream to count the body, then with the stream. */
    fun setBodyWriter(writer: (HttpRequest, OutputStream?, Long) -> Long) {
        bodyWriter = writer
    }
}
