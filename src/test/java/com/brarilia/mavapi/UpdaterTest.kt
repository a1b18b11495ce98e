/*
 * Tests the engine's definition updater against a local HTTP server that serves a temporary copy
 * of the update data, and checks which definitions are in force by scanning small files with a
 * fresh MavapiScanner. setUp starts the server, places the native library, resets the static
 * scanner count and runs the app's own initialize-and-update path, so each test starts from
 * definitions that path installed. Tests change what the server offers through publish, which
 * rewrites the definitions file, its info file and its index so that each one's hash is recorded
 * in the one above it. Tests of failed or stopped updates snapshot the install folder with
 * installed() beforehand and compare it afterwards to show the old files came back.
 */
package com.brarilia.mavapi

import android.app.Application
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.TestSupport
import com.cyderel.smalloffice.antivirus.functionality.scanner.ScannerUtils
import com.brarilia.mavapi.update.Downloader
import com.brarilia.mavapi.update.model.FileEntry
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** Engine updates from the stand-in server's update/ folder, and scans with what they install. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Read from resources on each access; one test rewrites its /update/ part to reach a second
     * server path.
     */
    private val updateUrl get() = app.getString(R.string.update_server_url)
    private lateinit var server: HttpServer
    private lateinit var data: File
    private lateinit var vdf: File
    /**
     * The server's first definitions detect this text as ANDROID/StandIn.Extra.A, and definitions
     * written by publish leave it out, so scanning it shows whether the old definitions are still
     * loaded.
     */
    private val extra = "CYDEREL-STAND-IN-EXTRA-SIGNATURE-7Q2"

    @Before
    fun setUp() {
        // data is the server's temporary folder; editing files under data/update changes what the
        // updater downloads next.
        TestSupport.startServer().let { server = it.first; data = it.second }
        TestSupport.installEngine(app)
        // The engine count is static: with it at zero the first scanner sets the engine up for this test's app.
        MavapiScanner.activeScanners.set(0)
        // The way the app starts its engine: initialize, then update from R.string.update_server_url.
        assertTrue(ScannerUtils.initAndUpdateScanner(app))
        // Looked up after the update, so it points at the definitions file in the configured path.
        vdf = File(Mavapi.getConfig().vdfPath, "axvdf-common-int.vdf")
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    @Test
    fun updateInstallsDefinitionsThatTheScanThenUses() {
        assertEquals("8.20.1.2", vdfVersion())
        assertEquals("ANDROID/StandIn.Extra.A", scan(extra))
        assertEquals("Eicar-Test-Signature", scan("X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"))
        assertNull(scan("harmless text"))

        // Nothing changed on the server since setUp's update, so a second download finds nothing
        // to fetch.
        assertEquals(UpdaterResult.UP_TO_DATE, Updater().download())

        // hex turns "NEXT-SIGNATURE" into two lowercase hex digits per byte for the SIG line; the
        // new file has no line for the extra signature, so scan(extra) then finds nothing.
        publish("VERSION 8.20.2.0\nSIG ANDROID/StandIn.Next.B trojan ${hex("NEXT-SIGNATURE")}\n")
        assertEquals(UpdaterResult.DONE, Updater().download())
        assertEquals("8.20.2.0", vdfVersion())
        assertEquals("ANDROID/StandIn.Next.B", scan("NEXT-SIGNATURE"))
        assertNull(scan(extra))
    }

    @Test
    fun corruptFileFailsValidationAndRestoresTheOldFiles() {
        val before = installed()
        publish("VERSION 9.0.0.0\n", listed = "VERSION 9.0.0.1\n")

        assertEquals(UpdaterResult.ERROR_VALIDATION, Updater().download())
        assertEquals(before, installed())
        assertEquals("ANDROID/StandIn.Extra.A", scan(extra))
    }

    @Test
    fun deadFirstServerFallsThroughToTheNext() {
        // ServerSocket(0) takes a free port and use closes it at once, so this URL points at a
        // port where nothing listens.
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/update/" }
        // With randomizing off, the closed port is always tried first; the updater must then go on
        // to the working server.
        val config = MavapiConfig.Builder(app).setUpdateServers(MavapiConfig.UpdateServer(dead), MavapiConfig.UpdateServer(updateUrl))
            .setRandomizeUpdateServerList(false).setTargetModules("axvdf-common-int", "avkccert-common-int").build()
        // Removing the installed definitions and their index means the file checked below has to
        // come from the second server.
        vdf.delete()
        File(config.installPath, "axvdf-common-int.idx").delete()

        assertEquals(UpdaterResult.DONE, Updater().download(config))
        assertEquals(File(data, "update/axvdf-common-int.vdf").readText(), vdf.readText())
        assertEquals(File(data, "update/avkccert.txt").readText(), File(config.installPath, "avkccert.txt").readText())
    }

    @Test
    fun stopDuringDownloadAbortsAndRestoresTheOldFiles() {
        val before = installed()
        publish("VERSION 9.0.0.0\n")
        val updater = Updater()
        // A server path that asks the updater to stop while it sends the new definitions.
        server.createContext("/stopping/") { ex ->
            val file = File(data, ex.requestURI.path.removePrefix("/stopping/"))
            if (file.name.endsWith(".vdf")) updater.attemptStopDownload()
            // runCatching keeps a failed send from escaping the handler, so ex.close() is still
            // reached.
            runCatching { ex.sendResponseHeaders(200, file.length()); ex.responseBody.write(file.readBytes()) }
            ex.close()
        }
        // Replacing /update/ with /stopping/update/ sends every request through the handler above.
        val config = MavapiConfig.Builder(app).setUpdateServers(MavapiConfig.UpdateServer(updateUrl.replace("/update/", "/stopping/update/")))
            .build()

        assertEquals(UpdaterResult.ERROR_USER_ABORT, updater.download(config))
        assertEquals(before, installed())
    }

    @Test
    fun stopOnceTheFilesAreInRestoresTheOldFiles() {
        val before = installed()
        publish("VERSION 9.0.0.0\n")
        val updater = Updater()
        // The user stops the update just after its last file arrived.
        updater.downloader = object : Downloader() {
            override fun downloadFile(file: FileEntry, installPath: String, serverAddress: String) {
                super.downloadFile(file, installPath, serverAddress)
                updater.attemptStopDownload()
            }
        }

        // With no config argument the download uses the app's configured servers.
        assertEquals(UpdaterResult.ERROR_USER_ABORT, updater.download())
        assertEquals(before, installed())
        assertEquals("ANDROID/StandIn.Extra.A", scan(extra))
    }

    @Test
    fun anAttemptFailingBeforeItsBackupsKeepsTheInstalledDefinitions() {
        publish("VERSION 9.0.0.0\n")
        // The definitions module is listed, then the next module's index cannot be had.
        File(data, "update/avkccert-common-int.idx").delete()
        val config = MavapiConfig.Builder(app).setUpdateServers(MavapiConfig.UpdateServer(updateUrl))
            .setTargetModules("axvdf-common-int", "avkccert-common-int").build()

        assertEquals(UpdaterResult.ERROR_DOWNLOAD, Updater().download(config))
        assertEquals("ANDROID/StandIn.Extra.A", scan(extra))
    }

    @Test
    fun stopFromAnotherThreadEndsTheScanInProgress() {
        // A pipe: the scan reads what arrives and waits for more until it is closed.
        val pipe = File(app.cacheDir, "incoming.bin")
        // mkfifo must exist on the host; exit code 0 shows the named pipe was made.
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        val scanner = MavapiScanner()
        // A FutureTask run on a new thread gives each step a get with a timeout, so a hang fails
        // the test instead of blocking it.
        fun <T> onItsOwnThread(work: () -> T) = FutureTask(Callable { work() }).also { Thread(it).start() }
        val scan = onItsOwnThread { scanner.scan(MavapiCallbackData(pipe.path)) }
        // Opening a FIFO for writing blocks until a reader opens it, so this also waits for the
        // scan thread to start reading.
        FileOutputStream(pipe).use { out ->
            out.write(ByteArray(70_000))
            out.flush()
            val stop = onItsOwnThread { scanner.stop() }
            // stop() is called while the pipe is still open, so the scan is blocked waiting for
            // more data at that moment.
            assertEquals(0, stop.get(5, TimeUnit.SECONDS))
        }
        // After being stopped the scan returns 11, not the 0 that scan() below asserts for a
        // finished scan.
        assertEquals(11, scan.get(5, TimeUnit.SECONDS))
        scanner.destroy()
    }

    /**
     * Each call builds a scanner just to read the loaded definitions version, then destroys it.
     */
    private fun vdfVersion() = MavapiScanner().let { scanner -> scanner.vdfVersion.also { scanner.destroy() } }

    /** Scans a file holding the text; returns the first detection name, or null when clean. */
    private fun scan(text: String): String? {
        // Surrounding bytes put the text in the middle of the file, so detection does not depend
        // on a match at offset zero.
        val file = File.createTempFile("scan", ".bin", app.cacheDir).apply { writeText("some bytes $text more bytes") }
        val data = MavapiCallbackData(file.path)
        val scanner = MavapiScanner()
        // scan returns 0 for infected and clean files alike; the detection itself is read from
        // data.malwareInfos.
        assertEquals(0, scanner.scan(data))
        scanner.destroy()
        return data.malwareInfos?.first()?.name
    }

    /** The install folder's files and their contents. */
    private fun installed() = File(Mavapi.getConfig().installPath).listFiles()!!.associate { it.name to it.readText() }

    /** Puts new definitions on the server with a fresh info file and index; listed is what the info file describes. */
    private fun publish(text: String, listed: String = text) {
        val dir = File(data, "update")
        File(dir, "axvdf-common-int.vdf").writeText(text)
        // One line: file name, length and SHA-256 of listed; String.length equals the byte count
        // only for ASCII text like the values used here.
        val body = "file axvdf-common-int.vdf ${listed.length} ${sha256(listed)}\n"
        // The info file ends with the hash of its own preceding body.
        val info = body + "sha256 ${sha256(body)}\n"
        File(dir, "axvdf-common-int.info").writeText(info)
        // The index names the module and its info file and carries the info file's hash,
        // completing the chain index, info, definitions.
        File(dir, "axvdf-common-int.idx").writeText("module axvdf-common-int\ninfo axvdf-common-int.info\nsha256 ${sha256(info)}\n")
    }

    /**
     * Java's %02x formats a negative Byte as its unsigned value, so every byte gives exactly two
     * digits.
     */
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun hex(text: String) = text.toByteArray().joinToString("") { "%02x".format(it) }
}
