/*
 * Scales pictures down for upload: process(maxSide, ..) does the arithmetic, and process(folder,
 * ..) applies the limit kept in EkycSdk and saves a copy of the result.
 */
package core;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import logging.Logger;

/**
 * Prepares a picture for upload: scales it down so its longer side is at most the configured
 * size, keeping the aspect ratio.
 */
public class ImageProcessor {

    public Bitmap process(int maxSide, Bitmap bitmap) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Returns the same bitmap instance when maxSide is zero or negative or the picture already
        // fits.
        if (maxSide <= 0 || longer <= maxSide) {
            return bitmap;
        }
        // E.g. 4000x3000 with a limit of 1600 gives a scale of 0.4 and 1600x1200.
        float scale = (float) maxSide / longer;
        // The floor of 1 stops a very thin picture from rounding a side down to zero.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Processes with EkycSdk.processorConfig and keeps a JPEG copy as face.jpg in the given folder
     * (skipped when it is null).
     */
    public Bitmap process(File folder, Bitmap bitmap) {
        Bitmap result = process(EkycSdk.processorConfig, bitmap);
        // Saving is skipped when the folder is absent and cannot be created.
        if (folder != null && (folder.isDirectory() || folder.mkdirs())) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, "face.jpg"))) {
                result.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (IOException e) {
                // A failed save is only logged; the scaled bitmap is still returned.
                Logger.error("ImageProcessor", "saving face.jpg failed " + e.getMessage());
            }
        }
        return result;
    }
}
