/*
 * A single slot: each setImage replaces the previous bitmap, and getImage returns null until one
 * is set.
 */
package passport;

import android.graphics.Bitmap;

/**
 * Holds the passport page picture between capture and upload.
 */
public class PassportScanner {
    private Bitmap image;

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }
}
