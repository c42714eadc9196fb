/*
 * Drives the game's online jobs end to end: the game starts headless, an HTTP server wrapping
 * GameServer is bound to a loopback port and the game's URLs are pointed at it, and a daemon
 * thread records each new panel text so a test can wait for the nth showing of a message. The
 * tests run in name order and build on each other. Test a signs in as DAN and uploads, b then
 * finds that name taken, c stops the server, and d starts a fresh one on a new port. The type of
 * each request is read from the first byte of its body and collected in arrival order.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import server.GameServer;
import zm.GameMIDlet;

/** The online jobs through the game's menus and GameCanvas's calls, against the server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * Replaced when test d calls serve again after test c has stopped the first server.
     */
    static HttpServer http;
    static final List<Integer> types = new Vector<Integer>(); // request types the server got
    static final List<String> seen = new Vector<String>(); // texts of the panels shown
    static final GameCanvas canvas() { return GameMIDlet.gameCanvas; }

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        Game.start();
        serve();
        // Polls ListPanel.text every 5 ms and adds it to seen only when the array reference
        // differs from the last one added while a hud is showing. Text that appears with no hud is
        // not counted, and last is left alone, so it is still added once a hud shows. A panel that
        // appears and changes within one poll can be missed.
        Thread watcher = new Thread() {
            public void run() {
                for (char[] last = null; ; ) {
                    char[] t = ListPanel.text;
                    if (t != last && GameMIDlet.gameCanvas.hud != null) seen.add(new String(last = t));
                    try { Thread.sleep(5); } catch (InterruptedException e) { return; }
                }
            }
        };
        // Made a daemon because the loop never ends by itself and must not keep the JVM alive
        // after the tests finish.
        watcher.setDaemon(true);
        watcher.start();
    }

    /** The stand-in, wrapped to note the type of each request, on a free port (the JAD's may be taken) the game is pointed at. */
    static void serve() throws Exception {
        final GameServer server = new GameServer();
        // Port 0 lets the system pick any free port, and a backlog of 0 means the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/pg/miext", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The whole body is read first so its first byte can be inspected and the same
                // bytes replayed to the handler.
                for (int b; (b = in.read()) >= 0; ) body.write(b);
                types.add(Integer.valueOf(body.toByteArray()[0]));
                // Swaps the consumed request stream for a copy, so GameServer.handle reads the
                // full body. Passing null leaves the response stream unchanged.
                ex.setStreams(new ByteArrayInputStream(body.toByteArray()), null);
                server.handle(ex);
            }
        });
        http.start();
        // pgUrl is set before buildUrl is called for the two service URLs, which test d expects to
        // contain this host and port.
        GameMIDlet.pgUrl = "127.0.0.1:" + http.getAddress().getPort();
        GameMIDlet.miextUrl = GameMIDlet.buildUrl(0);
        GameMIDlet.gwUrl = GameMIDlet.buildUrl(1);
    }

    /** Moves the menu selection to the item and selects it. */
    static void choose(int item) throws Exception {
        // Finds the item's position in menu.items, where an item not in the menu ends in
        // ArrayIndexOutOfBoundsException. The selection is then moved one key press at a time,
        // re-reading selected after each press, until it matches.
        RaceScreen menu = GameMIDlet.gameModel;
        int at = 0;
        while (menu.items[at] != item) at++;
        while (menu.selected != at) Game.press(menu.selected < at ? Game.DOWN : Game.UP);
        Game.press(Game.FIRE);
    }

    /** Waits for a panel whose text starts with the given one, then lets it take keys. */
    static void panel(final char[] text, final int count) throws Exception {
        // Counts the entries in seen that start with the text and requires at least count of them,
        // plus a hud showing that text now. A prompt already shown in an earlier step is therefore
        // not taken for this one; test b waits with count 2 for the sign-in panel that test a
        // showed once.
        Game.waitFor(new Callable() {
            public Object call() {
                int n = 0;
                for (int i = 0; i < seen.size(); i++) if (((String) seen.get(i)).startsWith(new String(text))) n++;
                return Boolean.valueOf(n >= count && canvas().hud != null && new String(ListPanel.text).startsWith(new String(text)));
            }
        });
        Thread.sleep(300);
    }

    /**
     * Each value is sent as a key code, with characters standing for the keypad digits, and FIRE
     * confirms the entry.
     */
    static void type(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) Game.press(keys[i]);
        Game.press(Game.FIRE);
    }

    /**
     * A negative menuId accepts any menu, so only the state is checked.
     */
    static void waitState(final int state, final int menuId) throws Exception {
        Game.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(RaceEngine.state == state && (menuId < 0 || GameMIDlet.gameModel.menuId == menuId));
            }
        });
    }

    @Test
    public void a_signInUploadRecordsAndGhosts() throws Exception {
        // This score becomes the uploaded record, checked below as records[0][0].time and
        // bestTime.
        GameCanvas.score = 450;
        choose(2);
        choose(101);
        panel(GameMIDlet.highScores[2], 1);
        Game.press(Game.FIRE);
        panel(GameMIDlet.highScores[5], 1);
        type(new int[] {'3', '2', '6', '6'}); // D, A, M-N
        panel(GameMIDlet.langText[84], 2); // after the upload's own notice, car 7's message
        Game.press(Game.FIRE);
        waitState(5, -1);
        // types.toString() begins "[3, 2, 0", so characters 1 to 7 are the first three request
        // types in arrival order.
        assertEquals("3, 2, 0", types.toString().substring(1, 8));
        assertEquals("DAN", GameMIDlet.userName);
        // The name is cleared and reloaded, so the assert shows it was stored, not just held in
        // memory.
        GameMIDlet.userName = "";
        GameMIDlet.loadUserData();
        assertEquals("DAN", GameMIDlet.userName);
        assertEquals("DAN", GameCanvas.records[0][0].name);
        assertEquals(450, GameCanvas.records[0][0].time);
        assertEquals(5, GameCanvas.records.length);
        assertEquals(450, GameCanvas.bestTime);
        assertTrue(RaceScreen.unlocked[6]);
        Game.press(Game.FIRE);
        waitState(1, RaceScreen.rootIndex);

        // The samples are sent with lapTimes[0], 61000, as the run's time, then read back through
        // loadGhost(1) together with the name DAN.
        short[] run = {3, 1, 4, 1, 5, 9, 2, 6};
        RaceEngine.lapTimes[0] = 61000;
        assertTrue(canvas().sendGhost(run));
        assertTrue(canvas().requestTop());
        assertEquals("DAN", canvas().updateName);
        assertEquals(61000L, canvas().updateTime);
        assertTrue(canvas().requestCheck((byte) 0));
        // Cleared so the array compared below can only have come from loadGhost.
        canvas().ghostSamples = null;
        assertTrue(canvas().loadGhost(1));
        assertArrayEquals(run, canvas().ghostSamples);
        assertEquals(61000L, canvas().ghostTime);
        assertEquals("DAN", canvas().ghostName);
    }

    @Test
    public void aa_emptyRecordsLeaveNoBestTime() throws Exception {
        // readRecords is private and is reached by reflection. Parsing five zero bytes yields an
        // empty first table and a best time of 0.
        Method read = GameCanvas.class.getDeclaredMethod("readRecords", ByteArrayInputStream.class);
        read.setAccessible(true);
        assertEquals(Boolean.TRUE, read.invoke(canvas(), new ByteArrayInputStream(new byte[5]))); // five empty tabs
        assertEquals(0, GameCanvas.records[0].length);
        assertEquals(0, GameCanvas.bestTime);
    }

    @Test
    public void b_takenThenInvalidNameShowTheirMessages() throws Exception {
        // The saved id is restored in finally, and userName is reset to DAN, the state test a
        // left, so later tests see the same phone and name.
        String zed = GameMIDlet.zedId;
        GameMIDlet.zedId = "0020A0B0C0D"; // another phone
        try {
            GameMIDlet.userName = "";
            choose(2);
            choose(101);
            panel(GameMIDlet.highScores[2], 2);
            Game.press(Game.FIRE);
            panel(GameMIDlet.highScores[5], 2);
            // The same keys as in test a, sent under a different id, ask for a name the server
            // already holds.
            type(new int[] {'3', '2', '6', '6'});
            panel(GameMIDlet.highScores[10], 1); // taken
            Game.press(Game.FIRE);
            panel(GameMIDlet.highScores[5], 3);
            type(new int[] {'9', '9'}); // X
            panel(GameMIDlet.highScores[12], 1); // not valid
            Game.press(Game.FIRE);
            waitState(1, RaceScreen.rootIndex);
            assertEquals("", GameMIDlet.userName);
        } finally {
            GameMIDlet.zedId = zed;
            GameMIDlet.userName = "DAN";
        }
    }

    @Test
    public void c_serverDownAsksToRetryAndTheGameGoesOn() throws Exception {
        // stop(0) closes the server at once, so the game's next request fails.
        http.stop(0);
        choose(28);
        panel(GameMIDlet.langText[89], 1);
        Game.press(Game.FIRE);
        panel(GameMIDlet.highScores[7], 1);
        Game.press(Game.FIRE); // retry
        // A second showing of the retry panel means the retry was sent and failed again;
        // SOFT_RIGHT then declines it.
        panel(GameMIDlet.highScores[7], 2);
        Game.press(Game.SOFT_RIGHT);
        waitState(1, 13);
        Game.press(Game.SOFT_RIGHT);
        waitState(1, RaceScreen.rootIndex);
    }

    @Test
    public void d_moreGamesHandsTheLinkToTheDeviceSendsTheCountsAndQuits() throws Exception {
        // serve replaces http and repoints the game's URLs at the new port. types is cleared so
        // only this test's requests are counted.
        serve();
        types.clear();
        final String[] url = new String[1];
        // Keeps any emulator message whose text holds "?dat=" past its start, which is taken as
        // the link handed to the device.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("?dat=") > 0) url[0] = text;
            }
        });
        GameCanvas.raceTime = 5000L; // play time a race would have counted
        choose(4);
        panel(GameMIDlet.highScores[16], 1);
        Game.press(Game.FIRE);
        // Waits for three things together: the link was seen, a request of type 7 reached the
        // server, and no MIDlet is current any more.
        Game.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(url[0] != null && types.contains(Integer.valueOf(7)) && MIDletBridge.getCurrentMIDlet() == null);
            }
        });
        String gw = "http://" + GameMIDlet.pgUrl + "/pg/gw?dat=";
        assertTrue(url[0], url[0].indexOf(gw) >= 0);
        String dat = url[0].substring(url[0].indexOf(gw) + gw.length());
        byte[] sealed = new byte[dat.length() / 2];
        // Each pair of hex digits is parsed in base 16 and cast to a byte, so "e9" parses as 233
        // and becomes -23.
        for (int i = 0; i < sealed.length; i++) sealed[i] = (byte) Integer.parseInt(dat.substring(2 * i, 2 * i + 2), 16);
        // Only the first twelve decrypted bytes are compared; any bytes after them are not
        // checked.
        byte[] plain = GameMIDlet.decryptBytes(sealed);
        byte[] expected = {0, 1, 0x0A, 0x0B, 0x0C, 0x0D, 86, 1, 0, 0, 3, (byte) 0xE9};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], plain[i]);
    }
}
