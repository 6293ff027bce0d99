// Stand-in for the Assistants API server (https://api.openai.com/v1), which can't be reached here:
// a small HTTP server on 127.0.0.1 that keeps threads, messages and runs in memory and answers from
// the thread's last question and the run's instructions. start() routes this JVM's
// https://api.openai.com URLs to it; the start example and the tests call it, the app never does.
package com.qualadex.android.network

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object AssistantsApiServer {
    private const val HOST = "api.openai.com"

    private class Run(val threadId: String, val instructions: String, var polls: Int = 0)

    // thread id -> its messages as (role, text), oldest first; handled on the server's one thread
    private val threads = HashMap<String, MutableList<Pair<String, String>>>()
    private val runs = HashMap<String, Run>()
    private var lastId = 0
    private var server: HttpServer? = null
    @Volatile private var apiKey = ""
    @Volatile private var assistantId = ""
    // the status each run ends with; a test may set another, and only a completed run answers
    @Volatile var endStatus = "completed"

    /**
     * Starts the server once in this JVM and sets the api key and assistant id it accepts.
     */
    @Synchronized
    fun start(apiKey: String, assistantId: String) {
        this.apiKey = apiKey
        this.assistantId = assistantId
        if (server != null) return
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/v1/threads") { handle(it) }
        server.start()
        this.server = server
        // a URL made before the factory keeps the JDK's own https handler for every other host
        val https = URL("https://$HOST/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection = if (url.host == HOST) {
                    URL("http", server.address.hostString, server.address.port, url.file).openConnection()
                } else {
                    URL(https, url.toString()).openConnection()
                }
            }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v1/threads").split('/').filter { it.isNotEmpty() }
        val body = exchange.requestBody.readBytes().decodeToString()
        val (status, reply) = if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            401 to error("invalid api key")
        } else {
            route(exchange.requestMethod, path, body)
        }
        val bytes = reply.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, body: String): Pair<Int, JsonObject> {
        if (method == "POST" && path.isEmpty()) {
            val threadId = "thread_${++lastId}"
            threads[threadId] = mutableListOf()
            // Only the id is returned, unlike the real Assistants API, whose thread object also
            // carries fields such as object and created_at.
            return 200 to buildJsonObject { put("id", threadId) }
        }
        val messages = threads[path.getOrNull(0)] ?: return 404 to error("no such thread")
        val resource = path.drop(1)
        return when {
            resource == listOf("messages") && method == "POST" -> {
                // Every posted message is stored as a user message and any role in the body is
                // ignored, unlike the real API, which keeps the role the request gives.
                messages.add("user" to field(body, "content"))
                200 to buildJsonObject { put("id", "msg_${++lastId}") }
            }
            resource == listOf("messages") -> 200 to buildJsonObject {
                put("data", buildJsonArray {
                    messages.asReversed().forEach { (role, text) ->
                        add(Json.parseToJsonElement("""{"role": "$role", "content": [{"type": "text", "text": {"value": ${Json.encodeToString(text)}}}]}"""))
                    }
                })
            }
            resource == listOf("runs") && method == "POST" -> {
                if (field(body, "assistant_id") != assistantId) return 404 to error("no such assistant")
                val runId = "run_${++lastId}"
                runs[runId] = Run(path[0], field(body, "additional_instructions"))
                200 to buildJsonObject { put("id", runId); put("status", "queued") }
            }
            resource.size == 2 && resource[0] == "runs" && method == "GET" -> {
                val run = runs[resource[1]]?.takeIf { it.threadId == path[0] } ?: return 404 to error("no such run")
                // the first poll finds the run in progress, the second ends it, with its answer if completed
                if (++run.polls == 2 && endStatus == "completed") messages.add("assistant" to answer(messages.last { it.first == "user" }.second, run.instructions))
                200 to buildJsonObject { put("id", resource[1]); put("status", if (run.polls < 2) "in_progress" else endStatus) }
            }
            else -> 404 to error("unknown request")
        }
    }

    /**
     * Restates the question, greets the user by the name the instructions give, and counts the
     * practice answers they list and how many are correct.
     */
    private fun answer(question: String, instructions: String): String {
        val name = Regex("User's name is (.+?)\\.").find(instructions)?.groupValues?.get(1)
        val answered = Regex("f_id: ").findAll(instructions).count()
        val correct = Regex("c: true").findAll(instructions).count()
        val greeting = if (name != null) "Hi $name! " else ""
        return "${greeting}You asked: ${question.trim()} You have answered $answered practice questions, $correct of them correctly."
    }

    private fun field(body: String, name: String) = Json.parseToJsonElement(body).jsonObject[name]?.jsonPrimitive?.content.orEmpty()

    private fun error(message: String) = buildJsonObject { put("error", buildJsonObject { put("message", message) }) }
}
