// Stand-in for Google's location services entry point (outside code).
package w5;

import android.content.Context;

public final class f_2 {
    private f_2() {
    }

    public static b_2 b(Context context) {
        return new b_2(context);
    }
}
