/*
 * Checks a remote JSON manifest on a background thread and compares its versionCode with the
 * installed one, then either runs the caller's onProceed on the UI thread or shows a dialog that
 * the user cannot dismiss without choosing. Choosing install queues the APK with DownloadManager,
 * while a polling thread drives a progress dialog and a broadcast receiver waits for that
 * download's completion. The finished APK is installed only if its package name and signing
 * certificates match the running app; otherwise it is deleted. onProceed runs when there is no
 * newer version, when the check fails, and when the user picks the later option, but not when they
 * choose install.
 */
package uptv.team.uptvplayer

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import uptv.team.uptvplayer.data.AppConfig

class AppUpdater(private val activity: Activity) {

    fun check(onProceed: () -> Unit) {
        thread {
            try {
                // The manifest is read with blocking I/O, which is why the whole check runs inside
                // thread rather than on the caller's thread.
                val connection = URL(AppConfig.UPDATE_URL).openConnection()
                // Skipping caches keeps a stale copy of the manifest from hiding a newer release.
                connection.useCaches = false // Ignorar caché

                val jsonText = BufferedReader(InputStreamReader(connection.getInputStream(), Charsets.UTF_8))
                    .use { it.readText() }

                val json = JSONObject(jsonText)

                // A missing versionCode reads as 0, so it yields no update for any installed code
                // of 0 or more.
                val remoteVersionCode = json.optInt("versionCode", 0)
                val remoteUrl = json.optString("url")
                val notes = json.optString("notes")

                val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                // Both branches produce an Int so the comparison below is the same on every API
                // level.
                val currentVersionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    pInfo.longVersionCode.toInt()
                } else {
                    pInfo.versionCode
                }

                // The dialog and the callback touch the UI, so they are posted back to the main
                // thread.
                activity.runOnUiThread {
                    // For example, a remote 15 against an installed 14 shows the dialog, while 14
                    // against 14 goes straight to onProceed.
                    if (remoteVersionCode > currentVersionCode) {
                        showUpdateDialog(notes, remoteUrl, onProceed)
                    } else {
                        onProceed()
                    }
                }
            } catch (e: Exception) {
                // Any failure, whether network, JSON or package lookup, is treated like "no
                // update" so startup is never blocked.
                e.printStackTrace()
                activity.runOnUiThread {
                    onProceed()
                }
            }
        }
    }

    private fun showUpdateDialog(notes: String, apkUrl: String, onProceed: () -> Unit) {
        // Textos de recursos, con valores por defecto si no se pueden leer
        val dialogTitle = try { activity.getString(R.string.update_title) } catch(e: Exception) { "Update Available" }
        val btnYes = try { activity.getString(R.string.update_btn_yes) } catch(e: Exception) { "Install" }
        val btnNo = try { activity.getString(R.string.update_btn_no) } catch(e: Exception) { "Later" }

        // Mensaje seguro
        val msgTemplate = try { activity.getString(R.string.update_message) } catch(e: Exception) { "New version available.\n\n%1\$s" }
        // The template fills %1$s with the notes; if formatting throws, the notes are appended
        // after the raw template instead.
        val fullMessage = try {
            String.format(msgTemplate, notes)
        } catch (e: Exception) {
            msgTemplate + "\n" + notes
        }

        AlertDialog.Builder(activity)
            .setTitle(dialogTitle) // Usamos la variable directa
            .setMessage(fullMessage)
            .setPositiveButton(btnYes) { _, _ -> // Usamos la variable directa
                downloadAndInstall(apkUrl)
            }
            .setNegativeButton(btnNo) { _, _ -> // Usamos la variable directa
                onProceed()
            }
            .setCancelable(false)
            .show()
    }

    private fun downloadAndInstall(url: String) {
        val progressDialog = ProgressDialog(activity)

        // Título del progreso, con valor por defecto si no se puede leer
        val progressMsg = try { activity.getString(R.string.update_downloading) } catch(e: Exception) { "Downloading..." }

        progressDialog.setTitle(progressMsg)
        progressDialog.setMessage("0%")
        progressDialog.isIndeterminate = false
        progressDialog.max = 100
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setCancelable(false)
        progressDialog.show()

        // This directory and file name are the same ones given to setDestinationInExternalFilesDir
        // below, so file points at the downloaded APK.
        val destination = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val file = File(destination, "uptv_update.apk")

        // Removing a leftover APK keeps the signature check and install from reading a file left
        // by an earlier download.
        if (file.exists()) {
            file.delete()
        }

        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("UPTV Update")
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "uptv_update.apk")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setMimeType("application/vnd.android.package-archive")

        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)

        // Progress is polled from a separate thread because Thread.sleep would otherwise freeze
        // the UI.
        thread {
            var downloading = true
            while (downloading) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager.query(query)
                if (cursor.moveToFirst()) {
                    val bytesSoFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    if (bytesSoFarIndex >= 0 && bytesTotalIndex >= 0) {
                        val bytesSoFar = cursor.getInt(bytesSoFarIndex)
                        val bytesTotal = cursor.getInt(bytesTotalIndex)
                        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        // A failed download ends the polling as a finished one does.
                        val status = if (statusIndex >= 0) cursor.getInt(statusIndex) else -1
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false
                        }
                        // Multiplying by 100L widens to Long before dividing, e.g. 30,000,000 of
                        // 60,000,000 bytes gives 50; an unknown total of 0 or less shows 0.
                        val progress = if (bytesTotal > 0) (bytesSoFar * 100L / bytesTotal).toInt() else 0
                        activity.runOnUiThread {
                            progressDialog.progress = progress
                            progressDialog.setMessage("$progress%")
                        }
                    }
                } else {
                    // The record was removed from the download manager, so there is nothing left
                    // to wait for.
                    downloading = false
                }
                // The cursor is closed on every pass so each poll opens and releases its own
                // query.
                cursor.close()
                // Polls every 500 ms until the download succeeds, fails or is removed.
                if (downloading) Thread.sleep(500)
            }
            // The dialog is dismissed once polling ends, whether the download succeeded, failed or
            // vanished.
            activity.runOnUiThread { progressDialog.dismiss() }
        }

        // The completion broadcast can also report other downloads, so the receiver acts only when
        // the extra matches this downloadId.
        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(ctxt: Context, intent: Intent?) {
                if (intent == null) return
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id == downloadId) {
                    try {
                        // Unregistering first makes the receiver handle this download at most
                        // once; the dialog is dismissed here too in case polling has not finished
                        // yet.
                        activity.unregisterReceiver(this)
                        if (progressDialog.isShowing) progressDialog.dismiss()
                        if (isSignedLikeThisApp(file)) {
                            installApk(file)
                        } else {
                            file.delete()
                            Toast.makeText(activity, "Install Error", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // From API 33 a context-registered receiver must declare whether it is exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
        } else {
            activity.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
    }

    /**
     * Returns false as soon as the archive cannot be parsed, its package name differs, or any
     * signing data is missing.
     */
    private fun isSignedLikeThisApp(file: File): Boolean {
        val pm = activity.packageManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
            if (archive.packageName != activity.packageName) return false
            val candidate = archive.signingInfo ?: return false
            val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo ?: return false
            // The candidate set joins current signers with the rotation history, so an update
            // signed with a new key whose history includes the installed key still passes; e.g.
            // installed {A}, candidate signers {B} with history [A, B] gives {A, B}, which
            // contains A.
            val candidateCerts = (candidate.apkContentsSigners?.toList().orEmpty() +
                    candidate.signingCertificateHistory?.toList().orEmpty()).toSet()
            val currentCerts = installed.apkContentsSigners?.toList().orEmpty()
            return currentCerts.isNotEmpty() && candidateCerts.containsAll(currentCerts)
        }
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != activity.packageName) return false
        @Suppress("DEPRECATION")
        val currentCerts = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES).signatures?.toSet().orEmpty()
        @Suppress("DEPRECATION")
        val candidateCerts = archive.signatures?.toSet().orEmpty()
        // Before API 28 there is no rotation data, so the two signature sets must be exactly
        // equal.
        return currentCerts.isNotEmpty() && currentCerts == candidateCerts
    }

    private fun installApk(file: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for the app, otherwise getUriForFile throws and the catch below shows the
            // error.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", file)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer gets temporary read access to the content URI, since it cannot read
            // the app's files directory itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            // The activity finishes once the installer has been started, leaving the update to the
            // system installer.
            activity.finish()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity, "Install Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
