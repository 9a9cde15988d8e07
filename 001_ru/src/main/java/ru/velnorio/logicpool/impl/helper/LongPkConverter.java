package ru.velnorio.logicpool.impl.helper;

import ru.velnorio.logicpool.api.IPkConverter;

/**
 * Класс-конвертер строкового первичного ключа записи класса БД в
 * значение первичного клча типа Long.
 */
public class LongPkConverter implements IPkConverter {

  public Object convert(String aStr) {
    // A non-numeric key throws NumberFormatException. "0042" gives 42L.
    return Long.parseLong(aStr);
  }
}
