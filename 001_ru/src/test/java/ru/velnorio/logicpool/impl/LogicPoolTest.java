/*
 * Runs the same checks on both pool drivers, named as class names and created by reflection,
 * against one shared CacheServer. Each pool gets a namespace of its own, so the data one test
 * writes is never seen by another. The tests cover connection limits and login failures, typed
 * field reads and writes, with and without a var list, and numeric id walks. They also cover id
 * reservation, server method calls, parent references, transactions, kowFind result sets, and the
 * handling of a lost connection and of refused writes.
 */
package ru.velnorio.logicpool.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import cachestandin.CacheServer;
import ru.velnorio.logicpool.api.IKowResultSet;
import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.ILogicPool;
import ru.velnorio.logicpool.api.LogicException;
import ru.velnorio.logicpool.api.pkconverter.LongPkConverter;
import ru.velnorio.logicpool.api.pkconverter.StringPkConverter;

/**
 * The work of an ILogicPool and its ILogic, run once for each driver against the Cache stand-in.
 */
class LogicPoolTest {

  /**
   * Both names feed every ValueSource, so each test runs once for each driver.
   */
  static final String CACHE5 = "ru.velnorio.logicpool.impl.cache5.LogicPool5Impl";
  static final String CACHE4 = "ru.velnorio.logicpool.impl.cache4.Logic4PoolImpl";

  private static CacheServer theServer;
  /**
   * Counts the pools made so far; pool() pre-increments it, so namespaces run TEST1, TEST2 and so
   * on, and no two pools share data.
   */
  private static int theNamespaces = 0;

  @BeforeAll
  static void startServer() throws Exception {
    theServer = new CacheServer(0, "_SYSTEM", "SYS");
  }

  @AfterAll
  static void stopServer() throws Exception {
    theServer.stop();
  }

  /** A pool created from its driver class name, as the service creates it, on a namespace of its own. */
  static ILogicPool pool(String aDriver, int aPort) throws Exception {
    // The driver class needs a public no-argument constructor, as the pool is created only by its
    // class name.
    ILogicPool pool = (ILogicPool) Class.forName(aDriver).getDeclaredConstructor().newInstance();
    pool.setUrl("jdbc:Cache://localhost:" + aPort + "/TEST" + (++theNamespaces));
    // Three connections by default; tests that probe the limit lower it again.
    pool.setMaxConnections(3);
    return pool;
  }

  private static ILogic logic(String aDriver) throws Exception {
    return pool(aDriver, theServer.getPort()).getLogic();
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void borrowsAndReturnsConnectionsUpToTheMaximum(String aDriver) throws Exception {
    ILogicPool pool = pool(aDriver, theServer.getPort());
    pool.setMaxConnections(2);
    ILogic first = pool.getLogic();
    assertEquals(1, pool.getActiveConnections());
    ILogic second = pool.getLogic();
    assertEquals(2, pool.getActiveConnections());
    // A third borrow at a limit of two fails at once instead of waiting, and the message names the
    // limit as "(2)".
    LogicException exhausted = assertThrows(LogicException.class, pool::getLogic);
    assertTrue(exhausted.getMessage().startsWith("Превышено максимальное количество (2)"));
    first.close();
    second.close();
    assertEquals(0, pool.getActiveConnections());
    pool.closeAllConnections();
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void refusesAWrongPasswordAndAStoppedServer(String aDriver) throws Exception {
    ILogicPool pool = pool(aDriver, theServer.getPort());
    // The server accepts only the user and password it was built with, so a changed password must
    // make the borrow fail.
    pool.setPassword("wrong");
    assertThrows(LogicException.class, pool::getLogic);

    // A server started and then stopped yields a port with nothing listening, for the
    // unreachable-server case.
    CacheServer stopped = new CacheServer(0, "_SYSTEM", "SYS");
    stopped.stop();
    assertThrows(LogicException.class, pool(aDriver, stopped.getPort())::getLogic);
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void readsFieldsBackAsWritten(String aDriver) throws Exception {
    ILogic logic = logic(aDriver);
    logic.setString("Person", "1", "Name", "Иванов: И.И. #1");
    // The stored text comes back with '#' replaced by '*', while the colon and dots are kept.
    assertEquals("Иванов: И.И. *1", logic.getString("Person", "1", "Name"));
    logic.setString("Person", "1", "Name", "Петров", "Dept:7");
    assertEquals("Петров", logic.getString("Person", "1", "Name", "Dept:7"));
    // An int id reads the same record as the string "1", and the plain field still holds the first
    // value, not the one written under Dept:7.
    assertEquals("Иванов: И.И. *1", logic.getString("Person", 1, "Name"));

    logic.setLong("Person", "1", "Age", 42L);
    assertEquals(42L, logic.getLong("Person", "1", "Age"));
    // A null long clears the field, so it reads back as null.
    logic.setLong("Person", "1", "Age", null);
    assertNull(logic.getLong("Person", 1, "Age"));

    logic.setBoolean("Person", "1", "Active", true);
    assertTrue(logic.getBoolean("Person", "1", "Active"));
    logic.setBoolean("Person", "1", "Active", false);
    assertFalse(logic.getBoolean("Person", 1, "Active"));

    logic.setBigDecimal("Person", "1", "Salary", new BigDecimal("1.50"));
    // The scale survives: 1.50 reads back as "1.50", not "1.5".
    assertEquals("1.50", logic.getString("Person", "1", "Salary"));
    logic.setBigDecimal("Person", "1", "Salary", null);
    // Unlike a long, a null BigDecimal reads back as "0", not null.
    assertEquals("0", logic.getString("Person", "1", "Salary"));

    Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31");
    logic.setDate("Person", "1", "Born", day);
    assertEquals(day, logic.getDate("Person", 1, "Born"));
    logic.close();
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void existsUntilDeleted(String aDriver) throws Exception {
    ILogic logic = logic(aDriver);
    assertFalse(logic.isExists("Person", "5"));
    logic.setString("Person", "5", "Name", "x");
    logic.setString("Person", "6", "Name", "y", "Dept:1");
    assertTrue(logic.isExists("Person", "5"));
    assertTrue(logic.isExists("Person", 5L));
    assertTrue(logic.isExists("Person", "6", "Dept:1"));
    // A record written only under Dept:1 does not make the plain id 6 exist.
    assertFalse(logic.isExists("Person", "6"));

    logic.delete("Person", "5");
    logic.delete("Person", "6", "Dept:1");
    assertFalse(logic.isExists("Person", 5L));
    assertFalse(logic.isExists("Person", "6", "Dept:1"));
    logic.close();
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void walksIdsInNumericOrder(String aDriver) throws Exception {
    ILogic logic = logic(aDriver);
    // Ids go in as 10, 9, 2; the walks below expect 2, 9, 10, a numeric order, where string order
    // would put "10" before "2" and "9".
    for (String id : new String[] {"10", "9", "2"}) {
      logic.setString("Item", id, "Name", "n" + id);
      logic.setString("Item", id, "Name", "n" + id, "Box:1");
    }
    assertEquals("2", logic.getFirstId("Item"));
    assertEquals(2L, logic.getFirstIdLong("Item"));
    assertEquals("9", logic.getNextId("Item", "2"));
    assertEquals("10", logic.getNextId("Item", "9"));
    assertNull(logic.getNextId("Item", "10"));
    assertEquals("10", logic.getLastId("Item"));
    assertEquals("9", logic.getPreviousId("Item", "10"));
    assertNull(logic.getPreviousId("Item", "2"));
    // The new id is the last id plus one: 10 + 1 = 11.
    assertEquals(11L, logic.getNewIdLong("Item"));

    assertEquals("10", logic.getLastId("Item", "Box:1"));
    // The var list has its own numeric walk: before 9 comes 2.
    assertEquals("2", logic.getPreviousId("Item", "9", "Box:1"));
    // A var list with no entries has no last id and gives null.
    assertNull(logic.getLastId("Item", "Box:2"));
    logic.close();
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void reservesAndReleasesIds(String aDriver) throws Exception {
    ILogic logic = logic(aDriver);
    logic.setString("Order", "4", "Name", "x");
    Long first = logic.newIdLongAndLock("Order");
    Long second = logic.newIdLongAndLock("Order");
    // Order 4 already exists, so the first reserved id is 4 + 1 = 5; the second must differ, as 5
    // is now locked.
    assertEquals(5L, first);
    assertNotEquals(first, second);

    logic.releaseId("Order", first);
    // An id that is already released cannot be released again.
    assertThrows(LogicException.class, () -> logic.releaseId("Order", first));
    logic.close();
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void walksTheIdsIndexedUnderAVarList(String aDriver) throws Exception {
    ILogic logic = logic(aDriver);
    // Both Long and String ids are accepted for the index. Person 10 gets only a field and no
    // index entry, so the Dept:3 walk gives 8, then 12, then null.
    logic.setIndexByVarList("Person", 12L, "Dept:3");
    logic.setIndexByVarList("Person", "8", "Dept:3");
    logic.setString("Person", "10", "Name", "not indexed");

    assertEquals("8", logic.getFirstId("Person", "Dept:3"));
    assertEquals("12", logic.getNextId("Person", "8", "Dept:3"));
    assertNull(logic.getNextId("Person", "12", "Dept:3"));
    logic.close();
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void invokesAServerClassMethod(String aDriver) throws Exception {
    ILogic logic = logic(aDriver);
    // The server call's result comes back as a string: decoding "0x1F" gives 31.
    assertEquals("31", logic.invokeStatic("java.lang.Integer", "decode", "0x1F"));
    assertThrows(LogicException.class, () -> logic.invokeStatic("java.lang.Integer", "noSuchMethod", "1"));
    logic.close();
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void readsThroughAParentReference(String aDriver) throws Exception {
    ILogic logic = logic(aDriver);
    // The var list names the parent as Global("5"). getParentString takes the global, the parent
    // name, the parent key, the field and the child id, in that order, and reads child 3's field
    // through that reference.
    logic.setString("Parent", "3", "Name", "child", "Parent:Global(\"5\")");
    logic.setString("Parent", "3", "Count", "42", "Parent:Global(\"5\")");
    assertEquals("child", logic.getParentString("Global", "Parent", "5", "Name", 3));
    assertEquals(42L, logic.getParentLong("Global", "Parent", "5", "Count", 3));
    // The parent key may be non-ASCII text.
    logic.setString("Parent", "4", "Name", "дочь", "Parent:Global(\"Омск\")");
    assertEquals("дочь", logic.getParentString("Global", "Parent", "Омск", "Name", 4));
    logic.close();
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void commitsKeepsAndRollbackUndoesWrites(String aDriver) throws Exception {
    ILogicPool pool = pool(aDriver, theServer.getPort());
    ILogic logic = pool.getLogic();
    // Commit with no open transaction fails, and so does a second txStart while one is open.
    assertThrows(LogicException.class, logic::txCommit);
    logic.txStart();
    assertThrows(LogicException.class, logic::txStart);
    logic.setString("Account", "1", "Sum", "100");
    logic.txCommit();

    logic.txStart();
    logic.setString("Account", "1", "Sum", "200");
    logic.setString("Account", "2", "Sum", "300");
    // Rollback undoes both the change to account 1 and the creation of account 2.
    logic.txRollback();
    assertEquals("100", logic.getString("Account", "1", "Sum"));
    assertFalse(logic.isExists("Account", "2"));

    logic.txStart();
    logic.delete("Account", "1");
    // Closing with a transaction still open fails, yet the connection goes back to the pool, and
    // the uncommitted delete is not applied, since another logic still reads 100.
    assertThrows(LogicException.class, logic::close);
    assertEquals(0, pool.getActiveConnections());
    ILogic other = pool.getLogic();
    assertEquals("100", other.getString("Account", "1", "Sum"));
    other.close();
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void findsAndWalksTheMatchingIds(String aDriver) throws Exception {
    ILogicPool pool = pool(aDriver, theServer.getPort());
    ILogic logic = pool.getLogic();
    logic.setString("Client", "10", "City", "Омск");
    logic.setString("Client", "9", "City", "Омск");
    logic.setString("Client", "11", "City", "Тула");

    // kowFind matches the records whose City field equals Омск: 9 and 10, not 11.
    IKowResultSet found = logic.kowFind("Client", "City:Омск");
    assertEquals(2, found.size());
    found.setPkConverter(new LongPkConverter());
    // The converter fixes the element type; both runs list the ids in numeric order, 9 before 10.
    assertEquals(List.of(9L, 10L), new ArrayList<Object>(found));
    found.setPkConverter(new StringPkConverter());
    assertEquals(List.of("9", "10"), new ArrayList<Object>(found));
    found.close();

    IKowResultSet empty = logic.kowFind("Client", "City:Казань");
    assertEquals(0, empty.size());
    assertFalse(empty.iterator().hasNext());
    empty.close();
    logic.close();
    // Closing both the result set and the logic leaves no connection borrowed.
    assertEquals(0, pool.getActiveConnections());
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void dropsALostConnection(String aDriver) throws Exception {
    // This test uses its own server, so stopping it leaves the shared one running.
    CacheServer server = new CacheServer(0, "_SYSTEM", "SYS");
    int port = server.getPort();
    ILogicPool pool = pool(aDriver, port);
    ILogic logic = pool.getLogic();
    assertFalse(logic.isConnectionLost());
    logic.txStart();
    server.stop();
    assertTrue(logic.isConnectionLost());
    assertThrows(LogicException.class, logic::txCommit);
    // On a lost connection, commit and close both fail, but the connection is still dropped from
    // the active count.
    assertThrows(LogicException.class, logic::close);
    assertEquals(0, pool.getActiveConnections());

    // A server restarted on the same port serves a new connection; the lost logic is not handed
    // out again.
    server = new CacheServer(port, "_SYSTEM", "SYS");
    ILogic fresh = pool.getLogic();
    assertNotSame(logic, fresh);
    assertFalse(fresh.isConnectionLost());
    fresh.close();
    server.stop();
  }

  @ParameterizedTest
  @ValueSource(strings = {CACHE5, CACHE4})
  void reportsAWriteThatTheServerRefuses(String aDriver) throws Exception {
    ILogic logic = logic(aDriver);
    // A null id is refused in all three write forms and comes back as a LogicException.
    assertThrows(LogicException.class, () -> logic.setString("Person", null, "Name", "x"));
    assertThrows(LogicException.class, () -> logic.setString("Person", null, "Name", "x", "Dept:1"));
    assertThrows(LogicException.class, () -> logic.setIndexByVarList("Person", null, "Dept:1"));
    logic.close();
  }
}
