/*
 * Offers stateless helpers through a companion object for storage discovery, scanner setup and
 * timestamps. Storage discovery collects roots from the app's external file directories, falls
 * back to parsing mount output when none qualify, then filters them by Android version. Scanner
 * setup builds a Mavapi configuration, initializes the engine and starts an Updater download only
 * after initialization succeeds. The timestamp helper formats the current moment in UTC.
 */
package com.cyderel.smalloffice.antivirus.functionality.scanner

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Environment
import com.brarilia.mavapi.Mavapi
import com.brarilia.mavapi.MavapiConfig
import com.brarilia.mavapi.Updater
import com.cyderel.smalloffice.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ScannerUtils {

    companion object {

        /*
         * Get and return the list of directories with the external Storage based on Android version
         */
        fun getExternalStorageDirectories(context: Context): MutableList<String>? {

            val list = mutableListOf<String>()
            val externalDirs = context.getExternalFilesDirs(null)

            for (file in externalDirs) {

                // getExternalFilesDirs can hold null entries for volumes that are not currently
                // available, so those are skipped.
                if (file != null) {
                    var path: String = file.path
                    // Cuts the app-specific suffix to get the volume root, e.g.
                    // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0".
                    path = path.split("/Android")[0]

                    if (path.contains("/emulated"))
                        list.add(path)
                    else if (Environment.isExternalStorageRemovable(file))
                        list.add(path)
                }
            }

            // Only when no directory qualified is the process output read as a second source of
            // roots.
            if (list.isEmpty()) {

                var out = ""

                try {
                    val process = ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold").redirectErrorStream(true).start()
                    // The process is waited on before its output is read, so the whole output is
                    // parsed at once.
                    process.waitFor()
                    val `is` = process.inputStream
                    val buffer = ByteArray(1024)
                    var count = 0

                    // Reads up to 1024 bytes at a time, decoding each chunk as UTF-8 and appending
                    // it to out.
                    while (`is`.read(buffer).also { count = it } != -1)
                        out += String(buffer, 0, count, Charsets.UTF_8)

                    `is`.close()
                }
                catch (e: Exception) { e.printStackTrace() }

                // Blank output, including the empty string left after an exception, skips parsing
                // and leaves the list empty.
                if (out.trim { it <= ' ' }.isNotEmpty()) {

                    val reg = out.split("\n").toTypedArray()

                    // The third field of each mount line is the mount point
                    for (i in reg.indices) {
                        val regct = reg[i].split(" ").toTypedArray()
                        list.add(regct[2])
                    }
                }
            }

            // On M and later, only roots ending in a volume id like "1a2b-3c4d" are kept. This
            // keeps "/storage/1a2b-3c4d" and drops "/storage/emulated/0".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                var i = 0
                while (i < list.size) {

                    if (!list[i].lowercase(Locale.getDefault()).matches(Regex(".*[0-9a-f]{4}[-][0-9a-f]{4}"))) {

                        // The index is decremented so the following i++ revisits the element that
                        // shifted into this slot.
                        list.removeAt(i--)
                    }
                    i++
                }
            }
            else {

                var j = 0
                while (j < list.size) {

                    // Before M, a root is kept only if its lowercase form contains "ext" or
                    // "sdcard".
                    if (!(list[j].lowercase(Locale.getDefault()).contains("ext") || list[j].lowercase(Locale.getDefault()).contains("sdcard"))) {

                        list.removeAt(j--)
                    }
                    j++
                }
            }

            // The returned list is never null, though it may be empty.
            return list
        }

        /**
         * Returns false without downloading if engine initialization fails. Otherwise it returns
         * true whatever the download does.
         */
        fun initAndUpdateScanner(context: Context): Boolean {

            val config = MavapiConfig.Builder(context)
                .setDetectAdspy(true)
                .setDetectAdware(true)
                .setDetectAppl(true)
                .setDetectPfs(true)
                .setDetectPua(true)
                .setDetectSpr(true)
                .setProductCode("YOUR_PRODUCT_CODE")
                .setUpdateServers(MavapiConfig.UpdateServer(context.getString(R.string.update_server_url)))
                .build()

           if (!Mavapi.initialize(context, config)) return false

            val updater = Updater()
            updater.download()


            return true
        }

        /**
         * The pattern is built without an explicit locale, which is what the suppressed lint check
         * reports.
         */
        @SuppressLint("SimpleDateFormat")
        fun getCurrentDateTime(): String {

            val date = Date()
            val date_format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            // Forcing UTC gives output like yyyy-MM-ddTHH:mm:ss with no zone suffix, independent
            // of the device time zone.
            date_format.timeZone = TimeZone.getTimeZone("UTC")

            return date_format.format(date)
        }
    }
}
