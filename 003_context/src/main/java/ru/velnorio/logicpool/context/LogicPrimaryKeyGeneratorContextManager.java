package ru.velnorio.logicpool.context;

import org.apache.log4j.Logger;

import ru.velnorio.logicpool.api.LogicException;

/**
 * Context manager для контекста генерирования первичных ключей.
 */
public class LogicPrimaryKeyGeneratorContextManager {

    private static final boolean CAN_TRACE = true;
    private static final Logger LOG = Logger.getLogger(LogicPrimaryKeyGeneratorContextManager.class);

    /** Thread local для локального хранения списка первичных ключей LogicPrimaryKeyGeneratorContext. */
    private static final ThreadLocal<LogicPrimaryKeyGeneratorContext> THREAD_LOCAL =
            new ThreadLocal<LogicPrimaryKeyGeneratorContext>();

    /**
     * Добавление первичного ключа.
     *
     * @param aClassname - имя класса первичного ключа.
     * @param aKey - первичный ключ.
     */
    public static void putPrimaryKey(String aClassname, Object aKey) {

        LOG.debug("putPrimaryKey() [ aClassname= " + aClassname + " , aKey = " + aKey);

        // получаем LogicPrimaryKeyGeneratorContext
        LogicPrimaryKeyGeneratorContext ctx = THREAD_LOCAL.get();
        // The context is created on this thread's first key, so keys from different threads never
        // mix.
        if (ctx == null) {
            ctx = new LogicPrimaryKeyGeneratorContext();

            // кладем в thread local
            THREAD_LOCAL.set(ctx);
        }

        ctx.putPrimaryKey(aClassname, aKey);
    }

    /**  Освобождение всех идентификаторов. */
    public static void releaseAll() {

        LOG.debug("releaseAll() ...");

        LogicPrimaryKeyGeneratorContext ctx = THREAD_LOCAL.get();
        if (ctx != null) {
            // The context is removed before clear(), so the next key on this thread starts a fresh
            // context even if clear() throws. A LogicException is only logged, not passed to the
            // caller.
            THREAD_LOCAL.remove();

            try {
                ctx.clear();

            } catch (LogicException e) {
                LOG.error("releaseAll()", e);
            }
        }
    }
}
