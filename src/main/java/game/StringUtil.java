/*
 * Splits strings on a single character, with empty pieces returned as null.
 */
package game;

import java.util.Random;
import java.util.Vector;

public final class StringUtil {
  static {
    new Random();
  }

  /**
   * "a,,b" gives {"a", null, "b"}, and "" gives {null}. A trailing separator adds a trailing null.
   */
  public static String[] split(String str, char sep) {
    Vector vec = new Vector();

    int start = 0;
    int end = str.indexOf(sep);
    while (end >= 0) {
      String part = str.substring(start, end);
      if (part.equals("")) {
        part = null;
      }
      vec.addElement(part);
      start = end + 1;
      end = str.indexOf(sep, start);
    }
    String last = str.substring(start, str.length());
    if (last.equals("")) {
      last = null;
    }
    vec.addElement(last);

    String[] payload = new String[vec.size()];
    for (int i = 0; i < payload.length; i++) {
      payload[i] = (String) vec.elementAt(i);
    }

    return payload;
  }
}
