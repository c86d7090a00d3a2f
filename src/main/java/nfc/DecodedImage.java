/*
 * An immutable pair built by ImageUtils.decode; the Base64 text is set even when the bitmap is
 * null, so code that draws the image must check the bitmap first.
 */
package nfc;

import android.graphics.Bitmap;

/** An image read from the chip: the bitmap (null where Android has no decoder) and the image bytes in Base64. */
public class DecodedImage {

    private final Bitmap bitmap;
    private final String encodedImage;

    public DecodedImage(Bitmap bitmap, String encodedImage) {
        this.bitmap = bitmap;
        this.encodedImage = encodedImage;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getEncodedImage() {
        return encodedImage;
    }
}
