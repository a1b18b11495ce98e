/*
 * Hosts LogsFragment inside this activity's container layout.
 */
package com.cyderel.smalloffice.gui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.gui.ui.logs.LogsFragment

class LogsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.logs_activity)
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and replacing it again would rebuild it needlessly.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(com.google.android.material.R.id.container, LogsFragment.newInstance())
                .commitNow()
        }
    }

}
