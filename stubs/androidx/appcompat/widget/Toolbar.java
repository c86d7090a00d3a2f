// Stand-in for AndroidX AppCompat (outside code): the toolbar view, on top of the platform's android.widget.Toolbar.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * This stub extends the platform Toolbar, whereas AndroidX's Toolbar extends ViewGroup directly.
 */
public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
