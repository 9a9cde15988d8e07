/*
 * Hands out Logic5Impl objects from a commons-pool GenericObjectPool and turns pool failures into
 * LogicException. The constructor builds the pool around a Logic5ObjectFactory bound to this
 * instance, which is how new objects get their connection settings.
 */
package ru.velnorio.logicpool.impl.cache5;

import java.util.NoSuchElementException;

import org.apache.commons.pool.impl.GenericObjectPool;

import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.ILogicPool;
import ru.velnorio.logicpool.api.LogicException;
import ru.velnorio.logicpool.impl.helper.AbstractLogicPool;

/**
 * Управляет пулом логических объектов для связи с базой данных Cache 5.
 */
public class LogicPool5Impl extends AbstractLogicPool implements ILogicPool {
	private final GenericObjectPool thePool;

	public LogicPool5Impl() {
		super();
		thePool = new GenericObjectPool(new Logic5ObjectFactory(this));
		// Once the active limit is reached, borrowObject throws NoSuchElementException at once
		// instead of waiting, and getLogic reports that as the connection limit being exceeded.
		thePool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_FAIL);
		// Each object is checked through the factory before it is handed out, so objects with a
		// lost connection are destroyed.
		thePool.setTestOnBorrow(true);
	}

	public ILogic getLogic() throws LogicException {
		try {
			return (Logic5Impl) thePool.borrowObject();
		} catch (NoSuchElementException e) {
			throw new LogicException(
					"Превышено максимальное количество ("
					+ getMaxConnections()
					+ ") подключений к базе данных", e);
		} catch (Exception e) {
			throw new LogicException(e.getMessage() + " 1111", e);
		}
	}

	protected void releaseLogic(ILogic aLogic) throws LogicException {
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
			// Only idle objects are destroyed here; borrowed ones stay active.
			thePool.clear();
		} catch (Exception e) {
			throw new LogicException(e.getMessage(), e);
		}
	}

	public void setMaxConnections(int aMaxConnections) {
		thePool.setMaxActive(aMaxConnections);
	}

	public int getMaxConnections() {
		return thePool.getMaxActive();
	}
}
