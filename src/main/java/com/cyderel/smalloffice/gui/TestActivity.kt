/*
 * Minimal screen that shows the activity_test layout and uses its toolbar view as the action bar,
 * holding no state.
 */
package com.cyderel.smalloffice.gui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cyderel.smalloffice.R

class TestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        setSupportActionBar(findViewById(R.id.toolbar))
    }
}
