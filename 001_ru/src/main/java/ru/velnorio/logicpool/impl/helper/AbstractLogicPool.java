package ru.velnorio.logicpool.impl.helper;

import ru.velnorio.logicpool.api.ILogicPool;

/**
 * Базовый класс пулов подключений к БД.
 */
public abstract class AbstractLogicPool implements ILogicPool {

  /**
   * These values are read whenever the pool creates a new object. Set them before the first
   * getLogic call.
   */
  public void setUrl(String aUrl) {
    theUrl = aUrl;
  }

  /**
   * The url has no default and stays null until setUrl is called.
   */
  public String getUrl() {
    return theUrl;
  }

  public void setUsername(String aUsername) {
    theUsername = aUsername;
  }

  public String getUsername() {
    return theUsername;
  }

  public void setPassword(String aPassword) {
    thePassword = aPassword;
  }

  public String getPassword() {
    return thePassword;
  }

  /** Url БД. */
  private String theUrl;
  /** Имя пользователя для подключения. */
  private String theUsername = "_SYSTEM";
  /** Пароль для подключения. */
  private String thePassword = "SYS";
}
