/*
 * Runs the main newspaper screen: a ViewPager holding the all-newspapers fragment at index 0 and
 * the favorites fragment at index 1, kept in step with a TabLayout, plus a navigation drawer and a
 * floating action menu for picking a country, a favorite country or a US state. Fragments report a
 * chosen newspaper through onItemSelected, and startViewingNewspaper then opens it in an external
 * browser, a custom tab or the internal browser. When the external browser returns,
 * onActivityResult shows any interstitial loaded meanwhile. Refreshes start
 * NewspaperUpdateIntentService and set a refresh preference. ResponseReceiver, registered only
 * between onResume and onPause, reports the outcome and re-syncs the swipe spinner with that
 * preference.
 */
package se.welriro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import se.welriro.adapter.CountryEntryAdapter;
import se.welriro.customtabs.CustomTabActivityHelper;
import se.welriro.data.Country;
import se.welriro.data.Newspaper;
import se.welriro.database.BookmarkDb;
import se.welriro.database.CountryDb;
import se.welriro.database.MyContentProvider;
import se.welriro.database.NewspaperFavoriteDb;
import se.welriro.handler.AdConsentHandler;
import se.welriro.handler.IntentHandler;
import se.welriro.handler.PreferenceHandler;
import se.welriro.server.params.ServerParametersHandler;
import se.welriro.server.params.ServerParametersIntentService;
import se.welriro.service.NewspaperUpdateIntentService;
import se.welriro.theme.ThemeUtils;

/**
 * Main activity showing all newspapers and the favorite newspapers in two tabs.
 * <p/>
 * This activity also implements the required {@link AbstractNewspaperFragment.Callbacks} interface to
 * listen for item selections.
 */
public class NewspaperActivity extends AppCompatActivity implements AbstractNewspaperFragment.Callbacks, SwipeRefreshLayout.OnRefreshListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request codes matched in onActivityResult: RESULT_SETTINGS_ACTIVITY for SettingsActivity,
     * VIEW_NEWSPAPER for the external browser and BOOKMARKS for BookmarkListActivity. Each value
     * must stay distinct from the others.
     */
    public static final int RESULT_SETTINGS_ACTIVITY = 3;
    public static final int VIEW_NEWSPAPER = 2;
    public static final int BOOKMARKS = 1;

    /**
     * Assigned in onCreate. onKeyDown uses it to close the drawer on Back, and the navigation
     * listener closes it after a pick.
     */
    public DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Current contextual action mode, or null. Back and a switch to the first tab both finish it.
     */
    public ActionMode mActionMode;
    /**
     * Menu id picked in the drawer. It is held until onDrawerClosed runs the matching action, then
     * reset to null so a later close by swipe does nothing.
     */
    private Integer mDrawerItemChosen;
    /**
     * Its spinner always mirrors the stored refresh preference through updateProgressBar, not a
     * local flag.
     */
    public SwipeRefreshLayout mSwipeLayout;
    /**
     * Last state reported by the drawer toggle. It starts idle and is updated in
     * onDrawerStateChanged.
     */
    protected int mDrawerState = DrawerLayout.STATE_IDLE;
    private TabLayout mSlidingTabLayout;

    private ViewPager mPager;
    /**
     * Holds the two page fragments and their tab titles. It is re-set on the pager when the
     * show-flags setting changed.
     */
    private NewspaperPagerAdapter mPagerAdapter;
    /**
     * A fresh ResponseReceiver is created and registered in each onResume and unregistered in
     * onPause.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Interstitial ready to show, or null. It is cleared before each new load, when a load fails
     * and as soon as the ad is shown.
     */
    private InterstitialAd mInterstitial;
    /**
     * Set by onSharedPreferenceChanged when the theme key changes. It is consumed and reset when
     * SettingsActivity returns.
     */
    private boolean mChangeTheme = false;
    /**
     * Set when the show-flags key changes. When SettingsActivity returns, it causes the pager
     * adapter to be re-set so the pages are rebuilt.
     */
    public boolean mShowFlagsChanged = false;
    /**
     * Numbers appended to the tab titles by updateTabTitle when that preference is on.
     * mFavoriteCount is filled in onCreate when the screen starts on the favorites tab.
     */
    public int mNewspaperCount;
    public int mFavoriteCount;

    public FloatingActionMenu fabMenuList;
    /**
     * Kept in a field because it is detached from and re-attached to the menu whenever the saved
     * country changes to or from "US".
     */
    private FloatingActionButton fabListState;
    private AdConsentHandler mAdConsentHandler;

    /**
     * One listener serves all three mini buttons. It first closes the menu with animation, then
     * dispatches by view id: the full country dialog, the US state list, or the country dialog
     * limited to favorites.
     */
    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fabMenuList.close(true);
            switch (v.getId()) {
                case R.id.fab_list_countries:
                    changeCountry(false);
                    break;
                case R.id.fab_list_state:
                    changeUSState();
                    break;
                case R.id.fab_list_favorite_countries:
                    changeCountry(true);
                    break;
            }
        }
    };

    /**
     * Lists state names from us_state_array. The tapped index picks the entry at the same index in
     * us_state_array_values, so both arrays must keep the same length and order. After saving, it
     * updates the subtitle and restarts the all-newspapers page so it reloads for the new state.
     */
    private void changeUSState() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("US States")
                .setItems(R.array.us_state_array, (dialog, position) -> {
                    PreferenceHandler.saveUSState(null, getResources().getStringArray(R.array.us_state_array_values)[position], NewspaperActivity.this);
                    setActionBarTitle(null);

                    // getItem returns the instance that instantiateItem stored, so restart reaches
                    // the fragment actually on screen.
                    NewspaperFragment frag = (NewspaperFragment) mPagerAdapter.getItem(0);
                    if (frag != null) frag.restart();
                });
        builder.create().show();
    }

    /**
     * Builds the menu icon toggle. The icon shrinks to 20% in 50 ms, then grows back to full size
     * in 150 ms with an overshoot. The image is swapped when the grow phase starts, while the icon
     * is smallest.
     */
    private void createCustomAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(fabMenuList.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(fabMenuList.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(fabMenuList.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(fabMenuList.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Picks the map icon while isOpened reports true and the close icon otherwise. The
                // same swap on cancel keeps the icon right if the animation is cut short.
                fabMenuList.getMenuIconView().setImageResource(fabMenuList.isOpened()
                        ? R.drawable.ic_map_white_24dp : R.drawable.ic_close_white_24dp);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                fabMenuList.getMenuIconView().setImageResource(fabMenuList.isOpened()
                        ? R.drawable.ic_map_white_24dp : R.drawable.ic_close_white_24dp);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // The grow pair starts only after the shrink finishes, so one toggle takes about 200 ms.
        // The overshoot interpolator with tension 2 applies to every child animator.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        fabMenuList.setIconToggleAnimatorSet(set);
    }

    /**
     * The order fixes the tab positions, and other code depends on it. changeCountry and
     * changeUSState cast getItem(0) to NewspaperFragment, and onCreate and onPrepareOptionsMenu
     * treat page 1 as favorites.
     */
    private List<Fragment> getFragments() {
        List<Fragment> fList = new ArrayList<>();
        fList.add(NewspaperFragment.newInstance());
        fList.add(NewspaperFavoriteFragment.newInstance());

        return fList;
    }

    /**
     * Region code of the default locale, for example "SE" for sv_SE. It is empty when the locale
     * has no country, and it is looked up as a country code in CountryDb.
     */
    private String getPhoneCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * A code counts as supported only when CountryDb returns a row for it.
     */
    private boolean isCountrySupported(String selectedCode) {
        return CountryDb.getCountry(this, selectedCode) != null;
    }

    /**
     * True only when there is an active network, it is of Wi-Fi type and it is connected. A
     * missing ConnectivityManager or no active network gives false.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = null;
        if (connManager != null) {
            mWifi = connManager.getActiveNetworkInfo();
        }

        return (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI && mWifi.isConnected());
    }

    /**
     * Runs only until a country is stored; once saved, it does nothing. On first run it stores
     * browser "0". The world version then takes the phone's country if CountryDb knows it.
     * Otherwise it shows a non-cancelable dialog whose OK opens the country picker. Other versions
     * use the built-in newspaper_country string. A null preferences argument falls back to the
     * default preferences.
     */
    private void setCountryAndBrowser(SharedPreferences sharedPrefs) {
        String country;
        if (sharedPrefs == null) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // If country not set, set it to default
        if (!PreferenceHandler.isCountryInPrefSet(sharedPrefs, this)) {
            // Set the default browser
            PreferenceHandler.setBrowser(sharedPrefs, this, "0");

            if (((NewspaperApplication) getApplication()).isWorldNewspaperVersion()) {
                if (isCountrySupported(getPhoneCountry())) {
                    country = getPhoneCountry();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.country_not_set_title))
                            .setCancelable(false)
                            .setMessage(getString(R.string.country_not_set_message))
                            .setPositiveButton(R.string.ok, (dialog, which) -> changeCountry(false));
                    builder.create().show();
                    // Nothing is saved on this path. The country is stored later, when the user
                    // picks one in changeCountry.
                    return;
                }
            } else {
                country = getString(R.string.newspaper_country);
            }

            PreferenceHandler.setCountryInPref(sharedPrefs, country, this);
            setActionBarTitle(null);
        }
    }

    /**
     * Stores the current time as the last interstitial showing and stores -1 as the wait count,
     * both through ServerParametersHandler with default preferences.
     */
    private void setInterstitialShown() {
        // Interstitial shown
        ServerParametersHandler.setInterstitialAdShowedDate(null, System.currentTimeMillis(), NewspaperActivity.this);

        ServerParametersHandler.setInterstitialWaitCount(null, -1, NewspaperActivity.this);
    }

    /**
     * Finds the menu and its three buttons, colors them with the theme's primary color and
     * attaches the shared click listener. The state button stays only when the saved country is
     * "US". The menu button is hidden without animation, and in the world version the menu is
     * opened with animation 400 ms later.
     */
    private void setupFabMenu() {
        fabMenuList = findViewById(R.id.fab_menu_list);

        FloatingActionButton fabListCountries = findViewById(R.id.fab_list_countries);
        fabListState = findViewById(R.id.fab_list_state);
        FloatingActionButton fabListFavoriteCountries = findViewById(R.id.fab_list_favorite_countries);

        fabMenuList.setMenuButtonColorNormalResId(ThemeUtils.primaryColor);
        fabMenuList.setMenuButtonColorPressedResId(ThemeUtils.primaryColor);
        fabListCountries.setColorNormalResId(ThemeUtils.primaryColor);
        fabListCountries.setColorPressedResId(ThemeUtils.primaryColor);
        fabListState.setColorNormalResId(ThemeUtils.primaryColor);
        fabListState.setColorPressedResId(ThemeUtils.primaryColor);
        fabListFavoriteCountries.setColorNormalResId(ThemeUtils.primaryColor);
        fabListFavoriteCountries.setColorPressedResId(ThemeUtils.primaryColor);

        fabMenuList.setClosedOnTouchOutside(true);

        fabListCountries.setOnClickListener(fabClickListener);
        fabListState.setOnClickListener(fabClickListener);
        fabListFavoriteCountries.setOnClickListener(fabClickListener);

        // The parent check means removal happens only while the button is attached to the menu,
        // the same rule changeCountry follows.
        if (!PreferenceHandler.getCountryFromPref(null, this).equals("US") &&
                fabListState.getParent() != null) {
            fabMenuList.removeMenuButton(fabListState);
        }

        fabMenuList.hideMenuButton(false);

        if (((NewspaperApplication) getApplication()).isWorldNewspaperVersion()) {
            Handler mHandler = new Handler();
            // Handler() binds to the looper of the calling thread, which is the main thread since
            // this runs from onCreate.
            mHandler.postDelayed(() -> fabMenuList.open(true), 400);
        }
        createCustomAnimation();
    }

    /**
     * A null newspaper returns at once. For the free version, or a paid one allowed to request
     * ads, the old ad is dropped and, if server parameters allow, a new one is loaded
     * asynchronously. The load may still be pending when displayInterstitial runs, so that method
     * has its own fallback. The page then opens in the browser chosen in preferences.
     */
    private void startViewingNewspaper(Newspaper newspaper, boolean checkIfOnline, boolean fromBookmarks) {
        if (newspaper == null) return;

        if (!((NewspaperApplication) getApplication()).isPaidVersion() || PreferenceHandler.canRequestAds(null, this)) {
            mInterstitial = null;

            if (ServerParametersHandler.showInterstitial(this)) {
                InterstitialAd.load(this, getString(R.string.admob_id_interstitial), new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitial = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitial = null;
                    }
                });
            }
        }

        // Order of precedence: the external browser wins over custom tabs, and the internal
        // browser is used when neither is set.
        if (PreferenceHandler.isExtenalBrowser(null, this)) {
            // Start external browser
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(newspaper.getUrl()));
                browserIntent.putExtra("url", newspaper.getUrl());
                // The result is only used to trigger displayInterstitial when control comes back.
                // The result code is not looked at. No new task: that would return a cancelled
                // result at once.
                startActivityForResult(browserIntent, VIEW_NEWSPAPER);
            } catch (ActivityNotFoundException ex) {
                // Raised when no installed app handles the view intent for this URL. The toast
                // shows the URL that failed.
                Toast.makeText(this, getString(R.string.invalid_url) + ": " + newspaper.getUrl(), Toast.LENGTH_SHORT).show();
            }
        } else if (PreferenceHandler.isCustomTabsBrowser(null, this)) {
            // Start custom tabs browser
            CustomTabActivityHelper.startCustomTab(NewspaperActivity.this, true, newspaper, checkIfOnline, fromBookmarks);
        } else {
            // If no external browser set, start our own browser
            IntentHandler.startInternalBrowser(this, newspaper, checkIfOnline, fromBookmarks);
        }
    }

    /**
     * Sends the "imsg" = "newspapers" request to the update service, then sets the refresh flag so
     * the spinner shows at once. onRefresh does the same with the flag set before the service
     * starts.
     */
    private void syncNewspapers() {
        // Send a update newspapers intent to the NewspaperUpdateIntentService
        Intent nointent = new Intent(NewspaperActivity.this, NewspaperUpdateIntentService.class);
        nointent.putExtra("imsg", "newspapers");
        startService(nointent);
        PreferenceHandler.setRefreshInPref(null, NewspaperActivity.this, true);
        updateProgressBar();
    }

    /**
     * The state comes from the stored refresh flag, so resume, refresh and the receiver all show
     * the same value.
     */
    private void updateProgressBar() {
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(PreferenceHandler.isRefreshSet(null, this));
        }
    }

    /**
     * One dialog serves both adding (newspaper is null) and editing. For an add, the preset
     * country is the saved country. For an edit, it is the newspaper's own country, falling back
     * to the saved one when CountryDb lacks it. The Country object rides in the country view's tag
     * so goLinkChangeCountry can replace it, and OK reads it back from there.
     */
    public void addLink(final Newspaper newspaper) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.add_newspaper_dialog, null);

        View textViewCountry = textEntryView.findViewById(R.id.country_text_view);
        final TextView countryView = (TextView) textEntryView.findViewById(R.id.link_country_view);
        ImageView flagImageView = (ImageView) textEntryView.findViewById(R.id.country_flag);
        final EditText nameEdit = (EditText) textEntryView.findViewById(R.id.name_edit);
        final EditText linkEdit = (EditText) textEntryView.findViewById(R.id.link_edit);
        final EditText linkNonMobileEdit = (EditText) textEntryView.findViewById(R.id.link_non_mobile_edit);

        Country country;
        if (newspaper == null) {
            country = CountryDb.getCountry(NewspaperActivity.this, PreferenceHandler.getCountryFromPref(null, NewspaperActivity.this));
        } else {
            country = CountryDb.getCountry(NewspaperActivity.this, newspaper.getCountry());
            if (country == null) {
                country = CountryDb.getCountry(NewspaperActivity.this, PreferenceHandler.getCountryFromPref(null, NewspaperActivity.this));
            }
            nameEdit.setText(newspaper.getName());
            linkEdit.setText(newspaper.getUrl());
            linkNonMobileEdit.setText(newspaper.getUrlNonMobile());
        }

        countryView.setText(country.getName());
        countryView.setTag(country);
        // The flag drawable is looked up by name, for example code "SE" gives flag_se.
        // getIdentifier returns 0 when no such drawable exists, and the image is then cleared.
        // Locale.ENGLISH keeps the lowercasing free of locale rules such as the Turkish dotless i.
        int imageId = getResources().getIdentifier("flag_" +
                country.getCode().toLowerCase(Locale.ENGLISH), "drawable", getPackageName());
        flagImageView.setImageDrawable(imageId > 0 ? ResourcesCompat.getDrawable(getResources(), imageId, null) : null);

        // In a single-country version the picker is hidden, so the tag keeps the default country
        // set above.
        if (!((NewspaperApplication) getApplication()).isWorldNewspaperVersion()) {
            textViewCountry.setVisibility(View.GONE);
            countryView.setVisibility(View.GONE);
            flagImageView.setVisibility(View.GONE);
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(newspaper == null ? R.string.add_newspaper : R.string.edit_newspaper))
                .setView(textEntryView)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // These lookups return the same views as the outer finals. The country tag
                        // is re-read here because goLinkChangeCountry may have replaced it.
                        EditText nameEdit = (EditText) textEntryView.findViewById(R.id.name_edit);
                        EditText linkEdit = (EditText) textEntryView.findViewById(R.id.link_edit);
                        EditText linkNonMobileEdit = (EditText) textEntryView.findViewById(R.id.link_non_mobile_edit);
                        TextView countryView = (TextView) textEntryView.findViewById(R.id.link_country_view);
                        Country country = (Country) countryView.getTag();

                        String link = linkEdit.getText().toString().trim();
                        if (!link.startsWith("http://") && !link.startsWith("https://")) {
                            link = "http://" + link;
                        }

                        String linkNonMobile = linkNonMobileEdit.getText().toString().trim();
                        // The non-mobile link is optional. Empty input stays empty, and any other
                        // value gets the same scheme rule.
                        if (linkNonMobile.length() > 0 && !linkNonMobile.startsWith("http://") && !linkNonMobile.startsWith("https://")) {
                            linkNonMobile = "http://" + linkNonMobile;
                        }

                        // A new entry goes through NewspaperFavoriteDb with a null category. An
                        // edit updates the favorites row by id through the content provider,
                        // writing only the country, name and both URL columns.
                        if (newspaper == null) {
                            addNewspaperToFavorite(country.getCode(), null, nameEdit.getText().toString(), link, linkNonMobile);
                            Toast.makeText(getApplicationContext(),
                                    nameEdit.getText().toString() + " " + getApplicationContext().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
                        } else {
                            Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_FAVORITES, String.valueOf(newspaper.getId()));
                            ContentValues values = new ContentValues();
                            values.put("country", country.getCode());
                            values.put("name", nameEdit.getText().toString());
                            values.put("url", link);
                            values.put("url_non_mobile", linkNonMobile);

                            getContentResolver().update(uri, values, null, null);

                            Toast.makeText(getApplicationContext(),
                                    nameEdit.getText().toString() + " " + getApplicationContext().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), (dialog, whichButton) -> {

                }).create().show();
    }

    /**
     * Adds a newspaper to NewspaperFavorite db.
     */
    public void addNewspaperToFavorite(String country, String category, String name, String link, String linkNonMobile) {
        // addLink passes a null category, and the trailing argument is always null here.
        NewspaperFavoriteDb.createNewspaper(this, country, category, name, link, linkNonMobile, null);
    }

    @Override
    public void onItemSelected(Newspaper newspaper, boolean checkIfOnline) {
        // Entries opened from the lists are marked as not coming from bookmarks, unlike the path
        // in onActivityResult.
        startViewingNewspaper(newspaper, checkIfOnline, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware Menu key is consumed, so it opens nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        // Back first closes an open drawer, then finishes an active action mode. Only when neither
        // applies does it go to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && mActionMode != null) {
            mActionMode.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        long newspaperId;
        switch (requestCode) {
            // The result code is ignored. Returning from the external browser is simply the moment
            // to show an ad.
            case VIEW_NEWSPAPER:
                displayInterstitial();
                break;
            case BOOKMARKS:
                // Result code 2 means a bookmark was chosen, and its "id" extra names the row. A
                // missing row leaves newspaper null, which startViewingNewspaper ignores.
                if (resultCode == 2) {
                    // User chose a bookmarks to view
                    newspaperId = data.getLongExtra("id", -1);

                    Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_BOOKMARKS, String.valueOf(newspaperId));
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    Newspaper newspaper = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            newspaper = BookmarkDb.cursorToNewspaper(cursor);
                        }
                        cursor.close();
                    }

                    // Bookmarks open without the online check and flagged as coming from
                    // bookmarks.
                    startViewingNewspaper(newspaper, false, true);
                }
                break;
            case RESULT_SETTINGS_ACTIVITY:
                // Set theme
                if (mChangeTheme) {
                    // The flag is reset before ThemeUtils.changeToTheme, so a later settings
                    // return does not reapply an unchanged theme.
                    mChangeTheme = false;
                    ThemeUtils.changeToTheme(this);
                }
                if (mShowFlagsChanged) {
                    // Setting the adapter again makes the pager drop and rebuild its pages, so
                    // list rows redraw with the new flag setting.
                    mPager.setAdapter(mPagerAdapter);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be applied before setContentView so the inflated views pick up its
        // attributes.
        ThemeUtils.onActivityCreateSetTheme(this, false);
        setContentView(R.layout.newspaper_activity);

        mAdConsentHandler = new AdConsentHandler();
        mAdConsentHandler.setupConsentInfo(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setElevation(0);
            }
        }

        // The window's status bar is transparent, and the drawer layout paints the primary dark
        // color behind it, as set further down.
        getWindow().setStatusBarColor(ContextCompat.getColor(NewspaperActivity.this, R.color.transparent));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Writes the theme and show-flags values back with their current values through
        // PreferenceHandler.
        PreferenceHandler.setTheme(sharedPrefs, NewspaperActivity.this,
                PreferenceHandler.getTheme(sharedPrefs, NewspaperActivity.this));
        PreferenceHandler.setShowFlags(sharedPrefs, NewspaperActivity.this,
                PreferenceHandler.showFlags(sharedPrefs, NewspaperActivity.this));
        // Registered for the whole activity lifetime and unregistered in onDestroy, so changes
        // made while SettingsActivity is in front are still seen.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (mSwipeLayout != null) {
            mSwipeLayout.setOnRefreshListener(this);
            mSwipeLayout.setColorSchemeResources(ThemeUtils.primaryColor);
        }
        if (mSwipeLayout != null) {
            // Moves the spinner's end position down 24 dp, converted to pixels. For example, at
            // density 2.0 this is 48 px.
            mSwipeLayout.setProgressViewOffset(false, 0, (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        }

        // Runs on every create, but has effect only while no country is stored.
        setCountryAndBrowser(null);

        // Init screen
        List<Fragment> fragments = getFragments();
        mPagerAdapter = new NewspaperPagerAdapter(getSupportFragmentManager(), fragments);

        mPager = findViewById(R.id.pager);
        if (mPager != null) {
            // A limit of 3 exceeds the two pages, so neither page is ever destroyed while swiping.
            mPager.setOffscreenPageLimit(3);

            mPager.setAdapter(mPagerAdapter);
        }

        mSlidingTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setBackgroundResource(ThemeUtils.primaryColor);
        // setupWithViewPager takes the tab labels from getPageTitle. A page-change listener and a
        // tab-selected listener are then added.
        mSlidingTabLayout.setupWithViewPager(mPager);
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mSlidingTabLayout));
        // Selecting a tab moves the pager and finishes any action mode when going to the first
        // tab. It also invalidates the menu so onPrepareOptionsMenu swaps the sort and search
        // items.
        mSlidingTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 0 && mActionMode != null) {
                    mActionMode.finish();
                }
                // Call to update the options menu
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        // Side menu
        NavigationView navigationView = findViewById(R.id.navigation_view);
        View headerView = navigationView.getHeaderView(0);
        headerView.setBackgroundColor(ContextCompat.getColor(NewspaperActivity.this, ThemeUtils.primaryColor));

        // Only records the pick and closes the drawer. The action itself runs in onDrawerClosed,
        // after the close animation.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            mDrawerItemChosen = menuItem.getItemId();
            mDrawerLayout.closeDrawers();
            return true;
        });

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(NewspaperActivity.this, ThemeUtils.primaryColorDark));

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                toolbar,  /* Toolbar */
                R.string.drawer_open,  /* 'open drawer' description for accessibility */
                R.string.drawer_close  /* 'close drawer' description for accessibility */
        ) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // The Integer is unboxed for each comparison. Ids that match none of the cases are
                // just cleared.
                if (mDrawerItemChosen != null) {
                    // Refresh
                    if (mDrawerItemChosen == R.id.refresh) {
                        onRefresh();
                    } else if (mDrawerItemChosen == R.id.add_newspaper) {
                        addLink(null);
                    } else if (mDrawerItemChosen == R.id.bookmarks) {
                        goBookmarks();
                    } else if (mDrawerItemChosen == R.id.settings) {
                        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                        // Launched for a result so the theme and flag changes are applied in
                        // onActivityResult.
                        startActivityForResult(intent, RESULT_SETTINGS_ACTIVITY);
                    }
                }
                mDrawerItemChosen = null;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                mDrawerState = newState;
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Starts on the favorites tab only when at least one favorite exists, jumping there
        // without animation. The count is kept for the tab title.
        if (PreferenceHandler.startWithFavorite(sharedPrefs, this)) {
            Cursor cursor = getContentResolver().query(MyContentProvider.CONTENT_URI_FAVORITES, new String[]{"_id"}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                mFavoriteCount = cursor.getCount();
                mPager.setCurrentItem(1, false);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        // Server parameters are fetched only on a fresh launch, not when the activity is
        // recreated, for example after rotation.
        if (savedInstanceState == null) {
            ServerParametersIntentService.getParametersFromServer(NewspaperActivity.this);
        }

        AppRater.app_launched(this);

        // Runs after setCountryAndBrowser because it reads the saved country to decide whether the
        // state button stays.
        setupFabMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the main menu.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "time" holds the pause timestamp written in onPause. Destruction resets it to 0.
        sharedPrefs.edit().putLong("time", 0).apply();
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    /**
     * An inner, non-static class so it can call updateProgressBar on this activity. An "error"
     * extra takes precedence over "omsg". When neither is set, no toast appears, but the spinner
     * is still re-synced.
     */
    public class ResponseReceiver extends BroadcastReceiver {
        /**
         * Matched by the filter built in onResume, together with CATEGORY_DEFAULT.
         */
        public static final String ACTION_RESP = "se.welriro.intent.action.MESSAGE_PROCESSED";

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updated = intent.getBooleanExtra("omsg", false);
            int resId = 0;
            if (intent.getBooleanExtra("error", false)) {
                resId = R.string.newspapers_update_error;
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            } else if (updated) {
                resId = R.string.newspapers_updated;
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
            updateProgressBar();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume. Broadcasts sent while paused are missed, so
        // onResume re-reads the refresh flag.
        unregisterReceiver(mBroadcastReceiver);
        // Stops only the visible spinner. The stored refresh flag is untouched, so
        // updateProgressBar restores it on resume.
        mSwipeLayout.setRefreshing(false);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.edit().putLong("time", System.currentTimeMillis()).apply();

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after restore so the toolbar's drawer icon matches the drawer's restored open
        // state.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The favorites page shows sort and hides search, and the all page does the opposite. This
        // reruns after each tab change through supportInvalidateOptionsMenu.
        if (mPager.getCurrentItem() == 1) {
            menu.findItem(R.id.sort_favorites).setVisible(true);
            menu.findItem(R.id.action_search).setVisible(false);
        } else {
            menu.findItem(R.id.sort_favorites).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // Called for the swipe gesture and for the drawer's Refresh item. The flag is set before
        // the service starts, so the spinner shows right away.
        PreferenceHandler.setRefreshInPref(PreferenceManager.getDefaultSharedPreferences(this), this, true);

        // User initiated refresh
        // Send a update newspapers intent to the NewspaperUpdateIntentService
        Intent nointent = new Intent(NewspaperActivity.this, NewspaperUpdateIntentService.class);
        nointent.putExtra("imsg", "newspapers");
        startService(nointent);
        updateProgressBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(ResponseReceiver.ACTION_RESP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mBroadcastReceiver = new ResponseReceiver();
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Title, tab labels and spinner are re-read from preferences each time the screen returns,
        // for example after a country change.
        setActionBarTitle(null);
        updateTabTitle();
        updateProgressBar();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only flags are set here. The theme and pager rebuild happen when SettingsActivity
        // returns.
        if (key.equals(getString(R.string.preference_key_theme))) {
            mChangeTheme = true;
        }

        if (key.equals(getString(R.string.preference_key_show_flags))) {
            mShowFlagsChanged = true;
        }
    }

    /*
     * Set the title in the action bar.
     */
    public void setActionBarTitle(SharedPreferences sharedPrefs) {
        // Acts only in the world version. The stored state value is turned into its display name
        // by index, so the value at index 4 shows the name at index 4, and an unknown value is
        // shown as stored. The subtitle is set only for "US". An unknown country code leaves the
        // bar untouched.
        if (((NewspaperApplication) getApplication()).isWorldNewspaperVersion()) {
            if (sharedPrefs == null) {
                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            }

            String countryCode = PreferenceHandler.getCountryFromPref(sharedPrefs, NewspaperActivity.this);
            String usState = PreferenceHandler.getUSStateFromPref(sharedPrefs, NewspaperActivity.this);
            int indexOfState = Arrays.asList(getResources().getStringArray(R.array.us_state_array_values)).indexOf(usState);
            if (indexOfState != -1) {
                usState = getResources().getStringArray(R.array.us_state_array)[indexOfState];
            }

            Country country = CountryDb.getCountry(this, countryCode);
            if (country != null) {
                if (getSupportActionBar() != null) {
                    if (countryCode.equals("US")) {
                        getSupportActionBar().setTitle(country.getName());
                        getSupportActionBar().setSubtitle(usState);
                    } else {
                        getSupportActionBar().setTitle(country.getName());
                        getSupportActionBar().setSubtitle(null);
                    }
                }
            }
        }
    }

    /**
     * Opens a dialog where it is possible to select country and Continent.
     */
    protected void changeCountry(final boolean selectFromFavorites) {
        // In favorites mode the filter is forced to the "fav" string and spinner picks are not
        // saved. Otherwise the last saved continent is the starting filter. The same value
        // preselects the spinner.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String savedContinent = selectFromFavorites ? getString(R.string.fav) : sharedPrefs.getString("savedContinent", "");

        // Read all countries.
        List<Country> countryList = CountryDb.getAllCountries(this);

        // Create custom dialog object
        final Dialog dialog = new Dialog(NewspaperActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.country_dialog);

        final String[] continentValuesArray = getResources().getStringArray(R.array.continent_array_values);

        // Set up text views.
        TextView countryCount = (TextView) dialog.findViewById(R.id.countryCount);
        TextView emptyListView = (TextView) dialog.findViewById(R.id.emptyFavoriteList);
        ListView list = (ListView) dialog.findViewById(R.id.dialogList);

        // Populate the list.
        final CountryEntryAdapter countryAdapter = new CountryEntryAdapter(NewspaperActivity.this, countryList, countryCount, emptyListView, savedContinent);

        list.setAdapter(countryAdapter);

        // Handle user click on the list.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Country country = (Country) parent.getItemAtPosition(position);
            // Order matters here. The code is saved first, so setActionBarTitle, syncAtStart and
            // the fragment restart all read the new country.
            PreferenceHandler.saveCountryCode(null, country.getCode(), NewspaperActivity.this);
            setActionBarTitle(null);

            syncAtStart();
            supportInvalidateOptionsMenu();

            NewspaperFragment frag = (NewspaperFragment) mPagerAdapter.getItem(0);
            if (frag != null) frag.restart();

            // The state button is attached only for "US" and detached otherwise. The parent checks
            // prevent adding or removing it twice.
            if (PreferenceHandler.getCountryFromPref(null, NewspaperActivity.this).equals("US")) {
                if (fabListState.getParent() == null) {
                    fabMenuList.addMenuButton(fabListState);
                }
            } else {
                if (fabListState.getParent() != null) {
                    fabMenuList.removeMenuButton(fabListState);
                }
            }

            dialog.dismiss();
        });

        list.setOnItemLongClickListener((parent, view, position, id) -> {
            final Country country = (Country) parent.getItemAtPosition(position);
            // A long press toggles the favorite column in the countries table through the content
            // provider, then reloads every country into the adapter.
            if (countryAdapter.isFavoriteList()) {
                new AlertDialog.Builder(NewspaperActivity.this)
                        .setTitle(country.getName())
                        .setMessage(R.string.remove_country_from_favorites)
                        .setPositiveButton(getString(android.R.string.ok), (dialog1, whichButton) -> {
                            Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_COUNTRIES,
                                    String.valueOf(country.getId()));
                            ContentValues values = new ContentValues();
                            values.put("favorite", 0);
                            getContentResolver().update(uri, values, null, null);
                            countryAdapter.setAllCountries(CountryDb.getAllCountries(NewspaperActivity.this));
                            // After a removal the favorites list is filtered again with the first
                            // continent value. An addition does not filter again because the list
                            // shown is not the favorites list.
                            countryAdapter.getFilter().filter(continentValuesArray[0]);
                        })
                        .setNegativeButton(getString(android.R.string.cancel), (dialog2, whichButton) -> {

                        }).create().show();
            } else {
                new AlertDialog.Builder(NewspaperActivity.this)
                        .setTitle(country.getName())
                        .setMessage(R.string.add_country_to_favorites)
                        .setPositiveButton(getString(android.R.string.ok), (dialog1, whichButton) -> {
                            Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_COUNTRIES,
                                    String.valueOf(country.getId()));
                            ContentValues values = new ContentValues();
                            values.put("favorite", 1);
                            getContentResolver().update(uri, values, null, null);
                            countryAdapter.setAllCountries(CountryDb.getAllCountries(NewspaperActivity.this));
                            Toast.makeText(NewspaperActivity.this,
                                    country.getName() + getString(R.string.country_added_to_favorite_list), Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton(getString(android.R.string.cancel), (dialog2, whichButton) -> {

                        }).create().show();
            }
            return true;
        });

        // Use an array adapter for the spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.continent_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        Spinner spinnerContinent = (Spinner) dialog.findViewById(R.id.spinnerContinent);
        spinnerContinent.setAdapter(adapter);
        // Position is the index of the saved continent in the values array, which lines up with
        // the labels in continent_array.
        int position = Arrays.asList(continentValuesArray).indexOf(savedContinent);
        spinnerContinent.setSelection(position);
        spinnerContinent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (!selectFromFavorites) {
                    // The continent choice is remembered only outside favorites mode, so the
                    // favorites view never overwrites it.
                    PreferenceHandler.saveContinent(null, continentValuesArray[pos], NewspaperActivity.this);
                }
                countryAdapter.getFilter().filter(continentValuesArray[pos]);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (dialog.getWindow() != null) {
            // Full height and content width. The dialog is shown only when it has a window.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Display dialog.
            dialog.show();
        }
    }

    /**
     * When a loaded ad exists, it is shown, and the callback clears it and records the showing.
     * Otherwise, if server parameters still call for an interstitial, the consent handler is asked
     * with 6000 to show its custom consent dialog, and a true result is recorded the same way.
     */
    public void displayInterstitial() {
        if (mInterstitial != null) {
            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    mInterstitial = null;
                    setInterstitialShown();
                }
            });

            mInterstitial.show(this);
        } else if (ServerParametersHandler.showInterstitial(this)) {
            if (mAdConsentHandler.showCustomConsentDialogIfRequired(this, 6000)) {
                setInterstitialShown();
            }
        }
    }

    public void goBookmarks() {
        Intent intent = new Intent(NewspaperActivity.this, BookmarkListActivity.class);
        // The chosen bookmark comes back under BOOKMARKS with result code 2.
        startActivityForResult(intent, BOOKMARKS);
    }

    /**
     * A lighter country picker with no favorites, long press or saved choice. The view v must
     * contain link_country_view and country_flag, as the add-newspaper dialog does. The picked
     * Country replaces the tag that addLink's OK button reads.
     */
    public void goLinkChangeCountry(View v) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String savedContinent = sharedPrefs.getString("savedContinent", "");

        // Read all countries.
        List<Country> countryList = CountryDb.getAllCountries(this);

        // Create custom dialog object
        final Dialog dialog = new Dialog(NewspaperActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.country_dialog);

        final String[] continentValuesArray = getResources().getStringArray(R.array.continent_array_values);

        // Use an array adapter for the spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.continent_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Set up text views.
        TextView countryCount = (TextView) dialog.findViewById(R.id.countryCount);

        Spinner spinnerContinent = (Spinner) dialog.findViewById(R.id.spinnerContinent);
        spinnerContinent.setAdapter(adapter);
        int position = Arrays.asList(continentValuesArray).indexOf(savedContinent);
        spinnerContinent.setSelection(position);

        ListView list = (ListView) dialog.findViewById(R.id.dialogList);

        // Populate the list.
        final CountryEntryAdapter countryAdapter = new CountryEntryAdapter(NewspaperActivity.this, countryList, countryCount, null, savedContinent);

        // The filter is applied explicitly because the spinner listener is attached only further
        // down. It uses the same position as the spinner selection.
        countryAdapter.getFilter().filter(continentValuesArray[position]);

        list.setAdapter(countryAdapter);

        // Handle user click on the list and show the selected country.
        list.setOnItemClickListener((parent, view, position1, id) -> {
            Country country = (Country) parent.getItemAtPosition(position1);
            TextView countryView = (TextView) v.findViewById(R.id.link_country_view);
            ImageView imageView = (ImageView) v.findViewById(R.id.country_flag);
            countryView.setText(country.getName());
            countryView.setTag(country);
            // Same name rule as in addLink, for example "SE" gives flag_se.
            imageView.setImageResource(getResources().getIdentifier("flag_" +
                    country.getCode().toLowerCase(Locale.ENGLISH), "drawable", getPackageName()));
            dialog.dismiss();
        });

        spinnerContinent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                countryAdapter.getFilter().filter(continentValuesArray[pos]);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Display dialog.
            dialog.show();
        }
    }

    @Override
    public void syncAtStart() {
        // Value 1 syncs always and 2 syncs only on Wi-Fi; any other value does not sync. Because
        // && binds tighter than ||, the test reads 1 || (2 && Wi-Fi).
        int syncTime = PreferenceHandler.getSyncAtStartFromPref(null, NewspaperActivity.this);
        if (syncTime == 1 || syncTime == 2 && isWifiConnected()) {
            syncNewspapers();
        }
    }

    /**
     * Serves the fixed fragment list and a mutable title array.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the page on screen, while the others stop
     * at STARTED.
     */
    private class NewspaperPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;
        private String[] titles;

        private NewspaperPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragments = fragments;

            // One title per page, matching the order in getFragments. updateTabTitle overwrites
            // them through setPageTitle.
            titles = new String[2];
            titles[0] = getApplicationContext().getString(R.string.all).toUpperCase(Locale.ENGLISH);
            titles[1] = getApplicationContext().getString(R.string.favorites).toUpperCase(Locale.ENGLISH);
        }

        private void setPageTitle(int position, String title) {
            titles[position] = title;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager shows the fragments it restored, so those are held.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Writes the restored instance back into the list, so getItem(0) in changeCountry and
            // changeUSState returns the displayed fragment rather than the unused one from
            // getFragments.
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Builds labels such as "ALL" and "FAVORITES", or "ALL (120)" with counts when that preference
     * is on. They are stored in the adapter and also pushed straight to the existing tabs, because
     * the adapter is not notified of the change. A missing tab ends the update quietly through the
     * catch.
     */
    public void updateTabTitle() {
        String allText = getString(R.string.all).toUpperCase(Locale.ENGLISH);
        String favoritesText = getString(R.string.favorites).toUpperCase(Locale.ENGLISH);
        if (PreferenceHandler.showNumberOfNewspapers(null, this)) {
            allText += " (" + mNewspaperCount + ")";
            favoritesText += " (" + mFavoriteCount + ")";
        }
        mPagerAdapter.setPageTitle(0, allText);
        mPagerAdapter.setPageTitle(1, favoritesText);
        try {
            mSlidingTabLayout.getTabAt(0).setText(mPagerAdapter.getPageTitle(0));
            mSlidingTabLayout.getTabAt(1).setText(mPagerAdapter.getPageTitle(1));
        } catch (NullPointerException e) {
            // Nothing to do
        }
    }
}
