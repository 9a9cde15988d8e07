package ru.velnorio.logicpool.api;

/**
 * A LogicException raised where no checked exception may be thrown, as in a result set's iterator.
 */
public class LogicRuntimeException extends RuntimeException {

  public LogicRuntimeException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
