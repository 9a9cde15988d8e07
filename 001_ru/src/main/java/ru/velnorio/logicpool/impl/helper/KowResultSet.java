package ru.velnorio.logicpool.impl.helper;

import java.util.AbstractCollection;
import java.util.Iterator;

import ru.velnorio.logicpool.api.IKowResultSet;
import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.ILogicPool;
import ru.velnorio.logicpool.api.IPkConverter;
import ru.velnorio.logicpool.api.LogicException;
import ru.velnorio.logicpool.api.LogicRuntimeException;

/**
 * Класс, реализующий выборку данных.
 */
public class KowResultSet extends AbstractCollection implements IKowResultSet {

  /** Имя класса БД, на основе которого созданы выборки. */
  protected static final String CLASS_NAME = "TmpKowResult";
  /** Имя поля кол-ва записей в выборке. */
  private static final String FIELD_SIZE = "Count";

  /**
   * Конструктор.
   * @param aLogicPool Подключение к БД.
   * @param aId ИД выборки, редультат выполнения которой расположен во
   * временном классе БД.
   */
  public KowResultSet(final ILogicPool aLogicPool, final String aId) {
    theLogicPool = aLogicPool;
    theTmpKowResultId = aId;
  }

  public void setPkConverter(final IPkConverter aConverter) {
    // Without a converter, iterators return keys as plain strings.
    thePkConverter = aConverter;
  }

  /**
   * A connection is borrowed only to find the first row key and is returned before iteration
   * starts. The iterator borrows its own connection for each step.
   */
  public Iterator iterator() {
    ILogic logic = null;
    try {
      logic = theLogicPool.getLogic();
      // Rows are filtered by the result id. For example, id 42 gives "%KowResultId:42", the same
      // filter the iterator uses for later rows.
      final String firstPk = logic.getFirstId(
        KowResultSetIterator.CLASS_NAME,
        "%KowResultId:" + theTmpKowResultId
      );
      return new KowResultSetIterator(theLogicPool, theTmpKowResultId, firstPk, thePkConverter);
    } catch (LogicException e) {
      throw new LogicRuntimeException(e + "", e);
    } finally {
      // The finally block releases the connection on both paths. If closing throws, that exception
      // replaces any exception from the try block.
      closeLogic(logic);
    }
  }

  public int size() {
    ILogic logic = null;
    int ret = -1;
    try {
      logic = theLogicPool.getLogic();
      // A null Count counts as 0. The cast to int keeps only values within int range unchanged.
      final Long retLong = logic.getLong(CLASS_NAME, theTmpKowResultId, FIELD_SIZE);
      ret = (int)(retLong != null ? retLong : 0);
    } catch (NumberFormatException e) {
      //Нечисловое значение считается пустой выборкой
      ret = 0;
    } catch (LogicException e) {
      throw new LogicRuntimeException(e + "", e);
    } finally {
      closeLogic(logic);
    }
    return ret;
  }

  /**
   * Закрывает сущность и выбрасывает ошибку RuntimeException, если ее
   *  нельзя закрыть.
   * @param aLogic Сущность.
   */
  private static final void closeLogic(final ILogic aLogic) {
    if (aLogic != null) {
      try {
        aLogic.close();
      } catch (LogicException e) {
        throw new LogicRuntimeException(e + "", e);
      }
    }
  }

  /**
   * @see ru.velnorio.logicpool.api.IKowResultSet#close()
   */
  public void close() throws LogicException {
    // The connection is taken outside the try block, so a failing getLogic leaves nothing to
    // release.
    final ILogic logic = theLogicPool.getLogic();
    try {
      // Only the header record in TmpKowResult is deleted here. The iterator deletes the same
      // record once it reaches the end.
      logic.delete(CLASS_NAME, theTmpKowResultId);
    } catch (LogicException e) {
      throw e;
    } finally {
      if (logic != null) {
        logic.close();        
      }
    }
  }

  /** Пулл подключения к БД. */
  private final ILogicPool theLogicPool;
  /** ИД результатов выборки. */
  private final String theTmpKowResultId;
  /** Конвертер первичного ключа из строкового вида. */
  private IPkConverter thePkConverter = null;
}
