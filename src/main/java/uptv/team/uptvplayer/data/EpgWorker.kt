/*
 * Background job that downloads the programme guide from the app server, saves each parsed batch
 * to the Room database, then removes old entries. doWork runs on the IO dispatcher and needs a
 * stored username. It streams the HTTP body to a cache file, reads that file as gzip or else as
 * raw bytes, and passes each batch from the parser to the DAO. Non-200 responses, tiny files,
 * exceptions and runs where no batch was saved all return retry. The finally block deletes the
 * temp file and closes the connection.
 */
package uptv.team.uptvplayer.data

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import uptv.team.uptvplayer.database.AppDatabase

class EpgWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val session = SessionManager(applicationContext)
        val user = session.getUsername()
        // No logged-in user: nothing to download
        if (user.isNullOrEmpty()) return@withContext Result.failure()

        val urlString = "${AppConfig.SERVER_URL}/epg_download.php"

        // The file name is fixed, so each run overwrites the previous file, because
        // FileOutputStream truncates it.
        val outputFile = File(applicationContext.cacheDir, "epg_temp.gz")
        var connection: HttpURLConnection? = null

        try {
            Log.d("EpgWorker", "--- STEP 1: DOWNLOADING VIA PHP ---")
            Log.d("EpgWorker", "Url: $urlString")

            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection

            connection.setRequestProperty("User-Agent", "UptvPlayer/1.0")
            // The connect timeout is 30 s. The read timeout of 60 s applies to each read that
            // stalls, not to the whole download.
            connection.connectTimeout = 30000
            connection.readTimeout = 60000
            connection.instanceFollowRedirects = true
            connection.connect()

            val responseCode = connection.responseCode
            Log.d("EpgWorker", "Response Code: $responseCode")

            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("EpgWorker", "Server Error: $responseCode")
                return@withContext Result.retry()
            }

            Log.d("EpgWorker", "Content-Length from server: ${connection.contentLength}")

            connection.inputStream.use { input ->
                FileOutputStream(outputFile).use { output -> input.copyTo(output) }
            }

            Log.d("EpgWorker", "Download FINISHED. Local size: ${outputFile.length()} bytes")
            // A body under 100 bytes counts as a failed download and is retried.
            if (outputFile.length() < 100) {
                Log.e("EpgWorker", "FAILURE: File is still empty! Check epg_download.php on server.")
                return@withContext Result.retry()
            }

            Log.d("EpgWorker", "--- STEP 2: PARSING ---")

            val fis = FileInputStream(outputFile)
            // The GZIPInputStream constructor reads the header at once, so a non-gzip file throws
            // here. The first stream is closed because it has already consumed bytes, and the file
            // is reopened from the start.
            val iptvInputStream = try {
                GZIPInputStream(fis)
            } catch (e: Exception) {
                Log.w("EpgWorker", "Not GZIP. Trying plain text...")
                fis.close()
                FileInputStream(outputFile)
            }

            val database = AppDatabase.getDatabase(applicationContext)
            val parser = EpgParser()

            var savedBatches = 0
            // count is the value that parse returns, and the lambda is called once for each batch.
            val count = iptvInputStream.use {
                parser.parse(it) { programs ->
                    try {
                        // runBlocking holds the parser thread until the insert and a 50 ms pause
                        // finish. A failing batch is logged and skipped, so later batches still
                        // get inserted.
                        runBlocking {
                            database.epgDao().insertAll(programs)
                            delay(50)
                        }
                        savedBatches++
                    } catch (e: Exception) {
                        Log.e("EpgWorker", "DB Error during insert: ${e.message}")
                    }
                }
            }

            // When no batch was saved, the old guide is kept and the run is retried.
            if (count > 0 && savedBatches == 0) return@withContext Result.retry()

            // When zero programmes are parsed, the run still reports success, but no old entries
            // are deleted.
            if (count == 0) {
                Log.w("EpgWorker", "WARNING: 0 programs parsed.")
            } else {
                Log.d("EpgWorker", "SUCCESS! Programs count: $count")
                // The cutoff is in seconds: now minus 259,200. For example, now = 1,000,000 gives
                // a cutoff of 740,800.
                val threeDaysAgo = (System.currentTimeMillis() / 1000) - (3 * 24 * 3600)
                database.epgDao().deleteOldPrograms(threeDaysAgo)
            }

            return@withContext Result.success()

        } catch (e: Exception) {
            Log.e("EpgWorker", "CRITICAL EXCEPTION", e)
            return@withContext Result.retry()
        } finally {
            // This runs on success, retry and exception alike, so the temp file never survives a
            // run.
            if (outputFile.exists()) Log.d("EpgWorker", "Temp file deleted: ${outputFile.delete()}")
            connection?.disconnect()
        }
    }
}
