/*
 * Exposes a server-side class as a Java object: each public method forwards one remote method call
 * through the shared object server and returns the value it yields. Every call follows the same
 * order while holding a lock on that server. It confirms the object is usable, packs the arguments
 * into a positional list, flushes pending local data, invokes the method by name, then reads the
 * answer from position 0 of the same list. The constructors only choose whether the instance is
 * created anew or bound to an existing reference. Because each call locks the server, these calls
 * run one at a time across all proxies sharing that server.
 */
package Server;

import COM.intersys.objects.ObjectServer;
import COM.intersys.objects.Oref;
import COM.intersys.objects.Transient;
import COM.intersys.util.CacheException;
import COM.intersys.util.SysList;

import java.util.Hashtable;

public class Logic extends Transient 
{
  public Logic (ObjectServer os) throws CacheException
  {
    // Delegates with an empty argument list, so this form and the list form create the instance
    // the same way.
    super(os, new SysList());
  }

  public Logic (ObjectServer os, SysList args) throws CacheException
  {
    super(os, args);
  }

  public Logic (ObjectServer os, Oref oref) throws CacheException
  {
    // Wraps an instance that already exists on the server, identified by its reference, instead of
    // creating a new one.
    super (os, oref);
  }

  public void _close () throws CacheException
  {
    // Closing takes the same lock as every method call, so the instance cannot be released while
    // another thread is part-way through a call on the same server.
    synchronized (m_objectServer)
    {
      super._close();
    }
  }

  protected String _initClass (Hashtable oids) 
  {
    super._initClass(oids);
    // The returned name is the server-side class this proxy stands for; the method names passed to
    // invokeMethod below are looked up on that class.
    return "Server.Logic";
  }

  public String AtrList (String Class, String IniType)
    throws CacheException
  {
    String result;
    synchronized (m_objectServer)
    {
      // Runs first so that an unusable proxy fails before any argument list is built or any data
      // is flushed.
      _checkObject (true);
      SysList _args = new SysList();
      _args.set (Class, 0);
      _args.set (IniType, 1);
      // Pending local changes are pushed before the call so the remote method works on the
      // object's current state.
      _flushData();
      // The flag is true in every call that reads a value back from the list and false in the two
      // calls that pass no list at all.
      m_objectServer.invokeMethod (m_oRef, "AtrList", _args, true);
      // The result is read from position 0, the same slot that held the first argument before the
      // call.
      result = _args.getString (0);
    }
    return result;
  }

  public String Call (String Class, String Method, String AtrList, String TypAtrList)
    throws CacheException
  {
    String result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      _args.set (Class, 0);
      _args.set (Method, 1);
      _args.set (AtrList, 2);
      _args.set (TypAtrList, 3);
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "Call", _args, true);
      result = _args.getString (0);
    }
    return result;
  }

  public int CountEl (String ClassName, String PathVarList)
    throws CacheException
  {
    int result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      _args.set (ClassName, 0);
      _args.set (PathVarList, 1);
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "CountEl", _args, true);
      // Same pattern as the string methods, except that slot 0 is read back as an int.
      result = _args.getInt (0);
    }
    return result;
  }

  public String Del (String Class, String ObjectId, String TimeMoment, String PathVarList)
    throws CacheException
  {
    String result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      _args.set (Class, 0);
      _args.set (ObjectId, 1);
      _args.set (TimeMoment, 2);
      _args.set (PathVarList, 3);
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "Del", _args, true);
      result = _args.getString (0);
    }
    return result;
  }

  public String Get (String Class, String ObjectId, String AtrList, String IniType, String TimeMoment, String PathVarList)
    throws CacheException
  {
    String result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      _args.set (Class, 0);
      _args.set (ObjectId, 1);
      _args.set (AtrList, 2);
      _args.set (IniType, 3);
      _args.set (TimeMoment, 4);
      _args.set (PathVarList, 5);
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "Get", _args, true);
      result = _args.getString (0);
    }
    return result;
  }

  public String GetCaller ()
    throws CacheException
  {
    String result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      // No arguments are set, yet a list is still passed so that slot 0 can be read after the
      // call.
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "GetCaller", _args, true);
      result = _args.getString (0);
    }
    return result;
  }

  public String KowQuery (String aClassName, String aQuery)
    throws CacheException
  {
    String result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      _args.set (aClassName, 0);
      _args.set (aQuery, 1);
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "KowQuery", _args, true);
      result = _args.getString (0);
    }
    return result;
  }

  public void NewCtrl ()
    throws CacheException
  {
    synchronized (m_objectServer)
    {
      _checkObject (true);
      _flushData();
      // Passes no list and the false flag, and reads nothing back afterwards.
      m_objectServer.invokeMethod (m_oRef, "NewCtrl", null, false);
    }
  }

  public String NewId (String Class)
    throws CacheException
  {
    String result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      _args.set (Class, 0);
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "NewId", _args, true);
      result = _args.getString (0);
    }
    return result;
  }

  /**
   * Nine arguments are sent by position only, so their order here must match the parameter order
   * of the server method; for example, swapping Num and Direct would silently pass each value into
   * the other's parameter.
   */
  public String Next (String Class, String ObjectId, String Num, String Direct, String AtrList, String IniType, String TimeMoment, String TimeStateFlag, String PathVarList)
    throws CacheException
  {
    String result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      _args.set (Class, 0);
      _args.set (ObjectId, 1);
      _args.set (Num, 2);
      _args.set (Direct, 3);
      _args.set (AtrList, 4);
      _args.set (IniType, 5);
      _args.set (TimeMoment, 6);
      _args.set (TimeStateFlag, 7);
      _args.set (PathVarList, 8);
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "Next", _args, true);
      result = _args.getString (0);
    }
    return result;
  }

  public String ReleaseId (String Class, String Id)
    throws CacheException
  {
    String result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      _args.set (Class, 0);
      _args.set (Id, 1);
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "ReleaseId", _args, true);
      result = _args.getString (0);
    }
    return result;
  }

  public String Set (String Class, String ObjectId, String AtrList, String AtrPath, String NewFlag, String TimeMoment, String PathVarList)
    throws CacheException
  {
    String result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      // Seven arguments are sent by position, so inserting or reordering a parameter here shifts
      // every later value into the wrong server parameter.
      _args.set (Class, 0);
      _args.set (ObjectId, 1);
      _args.set (AtrList, 2);
      _args.set (AtrPath, 3);
      _args.set (NewFlag, 4);
      _args.set (TimeMoment, 5);
      _args.set (PathVarList, 6);
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "Set", _args, true);
      result = _args.getString (0);
    }
    return result;
  }

  public boolean TCommit ()
    throws CacheException
  {
    boolean result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "TCommit", _args, true);
      // The transaction methods take no inputs and read their outcome as a boolean from slot 0.
      result = _args.getBoolean (0);
    }
    return result;
  }

  public boolean TRollback ()
    throws CacheException
  {
    boolean result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "TRollback", _args, true);
      result = _args.getBoolean (0);
    }
    return result;
  }

  public boolean TStart ()
    throws CacheException
  {
    boolean result;
    synchronized (m_objectServer)
    {
      _checkObject (true);
      SysList _args = new SysList();
      _flushData();
      m_objectServer.invokeMethod (m_oRef, "TStart", _args, true);
      result = _args.getBoolean (0);
    }
    return result;
  }

  public void isAlive ()
    throws CacheException
  {
    synchronized (m_objectServer)
    {
      _checkObject (true);
      _flushData();
      // The method is void, so the caller learns of a failure only through a thrown
      // CacheException.
      m_objectServer.invokeMethod (m_oRef, "isAlive", null, false);
    }
  }

}
