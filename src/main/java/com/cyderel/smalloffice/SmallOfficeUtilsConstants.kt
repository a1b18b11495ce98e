/*
 * Collects app-wide constants and stateless helpers in a companion object. Most of the helpers are
 * thin readers and writers over one private SharedPreferences file, and the antivirus heuristic
 * lives in a second, separate preferences file. Structured values such as settings, active tasks,
 * the registration response and the heuristic are stored as Gson JSON strings and decoded on read;
 * several readers turn a missing or empty entry into a default object. Network helpers classify
 * the active connection and probe a URL taken from resources, and checkInternetConnection uses
 * that probe to open or close NoInternetActivity. The registration token is read from preferences
 * first and falls back to a text file under the app's files directory. Every writer uses apply(),
 * so later reads in the same process see the new value at once while the disk write happens
 * asynchronously.
 */
package com.cyderel.smalloffice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.cyderel.smalloffice.antitheft.functionality.TasksData
import com.cyderel.smalloffice.antivirus.EventsAntivirus.ConnectionType
import com.cyderel.smalloffice.antivirus.functionality.AntivirusPercentageHeuristic
import com.cyderel.smalloffice.antivirus.ui.NoInternetActivity
import com.cyderel.smalloffice.retrofit.retrofitModel.AuthorizationResponse
import com.cyderel.smalloffice.settings.Settings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Scanner
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds no instance state: all fields and helpers sit in the companion object and are called as
 * static-style members, so every caller shares the same FCM_TOKEN and gson instances.
 */
class SmallOfficeUtilsConstants {
    companion object {

        // FCM token that should be stored into SharedPreferences
        var FCM_TOKEN: String = ""
        /**
         * Shared Gson instance, used by the antivirus heuristic getter and setter; the other JSON
         * helpers in this object build a fresh Gson on each call instead.
         */
        val gson: Gson = Gson()
        const val APP_TAG = "SMO_Application"
        const val EXPIRED_LICENSE_CODE = 5
        const val DISABLED_DEVICE_CODE = 6
        const val EULA_BASE_URL = "https://www.cyderel.com/about/eula/is/"

        //        AV_ permissions
        const val AV_RECEIVER = "BG_AV_RECEIVER"
        /**
         * Request codes passed to permission requests must differ from one another, so that the
         * result callback can tell which request it is answering.
         */
        const val MULTIPLE_PERMISSIONS = 100
        const val AV_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 12345
        const val AV_NOTIFICATION_ID = 10002
        const val AV_TAG_TASK = "task"
        const val JOB_AV_SERVICE_ID = 10001
        const val TAG_AV = "SMO_AVService"
        const val ERROR_MESSAGE = "ERROR_MESSAGE"
        const val SERVER_ERROR_MESSAGE = "SERVER_ERROR_MESSAGE"
        /**
         * Preferences key under which saveSettingsClientInSharedPreferences stores the whole
         * Settings object as one JSON string and getSettingsClientFromSharedPreferences reads it
         * back.
         */
        const val SETTINGS = "settings"
        /**
         * Key shared by getIsSettingsByAdmin and saveIsSettingsManagedByAdmin; the reader defaults
         * to true when nothing has been stored yet.
         */
        const val IS_MANAGED_BY_ADMIN_SETTINGS = "is_managed_by_admin"
        /**
         * The same file name is used for two separate locations: the public Downloads path in
         * getTokensFile and the hidden internal folder in getStorageDir.
         */
        const val TOKENS_FILE_NAME = "tokens.txt"
        const val CALL_SYNC_SETTINGS_FROM_REGISTRATION = "REGISTRATION"
        const val CALL_SYNC_SETTINGS_FROM_COMMAND = "COMMAND_SYNC_SETTINGS"


        /**
         * get Base64 token from Shared Preferences
         *
         * @param ctx
         * @return
         */
        private fun getBase64TokenFromSharedPreferences(ctx: Context): String? {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // A key that was never written yields an empty string here rather than null.
            return sharedPref.getString("BASE64_AUTH_TOKEN", "")
        }

        private fun getRegisterResponseFromSharedPreferences(ctx: Context): String? {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Holds the raw server response text exactly as saveRegisterResponse stored it;
            // getStoredAuthorizationResponse decodes it with Gson.
            return sharedPref.getString("REGISTER_RESPONSE", "")
        }

        private fun isExternalStorageAvailable(): Boolean {
            val state = Environment.getExternalStorageState()
            // Only MEDIA_MOUNTED counts as available, so a card mounted read-only
            // (MEDIA_MOUNTED_READ_ONLY) or a removed card gives false.
            return Environment.MEDIA_MOUNTED == state
        }


        /**
         * @return true if the device has a WiFi connection,
         * false otherwise
         */
        fun canUseNetwork(ctx: Context): Boolean {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cm.activeNetworkInfo
            // isConnectedOrConnecting also accepts a link that is still being set up, unlike
            // getConnectionType, which requires a fully connected network.
            val has_network = info != null && info.isConnectedOrConnecting()
            val isWiFi = info != null && info.type == ConnectivityManager.TYPE_WIFI
            val isRoaming = info != null && info.isRoaming()

            // The result is true only for an active Wi-Fi network that is connected or connecting
            // and not roaming. For example, mobile data gives false, while Wi-Fi still connecting
            // gives true.
            if (!isWiFi) return false
            return isWiFi && has_network && !isRoaming
        }

        /**
         * check internet status function
         *
         * @param activity
         */
        fun checkInternetConnection(activity: Activity) {
            // The probe does blocking network I/O, so it runs in a coroutine off the main thread.
            // The coroutine is launched on GlobalScope and is not tied to the activity's
            // lifecycle.
            GlobalScope.launch {
                if (isInternetLinkAlive()) {
                    // Toast, finish and startActivity must run on the main thread, so each outcome
                    // is posted back through runOnUiThread.
                    activity.runOnUiThread(Runnable {
                        // On success only NoInternetActivity reacts, by closing itself; any other
                        // activity is left as it is.
                        if (activity is NoInternetActivity) {
                            activity.finish()
                        }
                    })
                } else {
                    activity.runOnUiThread(Runnable {
                        // When offline, NoInternetActivity shows a toast instead of stacking
                        // another copy of itself, while any other activity opens
                        // NoInternetActivity.
                        if (activity is NoInternetActivity) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show()
                        } else {
                            activity.startActivity(Intent(activity, NoInternetActivity::class.java))
                        }
                    })
                }

            }
        }


        /**
         * contact Administrator action
         *
         * @param ctx
         * @return
         */
        fun contactAdministrator(ctx: Context) {
            // Starts a plain-text send intent with one fixed recipient and no subject or body. No
            // FLAG_ACTIVITY_NEW_TASK is added, so ctx is expected to be an Activity.
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("name@email.com"))
            // The chooser lets the user pick any installed app that handles ACTION_SEND with
            // text/plain.
            ctx.startActivity(Intent.createChooser(emailIntent, "Send email..."))
        }

        /**
         * method which resets all active tasks tasks which is in SharedPreferences
         */
        fun deleteAllActiveTasksInSharedPreferences(ctx: Context) {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Clears the tasks by writing an empty string rather than removing the key;
                // getTasksActiveTasksFromSharedPreferences maps an empty string to an empty list.
                editor.putString("ACTIVE_TASKS", "")
                editor.apply()
            }

        }


        /**
         * get TaskPercentageHeuristic from Shared Preference
         *
         * @param ctx
         */
        fun getAntivirusPercentageHeuristic(ctx: Context): AntivirusPercentageHeuristic {
            // The default is the JSON of a freshly constructed AntivirusPercentageHeuristic, so a
            // missing key decodes to that default object instead of null.
            val defaultPercentageHeuristic = gson.toJson(AntivirusPercentageHeuristic())

            // Reads from the separate antivirus preferences file, which is also the file
            // setAntivirusPercentageHeuristic writes to.
            val json = ctx.getSharedPreferences("ANTIVIRUS_SHARED_PREF", Context.MODE_PRIVATE)
                    .getString("ANTIVIRUS_PERCENTAGE_HEURISTIC", defaultPercentageHeuristic)

            return gson.fromJson(json, AntivirusPercentageHeuristic::class.java)
        }

        /**
         * get Backend token from Shared Preferences
         *
         * @param ctx
         * @return
         */
        fun getBackendRegistrationTokenFromSharedPreferences(ctx: Context): String? {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            var backEndToken = sharedPref.getString("BACKEND_AUTH_TOKEN", "")
            // A missing or empty preferences entry falls back to the token file. That reader
            // returns an empty string when permission is missing or the file is absent, so the
            // result can still be empty.
            if (backEndToken == null || backEndToken.length == 0) {
                backEndToken = readTokenRegistrationFromInternalFile(ctx)
            }
            return backEndToken
        }

        /**
         * get Client InstallationId from SharedPreferences
         */
        fun getClientInstallationIdFromSharedPreferences(ctx: Context): String {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            val clientInstallationId = sharedPref.getString("CLIENT_INSTALLATION_ID", "")
            // Because the default is a non-null empty string, a missing key returns an empty
            // string here.
            return clientInstallationId!!
        }


        /**
         * @return type of connection which should be sent
         */
        fun getConnectionType(ctx: Context): Int {
            var connectionType: Int
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cm.activeNetworkInfo
            val has_network = info != null && info.isConnected()
            val isWiFi = info != null && info.type == ConnectivityManager.TYPE_WIFI
            val isMobile = info != null && info.type == ConnectivityManager.TYPE_MOBILE
            // Only a fully connected network counts. Wi-Fi is checked first, then mobile is split
            // on roaming, and any other connected type yields 0. For example, connected mobile
            // data while roaming gives ROAMING_CONNECTION.
            if (has_network) {
                if (isWiFi) {
                    connectionType = ConnectionType.WIFI_CONNECTION.connectionType
                } else if (isMobile) {
                    // The non-null assertion holds because has_network is true only when info is
                    // non-null.
                    if (info!!.isRoaming) {
                        connectionType = ConnectionType.ROAMING_CONNECTION.connectionType
                    } else {
                        connectionType = ConnectionType.MOBILE_CONNECTION.connectionType
                    }
                } else {
                    connectionType = 0
                }
            } else {
                connectionType = ConnectionType.NO_CONNECTION.connectionType
            }
            return connectionType
        }

        /**
         * get device name by user from SharePreferences
         *
         * @param ctx
         * @return the value associated with the given key, or defaultValue if no valid String value exist for the given key.
         */
        fun getDeviceNameByUserStored(ctx: Context): String? {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Returns an empty string when the user has never saved a name through
            // saveDeviceNameByUser.
            return sharedPref.getString("DEVICE_NAME_BY_USER", "")

        }

        /**
         * getter flag  flag which indicates that user has changed device Name
         */
        fun getFlagDeviceNameHasBeenChangedByUser(ctx: Context): Boolean {

            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Defaults to false until saveFlagDeviceNameChangedByUser stores a value.
            return sharedPref.getBoolean("DEVICE_NAME_CHANGED", false)

        }

        /**
         * @param ctx
         * @return true if this is the first boot, true when no value is stored
         */
        fun getIsFirstBoot(ctx: Context): Boolean {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Defaults to true, so a fresh install reads as a first boot until setFirstBoot writes
            // false.
            return sharedPref.getBoolean("IS_FIRST_BOOT", true)
        }

        /**
         * @param ctx
         * @return true value if settings are administrated by Admin, true when no value is stored
         */
        fun getIsSettingsByAdmin(ctx: Context): Boolean {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Defaults to true, so settings count as admin-managed until
            // saveIsSettingsManagedByAdmin stores a value.
            return sharedPref.getBoolean(IS_MANAGED_BY_ADMIN_SETTINGS, true)
        }

        /**
         * get Date Time last successfully login
         *
         * @param ctx
         * @return
         */
        fun getLastSuccessfullyLoginDateTime(ctx: Context): String? {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Returns the exact string that setLastSuccessfullyLoginDateTime stored, or an empty
            // string if it was never set; no parsing is done.
            return sharedPref.getString("SUCCESSFULLY_LOGIN", "")
        }

        /**
         * getter neverAskAgain flag
         */
        fun getNeverAskAgainFlagAVPermission(ctx: Context): Int {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Defaults to 0 until saveNeverAskAgainFlagAVPermission stores a value.
            return sharedPref.getInt("NEVER_ASK_AGAIN", 0)
        }

        /**
         * get Next Occurrence from Shared Preferences
         *
         * @param ctx
         * @param taskId
         */
        fun getNextOccurrenceFromSharedPreferences(ctx: Context, taskId: String): Long {

            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // The task id itself is the preferences key, in the same file as the fixed keys, so
            // task ids must not equal any of those keys. A task with no saved occurrence returns
            // 0.
            return sharedPref.getLong(taskId, 0)

        }

        /**
         * getter of numberOfFilesScanned property
         */
        fun getNumberOfFilesScanned(ctx: Context): Int {

            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // This key must stay character-for-character identical to the one in
            // saveNumberOfFilesScanned.
            return sharedPref.getInt("NUMBER_0F_FILES_SCANNED", 0)
        }

        @Throws(IOException::class)
        fun getRegisterTokenFromFile(): String? {
            // Returns null when external storage is not mounted. If the file does not exist,
            // Scanner throws FileNotFoundException, which is an IOException and is declared with
            // @Throws.
            val tokensFile = getTokensFile() ?: return null
            // hasNext looks for a token, so a file that is empty or holds only whitespace gives
            // null; otherwise the first line is returned. The use block closes the Scanner on
            // every path.
            Scanner(tokensFile).use { scanner -> return if (scanner.hasNext()) scanner.nextLine() else null }
        }

        /**
         * getter settings from SharedPreferences
         */
        fun getSettingsClientFromSharedPreferences(ctx: Context): Settings {

            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            var json = sharedPref.getString(SETTINGS, "")
            val settings: Settings
            // A missing or empty entry yields a default-constructed Settings, so callers always
            // receive an object.
            if (json == null || json.length == 0) {
                settings = Settings()
            } else {
                settings = Gson().fromJson(json, Settings::class.java)
            }
            return settings
        }

        /**
         * @param ctx
         * @return true if the "unable to connect" message should be shown in the main screen
         */
        fun getShouldShowMessageUnableToConnectInMainScreen(ctx: Context): Boolean {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            return sharedPref.getBoolean("SHOW_ERROR_UNABLE_TO_CONNECT", false)
        }

        fun getStorageDir(): String? {
            // Needs the application context in BGSmallOfficeApp to be initialised before the call.
            // The folder sits in internal storage, inside a hidden directory.
            var dir = File(BGSmallOfficeApp.context.filesDir, ".smofolder")
            // mkdirs also returns false when the folder already exists, so a false result is not
            // treated as an error.
            if (!dir.mkdirs()) {
                dir.mkdirs()
            }
            // Returns the path of the token file inside the folder, not the folder itself.
            return (dir.absolutePath + File.separator + TOKENS_FILE_NAME)
        }

        /**
         * get Registration response from  Shared Preferences
         *
         * @param ctx
         * @return
         */
        fun getStoredAuthorizationResponse(ctx: Context): AuthorizationResponse {
            // Call this only after saveRegisterResponse has stored a response. With nothing stored
            // the input is an empty string, from which Gson produces no object for this non-null
            // return type.
            return Gson().fromJson(getRegisterResponseFromSharedPreferences(ctx), AuthorizationResponse::class.java)
        }

        /**
         * retrieve active tasks stored in SharedPreferences
         *
         * @param ctx
         * @return
         */
        fun getTasksActiveTasksFromSharedPreferences(ctx: Context): List<TasksData> {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // TasksData objects instead of generic maps.
            val listType = object : TypeToken<ArrayList<TasksData>>() {

            }.type
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            val activeTasksFromJson = sharedPref.getString("ACTIVE_TASKS", "")
            // A missing or empty entry returns a new empty list rather than calling Gson.
            return if (activeTasksFromJson != null && activeTasksFromJson.length != 0) Gson().fromJson(activeTasksFromJson, listType) else ArrayList()
        }

        @Throws(IOException::class)
        fun getTokensFile(): File? {
            var tokensFile: File? = null
            // Resolves to the public Downloads directory on shared storage, and only when it is
            // mounted; otherwise the method returns null.
            if (isExternalStorageAvailable()) { //Returns the path to the directory on the primary external filesystem
                val root = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString())
                // canonicalPath resolves the directory path and can throw IOException, which is
                // why the method declares @Throws. Whether the file exists is not checked here.
                tokensFile = File(root.canonicalPath, TOKENS_FILE_NAME)
            }
            return tokensFile
        }

        /**
         * unable to connect count getter
         *
         * @param ctx
         * @return
         */
        fun getUnableToConnectCount(ctx: Context): Int {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Defaults to 0 until setUnableToConnectCount stores a value.
            return sharedPref.getInt("UNABLE_TO_CONNECT", 0)

        }

        /**
         * Get Flag from Shared Preferences
         * ========
         *
         *
         *  @param ctx
         */
        fun getUninstallFlag(ctx: Context): Boolean {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Defaults to false until setUninstallFlagForUninstallEvent stores a value.
            return sharedPref.getBoolean("IS_UNINSTALL_CALL", false)
        }

        /**
         * method which checks if is device is already registered
         *
         * @param ctx
         * @return
         */
        fun isAlreadyRegistered(ctx: Context): Boolean {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Defaults to false; setAlreadyRegistered is the only writer in this object, and it
            // sets the flag to true.
            return sharedPref.getBoolean("ALREADY_REGISTERED", false)
        }

        fun isDeviceDisabled(ctx: Context): Boolean {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Defaults to false until setDeviceIsDisabled stores a value.
            return sharedPref.getBoolean("IS_DISABLED", false)
        }

        /**
         * Get Flag from Shared Preferences
         * ===========
         *
         * @return true if the EULA has been accepted, false otherwise
         */
        fun isEulaAccepted(ctx: Context): Boolean {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Defaults to false; saveIsEulaAccepted only ever writes true, and nothing in this
            // object writes false.
            return sharedPref.getBoolean("IS_EULA_ACCEPTED", false)
        }

        /**
         *
         * is expired flag getter
         *
         * @param ctx
         * @return
         */
        fun isExpired(ctx: Context): Boolean {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            // Defaults to false until setIsExpired stores a value.
            return sharedPref.getBoolean("IS_EXPIRED", false)

        }

        /**
         * @return true if there is an internet connection, false otherwise
         */
        fun isInternetLinkAlive(): Boolean {
            var isAlive = false
            try {


                // This is blocking network I/O, and Android throws NetworkOnMainThreadException if
                // it runs on the main thread, so callers must run it in the background, as
                // checkInternetConnection does. The URL comes from string resources.
                val urlc = URL(BGSmallOfficeApp.context.getString(R.string.internet_check_url)).openConnection() as HttpURLConnection
                urlc.setRequestProperty("User-Agent", "Test")
                urlc.setRequestProperty("Connection", "close")
                // Limits only the connect phase to 10 s (1000 * 10 ms); no read timeout is set
                // here.
                urlc.setConnectTimeout(1000 * 10)
                urlc.connect()
                // Only a 301 Moved Permanently status makes the result true; a 200 or any other
                // status gives false.
                isAlive = urlc.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                urlc.disconnect()
            } catch (e: IOException) {
                // Any IOException, such as a timeout, a DNS failure or a refused connection, is
                // reported as no connection.
                return false
            }

            return isAlive
        }

        fun isReadStoragePermissionGranted(ctx: Context): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime permissions exist only from API 23 (M), so only there is the grant
                // checked with ContextCompat.
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            } else {
//                permission is automatically granted on sdk<23 upon installation
                true
            }
        }

        /**
         * @param ctx
         * @return true if the connection type does not requires a roaming connection and roaming
         * is allowed or the case in point is overcomed.
         */
        fun operationShouldRun(ctx: Context): Boolean {
            val settings = getSettingsClientFromSharedPreferences(ctx)
            val roamingConnect = settings.roamingConnect
            val current_connection = getConnectionType(ctx)
            // Any non-roaming type, including no connection at all, allows the operation; roaming
            // allows it only when settings.roamingConnect is true. For example, roaming with
            // roamingConnect false gives false.
            return if (current_connection != ConnectionType.ROAMING_CONNECTION.connectionType) {
                true
            } else current_connection == ConnectionType.ROAMING_CONNECTION.connectionType && roamingConnect
        }

        /**
         * read FCM token from SharePreferences
         *
         * @param ctx
         * @return
         * @var FCM_TOKEN
         */
        fun readFCMTokenFromSharedPrefs(ctx: Context) {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
//            get FCM_TOKEN from Shared Prefs
            if (sharedPref != null) {
                // Copies the stored token into the shared FCM_TOKEN field, which becomes an empty
                // string if no token was ever saved.
                FCM_TOKEN = sharedPref.getString("FCM_TOKEN", "")!!
            }


        }

        fun readTokenRegistrationFromInternalFile(ctx: Context): String {
            // Reads the same internal path that writeTokenInInternalFile writes to.
            val file = File(getStorageDir())
            var token = ""
            if (isReadStoragePermissionGranted(ctx)) {
                if (file.exists()) {
                    // Takes the first line of the file, or an empty string when the file has no
                    // lines. It also stays empty when permission is missing or the file does not
                    // exist.
                    token = file.readLines().getOrElse(0) { "" }
                }
            }
            return token
        }

        /**
         * removeAfterFiringEvent from SharedPreferences task with taskId
         *
         * @param ctx
         */
        fun removeOccurrencesFromSharedPreferences(ctx: Context, taskId: String) {


            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Removing a key that is not present does nothing, so calling this twice is
                // harmless.
                editor.remove(taskId)
                editor.apply()
            }
        }


        /**
         * Method which store active tasks in Json Format in Shared Preferences
         *
         * @param ctx
         * @param activeTasks
         */
        fun saveActiveTasksInSharedPreferences(ctx: Context, activeTasks: List<TasksData>?) {


            val gson = Gson()
            // Serialises the whole list and replaces any previously stored tasks; nothing is
            // merged with entries already saved.
            val json = gson.toJson(activeTasks).toString()


            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Same key that getTasksActiveTasksFromSharedPreferences reads and
                // deleteAllActiveTasksInSharedPreferences clears.
                editor.putString("ACTIVE_TASKS", json)
                editor.apply()
            }
        }

        /**
         * save Backend token to SharedPreferences
         *
         * @param ctx
         * @param backendToken
         */
        fun saveBackendTokenToSharedPreferences(ctx: Context, backendToken: String) {
            val sharedPreferences = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPreferences != null) {
                val editor = sharedPreferences.edit()
                // The value written here is read first by
                // getBackendRegistrationTokenFromSharedPreferences; the file fallback is used only
                // while it is empty or missing.
                editor.putString("BACKEND_AUTH_TOKEN", backendToken)
                editor.apply()
            }
        }

        /**
         * save Base64 token to SharedPreferences
         *
         * @param ctx
         * @param base64Token
         */
        fun saveBase64TokenToSharedPreferences(ctx: Context, base64Token: String) {
            val sharedPreferences = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPreferences != null) {
                val editor = sharedPreferences.edit()
                // Uses the key that the private reader getBase64TokenFromSharedPreferences
                // returns.
                editor.putString("BASE64_AUTH_TOKEN", base64Token)
                editor.apply()
            }
        }

        /**
         * store clientInstallationId in SharedPreferences
         */
        fun saveClientInstallationIdInSharedPreferences(ctx: Context, clientInstallationId: String) {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Read back by getClientInstallationIdFromSharedPreferences, which returns an
                // empty string until this has been called.
                editor.putString("CLIENT_INSTALLATION_ID", clientInstallationId)
                editor.apply()
            }

        }

        /**
         * save device name set by user to SharedPreferences
         *
         * @param ctx
         */
        fun saveDeviceNameByUser(ctx: Context, deviceName: String) {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                editor.putString("DEVICE_NAME_BY_USER", deviceName)
                editor.apply()
            }
        }

        /**
         * write FCM token to SharePref
         * ----------
         *
         * @param fcmToken
         * @param ctx
         */
        fun saveFCMTokenToSharedPrefs(fcmToken: String, ctx: Context) {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Updates only the stored value; call readFCMTokenFromSharedPrefs afterwards to
                // refresh FCM_TOKEN.
                editor.putString("FCM_TOKEN", fcmToken)
                editor.apply()
            }

        }

        /**
         * store in SharePReferences flag that determine if user has changed the device name
         */
        fun saveFlagDeviceNameChangedByUser(ctx: Context, isNameChanged: Boolean) {

            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Read back by getFlagDeviceNameHasBeenChangedByUser, which defaults to false.
                editor.putBoolean("DEVICE_NAME_CHANGED", isNameChanged)
                editor.apply()
            }

        }

        /**
         * save Flag Eula Accepted
         */
        fun saveIsEulaAccepted(ctx: Context) {

            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Always writes true; this object has no way to clear acceptance.
                editor.putBoolean("IS_EULA_ACCEPTED", true)
                editor.apply()
            }

        }

        /**
         * store in settings if are managed by admin on or off
         *
         * @param ctx
         * @param isManagedByAdmin
         */
        fun saveIsSettingsManagedByAdmin(ctx: Context, isManagedByAdmin: Boolean) {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Overrides the default of true that getIsSettingsByAdmin returns when no value
                // has been stored.
                editor.putBoolean(IS_MANAGED_BY_ADMIN_SETTINGS, isManagedByAdmin)
                editor.apply()
            }
        }

        /**
         * setter neverAskAgain flag
         */
        fun saveNeverAskAgainFlagAVPermission(ctx: Context, neverAskAgain: Int) {

            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Stores the given int unchanged; getNeverAskAgainFlagAVPermission returns 0 until
                // this has been called.
                editor.putInt("NEVER_ASK_AGAIN", neverAskAgain)
                editor.apply()
            }
        }

        /**
         * save Next Occurrence in Shared Preferences
         *
         * @param ctx
         * @param nextOccurrence
         * @param taskId
         */
        fun saveNextOccurrenceInSharedPreferences(ctx: Context, nextOccurrence: Long, taskId: String) {


            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // The task id is used as the key directly. getNextOccurrenceFromSharedPreferences
                // reads it back, and removeOccurrencesFromSharedPreferences deletes it.
                editor.putLong(taskId, nextOccurrence)
                editor.apply()

            }
        }

        /**
         * setter numberOfFilesScanned property
         */
        fun saveNumberOfFilesScanned(ctx: Context?, noOfFilesScanned: Int) {

            // A null context silently skips the save.
            if (ctx != null) {
                val sharedPref = ctx.getSharedPreferences(
                        "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                        Context.MODE_PRIVATE
                )
                if (sharedPref != null) {
                    val editor = sharedPref.edit()
                    editor.putInt("NUMBER_0F_FILES_SCANNED", noOfFilesScanned)
                    editor.apply()
                }
            }
        }

        /**
         * store Registration response in SharedPreferences
         *
         * @param srvResponse
         * @param ctx
         */
        fun saveRegisterResponse(srvResponse: String, ctx: Context) {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Stores the response text unparsed; getStoredAuthorizationResponse decodes it
                // later.
                editor.putString("REGISTER_RESPONSE", srvResponse)
                editor.apply()
            }


        }

        /**
         * setter settings to SharedPreferences
         */
        fun saveSettingsClientInSharedPreferences(ctx: Context, settings: Settings) {

            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Replaces the whole stored Settings object; no field-by-field merge is done.
                editor.putString(SETTINGS, Gson().toJson(settings))
                editor.apply()
            }
        }

        /**
         * setter already registered flag
         *
         * @param ctx
         * @return
         */
        fun setAlreadyRegistered(ctx: Context) {


            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Always writes true, and nothing in this object resets the flag.
                editor.putBoolean("ALREADY_REGISTERED", true)
                editor.apply()
            }
        }

        /**
         * set TaskPercentageHeuristic to Shared Preference
         *
         * @param ctx
         * @param heuristic
         */
        fun setAntivirusPercentageHeuristic(ctx: Context, heuristic: AntivirusPercentageHeuristic) {
            // Writes to the separate antivirus preferences file with the shared gson instance, the
            // same file getAntivirusPercentageHeuristic reads from.
            ctx.getSharedPreferences("ANTIVIRUS_SHARED_PREF", Context.MODE_PRIVATE).edit()
                    .putString("ANTIVIRUS_PERCENTAGE_HEURISTIC", gson.toJson(heuristic)).apply()
        }

        /**
         * store flag should be disabled
         */
        fun setDeviceIsDisabled(ctx: Context, isDisabled: Boolean) {


            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Read back by isDeviceDisabled, which defaults to false.
                editor.putBoolean("IS_DISABLED", isDisabled)
                editor.apply()
            }
        }

        /**
         * mark that the first boot has passed
         *
         * @param ctx
         */
        fun setFirstBoot(ctx: Context) {
            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Writing false ends the default of true that getIsFirstBoot returns on a fresh
                // install.
                editor.putBoolean("IS_FIRST_BOOT", false)
                editor.apply()
            }
        }


        /**
         * is expired flag setter
         */
        fun setIsExpired(ctx: Context, isExpired: Boolean) {


            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Read back by isExpired, which defaults to false.
                editor.putBoolean("IS_EXPIRED", isExpired)
                editor.apply()
            }
        }

        /**
         * save Date time last successfully login
         */
        fun setLastSuccessfullyLoginDateTime(ctx: Context, dateTimeSuccessfullyLogin: String) {


            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Stores the string as given; no format is enforced.
                editor.putString("SUCCESSFULLY_LOGIN", dateTimeSuccessfullyLogin)
                editor.apply()
            }
        }

        /**
         * Save Flag to Shared Preferences
         * ========
         *
         *
         *  @param ctx
         */
        fun setShouldShowMessageUnableToConnectInMainScreen(ctx: Context, showMessage: Boolean) {


            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Read back by getShouldShowMessageUnableToConnectInMainScreen, which defaults to
                // false.
                editor.putBoolean("SHOW_ERROR_UNABLE_TO_CONNECT", showMessage)
                editor.apply()
            }
        }

        fun setUnableToConnectCount(ctx: Context, unableToConnectCount: Int) {


            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Stores the given value as-is; increasing or resetting the count is left to the
                // caller.
                editor.putInt("UNABLE_TO_CONNECT", unableToConnectCount)
                editor.apply()
            }

        }

        /**
         * Save Flag to Shared Preferences
         * ========
         *
         *
         *  @param ctx
         */
        fun setUninstallFlagForUninstallEvent(ctx: Context, uninstallFlag: Boolean) {

            val sharedPref = ctx.getSharedPreferences(
                    "com.cyderel.smalloffice.PREFERENCE_FILE_KEY",
                    Context.MODE_PRIVATE
            )
            if (sharedPref != null) {
                val editor = sharedPref.edit()
                // Read back by getUninstallFlag, which defaults to false.
                editor.putBoolean("IS_UNINSTALL_CALL", uninstallFlag)
                editor.apply()
            }
        }

        fun writeTokenInInternalFile(ctx: Context, tokenRegistration: String) {
            // Targets the same internal path that readTokenRegistrationFromInternalFile reads.
            val file = File(getStorageDir())
            // Nothing is written unless both checks pass.
            if (BGSmallOfficeApp.isExternalStorageWritable() && isReadStoragePermissionGranted(ctx)) {
                // writeText overwrites the whole file, so the reader's first line is the token, as
                // long as the token contains no line breaks.
                file.writeText(tokenRegistration)
            }
        }
    }


}
