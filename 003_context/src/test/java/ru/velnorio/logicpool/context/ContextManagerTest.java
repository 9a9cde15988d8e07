/*
 * Runs the two context managers on a thread with no ILogic bound. getLogic gives null, and commit
 * and rollback do nothing. A key can be put and released without a transaction, but a null class
 * name or a null key is refused with IllegalArgumentException.
 */
package ru.velnorio.logicpool.context;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The per-thread helpers on a thread with no ILogic bound.
 */
class ContextManagerTest {

  @Test
  void doNothingWithNoLogicBound() throws Exception {
    assertNull(LogicTransactionContextManager.getLogic());
    LogicTransactionContextManager.commitTransaction();
    LogicTransactionContextManager.rollbackTransaction();

    LogicPrimaryKeyGeneratorContextManager.putPrimaryKey("Order", 5L);
    LogicPrimaryKeyGeneratorContextManager.releaseAll();
    assertThrows(IllegalArgumentException.class, () -> LogicPrimaryKeyGeneratorContextManager.putPrimaryKey("Order", null));
    assertThrows(IllegalArgumentException.class, () -> LogicPrimaryKeyGeneratorContextManager.putPrimaryKey(null, 5L));
  }
}
