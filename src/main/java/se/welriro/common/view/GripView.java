package se.welriro.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The drag handle of a favorite row; its look comes from the layout.
 */
public class GripView extends View {

    public GripView(Context context) {
        super(context);
    }

    public GripView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
