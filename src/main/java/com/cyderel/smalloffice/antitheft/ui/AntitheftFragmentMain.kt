/*
 * Shows the anti-theft status screen, driven by whether the app's device-admin receiver is an
 * active device admin. onCreate gets the DevicePolicyManager and receiver ComponentName.
 * onCreateView then picks one of two layouts: the enabled layout with a switch, or the disabled
 * layout with a grant button. Turning off the switch removes the admin and swaps in a new instance
 * flagged to refresh. Tapping grant opens the admin info activity for a result. The host activity
 * must implement OnMainFragmentInteractionListener, as onAttach enforces, and the stored
 * managedByAdmin setting disables the switch.
 */
package com.cyderel.smalloffice.antitheft.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.BGSmallOfficeAppKotlin
import com.cyderel.smalloffice.R
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antitheft.functionality.CydeRelDeviceAdminReceiver
import com.cyderel.smalloffice.settings.SettingsDAO

class AntitheftFragmentMain : Fragment() {
    /**
     * Both are set in onCreate and must exist before isDeviceAdmin runs, which onCreateView calls
     * immediately.
     */
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var deviceAdminComponentName: ComponentName
    /**
     * Holds the replacement fragment that onButtonClicked creates after removing the admin.
     */
    private lateinit var attMainFragment: AntitheftFragmentMain
    private lateinit var attDisabledConstraintLayout: ConstraintLayout

    /**
     * Set in onAttach and cleared in onDetach; the !! uses in triggerDeviceAdminActivity therefore
     * need the fragment to be attached.
     */
    private var listener: OnMainFragmentInteractionListener? = null

    private var enableSwitch: SwitchCompat? = null
    private var stateText: TextView? = null
    private var adminPermInUseLayout: View? = null
    private var headerImage: ImageView? = null
    private var headerIcon: ImageView? = null

    private var mainLayout: LinearLayout? = null
    private var deviceAdminDescriptionLayout: LinearLayout? = null
    private var askAdminOkButton: Button? = null

    /**
     * Copied from stored settings in onCreateView and onResume; when true, the switch is disabled
     * so the user cannot change the admin state.
     */
    var managedByAdmin = false
    private var needsRefresh = false

    /**
     * Bundle key for the refresh flag that newInstance writes and onCreateView reads.
     */
    private val argumentKey = "param1"
    /**
     * Request code shared by showDeviceAdminInfo and onActivityResult; results with any other code
     * are ignored.
     */
    private val adminRequestCode = 1234
    private lateinit var grantPermission: Button

    private fun changeLayout() {
        val inflater = LayoutInflater.from(this.activity)
        inflater.inflate(R.layout.activity_antitheft_disabled, null, false)
    }

    /**
     * Both layouts are looked up only in the enabled layout, so the !! throws if this runs while
     * the disabled layout is shown.
     */
    private fun hideDeviceAdminInfo() {
        deviceAdminDescriptionLayout!!.visibility = LinearLayout.GONE
        mainLayout!!.visibility = LinearLayout.VISIBLE
    }

    /**
     * True when the receiver component is an active admin; needs onCreate to have set both fields.
     */
    private fun isDeviceAdmin(): Boolean {
        return devicePolicyManager.isAdminActive(deviceAdminComponentName)
    }

    /**
     * If the app is not an admin, this opens the info activity. Otherwise it deactivates the admin
     * and replaces rl_att_main_layout with a new instance whose argument is true. That instance
     * shows the disabled layout whatever isDeviceAdmin returns at that moment.
     */
    private fun onButtonClicked(v: View) {
        if (!isDeviceAdmin()) {
            showDeviceAdminInfo()
        } else {
            devicePolicyManager.removeActiveAdmin(deviceAdminComponentName)
            attMainFragment = newInstance(true)
            // fragmentManager is null when detached, and the safe calls then skip the replace.
            val fm = fragmentManager
            val ft = fm?.beginTransaction()
            ft?.replace(R.id.rl_att_main_layout, attMainFragment)?.commit()
        }
    }

    /**
     * Syncs the switch's checked state and background and the admin-in-use panel, then reports the
     * same flag to the listener. The false branch uses !! and so needs the enabled layout's views.
     */
    private fun setupIconToggleButton(root: View, isActive: Boolean) {
        if (isActive) {
            enableSwitch?.isChecked = true
            enableSwitch?.setBackgroundResource(R.drawable.att_shape_blue)
            adminPermInUseLayout?.visibility = View.VISIBLE
            listener?.onAntitheftActivation(true)
        } else {
            enableSwitch?.isChecked = false
            enableSwitch?.setBackgroundResource(R.drawable.att_sw_shape)
            adminPermInUseLayout!!.visibility = View.GONE
            listener?.onAntitheftActivation(false)
        }
    }

    /**
     * The outcome arrives in onActivityResult under adminRequestCode.
     */
    private fun showDeviceAdminInfo() {
        val devicePolicyIntent = Intent(this.activity, AntitheftEnableDeviceAdminInfoActivity::class.java)
        startActivityForResult(devicePolicyIntent, adminRequestCode)
    }

    /**
     * Both branches notify the host; only when the admin is already active is the state text set
     * to enabled first.
     */
    private fun triggerDeviceAdminActivity() {
        if(!isDeviceAdmin()) {
            this.listener!!.onFragmentInteraction()
        } else {
            setupGreenIconOnATTFeatures(this.view)
            this.listener!!.onFragmentInteraction()
        }
    }

    /**
     * Called on an existing instance, not a companion. The flag goes into the new fragment's
     * arguments, which its onCreateView reads, while the needsRefresh assignment changes the
     * calling instance.
     */
    fun newInstance(hasToRefreshInterface: Boolean): AntitheftFragmentMain {
        val fragment = AntitheftFragmentMain()
        val args = Bundle()
        args.putBoolean(argumentKey, hasToRefreshInterface)
        fragment.arguments = args
        needsRefresh = hasToRefreshInterface
        return fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == adminRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit()
                // apply writes the preference asynchronously, and the listener is notified right
                // after without waiting for the write.
                editor.putBoolean("ask_device_admin_info", true)
                editor.apply()
                triggerDeviceAdminActivity()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                enableSwitch?.isChecked = false
            }
        }
    }

    /**
     * The host activity must implement the listener; a failed cast is rethrown with a message
     * naming the host.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            this.listener = activity as OnMainFragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnMainFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both lines need the host activity: a null activity makes the cast or the !! throw.
        devicePolicyManager = this.activity?.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        deviceAdminComponentName = ComponentName(this.activity!!, CydeRelDeviceAdminReceiver::class.java)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Arguments must be set, as newInstance does; a fragment built with the plain constructor
        // throws here.
        needsRefresh = this.arguments!!.getBoolean(argumentKey, false)
        BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "onCreateView call on AntitheftMainFragment .. isDeviceAdmin: " + isDeviceAdmin()
                + " .. hasToRefreshInterface : " + needsRefresh, Log.DEBUG)
        // Inflate the layout for this fragment
        val smoSettings = SettingsDAO(BGSmallOfficeAppKotlin.applicationContext()).getAllSettings()
        managedByAdmin = smoSettings.managedByAdmin
        // Example: admin active and flag false gives the enabled layout. Admin active and flag
        // true, as right after onButtonClicked, gives the disabled layout. Admin inactive always
        // gives the disabled layout.
        return if (isDeviceAdmin() && !needsRefresh) {
            val view = inflater.inflate(R.layout.antitheft_tab_main, container, false)
            val mainLayout = view.findViewById<RelativeLayout>(R.id.rl_att_main_layout)
            headerImage = view.findViewById(R.id.ivHeader)
            headerIcon = view.findViewById(R.id.ivHeaderIcon)
            enableSwitch = view.findViewById(R.id.swEnable)
            // Acts on ACTION_UP and returns false, so the switch still handles the touch itself
            // and flips its checked state.
            enableSwitch?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_UP) {
                        onButtonClicked(v)
                    }
                    return false
                }
            })
            enableSwitch?.isChecked = isDeviceAdmin()
            stateText = view.findViewById(R.id.tv_att_state)
            adminPermInUseLayout = view.findViewById(R.id.layout_show_admin_perm_in_use)
            adminPermInUseLayout!!.visibility = if (isDeviceAdmin()) View.VISIBLE else View.GONE
            // Opens the info activity with extra info=true via startActivity, so no result comes
            // back to onActivityResult.
            adminPermInUseLayout!!.setOnClickListener {
                val intent = Intent(activity, AntitheftEnableDeviceAdminInfoActivity::class.java)
                intent.putExtra("info", true)
                startActivity(intent)
            }
            this.mainLayout = view.findViewById(R.id.att_main)
            this.deviceAdminDescriptionLayout = view.findViewById(R.id.att_device_admin_description)
            this.askAdminOkButton = view.findViewById(R.id.att_ask_device_admin_ok)
            // Swaps the description panel back to the main panel before notifying the host.
            this.askAdminOkButton!!.setOnClickListener {
                hideDeviceAdminInfo()
                triggerDeviceAdminActivity()
            }

            if (isDeviceAdmin()) {
                setupIconToggleButton(view, true)
                setupGreenIconOnATTFeatures(view)
            } else {
                setupIconToggleButton(view, false)
                setupRedIconOnATTFeatures(view)
            }

            // Settings are read again so the switch's enabled state matches managedByAdmin at the
            // end of view creation.
            val firsttimeViewedSettingsDAO = SettingsDAO(BGSmallOfficeAppKotlin.applicationContext())
            val firsttimeViewedSettings = firsttimeViewedSettingsDAO.getAllSettings()
            managedByAdmin = firsttimeViewedSettings.managedByAdmin
            BGLog.Log(SmallOfficeUtilsConstants.APP_TAG, "managedByAdmin : $managedByAdmin", Log.DEBUG)
            enableSwitch!!.isEnabled = !managedByAdmin
            view
        } else {
            // The grant button goes through showDeviceAdminInfo, so a RESULT_OK reaches
            // onActivityResult. The refresh is cleared in the arguments too, so a view rebuilt
            // from them follows the admin state again.
            val view = inflater.inflate(R.layout.activity_antitheft_disabled, container, false)
            grantPermission = view.findViewById(R.id.btn_grant_permission)
            attDisabledConstraintLayout = view.findViewById(R.id.cls_antitheft_disabled)
            attDisabledConstraintLayout.visibility = View.VISIBLE
            grantPermission.setOnClickListener {showDeviceAdminInfo()}
            needsRefresh = false
            this.arguments!!.putBoolean(argumentKey, false)
            view
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Refreshes managedByAdmin on every resume; the switch exists only in the enabled layout, so
     * let skips it otherwise.
     */
    override fun onResume() {
        super.onResume()
        val settingsDAO = SettingsDAO(BGSmallOfficeAppKotlin.applicationContext())
        val settings = settingsDAO.getAllSettings()
        managedByAdmin = settings.managedByAdmin

        if (isDeviceAdmin()){
            enableSwitch?.let {
                it.isEnabled = !managedByAdmin
                it.isChecked = isDeviceAdmin()
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * When the fragment becomes visible while resumed, detach and attach rebuild its view, so
     * onCreateView picks a layout again. onResume is then called directly to resync the switch.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        BGLog.Log("ATT", "onResumeCall on AntitheftMainFragment ", Log.DEBUG)
        if (isVisibleToUser && isResumed) {
            val fragmentManager = fragmentManager
            if (fragmentManager != null) {
                val transaction = fragmentManager.beginTransaction()
                transaction?.detach(this)?.attach(this)?.commit()
            }
            this.onResume()
        }
    }

    /**
     * Only the state text changes; stateText is null in the disabled layout, which makes this a
     * no-op there.
     */
    fun setupGreenIconOnATTFeatures(root: View?) {
        stateText?.setText(R.string.att_is_enabled)
    }

    /**
     * Sets the disabled text, a disabled colour on the header image, and the off icon on the
     * header icon.
     */
    fun setupRedIconOnATTFeatures(root: View) {
        stateText?.setText(R.string.att_is_disabled)
        headerImage?.setImageResource(R.color.parental_status_disabled_color)
        headerIcon?.setImageResource(R.drawable.pac_check_off)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host activity. onFragmentInteraction fires after the admin info is
     * accepted or its OK button is tapped. onAntitheftActivation receives the state each time the
     * toggle is set up.
     */
    interface OnMainFragmentInteractionListener {
        fun onFragmentInteraction()

        fun onAntitheftActivation(value: Boolean)
    }
}
