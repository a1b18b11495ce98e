package com.cyderel.smalloffice

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import StandInServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** What the tests share: the stand-in server on its own copy of the data, and the engine library. */
object TestSupport {

    /** Starts the stand-in server on the port of server_base_url, with a fresh copy of stubs/server/data. */
    fun startServer(): Pair<HttpServer, File> {
        val data = Files.createTempDirectory("standin").toFile()
        File("stubs/server/data").copyRecursively(data)
        return StandInServer.start(8642, data) to data
    }

    /** Puts the engine library where the package installer would: the app's nativeLibraryDir. */
    fun installEngine(context: Context) {
        // A native library loads in one class loader only: each Robolectric sandbox gets its own copy.
        val dir = Files.createTempDirectory("native").toFile()
        File("target/native/libmavapi.so").copyTo(File(dir, "libmavapi.so"))
        context.applicationInfo.nativeLibraryDir = dir.absolutePath
    }

    /** Runs the main looper until [check] holds, failing after [millis]: for work on other threads. */
    fun waitFor(what: String, millis: Long = 10_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
