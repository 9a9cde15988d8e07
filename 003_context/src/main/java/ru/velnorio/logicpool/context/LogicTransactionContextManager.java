package ru.velnorio.logicpool.context;

import org.apache.log4j.Logger;

import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.LogicException;

/**
 * Дополнительный local thread contex для транзаций.
 */
public class LogicTransactionContextManager {

    /**
     * log4j.
     */
    private static final Logger LOG = Logger.getLogger(LogicTransactionContextManager.class);

    /**
     * Для отладки.
     */
    private static final boolean DEBUG = true;

    /** Thread local для локального хранения ссылки на ILogic. */
    private static ThreadLocal<ILogic>  THREAD_LOCAL = new ThreadLocal<ILogic>();

    /**
     * Получение ILogic для работы в транзакции.
     *
     * @return ILogic текущего потока или null.
     */
    public static ILogic getLogic() {

        LOG.debug("getLogic() Получение ILogic ");

        // This is null when no transaction was started on this thread, or after a commit or
        // rollback.
        ILogic logic = THREAD_LOCAL.get();
        LOG.debug("getLogic() logic = " + logic);

        return logic;
    }

    /**
     * Начало транзакции.
     *
     * @param aLogic к которой ассоциировано начало транзакции.
     * @throws LogicException генерируемое исключение.
     */
    public static void startTransaction(ILogic aLogic) throws LogicException {

        // The ILogic is bound before txStart(), so getLogic() already returns it while the
        // transaction starts. If txStart() throws, it stays bound to this thread.
        LOG.debug("startTransaction() Начало транзакции: " + aLogic);

        // Кладем в thread local
        THREAD_LOCAL.set(aLogic);

        // запускаем транзакцию.
        aLogic.txStart();
    }

    /**
     * Завершение транзакции.
     *
     * @throws LogicException генерируемое исключение.
     */
    public static void commitTransaction() throws LogicException {

        LOG.debug("commitTransaction() Завершение транзакции ...");

        ILogic logic = THREAD_LOCAL.get();
        // The ILogic is unbound before txCommit(), so the thread is cleared even if txCommit() or
        // close() throws. close() also runs when txCommit() throws, and the commit's error is
        // the one passed on.
        THREAD_LOCAL.remove();
        if (logic != null) {
            // завершаем транзакцию
            try {
                logic.txCommit();
            } catch (LogicException e) {
                // закрываем ресурс и при ошибке.
                try {
                    logic.close();
                } catch (LogicException closeError) {
                    e.addSuppressed(closeError);
                }
                throw e;
            }

            // закрываем ресурс.
            logic.close();

        } else {
            // TODO Что делать ???
            LOG.debug("commitTransaction(): Нет ILogic");
        }
    }

    /**
     * Отат транзакции.
     *
     * @throws LogicException генерируемое исключение.
     */
    public static void rollbackTransaction() throws LogicException {

        LOG.debug("rollbackTransaction() Откат транзакции");

        ILogic logic = THREAD_LOCAL.get();
        // With no bound ILogic this only logs and throws nothing. If txRollback() throws, close()
        // still runs.
        if (logic != null) {
            THREAD_LOCAL.remove();

            // завершаем транзакцию
            try {
                logic.txRollback();
            } finally {
                // закрываем ресурс.
                logic.close();
            }

        } else {
            // TODO Что делать ???
            LOG.debug("rollbackTransaction(): Нет ILogic");
        }
    }
}
