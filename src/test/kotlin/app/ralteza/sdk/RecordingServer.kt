package app.ralteza.sdk

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/** An API server on 127.0.0.1 for the tests: records each POST, answers from [answers], serves a PNG on GET. */
class RecordingServer {
    val requests = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val answers = ConcurrentHashMap<String, String>()
    @Volatile var failing = false

    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            val status = if (failing) 500 else 200
            val out = if (ex.requestMethod == "GET") png else {
                requests.add(path to JSONObject(ex.requestBody.readBytes().decodeToString()))
                (answers[path] ?: "{}").toByteArray()
            }
            ex.sendResponseHeaders(status, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }

    val url get() = "http://127.0.0.1:${http.address.port}"

    fun stop() = http.stop(0)

    /** The body of the first request to [path] that [match] accepts, waited for. */
    fun await(path: String, match: (JSONObject) -> Boolean = { true }): JSONObject =
        awaitValue { requests.firstOrNull { it.first == path && match(it.second) }?.second }
}

/** Runs the main looper until [get] gives a value; fails after 10 s. */
fun <T> awaitValue(get: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
