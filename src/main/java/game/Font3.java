package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font, drawn with a MIDP font. An .nfont resource is 8 bytes: face, style and size
 * (the javax.microedition.lcdui.Font constants), spacing (signed) and the RGB colour (int).
 * spacing is the gap in pixels between glyphs and between lines; a line is height pixels tall.
 * Alignments take the Graphics anchor bits: LEFT, HCENTER, RIGHT and TOP, VCENTER, BOTTOM.
 */
public class Font3 {
    public int height;
    public int spacing;
    private Font font;
    private int color;

    public static Font3 load(byte[] data) {
        return load(new DataInputStream(new ByteArrayInputStream(data)));
    }

    public static Font3 load(DataInputStream in) {
        Font3 f = new Font3();
        try {
            // Face, style and size are read in that order.
            f.font = Font.getFont(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
            // Signed, so a negative spacing pulls glyphs and lines closer.
            f.spacing = in.readByte();
            f.color = in.readInt();
        } catch (IOException e) {
            // A resource shorter than 8 bytes ends here as an unchecked exception.
            throw new RuntimeException(e.toString());
        }
        // Line pitch elsewhere is height + spacing.
        f.height = f.font.getHeight();
        return f;
    }

    /**
     * Splits text into lines no wider than width, as {start, end} pairs (end exclusive). Lines break
     * after the last space that fits, inside a word too long for a line, and at '\n'.
     */
    public short[][] wrap(char[] text, int width) {
        Vector v = new Vector();
        int i = 0;
        while (i < text.length) {
            // end stays -1 until a break is chosen; -1 at the loop's end means the text ran out.
            int start = i, w = 0, space = -1, end = -1;
            for (; i < text.length; i++) {
                char c = text[i];
                if (c == '\n') {
                    // The line ends before the '\n', and i++ skips it, so "\n\n" gives an empty
                    // line between.
                    end = i++;
                    break;
                }
                if (c == ' ') {
                    space = i;
                }
                // Spacing is counted only between glyphs, not before a line's first.
                int nw = w + font.charWidth(c) + (i > start ? spacing : 0);
                // A line's first char always fits, so each line takes at least one char even when
                // width is narrower than a glyph.
                if (nw > width && i > start) {
                    // Breaks at the last space past the line start; the space is left out and the
                    // next line starts after it.
                    if (space > start) {
                        end = space;
                        i = space + 1;
                    } else {
                        // No usable space: the word is cut and char i starts the next line.
                        end = i;
                    }
                    break;
                }
                w = nw;
            }
            // Offsets are kept as short, so text must stay under 32768 chars.
            v.addElement(new short[] {(short) start, (short) (end < 0 ? i : end)});
        }
        short[][] lines = new short[v.size()][];
        v.copyInto(lines);
        return lines;
    }

    /** Text broken only at '\n', anchored at (x, y); it has no box, so it may use the whole screen. */
    public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        // Full-screen clip, 176 by 220, since this text has no box to clip to.
        g.setClip(0, 0, 176, 220);
        // w and h 0 make the anchor relative to (x, y): HCENTER centres each line on x, BOTTOM
        // puts the last line's foot at y.
        drawBox(g, text, wrap(text, Integer.MAX_VALUE), x, y, 0, 0, anchor);
    }

    /** Text wrapped to w and aligned inside the box (x, y, w, h). */
    public void drawTextBox(Graphics g, char[] text, int x, int y, int w, int h, int align) {
        drawBox(g, text, wrap(text, w), x, y, w, h, align);
    }

    private void drawBox(Graphics g, char[] text, short[][] lines, int x, int y, int w, int h, int align) {
        // Block height: 3 lines of height 12 with spacing 2 give 3 * 14 - 2 = 40.
        int th = lines.length * (height + spacing) - spacing;
        if ((align & Graphics.VCENTER) != 0) {
            y += (h - th) / 2;
        } else if ((align & Graphics.BOTTOM) != 0) {
            y += h - th;
        }
        drawLines(g, text, lines, x, y, w, align, 0, lines.length);
    }

    /** Lines first .. first + count - 1 of a wrap, the first at top y, each aligned in x .. x + w. */
    public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int w, int align, int first, int count) {
        g.setFont(font);
        g.setColor(color);
        // A count past the last line is cut to the lines there are.
        int last = Math.min(first + count, lines.length);
        for (int n = first; n < last; n++, y += height + spacing) {
            int s = lines[n][0], e = lines[n][1];
            int lx = x;
            if ((align & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
                // Measured as wrap does: glyph widths plus spacing between them.
                int lw = font.charsWidth(text, s, e - s) + (e - s - 1) * spacing;
                lx += (align & Graphics.HCENTER) != 0 ? (w - lw) / 2 : w - lw;
            }
            for (int i = s; i < e; i++) {
                // One char at a time so spacing is added after each glyph.
                g.drawChar(text[i], lx, y, Graphics.TOP | Graphics.LEFT);
                lx += font.charWidth(text[i]) + spacing;
            }
        }
    }
}
