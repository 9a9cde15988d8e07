package ru.velnorio.logicpool.api;

/**
 * A failed call to the Cache database.
 */
public class LogicException extends Exception {

  public LogicException(String aMessage) {
    super(aMessage);
  }

  public LogicException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
