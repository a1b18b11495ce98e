/*
 * Static helpers that turn scanner result codes into text and categories: negative codes are
 * errors, and 0, 1, 2, 4 and 8 are detection outcomes. It also maps a result string to a color and
 * checks file and package existence. ON_ACCESS and ON_DEMAND label where a scan request came from.
 */
package com.cyderel.smalloffice.antivirus.functionality;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.cyderel.smalloffice.antivirus.functionality.scanner.BGResultInfo;

import java.io.File;

public final class Utils {

    public static final String ON_ACCESS = "ON_ACCESS";

    public static final String ON_DEMAND = "ON_DEMAND";

    /**
     * Substrings are checked in this order and case-sensitively, so a string holding both CLEAN
     * and INFECTED gives white; anything unmatched is blue.
     */
    public static int getColor(String result) {
        if (result.contains("CLEAN"))
            return Color.WHITE;
        else if (result.contains("INFECTED"))
            return Color.RED;
        else if (result.contains("ADWARE"))
            return Color.YELLOW;
        return Color.BLUE;
    }

    public static boolean isFile(Context context, String filePath) {
        // Checks existence only, so it also returns true for a directory.
        return new File(filePath).exists();
    }

    /**
     * A lookup that throws NameNotFoundException means the package is absent, so it returns false.
     */
    public static boolean isPkgInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Codes not listed fall through to a generic text: -310 gives "error -310".
     */
    public static String getErrorText(int error) {
        switch (error) {

            case -303:
                return "INTERNAL PARSING ERROR";

            case -300:
                return "INVALID INPUT PARAMETER";

            case -301:
                return "NO SUCH PACKAGE INSTALLED";

            case -302:
                return "CANNOT PARSE PACKAGE";

            case -306:
                return "CANNOT PARSE DIR";

            case -307:
                return "INVALID SERVER ANSWER FORMAT";


            case -312:
                return "CACHE WRITE ERROR";

            case -304:
                return "NOT A FILE";

            case -305:
                return "INVALID PATH";


            case -308:
                return "SCAN STOPPED";

            case -309:
                return "SCAN NOT INITIALIZED CORRECTLY";

        }
        return "error " + error;
    }

    /**
     * The default branch names the package only when it is non-null: -301 for "a.b" gives
     * "Package: a.b ERROR: NO SUCH PACKAGE INSTALLED".
     */
    public static String getResult(BGResultInfo resultInfo) {
        String result = "";
        switch (resultInfo.getResult()) {
            case 0:
                result += "Package: " + resultInfo.getSPackage() + " is CLEAN ";
                break;
            case 4:
                result += "Package: " + resultInfo.getSPackage() + " is ADWARE with " + resultInfo.getSThreatName();
                break;
            case 8:
                result += "Package: " + resultInfo.getSPackage() + " is TRACKWARE with " + resultInfo.getSThreatName();
                break;
            case 2:
                result += "Package: " + resultInfo.getSPackage() + " is AGGRESSIVE ADWARE with " + resultInfo.getSThreatName();
                break;
            case 1:
                result += "Package: " + resultInfo.getSPackage() + " is INFECTED with " + resultInfo.getSThreatName();
                break;
            default:
                result += resultInfo.getSPackage() != null ? "Package: " + resultInfo.getSPackage() + " " : " ";
                result += "ERROR: " + Utils.getErrorText(resultInfo.getResult());
                break;

        }
        return result;
    }

    /**
     * Any unlisted code, including error codes, falls back to "CLEAN", so this result alone does
     * not tell an error from a clean result.
     */
    public static String getMalwareType(int result) {
        switch (result) {
            case 0:
                return "CLEAN";

            case 1:
                return "INFECTED";
            case 2:
                return "AGGRESSIVE_ADWARE";

            case 4:
                return "ADWARE";
            case 8:
                return "TRACKWARE";

        }
        return "CLEAN";
    }
}
