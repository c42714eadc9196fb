package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one size side by side in a strip. .aej/.ajo data: frame width, frame height, hot spot
 * x and y (one unsigned byte each), then the strip as PNG. A frame is drawn with its hot spot at
 * the point given; a flip mirrors it about the hot spot.
 */
public class Sprite {
    private Image strip;
    private int width, height, hotX, hotY;
    private boolean mirror;
    private int frame;

    public Sprite(byte[] data) {
        this(data, null, false, -1);
    }

    /** strip: the frames already loaded (null: the PNG in data); mirror: always mirrored; frame: the starting frame, -1 none. */
    public Sprite(byte[] data, Image strip, boolean mirror, int frame) {
        // Each header byte read unsigned, 0..255.
        width = data[0] & 0xFF;
        height = data[1] & 0xFF;
        hotX = data[2] & 0xFF;
        hotY = data[3] & 0xFF;
        // The PNG starts after the 4 header bytes.
        this.strip = strip != null ? strip : Image.createImage(data, 4, data.length - 4);
        this.mirror = mirror;
        this.frame = frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /** The given frame, mirrored when flip is not 0. */
    public void draw(Graphics g, int frame, int x, int y, byte flip) {
        paint(g, frame, x, y, flip != 0, false);
    }

    /** The current frame plus offset, blinking 250 ms on, 250 ms off by time (ms); flip mirrors, flipV turns it upside down. */
    public void draw(Graphics g, int offset, long time, int x, int y, byte flip, boolean flipV) {
        // time % 500 in 0..249 draws, 250..499 skips; frame -1 never draws.
        if (frame >= 0 && time % 500 < 250) {
            paint(g, frame + offset, x, y, flip != 0, flipV);
        }
    }

    private void paint(Graphics g, int f, int x, int y, boolean flipH, boolean flipV) {
        // XOR, so a flip of an always-mirrored sprite draws it unmirrored. A flipped hot spot is
        // measured from the other edge: width 20, hotX 5 flipped puts x - 15 at the left.
        flipH ^= mirror;
        // TRANS_MIRROR_ROT180 (1) flips vertically, TRANS_MIRROR (2) horizontally, TRANS_ROT180 (3) both.
        g.drawRegion(strip, f * width, 0, width, height, (flipH ? 2 : 0) | (flipV ? 1 : 0),
                x - (flipH ? width - hotX : hotX), y - (flipV ? height - hotY : hotY), Graphics.TOP | Graphics.LEFT);
    }
}
