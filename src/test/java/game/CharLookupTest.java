/*
 * Checks that CharLookup gives ' ' + index, so 33 reads 'A' and 94 '~'.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharLookupTest {
  @Test
  public void charAtReadsTheFontCharacterTable() {
    assertEquals(' ', CharLookup.charAt(0));
    assertEquals('A', CharLookup.charAt(33));
    assertEquals('~', CharLookup.charAt(94));
  }
}
