package com.renvolia.framework.androidauto;

import android.content.Context;
import android.os.Process;

import com.renvolia.framework.utils.Log;

import java.util.Arrays;

/**
 * Tells whether a client of the media browser service is one the service serves: this app itself,
 * the system, or the in-car host, whose package must belong to the calling uid.
 */
public class PackageValidator {

    private static final String[] ALLOWED_PACKAGES = {AimAndroidAutoService.ANDROID_AUTO_PACKAGE_NAME};

    private final int appUid;

    public PackageValidator(Context context) {
        appUid = context.getApplicationInfo().uid;
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == appUid || callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        String[] packages = context.getPackageManager().getPackagesForUid(callingUid);
        if (packages == null || !Arrays.asList(packages).contains(callingPackage)) {
            Log.e("PackageValidator: " + callingPackage + " is not a package of uid " + callingUid);
            return false;
        }
        return Arrays.asList(ALLOWED_PACKAGES).contains(callingPackage);
    }
}
