/*
 * Builds the whole MP4 in memory. encode turns each frame upright, scales it to the first frame's
 * size and compresses it to JPEG; mp4 then lays the samples out as ftyp, mdat and moov boxes, and
 * the file is written in one go. Every box goes through box and the Data writer, and the sample
 * tables inside moov point back into mdat by byte offset.
 */
package core;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import model.FrameBitmap;

/**
 * Encodes buffered frames into an MP4 file as Motion JPEG: one ISO base media file with a single
 * video track whose samples ('jpeg' sample entry) are the frames as JPEG pictures, turned
 * upright by their rotation. It is plain Java (no MediaCodec, which the JVM does not have), and
 * players that read Motion JPEG in MP4 play it. FrameBitmap carries no timestamps, so every
 * frame lasts 50 ms (20 frames per second, the rate of 60 frames in the 3 s capture window).
 * The encoding runs on the calling thread; the callback gets "success" or the failure.
 */
public class VideoEncoder {
    /**
     * Units per second for all durations, so the values in mvhd, tkhd, mdhd and stts are
     * milliseconds.
     */
    static final int TIMESCALE = 1000;
    static final int FRAME_MS = 50;
    static final int JPEG_QUALITY = 90;

    public void encode(List<FrameBitmap> frames, String path, EncodeCallback callback) {
        try {
            // Null or empty input reports a reason and writes no file.
            if (frames == null || frames.isEmpty()) {
                callback.onResult("no frames to encode");
                return;
            }
            List<byte[]> samples = new ArrayList<>();
            int width = 0;
            int height = 0;
            for (FrameBitmap frame : frames) {
                Bitmap bitmap = frame.bitmap;
                // Frames with rotation 0 are used as they are; the others get a rotated copy, so
                // 90 degrees turns 640x480 into 480x640.
                if (frame.rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(frame.rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                // The first upright frame fixes the width and height of the track.
                if (samples.isEmpty()) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                } else if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    // One sample entry describes all frames, so they share the first frame's size.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // Stops at the first frame that fails to compress, before any file is written.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg)) {
                    callback.onResult("JPEG compression failed");
                    return;
                }
                samples.add(jpeg.toByteArray());
            }
            // The file is written only after every frame is encoded, and it replaces any file
            // already at path.
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(mp4(samples, width, height));
            }
            callback.onResult("success");
        } catch (IOException | RuntimeException e) {
            // Runtime failures are reported through the callback as well, rather than passed on to
            // the caller.
            callback.onResult("encoding failed: " + e);
        }
    }

    private static byte[] mp4(List<byte[]> samples, int width, int height) throws IOException {
        byte[] ftyp = box("ftyp", new Data().str("isom").i32(0x200).str("isom").str("iso2").str("mp41").bytes());
        Data mdatPayload = new Data();
        // stsz payload: version and flags, a sample size of 0 so that each sample's own size
        // follows, then the sample count.
        Data sizes = new Data().i32(0).i32(0).i32(samples.size());
        for (byte[] sample : samples) {
            mdatPayload.raw(sample);
            sizes.i32(sample.length);
        }
        byte[] mdat = box("mdat", mdatPayload.bytes());
        // 60 frames give 3000 units, which is 3 s at this timescale.
        int duration = samples.size() * FRAME_MS;
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};

        // mvhd version 0: zero times, timescale, duration, rate, volume and reserved fields; after
        // the matrix and 24 bytes of pre_defined, next_track_ID is 2 because the only track has ID
        // 1.
        Data mvhd = new Data().i32(0).i32(0).i32(0).i32(TIMESCALE).i32(duration).i32(0x00010000).i16(0x0100).i16(0).i32(0).i32(0);
        for (int m : matrix) mvhd.i32(m);
        mvhd.zeros(24).i32(2);

        // tkhd: flags 3 mark the track as enabled and part of the movie; then track ID 1, the
        // duration in movie units, and layer, group, volume and reserved fields before the matrix.
        Data tkhd = new Data().i32(3).i32(0).i32(0).i32(1).i32(0).i32(duration).zeros(8).i16(0).i16(0).i16(0).i16(0);
        for (int m : matrix) tkhd.i32(m);
        // Width and height are 16.16 fixed point, so 480 is written as 480 << 16.
        tkhd.i32(width << 16).i32(height << 16);

        byte[] mdhd = box("mdhd", new Data().i32(0).i32(0).i32(0).i32(TIMESCALE).i32(duration).i16(0x55C4).i16(0).bytes());
        // hdlr marks the track as video ('vide') and ends its name with a zero byte.
        byte[] hdlr = box("hdlr", new Data().i32(0).i32(0).str("vide").zeros(12).str("VideoHandler").zeros(1).bytes());
        byte[] vmhd = box("vmhd", new Data().i32(1).i16(0).zeros(6).bytes());
        // The single 'url ' entry, with flags 1, says the media is in this same file, which is
        // what lets stco address mdat.
        byte[] dinf = box("dinf", box("dref", new Data().i32(0).i32(1).raw(box("url ", new Data().i32(1).bytes())).bytes()));

        byte[] name = "Motion JPEG".getBytes(StandardCharsets.US_ASCII);
        // Visual sample entry: reserved bytes, data reference 1, the frame size, one frame per
        // sample, then a 32-byte compressor name made of a length byte, the 11 ASCII bytes of
        // "Motion JPEG" and 20 zeros.
        byte[] jpegEntry = box("jpeg", new Data().zeros(6).i16(1).i16(0).i16(0).zeros(12).i16(width).i16(height)
                .i32(0x00480000).i32(0x00480000).i32(0).i16(1).raw(new byte[]{(byte) name.length}).raw(name)
                .zeros(31 - name.length).i16(0x18).i16(0xFFFF).bytes());
        byte[] stsd = box("stsd", new Data().i32(0).i32(1).raw(jpegEntry).bytes());
        // One stts run: every sample lasts FRAME_MS.
        byte[] stts = box("stts", new Data().i32(0).i32(1).i32(samples.size()).i32(FRAME_MS).bytes());
        // One stsc rule: chunk 1 holds every sample with description 1, so the whole of mdat is a
        // single chunk.
        byte[] stsc = box("stsc", new Data().i32(0).i32(1).i32(1).i32(samples.size()).i32(1).bytes());
        byte[] stsz = box("stsz", sizes.bytes());
        // The only chunk starts right after the mdat header, which follows ftyp.
        byte[] stco = box("stco", new Data().i32(0).i32(1).i32(ftyp.length + 8).bytes());
        byte[] stbl = box("stbl", new Data().raw(stsd).raw(stts).raw(stsc).raw(stsz).raw(stco).bytes());
        byte[] minf = box("minf", new Data().raw(vmhd).raw(dinf).raw(stbl).bytes());
        byte[] mdia = box("mdia", new Data().raw(mdhd).raw(hdlr).raw(minf).bytes());
        byte[] trak = box("trak", new Data().raw(box("tkhd", tkhd.bytes())).raw(mdia).bytes());
        byte[] moov = box("moov", new Data().raw(box("mvhd", mvhd.bytes())).raw(trak).bytes());
        return new Data().raw(ftyp).raw(mdat).raw(moov).bytes();
    }

    /**
     * The 32-bit size counts the 8-byte header too: a 20-byte payload gives 28.
     */
    private static byte[] box(String type, byte[] payload) throws IOException {
        return new Data().i32(8 + payload.length).str(type).raw(payload).bytes();
    }

    /** Big-endian byte writer for the boxes. */
    private static final class Data {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Data i32(int v) throws IOException {
            out.writeInt(v);
            return this;
        }

        Data i16(int v) throws IOException {
            out.writeShort(v);
            return this;
        }

        Data str(String s) throws IOException {
            out.write(s.getBytes(StandardCharsets.US_ASCII));
            return this;
        }

        Data zeros(int n) throws IOException {
            out.write(new byte[n]);
            return this;
        }

        Data raw(byte[] b) throws IOException {
            out.write(b);
            return this;
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }
}
