// Stand-in for the IPTV panel server, which cannot be had here: a small working replacement on the
// JDK's own HTTP server, answering the app's JSON API, the XMLTV guide, the media addresses and the
// update file from panel-data.json beside it. Run alone: PanelStub.main([port]).
package uptv.team.uptvplayer.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

class PanelStub(
    val data: JsonObject = JsonParser.parseString(File(DIR, "panel-data.json").readText()).asJsonObject,
    port: Int = 0
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val media = File(DIR, "sample.ts").readBytes()
    // Films and episodes get a minute, so the player can be used: made with
    // ffmpeg -f lavfi -i testsrc=size=64x36:rate=5:duration=60 -c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 50 -b:v 8k -f mpegts film.ts
    private val film = File(DIR, "film.ts").readBytes()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", (e.message ?: "error").toByteArray())
            }
        }
    }

    fun start(): PanelStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        val parts = path.trim('/').split("/")
        when {
            path == "/player_api.php" -> api(exchange, query)
            path == "/epg_download.php" -> send(exchange, 200, "application/gzip", gzip(guide().toByteArray()))
            path == "/update.json" -> send(exchange, 200, "application/json", update().toString().toByteArray())
            parts[0] == "live" && parts.size >= 4 && account(parts[1], parts[2]) -> live(exchange, parts)
            // Any numeric value in the fourth part of the path gets the same sample bytes,
            // whatever the time and duration asked for, whereas a real catch-up archive returns
            // the recording for the requested time.
            parts[0] == "timeshift" && parts.size == 6 && account(parts[1], parts[2]) &&
                parts[3].toIntOrNull() != null && streamIds("live_streams", "stream_id").contains(parts[5].substringBefore(".")) ->
                send(exchange, 200, "video/mp2t", media)
            parts[0] == "movie" && parts.size == 4 && account(parts[1], parts[2]) &&
                streamIds("vod_streams", "stream_id").contains(parts[3].substringBefore(".")) ->
                send(exchange, 200, "video/mp2t", film)
            parts[0] == "series" && parts.size == 4 && account(parts[1], parts[2]) && episodeIds().contains(parts[3].substringBefore(".")) ->
                send(exchange, 200, "video/mp2t", film)
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    /**
     * The update file, with the download address made absolute on this server.
     */
    private fun update() = data.getAsJsonObject("update").deepCopy().apply {
        val apk = this["url"].asString
        if (apk.startsWith("/")) addProperty("url", url + apk)
    }

    private fun findAccount(user: String?, pass: String?): JsonObject? = data.getAsJsonArray("accounts").map { it.asJsonObject }
        .firstOrNull { it["username"].asString == user && it["password"].asString == pass }

    /**
     * Media and lists are served only to an active account.
     */
    private fun account(user: String?, pass: String?) = findAccount(user, pass)?.get("status")?.asString == "Active"

    private fun streamIds(list: String, key: String) = data.getAsJsonArray(list).map { it.asJsonObject[key].asString }

    private fun episodeIds() = data.getAsJsonArray("series").flatMap { series ->
        series.asJsonObject.getAsJsonObject("seasons").entrySet().flatMap { season -> season.value.asJsonArray.map { it.asJsonObject["id"].asString } }
    }

    private fun api(exchange: HttpExchange, query: Map<String, String>) {
        val found = findAccount(query["username"], query["password"])
        if (query["device_id"].isNullOrEmpty()) return send(exchange, 400, "application/json", "{}".toByteArray())
        if (found == null) return send(exchange, 401, "application/json", "{}".toByteArray())
        val action = query["action"]
        if (action != null && found["status"].asString != "Active") return send(exchange, 403, "application/json", "{}".toByteArray())
        val body = when (action) {
            null -> JsonObject().apply { add("user_info", found.deepCopy().apply { remove("password") }) }
            "get_live_categories", "get_vod_categories", "get_series_categories" -> data[action.removePrefix("get_")]
            "get_live_streams", "get_vod_streams" -> data[action.removePrefix("get_")]
            "get_series" -> JsonArray().apply {
                data.getAsJsonArray("series").forEach { item ->
                    add(item.asJsonObject.deepCopy().apply { remove("seasons"); remove("genre"); remove("backdrop_path") })
                }
            }
            "get_series_info" -> seriesInfo(query["series_id"]) ?: return send(exchange, 404, "application/json", "{}".toByteArray())
            else -> return send(exchange, 400, "application/json", "{}".toByteArray())
        }
        send(exchange, 200, "application/json", body.toString().toByteArray())
    }

    private fun seriesInfo(seriesId: String?): JsonObject? {
        val series = data.getAsJsonArray("series").map { it.asJsonObject }.firstOrNull { it["series_id"].asString == seriesId } ?: return null
        val info = JsonObject()
        for (key in listOf("plot", "genre", "rating", "cover", "backdrop_path")) info.add(key, series[key])
        val episodes = JsonObject()
        for ((season, list) in series.getAsJsonObject("seasons").entrySet()) {
            episodes.add(season, JsonArray().apply {
                list.asJsonArray.forEachIndexed { index, element ->
                    val episode = element.asJsonObject
                    add(JsonObject().apply {
                        add("id", episode["id"])
                        addProperty("episode_num", index + 1)
                        add("title", episode["title"])
                        add("container_extension", episode["container_extension"])
                        addProperty("season", season.toInt())
                        add("info", JsonObject().apply { add("duration", episode["duration"]) })
                    })
                }
            })
        }
        return JsonObject().apply { add("info", info); add("episodes", episodes) }
    }

    /**
     * Live channels are HLS: a playlist of the last three two-second segments, made from the clock.
     */
    private fun live(exchange: HttpExchange, parts: List<String>) {
        val id = parts[3].substringBefore(".")
        if (!streamIds("live_streams", "stream_id").contains(id)) return send(exchange, 404, "text/plain", "not found".toByteArray())
        // Every segment address is answered with the same sample bytes, whatever its sequence
        // number, whereas a real live source serves a different stretch of the broadcast in each
        // segment.
        if (parts.size == 5) return send(exchange, 200, "video/mp2t", media)
        val sequence = System.currentTimeMillis() / 2000
        val playlist = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
        for (segment in sequence until sequence + 3) playlist.append("#EXTINF:2.0,\n$id/$segment.ts\n")
        send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().toByteArray())
    }

    /**
     * XMLTV for every channel with a guide id: half-hour programmes from six hours back to six
     * hours ahead of now.
     */
    fun guide(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Tbilisi") }
        val halfHour = 30 * 60 * 1000L
        val first = System.currentTimeMillis() / halfHour * halfHour - 12 * halfHour
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        for (stream in data.getAsJsonArray("live_streams").map { it.asJsonObject }) {
            val channel = stream["epg_channel_id"]?.takeIf { !it.isJsonNull }?.asString?.ifEmpty { null } ?: stream["stream_id"].asString
            // The schedule is made up fresh on each request: each channel gets twenty-four
            // numbered half-hour slots with placeholder titles, not a broadcaster's real listings.
            for (slot in 0 until 24) {
                val start = first + slot * halfHour
                xml.append("<programme start=\"${format.format(Date(start))}\" stop=\"${format.format(Date(start + halfHour))}\" channel=\"$channel\">")
                    .append("<title>${stream["name"].asString} ${slot + 1}</title><desc>Programme ${slot + 1} of ${stream["name"].asString}</desc></programme>\n")
            }
        }
        return xml.append("</tv>\n").toString()
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        val DIR = File(System.getProperty("stubs.dir", "stubs"))

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = PanelStub(port = args.firstOrNull()?.toInt() ?: 8080).start()
            println("Panel stand-in at ${stub.url}")
        }
    }
}
