package se.welriro;

import android.app.Application;

/**
 * The variant flags live in the app's own resources, so a variant build flips them there.
 */
public class NewspaperApplication extends Application {

    public boolean isWorldNewspaperVersion() {
        return getResources().getBoolean(R.bool.world_newspaper_version);
    }

    public boolean isPaidVersion() {
        return getResources().getBoolean(R.bool.paid_version);
    }
}
