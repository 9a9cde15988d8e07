/*
 * Stand-in for the Cache 4 Java binding: the error of a failed call to the Cache server.
 */
package COM.intersys.util;

public class CacheException extends Exception {

  public CacheException(String aMessage) {
    super(aMessage);
  }
}
