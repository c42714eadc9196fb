/*
 * Checks championship rules by setting the game's static state directly and calling its handlers,
 * the private ones through reflection, while the headless game waits at its main menu. Every test
 * shares the same statics. The After step therefore shows the main menu again and clears debug
 * mode before the next test. Name order puts wrongWay last, and it is the only test that drives a
 * real race through key presses.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import zm.GameMIDlet;

/** The championship's rules, on the game left at its main menu; the race test runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @After
    public void backToTheMenu() {
        // Clearing debugMode undoes the key sequence that ends the race test.
        GameMIDlet.gameModel.showMainMenu();
        GameMIDlet.debugMode = false;
    }

    /**
     * Sets the circuit, cup, track and the race position, then invokes the private static
     * advanceCircuit with a null receiver and returns its int result.
     */
    private static int advance(int circuit, int cup, int track, int position) throws Exception {
        RaceScreen.circuitIndex = circuit;
        RaceScreen.cupIndex = cup;
        RaceScreen.trackIndex = track;
        GameMIDlet.ticker.position = position;
        Method m = RaceScreen.class.getDeclaredMethod("advanceCircuit");
        m.setAccessible(true);
        return ((Integer) m.invoke(null)).intValue();
    }

    @Test
    public void advanceCircuitOpensTheNextCupOnlyForATopThreeFinishInTheFurthestCup() throws Exception {
        // In the traced cases, track 1 with position 1 returns -1 and moves trackIndex to 2. Track
        // 3 with position 3 returns 0 and moves to circuit 1, track 0. Position 4 returns 1 and
        // leaves circuit 0.
        assertEquals(-1, advance(0, 0, 1, 1));
        assertEquals(2, RaceScreen.trackIndex);
        assertEquals(0, advance(0, 0, 3, 3));
        assertEquals(1, RaceScreen.circuitIndex);
        assertEquals(0, RaceScreen.trackIndex);
        assertEquals(1, advance(0, 0, 3, 4));
        assertEquals(0, RaceScreen.circuitIndex);
        assertEquals(1, advance(1, 0, 5, 1)); // an earlier cup replayed
        assertEquals(1, RaceScreen.circuitIndex);
        assertEquals(1, advance(2, 2, 7, 1)); // no cup after the last
        assertEquals(2, RaceScreen.circuitIndex);
    }

    @Test
    public void aRivalJustPastDueEastIsSeenAhead() throws Exception {
        // The shared vehicles array is swapped for eight test cars and restored in finally, so the
        // menu's cars are unchanged afterwards.
        Car[] cars = RaceEngine.vehicles;
        RaceEngine.vehicles = new Car[8];
        RaceEngine.track.loadTrack(ResourceLoader.getInstance().loadBytes("circ0.ci"));
        try {
            for (int i = 0; i < 8; i++) {
                RaceEngine.vehicles[i] = new Car(null, null, 0, null, null, i, 0);
                // All eight cars are first parked far off, so only the two moved below are near
                // each other.
                RaceEngine.vehicles[i].setPosition(50000000, 50000000);
            }
            RaceEngine.vehicles[0].setPosition(0, 0);
            // An offset of 3000 over 100000 is about 1.7 degrees off the x axis.
            RaceEngine.vehicles[3].setPosition(100000, 3000); // at 1 degree
            Method m = Car.class.getDeclaredMethod("hasNearbyCar", float.class, int.class, int.class);
            m.setAccessible(true);
            // The angle 358 and the rival's bearing near 2 lie on either side of 0, so this holds
            // only if the comparison wraps around 360.
            assertTrue((Boolean) m.invoke(RaceEngine.vehicles[0], 358f, 5, Integer.MAX_VALUE));
            assertEquals(3, RaceEngine.vehicles[0].targetCarIndex);
        } finally {
            RaceEngine.vehicles = cars;
        }
    }

    @Test
    public void pointsFollowTheFinishAndEqualTotalsRankTheHigherCarFirst() {
        // Traced with the points 10 8 6 5 4 3 2 1: car 3 wins and has 10, car 0 comes second for
        // 2+8=10, and car 5 comes third for 7+6=13. The cars after them get 5, 4, 3, 2 and 1. Cars
        // 0 and 3 tie on 10, and car 0 ranks ahead, so the player stands second: position 2,
        // playerPlace 1, score 10.
        int[] before = {2, 0, 0, 0, 0, 7, 0, 0};
        System.arraycopy(before, 0, RaceEngine.carPoints, 0, 8);
        byte[] finish = {3, 0, 5, 1, 2, 4, 6, 7};
        System.arraycopy(finish, 0, RaceScreen.rankOrder, 0, 8);
        RaceEngine.subMode = 1;
        GameMIDlet.gameModel.handleKey('\002');
        assertEquals(5, RaceEngine.subMode);
        int[] totals = {10, 5, 4, 10, 3, 13, 2, 1}; // po.dat: 10 8 6 5 4 3 2 1
        for (int i = 0; i < 8; i++) {
            assertEquals(totals[i], RaceEngine.carPoints[i]);
        }
        byte[] standings = {5, 0, 3, 1, 2, 4, 6, 7};
        for (int i = 0; i < 8; i++) {
            assertEquals(standings[i], RaceScreen.rankOrder[i]);
        }
        assertEquals(2, GameMIDlet.ticker.position);
        assertEquals(1, RaceScreen.playerPlace);
        assertEquals(10, GameCanvas.score);
    }

    @Test
    public void savedGameLoadsBackAndContinueResumesItsTrack() {
        // Distinct values are saved, zeroed, and then must come back through Continue (action 14).
        // stateFlag is also saved true and expected true again after loading.
        RaceScreen.money = 1234;
        RaceScreen.selectedCar = 2;
        RaceScreen.raceIndex = RaceScreen.cupIndex = RaceScreen.circuitIndex = 1;
        RaceScreen.trackIndex = 3;
        RaceScreen.upgradeLevels[2][1] = 2;
        RaceScreen.unlocked[1] = true;
        RaceEngine.carPoints[4] = 17;
        GameMIDlet.stateFlag = true;
        GameMIDlet.saveGameState();
        RaceScreen.money = RaceScreen.selectedCar = RaceScreen.trackIndex = 0;
        RaceScreen.raceIndex = RaceScreen.cupIndex = RaceScreen.circuitIndex = 0;
        RaceScreen.upgradeLevels[2][1] = 0;
        RaceScreen.unlocked[1] = false;
        RaceEngine.carPoints[4] = 0;
        GameMIDlet.stateFlag = false;
        GameMIDlet.gameModel.onMenuAction(14); // Continue
        assertEquals(1234, RaceScreen.money);
        assertEquals(2, RaceScreen.selectedCar);
        assertEquals(1, RaceScreen.circuitIndex);
        assertEquals(1, RaceScreen.cupIndex);
        assertEquals(2, RaceScreen.upgradeLevels[2][1]);
        assertTrue(RaceScreen.unlocked[1]);
        assertEquals(17, RaceEngine.carPoints[4]);
        assertTrue(GameMIDlet.stateFlag);
        assertEquals(3, RaceScreen.trackIndex);
        assertEquals(3, RaceEngine.subMode); // the saved track's preview
    }

    @Test
    public void upgradesStopAtMoneyThreeLevelsAndTenPips() {
        // Traced costs: selected 0 moves to stat 1, and 399 cannot buy the 400 level. From 2800,
        // four buys take 400+800+1500, leaving 100, and the fourth buy is refused at level 3.
        // Selling refunds the full cost: 100+1500=1600, then +800+400 is back to 2800, and the
        // extra sell does nothing. With base 9 on the next stat, two buys add only one level,
        // costing 400, for 2400.
        RaceScreen s = GameMIDlet.gameModel;
        byte[] levels = RaceScreen.upgradeLevels[0];
        RaceEngine.subMode = 2;
        RaceScreen.selectedCar = 0;
        s.selected = 0;
        s.handleKey('\006'); // the first stat: costs 400, 800, 1500 (cm.dat)
        assertEquals(1, s.selected);
        RaceScreen.money = 399;
        s.handleKey('\004');
        assertEquals(0, levels[0]);
        RaceScreen.money = 2800;
        for (int i = 0; i < 4; i++) {
            s.handleKey('\004');
        }
        assertEquals(3, levels[0]);
        assertEquals(100, RaceScreen.money);
        s.handleKey('\003');
        assertEquals(2, levels[0]);
        assertEquals(1600, RaceScreen.money);
        for (int i = 0; i < 3; i++) {
            s.handleKey('\003');
        }
        assertEquals(0, levels[0]);
        assertEquals(2800, RaceScreen.money);
        byte base = RaceScreen.baseStats[1];
        RaceScreen.baseStats[1] = 9;
        try {
            s.handleKey('\006');
            s.handleKey('\004');
            s.handleKey('\004');
            assertEquals(1, levels[1]); // 9 base pips + 1 bought = 10
        } finally {
            RaceScreen.baseStats[1] = base;
        }
        assertEquals(2400, RaceScreen.money);
    }

    @Test
    public void wrongWayStepsBackALapTileAndAWallStopsTheCar() throws Exception {
        GameMIDlet.stateFlag = false;
        RaceScreen.circuitIndex = RaceScreen.trackIndex = 0;
        for (int i = 0; i < 4; i++) {
            Game.press(Game.FIRE); // Championship, first cup, car 0, tuning done
        }
        Game.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(RaceEngine.state == 1 && RaceEngine.subMode == 3);
            }
        });
        // FIRE on the track preview starts the race, and mode 3 is the countdown.
        Game.press(Game.FIRE);
        Game.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(RaceEngine.state == 0 && RaceEngine.mode == 3);
            }
        });
        final RaceEngine race = GameMIDlet.ticker;
        final Car car = RaceEngine.vehicles[0];
        car.steerHeading = (float) Math.PI; // the player faces back over the start tile's edge
        Game.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(race.wrongWay);
            }
        });
        // Turning back over the start line sets progress to -1 and wraps the segment to the last
        // tile index.
        assertEquals(-1, race.progress[0]);
        assertEquals(RaceEngine.track.tileIdCount() - 1, race.segments[0]);
        Game.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(car.state == 5);
            }
        });
        // State 5 follows the wall hit, with one crash counted, and the car is still on the tile
        // of its current segment.
        assertEquals(1, car.crashCount);
        assertEquals(RaceEngine.track.tileIds[race.segments[0]], RaceEngine.track.tileIndexAt(car.x, car.y));
        // These four key codes, pressed in order, switch debugMode on and end the race back to
        // menu state with subMode 1.
        Game.press('9');
        Game.press('7');
        Game.press('6');
        Game.press('1'); // the debug end
        assertTrue(GameMIDlet.debugMode);
        Game.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(RaceEngine.state == 1 && RaceEngine.subMode == 1);
            }
        });
    }
}
