/*
 * Shows the licence agreement in a WebView and reports the outcome to the caller. Accepting saves
 * the acceptance and returns RESULT_OK, while back or the toolbar's up button returns
 * RESULT_CANCELED. On each resume it checks for internet access, rewires the accept button and
 * reloads the page chosen from the default locale's country.
 */
package com.cyderel.smalloffice.antivirus.ui

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants

import java.util.Locale
import java.util.Objects

class EulaActivity : AppCompatActivity() {

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula)
        // requireNonNull throws if the theme gives no action bar. The up button shows a custom
        // clear icon and is handled in onOptionsItemSelected as a decline.
        Objects.requireNonNull(supportActionBar)!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp)
    }
    override fun onKeyDown(keycode: Int, event: KeyEvent): Boolean {
        if (keycode == KeyEvent.KEYCODE_MENU)  //handle menu key
            return true
        return super.onKeyDown(keycode, event)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }
    override fun onResume() {
        super.onResume()
        SmallOfficeUtilsConstants.checkInternetConnection(this@EulaActivity)
        findViewById<Button>(R.id.eulaAcceptBtn).setOnClickListener {

            setResult(Activity.RESULT_OK)

            SmallOfficeUtilsConstants.saveIsEulaAccepted(this)

            finish()
        }

        val baseUrl = "https://www.vendor.example/about/eula/is/"

        // Build URL
        var url: String = if ((Locale.getDefault().country?.equals("GB") == true) ||
                (Locale.getDefault().country?.equals("US") == true) ||
                (Locale.getDefault().country?.equals("XA") == true)
        ) {
            baseUrl.plus("en")
        } else {
            baseUrl + Locale.getDefault().country.toLowerCase()
        }


        findViewById<WebView>(R.id.eulaWebView).loadUrl(url)
        // The WebView is drawn with a software layer and laid out as a single column.
        findViewById<WebView>(R.id.eulaWebView).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        findViewById<WebView>(R.id.eulaWebView).settings.apply {
            setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
        }
    }

}
