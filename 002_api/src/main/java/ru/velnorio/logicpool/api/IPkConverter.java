package ru.velnorio.logicpool.api;

/**
 * Turns the text of a primary key into the key's value.
 */
public interface IPkConverter {
  public Object convert(String aStr);
}
