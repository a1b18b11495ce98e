/*
 * Shows the screen used while antitheft is off, with a button that opens the device-admin info
 * activity for a result. An OK result with the matching request code is passed to the hosting
 * activity through the listener. The listener exists only from onAttach to onDetach. onStart and
 * becoming visible detach and reattach the fragment so that its view is rebuilt.
 */
package com.cyderel.smalloffice.antitheft.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants

class AntitheftDisabledFragment : Fragment() {

    /**
     * The hosting activity must implement this interface, and onAttach throws if it does not.
     */
    interface OnMainFragmentInteractionListener {
        fun onFragmentInteraction()
        fun onAntitheftActivation(enabled: Boolean)
    }

    /**
     * Relies on the listener set in onAttach. After onDetach the listener is null, so the !!
     * throws.
     */
    private fun triggerDeviceAdminActivity() {
        interactionListener!!.onFragmentInteraction()
    }

    /**
     * The callback fires only for the request code used by the button together with RESULT_OK. A
     * cancel or a back press returns RESULT_CANCELED and is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == DISPLAY_DEVICE_ADMIN_INFO
                && resultCode == Activity.RESULT_OK) {
            triggerDeviceAdminActivity()
        }
    }

    private var interactionListener: AntitheftDisabledFragment.OnMainFragmentInteractionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Casts the activity rather than the passed context. A failed cast is rethrown with a
            // message that names the required interface.
            interactionListener = activity as OnMainFragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnMainFragmentInteractionListener")
        }

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "onCreateView call on AntitheftDisableFragment ..", Log.DEBUG)
        val view = inflater.inflate(R.layout.activity_antitheft_disabled, container, false)
        enableDeviceAdminBtn = view.findViewById<Button>(R.id.btn_grant_permission)

        enableDeviceAdminBtn.setOnClickListener { v ->
            // the result is delivered back through the hosting activity
            activity?.startActivityForResult(Intent(activity, AntitheftEnableDeviceAdminInfoActivity::class.java), DISPLAY_DEVICE_ADMIN_INFO)
        }

        return view
    }


    override fun onDetach() {
        super.onDetach()
        interactionListener = null
    }


    override fun onStart() {
        super.onStart()
        // detach/attach forces the fragment's view to be recreated
        fragmentManager?.beginTransaction()?.detach(this)?.attach(this)?.commit()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Refreshes only when the fragment becomes visible while already resumed, and then runs
        // onResume again by hand.
        if (isVisibleToUser && isResumed) {
            fragmentManager?.beginTransaction()?.detach(this)?.attach(this)?.commit()
            onResume()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Ties the launch in the button handler to the check in onActivityResult.
         */
        private val DISPLAY_DEVICE_ADMIN_INFO = 1234
    }

    lateinit var enableDeviceAdminBtn: Button
}
