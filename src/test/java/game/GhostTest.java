package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import zm.GameMIDlet;

/**
 * Time trial duels (menu 13 item 86) on circ0. The player's car drives itself down the start
 * straight; a lap is ended by setting its segment count the way updateCars counts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GhostTest {
    /** Three samples (x/10, y/10, heading/100) down the start straight. */
    static final short[] PATH = {8262, 7034, 1843, 6500, 7034, 1843, 5000, 7034, 1843};
    /**
     * Tests run in name order and share one game, so each test starts wherever the one before it
     * left the menus or the race.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        canvas = GameMIDlet.gameCanvas;
    }

    @Test
    public void a_firstRunWithNoStoredGhostBecomesTheGhost() throws Exception {
        RaceEngine e = duel();
        assertNull(canvas.ghostSamples);
        int startX = RaceEngine.vehicles[0].x, startY = RaceEngine.vehicles[0].y;
        e.progress[0] = (short) RaceEngine.track.tileIdCount(); // the next segment line ends the lap
        waitFor("race", () -> RaceEngine.state == 0 && RaceEngine.mode == 1);
        // Either outcome ends the wait: mode 5 for a faster lap, or a message timer for message
        // 113. A wrong outcome then fails the assert that follows instead of timing out.
        waitFor("lap end", () -> RaceEngine.mode == 5 || RaceEngine.messageTimer > 0);
        assertEquals("no stored ghost: the lap counts as faster, not message 113", 5, RaceEngine.mode);
        backToTimeTrial();
        assertTrue(canvas.loadGhost(0));
        assertEquals(RaceEngine.lapTimes[0], canvas.ghostTime);
        checkRun(startX, startY);
    }

    @Test
    public void b_storedGhostIsRacedAndAFasterLapReplacesIt() throws Exception {
        RaceEngine.lapTimes[0] = 90000; // saveGhost stamps slot 0 with the last lap time
        canvas.saveGhost(0, PATH);
        RaceEngine e = duel();
        assertEquals(90000L, canvas.ghostTime);
        assertArrayEquals(PATH, canvas.ghostSamples);
        Car ghost = RaceEngine.vehicles[1];
        assertEquals(2, ghost.kind);
        // Samples are stored divided by 10, so the ghost starts at 8262 * 10 = 82620.
        assertEquals(PATH[0] * 10, ghost.x);
        assertEquals(PATH[1] * 10, ghost.y);
        int startX = RaceEngine.vehicles[0].x, startY = RaceEngine.vehicles[0].y;
        // the ghost moves from sample to sample, one every 100 ticks, and vanishes after the last
        int lastX = ghost.x;
        long end = System.currentTimeMillis() + 30000L;
        // The loop runs until the ghost reaches state 2, which is where it ends after its last
        // sample. Each pass checks that it stays on y = 70340 and only moves toward lower x.
        while (ghost.state != 2) {
            assertTrue("ghost never ran out of samples", System.currentTimeMillis() < end);
            int x = ghost.x;
            assertEquals(PATH[1] * 10, ghost.y);
            // x never grows and never passes the last sample, PATH[6] * 10 = 50000.
            assertTrue("ghost left its path at x=" + x, x <= lastX && x >= PATH[6] * 10);
            lastX = x;
            Thread.sleep(5);
        }
        // The ghost must have got within 1000 of the last sample, below x = 51000.
        assertTrue("ghost passed sample 1 and neared sample 2", lastX < PATH[6] * 10 + 1000);
        assertEquals("the race goes on without the ghost", 1, RaceEngine.mode);
        TextLog shown = new TextLog(GameCanvas.digitFont);
        // The logger replaces the shared digit font and is never put back, so later tests draw
        // through it too.
        GameCanvas.digitFont = shown;
        e.progress[0] = (short) (RaceEngine.track.tileIdCount() + 1); // lap over
        waitFor("faster finish", () -> RaceEngine.mode == 5);
        int lap = RaceEngine.lapTimes[0];
        // Example: a 61234 ms lap against the 90000 ms ghost gives "01:01:23", then "-00:28:76".
        String times = clock(lap) + "\n\n-" + clock(90000 - lap); // the lap, and how much faster than the ghost
        waitFor("the lap's times", () -> shown.texts.contains(times));
        backToTimeTrial();
        assertTrue(canvas.loadGhost(0));
        assertEquals(RaceEngine.lapTimes[0], canvas.ghostTime);
        assertTrue(canvas.ghostTime < 90000L);
        checkRun(startX, startY);
    }

    @Test
    public void c_slowerLapRestartsTheRound() throws Exception {
        RaceEngine.lapTimes[0] = 1000;
        canvas.saveGhost(0, PATH);
        RaceEngine e = duel();
        e.progress[0] = (short) RaceEngine.track.tileIdCount();
        waitFor("lap end", () -> RaceEngine.mode == 5 || RaceEngine.messageTimer > 0);
        // Gives the restart after message 113 time to finish before its state is read.
        Thread.sleep(100);
        assertEquals(113, e.titleIndex);
        assertTrue(e.bestTime > 1000);
        assertEquals(0, RaceEngine.mode);
        assertEquals(0, RaceEngine.lapTimes[0]);
        assertEquals(0, e.progress[0]);
        assertEquals(0, e.replayCount);
        assertEquals(0, RaceEngine.vehicles[1].state);
        assertEquals(PATH[0] * 10, RaceEngine.vehicles[1].x);
        // The record holds a length-prefixed string first, then the ghost's time as a long.
        DataInputStream in = GameMIDlet.readRecordStream("ghost0");
        GameMIDlet.readPrefixedString(in);
        assertEquals("the stored ghost stays", 1000L, in.readLong());
    }

    @Test
    public void d_aCarOnNoTrackTileKeepsRacing() throws Exception {
        RaceEngine e = duel();
        waitFor("race", () -> RaceEngine.state == 0 && RaceEngine.mode == 1);
        TrackMap t = RaceEngine.track;
        int cell = 0;
        while (t.indexOfTileId(cell) != -1) cell++;
        int segment = e.segments[0], progress = e.progress[0];
        // A cell number turns into column cell % width and row cell / width, at 33100 units per
        // cell. Example: width 10, cell 23 gives (99300, 66200).
        RaceEngine.vehicles[0].setPosition(cell % t.width * 33100, cell / t.width * 33100);
        Thread.sleep(200);
        int lap = RaceEngine.lapTimes[0];
        Thread.sleep(500);
        // The lap time still growing shows the race loop keeps running. Segment and progress stay
        // unchanged while the car is off the track.
        assertTrue("the race stopped", RaceEngine.lapTimes[0] > lap);
        assertEquals(segment, e.segments[0]);
        assertEquals(progress, e.progress[0]);
    }

    /** Minutes, seconds and hundredths, as the race shows a time. */
    private static String clock(int ms) {
        // Example: 61234 ms gives "01:01:23".
        return String.format("%02d:%02d:%02d", ms / 60000, ms / 1000 % 60, ms % 1000 / 10);
    }

    /** Notes each text drawn in a box, and draws it with the font it stands in for. */
    static final class TextLog extends Font3 {
        final Font3 font;
        final List<String> texts = new Vector<String>();

        TextLog(Font3 font) {
            this.font = font;
            height = font.height;
            spacing = font.spacing;
        }

        public short[][] wrap(char[] text, int width) {
            return font.wrap(text, width);
        }

        public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int w, int align, int first, int count) {
            font.drawLines(g, text, lines, x, y, w, align, first, count);
        }

        public void drawTextBox(Graphics g, char[] text, int x, int y, int w, int h, int align) {
            texts.add(new String(text));
            super.drawTextBox(g, text, x, y, w, h, align);
        }
    }

    /** The saved run: a sample every 100 ticks (2 s) from the start, plus one at the finish. */
    private static void checkRun(int startX, int startY) {
        short[] s = canvas.ghostSamples;
        // Each sample is three shorts: x, y and heading.
        assertEquals(0, s.length % 3);
        assertEquals(startX / 10, s[0]);
        assertEquals(startY / 10, s[1]);
        // At most one sample per 2000 ms, plus two more. Example: a 5000 ms lap allows 5000 / 2000
        // + 2 = 4 samples.
        assertTrue(s.length / 3 + " samples for " + canvas.ghostTime + " ms",
                s.length / 3 <= canvas.ghostTime / 2000 + 2);
    }

    /** From the main menu, menu 13 or a running duel, to a duel on item 86 at its countdown. */
    private static RaceEngine duel() throws Exception {
        // State 0 means a race is running. The left soft key pauses it, and five DOWN presses
        // reach the quit item.
        if (RaceEngine.state == 0) { // still racing: pause, then quit race (menu 8, item 23)
            waitFor("race", () -> RaceEngine.state == 0 && RaceEngine.mode == 1);
            Game.press(Game.SOFT_LEFT);
            for (int i = 0; i < 5; i++) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
            waitFor("main menu", () -> RaceEngine.state == 1 && menu() == RaceScreen.rootIndex);
        }
        if (GameMIDlet.gameModel.menuId == RaceScreen.rootIndex) {
            Game.press(Game.DOWN);
            Game.press(Game.FIRE); // item 28 asks whether to fetch ghosts first
            answerNo();
        }
        // A null hud means no question panel is still open.
        waitFor("menu 13", () -> RaceEngine.state == 1 && menu() == 13 && canvas.hud == null);
        Game.press(Game.FIRE);
        waitFor("countdown", () -> RaceEngine.state == 0 && RaceEngine.mode == 3 && RaceEngine.vehicles != null);
        // Two cars: the player and the ghost.
        assertEquals(2, RaceEngine.vehicles.length);
        return GameMIDlet.ticker;
    }

    /** After a faster lap: no to sending the ghost, no to fetching ghosts, then menu 13. */
    private static void backToTimeTrial() throws Exception {
        answerNo();
        answerNo();
        waitFor("menu 13", () -> RaceEngine.state == 1 && menu() == 13 && canvas.hud == null);
    }

    private static void answerNo() throws Exception {
        waitFor("question", () -> canvas.hud != null);
        // The panel is kept so that the wait ends only when this panel is closed or replaced, not
        // while the same one stays up.
        final Object panel = canvas.hud;
        Game.press(Game.SOFT_RIGHT);
        waitFor("answer", () -> canvas.hud != panel);
    }

    private static int menu() {
        return GameMIDlet.gameModel.menuId;
    }

    private static void waitFor(String what, BooleanSupplier cond) throws Exception {
        try {
            Game.waitFor(() -> Boolean.valueOf(cond.getAsBoolean()));
        } catch (AssertionError ex) {
            throw new AssertionError("timed out waiting for " + what + " (state " + RaceEngine.state + ", mode "
                    + RaceEngine.mode + ", message " + GameMIDlet.ticker.titleIndex + ")");
        }
    }
}
