package ru.velnorio.logicpool.api;

/**
 * Pool of connections to the Cache database; each ILogic it hands out goes back by ILogic.close().
 */
public interface ILogicPool {
  public ILogic getLogic() throws LogicException;
  public int getActiveConnections();
  public void closeAllConnections() throws LogicException;
  public void setMaxConnections(int aMaxConnections);
  public int getMaxConnections();
  public void setUrl(String aUrl);
  public String getUrl();
  public void setUsername(String aUsername);
  public String getUsername();
  public void setPassword(String aPassword);
  public String getPassword();
}
