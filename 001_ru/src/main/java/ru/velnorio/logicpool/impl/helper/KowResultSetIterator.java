package ru.velnorio.logicpool.impl.helper;

import java.util.Iterator;
import java.util.NoSuchElementException;

import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.ILogicPool;
import ru.velnorio.logicpool.api.IPkConverter;
import ru.velnorio.logicpool.api.LogicException;
import ru.velnorio.logicpool.api.LogicRuntimeException;

/**
 * Класс-итератор определенного класса объекта (для постраничной выборки).
 */
public class KowResultSetIterator implements Iterator {

  /** Имя класса БД, содержащего результаты выборки. */
  protected static final String CLASS_NAME = "TmpKowResultRow";

  /**
   * Конструктор.
   * @param aLogicPool Подключение к БД.
   * @param aId ИД выборки, редультат выполнения которой расположен во
   * временном классе БД.
   * @param aFirstPk первичный ключ первого элемента выборки.
   * @param aPkConverter Класс-конвертер первичного ключа.
   */
  public KowResultSetIterator(
    final ILogicPool aLogicPool, final String aId,
    final String aFirstPk, final IPkConverter aPkConverter) {
    theLogicPool = aLogicPool;
    theTmpKowResultId = aId;
    theFirstPk = aFirstPk;
    thePkConverter = aPkConverter;
  }

  /**
   * @see java.util.Iterator#hasNext()
   */
  public boolean hasNext() {
    // hasNext never advances. It only looks up the key after the current one.
    final String next = getNext();
    if (next == null) {
      // Once no key is left, the result header is deleted, the same record KowResultSet.close()
      // deletes. Calling hasNext again at the end repeats the delete.
      ILogic logic = null;
      try {
        logic = theLogicPool.getLogic();
        logic.delete(KowResultSet.CLASS_NAME, theTmpKowResultId);
      } catch (LogicException e) {
        throw new LogicRuntimeException(e + "", e);
      } finally {
        closeLogic(logic);
      }
    }
    return next != null;
  }

  /**
   * @see Iterator#next()
   */
  public Object next() {
    // next repeats the lookup hasNext made, so a hasNext/next pair costs two server lookups and
    // two borrowed connections.
    final String next = getNext();
    if (next == null) {
      throw new NoSuchElementException("Нет следующего элемента");
    } else {
      // Setting the current key is what advances the iterator.
      theCurrentPk = next;
      // With LongPkConverter, the key "15" is returned as Long 15.
      return thePkConverter == null ? theCurrentPk : thePkConverter.convert(theCurrentPk);
    }
  }

  /**
   * Возвращает следующий первичный ключ выборки.
   * @return строковое представление первичного ключа.
   */
  private String getNext() {
    ILogic logic = null;
    String ret = null;
    try {
      logic = theLogicPool.getLogic();
      // Before the first next, the first key given to the constructor is used. A null first key
      // means the result is empty.
      if (theCurrentPk == null) {
        ret = theFirstPk;
      } else {
        // Each later key is looked up from the current key within this result only, using the
        // "%KowResultId:" filter.
        final String nextPk = logic.getNextId(
          CLASS_NAME,
          theCurrentPk,
          "%KowResultId:" + theTmpKowResultId
        );
        // The server signals the end with either null or an empty string, and both end the
        // iteration.
        if (nextPk == null || "".equals(nextPk)) {
          ret = null;
        } else {
          ret = nextPk;
        }
      }
    } catch (LogicException e) {
      throw new LogicRuntimeException(e + "", e);
    } finally {
      closeLogic(logic);
    }
    return ret;
  }

  /**
   * @see java.util.Iterator#remove()
   */
  public void remove() {
    throw new UnsupportedOperationException("Метод remove() не реализован.");
  }

  /**
   * Закрывает сущность и выбрасывает ошибку RuntimeException,
   * если ее нельзя закрыть.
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

  /** Подключение к БД. */
  private final ILogicPool theLogicPool;
  /** ИД результатов выборки. */
  private final String theTmpKowResultId;
  /** Первый первичный ключ выборки. */
  private final String theFirstPk;
  /** Конвертер первичного ключа из строкового вида. */
  private final IPkConverter thePkConverter;
  /** Текущий первичный ключ выборки. */
  private String theCurrentPk = null;
}
