package se.welriro;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

import ads.BannerAdView;
import se.welriro.data.Newspaper;
import se.welriro.util.GlobalConstants;

/**
 * A list page of NewspaperActivity, which it calls back through {@link Callbacks}.
 */
public abstract class AbstractNewspaperFragment extends Fragment {

    /**
     * Implemented by the activity that holds the page.
     */
    public interface Callbacks {
        void onItemSelected(Newspaper newspaper, boolean checkIfOnline);

        void syncAtStart();
    }

    protected Callbacks mCallbacks;

    /**
     * The loaded banners, in the order of GlobalConstants.BANNER_AD_POSITIONS.
     */
    protected List<BannerAdView> mBannerAds = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Loads one banner for each ad position and hands them on once all have loaded.
     */
    protected void loadBannerAds() {
        final List<BannerAdView> banners = new ArrayList<>();
        AdListener listener = new AdListener() {
            private int mLoaded;

            @Override
            public void onAdLoaded() {
                if (++mLoaded == banners.size() && isAdded()) {
                    mBannerAds = banners;
                    setBannerAdsAndRestart();
                }
            }
        };
        for (int i = 0; i < GlobalConstants.BANNER_AD_POSITIONS.length; i++) {
            BannerAdView banner = new BannerAdView(getActivity());
            banners.add(banner);
            banner.loadAd(listener);
        }
    }

    /**
     * Gives mBannerAds to the list and reloads it.
     */
    protected abstract void setBannerAdsAndRestart();
}
