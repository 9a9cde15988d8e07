/*
 * Returns the given string itself unchanged, null included, as the converted value.
 */
package ru.velnorio.logicpool.api.pkconverter;

import ru.velnorio.logicpool.api.IPkConverter;

public class StringPkConverter implements IPkConverter {

  public Object convert(String aStr) {
    return aStr;
  }

}
