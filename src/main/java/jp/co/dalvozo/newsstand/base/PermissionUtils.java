/*
 * Maps the app's permission request codes to sets of Android runtime permissions. It reports
 * whether they are granted or permanently denied, and requests the missing ones. Code 1 covers
 * accounts, storage and location, codes 2 and 3 cover storage only, and codes 4 and 5 cover
 * location only. Requests for code 1 check NotificationSettings to decide whether to ask for
 * location at all, while the other codes always request their whole set.
 */
package jp.co.dalvozo.newsstand.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.feature.notification.NotificationSettings;

public class PermissionUtils {
    /**
     * A permission counts as permanently denied when it is not granted and the system will no
     * longer show a rationale for it; the first such permission ends the loop with true.
     */
    public static boolean isPermissionPermanentlyDenied(Activity activity, int requestCode) {
        final String[] permissions = getPermissionsFor(requestCode);

        boolean denied = false;
        for (String permission : permissions) {
            denied = ContextCompat.checkSelfPermission(activity, permission) == -1
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (denied)
                break;
        }

        return denied;
    }

    public static boolean isAccountPermissionMissing(Context context) {
        boolean missing = true;

        // On API levels above 23 the platform check on GET_ACCOUNTS decides; on others the answer
        // comes from a flag stored in AppPreferences.
        if (Build.VERSION.SDK_INT > 23) {
            missing = context.checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS)
                    == PackageManager.PERMISSION_DENIED;
        }
        else {
            missing = !AppPreferences.getInstance().isPermissionGranted();
        }

        return missing;
    }

    public static boolean hasPermissions(Context context, int code) {
        String[] permissions = getPermissionsFor(code);

        // Every permission for the code must be granted; the first missing one ends the loop with
        // false.
        boolean has = true;
        for (String permission : permissions) {
            has = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            if (!has)
                break;
        }

        return has;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String[] getPermissionsFor(int code) {
        switch (code) {
            case 1:
                return new String[] {
                        android.Manifest.permission.GET_ACCOUNTS,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                };

            case 2:
            case 3:
                return new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

            case 4:
            case 5:
                return new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };

            default:
                return new String[] {
                    "Nothing"
                };
        }
    }

    /**
     * Returns false without prompting when getMissingPermissions yields null, which happens when
     * code 1 finds nothing missing or the code is unknown; the user's answer arrives later in the
     * activity's permission-result callback under the same code.
     */
    public static boolean requestPermissions(Activity activity, int code) {
        String[] permissions = getMissingPermissions(activity, code);
        boolean requested = permissions != null;
        if (requested) {
            ActivityCompat.requestPermissions(activity, permissions, code);
        }

        return requested;
    }

    private static String[] getMissingPermissions(Activity activity, int code) {
        String[] permissions = null;

        switch (code) {
            case 1:
                ArrayList<String> missedPermissions = new ArrayList<>();
                NotificationSettings settings = NotificationSettings.getInstance();
                // Location permissions are checked only when the send-location setting is unset or
                // turned on.
                if (settings.isSendLocationUnset() || settings.isSendLocation()) {
                    if (!hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
                        missedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (!hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION))
                        missedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                if (!hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    missedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (!hasPermission(activity, Manifest.permission.GET_ACCOUNTS))
                    missedPermissions.add(Manifest.permission.GET_ACCOUNTS);

                // An empty list leaves permissions null, so no request is made.
                if (missedPermissions.size() > 0)
                    permissions = missedPermissions.toArray(new String[missedPermissions.size()]);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // For codes 2 to 5 the whole set is returned without checking which permissions
                // are already granted.
                permissions = getPermissionsFor(code);
                break;
        }
        return permissions;
    }

}
