/*
 * Stand-in for the Cache 5 Java binding: opens a connection to the Cache stand-in server named by
 * a URL of the form jdbc:Cache://host:port/NAMESPACE.
 */
package com.intersys.objects;

public class CacheDatabase {

  public static Database getDatabase(String aUrl, String aUser, String aPassword) throws CacheException {
    return new Database(aUrl, aUser, aPassword);
  }
}
