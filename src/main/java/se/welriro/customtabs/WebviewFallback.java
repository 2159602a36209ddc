package se.welriro.customtabs;

import android.app.Activity;

import se.welriro.data.Newspaper;
import se.welriro.handler.IntentHandler;

/**
 * Opens the newspaper in the app's own browser when no browser serves Custom Tabs.
 */
public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {

    @Override
    public void openUri(Activity activity, Newspaper newspaper, boolean isFavorite, boolean isBookmark) {
        IntentHandler.startInternalBrowser(activity, newspaper, isFavorite, isBookmark);
    }
}
