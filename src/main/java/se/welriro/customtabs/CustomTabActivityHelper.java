package se.welriro.customtabs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import se.welriro.BookmarkListActivity;
import se.welriro.NewspaperActivity;
import se.welriro.R;
import se.welriro.WebViewActivity;
import se.welriro.customtabs.receiver.BookmarkBroadcastReceiver;
import se.welriro.data.Newspaper;
import se.welriro.theme.ThemeUtils;
import se.welriro.util.ObjectUtils;

/**
 * Helper class to open a newspaper in a Custom Tab.
 */
public class CustomTabActivityHelper {

    /**
     * A fallback used when Custom Tabs is not available
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Newspaper newspaper, boolean isFavorite, boolean isBookmark);
    }

    /**
     * Opens the intent in the browser package that CustomTabsHelper picks. If no package is found,
     * a toast tells the user and the fallback opens the newspaper. If the fallback is also null,
     * nothing opens at all.
     */
    private static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent,
                                     boolean reOpen, Newspaper newspaper,
                                     boolean isFavorite, boolean isBookmark, CustomTabFallback fallback) {
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);

        //If we cant find a package name, it means theres no browser that supports
        //Chrome Custom Tabs installed. So, we fallback to the webview
        if (packageName == null) {
            if (fallback != null) {
                Toast.makeText(activity, activity.getString(R.string.chrome_custom_tabs_not_supported), Toast.LENGTH_LONG).show();

                fallback.openUri(activity, newspaper, isFavorite, isBookmark);
            }
        } else {
            // Pinning the package sends the URL to the Custom Tabs browser rather than to any app
            // that can handle it.
            customTabsIntent.intent.setPackage(packageName);
            if (reOpen) {
                // On reopen, activities above an existing instance of the target are cleared, so
                // the tab is not stacked on top of itself.
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            String url = newspaper.getUrl();
            // With the mobilizer on, the page opens through it, as in WebViewActivity.loadUrl.
            if (newspaper.getMobilizer() != null && newspaper.getMobilizer().equalsIgnoreCase("Y")) {
                url = WebViewActivity.MOBILIZER_URL + url;
            }
            customTabsIntent.intent.setData(Uri.parse(url));
            // The request code comes back to the caller's onActivityResult. MobilizerActivity
            // finishes there on any result.
            activity.startActivityForResult(customTabsIntent.intent, NewspaperActivity.VIEW_NEWSPAPER);
        }
    }

    /**
     * Opens the newspaper on a Custom Tab if possible. Otherwise falls back to opening it on a WebView.
     *
     * @param activity   the calling Activity
     * @param reOpen     whether to clear the activities on top of the opened tab
     * @param newspaper  the newspaper to be opened
     * @param isFavorite whether the newspaper is a favorite
     * @param isBookmark whether the newspaper is a bookmark
     */
    public static void startCustomTab(Activity activity, boolean reOpen, Newspaper newspaper, boolean isFavorite, boolean isBookmark) {

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        // Create the "Bookmark" menu option.
        Intent intentBookmark = new Intent(activity.getApplicationContext(), BookmarkListActivity.class);
        intentBookmark.putExtra("fromChromeCustomTabs", true); // pass a flag that indicates activity being started from chrome custom tab
        // Both menu items use request code 0 but target different components, so neither replaces
        // the other. FLAG_CANCEL_CURRENT drops an earlier matching PendingIntent so the newest
        // extras are sent.
        PendingIntent pendingIntentBookmark = PendingIntent.getActivity(activity, 0, intentBookmark, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.addMenuItem(activity.getString(R.string.bookmarks), pendingIntentBookmark);

        // Create the "Add Bookmark" menu option.
        Intent intent = new Intent(activity.getApplicationContext(), BookmarkBroadcastReceiver.class);
        // The newspaper travels in serialized form under the "se.welriro" key.
        intent.putExtra("se.welriro", ObjectUtils.serialize(newspaper));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.addMenuItem(activity.getString(R.string.add_bookmark), pendingIntent);

        // Create the mobilizer toggle, worded as WebViewActivity.goMenu words it.
        Intent intentMobilizer = new Intent(activity.getApplicationContext(), MobilizerActivity.class);
        intentMobilizer.putExtra("se.welriro", newspaper);
        intentMobilizer.putExtra("se.bookmark", isBookmark);
        intentMobilizer.putExtra("se.favorite", isFavorite);
        PendingIntent pendingIntentMobilizer = PendingIntent.getActivity(activity, 0, intentMobilizer, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        boolean mobilizerOn = newspaper.getMobilizer() != null && newspaper.getMobilizer().equalsIgnoreCase("Y");
        builder.addMenuItem(activity.getString(R.string.googleMobilizer) + " "
                + activity.getString(mobilizerOn ? R.string.off : R.string.on), pendingIntentMobilizer);

        builder.setToolbarColor(ContextCompat.getColor(activity, ThemeUtils.primaryColor));
        builder.addDefaultShareMenuItem();
        builder.setShowTitle(true);
        builder.enableUrlBarHiding();
        builder.setInstantAppsEnabled(true);

        // A WebviewFallback is always passed here, so the no-browser path still opens the page.
        openCustomTab(activity, builder.build(), reOpen, newspaper, isFavorite, isBookmark, new WebviewFallback());
    }

}
