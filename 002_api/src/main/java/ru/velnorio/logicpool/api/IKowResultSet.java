/*
 * Adds a size query and a close step that can throw LogicException on top of IResultSet.
 */
package ru.velnorio.logicpool.api;

public interface IKowResultSet extends IResultSet{
  public int size();
  public void close() throws LogicException;
}
