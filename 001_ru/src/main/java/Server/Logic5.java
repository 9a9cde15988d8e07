/*
 * Wraps one server-side "Server.Logic" object, created in the constructor and kept as m_oRef, so
 * that each public method becomes one remote call on it through invoke. Every call, and release,
 * locks the shared Database, so calls from several threads or several proxies on one connection
 * run one at a time. Call release last, since it closes the server object that the other methods
 * address.
 */
package Server;

import com.intersys.objects.CacheException;
import com.intersys.objects.Database;

/**
 * Client proxy for the server class "Server.Logic" over a Cache 5 connection. Each method sends
 * one server call, with its arguments in the server method's parameter order.
 */
public class Logic5
{
  public Logic5 (Database db) throws CacheException
  {
    m_database = db;
    m_oRef = db.newObject ("Server.Logic");
  }

  /**
   * Closes the server object under the same lock as invoke, so the close cannot interleave with
   * another proxy's call on the same connection.
   */
  public void release () throws CacheException
  {
    synchronized (m_database)
    {
      m_database.closeObject (m_oRef);
    }
  }

  public String Call (String Class, String Method, String AtrList, String TypAtrList)
    throws CacheException
  {
    return invoke ("Call", Class, Method, AtrList, TypAtrList);
  }

  public String Del (String Class, String ObjectId, String TimeMoment, String PathVarList)
    throws CacheException
  {
    return invoke ("Del", Class, ObjectId, TimeMoment, PathVarList);
  }

  public String Get (String Class, String ObjectId, String AtrList, String IniType, String TimeMoment, String PathVarList)
    throws CacheException
  {
    return invoke ("Get", Class, ObjectId, AtrList, IniType, TimeMoment, PathVarList);
  }

  public String KowQuery (String aClassName, String aQuery)
    throws CacheException
  {
    return invoke ("KowQuery", aClassName, aQuery);
  }

  public String NewId (String Class)
    throws CacheException
  {
    return invoke ("NewId", Class);
  }

  public String Next (String Class, String ObjectId, String Num, String Direct, String AtrList, String IniType, String TimeMoment, String TimeStateFlag, String PathVarList)
    throws CacheException
  {
    return invoke ("Next", Class, ObjectId, Num, Direct, AtrList, IniType, TimeMoment, TimeStateFlag, PathVarList);
  }

  public String ReleaseId (String Class, String Id)
    throws CacheException
  {
    return invoke ("ReleaseId", Class, Id);
  }

  public String Set (String Class, String ObjectId, String AtrList, String AtrPath, String NewFlag, String TimeMoment, String PathVarList)
    throws CacheException
  {
    return invoke ("Set", Class, ObjectId, AtrList, AtrPath, NewFlag, TimeMoment, PathVarList);
  }

  public boolean TCommit ()
    throws CacheException
  {
    // The result is true only when the server answers exactly "1". Because equals is called on the
    // literal, any other reply, including null, gives false rather than an exception.
    return "1".equals (invoke ("TCommit"));
  }

  public boolean TRollback ()
    throws CacheException
  {
    return "1".equals (invoke ("TRollback"));
  }

  public boolean TStart ()
    throws CacheException
  {
    return "1".equals (invoke ("TStart"));
  }

  public void isAlive ()
    throws CacheException
  {
    // The reply is discarded. The call's only effect for the caller is that a dead connection or
    // server object surfaces as a CacheException.
    invoke ("isAlive");
  }

  /**
   * The lock is on the connection, so all proxies sharing it are serialized against each other.
   */
  private String invoke (String aMethodName, String... aArgs)
    throws CacheException
  {
    synchronized (m_database)
    {
      // The arguments go on as the varargs array, in the order each public method listed them,
      // which must match the server method's parameters.
      return m_database.invoke (m_oRef, aMethodName, aArgs);
    }
  }

  private final Database m_database;
  /**
   * The object reference returned by newObject in the constructor. It is final, so one proxy
   * addresses the same server object for its whole life.
   */
  private final String m_oRef;
}
