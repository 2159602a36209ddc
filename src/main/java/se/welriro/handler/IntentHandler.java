package se.welriro.handler;

import android.app.Activity;
import android.content.Intent;

import se.welriro.NewspaperActivity;
import se.welriro.WebViewActivity;
import se.welriro.data.Newspaper;

public class IntentHandler {

    /**
     * Opens the newspaper in the app's own browser. It starts for a result, so the caller learns
     * when the user comes back.
     */
    public static void startInternalBrowser(Activity activity, Newspaper newspaper, boolean isFavorite, boolean isBookmark) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("id", newspaper.getId());
        intent.putExtra("favorite", isFavorite);
        intent.putExtra("bookmark", isBookmark);
        activity.startActivityForResult(intent, NewspaperActivity.VIEW_NEWSPAPER);
    }
}
