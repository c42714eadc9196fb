package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zm.GameMIDlet;

public class StartTest {
    @Test
    public void launchReachesTheMainMenu() throws Exception {
        Game.start();
        assertEquals(1, RaceEngine.state);
        assertEquals(0, RaceEngine.subMode);
        assertEquals(RaceScreen.menuTable[RaceScreen.rootIndex], GameMIDlet.gameModel.items);
        assertEquals(true, GameMIDlet.soundEnabled);
    }
}
