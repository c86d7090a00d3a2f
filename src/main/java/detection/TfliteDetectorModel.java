/*
 * Loads a label list and a model file from assets, then turns each bitmap into one input tensor,
 * runs the interpreter once and maps its output arrays back to labelled recognitions. Instances
 * come only from create, which fills every field before returning.
 */
package detection;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

/**
 * A TensorFlow Lite SSD detection model from the app's assets. Line i of the label map names class
 * i. Float models take RGB normalised to -1..1, quantized ones the bytes.
 */
public class TfliteDetectorModel implements Detector {
    private static final int NUM_DETECTIONS = 10;
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final List<String> labels = new ArrayList<>();
    private int inputSize;
    private boolean isModelQuantized;
    private Interpreter interpreter;

    private TfliteDetectorModel() {
    }

    public static Detector create(AssetManager assets, String modelFilename, String labelFilename,
                                  int inputSize, boolean isQuantized) throws IOException {
        TfliteDetectorModel model = new TfliteDetectorModel();
        // AssetManager.open takes paths relative to the assets root, so a label name given as an
        // asset URI loses its prefix first.
        String labelAsset = labelFilename.startsWith(ASSET_PREFIX) ? labelFilename.substring(ASSET_PREFIX.length()) : labelFilename;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(labelAsset)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are kept as empty labels, so later lines keep their positions.
                model.labels.add(line.trim());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = assets.open(modelFilename)) {
            in.transferTo(bytes);
        }
        // The interpreter takes the whole model as a direct buffer in native byte order, so the
        // file is copied into one and rewound to position 0 before use.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
        buffer.put(bytes.toByteArray()).rewind();
        model.interpreter = new Interpreter(buffer);
        model.inputSize = inputSize;
        model.isModelQuantized = isQuantized;
        return model;
    }

    @Override
    public List<Recognition> detect(Bitmap bitmap) {
        int[] pixels = new int[inputSize * inputSize];
        // Reads the top-left inputSize by inputSize pixels, one row per inputSize ints; getPixels
        // throws if the bitmap is smaller than that in either dimension.
        bitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
        // Three channels per pixel, one byte each for a quantized model and a four-byte float
        // otherwise: an input size of 300 gives 270,000 or 1,080,000 bytes.
        ByteBuffer input = ByteBuffer.allocateDirect(pixels.length * 3 * (isModelQuantized ? 1 : 4)).order(ByteOrder.nativeOrder());
        for (int pixel : pixels) {
            // Shifts of 16, 8 and 0 pick red, green and blue out of the ARGB int and drop alpha,
            // so 0xFF336699 gives 51, 102 and 153.
            for (int shift = 16; shift >= 0; shift -= 8) {
                int value = pixel >> shift & 0xFF;
                if (isModelQuantized) {
                    input.put((byte) value);
                } else {
                    // Maps 0 to -1 and 255 to 1; for example, 51 becomes (51 - 127.5) / 127.5 =
                    // -0.6.
                    input.putFloat((value - 127.5f) / 127.5f);
                }
            }
        }
        input.rewind();

        float[][][] boxes = new float[1][NUM_DETECTIONS][4];
        float[][] classes = new float[1][NUM_DETECTIONS];
        float[][] scores = new float[1][NUM_DETECTIONS];
        float[] count = new float[1];
        // The map keys are the model's output indices, so the model must emit boxes, classes,
        // scores and count in that order with these shapes.
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, boxes);
        outputs.put(1, classes);
        outputs.put(2, scores);
        outputs.put(3, count);
        interpreter.runForMultipleInputsOutputs(new Object[]{input}, outputs);

        List<Recognition> recognitions = new ArrayList<>();
        // The count arrives as a float and is truncated, and a count of 12 still reads only the
        // first 10 slots; scores are reported as they are, with no threshold.
        for (int i = 0; i < Math.min(NUM_DETECTIONS, (int) count[0]); i++) {
            int labelIndex = (int) classes[0][i];
            // A class index past the end of the label list is skipped rather than reported.
            if (labelIndex < labels.size()) {
                recognitions.add(new Recognition(labels.get(labelIndex), scores[0][i]));
            }
        }
        return recognitions;
    }
}
