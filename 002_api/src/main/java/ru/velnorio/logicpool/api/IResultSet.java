package ru.velnorio.logicpool.api;

import java.util.Collection;

/**
 * Primary keys found by a query; the converter decides the type of each key.
 */
public interface IResultSet extends Collection {
  public void setPkConverter(IPkConverter aConverter);
}
