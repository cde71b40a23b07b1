/*
 * Runs one HTTP request as a Callable: the request's interceptor may replace it, the client
 * executes the result, and the response callback may replace the response. A RequestException is
 * rethrown unchanged, after interruptCallback is notified if its cause is an
 * InterruptedIOException; any other exception is wrapped in a RequestException.
 */
package app.http

import app.net.HttpRequest
import app.net.HttpResponse
import app.net.RequestException
import java.io.InterruptedIOException
import java.util.concurrent.Callable

open class RequestCall(val request: HttpRequest) : Callable<HttpResponse> {
    // Notified with the request when the call fails because of an interrupted I/O operation
    private var interruptCallback: ((HttpRequest) -> Unit)? = null

    override fun call(): HttpResponse {
        try {
            val interceptor = request.interceptor()
            // With no interceptor, or one that returns null, the original request is sent.
            val actual = interceptor?.invoke(request) ?: request
            val response = request.client().execute(actual)
            return request.responseCallback()?.invoke(actual, response) as HttpResponse? ?: response
        } catch (e: RequestException) {
            val cause = e.exception
            if (cause is InterruptedIOException) {
                if (interruptCallback != null) {
                    interruptCallback!!.invoke(request)
                }
            }
            throw e
        } catch (e: Exception) {
            throw RequestException(e)
        }
    }
}
