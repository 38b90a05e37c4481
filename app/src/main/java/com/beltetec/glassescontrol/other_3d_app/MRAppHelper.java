/*
 * Lists the installed apps that can appear in the MR app picker. getLaunchableApps asks the
 * package manager for every launcher activity and turns each one into a PackageInfo through
 * getPackageInfo.
 */
package com.beltetec.glassescontrol.other_3d_app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the apps that can be chosen as the MR app.
 */
public class MRAppHelper {

    /**
     * @return the installed package, or null when it is not installed
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return every installed app with a launcher entry, this app left out
     */
    public static List<PackageInfo> getLaunchableApps(Context context) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<PackageInfo> apps = new ArrayList<>();
        // One package can have several launcher activities, so each package is kept only the first
        // time it appears. The duplicate check scans the whole list, so its cost grows with the
        // square of the number of apps. Packages that getPackageInfo cannot find are dropped.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            PackageInfo packageInfo = getPackageInfo(context, packageName);
            if (packageInfo != null && !packageName.equals(context.getPackageName())
                    && !apps.stream().anyMatch(p -> p.packageName.equals(packageName))) {
                apps.add(packageInfo);
            }
        }
        return apps;
    }
}
