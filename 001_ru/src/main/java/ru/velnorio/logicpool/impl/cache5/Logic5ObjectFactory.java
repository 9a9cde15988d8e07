/*
 * Creates, validates and destroys Logic5Impl objects for a commons-pool pool, reading the
 * connection URL, user name and password from the owning LogicPool5Impl each time a new object is
 * made.
 */
package ru.velnorio.logicpool.impl.cache5;

import com.intersys.objects.CacheException;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Фабрика для производства логических объектов.
 */
public class Logic5ObjectFactory implements PoolableObjectFactory {
	private final LogicPool5Impl theLogic5Pool;

	public Logic5ObjectFactory(LogicPool5Impl aLogic5Pool) {
		theLogic5Pool = aLogic5Pool;
	}

	public Object makeObject() throws Exception {
		return new Logic5Impl(theLogic5Pool, theLogic5Pool.getUrl(),
				theLogic5Pool.getUsername(), theLogic5Pool.getPassword());
	}

	public void destroyObject(Object aObject) throws Exception {
		Logic5Impl logic = (Logic5Impl) aObject;
		logic.destroy();
	}

	/**
	 * Any object that is not a Logic5Impl, or whose connection check throws CacheException, counts
	 * as invalid, so the pool discards it.
	 */
	public boolean validateObject(Object aObject) {
		if (aObject instanceof Logic5Impl) {
			Logic5Impl logic = (Logic5Impl) aObject;
			try {
				return !logic.isConnectionLost();
			} catch (CacheException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * No setup or reset happens on borrow or return, so objects keep their state between callers.
	 */
	public void activateObject(Object object) throws Exception {
	}

	public void passivateObject(Object object) throws Exception {
	}
}
