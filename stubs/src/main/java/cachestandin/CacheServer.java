/*
 * Stand-in for the Cache database server. It listens on this machine's loopback, keeps its data
 * in memory, one store per namespace, and does the work of the methods of the server class
 * Server.Logic that the project calls.
 * Start: java -cp stubs/target/classes cachestandin.CacheServer [port [user password]]
 */
package cachestandin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Serves the requests that Wire carries. An accepting thread gives each connection its own thread
 * and Session, which reads requests in a loop and answers "+" with the result, or "-" with the
 * text of an exception, without dropping the connection. A session must send LOGIN first, which
 * binds it to a namespace that is created on first use. NEW, CLOSE and CALL then work on object
 * references numbered within that session. Each CALL holds the namespace's lock, so sessions that
 * share a namespace take turns. Writes made after TStart are journaled in the session and are
 * undone in reverse order on TRollback.
 */
public class CacheServer {

  public static void main(String[] aArgs) throws IOException {
    CacheServer server = new CacheServer(
      aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 1972,
      aArgs.length > 2 ? aArgs[1] : "_SYSTEM",
      aArgs.length > 2 ? aArgs[2] : "SYS"
    );
    System.out.println("Cache stand-in listening on 127.0.0.1:" + server.getPort());
  }

  /** Starts listening; port 0 takes a free one. */
  public CacheServer(int aPort, String aUser, String aPassword) throws IOException {
    theUser = aUser;
    thePassword = aPassword;
    theServerSocket = new ServerSocket();
    theServerSocket.setReuseAddress(true);
    theServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort));
    theAcceptThread = new Thread(this::accept, "cache-stand-in");
    theAcceptThread.start();
  }

  public int getPort() {
    return theServerSocket.getLocalPort();
  }

  /**
   * Stops listening and drops every connection; the data is lost. It waits for the accepting
   * thread, which may still take a connection while it wakes from the close.
   */
  public void stop() throws IOException {
    theServerSocket.close();
    try {
      theAcceptThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    synchronized (theSockets) {
      for (Socket socket : theSockets) {
        socket.close();
      }
    }
  }

  private void accept() {
    try {
      while (true) {
        Socket socket = theServerSocket.accept();
        synchronized (theSockets) {
          theSockets.add(socket);
        }
        new Thread(() -> serve(socket), "cache-stand-in-connection").start();
      }
    } catch (IOException e) {
      // the server was stopped
    }
  }

  private void serve(Socket aSocket) {
    Session session = new Session();
    try (aSocket) {
      DataInputStream in = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(aSocket.getOutputStream()));
      while (true) {
        String[] request = Wire.read(in);
        String answer;
        try {
          answer = session.handle(request);
        } catch (Exception e) {
          Wire.write(out, "-", e.toString());
          continue;
        }
        Wire.write(out, "+", answer);
      }
    } catch (IOException e) {
      // the client or the server closed the connection
    } finally {
      synchronized (theSockets) {
        theSockets.remove(aSocket);
      }
    }
  }

  /** Integer ids sort numerically and before all others. */
  private static final Comparator<String> ID_ORDER = (aLeft, aRight) -> {
    boolean leftNumber = isNumber(aLeft);
    boolean rightNumber = isNumber(aRight);
    if (leftNumber && rightNumber) {
      int order = Long.compare(Long.parseLong(aLeft), Long.parseLong(aRight));
      return order != 0 ? order : aLeft.compareTo(aRight);
    }
    return leftNumber != rightNumber ? (leftNumber ? -1 : 1) : aLeft.compareTo(aRight);
  };

  private static boolean isNumber(String aId) {
    return aId.matches("-?\\d{1,18}");
  }

  /** The data of one namespace. */
  private static class Namespace {
    /** class -> var list -> id -> field -> value. */
    final Map<String, Map<String, TreeMap<String, Map<String, String>>>> theClasses = new HashMap<>();
    /** class -> ids reserved by NewId. */
    final Map<String, Set<Long>> theReserved = new HashMap<>();
  }

  /** One client connection: its login, its server objects and its open transaction. */
  private class Session {

    String handle(String[] aRequest) throws Exception {
      if ("LOGIN".equals(aRequest[0])) {
        // Only the single user and password given at start are accepted, unlike Cache, which
        // checks logins against its own user accounts.
        if (!theUser.equals(aRequest[2]) || !thePassword.equals(aRequest[3])) {
          throw new SecurityException("Access Denied for " + aRequest[2]);
        }
        synchronized (theNamespaces) {
          theNamespace = theNamespaces.computeIfAbsent(aRequest[1], aName -> new Namespace());
        }
        theCaller = aRequest[2];
        return "";
      }
      if (theCaller == null) {
        throw new SecurityException("Not logged in");
      }
      switch (aRequest[0]) {
        case "NEW":
          // Only Server.Logic can be created here, unlike Cache, which can create an object of any
          // compiled class.
          if (!"Server.Logic".equals(aRequest[1])) {
            throw new ClassNotFoundException(aRequest[1]);
          }
          String oref = String.valueOf(++theLastOref);
          theOrefs.add(oref);
          return oref;
        case "CLOSE":
          theOrefs.remove(aRequest[1]);
          return "";
        case "CALL":
          if (!theOrefs.contains(aRequest[1])) {
            throw new IllegalStateException("No open object " + aRequest[1]);
          }
          synchronized (theNamespace) {
            return call(aRequest[2], Arrays.copyOfRange(aRequest, 3, aRequest.length));
          }
        default:
          throw new UnsupportedOperationException(aRequest[0]);
      }
    }

    /** Runs a method of Server.Logic; all arguments are strings and "" means not given. */
    private String call(String aMethod, String[] aArgs) throws Exception {
      switch (aMethod) {
        case "Set": // Class, ObjectId, AtrList, AtrPath, NewFlag, TimeMoment, PathVarList
          if (aArgs[0].isEmpty() || aArgs[1].isEmpty()) {
            return "0";
          }
          Map<String, String> object = new HashMap<>(objects(aArgs[0], aArgs[6]).getOrDefault(aArgs[1], Map.of()));
          for (String pair : aArgs[2].split("#")) {
            if (!pair.isEmpty()) {
              int colon = pair.indexOf(':');
              object.put(pair.substring(0, colon), pair.substring(colon + 1));
            }
          }
          put(aArgs[0], aArgs[6], aArgs[1], object);
          return "1";
        case "Get": // Class, ObjectId, AtrList, IniType, TimeMoment, PathVarList
          Map<String, String> found = objects(aArgs[0], aArgs[5]).get(aArgs[1]);
          if (aArgs[2].isEmpty()) {
            return found != null ? "1" : "0";
          }
          return found != null ? found.getOrDefault(aArgs[2], "") : "";
        case "Del": // Class, ObjectId, TimeMoment, PathVarList
          if (aArgs[0].isEmpty() || aArgs[1].isEmpty()) {
            return "0";
          }
          put(aArgs[0], aArgs[3], aArgs[1], null);
          return "1";
        case "Next": // Class, ObjectId, Num, Direct, AtrList, IniType, TimeMoment, TimeStateFlag, PathVarList
          TreeMap<String, Map<String, String>> objects = objects(aArgs[0], aArgs[8]);
          boolean forward = "1".equals(aArgs[3]);
          String id = aArgs[1].isEmpty()
            ? (objects.isEmpty() ? null : forward ? objects.firstKey() : objects.lastKey())
            : (forward ? objects.higherKey(aArgs[1]) : objects.lowerKey(aArgs[1]));
          return id != null ? id : "";
        case "NewId": // Class
          return "1#" + reserve(aArgs[0]);
        case "ReleaseId": // Class, Id
          return reserved(aArgs[0]).remove(Long.valueOf(aArgs[1])) ? "1" : "0";
        case "KowQuery": // Class, Query
          List<String> ids = new ArrayList<>();
          for (Map.Entry<String, Map<String, String>> entry : objects(aArgs[0], "").entrySet()) {
            if (matches(entry.getValue(), aArgs[1])) {
              ids.add(entry.getKey());
            }
          }
          String result = String.valueOf(reserve("TmpKowResult"));
          put("TmpKowResult", "", result, Map.of("Count", String.valueOf(ids.size())));
          for (String row : ids) {
            put("TmpKowResultRow", "%KowResultId:" + result, row, Map.of());
          }
          return result;
        case "Call": // Class, Method, AtrList, TypAtrList
          return String.valueOf(Class.forName(aArgs[0]).getMethod(aArgs[1], String.class).invoke(null, aArgs[2]));
        case "TStart":
          if (theJournal == null) {
            theJournal = new ArrayList<>();
          }
          return "1";
        case "TCommit":
        case "TRollback":
          if (theJournal == null) {
            return "0";
          }
          if ("TRollback".equals(aMethod)) {
            Collections.reverse(theJournal);
            theJournal.forEach(Runnable::run);
          }
          theJournal = null;
          return "1";
        case "AtrList": // Class, IniType
          Set<String> fields = new TreeSet<>();
          for (Map<String, Map<String, String>> collection : collections(aArgs[0]).values()) {
            collection.values().forEach(aObject -> fields.addAll(aObject.keySet()));
          }
          return String.join("#", fields);
        case "CountEl": // ClassName, PathVarList
          return String.valueOf(objects(aArgs[0], aArgs[1]).size());
        case "GetCaller":
          return theCaller;
        case "NewCtrl":
        case "isAlive":
          return "";
        default:
          throw new NoSuchMethodException("Server.Logic." + aMethod);
      }
    }

    /** Every condition field:value of the query, separated by '#', holds for the object. */
    private boolean matches(Map<String, String> aObject, String aQuery) {
      for (String condition : aQuery.split("#")) {
        int colon = condition.indexOf(':');
        if (!condition.isEmpty() && !condition.substring(colon + 1).equals(aObject.get(condition.substring(0, colon)))) {
          return false;
        }
      }
      return true;
    }

    private Map<String, TreeMap<String, Map<String, String>>> collections(String aClass) {
      return theNamespace.theClasses.computeIfAbsent(aClass, aName -> new HashMap<>());
    }

    private TreeMap<String, Map<String, String>> objects(String aClass, String aVarList) {
      return collections(aClass).computeIfAbsent(aVarList, aName -> new TreeMap<>(ID_ORDER));
    }

    private Set<Long> reserved(String aClass) {
      return theNamespace.theReserved.computeIfAbsent(aClass, aName -> new HashSet<>());
    }

    /** Reserves an id above every id used or reserved in the class. */
    private long reserve(String aClass) {
      long max = 0;
      for (TreeMap<String, Map<String, String>> collection : collections(aClass).values()) {
        for (String id : collection.keySet()) {
          max = isNumber(id) ? Math.max(max, Long.parseLong(id)) : max;
        }
      }
      for (long id : reserved(aClass)) {
        max = Math.max(max, id);
      }
      reserved(aClass).add(max + 1);
      return max + 1;
    }

    /** Writes (or, with null, removes) an object; an open transaction journals how to undo it. */
    private void put(String aClass, String aVarList, String aId, Map<String, String> aObject) {
      TreeMap<String, Map<String, String>> objects = objects(aClass, aVarList);
      Map<String, String> old = aObject == null ? objects.remove(aId) : objects.put(aId, aObject);
      if (theJournal != null) {
        theJournal.add(() -> {
          if (old == null) {
            objects.remove(aId);
          } else {
            objects.put(aId, old);
          }
        });
      }
    }

    private Namespace theNamespace;
    private String theCaller;
    private final Set<String> theOrefs = new HashSet<>();
    private int theLastOref = 0;
    private List<Runnable> theJournal = null;
  }

  private final String theUser;
  private final String thePassword;
  private final ServerSocket theServerSocket;
  private final Thread theAcceptThread;
  private final Set<Socket> theSockets = new HashSet<>();
  private final Map<String, Namespace> theNamespaces = new HashMap<>();
}
