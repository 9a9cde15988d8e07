/*
 * Stand-in for the Cache 4 Java binding: the arguments of one server call, by position; the answer
 * comes back at position 0.
 */
package COM.intersys.util;

import java.util.ArrayList;

public class SysList {

  /** A null value is kept as "", as the server takes it. */
  public void set(String aValue, int aIndex) {
    while (theValues.size() <= aIndex) {
      theValues.add("");
    }
    theValues.set(aIndex, aValue != null ? aValue : "");
  }

  public String getString(int aIndex) {
    return theValues.get(aIndex);
  }

  public int getInt(int aIndex) {
    return Integer.parseInt(getString(aIndex));
  }

  public boolean getBoolean(int aIndex) {
    return "1".equals(getString(aIndex));
  }

  public int size() {
    return theValues.size();
  }

  private final ArrayList<String> theValues = new ArrayList<>();
}
