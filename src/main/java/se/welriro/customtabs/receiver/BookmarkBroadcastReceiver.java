package se.welriro.customtabs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import se.welriro.R;
import se.welriro.data.Newspaper;
import se.welriro.database.BookmarkDb;
import se.welriro.util.ObjectUtils;

/**
 * The Custom Tab's "Add bookmark": the intent's data is the page shown and "se.welriro" the
 * serialized newspaper. The bookmark is titled with the newspaper's name.
 */
public class BookmarkBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Newspaper newspaper = (Newspaper) ObjectUtils.deserialize(intent.getByteArrayExtra("se.welriro"));
        BookmarkDb.createBookmark(context, newspaper.getName(), intent.getDataString(), newspaper);
        Toast.makeText(context, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
    }
}
