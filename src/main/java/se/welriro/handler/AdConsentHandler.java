package se.welriro.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import se.welriro.R;

/**
 * Asks, with the app's own dialog, whether ads may be requested. The answer is kept where
 * PreferenceHandler.canRequestAds reads it.
 */
public class AdConsentHandler {

    private boolean mConsentRequired;

    /**
     * Reads whether the user has answered yet.
     */
    public void setupConsentInfo(Activity activity) {
        mConsentRequired = PreferenceHandler.getAdConsent(null, activity) == null;
    }

    /**
     * Shows the consent dialog after the delay when the user has not answered yet, and says
     * whether it does.
     */
    public boolean showCustomConsentDialogIfRequired(final Activity activity, int delayMillis) {
        if (!mConsentRequired) {
            return false;
        }
        mConsentRequired = false;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.consent_title)
                    .setMessage(R.string.consent_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.consent_yes, (dialog, which) -> PreferenceHandler.setCanRequestAds(null, activity, true))
                    .setNegativeButton(R.string.consent_no, (dialog, which) -> PreferenceHandler.setCanRequestAds(null, activity, false))
                    .create().show();
        }, delayMillis);
        return true;
    }
}
