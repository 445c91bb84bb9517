package quadelia.playwithdb.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The drag handle of a reorderable list row; touching it starts the drag.
 */
public class DragImageView extends AppCompatImageView {

    public DragImageView(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this two-argument constructor; the class adds nothing else to the
     * image view.
     */
    public DragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
