/*
 * Exercises MavapiAPC from start to query. setUp starts the HTTP server from TestSupport,
 * initializes Mavapi against its update URL and resets MavapiAPC's static fields, and tearDown
 * closes the database and stops the server. Each test installs fake packages into Robolectric's
 * package manager with install, writes answers into the server's data directory and then checks
 * both the returned results and the stored rows. The apk, certificate and fingerprint helpers make
 * every APK's certificate hash equal to what PackageRecord.fromPackageInfo writes for a single
 * signer.
 */
package com.brarilia.mavapi

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.brarilia.mavapi.utils.Hashes
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.TestSupport
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.apc.core.data.db.PackageDaoImpl
import sdk.apc.core.data.db.PackageRecord
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * MavapiAPC through its public calls, on the stand-in APK cloud and update server (stubs/server), with
 * APK files made and signed here by the JDK's keytool and jarsigner. Room refuses the main thread, so
 * the calls that reach the database run on a worker thread, as an app calls them.
 */
@RunWith(RobolectricTestRunner::class)
class MavapiAPCTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use opens the preferences again and sees values committed by MavapiAPC or
     * by the test.
     */
    private val prefs get() = context.getSharedPreferences(MavapiAPC.APC_PREF_NAME, 0)
    private lateinit var server: HttpServer
    private lateinit var data: File
    private lateinit var dir: File

    @Before
    fun setUp() {
        val (s, d) = TestSupport.startServer()
        server = s
        data = d
        // A fresh directory per test, so apk can rewrite a file of the same name, as the tampered
        // package needs.
        dir = Files.createTempDirectory("apks").toFile()
        TestSupport.installEngine(context)
        // The SDK configured as the app does (ScannerUtils): updates from the stand-in, never the default server.
        Mavapi.initialize(context, MavapiConfig.Builder(context)
            .setUpdateServers(MavapiConfig.UpdateServer(context.getString(R.string.update_server_url))).build())
        // MavapiAPC keeps its state in static fields, which outlive a test.
        MavapiAPC.apiKey = "YOUR-API-KEY-HERE"
        // A null list means no whitelist is loaded, which whitelistReloadAndUpdate relies on after
        // a failed reload.
        MavapiAPC.certUpdater.fingerprints = null
        MavapiAPC.disableAutoUpdateVKCcert = false
    }

    @After
    fun tearDown() {
        // apcDb is static; closing and clearing it keeps one test's connection out of the next.
        MavapiAPC.apcDb?.close()
        MavapiAPC.apcDb = null
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0)
    }

    @Test
    fun initializeRecordsTheInstalledPackagesOnce() {
        val kept = apk("kept", "trusted")
        install("test.kept", kept, "trusted")
        install("test.excluded", apk("excluded", "trusted"), "trusted")

        // The exclude set reaches MavapiAPC through onExcludePackage, so test.excluded is never
        // recorded.
        assertTrue(initialize(KEY, exclude = setOf("test.excluded")))
        val records = records()
        assertEquals(setOf("test.kept"), records.keys)
        with(records.getValue("test.kept")) {
            assertEquals(kept.path, apkPath)
            assertEquals(Hashes.sha256File(kept), sha256)
            // One certificate gives a single hash with no comma, so the record's signatures equals
            // one fingerprint.
            assertEquals(fingerprint("trusted"), signatures)
            // apk always writes a non-empty classes.dex entry, and fromPackageInfo sums the sizes
            // of .dex entries.
            assertTrue(dexSize > 0)
            assertNull(status)
        }

        // The snapshot is taken on the first start only.
        install("test.later", apk("later", "trusted"), "trusted")
        // The second start still reports success, yet test.later is absent from the rows.
        assertTrue(initialize(KEY))
        assertEquals(setOf("test.kept"), records().keys)
    }

    @Test
    fun installedPackagesTrustedLocallyOrAnsweredByTheCloud() {
        // The whitelist the daily auto-update fetches from the stand-in holds the trusted certificate.
        File(data, "update/avkccert.txt").writeText(fingerprint("trusted") + "\n")
        // The server's script is run over the update directory after the whitelist file there
        // changes.
        run("sh", "stubs/server/make-update.sh", File(data, "update").path)
        val other = apk("other", "other")
        // A malware.txt line is a hash, a space and a detection name; only the hash of the other
        // APK is listed.
        File(data, "apc/malware.txt").appendText("${Hashes.sha256File(other)} Android.Test.Other\n")
        install("test.good", apk("good", "trusted"), "trusted")
        val tampered = apk("tampered", "trusted")
        install("test.tampered", tampered, "trusted")
        install("test.other", other, "other")
        assertTrue(initialize(KEY))
        // After the snapshot the file is re-signed by another key: its certificates no longer match the record.
        apk("tampered", "other")

        // With a null list, every recorded package is checked; no auto-update timestamp is stored
        // yet, so the served whitelist is fetched first, as the next two asserts show.
        val result = offMain { MavapiAPC.queryInstalledAPKsSync(null) }

        assertEquals(setOf(fingerprint("trusted")), MavapiAPC.certUpdater.fingerprints.toSet())
        assertTrue(prefs.contains("avkccert_last_update_on"))
        // test.good's certificate is on the whitelist, giving category 1; test.tampered no longer
        // matches its record and is not listed, giving 0; test.other's hash is listed, giving 2
        // with its name.
        assertEquals("(pkg=test.good, category=1, detection=null)", result["test.good"].toString())
        assertEquals("(pkg=test.tampered, category=0, detection=null)", result["test.tampered"].toString())
        assertEquals("(pkg=test.other, category=2, detection=Android.Test.Other)", result["test.other"].toString())
        // Three results, because packages outside test. were excluded at initialize and never
        // recorded.
        assertEquals(3, result.size)
        // The cloud's answers are stored; the locally trusted package never went to the cloud.
        val records = records()
        // A null status shows the whitelisted package was never sent to the cloud.
        assertNull(records.getValue("test.good").status)
        assertEquals(0, records.getValue("test.tampered").status)
        assertEquals(2, records.getValue("test.other").status)
        assertEquals("Android.Test.Other", records.getValue("test.other").detection)
    }

    @Test
    fun storedApksAreCheckedAndClassified() {
        val sample = apk("sample", "other")
        File(data, "apc/malware.txt").appendText("${Hashes.sha256File(sample)} Android.Test.Sample\n")
        val notApk = File(dir, "notes.txt").apply { writeText("not an apk") }
        val noManifest = apk("nomanifest", "other", manifest = false)
        // Robolectric cannot parse a manifest that aapt did not compile: its package manager plays the
        // platform's parser for this one file, giving the certificate it is signed with.
        val trusted = apk("trusted", "trusted")
        shadowOf(context.packageManager).setPackageArchiveInfo(trusted.path, packageInfo("test.trusted", trusted, "trusted"))
        assertTrue(initialize(KEY))
        // After this call, queries keep the whitelist loaded from certs.txt rather than fetching
        // the served one, as whitelistReloadAndUpdate shows.
        MavapiAPC.setAutoUpdateAVKCCert(true)
        val whitelist = File(dir, "certs.txt").apply { writeText(fingerprint("trusted")) }
        assertTrue(MavapiAPC.reloadAVKCCert(whitelist.path))

        val result = offMain {
            // Five paths: a text file, a missing file, an APK without a manifest, the listed
            // sample and the whitelisted APK; only the last two come back, keyed by path.
            MavapiAPC.queryStoredAPKs(listOf(notApk.path, File(dir, "missing.apk").path, noManifest.path, sample.path, trusted.path))
        }

        assertEquals(setOf(sample.path, trusted.path), result.keys)
        assertEquals(MavapiAPC.Result.CLEAN, result.getValue(trusted.path).status)
        assertEquals(MavapiAPC.Result.INFECTED, result.getValue(sample.path).status)
        assertEquals("Android.Test.Sample", result.getValue(sample.path).detection)
    }

    @Test
    fun keysRefusedLocallyAndByTheCloud() {
        // The key set in setUp is refused before any request, and MavapiAPC stays uninitialized.
        assertFalse(initialize(MavapiAPC.apiKey))
        assertFalse(MavapiAPC.isInitialized())

        install("test.app", apk("app", "other"), "other")
        // An unknown key still starts; the cloud refuses it only at query time, with HTTP 403.
        assertTrue(initialize("NOT-A-KNOWN-KEY"))
        try {
            offMain { MavapiAPC.queryInstalledAPKsSync(listOf("test.app")) }
            fail("the cloud refused the key")
        } catch (e: MavapiAPC.MavapiAPCException) {
            assertEquals(403, e.code)
        }
        // The refused query leaves the stored status untouched.
        assertNull(records().getValue("test.app").status)
        // An unreachable cloud raises it too, without a code.
        server.stop(0)
        try {
            offMain { MavapiAPC.queryInstalledAPKsSync(listOf("test.app")) }
            fail("the cloud is unreachable")
        } catch (e: MavapiAPC.MavapiAPCException) {
            assertEquals(-1, e.code)
        }
    }

    @Test
    fun whitelistReloadAndUpdate() {
        assertTrue(initialize(KEY))
        // The blank lines are dropped and the fingerprint is compared in lower case, so the list
        // later reads ["abc123"].
        val local = File(dir, "certs.txt").apply { writeText("ABC123\n\n") }
        // A missing file returns false and leaves no whitelist loaded.
        assertFalse(MavapiAPC.reloadAVKCCert(File(dir, "missing.txt").path))
        assertNull(MavapiAPC.certUpdater.fingerprints)
        assertTrue(MavapiAPC.reloadAVKCCert(local.path))
        assertTrue(MavapiAPC.certUpdater.isWhitelisted("abc123"))
        assertEquals(local.path, prefs.getString("avkccert_path", null))

        // Nothing is served under that path, so the update fails and no timestamp is written.
        assertFalse(MavapiAPC.updateAVKCCert(context, MavapiConfig.UpdateServer("http://127.0.0.1:8642/nothing/")))
        assertFalse(prefs.contains("avkccert_last_update_on"))
        // Without an argument the update uses the server given to Mavapi.initialize in setUp.
        assertTrue(MavapiAPC.updateAVKCCert(context))
        val served = File(data, "update/avkccert.txt").readLines().filter { it.isNotBlank() }
        assertEquals(served, MavapiAPC.certUpdater.fingerprints)
        assertTrue(prefs.contains("avkccert_last_update_on"))

        // The next start reloads the installed whitelist.
        MavapiAPC.certUpdater.fingerprints = null
        assertTrue(initialize(KEY))
        assertEquals(served, MavapiAPC.certUpdater.fingerprints)

        // Queries refresh the whitelist only when auto-update is on and the last update is a day old.
        MavapiAPC.reloadAVKCCert(local.path)
        MavapiAPC.setAutoUpdateAVKCCert(true)
        // With the argument true, even a timestamp of 0 brings no refresh, so the local list
        // stays.
        prefs.edit().putLong("avkccert_last_update_on", 0).commit()
        offMain { MavapiAPC.queryInstalledAPKsSync(null) }
        assertEquals(listOf("abc123"), MavapiAPC.certUpdater.fingerprints)
        MavapiAPC.setAutoUpdateAVKCCert(false)
        // After setAutoUpdateAVKCCert(false), an update 3,600,000 ms (one hour) old still keeps
        // the local list, while 25 × 3,600,000 = 90,000,000 ms, more than a day of 86,400,000 ms,
        // fetches the served list.
        prefs.edit().putLong("avkccert_last_update_on", System.currentTimeMillis() - 3_600_000).commit()
        offMain { MavapiAPC.queryInstalledAPKsSync(null) }
        assertEquals(listOf("abc123"), MavapiAPC.certUpdater.fingerprints)
        prefs.edit().putLong("avkccert_last_update_on", System.currentTimeMillis() - 25 * 3_600_000L).commit()
        offMain { MavapiAPC.queryInstalledAPKsSync(null) }
        assertEquals(served, MavapiAPC.certUpdater.fingerprints)
    }

    /** Runs initialize and waits for its callback, which excludes every package but the test's own. */
    private fun initialize(key: String, exclude: Set<String> = emptySet()): Boolean {
        // The latch also makes ok, written on the callback's thread, visible here after await
        // returns.
        val done = CountDownLatch(1)
        var ok = false
        MavapiAPC.initialize(context, key, object : MavapiAPC.InitializationCallback {
            override fun onFinished(result: Boolean) {
                ok = result
                done.countDown()
            }

            // Everything outside test. is excluded, so Robolectric's own packages never reach the
            // database.
            override fun onExcludePackage(packageInfo: PackageInfo) =
                !packageInfo.packageName.startsWith("test.") || packageInfo.packageName in exclude
        })
        // The test fails if onFinished is not called within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS))
        return ok
    }

    /**
     * The DAO is cast to PackageDaoImpl to reach getAllPackages; packageName is the primary key,
     * so associateBy loses no row.
     */
    private fun records(): Map<String, PackageRecord> =
        offMain { (MavapiAPC.apcDb.packageDao() as PackageDaoImpl).allPackages }.associateBy { it.packageName }

    /**
     * A new single-thread executor per call; a timeout after 60 seconds surfaces as
     * TimeoutException.
     */
    private fun <T> offMain(block: () -> T): T {
        val worker = Executors.newSingleThreadExecutor()
        try {
            return worker.submit(Callable { block() }).get(60, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            // The cause is rethrown so callers can catch MavapiAPCException itself, as
            // keysRefusedLocallyAndByTheCloud does.
            throw e.cause!!
        } finally {
            worker.shutdown()
        }
    }

    private fun install(name: String, apk: File, key: String) =
        shadowOf(context.packageManager).installPackage(packageInfo(name, apk, key))

    /**
     * Only the deprecated signatures field is set and signingInfo stays null, so fromPackageInfo
     * falls back to it; versionCode keeps its default 0.
     */
    private fun packageInfo(name: String, apk: File, key: String) = PackageInfo().apply {
        packageName = name
        versionName = "1.0"
        @Suppress("DEPRECATION")
        signatures = arrayOf(Signature(certificate(key)))
        applicationInfo = ApplicationInfo().apply {
            packageName = name
            sourceDir = apk.path
            publicSourceDir = apk.path
        }
    }

    /** Writes dir/<name>.apk (every entry deflated, so nothing to align) and signs it with the key. */
    private fun apk(name: String, key: String, manifest: Boolean = true): File {
        val file = File(dir, "$name.apk")
        ZipOutputStream(file.outputStream()).use { zip ->
            if (manifest) {
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write("<manifest package=\"test.$name\"/>".toByteArray())
            }
            zip.putNextEntry(ZipEntry("classes.dex"))
            // The name goes into the dex bytes, so each APK has its own sha256 and a malware.txt
            // line matches one file only.
            zip.write("dex\n035\u0000$name".toByteArray())
        }
        // Creates the key under its alias first, since jarsigner below signs with that alias.
        certificate(key)
        run(tool("jarsigner"), "-keystore", keystore.path, "-storepass", PASS, file.path, key)
        return file
    }

    private fun fingerprint(key: String) = Hashes.sha256(certificate(key))

    companion object {
        const val KEY = "SMO-APC-DEMO-KEY"
        private const val PASS = "password"
        // Static, so the keystore and the cache below outlast each test; keytool's genkeypair
        // fails on an alias already in the keystore, so each key is made only once.
        private val keys: File = Files.createTempDirectory("apckeys").toFile()
        private val keystore = File(keys, "keys.p12")
        private val certificates = HashMap<String, ByteArray>()

        /** A self-signed certificate made once per key name, as DER. */
        fun certificate(key: String): ByteArray = certificates.getOrPut(key) {
            val der = File(keys, "$key.der")
            // An EC key pair named by the key, valid for 3650 days, in the shared PKCS12 keystore.
            run(tool("keytool"), "-genkeypair", "-keystore", keystore.path, "-storetype", "PKCS12", "-storepass", PASS,
                "-alias", key, "-keyalg", "EC", "-dname", "CN=$key", "-validity", "3650")
            run(tool("keytool"), "-exportcert", "-keystore", keystore.path, "-storepass", PASS, "-alias", key, "-file", der.path)
            der.readBytes()
        }

        // keytool and jarsigner are taken from the JDK running the tests.
        fun tool(name: String) = File(System.getProperty("java.home"), "bin/$name").path

        fun run(vararg command: String) {
            // stderr is merged into stdout and read to the end before waitFor, so the process
            // cannot block on a full pipe.
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            // On a timeout or non-zero exit the failure message shows the command and all its
            // output.
            assertTrue("${command.toList()}: $output", process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0)
        }
    }
}
