/*
 * Builds a chooser for a send intent that is limited to mail apps. getShareAppChooser asks the
 * PackageManager which activities handle the intent and keeps those whose package passes
 * knownPackageName. It clones the intent once per match with the package and class fixed. The
 * first clone becomes the chooser's target and the rest go into EXTRA_INITIAL_INTENTS; null is
 * returned when no activity qualifies.
 */
package com.taltalor.handbucher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class Utils {

    private static final String PACKAGE_NAME_GENERIC = "mail";
    private static final String PACKAGE_NAME_GMAIL = "com.google.android.gm";
    private static final String PACKAGE_NAME_OUTLOOK = "com.microsoft.office.outlook";

    static Intent getShareAppChooser(Intent intent, PackageManager pm, String title) {
        //only list packages that contains target word
        List<ResolveInfo> targets = pm.queryIntentActivities(intent, 0);
        // Each map holds the package, class and label of one matching activity; results without
        // activityInfo are skipped.
        List<HashMap<String, String>> activities = new ArrayList<HashMap<String, String>>();

        for (ResolveInfo obj : targets) {

            if (obj.activityInfo != null && knownPackageName(obj.activityInfo.packageName)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("packageName", obj.activityInfo.packageName);
                map.put("className", obj.activityInfo.name);
                map.put("simpleName", String.valueOf(obj.activityInfo.loadLabel(pm)));
                activities.add(map);
            }
        }

        // if there is no package found then return null intent
        if (activities.size() == 0)
            return null;

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        for (HashMap<String, String> app : activities) {

            Intent targetedShareIntent = (Intent) intent.clone();
            targetedShareIntent.setPackage(app.get("packageName"));
            targetedShareIntent.setClassName(app.get("packageName"), app.get("className"));

            targetedShareIntents.add(targetedShareIntent);
        }

        // With three matches, the first clone goes to createChooser and is removed from the list,
        // and the other two are added as initial intents, so each appears once.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.get(0), title);
        targetedShareIntents.remove(0);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));

        return chooserIntent;
    }

    /**
     * A substring test, so any package containing "mail" anywhere qualifies. The Gmail package
     * needs its own entry because its name has no "mail" in it.
     */
    private static boolean knownPackageName(String packageName) {
        return packageName.contains(PACKAGE_NAME_GMAIL) ||
                packageName.contains(PACKAGE_NAME_OUTLOOK) ||
                packageName.contains(PACKAGE_NAME_GENERIC);
    }
}
