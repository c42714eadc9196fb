package game;

/** The fonts' character table: glyph index i is the printable ASCII char ' ' + i. */
public class Font2 implements CharSource {
  public char charAt(int index) {
    // Any index is accepted; 0..94 covers ' '..'~', e.g. 33 gives 'A'.
    return (char) (' ' + index);
  }
}
