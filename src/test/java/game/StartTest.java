/*
 * Launches the game while a second thread waits for the MIDlet instance and calls pauseApp if the
 * canvas does not exist yet, then checks that the main menu is reached with sound on. The test
 * depends on the pause landing before the canvas is made.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zm.GameMIDlet;

public class StartTest {
    @Test
    public void launchReachesTheMainMenuAndAPauseWhileLoadingIsHarmless() throws Exception {
        // A one-element array lets the thread report back. It keeps its first text if the canvas
        // already existed, which fails the assert.
        final String[] paused = {"not paused while loading"};
        Thread system = new Thread() { // the device pauses the MIDlet before its screen exists
            public void run() {
                try {
                    while (GameMIDlet.instance == null) Thread.sleep(1);
                    if (GameMIDlet.gameCanvas == null) {
                        GameMIDlet.instance.pauseApp();
                        paused[0] = "paused";
                    }
                } catch (Throwable t) {
                    // Any Throwable from pauseApp is stored as text, so the assert shows it.
                    paused[0] = t.toString();
                }
            }
        };
        system.start();
        Game.start();
        system.join();
        assertEquals("paused", paused[0]);
        assertEquals(1, RaceEngine.state);
        assertEquals(0, RaceEngine.subMode);
        assertEquals(RaceScreen.menuTable[RaceScreen.rootIndex], GameMIDlet.gameModel.items);
        // Game.start answers the sound question, and this checks that the answer leaves sound
        // enabled.
        assertEquals(true, GameMIDlet.soundEnabled);
    }
}
