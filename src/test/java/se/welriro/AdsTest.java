/*
 * Drives the real activity under Robolectric: helpers open the app, run the parameters fetch, move
 * the paused main-looper clock, open and return from newspapers, and read back visible text or the
 * stored interstitial time. Preferences persist across launches within one test, so start counts,
 * showing times and dialog answers carry over from one start to the next.
 */
package se.welriro;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import se.welriro.handler.PreferenceHandler;
import se.welriro.server.params.ServerParametersIntentService;

/** Banner rows, interstitials, consent, rate prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "se.welriro", qualifiers = "h1600dp") // the app's clock is then Robolectric's
public class AdsTest {
    static final Duration MINUTE = Duration.ofMinutes(1);

    @Rule public RefreshTest.Server server = new RefreshTest.Server();

    /**
     * Advances the paused main looper's clock by the given time and runs whatever falls due,
     * delayed posts included.
     */
    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** A fresh start, running its parameters fetch; the ALL list once loaded. */
    static RecyclerView start() throws Exception {
        var activity = RefreshTest.open();
        RefreshTest.run(ServerParametersIntentService.class);
        var list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The list loads off the main thread; wait for the banners too.
        for (int i = 0; i < 500 && ads(list).isEmpty(); i++) {
            Thread.sleep(10);
            pass(Duration.ofMillis(10));
        }
        return list;
    }

    static String text(View view) {
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text += text(((ViewGroup) view).getChildAt(i));
        // A view that is not shown contributes nothing, so hidden labels are not counted.
        return view.isShown() ? text : "";
    }

    static String ads(RecyclerView list) {
        String ads = "";
        // Builds a space-led list of 1-based child positions whose visible text is exactly "Ad",
        // for example " 3 10".
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).equals("Ad")) ads += " " + (i + 1);
        return ads;
    }

    @Test
    public void allListHasBannerRowsAtPositions3And10() throws Exception {
        var list = start();
        assertEquals(" 3 10", ads(list));
    }

    /** Opens the first newspaper, reads, comes back, count times: "S" for each interstitial. */
    static String reads(RecyclerView list, int count, Duration reading) {
        var activity = (Activity) list.getContext();
        var preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String shown = "";
        for (int i = 0; i < count; i++) {
            // An interstitial is recognised only by a change in the stored showing time, so "S"
            // means one was shown during that read.
            long before = preferences.getLong("interstitialShowedDate", 0);
            list.getChildAt(0).performClick();
            // A null reading time returns at once, before anything posted later on the main looper
            // has run.
            if (reading != null) pass(reading);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            shown += preferences.getLong("interstitialShowedDate", 0) != before ? "S" : "-";
        }
        return shown;
    }

    @Test
    public void interstitialOnlyWhenTheServerParametersSayItIsDue() throws Exception {
        server.serve("{'parameters': {'interstitial_interval_seconds': 600, 'interstitial_wait_starts': 1}}");
        pass(Duration.ofDays(1));
        // One a start at most; after it one more start must pass, and ten minutes.
        assertEquals("S-", reads(start(), 2, MINUTE));
        pass(Duration.ofMinutes(10));
        // The showing left the wait count at -1 and this start raises it to 0, below the 1 start
        // asked, so none shows; the next start reaches 1 with more than ten minutes gone, so one
        // shows.
        assertEquals("-", reads(start(), 1, MINUTE));
        assertEquals("S", reads(start(), 1, MINUTE));

        // Fetched anew, the parameters ask for no start to pass: the time alone decides.
        server.serve("{'parameters': {'interstitial_interval_seconds': 600, 'interstitial_wait_starts': 0}}");
        pass(Duration.ofMinutes(10));
        assertEquals("S", reads(start(), 1, MINUTE));
        // With no start to wait for, the count rises from -1 to 0, which meets 0, but only about a
        // minute has passed since the last showing, short of 600 seconds.
        assertEquals("-", reads(start(), 1, MINUTE));
    }

    static boolean answerConsent(int button) throws Exception {
        pass(Duration.ofDays(1));
        var list = start();
        // Back before the due interstitial has loaded: consent is asked in its place.
        assertEquals("S", reads(list, 1, null));
        // Six seconds pass so that the consent dialog's delayed post has run.
        pass(Duration.ofSeconds(6));
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getContext().getString(R.string.consent_title), shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        pass(Duration.ZERO);
        return PreferenceHandler.canRequestAds(null, list.getContext());
    }

    @Test
    public void consentYesAllowsAdRequests() throws Exception {
        assertTrue(answerConsent(BUTTON_POSITIVE));
    }

    @Test
    public void consentNoForbidsAdRequests() throws Exception {
        assertFalse(answerConsent(BUTTON_NEGATIVE));
    }

    /** Launches the app: "R" if it asked to rate, answered with the button. */
    static String launch(int button) {
        ShadowAlertDialog.reset();
        var activity = RefreshTest.open();
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reset above cleared earlier dialogs, so a leftover from a previous launch cannot be
        // taken for a rate prompt.
        if (dialog == null || !shadowOf(dialog).getTitle().equals(activity.getString(R.string.rate_title))) return "-";
        dialog.getButton(button).performClick();
        pass(Duration.ZERO);
        return "R";
    }

    @Test
    public void rateAskedAfterSevenLaunchesOverThreeDaysUntilNever() {
        String asked = "";
        for (int i = 1; i <= 7; i++) asked += launch(BUTTON_NEUTRAL);
        pass(Duration.ofDays(3));
        asked += launch(BUTTON_NEUTRAL) + launch(BUTTON_NEGATIVE);
        pass(Duration.ofDays(30));
        // Seven same-day launches never ask; after three days the eighth asks, the neutral answer
        // lets the ninth ask again, the negative one stops it, and thirty days later it stays
        // silent.
        assertEquals("-------RR-", asked + launch(BUTTON_NEUTRAL));
    }

    @Test
    public void rateNotAskedBeforeSevenLaunches() {
        String asked = launch(BUTTON_NEUTRAL);
        pass(Duration.ofDays(3));
        for (int i = 2; i <= 7; i++) asked += launch(BUTTON_NEUTRAL);
        assertEquals("------R", asked);
    }
}
