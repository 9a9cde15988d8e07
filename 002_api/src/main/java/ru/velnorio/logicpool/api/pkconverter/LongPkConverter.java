/*
 * Parses the given text as a decimal long, boxed to Long; null or unparsable text throws
 * NumberFormatException.
 */
package ru.velnorio.logicpool.api.pkconverter;

import ru.velnorio.logicpool.api.IPkConverter;

public class LongPkConverter implements IPkConverter {

  public Object convert(String aStr) {
    return Long.parseLong(aStr);
  }

}
