/*
 * Shows the installed app version on a portrait-only screen with an up arrow. Back always goes to
 * MainActivity.
 */
package com.cyderel.smalloffice.gui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.cyderel.smalloffice.R
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    /**
     * The lint suppression is needed because portrait orientation is forced in code below.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val txtVersion:TextView = findViewById(R.id.AtvVersion)

        try {
            // Reads versionName for this package. If the package lookup fails, the version field
            // is hidden instead of showing an empty value.
            txtVersion.text = packageManager.getPackageInfo(packageName, 0).versionName
        } catch (exception:PackageManager.NameNotFoundException) {
            txtVersion.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // super is not called, so back starts MainActivity rather than simply finishing this
        // screen.
        startActivity(Intent(applicationContext, MainActivity::class.java))
    }
}
