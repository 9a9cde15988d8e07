package ru.velnorio.logicpool.impl.cache4;

import COM.intersys.util.CacheException;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Класс-фабрика объектов {@link Logic4Impl} в пуле.
 */
public class Logic4ObjectFactory implements PoolableObjectFactory {
  /**
   * Конструктор.
   * @param aLogic4Pool Пуллер, в котором создаются объекты.
   */
  public Logic4ObjectFactory(final Logic4PoolImpl aLogic4Pool) {
    theLogic4Pool = aLogic4Pool;
  }

  @Override
  public Object makeObject() throws Exception {
    // Each new pooled object opens its own connection. It uses the url, username and password the
    // pool holds at that moment, so later changes affect only objects created afterwards.
    return new Logic4Impl(
      theLogic4Pool,
      theLogic4Pool.getUrl(),
      theLogic4Pool.getUsername(),
      theLogic4Pool.getPassword()
    );
  }

  @Override
  public void destroyObject(Object aObject) throws Exception {
    Logic4Impl logic = (Logic4Impl)aObject;
    logic.destroy();
  }

  @Override
  public boolean validateObject(Object aObject) {
    boolean ret = false;
    // An object of any other type fails validation.
    if (aObject instanceof Logic4Impl) {
      Logic4Impl logic = (Logic4Impl)aObject;
      //Если соединение не отвалилось - предмет пригоден для переиспользования.
      try {
        // If the check throws, ret stays false. The pool then treats the object as invalid and
        // discards it.
        ret = ! logic.isConnectionLost();
      } catch (CacheException e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  /**
   * Objects go in and out of the pool unchanged.
   */
  @Override
  public void activateObject(Object object) throws Exception {

  }

  @Override
  public void passivateObject(Object object) throws Exception {

  }

  /** Пуллер, в котором создаются объекты. */
  private final Logic4PoolImpl theLogic4Pool;
}
