/*
 * Tests the thread-bound helpers against a CacheServer on a free port and one pool of at most two
 * connections, shared by both tests. The transaction manager binds a borrowed ILogic to the
 * calling thread from startTransaction until commit or rollback, and each of these hands the
 * connection back to the pool. The key context holds ids reserved by newIdLongAndLock until
 * releaseAll or clear.
 */
package ru.velnorio.logicpool.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cachestandin.CacheServer;
import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.ILogicPool;
import ru.velnorio.logicpool.api.LogicException;
import ru.velnorio.logicpool.impl.cache5.LogicPool5Impl;

/**
 * The per-thread helpers with an ILogic of a pool.
 */
class LogicContextTest {

  /**
   * Started once for the class; the pool built on its port serves both tests, so each test must
   * leave no connection borrowed.
   */
  private static CacheServer theServer;
  private static ILogicPool thePool;

  @BeforeAll
  static void startServer() throws Exception {
    theServer = new CacheServer(0, "_SYSTEM", "SYS");
    thePool = new LogicPool5Impl();
    thePool.setUrl("jdbc:Cache://localhost:" + theServer.getPort() + "/USER");
    // Only two connections are allowed, so a test that failed to return one would soon exhaust the
    // pool.
    thePool.setMaxConnections(2);
  }

  @AfterAll
  static void stopServer() throws Exception {
    theServer.stop();
  }

  @Test
  void bindsTheLogicWhileATransactionRuns() throws Exception {
    ILogic logic = thePool.getLogic();
    LogicTransactionContextManager.startTransaction(logic);
    assertSame(logic, LogicTransactionContextManager.getLogic());
    logic.setString("Account", "1", "Sum", "100");
    // Commit both unbinds the logic from the thread and returns its connection, which is why
    // getLogic is null and no connection is active afterwards.
    LogicTransactionContextManager.commitTransaction();
    assertNull(LogicTransactionContextManager.getLogic());
    assertEquals(0, thePool.getActiveConnections());

    logic = thePool.getLogic();
    LogicTransactionContextManager.startTransaction(logic);
    logic.setString("Account", "2", "Sum", "200");
    LogicTransactionContextManager.rollbackTransaction();
    assertNull(LogicTransactionContextManager.getLogic());
    assertEquals(0, thePool.getActiveConnections());

    // A fresh logic shows the outcome: account 1 keeps the committed 100, while account 2, written
    // before the rollback, is absent.
    logic = thePool.getLogic();
    assertEquals("100", logic.getString("Account", "1", "Sum"));
    assertFalse(logic.isExists("Account", "2"));
    logic.close();
  }

  @Test
  void releasesTheKeysReservedOnTheThread() throws Exception {
    ILogic logic = thePool.getLogic();
    LogicTransactionContextManager.startTransaction(logic);
    Long id = logic.newIdLongAndLock("Order");
    LogicPrimaryKeyGeneratorContextManager.putPrimaryKey("Order", id);
    // releaseAll frees the id reserved on this thread, so freeing it again by hand must fail.
    LogicPrimaryKeyGeneratorContextManager.releaseAll();
    assertThrows(LogicException.class, () -> logic.releaseId("Order", id));

    LogicPrimaryKeyGeneratorContext keys = new LogicPrimaryKeyGeneratorContext();
    keys.putPrimaryKey("Order", logic.newIdLongAndLock("Order"));
    keys.clear();
    Long again = logic.newIdLongAndLock("Order");
    // again was never put into keys, so this clear leaves it reserved and the explicit releaseId
    // below is expected to succeed.
    keys.clear();
    logic.releaseId("Order", again);
    LogicTransactionContextManager.commitTransaction();
  }
}
