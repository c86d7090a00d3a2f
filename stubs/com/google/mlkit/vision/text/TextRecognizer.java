// Stand-in for Google's on-device text recognizer (outside code), handed on to Tesseract (tess4j
// over the system's libtesseract; traineddata from TESSDATA_PREFIX, else Debian's
// /usr/share/tesseract-ocr/5/tessdata). Each text line Tesseract finds is one block, with its
// bounds in the image's pixels. The work runs on the calling thread; the task is finished.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

public class TextRecognizer {
    private final String language;

    public TextRecognizer(String language) {
        this.language = language;
    }

    /**
     * This takes a FirebaseVisionImage, whereas ML Kit's TextRecognizer.process takes an
     * InputImage.
     */
    public Task<Text> process(FirebaseVisionImage image) {
        Bitmap bitmap = image.getBitmap();
        if (bitmap == null) {
            return new Task<>(null, new IllegalArgumentException("No image to read"));
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        picture.setRGB(0, 0, width, height, argb, 0, width);

        Tesseract tesseract = new Tesseract();
        String data = System.getenv("TESSDATA_PREFIX");
        tesseract.setDatapath(data != null ? data : "/usr/share/tesseract-ocr/5/tessdata");
        tesseract.setLanguage(language);
        List<Text.TextBlock> blocks = new ArrayList<>();
        try {
            synchronized (TextRecognizer.class) {
                for (Word line : tesseract.getWords(picture, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE)) {
                    String text = line.getText().trim();
                    Rectangle box = line.getBoundingBox();
                    if (!text.isEmpty()) {
                        blocks.add(new Text.TextBlock(text, new Rect(box.x, box.y, box.x + box.width, box.y + box.height)));
                    }
                }
            }
        } catch (RuntimeException | LinkageError e) {
            return new Task<>(null, new IllegalStateException("Text recognition failed: " + e, e));
        }
        return new Task<>(new Text(blocks), null);
    }
}
