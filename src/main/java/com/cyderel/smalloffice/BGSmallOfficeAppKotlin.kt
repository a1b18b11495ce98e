/*
 * Application subclass that, when the process starts, registers a receiver for package install,
 * package removal and media-mount broadcasts, then opens the database manager. getDBManager hands
 * out that manager and reopens it if closeDBManager closed it earlier.
 */
package com.cyderel.smalloffice

import android.app.Application
import android.content.Context
import android.content.IntentFilter

import com.cyderel.smalloffice.antivirus.functionality.SMOBGAntivirusReceiver
import com.cyderel.smalloffice.database.BGSMODBManager




open class BGSmallOfficeAppKotlin : Application() {


    lateinit var context:Context
    private var antivirusReceiver: SMOBGAntivirusReceiver? = null


    override fun onCreate() {
        super.onCreate()

        antivirusReceiver = SMOBGAntivirusReceiver()
        // One filter holds all three actions and both data schemes, so an intent matches when its
        // action is listed and its data scheme is "package" or "file".
        val filter = IntentFilter()
        filter.addAction("android.intent.action.PACKAGE_ADDED")
        filter.addDataScheme("package")
        filter.addAction("android.intent.action.PACKAGE_REMOVED")
        filter.addDataScheme("package")
        filter.addAction("android.intent.action.MEDIA_MOUNTED")
        filter.addDataScheme("file")
        registerReceiver(antivirusReceiver, filter)


        // context is lateinit, so it must be set before the database manager is built from it and
        // before getDBManager runs.
        context = applicationContext
        dbManager = BGSMODBManager(context)
        dbManager.open()



    }

    fun closeDBManager() {
        dbManager.close()
    }

    // Java name differs so BGSmallOfficeApp can hold the static getDBManager() its callers use.
    @JvmName("getOpenDBManager")
    fun getDBManager(): BGSMODBManager {
        if (dbManager == null)
            dbManager = BGSMODBManager(context)
        if (!dbManager.isOpen)
            dbManager.open()
        return dbManager
    }
    companion object {
        fun applicationContext(): Context {
            return BGSmallOfficeApp.context
        }
    }

    private lateinit var dbManager: BGSMODBManager
}
