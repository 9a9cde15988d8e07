/*
 * Stand-in for the Cache 4 Java binding: a connection to the Cache stand-in server, which runs the
 * methods of the server objects.
 */
package COM.intersys.objects;

import COM.intersys.util.CacheException;
import COM.intersys.util.SysList;

import cachestandin.Wire;

import java.io.IOException;

public class ObjectServer {

  ObjectServer(String aUrl, String aUser, String aPassword) throws CacheException {
    try {
      theWire = new Wire(aUrl, aUser, aPassword);
    } catch (IOException e) {
      throw new CacheException(e.getMessage());
    }
  }

  /** Sends one call; when asked, the answer is put at position 0 of aArgs. */
  public void invokeMethod(Oref aOref, String aName, SysList aArgs, boolean aReturn) throws CacheException {
    int count = aArgs != null ? aArgs.size() : 0;
    String[] request = new String[3 + count];
    request[0] = "CALL";
    request[1] = aOref.theId;
    request[2] = aName;
    for (int i = 0; i < count; i++) {
      request[3 + i] = aArgs.getString(i);
    }
    String answer = call(request);
    if (aReturn) {
      aArgs.set(answer, 0);
    }
  }

  String call(String... aParts) throws CacheException {
    try {
      return theWire.call(aParts);
    } catch (IOException e) {
      throw new CacheException(e.getMessage());
    }
  }

  final Wire theWire;
}
