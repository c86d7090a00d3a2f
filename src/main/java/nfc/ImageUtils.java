/*
 * Reads every byte of one chip image, decodes it into a bitmap where the format allows, and pairs
 * that bitmap with the Base64 of the same bytes.
 */
package nfc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.jmrtd.lds.ImageInfo;

import java.io.DataInputStream;
import java.io.IOException;

/** Decodes an image of the chip (face, fingerprint, displayed image) into a bitmap and Base64. */
public final class ImageUtils {

    private ImageUtils() {
    }

    public static DecodedImage decode(Context context, ImageInfo imageInfo) throws IOException {
        byte[] bytes = new byte[imageInfo.getImageLength()];
        // readFully fills the buffer sized by the reported image length, and throws EOFException
        // if the stream ends first.
        new DataInputStream(imageInfo.getImageInputStream()).readFully(bytes);
        String mimeType = imageInfo.getMimeType();
        // Android has no JPEG 2000 or WSQ decoder: such images get no bitmap, their bytes still go out in Base64
        Bitmap bitmap = ImageInfo.JPEG2000_MIME_TYPE.equals(mimeType) || ImageInfo.WSQ_MIME_TYPE.equals(mimeType)
                ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // BitmapFactory returns null for bytes it cannot decode, so the bitmap can be null for
        // other formats too; Base64.DEFAULT wraps lines every 76 characters and ends with a
        // newline.
        return new DecodedImage(bitmap, Base64.encodeToString(bytes, Base64.DEFAULT));
    }
}
