package se.welriro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts NewspaperActivity and reads its screen as a user sees it.
 */
class Screen {

    static NewspaperActivity start() {
        NewspaperActivity activity = Robolectric.buildActivity(NewspaperActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the loaders' and filters' worker threads finish and their results reach the screen.
     */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /**
     * Lays the window out at phone size, so that lists bind their rows.
     */
    static void layout(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /**
     * Runs the window's frames for a second, so that animations driven by drawing, such as the
     * drawer's, come to their end.
     */
    static void frames(android.app.Activity activity) {
        layout(activity);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 4000, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * The rows of a page's list, each as its visible texts joined with " | ".
     */
    static List<String> rows(NewspaperActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        settle();
        layout(activity);
        RecyclerView list = recyclerView(activity, page);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", texts(list.getChildAt(i))));
        }
        return rows;
    }

    static RecyclerView recyclerView(NewspaperActivity activity, int page) {
        return (RecyclerView) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> (page == 0) == (f instanceof NewspaperFragment))
                .findFirst().get().getView().findViewById(R.id.recyclerView);
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
