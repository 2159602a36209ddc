package se.welriro.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

public class CustomTabsHelper {

    /**
     * The package of an installed browser that serves Custom Tabs, the default browser first, or
     * null when there is none.
     */
    public static String getPackageNameToUse(Context context) {
        // Every browser is offered, not only the default one, which may not serve Custom Tabs or
        // may be unset.
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), PackageManager.MATCH_ALL)) {
            packages.add(info.activityInfo.packageName);
        }
        return CustomTabsClient.getPackageName(context, packages);
    }
}
