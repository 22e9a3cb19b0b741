// Stand-in for the app's content servers: serves the files of stubs/data and computes the paginated blog API
// from stubs/data/posts.json. It listens on 127.0.0.1; client() sends every app request to it.
package contentserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class ContentServer(private val data: File = File("stubs/data")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Every request received: its path and query. */
    val requests = mutableListOf<String>()

    /** While true, every request fails with HTTP 503. */
    @Volatile var failing = false

    init {
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    fun client(): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val uri = exchange.requestURI
        synchronized(requests) { requests += uri.toString() }
        val file = File(data, uri.path.substringAfterLast('/'))
        val (code, body) = when {
            failing -> 503 to "unavailable"
            uri.path.endsWith("/paginatedBlog/") -> blogPage(uri.rawQuery.orEmpty(), exchange.requestHeaders.getFirst("x-api-key"))
            file.isFile -> 200 to file.readText()
            else -> 404 to "not found"
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun blogPage(query: String, apiKey: String?): Pair<Int, String> {
        if (apiKey.isNullOrEmpty()) return 403 to "missing x-api-key"
        val params = query.split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val all = JSONArray(File(data, "posts.json").readText())
        val posts = (0 until all.length()).map { all.getJSONObject(it) }.filter { it.optString("blogKey") == params["blogKey"] }
        val date = { post: JSONObject -> post.getJSONObject("date").getLong("sec") }
        val sorted = when (params["sort"]) {
            "dateAsc" -> posts.sortedBy(date)
            "nameAZ" -> posts.sortedBy { it.getString("title") }
            "nameZA" -> posts.sortedByDescending { it.getString("title") }
            "rand" -> posts.shuffled()
            else -> posts.sortedByDescending(date)
        }
        val limit = params["limit"]?.toIntOrNull() ?: 25
        val page = params["page"]?.toIntOrNull() ?: 1
        return 200 to JSONObject().put("entries", JSONArray(sorted.drop((page - 1) * limit).take(limit))).toString()
    }
}
