/*
 * Error screen shown without connectivity that keeps calling checkInternetConnection: on every
 * resume, when Try Again is tapped, and whenever the system reports an available network through a
 * callback registered in onCreate and unregistered in onDestroy. Back finishes the screen through
 * the default handling and then moves the whole task to the background.
 */
package com.cyderel.smalloffice.antivirus.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants

import java.util.Objects

class NoInternetActivity : AppCompatActivity() {

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun listenForNetworkChange() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder().build()
        // The request uses the builder's default capabilities. onAvailable runs for each matching
        // network that connects, while losing a network triggers nothing.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                SmallOfficeUtilsConstants.checkInternetConnection(this@NoInternetActivity)
            }

            override fun onLost(network: Network) {
            }
        }
        connectivityManager.registerNetworkCallback(request, networkCallback!!)

    }

    /**
     * super finishes this screen first, then moveTaskToBack(true) sends the task behind other
     * apps, so the user leaves the app instead of landing on the screen beneath.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        moveTaskToBack(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error_no_internet_connection)

        Objects.requireNonNull(supportActionBar)!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp)
        listenForNetworkChange()
    }

    override fun onDestroy() {
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback!!)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        SmallOfficeUtilsConstants.checkInternetConnection(this@NoInternetActivity)
        findViewById<Button>(R.id.tryAgainNoInternetBtn).setOnClickListener {
            SmallOfficeUtilsConstants.checkInternetConnection(this@NoInternetActivity)
        }
    }

}
