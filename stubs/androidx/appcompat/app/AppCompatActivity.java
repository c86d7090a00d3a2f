// Stand-in for AndroidX AppCompat (outside code): a plain platform Activity with the one AppCompat member the screens call.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {
    /** Uses the toolbar as the screen's action bar: it shows the screen's title. */
    public void setSupportActionBar(Toolbar toolbar) {
        if (toolbar != null) {
            // Only the title is set in this stub; AppCompat's setSupportActionBar also makes the
            // toolbar host the options menu.
            toolbar.setTitle(getTitle());
        }
    }
}
