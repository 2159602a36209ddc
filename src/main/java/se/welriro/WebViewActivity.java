/*
 * Shows one newspaper's web page in a full-screen WebView, with a left drawer listing all
 * newspapers, a right drawer listing favorites and an options dialog. The row to show is chosen by
 * the "id", "favorite" and "bookmark" intent extras. loadNewspaper reads that row from the content
 * provider into the newspaper field, and loadUrl then picks the address to load from that field,
 * mobileSite and the mobilizer flag. Drawer clicks and bookmark results rewrite the same extras,
 * so any later restart of the activity reopens the current row. Preference changes only set flags,
 * which are acted on when the settings screen returns, while initWebUI reapplies display
 * preferences on every resume.
 */
package se.welriro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.welriro.adapter.NewspaperEntryAdapter;
import se.welriro.data.Newspaper;
import se.welriro.database.BookmarkDb;
import se.welriro.database.MyContentProvider;
import se.welriro.database.NewspaperDb;
import se.welriro.database.NewspaperFavoriteDb;
import se.welriro.handler.DialogHandler;
import se.welriro.handler.PreferenceHandler;
import se.welriro.theme.ThemeUtils;

public class WebViewActivity extends AppCompatActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * loadUrl puts this in front of the newspaper's mobile URL when its mobilizer field is "Y".
	 * The URL is appended as it is, without encoding.
	 */
	public static final String MOBILIZER_URL = "https://googleweblight.com/?lite_url=";

	/**
	 * Request codes that tell the two results apart in onActivityResult.
	 */
	private static final int RESULT_BOOKMARKS_ACTIVITY = 1;
	private static final int RESULT_SETTINGS_ACTIVITY = 2;

	/**
	 * Overlay buttons whose visibility initWebUI sets on each resume, each from its own
	 * preference.
	 */
	private ImageView mTransparentOptionMenu;
	private ImageView mTransparentHome;
	private ImageView mTransparentRefresh;
	private ImageView mTransparentBookmarks;
	private ImageView mTransparentBrowser;


	/**
	 * Row loaded by loadNewspaper. It stays null when the id extra is 0 or the query finds no row,
	 * and goMenu, goBrowser and loadUrl then return at once.
	 */
	private Newspaper newspaper = null;

	private WebView webView = null;

	private ProgressBar progress;

	/**
	 * Chooses between getUrl and getUrlNonMobile and sets the user agent. It comes from the
	 * "mobileSite" extra, which defaults to true, and menu item 4 flips it by restarting with the
	 * new extra.
	 */
	private boolean mobileSite = true;

	/**
	 * Along with mFavorite, picks the provider URI that loadNewspaper and the mobilizer update
	 * use. Bookmark is checked first.
	 */
	private boolean mBookmark;

	private boolean mFavorite;

	private NewspaperEntryAdapter mListAdapterLeft;

	private NewspaperEntryAdapter mListAdapterRight;

	/**
	 * The background task assigns new lists to both fields, so onPostExecute refills the adapters
	 * built in onCreate with clear and addAll.
	 */
	private ArrayList<Newspaper> newspapers;

	private ArrayList<Newspaper> newspaperFavorites;

	/**
	 * Set by onSharedPreferenceChanged and acted on only when the settings screen returns.
	 */
	private boolean mRestartActivityAfterPrefChanged = false;
	private boolean mShowFlagsChanged = false;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListLeft;
	private ListView mDrawerListRight;
	/**
	 * goMenuFromDrawer sets this to "Menu". onDrawerClosed opens the options dialog only in that
	 * case and then resets it to null, so the dialog appears after the drawer has fully closed.
	 */
	public String mDrawerItemChosen;

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated views use it.
		ThemeUtils.onActivityCreateSetTheme(this, false);

		setContentView(R.layout.webview);
		// Uses the window's decor view, which exists once setContentView has run.
		setupMainWindowDisplayMode();
		enableHardwareAcceleration();
		// 0 is the default when no id is passed, and loadNewspaper then returns without loading a
		// row.
		long id = getIntent().getLongExtra("id", 0);
		mFavorite = getIntent().getBooleanExtra("favorite", false);
		mBookmark = getIntent().getBooleanExtra("bookmark", false);
		// mFavorite and mBookmark must already be set here because they choose the table that
		// loadNewspaper queries.
		loadNewspaper(id);
		mobileSite = getIntent().getBooleanExtra("mobileSite", true);

		newspapers = new ArrayList<Newspaper>();
		newspaperFavorites = new ArrayList<Newspaper>();

		webView = (WebView)findViewById(R.id.wvDisplay);
		mTransparentOptionMenu = (ImageView)findViewById(R.id.transparent_menu);
		mTransparentHome = (ImageView)findViewById(R.id.transparent_home);
		mTransparentRefresh = (ImageView)findViewById(R.id.transparent_refresh);
		mTransparentBookmarks = (ImageView)findViewById(R.id.transparent_bookmarks);
		mTransparentBrowser = (ImageView)findViewById(R.id.transparent_browser);


		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webSettings.setDomStorageEnabled(true);
		progress = (ProgressBar)this.findViewById(R.id.web_view_progress_bar);
		webView.setWebChromeClient(new BodyWebChromeClient());
		if (mobileSite) {
			// null restores the WebView's default user agent.
			webView.getSettings().setUserAgentString(null); // use default
		} else {
			// initWebUI applies the same choice again on every resume.
			webView.getSettings().setUserAgentString("mgk");
		}

		if (savedInstanceState == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Below N, a recreated activity gets its page back from onRestoreInstanceState
			// instead. From N on the WebView state is not saved, so the page is loaded again.
			loadUrl();
		}

		// set up the drawer's list view with items and click listener
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The toggle serves only as a drawer listener here, so that opening the menu can wait for
		// the drawer to close.
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,
				mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);

				if (mDrawerItemChosen != null && mDrawerItemChosen.equals("Menu")) {
					goMenu(null);
				}
				mDrawerItemChosen = null;
			}
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		// Both adapters start empty and are filled when GetNewspaperListsTask finishes.
		mListAdapterLeft = new NewspaperEntryAdapter(this,
				R.layout.list_item_webview,
				newspapers, false);
		mDrawerListLeft = (ListView) findViewById(R.id.left_drawer);
		// Add header view
		View mDrawerHeaderLeft = View.inflate(this, R.layout.webview_drawer_header,
				null);
		View header_color = mDrawerHeaderLeft.findViewById(R.id.header_background);
		header_color.setBackgroundColor(ContextCompat.getColor(this,
				ThemeUtils.primaryColor));
		TextView mTitle = (TextView) mDrawerHeaderLeft.findViewById(R.id.slide_title);
		mTitle.setText(getString(R.string.all).toUpperCase(Locale.ENGLISH));
		RelativeLayout menuButtonHolder = (RelativeLayout) mDrawerHeaderLeft.findViewById(R.id.menu_button_left);
		menuButtonHolder.setVisibility(View.VISIBLE);
		// The header is added as not selectable and takes position 0. getItemAtPosition on the
		// ListView skips it, so clicked positions still map to the right newspaper.
		mDrawerListLeft.addHeaderView(mDrawerHeaderLeft, null, false);
		mDrawerListLeft.setAdapter(mListAdapterLeft);
		mDrawerListLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cleared before loading so loadNewspaper queries the main table, not favorites.
				mFavorite = false;
				loadNewUrlFromSlidingMenu(parent, position);
				mDrawerLayout.closeDrawer(mDrawerListLeft);
			}
		});

		mListAdapterRight = new NewspaperEntryAdapter(this,
				R.layout.list_item_webview,
				newspaperFavorites, false);
		mDrawerListRight = (ListView) findViewById(R.id.right_drawer);
		// Add header view
		View mDrawerHeaderRight = View.inflate(this, R.layout.webview_drawer_header,
				null);
		View header_color1 = mDrawerHeaderRight.findViewById(R.id.header_background);
		header_color1.setBackgroundColor(ContextCompat.getColor(this,
				ThemeUtils.primaryColor));
		TextView mTitle1 = (TextView) mDrawerHeaderRight.findViewById(R.id.slide_title);
		mTitle1.setText(getString(R.string.favorites).toUpperCase(Locale.ENGLISH));
		RelativeLayout menuButtonHolder1 = (RelativeLayout) mDrawerHeaderRight.findViewById(R.id.menu_button_right);
		menuButtonHolder1.setVisibility(View.VISIBLE);
		mDrawerListRight.addHeaderView(mDrawerHeaderRight, null, false);
		mDrawerListRight.setAdapter(mListAdapterRight);
		mDrawerListRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Set before loading so loadNewspaper queries the favorites table.
				mFavorite = true;
				loadNewUrlFromSlidingMenu(parent, position);
				mDrawerLayout.closeDrawer(mDrawerListRight);
			}
		});

		// The string argument is not read by doInBackground.
		GetNewspaperListsTask newspaperListsTask = new GetNewspaperListsTask();
		newspaperListsTask.execute("");

		// Register the listener so it gets any settings that have changed
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the unregister call in onDestroy. It lets the activity notice settings
		// changed while SettingsActivity is open.
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Show the HW acceleration warning, if needed
		if (PreferenceHandler.hwAccInform(prefs, this) &&
				PreferenceHandler.hardwareAcceleration(prefs, this)) {
			// This only needs to be done once, so remove the preference
			PreferenceHandler.setHWAccInformInPref(prefs, this, false);

			// Show the warning
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle(getString(R.string.hw_acc_information_title))
					.setMessage(getString(R.string.hw_acc_information))
					.setCancelable(true)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		if (webView != null) {
			webView.destroy();
		}
	}

	public void goHome(View view) {
		// Cache and history are cleared only when the clear-on-exit preference is on.
		clearCache();

		finish();
	}

	public void goRefresh(View view) {
		try {
			webView.reload();
		} catch (Exception e) {}
	}

	public void goBookmarks(View view) {
		Intent intent = new Intent(this, BookmarkListActivity.class);
		startActivityForResult(intent, RESULT_BOOKMARKS_ACTIVITY);
	}

	public void goBrowser(View view) {
		// Returns without doing anything when no row is loaded, even though the address comes from
		// the WebView.
		if (newspaper == null) {
			return;
		}
		try {
			Intent intent = new Intent("android.intent.action.VIEW");
			// Opens the WebView's current address, which can differ from the newspaper's start URL
			// after navigation. Any failure, for example no app to handle the intent, shows the
			// toast instead.
			intent.setData(Uri.parse(webView.getUrl()));
			startActivity(intent);
		}
		catch (Exception e) {
			// The toast shows the configured URL for the current mode, not the WebView's address.
			Toast.makeText(this, getString(R.string.invalid_url)
					+ ": " + (mobileSite ? newspaper.getUrl()
					: newspaper.getUrlNonMobile()), Toast.LENGTH_SHORT).show();
		}
	}

	// Event handler for an Options Menu item click
	public void goMenu(View view) {
		if (newspaper == null) {
			return;
		}

		// Item order must match the index checks in onClick: 0 home, 1 reload, 2 share, 3 browser,
		// 4 mobile toggle, 5 mobilizer, 6 add bookmark, 7 bookmarks, 8 settings.
		List<String> listItems = new ArrayList<String>();
		listItems.add(getString(R.string.home));
		listItems.add(getString(R.string.update));
		listItems.add(getString(R.string.share));
		listItems.add(getString(R.string.browser));
		listItems.add(getString(mobileSite ? R.string.non_mobile_site : R.string.mobile_site));
		// The label names the action the item will take: "off" when the mobilizer is currently
		// "Y", "on" otherwise.
		String label = getString(R.string.googleMobilizer);
		if (newspaper.getMobilizer() != null
				&& newspaper.getMobilizer().equalsIgnoreCase("Y")) {
			label += " " + getString(R.string.off);
		} else {
			label += " " + getString(R.string.on);
		}
		listItems.add(label);
		listItems.add(getString(R.string.add_bookmark));
		listItems.add(getString(R.string.bookmarks));
		listItems.add(getString(R.string.settings));

		CharSequence[] cs = listItems.toArray(new CharSequence[listItems.size()]);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setItems(cs, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				setFullscreen();
				if (item == 0) {
					goHome(null);
				} else if (item == 1) {
					webView.reload();
				} else if (item == 2) {
					// Sharing needs a current address; without one, only the toast is shown.
					if (webView.getUrl() == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.invalid_url)
								+ ": " + (mobileSite ? newspaper.getUrl()
								: newspaper.getUrlNonMobile()), Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT,
							webView.getUrl());
					startActivity(Intent.createChooser(intent, getString(R.string.share)));
				} else if (item == 3) {
					goBrowser(null);
				} else if (item == 4){
					// Restarts with the launch intent, which still holds the id, favorite and
					// bookmark extras. mobileSite is flipped and stored so the new instance reads
					// it in onCreate. The overridePendingTransition calls around finish and
					// startActivity suppress the animations.
					Intent intent = getIntent();
					mobileSite = !mobileSite;
					intent.putExtra("mobileSite", mobileSite);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NO_ANIMATION);
					overridePendingTransition(0, 0);
					finish();
					overridePendingTransition(0, 0);
					startActivity(intent);
				} else if (item == 5) {
					// The URI is chosen the same way as in loadNewspaper, so the row updated is
					// the one that was loaded.
					Uri uri = Uri.withAppendedPath(mBookmark ? MyContentProvider.CONTENT_URI_BOOKMARKS : (mFavorite ? MyContentProvider.CONTENT_URI_FAVORITES : MyContentProvider.CONTENT_URI),
							String.valueOf(newspaper.getId()));
					ContentValues values = new ContentValues();
					// Flips between "Y" and "" in both the provider and the in-memory row. After
					// the restart, loadUrl picks the matching address.
					if (newspaper.getMobilizer() != null
							&& newspaper.getMobilizer().equalsIgnoreCase("Y")) {
						values.put("mobilizer", "");
						newspaper.setMobilizer("");
					} else {
						values.put("mobilizer", "Y");
						newspaper.setMobilizer("Y");
					}
					getContentResolver().update(uri, values, null, null);

					Intent intent = getIntent();
					// Unlike item 4, mobileSite is passed on unchanged.
					intent.putExtra("mobileSite", mobileSite);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NO_ANIMATION);
					overridePendingTransition(0, 0);
					finish();
					overridePendingTransition(0, 0);
					startActivity(intent);
				} else if (item == 6) {
					DialogHandler.addBookmarkDialog(WebViewActivity.this,
							webView.getTitle(), webView.getUrl(), newspaper);
				} else if (item == 7) {
					goBookmarks(null);
				} else if (item == 8) {
					Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
					startActivityForResult(intent, RESULT_SETTINGS_ACTIVITY);
				}
			}
		});
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				setFullscreen();
			}
		});
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	// Event handler for an Options Menu item click
	public void goMenuFromDrawer(View view) {
		mDrawerItemChosen = "Menu";
		// Closing the drawers makes onDrawerClosed run goMenu, because mDrawerItemChosen is now
		// "Menu".
		mDrawerLayout.closeDrawers();
	}

	// If Settings page was called, need special handling in case the user changed settings used by this class
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Bookmarks
			case (RESULT_BOOKMARKS_ACTIVITY) : {
				// Result code 2 means a bookmark was picked, with its id in the "id" extra, or -1
				// if that extra is missing.
				if (resultCode == 2) {
					long id = data.getLongExtra("id", -1);
					// The extras are written back so a later restart reopens this bookmark rather
					// than the original newspaper.
					getIntent().putExtra("id", id);
					mFavorite = false;
					// Both flags are set before loadNewspaper so it queries the bookmarks table.
					mBookmark = true;
					getIntent().putExtra("favorite", false);
					getIntent().putExtra("bookmark", true);
					loadNewspaper(id);
					loadUrl();
				}
				break;
			}

			// Settings
			case (RESULT_SETTINGS_ACTIVITY) : {
				// If one of the settings used by this Activity has changed
				if (mRestartActivityAfterPrefChanged) {
					// Restart the Activity
					finish();
					// The new instance starts with both flags false, so the restart happens once
					// per batch of changes.
					startActivity(getIntent());
				}

				// New adapters are built over the current lists so the rows render again with the
				// changed show-flags setting.
				if (mShowFlagsChanged) {
					mShowFlagsChanged = false;

					mListAdapterLeft = new NewspaperEntryAdapter(this,
							R.layout.list_item_webview,
							newspapers, false);
					mDrawerListLeft.setAdapter(mListAdapterLeft);

					mListAdapterRight = new NewspaperEntryAdapter(this,
							R.layout.list_item_webview,
							newspaperFavorites, false);
					mDrawerListRight.setAdapter(mListAdapterRight);
				}
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only below N, matching onCreate, which reloads the page from N on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			webView.saveState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			webView.restoreState(savedInstanceState);
		}
	}

	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupMainWindowDisplayMode() {
		// setSystemUiVisilityMode returns the decor view, so the flags are applied once here and
		// then again whenever the system bars change visibility.
		setSystemUiVisilityMode().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@SuppressLint("InlinedApi")
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Reapply the fullscreen flags whenever the system UI visibility changes
				setSystemUiVisilityMode();
			}
		});
	}

	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private View setSystemUiVisilityMode() {
		// Toggle fullscreen or not, by setting flags to fullscreen mode, or not
		View decorView = getWindow().getDecorView();
		// With fullscreen on, the immersive-sticky flags hide the status and navigation bars and
		// the layout stays stable. Otherwise the bars are visible.
		decorView.setSystemUiVisibility(PreferenceHandler.fullscreen(null, this) ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) : View.SYSTEM_UI_FLAG_VISIBLE);
		return decorView;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// When our window gains focus again, we want to go back to whatever
		// the user last selected.
		if (hasFocus) {
			// Reapplies the flags after dialogs or other windows have taken focus.
			setSystemUiVisilityMode();
		}
	}

	// Called when an options dialog is closed or cancelled; does nothing here.
	protected void setFullscreen() {
	}

	private void enableHardwareAcceleration() {
		// The flag is only ever set here, never cleared. Changing this preference restarts the
		// activity instead, through onSharedPreferenceChanged.
		if (PreferenceHandler.hardwareAcceleration(null, this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	private void initWebUI() {
		setFullscreen();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (PreferenceHandler.navigationDrawer(prefs, this)) {
			// Enable the navigation drawer
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			// Disable the navigation drawer, even on swipe.
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		// Screen orientation preference
		String orientation = prefs.getString(getString(R.string.preference_key_screen_orientation),
				getString(R.string.automatic));
		// If the stored value matches none of the three strings, the orientation stays as it was.
		if (orientation.equals(getString(R.string.automatic))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if (orientation.equals(getString(R.string.portrait))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation.equals(getString(R.string.landscape))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Keep screen on preference
		webView.setKeepScreenOn(prefs.getBoolean(getString(R.string.preference_key_keep_screen_on),
				false));

		// Load images preference
		WebSettings settings = webView.getSettings();
		// The default is true, so images load unless the preference turns them off.
		settings.setLoadsImagesAutomatically(prefs.getBoolean(getString(R.string.preference_key_load_images), true));

		// Zoom controls
		settings.setSupportZoom(prefs.getBoolean(getString(R.string.preference_key_zoom_controls),
				true));
		// One preference drives both zoom settings. The on-screen zoom buttons stay hidden, so
		// only pinch zoom is offered.
		settings.setBuiltInZoomControls(prefs.getBoolean(getString(R.string.preference_key_zoom_controls),
				true));
		webView.getSettings().setDisplayZoomControls(false);

		// Wide viewport
		settings.setUseWideViewPort(PreferenceHandler.wideViewPort(prefs, this));

		//Overview Mode
		settings.setLoadWithOverviewMode(PreferenceHandler.overviewMode(prefs, this));

		// Custom user agent
		settings.setUserAgentString(mobileSite? null : "mgk");

		// Text size
		setTextSize(settings, prefs);

		// Transparent overlay buttons
		if (PreferenceHandler.TransparentOptionMenu(prefs, this)) {
			// Each overlay button is shown or removed from layout by its own preference.
			mTransparentOptionMenu.setVisibility(View.VISIBLE);
		} else {
			mTransparentOptionMenu.setVisibility(View.GONE);
		}

		if (PreferenceHandler.TransparentHome(prefs, this)) {
			mTransparentHome.setVisibility(View.VISIBLE);
		} else {
			mTransparentHome.setVisibility(View.GONE);
		}

		if (PreferenceHandler.TransparentRefresh(prefs, this)) {
			mTransparentRefresh.setVisibility(View.VISIBLE);
		} else {
			mTransparentRefresh.setVisibility(View.GONE);
		}

		if (PreferenceHandler.TransparentBookmarks(prefs, this)) {
			mTransparentBookmarks.setVisibility(View.VISIBLE);
		} else {
			mTransparentBookmarks.setVisibility(View.GONE);
		}

		if (PreferenceHandler.TransparentBrowser(prefs, this)) {
			mTransparentBrowser.setVisibility(View.VISIBLE);
		} else {
			mTransparentBrowser.setVisibility(View.GONE);
		}
	}

	/*
	 * React to any preference changes. This function gets called whenever preferences change,
	 * but not necessarily when the changed preferences are used by this Activity.
	 * We set a flag when a preference is changed that triggers an Activity restart, if needed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only these keys need a restart. The other settings are applied on resume in initWebUI or
		// read when used. The restart itself waits until onActivityResult sees the settings
		// result.
		if (key.equals(getString(R.string.preference_key_hw_acceleration))
				|| key.equals(getString(R.string.preference_key_overview_mode))
				|| key.equals(getString(R.string.preference_key_wide_viewport))
				|| key.equals(getString(R.string.preference_key_theme))) {
			// Cause an Activity restart when User goes back to the Activity
			mRestartActivityAfterPrefChanged = true;
		}

		if (key.equals(getString(R.string.preference_key_show_flags))) {
			// Handled without a restart, by rebuilding the drawer adapters in onActivityResult.
			mShowFlagsChanged = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume so settings changed elsewhere take effect without a restart.
		initWebUI();
	}

	// Loads a new URL when User clicks an entry in the Slide Menu
	protected void loadNewUrlFromSlidingMenu(AdapterView<?> parent, int position) {
		// The item comes from the ListView, so the header offset is already handled.
		Newspaper newspaper = (Newspaper) parent.getItemAtPosition(position);
		long id = newspaper.getId();
		// The extras are rewritten so a later restart reopens this row. mFavorite was set by the
		// click listener before this call.
		getIntent().putExtra("id", id);
		getIntent().putExtra("favorite", mFavorite);
		mBookmark = false;
		getIntent().putExtra("bookmark", false);
		loadNewspaper(id);
		loadUrl();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Handle menu drawer
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& (mDrawerLayout.isDrawerOpen(mDrawerListLeft) || mDrawerLayout.isDrawerOpen(mDrawerListRight))) {
				// Back closes an open drawer before it navigates history.
				mDrawerLayout.closeDrawers();
				return true;
			}

			// Back with history goes one page back and the menu key opens the dialog. Any other
			// key, including back with no history, runs clearCache and then the default handling.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
				webView.goBack();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				goMenu(null);
				return true;
			}

			clearCache();
		} catch (Exception e) {}
		return super.onKeyDown(keyCode, event);
	}

	private void clearCache() {
		try {
			// The true argument also removes the cache files on disk.
			if (PreferenceHandler.clearCacheOnexit(null, this)) {
				webView.clearHistory();
				webView.clearCache(true);
			}
		} catch (Exception e) {}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// With the preference on, both the down and up events of the volume keys are consumed, but
		// only the down event scrolls. One press therefore moves half a view. Other keys pass
		// through.
		if (prefs.getBoolean(getString(R.string.preference_key_volume_scroll_controls),
				false)) {
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (action == KeyEvent.ACTION_DOWN) {
						webView.pageUp(false);
					}

					return true;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_DOWN) {
						webView.pageDown(false);
					}

					return true;
				default:
					return super.dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private class BodyWebChromeClient extends WebChromeClient {


		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is hidden after a load completes, so the next load shows it again.
			if (progress.getVisibility() == ProgressBar.GONE) {
				progress.setVisibility(ProgressBar.VISIBLE);
			}
			// hide the progress bar if the loading is complete
			if (newProgress < 10) {
				progress.setProgress(5);
			} else {
				progress.setProgress(newProgress);
				if (newProgress > 99) {
					progress.setVisibility(ProgressBar.GONE);
				}
			}
		}
	}

	private void loadUrl() {
		if (newspaper == null) {
			return;
		}

		String url = "";
		// The mobilizer takes priority over mobileSite and always wraps the mobile URL.
		if (newspaper.getMobilizer() != null
				&& newspaper.getMobilizer().equalsIgnoreCase("Y")) {
			url = MOBILIZER_URL
					+ newspaper.getUrl();
			Toast.makeText(this, getString(R.string.googleMobilizer)
					+ " " + getString(R.string.on), Toast.LENGTH_SHORT)
					.show();
		} else {
			// Mobile mode, or a missing or blank non-mobile URL, uses getUrl. For example, a
			// non-mobile URL of "  " falls back to getUrl.
			if (mobileSite
					|| newspaper.getUrlNonMobile() == null
					|| newspaper.getUrlNonMobile().trim()
					.length() <= 0) {
				url = "" + newspaper.getUrl();
			} else {
				url = "" + newspaper.getUrlNonMobile();
			}
		}

		try {
			webView.loadUrl(url);
			// The activity title follows the row that was loaded.
			setTitle(newspaper.getName());
		} catch (Exception e) {
		}
	}

	private void loadNewspaper(long id) {
		// 0 means no row was requested, so the current newspaper is left unchanged.
		if (id == 0) {
			return;
		}
		Uri uri;
		Cursor cursor;
		if (mBookmark) {
			uri = Uri.withAppendedPath(
					MyContentProvider.CONTENT_URI_BOOKMARKS,
					String.valueOf(id));
			cursor = getContentResolver().query(uri, null, null, null,
					null);
			if (cursor == null) {
				return;
			}
			// Only the first row is read. An empty result keeps the previous newspaper.
			if (cursor.moveToFirst()) {
				newspaper = BookmarkDb.cursorToNewspaper(cursor);
			}
		} else {
			uri = Uri.withAppendedPath(
					(mFavorite ? MyContentProvider.CONTENT_URI_FAVORITES : MyContentProvider.CONTENT_URI),
					String.valueOf(id));
			cursor = getContentResolver().query(uri, null, null, null,
					null);
			if (cursor == null) {
				return;
			}
			if (cursor.moveToFirst()) {
				newspaper = NewspaperDb
						.cursorToNewspaper(cursor);
			}
		}
		// Closed in both branches. The early returns happen only when the query returned no
		// cursor.
		cursor.close();

	}

	/**
	 * Reads both lists off the main thread in doInBackground and hands them to the adapters on the
	 * main thread in onPostExecute.
	 */
	private class GetNewspaperListsTask extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected String doInBackground(String... params) {
			// The full list is narrowed by the country and US state stored in preferences.
			newspapers = NewspaperDb.getAllNewspapers(getApplicationContext(),
					PreferenceHandler.getCountryFromPref(null, getApplicationContext()),
					PreferenceHandler.getUSStateFromPref(null, getApplicationContext()), null);
			newspaperFavorites = NewspaperFavoriteDb.getAllNewspapers(getApplicationContext());
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			mListAdapterLeft.clear();
			mListAdapterLeft.addAll(newspapers);
			mListAdapterLeft.notifyDataSetChanged();

			mListAdapterRight.clear();
			mListAdapterRight.addAll(newspaperFavorites);
			mListAdapterRight.notifyDataSetChanged();
		}
	}

	private void setTextSize(WebSettings settings, SharedPreferences prefs) {
		// The preference is stored as text and parsed here, with "16" as the default.
		int selectedSize = Integer
				.parseInt(prefs.getString(
						getString(R.string.preference_key_text_size),
						"16"));
		WebSettings.TextSize webSize;
		// 12, 14, 18 and 20 map to the smaller and larger sizes. 16 and any other number, such as
		// 15, fall to NORMAL.
		switch (selectedSize) {
			case 12:
				webSize = WebSettings.TextSize.SMALLEST;
				break;
			case 14:
				webSize = WebSettings.TextSize.SMALLER;
				break;
			case 16:
			default:
				webSize = WebSettings.TextSize.NORMAL;
				break;
			case 18:
				webSize = WebSettings.TextSize.LARGER;
				break;
			case 20:
				webSize = WebSettings.TextSize.LARGEST;
				break;
		}
		settings.setTextSize(webSize);
	}
}
