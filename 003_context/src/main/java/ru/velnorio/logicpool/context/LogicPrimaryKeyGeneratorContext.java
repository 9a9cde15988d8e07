package ru.velnorio.logicpool.context;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.LogicException;

/**
 * Контекст генерации перичных ключей.
 */
public class LogicPrimaryKeyGeneratorContext {

    private static final Logger LOG = Logger.getLogger(LogicPrimaryKeyGeneratorContext.class);

    /** Список зарезервированных первичных ключей. */
    private ArrayList<PrimaryKeyHolder>         theList = new ArrayList<>();

    /**
     * Добавление первичного ключа.
     *
     * @param aClassname - имя класса первичного ключа.
     * @param aKey - первичный ключ.
     */
    public void putPrimaryKey(String aClassname, Object aKey) {
        if (aClassname == null) throw new IllegalArgumentException("aClassname не может быть NULL");
        if (aKey == null) throw new IllegalArgumentException("aKey не может быть NULL");

        // кладем
        theList.add(new PrimaryKeyHolder(aClassname, aKey));
    }

    /**
     * Очистка списка первичных ключей (очистка идентификатров).
     *
     * @throws LogicException генерируемое исключение.
     */
    public void clear() throws LogicException {
        // The ILogic comes from this thread's transaction context, so this must run on the thread
        // that began the transaction; with none bound, each releaseId call fails and the failure
        // is only logged.
        ILogic logic = LogicTransactionContextManager.getLogic();

        for (PrimaryKeyHolder keyHolder: theList) {
            // пока так
            Object pk = keyHolder.getPrimaryKey();

            if (pk instanceof Long) {
                // Each failure is logged and the loop goes on, so one bad key does not stop the
                // rest from being released.
                try {
                    logic.releaseId(keyHolder.getClassname(), (Long)pk);
                } catch (Exception e) {
                    LOG.error("e = " + e);
                }

            } else {
                // Пока так
                LOG.error("Первичный ключ может быть только типа Long (пока).");
            }
        }
        // освобожденные ключи больше не храним.
        theList.clear();
    }

}
