package game;

/** A table of characters read by index. */
public interface CharSource {
  /**
   * The char at a table index.
   */
  char charAt(int index);
}
