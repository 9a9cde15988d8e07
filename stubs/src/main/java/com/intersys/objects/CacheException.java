/*
 * Stand-in for the Cache 5 Java binding: the error of a failed call to the Cache server.
 */
package com.intersys.objects;

public class CacheException extends Exception {

  public CacheException(String aMessage) {
    super(aMessage);
  }
}
