/*
 * Tests the application's startup by running it under Robolectric as subclasses that prepare the
 * device and then call super.onCreate(). OnPlayDevice registers a Play Store install-referrer
 * service whose binder answers with a fixed referrer, and the first test checks the database file,
 * the static context, the single antivirus receiver and its intent filter, and the token taken
 * from the referrer into shared preferences. WithEmptyTokenFile keeps a token in preferences and
 * leaves an empty token file, and the second test checks startup writes the kept token into that
 * file.
 */
package com.cyderel.smalloffice

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.Parcel
import com.cyderel.smalloffice.antivirus.functionality.SMOBGAntivirusReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The app start opens the database, registers the antivirus receiver and takes the Play referrer's token. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BGSmallOfficeAppTest.OnPlayDevice::class)
class BGSmallOfficeAppTest {

    /** The app itself, on a device whose Play Store answers the install referrer with "token=PLAY-TOKEN-7". */
    class OnPlayDevice : BGSmallOfficeApp() {
        override fun onCreate() {
            // The component that the Play install-referrer client binds to.
            val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
            // The package, its service and an intent filter for the bind action are all registered
            // so that the client's bind resolves to this component.
            shadowOf(packageManager).installPackage(PackageInfo().apply {
                packageName = store.packageName
                longVersionCode = 90_000_000
            })
            shadowOf(packageManager).addServiceIfNotPresent(store)
            shadowOf(packageManager).addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
            // A bind to the store component then hands back this in-process binder instead of a
            // real service.
            shadowOf(this).setComponentNameAndServiceForBindService(store, ReferrerService("token=PLAY-TOKEN-7"))
            // Called last because the referrer setup must be in place before the app's onCreate
            // binds.
            super.onCreate()
        }
    }

    /** A device that kept its token, with an empty .smofolder/tokens.txt in the app's own files. */
    class WithEmptyTokenFile : BGSmallOfficeApp() {
        override fun onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            // The preferences token is what startup is expected to write into the empty file
            // below.
            SmallOfficeUtilsConstants.saveBackendTokenToSharedPreferences(this, "SMO-DEMO-TOKEN-0001")
            File(filesDir, ".smofolder").mkdirs()
            File(filesDir, ".smofolder/tokens.txt").writeText("")
            super.onCreate()
        }
    }

    /** Play's referrer service: answers the one call with the referrer bundle. */
    class ReferrerService(private val referrer: String) : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Codes other than the first call fall back to Binder's default handling.
            if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
            // Reads the interface token the client wrote first and throws SecurityException if it
            // does not match.
            data.enforceInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService")
            val answer = Bundle()
            answer.putString("install_referrer", referrer)
            answer.putLong("referrer_click_timestamp_seconds", 1)
            answer.putLong("install_begin_timestamp_seconds", 2)
            // AIDL reply layout for a returned Parcelable: no exception, then 1 to say a non-null
            // value follows, then the bundle itself.
            reply!!.writeNoException()
            reply.writeInt(1)
            answer.writeToParcel(reply, 0)
            return true
        }
    }

    @Test
    fun startOpensTheDatabaseRegistersTheReceiverAndTakesTheReferrerToken() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app.getDatabasePath("smallofficeav.db").exists())
        assertEquals(app, BGSmallOfficeApp.context)

        // Only receivers of the antivirus type are kept, and exactly one must be registered.
        val receivers = shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is SMOBGAntivirusReceiver }
        assertEquals(1, receivers.size)
        val filter = receivers[0].intentFilter
        for (intent in listOf(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")),
                Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.app")),
                Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")))) {
            // IntentFilter.match returns a negative code on mismatch, so >= 0 means the action,
            // scheme and data all pass.
            assertTrue(intent.action, filter.match(app.contentResolver, intent, false, "test") >= 0)
        }
        assertTrue(filter.match(app.contentResolver, Intent(Intent.ACTION_BATTERY_LOW), false, "test") < 0)

        // The referrer answer is handled through the main looper, so it must be idled before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = app.getSharedPreferences("com.cyderel.smalloffice.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
        // "token=PLAY-TOKEN-7" from the referrer is stored as just "PLAY-TOKEN-7".
        assertEquals("PLAY-TOKEN-7", prefs.getString("BACKEND_AUTH_TOKEN", null))
    }

    /**
     * A method-level Config overrides the class's OnPlayDevice for this test only.
     */
    @Test
    @Config(application = WithEmptyTokenFile::class)
    fun startFillsAnEmptyTokenFileWithTheKeptToken() {
        // The token stays in the app's own files, out of other apps' reach on shared storage.
        assertEquals("SMO-DEMO-TOKEN-0001", File(RuntimeEnvironment.getApplication().filesDir, ".smofolder/tokens.txt").readText())
    }
}
