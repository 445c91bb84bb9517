package quadelia.playwithdb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The input switcher of an add-row field (EditRowFragment): child 0 the clickable text, 1 the
 * edit text, 2 the image.
 */
public class GabrielleViewFlipper extends ViewFlipper {
    public GabrielleViewFlipper(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this two-argument constructor; the class adds no behaviour to
     * ViewFlipper.
     */
    public GabrielleViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
