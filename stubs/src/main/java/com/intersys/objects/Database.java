/*
 * Stand-in for the Cache 5 Java binding: a connection to the Cache stand-in server. A null
 * argument is sent as "" and an empty answer comes back as null.
 */
package com.intersys.objects;

import cachestandin.Wire;

import java.io.IOException;

public class Database {

  Database(String aUrl, String aUser, String aPassword) throws CacheException {
    try {
      theWire = new Wire(aUrl, aUser, aPassword);
    } catch (IOException e) {
      throw new CacheException(e.getMessage());
    }
  }

  /** Creates a server object of the class and answers its reference. */
  public String newObject(String aClassName) throws CacheException {
    return call("NEW", aClassName);
  }

  public String invoke(String aOref, String aMethodName, String... aArgs) throws CacheException {
    String[] request = new String[3 + aArgs.length];
    request[0] = "CALL";
    request[1] = aOref;
    request[2] = aMethodName;
    System.arraycopy(aArgs, 0, request, 3, aArgs.length);
    String answer = call(request);
    return answer.isEmpty() ? null : answer;
  }

  public void closeObject(String aOref) throws CacheException {
    call("CLOSE", aOref);
  }

  public void close() throws CacheException {
    try {
      theWire.close();
    } catch (IOException e) {
      throw new CacheException(e.getMessage());
    }
  }

  private String call(String... aParts) throws CacheException {
    try {
      return theWire.call(aParts);
    } catch (IOException e) {
      throw new CacheException(e.getMessage());
    }
  }

  private final Wire theWire;
}
