// Stand-in for the face models behind Google's and Huawei's face detectors (outside code): finds
// faces in a frame's pixels. A face is a region differing from the background colour (read from
// the frame's border) that fills an ellipse-like share of its box; its dark features give the eyes
// and the mouth, and from them the head angles and the eye-open and smiling probabilities.
package facepixels;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Samples the frame onto a grid whose longer side has at most 320 cells, then flood-fills
 * four-connected cells whose summed RGB difference from the border median exceeds 60. Each region
 * is measured and kept only if its size, box fill and aspect pass measure's checks, and the kept
 * faces are sorted by box area. Dark cells inside a region are split into an eye band and a mouth
 * band, its second moments give the roll, and 36 rays from its centroid give the outline. Unlike
 * the trained models behind Google's and Huawei's detectors, it finds only regions that stand out
 * from a roughly uniform border.
 */
public final class FacePixels {

    /**
     * One face in upright frame pixels. eulerX is positive when the eyes sit high in the face
     * (head up), eulerY positive when the eyes sit right of the box centre, eulerZ positive when
     * the face's long axis leans counter-clockwise. Left and right eyes are the subject's, so the
     * left eye is the one on the image's right.
     */
    public static final class Face {
        public Rect box;
        public float eulerX, eulerY, eulerZ;
        public float leftEyeOpen, rightEyeOpen, smiling, mouthOpen;
        public PointF leftEye, rightEye, mouth, nose;
        public PointF[] outline;
    }

    private FacePixels() {
    }

    /**
     * Faces in an upright ARGB frame, largest first.
     */
    public static List<Face> find(int[] argb, int width, int height) {
        int s = Math.max(1, (Math.max(width, height) + 319) / 320);
        int gw = width / s, gh = height / s;
        List<Face> faces = new ArrayList<>();
        if (gw < 8 || gh < 8) {
            return faces;
        }
        int[] cell = new int[gw * gh];
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                cell[y * gw + x] = argb[(y * s + s / 2) * width + x * s + s / 2];
            }
        }
        int bg = borderMedian(cell, gw, gh);
        int[] label = new int[cell.length];
        int[] queue = new int[cell.length];
        int next = 0;
        for (int start = 0; start < cell.length; start++) {
            if (label[start] != 0 || distance(cell[start], bg) <= 60) {
                continue;
            }
            next++;
            int head = 0, tail = 0;
            queue[tail++] = start;
            label[start] = next;
            while (head < tail) {
                int c = queue[head++];
                int cx = c % gw, cy = c / gw;
                int[] around = {cx > 0 ? c - 1 : -1, cx < gw - 1 ? c + 1 : -1, cy > 0 ? c - gw : -1, cy < gh - 1 ? c + gw : -1};
                for (int n : around) {
                    if (n >= 0 && label[n] == 0 && distance(cell[n], bg) > 60) {
                        label[n] = next;
                        queue[tail++] = n;
                    }
                }
            }
            Face face = measure(cell, label, queue, tail, gw, next, s, width, height);
            if (face != null) {
                faces.add(face);
            }
        }
        faces.sort((a, b) -> b.box.width() * b.box.height() - a.box.width() * a.box.height());
        return faces;
    }

    private static Face measure(int[] cell, int[] label, int[] members, int count, int gw, int id,
                                int s, int width, int height) {
        int gh = cell.length / gw;
        if (count < Math.max(16, cell.length / 250)) {
            return null;
        }
        int minX = gw, minY = gh, maxX = 0, maxY = 0;
        double sx = 0, sy = 0;
        for (int i = 0; i < count; i++) {
            int x = members[i] % gw, y = members[i] / gw;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            sx += x;
            sy += y;
        }
        int bw = maxX - minX + 1, bh = maxY - minY + 1;
        float fill = count / (float) (bw * bh);
        float aspect = bh / (float) bw;
        if (bw < 6 || bh < 6 || fill < 0.55f || fill > 0.93f || aspect < 0.6f || aspect > 2.5f) {
            return null;
        }
        double mx = sx / count, my = sy / count, mu20 = 0, mu02 = 0, mu11 = 0;
        int[] bright = new int[count];
        for (int i = 0; i < count; i++) {
            double dx = members[i] % gw - mx, dy = members[i] / gw - my;
            mu20 += dx * dx;
            mu02 += dy * dy;
            mu11 += dx * dy;
            bright[i] = brightness(cell[members[i]]);
        }
        Arrays.sort(bright);
        int dark = bright[count / 2] * 6 / 10;

        // Dark cells between the face's first and last cell of each row are its features.
        List<int[]> eyes = new ArrayList<>(), mouth = new ArrayList<>();
        int eyeTop = minY + bh * 10 / 100, eyeBottom = minY + bh * 62 / 100, mouthTop = minY + bh * 64 / 100;
        for (int y = minY; y <= maxY; y++) {
            int first = -1, last = -1;
            for (int x = minX; x <= maxX; x++) {
                if (label[y * gw + x] == id) {
                    if (first < 0) first = x;
                    last = x;
                }
            }
            for (int x = first; first >= 0 && x <= last; x++) {
                if (brightness(cell[y * gw + x]) < dark) {
                    if (y >= eyeTop && y <= eyeBottom) eyes.add(new int[]{x, y});
                    else if (y >= mouthTop) mouth.add(new int[]{x, y});
                }
            }
        }

        Face face = new Face();
        face.box = new Rect(minX * s, minY * s, Math.min(width, (maxX + 1) * s), Math.min(height, (maxY + 1) * s));
        float cx = (minX + maxX) / 2f;
        // Split the eye cells at the widest empty gap between occupied columns.
        List<int[]> onLeft = new ArrayList<>(), onRight = new ArrayList<>();
        if (!eyes.isEmpty()) {
            boolean[] used = new boolean[bw];
            for (int[] p : eyes) used[p[0] - minX] = true;
            int gapAt = -1, gap = 0, prev = -1;
            for (int x = 0; x < bw; x++) {
                if (!used[x]) continue;
                if (prev >= 0 && x - prev > gap) {
                    gap = x - prev;
                    gapAt = x + minX;
                }
                prev = x;
            }
            boolean two = gap >= bw * 8 / 100;
            float single = (float) mean(eyes, 0);
            for (int[] p : eyes) {
                boolean right = two ? p[0] >= gapAt : single >= cx;
                (right ? onRight : onLeft).add(p);
            }
        }
        float eyeHeight = 0.07f * bh;
        face.rightEyeOpen = onLeft.isEmpty() ? 0 : Math.min(1f, extent(onLeft, 1) / eyeHeight);
        face.leftEyeOpen = onRight.isEmpty() ? 0 : Math.min(1f, extent(onRight, 1) / eyeHeight);
        face.rightEye = onLeft.isEmpty() ? null : point(mean(onLeft, 0), mean(onLeft, 1), s);
        face.leftEye = onRight.isEmpty() ? null : point(mean(onRight, 0), mean(onRight, 1), s);
        if (!eyes.isEmpty()) {
            double eyesX = onLeft.isEmpty() ? mean(onRight, 0) - 0.2 * bw
                    : onRight.isEmpty() ? mean(onLeft, 0) + 0.2 * bw : (mean(onLeft, 0) + mean(onRight, 0)) / 2;
            double eyesY = mean(eyes, 1);
            face.eulerY = clamp((float) ((eyesX - cx) / (bw / 2f) * 60), 60);
            face.eulerX = clamp((float) ((0.40 - (eyesY - minY) / bh) * 150), 60);
        }
        // Roll: the lean of the face's long axis from upright, counter-clockwise positive.
        double lambdaRatio = Math.hypot(mu20 - mu02, 2 * mu11) / (mu20 + mu02);
        if (lambdaRatio > 0.05) {
            double axis = Math.toDegrees(0.5 * Math.atan2(2 * mu11, mu20 - mu02));
            double lean = axis > 0 ? axis - 90 : axis + 90;
            face.eulerZ = (float) -lean;
        }
        if (mouth.size() >= 3) {
            int m0 = Integer.MAX_VALUE, m1 = 0;
            for (int[] p : mouth) {
                m0 = Math.min(m0, p[0]);
                m1 = Math.max(m1, p[0]);
            }
            int third = (m1 - m0 + 1) / 3;
            List<int[]> middle = new ArrayList<>(), corners = new ArrayList<>();
            for (int[] p : mouth) {
                (p[0] >= m0 + third && p[0] <= m1 - third ? middle : corners).add(p);
            }
            if (!middle.isEmpty() && !corners.isEmpty()) {
                // A smile curves up at the corners: its middle sits lower than its ends.
                double curve = (mean(middle, 1) - mean(corners, 1)) / bh;
                face.smiling = Math.max(0f, Math.min(1f, (float) (curve / 0.03)));
                face.mouthOpen = Math.min(1f, extent(middle, 1) / (0.1f * bh));
            }
            face.mouth = point(mean(mouth, 0), mean(mouth, 1), s);
        }
        face.nose = point(cx, minY + bh * 0.55, s);
        face.outline = new PointF[36];
        for (int k = 0; k < 36; k++) {
            double a = Math.toRadians(k * 10);
            double px = mx, py = my;
            for (double r = 1; ; r++) {
                int x = (int) Math.round(mx + r * Math.cos(a)), y = (int) Math.round(my + r * Math.sin(a));
                if (x < 0 || y < 0 || x >= gw || y >= gh || label[y * gw + x] != id) break;
                px = x;
                py = y;
            }
            face.outline[k] = point(px, py, s);
        }
        return face;
    }

    /**
     * Rotates an ARGB frame clockwise by quadrants (each 90 degrees) so that it is upright; width
     * and height swap for odd quadrants.
     */
    public static int[] upright(int[] argb, int width, int height, int quadrants) {
        int q = ((quadrants % 4) + 4) % 4;
        if (q == 0) return argb;
        int ow = q == 2 ? width : height, oh = q == 2 ? height : width;
        int[] out = new int[argb.length];
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                int sx = q == 1 ? y : q == 2 ? width - 1 - x : width - 1 - y;
                int sy = q == 1 ? height - 1 - x : q == 2 ? height - 1 - y : x;
                out[y * ow + x] = argb[sy * width + sx];
            }
        }
        return out;
    }

    public static int[] fromBitmap(Bitmap bitmap) {
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return argb;
    }

    /**
     * Three bytes per pixel, taken as red, green, blue.
     */
    public static int[] fromPacked(byte[] data, int width, int height) {
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xFF000000 | (data[3 * i] & 255) << 16 | (data[3 * i + 1] & 255) << 8 | (data[3 * i + 2] & 255);
        }
        return argb;
    }

    /**
     * NV21: a full-size Y plane, then interleaved V and U for each 2x2 block.
     */
    public static int[] fromNv21(byte[] data, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                argb[y * width + x] = yuv(data[y * width + x] & 255, data[uv + 1] & 255, data[uv] & 255);
            }
        }
        return argb;
    }

    /**
     * A YUV_420_888 camera image, read through its planes' strides.
     */
    public static int[] fromImage(Image image) {
        int width = image.getWidth(), height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yb = planes[0].getBuffer(), ub = planes[1].getBuffer(), vb = planes[2].getBuffer();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (y / 2) * planes[1].getRowStride() + (x / 2) * planes[1].getPixelStride();
                argb[y * width + x] = yuv(yb.get(y * planes[0].getRowStride() + x * planes[0].getPixelStride()) & 255,
                        ub.get(c) & 255, vb.get(c) & 255);
            }
        }
        return argb;
    }

    private static int yuv(int y, int u, int v) {
        int r = clampByte(y + 1.402f * (v - 128));
        int g = clampByte(y - 0.344f * (u - 128) - 0.714f * (v - 128));
        int b = clampByte(y + 1.772f * (u - 128));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int borderMedian(int[] cell, int gw, int gh) {
        List<Integer> border = new ArrayList<>();
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                if (x < 2 || y < 2 || x >= gw - 2 || y >= gh - 2) border.add(cell[y * gw + x]);
            }
        }
        int[] rgb = new int[3];
        for (int ch = 0; ch < 3; ch++) {
            int[] v = new int[border.size()];
            for (int i = 0; i < v.length; i++) v[i] = border.get(i) >> (16 - 8 * ch) & 255;
            Arrays.sort(v);
            rgb[ch] = v[v.length / 2];
        }
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255))
                + Math.abs((a & 255) - (b & 255));
    }

    private static int brightness(int c) {
        return (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
    }

    private static double mean(List<int[]> cells, int axis) {
        double sum = 0;
        for (int[] p : cells) sum += p[axis];
        return sum / cells.size();
    }

    private static float extent(List<int[]> cells, int axis) {
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int[] p : cells) {
            lo = Math.min(lo, p[axis]);
            hi = Math.max(hi, p[axis]);
        }
        return hi - lo + 1;
    }

    private static PointF point(double gx, double gy, int s) {
        return new PointF((float) (gx * s + s / 2f), (float) (gy * s + s / 2f));
    }

    private static float clamp(float v, float limit) {
        return Math.max(-limit, Math.min(limit, v));
    }

    private static int clampByte(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
