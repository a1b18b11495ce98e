/*
 * Builds the JSON array of installed-app descriptions sent to the /apps/bulk path, covering either
 * every non-system package or one target package. The constructor loads the persisted list of
 * already-sent package names into the static sentPackagesList. GetJSONForPackage skips any package
 * found in that list and records each new one in pendingApkNames. GetNextDataToUpload chooses the
 * branch from uploadDataType, and a single target that is no longer installed is reported as a
 * deleted entry. UpdateSavedData adds the queued names, each ended by ';', to sentPackagesList and
 * writes it back under the same preferences key.
 */
package com.cyderel.smalloffice.antivirus.functionality;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APKInfoProvider {

    public PackageManager packageManager = null;
    public UPLOAD_DATA_TYPE uploadDataType = UPLOAD_DATA_TYPE.ALL_PACKAGES;
    public String targetPackageName = null;
    public Context context = null;
    /**
     * Used only by the single-package path's getPackageInfo; the all-packages path queries with 0.
     */
    public int packageInfoFlags = 29023;

    public ArrayList<String> pendingApkNames = new ArrayList<String>();
    /**
     * Shared by every instance: one string of sent package names, reloaded from preferences
     * whenever an instance is constructed.
     */
    public static String sentPackagesList;

    public enum UPLOAD_DATA_TYPE {
        ALL_PACKAGES,
        ONE_PACKAGE
    }

    public APKInfoProvider(Context context, UPLOAD_DATA_TYPE uploadDataType, String targetPackageName) {
        this.context = context;
        this.uploadDataType = uploadDataType;
        this.targetPackageName = targetPackageName;
        this.packageManager = this.context.getPackageManager();
        // This must run before any lookup, because HasBeenProcessed calls contains on
        // sentPackagesList, and loadSentPackagesList is what turns a missing value into an empty string
        // instead of null.
        APKInfoProvider.loadSentPackagesList(context);

    }

    private void AddToPendingAPKNames(String packageName) {
        pendingApkNames.add(packageName);
    }



    private JSONArray GetAllPackagesInfo() {

        JSONArray packageInfoJsonArray = new JSONArray();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);

        for (PackageInfo packageInfo : packages){
            ApplicationInfo ai = packageInfo.applicationInfo;
            // FLAG_SYSTEM is the bit value 1, so the masked result equals 1 exactly for system
            // apps, which are skipped. Packages with no applicationInfo fall through to
            // GetJSONForPackage, which returns null for them.
            if (ai != null && ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1)){
                // will not put system apps into the json request string
            }else {
                JSONObject packageJSON = GetJSONForPackage(packageInfo);
                if (packageJSON!=null) packageInfoJsonArray.put(packageJSON);
            }

        }
        return packageInfoJsonArray;
    }



    private JSONObject GetJSONForPackage(PackageInfo packageInfo){
        String appName;

        JSONObject packageInfoJson = new JSONObject();
        if (packageInfo.applicationInfo==null) return null;     //no info
        // Packages already in sentPackagesList yield null, so they are neither uploaded again nor
        // queued in pendingApkNames.
        if(true == HasBeenProcessed(packageInfo.packageName)) return null;  //already uploaded
        AddToPendingAPKNames(packageInfo.packageName);
        try {
            CharSequence appNameCS = packageManager.getApplicationLabel(packageInfo.applicationInfo);
            // If getting the label fails, the catch ends the try early. The partly filled object is
            // still returned, and the name stays queued.
            appName = appNameCS==null? "null" : appNameCS.toString();
            packageInfoJson.put("appName", appName);
            packageInfoJson.put("packageName", packageInfo.packageName);
            packageInfoJson.put("appVersion", packageInfo.versionName);
        }catch (Exception e){
        }

        return packageInfoJson;
    }


    private JSONObject GetJSONForRemovedPackage(String packageName){

        JSONObject packageJSON = new JSONObject();
        try {
            packageJSON.put("packageName", packageName);
            packageJSON.put("deleted", true);
        }catch (JSONException e){
            return null;
        }
        return packageJSON;
    }


    private JSONArray GetOnePackageInfo() {
        PackageInfo packageInfo = null;
        JSONObject packageObject = null;
        JSONArray json = new JSONArray();

        try {
            packageInfo = packageManager.getPackageInfo(targetPackageName, packageInfoFlags);
            packageObject = GetJSONForPackage(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException means the target is not installed, so it is reported as
            // {packageName, deleted: true} instead of being dropped.
            packageObject = GetJSONForRemovedPackage(targetPackageName);
        }

        // Null comes from a package with no applicationInfo or one already sent, and leaves the
        // array empty.
        if (packageObject != null)
        json.put(packageObject);
        return json;
    }

    /*
    ============     API     ===========
     */

    public Object GetNextDataToUpload() {
        JSONArray data = null;
        if(UPLOAD_DATA_TYPE.ALL_PACKAGES == uploadDataType)  {
            data = GetAllPackagesInfo();
        }
        // The result is null when uploadDataType is neither value, e.g. when the constructor was
        // given null.
        if(UPLOAD_DATA_TYPE.ONE_PACKAGE == uploadDataType) data = GetOnePackageInfo();
        return data;
    }

    public String GetUploadPath() {
        return "/apps/bulk";
    }


    private String GetPendingAPKNames(){
        String namesList = "";
        for (String apkName : pendingApkNames){
            namesList += apkName + ";";
        }
        return namesList;
    }

    public void UpdateSavedData(Context context){
        sentPackagesList += GetPendingAPKNames();
        SharedPreferences prefs = context.getSharedPreferences("APKSSent",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("list",sentPackagesList);
        // commit writes synchronously, blocking until the preferences are stored.
        prefsEditor.commit();
    }

    public static void loadSentPackagesList(Context context){

        SharedPreferences prefs = context.getSharedPreferences("APKSSent",Context.MODE_PRIVATE);
        sentPackagesList = prefs.getString("list",null);
        if (sentPackagesList==null) sentPackagesList = "";

    }

    public static String getAppNameForPackage(Context context, String packageName){
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        String appName = packageName;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
            appName = "";
            if(packageInfo.applicationInfo!=null) {
                appName = packageInfo.applicationInfo.loadLabel(pm).toString();
            }
        }catch (PackageManager.NameNotFoundException e) {

        }
        return appName;
    }

    private boolean HasBeenProcessed(String packageName){
        if(true == Arrays.asList(sentPackagesList.split(";")).contains(packageName)) return true;
        return false;
    }

}
