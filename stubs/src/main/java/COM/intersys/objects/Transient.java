/*
 * Stand-in for the Cache 4 Java binding: the base of a client proxy of an object on the Cache
 * server.
 */
package COM.intersys.objects;

import COM.intersys.util.CacheException;
import COM.intersys.util.SysList;

import java.util.Hashtable;

public abstract class Transient {

  /** Creates a server object of the class that _initClass names. */
  protected Transient(ObjectServer aServer, SysList aArgs) throws CacheException {
    m_objectServer = aServer;
    m_oRef = new Oref(aServer.call("NEW", _initClass(null)));
  }

  protected Transient(ObjectServer aServer, Oref aOref) throws CacheException {
    m_objectServer = aServer;
    m_oRef = aOref;
  }

  public void _close() throws CacheException {
    _checkObject(true);
    m_objectServer.call("CLOSE", m_oRef.theId);
    m_oRef = null;
  }

  protected void _checkObject(boolean aMustExist) throws CacheException {
    if (m_oRef == null) {
      throw new CacheException("The object is closed");
    }
  }

  /** The stand-in keeps no properties on the client, so there is nothing to send. */
  protected void _flushData() throws CacheException {
  }

  protected String _initClass(Hashtable aOids) {
    return null;
  }

  protected final ObjectServer m_objectServer;
  protected Oref m_oRef;
}
