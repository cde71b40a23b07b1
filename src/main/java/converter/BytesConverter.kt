/*
 * Hands back the raw response body as bytes, with no parsing or decoding.
 */
package converter

import app.net.HttpResponse
import app.net.ResponseConverter

class BytesConverter : ResponseConverter<ByteArray> {
    override fun convert(response: HttpResponse): ByteArray {
        return response.body
    }
}
