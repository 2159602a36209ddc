/*
 * Wraps one standard-size banner AdView in a FrameLayout so it can sit in a list as a row; its
 * unit id comes from the app's string resources, and loadAd starts the request.
 */
package ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import se.welriro.R;

/**
 * The view of a banner ad row: an AdView of the app's banner unit.
 */
public class BannerAdView extends FrameLayout {

    private final AdView mAdView;

    public BannerAdView(Context context) {
        super(context);
        mAdView = new AdView(context);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(context.getString(R.string.admob_id_banner));
        addView(mAdView);
    }

    public void loadAd(AdListener listener) {
        // The listener is attached before the request so the load callback reaches it.
        mAdView.setAdListener(listener);
        mAdView.loadAd(new AdRequest.Builder().build());
    }
}
