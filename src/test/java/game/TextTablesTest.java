/*
 * Checks that each text table the game reads has a line at the highest index used and that this
 * line is not empty.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zm.GameMIDlet;

public class TextTablesTest {

    // Highest index read: lang.dat 122 (root menu title, RaceScreen.showMainMenu),
    // HighScores.dat 16 (More games question, RaceScreen.onMenuAction(4)).
    private static void check(String name, int maxIndex) {
        char[][] table = GameMIDlet.readCharTable(name);
        // A length greater than maxIndex keeps that index in range.
        assertTrue(name + " has " + table.length + " lines", table.length > maxIndex);
        assertTrue(name + " line " + maxIndex + " is empty", table[maxIndex].length > 0);
    }

    @Test
    public void langHasEveryIndexRead() {
        check("lang.dat", 122);
    }

    @Test
    public void highScoresHasEveryIndexRead() {
        check("HighScores.dat", 16);
    }
}
