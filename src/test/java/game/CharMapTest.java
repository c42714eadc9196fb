package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharMapTest {
    /**
     * '#' and '*' groups hold only their own key, so those keys type themselves.
     */
    private final CharMap map = new CharMap(" 0^.-\u00bf?\u00a1!\\:;/()1^ABC\u00c1\u00c42^DEF\u00c9\u00cb3^GHI\u00cd\u00cf4^JKL5^MNO\u00d1\u00d3\u00d66^PQRS7^TUV\u00da\u00dc8^WXYZ9^#^*");

    private void assertNext(char key, int action) {
        assertEquals(key, map.nextKey());
        assertEquals(action, map.keyAction);
    }

    private void tap(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            map.pressKey(keyCode);
            map.releaseKey(keyCode);
        }
    }

    @Test
    public void keyCodesBecomeKeyChars() {
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, 48, 53, 57};
        String chars = "\005\006\003\004\002\000\001059";
        for (int i = 0; i < codes.length; i++) {
            map.pressKey(codes[i]);
        }
        // The release is queued after the ten presses.
        map.releaseKey(-3);
        for (int i = 0; i < codes.length; i++) {
            assertNext(chars.charAt(i), 0);
        }
        assertNext('\003', 1);
        map.nextKey();
        assertEquals(-100, map.keyAction);
    }

    @Test
    public void captureTypesMultiTapIntoBuffer() throws InterruptedException {
        map.setCapture(true);
        tap(50, 2);          // B
        tap(51, 1);          // D: another key keeps the B
        tap(50, 6);          // A, B, C, Á, Ä, 2: the 2 key's letters end on its digit
        tap(48, 1);          // space
        tap(55, 4);          // S
        // 1100 ms is past TAP_TIME, 1000 ms.
        Thread.sleep(1100);
        tap(55, 1);          // P: after the pause the same key starts a new letter
        assertEquals("BD2 SP", map.buffer.toString());
        map.pressKey(-5);    // fire is still queued for the panel
        assertEquals("BD2 SP", map.buffer.toString());
        assertNext('\002', 0);
        map.nextKey();
        assertEquals(-100, map.keyAction);
        map.setCapture(false);
        // With capture off a digit queues press and release and leaves buffer alone.
        tap(50, 1);
        assertEquals("BD2 SP", map.buffer.toString());
        assertNext('2', 0);
        assertNext('2', 1);
    }
}
