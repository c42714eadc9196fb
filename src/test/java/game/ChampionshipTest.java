/*
 * Drives one championship race through the canvas's key events. It presses fire from the start
 * through the cup list, car and tuning to the track preview, and records lane 0 of a lap there.
 * Car 0 is then steered with left and right presses until the race mode ends or 150 seconds pass.
 * The test checks that every car moved and all eight finished, and that the standings match the
 * results order and car points. It ends by checking that the next preview carries a prize of 100
 * per point.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import zm.GameMIDlet;

public class ChampionshipTest {
    private static void waitForScreen(final int state, final int subMode) throws Exception {
        Game.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(RaceEngine.state == state && RaceEngine.subMode == subMode);
            }
        });
    }

    /** Lane 0 of one lap from the player's grid place, walked the way the rivals walk it. */
    private static int[] lap(TrackMap t) {
        // moveAlongTrack advances r from the first tile; r[0] is its current tile and r[4], r[5]
        // the point reached, kept in path as x, y pairs.
        int[] r = {t.tileIds[0], 1, 0, 2, 0, 0};
        int[] path = new int[2000];
        int n = 0;
        boolean left = false;
        // Without left the loop would stop at once, since the walk starts on tileIds[0]; it ends
        // on returning there, or when path holds 1000 points.
        while (n < path.length && !(left && r[0] == t.tileIds[0])) {
            t.moveAlongTrack(r);
            path[n++] = r[4];
            path[n++] = r[5];
            left |= r[0] != t.tileIds[0];
        }
        int[] out = new int[n];
        System.arraycopy(path, 0, out, 0, n);
        return out;
    }

    @Test
    public void aCupRaceIsDrivenToTheFinishAndScored() throws Exception {
        Game.start();
        Game.press(Game.FIRE); // Championship: with no saved game the cup list opens
        assertEquals(12, GameMIDlet.gameModel.menuId);
        Game.press(Game.FIRE); // first cup: the cars on the arc
        Game.press(Game.FIRE); // car 0: tuning
        Game.press(Game.FIRE); // track preview
        waitForScreen(1, 3);
        int[] path = lap(RaceEngine.track);
        Game.press(Game.FIRE); // the race
        Game.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(RaceEngine.state == 0 && RaceEngine.mode == 1);
            }
        });
        RaceEngine race = GameMIDlet.ticker;
        // The highest progress each car showed during the race, checked afterwards to prove every
        // car left the grid.
        int[] most = new int[8];
        int held = 0, k = 0, n = path.length;
        long end = System.currentTimeMillis() + 150000L;
        // the player steers with the arrow keys toward the lane point 9000 units ahead
        while (RaceEngine.mode == 1 && System.currentTimeMillis() < end) {
            for (int i = 0; i < 8; i++) {
                most[i] = Math.max(most[i], race.progress[i]);
            }
            Car car = RaceEngine.vehicles[0];
            // k moves in x, y steps to the first lane point at least 9000 away; taking it modulo n
            // lets laps after the first reuse the lane.
            while (dist(path[k % n] - car.x, path[(k + 1) % n] - car.y) < 9000) {
                k += 2;
            }
            double turn = Math.atan2(path[(k + 1) % n] - car.y, path[k % n] - car.x) - car.steerHeading - Math.PI;
            // atan2 of sin and cos wraps the angle into -π..π; for example 3π/2 becomes -π/2.
            turn = Math.atan2(Math.sin(turn), Math.cos(turn));
            // 0.08 rad is a dead band: a smaller error holds no key, a positive one turns left.
            int key = turn > 0.08 ? Game.LEFT : turn < -0.08 ? Game.RIGHT : 0;
            // Only a change is sent, so a key stays held between ticks and the old key is released
            // before the new one is pressed.
            if (key != held) {
                if (held != 0) {
                    GameMIDlet.gameCanvas.keyReleased(held);
                }
                if (key != 0) {
                    GameMIDlet.gameCanvas.keyPressed(key);
                }
                held = key;
            }
            Thread.sleep(20);
        }
        if (held != 0) {
            GameMIDlet.gameCanvas.keyReleased(held);
        }
        // Progress counts tiles, so a full race is lapCount times the track's tiles; finishers
        // read one more.
        int laps = RaceEngine.lapCount * RaceEngine.track.tileIdCount();
        for (int i = 0; i < 8; i++) {
            assertTrue("car " + i + " left the grid", most[i] > 0);
        }
        waitForScreen(1, 1); // the results
        assertEquals(8, RaceScreen.finishCount);
        // A copy, because the standings below are compared against the results order as it was.
        byte[] order = (byte[]) RaceScreen.rankOrder.clone();
        assertEquals("the first car home drove every lap", laps + 1, race.progress[order[0]]);
        assertEquals("the player drove every lap", laps + 1, race.progress[0]);
        int place = 0;
        while (order[place] != 0) {
            place++;
        }
        Game.press(Game.FIRE); // the standings
        assertEquals(5, RaceEngine.subMode);
        for (int i = 0; i < 8; i++) {
            assertEquals(RaceScreen.scores[i], RaceEngine.carPoints[order[i]]);
            assertEquals(order[i], RaceScreen.rankOrder[i]);
        }
        // position is 1-based, while place indexes rankOrder.
        assertEquals(place + 1, race.position);
        Game.press(Game.FIRE); // the next track's preview, with the prize
        waitForScreen(1, 3);
        assertEquals(1, RaceScreen.trackIndex);
        // For example, a standings score of 10 for the player gives 1000 money.
        assertEquals(RaceScreen.scores[place] * 100, RaceScreen.money);
    }

    private static double dist(int dx, int dy) {
        return Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}
