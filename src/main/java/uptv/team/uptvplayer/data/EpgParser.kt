/*
 * Streams an XMLTV-style document with a pull parser and turns each programme element that has a
 * channel and a title into an EpgProgram, with start and stop converted to epoch seconds.
 * Programmes are handed to onBatchReady in copied batches of 2000, then one final partial batch,
 * and the total kept count is returned. parseDateFast reads digits at fixed positions plus an
 * optional zone offset using the shared UTC calendar field, and falls back to SimpleDateFormat.
 * Every parse call on one instance uses that same Calendar.
 */
package uptv.team.uptvplayer.data

import android.util.Log

import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class EpgParser {

    /**
     * UTC, so set() treats the digits as UTC wall time and the zone offset is subtracted
     * afterwards.
     */
    private val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(inputStream: InputStream, onBatchReady: (List<EpgProgram>) -> Unit): Int {
        val buffer = ArrayList<EpgProgram>(2000)
        var totalCount = 0

        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        // A null encoding lets the parser detect it from the document itself.
        parser.setInput(inputStream, null)

        var eventType = parser.eventType
        // Fallback pattern: 14 digits, a space, then an RFC 822 zone such as +0300.
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())

        // Fields of the programme currently open; the programme start tag resets them.
        var start: String? = null
        var stop: String? = null
        var channelId: String? = null
        var title: String? = null
        var desc: String? = null
        // Флаг для лога
        var channelIdLogged = false

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // parser.name is null for text events, so only the tag branches below use it.
            val tagName = parser.name

            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (tagName) {
                        "programme" -> {
                            start = parser.getAttributeValue(null, "start")
                            stop = parser.getAttributeValue(null, "stop")
                            channelId = parser.getAttributeValue(null, "channel")
                            // Cleared so a programme without title or desc does not inherit the
                            // previous one's.
                            title = null
                            desc = null
                        }
                        "title" -> {
                            // Moves onto the text event; for an empty element it lands on END_TAG
                            // and parser.text is null.
                            parser.next()
                            title = parser.text
                        }
                        "desc" -> {
                            parser.next()
                            desc = parser.text
                        }
                    }
                }

                XmlPullParser.END_TAG -> {
                    if (tagName == "programme") {
                        // Programmes lacking a channel or title are dropped and not counted.
                        if (channelId != null && title != null) {
                            // --- ЛОГИРОВАНИЕ ПЕРВОГО ID ---
                            // Выведем в лог первый найденный ID канала
                            if (!channelIdLogged) {
                                // Logged at most once per parse call, guarded by channelIdLogged.
                                Log.w("EpgParser", "!!! ВАЖНО !!! Пример channel_id из файла XML: '$channelId'")
                                channelIdLogged = true
                            }

                            // Missing or unparsable times become 0.
                            val startSec = parseDateFast(start, dateFormat)
                            val stopSec = parseDateFast(stop, dateFormat)

                            buffer.add(
                                EpgProgram(
                                    0,
                                    channelId,
                                    title,
                                    desc,
                                    startSec,
                                    stopSec
                                )
                            )
                            totalCount++

                            if (buffer.size >= 2000) {
                                // A copy is passed because buffer is cleared and reused
                                // immediately after.
                                onBatchReady(ArrayList(buffer))
                                buffer.clear()

                                // Flushes happen only at multiples of 2000, so this logs on every
                                // fifth flush: 10000, 20000 and so on.
                                if (totalCount % 10000 == 0) {
                                    Log.d("EpgParser", "Обработано $totalCount передач...")
                                }
                            }
                            start = null; stop = null; channelId = null; title = null; desc = null
                        }
                    }
                }
            }
            eventType = parser.next()
        }

        // Sends the remaining fewer than 2000 items; a document with no kept programmes gets no
        // callback and returns 0.
        if (buffer.isNotEmpty()) {
            onBatchReady(ArrayList(buffer))
        }

        return totalCount
    }

    private fun parseDateFast(dateStr: String?, fallbackFormat: SimpleDateFormat): Long {
        if (dateStr.isNullOrEmpty()) return 0L
        try {
            // The fast path needs yyyyMMddHHmmss in the first 14 characters; non-digits throw and
            // fall through to the fallback.
            if (dateStr.length >= 14) {
                val year = dateStr.substring(0, 4).toInt()
                // Calendar months are zero-based.
                val month = dateStr.substring(4, 6).toInt() - 1
                val day = dateStr.substring(6, 8).toInt()
                val hour = dateStr.substring(8, 10).toInt()
                val minute = dateStr.substring(10, 12).toInt()
                val second = dateStr.substring(12, 14).toInt()

                calendar.set(year, month, day, hour, minute, second)
                // Example: digits 120000 with +0300 are first taken as 12:00:00 UTC, then 10800000
                // ms is subtracted, giving 09:00:00 UTC.
                var timestamp = calendar.timeInMillis
                if (dateStr.length >= 19) {
                    // Index 14 is expected to be a space and 15 the sign; anything other than '-'
                    // counts as positive.
                    val sign = if (dateStr[15] == '-') -1 else 1
                    val offsetHour = dateStr.substring(16, 18).toInt()
                    val offsetMin = dateStr.substring(18, 20).toInt()
                    val offsetMillis = (offsetHour * 3600000 + offsetMin * 60000) * sign
                    timestamp -= offsetMillis
                }
                return timestamp / 1000
            }
        } catch (e: Exception) {}

        // Reached for strings shorter than 14 characters or when the fast path throws; any parse
        // failure yields 0.
        return try {
            val date = fallbackFormat.parse(dateStr)
            (date?.time ?: 0L) / 1000
        } catch (e: Exception) {
            0L
        }
    }
}
