/*
 * Stand-in for the Cache 4 Java binding: opens a connection to the Cache stand-in server named by
 * a URL of the form jdbc:Cache://host:port/NAMESPACE. Strings pass unchanged.
 */
package COM.intersys.objects;

import COM.intersys.util.CacheException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ObjectFactory extends ObjectServer {

  public ObjectFactory(String aUrl, String aUser, String aPassword)
      throws CacheException, UnsupportedEncodingException {
    super(aUrl, aUser, aPassword);
  }

  public void close() throws CacheException {
    try {
      theWire.close();
    } catch (IOException e) {
      throw new CacheException(e.getMessage());
    }
  }
}
