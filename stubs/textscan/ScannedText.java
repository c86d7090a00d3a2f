// Stand-in for Google's recognized text (outside code): the blocks of text found in an image.
package textscan;

import android.graphics.Rect;

import java.util.List;

public class ScannedText {
    private final List<Block> blocks;

    ScannedText(List<Block> blocks) {
        this.blocks = blocks;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public static class Block {
        private final String text;
        private final Rect bounds;

        Block(String text, Rect bounds) {
            this.text = text;
            this.bounds = bounds;
        }

        public String getText() {
            return text;
        }

        /** In the image's pixels. */
        public Rect getBounds() {
            return bounds;
        }
    }
}
