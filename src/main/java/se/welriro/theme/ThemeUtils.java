/*
 * Picks the style and color resources for the user's chosen theme and applies them to activities,
 * keeping the choice in three static fields shared across the app. onActivityCreateSetTheme reads
 * the theme preference, maps it to an app or preference style plus a primary and a dark primary
 * color resource, colors the status bar and calls setTheme. setActionModeStyle later reuses
 * primaryColor to paint the action-mode bar, so it relies on onActivityCreateSetTheme having run
 * first; before that the field is 0. changeToTheme restarts an activity so that setup runs again
 * with a newly chosen theme.
 */
package se.welriro.theme;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import se.welriro.R;
import se.welriro.handler.PreferenceHandler;

public class ThemeUtils {
    
    /**
     * Holds a color resource id, not an ARGB value; it is resolved with ContextCompat.getColor
     * before it is applied to the status bar.
     */
    public static int primaryColorDark;
    /**
     * Color resource id that setActionModeStyle uses as a background resource.
     */
    public static int primaryColor;
    /**
     * Style resource id most recently passed to Activity.setTheme.
     */
    public static int styleId;

    /**
     * Restarts the activity with the normal window transition.
     */
    public static void changeToTheme(Activity activity) {
        changeToTheme(activity, true);
    }
    
    // Use for change theme
    public static void changeToTheme(Activity activity, boolean useAnim)
    {
        // Finishing and restarting with the same Intent creates a new instance, whose onCreate can
        // apply the newly chosen theme.
        activity.finish();
        activity.startActivity(activity.getIntent());
        // Calling overridePendingTransition(0, 0) right after startActivity turns off the enter
        // and exit animations.
        if(useAnim == false)
            activity.overridePendingTransition( 0, 0);
    }

    /**
     * Compares the stored theme value with each theme's string resource in turn. A match sets
     * styleId to the preference variant when preferenceTheme is true and to the app variant
     * otherwise, plus that theme's two colors. Example: the red value with preferenceTheme true
     * gives myPreferenceThemeRed, primaryColorRed and primaryColorDarkRed. A value matching no
     * string falls through to the default resources. The lint suppression covers
     * setStatusBarColor, added in API 21.
     */
    @SuppressLint("NewApi")
    public static void onActivityCreateSetTheme(Activity activity, boolean preferenceTheme)
    {
        // PreferenceHandler.getTheme is called with null as its first argument; the result is
        // compared with equals, so it must match a resource value exactly.
        String theme = PreferenceHandler.getTheme(null, activity);
        // Each comparison reads its value through activity.getString, so the accepted values come
        // from the string resources rather than literals in this class.
        if(theme.equals(activity.getString(R.string.theme_default_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceTheme;
            }
            else {
                styleId = R.style.myAppTheme;
            }
            
            primaryColor = R.color.primaryColor;
            primaryColorDark = R.color.primaryColorDark;
        }
        else if(theme.equals(activity.getString(R.string.theme_red_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeRed;
            }
            else {
                styleId = R.style.myAppThemeRed;
            }
            primaryColor = R.color.primaryColorRed;
            primaryColorDark = R.color.primaryColorDarkRed;
        }
        else if(theme.equals(activity.getString(R.string.theme_pink_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemePink;
            }
            else {
                styleId = R.style.myAppThemePink;
            }
            primaryColor = R.color.primaryColorPink;
            primaryColorDark = R.color.primaryColorDarkPink;
        }
        else if(theme.equals(activity.getString(R.string.theme_purple_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemePurple;
            }
            else {
                styleId = R.style.myAppThemePurple;
            }
            primaryColor = R.color.primaryColorPurple;
            primaryColorDark = R.color.primaryColorDarkPurple;
        }
        else if(theme.equals(activity.getString(R.string.theme_deep_purple_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeDeepPurple;
            }
            else {
                styleId = R.style.myAppThemeDeepPurple;
            }
            primaryColor = R.color.primaryColorDeepPurple;
            primaryColorDark = R.color.primaryColorDarkDeepPurple;
        }
        else if(theme.equals(activity.getString(R.string.theme_indigo_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeIndigo;
            }
            else {
                styleId = R.style.myAppThemeIndigo;
            }
            primaryColor = R.color.primaryColorIndigo;
            primaryColorDark = R.color.primaryColorDarkIndigo;
        }
        else if(theme.equals(activity.getString(R.string.theme_blue_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeBlue;
            }
            else {
                styleId = R.style.myAppThemeBlue;
            }
            primaryColor = R.color.primaryColorBlue;
            primaryColorDark = R.color.primaryColorDarkBlue;
        }
        else if(theme.equals(activity.getString(R.string.theme_light_blue_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeLightBlue;
            }
            else {
                styleId = R.style.myAppThemeLightBlue;
            }
            primaryColor = R.color.primaryColorLightBlue;
            primaryColorDark = R.color.primaryColorDarkLightBlue;
        }
        else if(theme.equals(activity.getString(R.string.theme_cyan_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeCyan;
            }
            else {
                styleId = R.style.myAppThemeCyan;
            }
            primaryColor = R.color.primaryColorCyan;
            primaryColorDark = R.color.primaryColorDarkCyan;
        }
        else if(theme.equals(activity.getString(R.string.theme_teal_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeTeal;
            }
            else {
                styleId = R.style.myAppThemeTeal;
            }
            primaryColor = R.color.primaryColorTeal;
            primaryColorDark = R.color.primaryColorDarkTeal;
        }
        else if(theme.equals(activity.getString(R.string.theme_green_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeGreen;
            }
            else {
                styleId = R.style.myAppThemeGreen;
            }
            primaryColor = R.color.primaryColorGreen;
            primaryColorDark = R.color.primaryColorDarkGreen;
        }
        else if(theme.equals(activity.getString(R.string.theme_light_green_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeLightGreen;
            }
            else {
                styleId = R.style.myAppThemeLightGreen;
            }
            primaryColor = R.color.primaryColorLightGreen;
            primaryColorDark = R.color.primaryColorDarkLightGreen;
        }
        else if(theme.equals(activity.getString(R.string.theme_lime_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeLime;
            }
            else {
                styleId = R.style.myAppThemeLime;
            }
            primaryColor = R.color.primaryColorLime;
            primaryColorDark = R.color.primaryColorDarkLime;
        }
        else if(theme.equals(activity.getString(R.string.theme_amber_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeAmber;
            }
            else {
                styleId = R.style.myAppThemeAmber;
            }
            primaryColor = R.color.primaryColorAmber;
            primaryColorDark = R.color.primaryColorDarkAmber;
        }
        else if(theme.equals(activity.getString(R.string.theme_orange_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeOrange;
            }
            else {
                styleId = R.style.myAppThemeOrange;
            }
            primaryColor = R.color.primaryColorOrange;
            primaryColorDark = R.color.primaryColorDarkOrange;
        }
        else if(theme.equals(activity.getString(R.string.theme_deep_orange_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeDeepOrange;
            }
            else {
                styleId = R.style.myAppThemeDeepOrange;
            }
            primaryColor = R.color.primaryColorDeepOrange;
            primaryColorDark = R.color.primaryColorDarkDeepOrange;
        }
        else if(theme.equals(activity.getString(R.string.theme_brown_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeBrown;
            }
            else {
                styleId = R.style.myAppThemeBrown;
            }
            primaryColor = R.color.primaryColorBrown;
            primaryColorDark = R.color.primaryColorDarkBrown;
        }
        else if(theme.equals(activity.getString(R.string.theme_grey_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeGrey;
            }
            else {
                styleId = R.style.myAppThemeGrey;
            }
            primaryColor = R.color.primaryColorGrey;
            primaryColorDark = R.color.primaryColorDarkGrey;
        }
        else if(theme.equals(activity.getString(R.string.theme_blue_grey_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeBlueGrey;
            }
            else {
                styleId = R.style.myAppThemeBlueGrey;
            }
            primaryColor = R.color.primaryColorBlueGrey;
            primaryColorDark = R.color.primaryColorDarkBlueGrey;
        }
        else if(theme.equals(activity.getString(R.string.theme_black_value))) {
            if(preferenceTheme) {
                styleId = R.style.myPreferenceThemeBlack;
            }
            else {
                styleId = R.style.myAppThemeBlack;
            }
            primaryColor = R.color.primaryColorBlack;
            primaryColorDark = R.color.primaryColorDarkBlack;
        }
        else {
            // Unknown theme value, fall back to the default theme
            if(preferenceTheme) {
                styleId = R.style.myPreferenceTheme;
            }
            else {
                styleId = R.style.myAppTheme;
            }
            
            primaryColor = R.color.primaryColor;
            primaryColorDark = R.color.primaryColorDark;
        }
        
        // getColor turns the dark color resource into an ARGB value for the window; the branch
        // chosen above decides both this color and the style below.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, primaryColorDark));
        
        // setTheme only styles views inflated after it, so callers need this before
        // setContentView.
        activity.setTheme(styleId);
    }
    
    /**
     * Colors the action-mode bar with primaryColor in two ways: through the view found by the
     * platform id name "action_context_bar", and through the ActionBar's private mContextView
     * field read by reflection. Either may be absent, depending on the platform and the action bar
     * in use.
     */
    public static void setActionModeStyle (Activity activity) {
        // getIdentifier resolves the id by name in the "android" package at runtime.
        int actionBarId = activity.getResources().getIdentifier("action_context_bar", "id", "android");
        View contextBar = activity.findViewById(actionBarId);
        // A null result means no such view is in the current hierarchy, and this step is skipped.
        if (contextBar != null) {
            contextBar.setBackgroundResource(primaryColor);
        }
        ActionBar actionBar = activity.getActionBar();
        // Any failure here, such as a null ActionBar, a class without mContextView, or refused
        // field access, is caught, so this part never throws.
        try {
            Field f = actionBar.getClass().getDeclaredField("mContextView");
            View mContextView = (View) f.get(actionBar);
            // setBackgroundResource accepts a color resource id because a color resource can serve
            // as a drawable.
            mContextView.setBackgroundResource(primaryColor);
        } catch (Exception e) {
            // Ignored
        }
    }
}
