package ru.velnorio.logicpool.impl.cache4;

import java.util.NoSuchElementException;

import org.apache.commons.pool.impl.GenericObjectPool;

import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.ILogicPool;
import ru.velnorio.logicpool.api.LogicException;
import ru.velnorio.logicpool.impl.helper.AbstractLogicPool;

/**
 * Класс-пуллер подключений к базе данных Cache.
 */
public class Logic4PoolImpl extends AbstractLogicPool implements ILogicPool {

  /** Конструктор. */
  public Logic4PoolImpl() {
    // The factory keeps this pool so it can read connection settings each time it creates an
    // object.
    thePool = new GenericObjectPool(new Logic4ObjectFactory(this));
    //Кидать исключение в случае отсутствия свободных подключений к базе.
    thePool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_FAIL);
    //Проверять валидность используемого подключения к базе.
    //(фабрика всё равно проверяет не отвалилось ли оно окончательно)
    thePool.setTestOnBorrow(true);
  }

  @Override
  public ILogic getLogic() throws LogicException {
    try {
      return (Logic4Impl)thePool.borrowObject();
    } catch (NoSuchElementException e) {
      // Under WHEN_EXHAUSTED_FAIL, borrowing beyond maxActive raises NoSuchElementException at
      // once. That case is reported together with the limit.
      throw new LogicException(
        "Превышено максимальное количество (" + getMaxConnections()
          + ") подключений к базе данных",
        e
      );
    } catch (Exception e) {
      throw new LogicException(e + " 1111", e);
    }
  }

  /**
   * Every borrowed object must come back through here. Until then it counts as active and uses up
   * the limit.
   */
  protected void releaseLogic(final ILogic aLogic) throws LogicException {
    try {
      thePool.returnObject(aLogic);
    } catch (Exception e) {
      throw new LogicException(e.getMessage(), e);
    }
  }

  public int getActiveConnections() {
    return thePool.getNumActive();
  }

  public void closeAllConnections() throws LogicException {
    try {
      // GenericObjectPool.clear() destroys only idle objects. Objects that are currently borrowed
      // stay open.
      thePool.clear();
    } catch (Exception e) {
      throw new LogicException(e.getMessage(), e);
    }
  }

  public void setMaxConnections(int aMaxConnections) {
    // In GenericObjectPool a negative value means no limit on active objects.
    thePool.setMaxActive(aMaxConnections);
  }

  public int getMaxConnections() {
    return thePool.getMaxActive();
  }

  /** Пул объектов, использующихся для работы с БД. */
  private final GenericObjectPool thePool;
}
