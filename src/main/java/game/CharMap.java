package game;

import java.util.Vector;

/**
 * Key input. The canvas's key codes become the key chars the game handles ('0'..'9'; '\0' left
 * soft key and '\2' fire = select; '\1' right soft key = back; '\3' left, '\4' right, '\5' up,
 * '\6' down), queued with their action (0 press, 1 release) and read one per tick by nextKey();
 * the reader sets keyAction to -100 once it has handled the event.
 * In capture mode the keys of the multi-tap table type into buffer instead: the table's groups are
 * separated by '^' and each ends with the char of its key, so " 0" is key 0 and "ABC...2" key 2.
 * Pressing the same key again within TAP_TIME cycles the last letter; another key or the timeout
 * keeps it.
 */
public final class CharMap {
    /**
     * A repeat press of the same key within this many ms cycles the last letter; a later press
     * starts a new one.
     */
    private static final long TAP_TIME = 1000L;
    /** Key chars of the key codes -1..-7: up, down, left, right, fire, left soft, right soft. */
    private static final String SPECIAL = "\005\006\003\004\002\000\001";

    public StringBuffer buffer = new StringBuffer();
    public int keyAction = -100;

    private final char[][] taps;
    /**
     * Ring queue of 16 events; keys and actions share an index, from head for count entries.
     */
    private final char[] keys = new char[16];
    private final byte[] actions = new byte[16];
    private int head, count;
    private boolean capture;
    private int tapKey = -1, tapIndex;
    private long tapTime;

    public CharMap(String table) {
        Vector groups = new Vector();
        int start = 0, end;
        // Splits at every '^'; the text after the last '^' becomes the final group, so a table
        // with no '^' makes one group.
        while ((end = table.indexOf('^', start)) >= 0) {
            groups.addElement(table.substring(start, end));
            start = end + 1;
        }
        groups.addElement(table.substring(start));
        taps = new char[groups.size()][];
        for (int i = 0; i < taps.length; i++) {
            taps[i] = ((String) groups.elementAt(i)).toCharArray();
        }
    }

    /** The key char of a key code, or -1 for a key the game does not know. */
    private static int toKey(int keyCode) {
        // Codes -1..-7 index SPECIAL, e.g. -5 gives index 4, '\002' (fire); codes below -7 fall
        // through to -1.
        if (keyCode < 0 && keyCode >= -SPECIAL.length()) {
            return SPECIAL.charAt(-keyCode - 1);
        }
        // Positive codes are taken as their char, so 48 is '0'; code 0 is unknown.
        return keyCode > 0 ? keyCode : -1;
    }

    private char[] tapGroup(int key) {
        for (int i = 0; i < taps.length; i++) {
            // A group's last char is the key that owns it, e.g. "ABC...2" belongs to '2'.
            if (taps[i][taps[i].length - 1] == key) {
                return taps[i];
            }
        }
        return null;
    }

    public synchronized void pressKey(int keyCode) {
        int key = toKey(keyCode);
        if (key < 0) {
            return;
        }
        if (capture) {
            char[] group = tapGroup(key);
            long now = System.currentTimeMillis();
            int len = buffer.length();
            if (group != null) {
                // Cycles only for the same key, inside TAP_TIME, and with a char in buffer to
                // replace; an emptied buffer makes the tap append again.
                if (key == tapKey && now - tapTime < TAP_TIME && len > 0) {
                    // Wraps to the group's first char, so a third tap on " 0" gives ' ' again.
                    tapIndex = (tapIndex + 1) % group.length;
                    buffer.setCharAt(len - 1, group[tapIndex]);
                } else {
                    tapIndex = 0;
                    buffer.append(group[0]);
                }
                tapKey = key;
                tapTime = now;
                return;
            }
            // A key with no group ends the letter being tapped, then is queued like any key.
            tapKey = -1;
        }
        add(key, 0);
    }

    public synchronized void releaseKey(int keyCode) {
        int key = toKey(keyCode);
        // A tap key's release is not queued in capture, just as its press was not.
        if (key >= 0 && !(capture && tapGroup(key) != null)) {
            add(key, 1);
        }
    }

    private void add(int key, int action) {
        // A full queue drops the new event.
        if (count < keys.length) {
            // Slot after the last queued one, wrapping: head 14 with count 3 writes slot 1.
            int i = (head + count++) % keys.length;
            keys[i] = (char) key;
            actions[i] = (byte) action;
        }
    }

    /** Takes the oldest queued key; keyAction tells its action, or -100 when none is queued. */
    public synchronized char nextKey() {
        // The 0 returned here equals '\0', the left soft key, so callers tell them apart by
        // keyAction -100.
        if (count == 0) {
            keyAction = -100;
            return 0;
        }
        char key = keys[head];
        keyAction = actions[head];
        head = (head + 1) % keys.length;
        count--;
        return key;
    }

    /** Drops every queued key and the letter being tapped. */
    public synchronized void reset() {
        // Leaves buffer as it is.
        count = 0;
        keyAction = -100;
        tapKey = -1;
    }

    public synchronized void setCapture(boolean on) {
        capture = on;
        tapKey = -1;
    }
}
