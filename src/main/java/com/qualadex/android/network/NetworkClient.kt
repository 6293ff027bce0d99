/*
 * Small blocking HTTP client over HttpURLConnection. A Builder collects the url, method, headers
 * and body, then buildAndRunSynchronously sends them and returns the status with the body text.
 */
package com.qualadex.android.network

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

object NetworkClient {
    enum class Method { GET, POST }

    /**
     * content is the reply's body, or its error body when the status is not 2xx.
     */
    data class Response(val status: Int, val content: String?)

    class Builder(context: Context) {
        private var url = ""
        private var method = Method.GET
        /**
         * Insertion order is kept, and setting the same header name again replaces its value.
         */
        private val headers = LinkedHashMap<String, String>()
        private var requestBody: String? = null

        fun url(url: String) = apply { this.url = url }

        fun method(method: Method) = apply { this.method = method }

        fun header(name: String, value: String) = apply { headers[name] = value }

        fun requestBody(requestBody: String) = apply { this.requestBody = requestBody }

        /**
         * Blocks the calling thread, so it must not run on the main thread, and url must be set
         * first. IOExceptions propagate to the caller.
         */
        fun buildAndRunSynchronously() : Response {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method.name
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                // Output is turned on only when a body was set, and the body is sent as UTF-8
                // bytes.
                requestBody?.let { body ->
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val status = connection.responseCode
                // A 404, for example, is read from errorStream, and a null stream gives null
                // content.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                return Response(status, stream?.bufferedReader()?.use { it.readText() })
            } finally {
                // Runs after the body is read, and also when an exception is thrown.
                connection.disconnect()
            }
        }
    }
}
