/*
 * Tests that APKInfoProvider's upload list of installed packages leaves out packages recorded by
 * UpdateSavedData, matching whole names rather than parts of names. nextUpload builds a fresh
 * provider for all packages and returns it with the package names from its JSON array, so the test
 * can save one batch and then see what a later batch holds.
 */
package com.cyderel.smalloffice.antivirus.functionality

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The installed-apps upload list: each app goes once. */
@RunWith(RobolectricTestRunner::class)
class APKInfoProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun install(name: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply { packageName = name }
    })

    private fun nextUpload(): Pair<APKInfoProvider, List<String>> {
        val provider = APKInfoProvider(app, APKInfoProvider.UPLOAD_DATA_TYPE.ALL_PACKAGES, null)
        val data = provider.GetNextDataToUpload() as JSONArray
        return provider to (0 until data.length()).map { data.getJSONObject(it).getString("packageName") }
    }

    @Test
    fun anUploadedAppIsNotSentAgainButOneWhoseNameItContainsIs() {
        install("com.example.app.pro")
        val (first, sent) = nextUpload()
        assertEquals(true, "com.example.app.pro" in sent)
        first.UpdateSavedData(app)

        install("com.example.app")
        // com.example.app is contained in the saved com.example.app.pro, yet it is the only
        // package sent, so the saved record matched exact names and held every package from the
        // first batch.
        assertEquals(listOf("com.example.app"), nextUpload().second)
    }
}
