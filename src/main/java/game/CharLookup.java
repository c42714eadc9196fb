/*
 * Forwards index lookups to a replaceable static character source, Font2 by default.
 */
package game;

public final class CharLookup {
  public static CharSource table = new Font2();

  public static char charAt(int index) {
    return table.charAt(index);
  }
}
