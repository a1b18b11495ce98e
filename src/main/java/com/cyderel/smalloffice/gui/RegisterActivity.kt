/*
 * Gates entry to the app: on create it first sends the user through EulaActivity unless the EULA
 * is already accepted, then asks for any missing runtime permissions, then routes by registration
 * state. Control passes onCreate → onActivityResult (only when the EULA is shown) → doStartApp →
 * checkPermissions, and then either straight to runRegistration or, when permissions had to be
 * requested, to onRequestPermissionsResult. Two request codes link the asynchronous steps:
 * EULA_CODE for the EULA result and 100 for the permission result. Every helper reads ctx, so
 * onCreate must assign it before anything else runs.
 */
package com.cyderel.smalloffice.gui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antivirus.ui.EulaActivity
import com.cyderel.smalloffice.retrofit.RetrofitUtils

class RegisterActivity : AppCompatActivity() {

    /**
     * Set to this activity at the start of onCreate; no helper may run before that assignment.
     */
    private lateinit var ctx : Context

    companion object{
        /**
         * Every one of these must be granted; a single denial ends in showDialog, which closes the
         * activity.
         */
        var permissions = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION)
        /**
         * Pairs the EulaActivity launch in onCreate with the check in onActivityResult.
         */
        const val EULA_CODE = 10001 //request code
    }

    /**
     * Returns true only when every permission is already granted; otherwise it requests just the
     * missing ones and returns false. For example, if only location is missing, the request
     * carries one entry and the answer arrives in onRequestPermissionsResult with code 100.
     */
    private fun checkPermissions(): Boolean {

        var allPermissionsAllowed = true
        val missingPermissions = ArrayList<String>()

        for(it in permissions){
            if(ContextCompat.checkSelfPermission(ctx, it)!=PackageManager.PERMISSION_GRANTED){
                allPermissionsAllowed = false
                missingPermissions.add(it)
            }
        }

        val stringArray = missingPermissions.toTypedArray()

        if(missingPermissions.isNotEmpty()){
            // Code 100 must match the branch in onRequestPermissionsResult, or the answer is
            // ignored.
            ActivityCompat.requestPermissions(
                this,
                stringArray,
                100
            )
            allPermissionsAllowed = false
        }

        return allPermissionsAllowed
    }

    private fun doSMORegistration(){
        RetrofitUtils.doRegister(ctx)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun doStartApp(){

        // Below API 23, permissions are granted at install time, so no runtime check is made.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            runRegistration()
        } else if(checkPermissions()){
            runRegistration()
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun runRegistration(){

        // A device that is registered and neither expired nor disabled opens MainActivity. One
        // that is registered but expired or disabled calls doLogin with false. An unregistered one
        // starts registration.
        if(SmallOfficeUtilsConstants.isAlreadyRegistered(ctx)){
            if(SmallOfficeUtilsConstants.isExpired(ctx)){
                RetrofitUtils.doLogin(ctx, false)
            } else{
                if(SmallOfficeUtilsConstants.isDeviceDisabled(ctx)){
                    RetrofitUtils.doLogin(ctx, false)
                }else{
                    startActivity(Intent(ctx, MainActivity::class.java))
                    // Finishing removes this screen, so Back from MainActivity does not return
                    // here.
                    finish()
                }
            }

        } else{
            doSMORegistration()
        }
    }

    /**
     * The only button closes the activity, so the app cannot go on without every permission.
     */
    private fun showDialog(){

        val alertDialog = AlertDialog.Builder(this@RegisterActivity).create()
        alertDialog.setTitle("Give the phone read permission!")
        alertDialog.setMessage("You have to let the permission in order to use this app!!")
        alertDialog.setButton(
            AlertDialog.BUTTON_NEUTRAL,
            "OK",
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    if (alertDialog.isShowing) {
                        alertDialog.dismiss()
                    }
                    finish()
                }
            })
        alertDialog.show()
    }

    // check response from eula page
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored; any EULA result other than RESULT_OK, including backing
        // out, closes the activity.
        if (requestCode == EULA_CODE) {
            if (resultCode == Activity.RESULT_OK) //eula accepted
            {
                doStartApp()
            } else //eula not accepted
            {
                finish()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ctx = this

        setContentView(R.layout.activity_register_login)

        // Launch Eula only if eula not agreed in shared preferences
        if (SmallOfficeUtilsConstants.isEulaAccepted(ctx)) {
            doStartApp()
        } else {
            // Launch eula activity
            val i = Intent(ctx, EulaActivity::class.java)
            startActivityForResult(i, EULA_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            100 -> {
                // Any single denial, or an interrupted request with no results, makes the whole set
                // count as refused.
                var allPermissionAccepted = grantResults.isNotEmpty()
                for (it in grantResults) {
                    if (it != PackageManager.PERMISSION_GRANTED) {
                        allPermissionAccepted = false
                    }
                }

                if (allPermissionAccepted) {
                    // Here any registered device goes to MainActivity; the expiry and disabled
                    // checks of runRegistration are not repeated on this path.
                    if (SmallOfficeUtilsConstants.isAlreadyRegistered(ctx)) {
                        startActivity(Intent(ctx, MainActivity::class.java))
                        finish()
                    } else {
                        doSMORegistration()
                    }
                } else {
                    showDialog()
                }
            }
        }
    }
}
