package game;

import org.junit.Test;
import zm.GameMIDlet;

public class GhostProbeTest {
    @Test
    public void probe() throws Exception {
        Game.start();
        System.out.println("root items " + java.util.Arrays.toString(GameMIDlet.gameModel.items));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Thread.sleep(500);
        System.out.println("after 28: state " + RaceEngine.state + " hud " + GameMIDlet.gameCanvas.hud + " menu " + GameMIDlet.gameModel.menuId);
        Game.press(Game.SOFT_RIGHT);
        Thread.sleep(500);
        System.out.println("after no: state " + RaceEngine.state + " menu " + GameMIDlet.gameModel.menuId + " sel " + GameMIDlet.gameModel.selected);
        Game.press(Game.FIRE);
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(500);
            RaceEngine e = GameMIDlet.ticker;
            Car[] v = RaceEngine.vehicles;
            String s = "t=" + (System.currentTimeMillis() - t0) + " state " + RaceEngine.state + " mode " + RaceEngine.mode + " sub " + RaceEngine.subMode
                + " lap " + RaceEngine.lapTimes[0] + " ghostT " + GameMIDlet.gameCanvas.ghostTime + " msg " + e.messageTimer;
            if (v != null && v.length == 2 && v[1] != null) s += " p0 " + v[0].x + "," + v[0].y + " sp " + v[0].speed + " g " + v[1].x + "," + v[1].y + " gs " + v[1].state + " prog " + e.progress[0] + "/" + e.progress[1] + " n " + RaceEngine.track.tileIdCount() + " rc " + e.replayCount;
            System.out.println(s);
            if (i == 10) GameMIDlet.gameCanvas.keyPressed(Game.UP);
        }
    }
}
