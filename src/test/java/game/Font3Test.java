/*
 * Sets up a headless MicroEmulator device so that MIDP fonts can measure text. It then loads a
 * monospace Font3 with spacing 0 and checks where wrap breaks lines. Widths are given in multiples
 * of cw, the width of one char, and each line is shown as its bracketed substring.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class Font3Test {
    private static Font3 font;
    private static int cw;

    /** MIDP fonts measure through MicroEmulator's device, so a headless one is set up. */
    @BeforeClass
    public static void device() throws Exception {
        final FontManager fonts = new J2SEFontManager();
        final InputMethod input = new J2SEInputMethod();
        // A one-slot array lets the anonymous context return the display, which can only be built
        // after the context exists.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return Font3Test.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        DeviceFactory.setDevice(DeviceImpl.create(context, Font3Test.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // monospace, plain, medium, spacing 0, white
        font = Font3.load(new byte[] {32, 0, 0, 0, 0, -1, -1, -1});
        // Same face, style and size as the loaded bytes; the face is monospace, so every char is
        // cw wide.
        cw = Font.getFont(32, 0, 0).charWidth('a');
    }

    private static String lines(String text, int width) {
        short[][] l = font.wrap(text.toCharArray(), width);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < l.length; i++) {
            b.append('[').append(text.substring(l[i][0], l[i][1])).append(']');
        }
        return b.toString();
    }

    @Test
    public void wordsBreakAtTheWidth() {
        // Seven chars fill exactly 7 * cw and still fit, since a break needs a strictly wider
        // line. One pixel less overflows at the second 'b', so the break falls back to the space
        // at index 3.
        assertEquals("[aaa bbb][ccc]", lines("aaa bbb ccc", 7 * cw));
        assertEquals("[aaa][bbb][ccc]", lines("aaa bbb ccc", 7 * cw - 1));
    }

    @Test
    public void newlineForcesABreak() {
        // The second '\n' starts a line that ends at once, giving an empty line.
        assertEquals("[ab][][cd]", lines("ab\n\ncd", 100 * cw));
    }

    @Test
    public void aLongWordIsCut() {
        assertEquals("[abc][def][gh]", lines("abcdefgh", 3 * cw));
        // The space after "x" ends the first line. The overflow at 'e' has no space to fall back
        // on, so "abcd" is cut mid-word and the space belongs to neither line.
        assertEquals("[x][abcd][ef]", lines("x abcdef", 4 * cw));
    }

}
