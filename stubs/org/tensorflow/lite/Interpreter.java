// Stand-in for the TensorFlow Lite interpreter (outside code), running in place of the hologram's
// SSD detection model: 300x300 RGB float input (normalised to -1..1), outputs as the model's
// (0: boxes [1][N][4] top,left,bottom,right in 0..1, 1: classes [1][N], 2: scores [1][N],
// 3: count [1]). Its three classes are colour statistics of the input: 0 red petals (share of
// strong red pixels), 1 fine lines (share of strong blue pixels, the lines' ink), 2 map (share of
// green pixels); each score is that share times 20, at most 1, and its box bounds those pixels.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Map;

/**
 * Has no close(), unlike TensorFlow Lite's Interpreter, which is AutoCloseable and frees its
 * native resources there.
 */
public class Interpreter {
    private static final int SIZE = 300;

    public Interpreter(ByteBuffer model) {
        // Only a null or empty model is rejected, and its bytes are never read; the real
        // Interpreter parses the model and also rejects a ByteBuffer that is neither direct nor a
        // MappedByteBuffer.
        if (model == null || model.capacity() == 0) {
            throw new IllegalArgumentException("Model is empty");
        }
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer input = (ByteBuffer) inputs[0];
        if (input.capacity() != SIZE * SIZE * 3 * 4) {
            throw new IllegalArgumentException("Cannot copy to a TensorFlowLite tensor with " + SIZE * SIZE * 3 * 4
                    + " bytes from a Java Buffer with " + input.capacity() + " bytes.");
        }
        FloatBuffer values = input.duplicate().order(input.order()).rewind().asFloatBuffer();
        int[] count = new int[3];
        int[][] box = new int[3][]; // left, top, right, bottom in pixels
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int at = (y * SIZE + x) * 3;
                int r = channel(values, at), g = channel(values, at + 1), b = channel(values, at + 2);
                boolean[] hit = {r > 140 && r - g > 60 && r - b > 30, b > 100 && b - r > 60 && b - g > 40,
                        g > 100 && g - r > 30 && g - b > 10};
                for (int c = 0; c < 3; c++) {
                    if (hit[c]) {
                        count[c]++;
                        box[c] = box[c] == null ? new int[]{x, y, x, y}
                                : new int[]{Math.min(box[c][0], x), Math.min(box[c][1], y), Math.max(box[c][2], x), Math.max(box[c][3], y)};
                    }
                }
            }
        }
        float[][][] boxes = (float[][][]) outputs.get(0);
        float[][] classes = (float[][]) outputs.get(1);
        float[][] scores = (float[][]) outputs.get(2);
        float[] found = (float[]) outputs.get(3);
        found[0] = 0;
        // Best class first, as the model orders its detections.
        Integer[] order = {0, 1, 2};
        java.util.Arrays.sort(order, (a, b) -> count[b] - count[a]);
        for (int c : order) {
            if (count[c] == 0 || found[0] >= scores[0].length) {
                continue;
            }
            int i = (int) found[0]++;
            classes[0][i] = c;
            scores[0][i] = Math.min(1f, count[c] * 20f / (SIZE * SIZE));
            boxes[0][i] = new float[]{box[c][1] / (float) SIZE, box[c][0] / (float) SIZE,
                    (box[c][3] + 1) / (float) SIZE, (box[c][2] + 1) / (float) SIZE};
        }
    }

    private static int channel(FloatBuffer values, int at) {
        return Math.round(values.get(at) * 127.5f + 127.5f);
    }
}
