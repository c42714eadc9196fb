package game;

import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import zm.GameMIDlet;

/** Runs the MIDlet in MicroEmulator's headless mode, on this class loader, and plays keys into it. */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the game from racer.jad and answers the sound question, leaving it on the main menu. */
    public static void start() throws Exception {
        // The system class loader option puts the MIDlet on the tests' own classes, so static
        // fields such as RaceEngine.state and GameMIDlet.gameModel can be read directly.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "racer.jad", "zm.GameMIDlet"});
        waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(RaceEngine.state == 1 && GameMIDlet.gameModel != null && GameMIDlet.gameModel.menuId == 2);
            }
        });
        // Menu 2 is the sound question. StartTest expects sound to stay enabled after this answer.
        press(DOWN);
        press(FIRE);
        waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(GameMIDlet.gameModel.menuId == RaceScreen.rootIndex);
            }
        });
    }

    /** Presses and releases a key, then gives the game loop time to take it. */
    public static void press(int keyCode) throws InterruptedException {
        GameMIDlet.gameCanvas.keyPressed(keyCode);
        Thread.sleep(60);
        GameMIDlet.gameCanvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /**
     * Polls every 50 ms for up to 30 s. The condition must return a Boolean. A timeout throws
     * AssertionError, which GhostTest.waitFor catches and adds the game state to.
     */
    public static void waitFor(Callable condition) throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        while (!((Boolean) condition.call()).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
