/*
 * Implements ILogic over one Cache connection: the constructor opens a database with
 * CacheDatabase.getDatabase and wraps it in a Logic5 proxy, and the methods forward to Logic5
 * calls such as Set, Get, Next, Del, NewId, ReleaseId, Call, KowQuery and the transaction calls.
 * The typed getters and setters turn values into strings and go through getString and setString,
 * which build a "field:value" argument and replace ':' and '#' inside values first. Most write
 * calls treat the exact return "1" as success, and failures become LogicException. A single flag
 * tracks one open transaction. close() hands the instance back to LogicPool5Impl, while destroy()
 * releases the proxy and closes the database.
 */
package ru.velnorio.logicpool.impl.cache5;

import Server.Logic5;

import com.intersys.objects.CacheDatabase;
import com.intersys.objects.CacheException;
import com.intersys.objects.Database;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;

import ru.velnorio.logicpool.api.IKowResultSet;
import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.LogicException;
import ru.velnorio.logicpool.impl.helper.KowResultSet;
import ru.velnorio.logicpool.impl.util.DateConverter;

public class Logic5Impl implements ILogic {

    /**
     * A typed null passed for the Logic5 arguments a call does not use; unlike toCache(null), it
     * reaches Logic5 as null and not as "".
     */
    private static final String NULL = null;
    private static final char COLON = ':';
    /**
     * Replaces ':' inside written values, so the ':' that setString puts between field name and
     * value stays the only one; restoreIllegalChars maps it back on read.
     */
    private static final char COLON_REPLACEMENT = 23;
    /**
     * '#' in a written value becomes '*', and nothing maps it back: "a#b" is stored and read as
     * "a*b".
     */
    private static final char CELL = '#';
    private static final char CELL_REPLACEMENT = '*';
    // true in case of open transaction
    private boolean theIsInTransaction = false;
    //cache database
    private final Database theDatabase;
    //logic instance
    private final Logic5 theLogic;
    //logic pool
    private final LogicPool5Impl theLogicPool;

    @Override
    public void setIndexByVarList(String aClassName, long aObjectId, String aVarList) throws LogicException {
        // The id is sent as its decimal string, so 42 becomes "42".
        setIndexByVarList(aClassName,Long.toString(aObjectId) , aVarList);
    }

    @Override
    public void setIndexByVarList(String aClassName, String aObjectId, String aVarList) throws LogicException {
        try {
            // Only class, id and variable list are given; aObjectId and aVarList are passed
            // unchanged, so null stays null. Success is only the exact string "1".
            final String ret = theLogic.Set(aClassName, aObjectId, NULL, NULL, NULL, NULL, aVarList);
            if (!"1".equals(ret)) {
                throw new LogicException(
                        new StringBuilder("Ошибка при установки индекса [ aClassName=")
                        .append(aClassName)
                        .append(", aObjectId=")
                        .append(aObjectId)
                        .append(", aVarList=")
                        .append(aVarList)
                        .append("]. Код возврата функции Server.Logic.Set(..): ")
                        .append(ret)
                        .toString());
            }
        } catch (CacheException e) {
            // The LogicException thrown for a bad return code is not a CacheException, so it
            // passes this catch unchanged.
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public Long newIdLongAndLock(String aClassName) throws LogicException {
        try {
            // getLong parses NewId's "status#value" reply, for example "1#57" gives 57; a null
            // reply gives null.
            return getLong(theLogic.NewId(aClassName), "NewId");
        } catch (Exception e) {
            // This catches Exception, so a LogicException or NumberFormatException from getLong is
            // also wrapped here with this message, and the original stays as the cause.
            throw new LogicException(
                    "Ошибка при получении нового идентификатора объекта. [ aClassName = '" + aClassName + "' ]"
                    , e);
    }
    }

    @Override
    public void releaseId(String aClassName, long aId) throws LogicException {
        try {
            // Because the catch below takes any Exception, the LogicException for a return other
            // than "1" is itself wrapped in the outer message.
            final String ret = theLogic.ReleaseId(aClassName, String.valueOf(aId));
            if (!"1".equals(ret)) {
                throw new LogicException("Неверный возврат у метода Server.Logic.ReleaseId(), код возврата - "+ret);
            }
        } catch (Exception e) {
            throw new LogicException(
                    "Ошибка освобождения захваченного идентификатора "+aId+" у класса "+aClassName
                    , e);
    }
    }

    @Override
    public void txStart() throws LogicException {
        if (theIsInTransaction) {
            // A second txStart before commit or rollback fails here without calling TStart, so the
            // open transaction is left as it was.
            throw new LogicException("Вложенные транзакции не поддерживаются Cache. Попытка вызвать метода txStart() при активной транзакции.");
        }

        try {
            if (!theLogic.TStart()) {
                throw new LogicException("Ошибка при старте транзакции. Метод TStart() вернул false");
            }
        } catch (CacheException e) {
            throw new LogicException("Ошибка при начале транзакции", e);
        }
        // The flag is set only after TStart succeeds, so close() rolls back no transaction that
        // never started.
        theIsInTransaction = true;
    }

    @Override
    public void txCommit() throws LogicException {
        if (!theIsInTransaction) {
            // Without a prior txStart the call fails before contacting the database.
            throw new LogicException("Транзакция не была начата.");
        }

        try {
            if (!theLogic.TCommit()) {
                throw new LogicException("Ошибка при завершении транзакции. Метод TCommit() вернул false");
            }
        } catch (CacheException e) {
            throw new LogicException("Ошибка при завершении транзакции", e);
        }
        // The flag is cleared only after TCommit succeeds. After a failed commit the transaction
        // is still open, so txRollback() or close() rolls it back.
        theIsInTransaction = false;
    }

    @Override
    public void txRollback() throws LogicException {
        if (!theIsInTransaction) {
            // Fails without calling TRollback, so a second rollback or a rollback after commit has
            // no effect on the database.
            throw new LogicException("Транзакция не была начата.");
        }

        // The flag is cleared before TRollback, so close() does not retry a failed rollback.
        theIsInTransaction = false;
        try {
            if (!theLogic.TRollback()) {
                throw new LogicException("Ошибка при отмене транзакции. Метод TRollback() вернул false");
            }
        } catch (CacheException e) {
            throw new LogicException("Ошибка при отмене транзакции", e);
        }
    }

    @Override
    public void setBigDecimal(String aClassName, String aObjectId, String aFieldName, BigDecimal aValue) throws LogicException {
        // A null BigDecimal is stored as "0", while setLong stores null as "". BigDecimal.toString
        // can give exponent form: new BigDecimal("1E+3") is written as "1E+3".
        setString(aClassName, aObjectId, aFieldName, aValue != null ? aValue.toString() : "0");
    }

    @Override
    public String getPreviousId(String aClassName, String aCurrentId, String aVarList) throws LogicException {
        try {
            // The same Next call as getNextId with a variable list, except that the fourth
            // argument is "-1" where getNextId passes "1".
            return fromCache(theLogic.Next(aClassName, toCache(aCurrentId), "1", "-1", NULL, NULL, NULL, NULL, toCache(aVarList)));
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public String getPreviousId(String aClassName, String aCurrentId) throws LogicException {
        try {
            return fromCache(theLogic.Next(aClassName, toCache(aCurrentId), "1", "-1", NULL, NULL, NULL, NULL, NULL));
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isExists(String aClassName, String aObjectId, String aVarList) throws LogicException {
        try {
            // Get with no field name: any result other than exactly "0", including null or "",
            // counts as existing.
            final String result = fromCache(theLogic.Get(aClassName, toCache(aObjectId), NULL, NULL, NULL, toCache(aVarList)));
            return !("0".equals(result));
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    private static String toCache(String aStr) {
        // Maps null to "" before a value goes to Logic5. Only some methods use it; the getString
        // overloads, for example, pass aObjectId as it is.
        return aStr != null ? aStr : "";
    }

    @Override
    public void setString(String aClassName, String aObjectId, String aFieldName, String aValue, String aVarList) throws LogicException {
        try {
            // Same as the four-argument setString, plus the variable list as the last argument. A
            // null value becomes "" first. Only the value is cleaned, so a ':' in aFieldName
            // reaches Set as it is. Example: field "name", value "a:b#c" gives "name:a" +
            // COLON_REPLACEMENT + "b*c".
            final String ret = theLogic.Set(aClassName, toCache(aObjectId),
                    aFieldName + ":" + removeIllegalChars(toCache(aValue)), NULL, NULL, NULL, toCache(aVarList));

            if (!"1".equals(ret)) {
                // The format uses explicit indexes: %5$s is the return code and %6$s the variable
                // list. The message shows the value as passed, before cleaning.
                throw new LogicException(String.format("Ошибка при записи поля '%1$s' со значением '%2$s' "
                        + "у объекта '%3$s' с идентификатором '%4$s' "
                        + "с проходными переменными: '%6$s', код возврата функции Server.Logic.Set(..): '%5$s'",
                        aFieldName, aValue, aClassName, aObjectId, ret, aVarList), null);
            }
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    private static String fromCache(String aStr) {
        // Returns Logic5's result as it came, null included.
        return aStr;
    }

    @Override
    public String getLastId(String aClassName, String aVarList) throws LogicException {
        try {
            // With NULL as the current id and "-1" as the fourth argument, Next starts from no id
            // in the direction opposite to getFirstId.
            return fromCache(theLogic.Next(aClassName, NULL, "1", "-1", NULL, NULL, NULL, NULL, toCache(aVarList)));
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public String getLastId(String aClassName) throws LogicException {
        try {
            return theLogic.Next(aClassName, NULL, "1", "-1", NULL, NULL, NULL, NULL, NULL);
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public void delete(String aClassName, String aObjectId, String aVarList) throws LogicException {
        try {
            final String ret = theLogic.Del(aClassName, aObjectId, NULL, aVarList);
            if (!"1".equals(ret)) {
                throw new LogicException(String.format("Ошибка при удалении объекта %1$s с идентификатором %2$s, код возврата функции Server.Logic.Del(..): '%3$s'",
                        aClassName, aObjectId, ret), null);
            }
        } catch (CacheException e) {
            throw new LogicException(String.format("Ошибка при удалении объекта %1$s с идентификатором %2$s",
                    aClassName, aObjectId), e);
        }
    }

    @Override
    public String invokeStatic(String aClassName, String aMethodName, String aVarList) throws LogicException {
        try {
            // The raw Call result is returned without any "1" check. The fourth argument is null.
            return theLogic.Call(aClassName, aMethodName, aVarList, null);
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public void setBoolean(String aClassName, String aObjectId, String aFieldName, Boolean aValue) throws LogicException {
        // true becomes "1" and false becomes "0". null stays null, and setString then stores it as
        // "".
        String value = aValue != null ? (aValue ? "1" : "0") : null;
        setString(aClassName, aObjectId, aFieldName, value);
    }

    @Override
    public Boolean getBoolean(String aClassName, long aObjectId, String aFieldName) throws LogicException {
        String str = getString(aClassName, aObjectId, aFieldName);
        // Only the exact "1" gives true; null, "" and "0" all give false, so the result is never
        // null.
        return str != null && "1".equals(str);
    }

    @Override
    public Boolean getBoolean(String aClassName, String aObjectId, String aFieldName) throws LogicException {
        String str = getString(aClassName, aObjectId, aFieldName);
        return str != null && "1".equals(str);
    }

    /**
     * Создаёт нового посредника к хранилищу.
     *
     * @param aUrl URL строка, идентифицирующая базу данных КэшЕ
     * @param aUsername логин
     * @param aPassword пароль
     * @throws ru.velnorio.logicpool.api.LogicException
     */
    public Logic5Impl(LogicPool5Impl aLogicPool, String aUrl, String aUsername, String aPassword)
            throws LogicException {
        super();
        try {
            theLogicPool = aLogicPool;
            // If getDatabase throws, no Logic5 is created and the exception becomes a
            // LogicException. The final fields may be set inside try because the catch always
            // throws.
            theDatabase = CacheDatabase.getDatabase(aUrl, aUsername, aPassword);
            theLogic = new Logic5(theDatabase);
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public String getString(String aClassName, String aObjectId, String aFieldName, String aVarList)
            throws LogicException {

        try {
            // The result of Get may be null; a replaced ':' is restored.
            return restoreIllegalChars(theLogic.Get(aClassName, aObjectId, aFieldName, null, null, aVarList));
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public void delete(String aClassName, String aObjectId) throws LogicException {
        try {
            // Unlike the three-argument delete, Del's return value is not checked, so only a
            // CacheException signals failure.
            theLogic.Del(aClassName, aObjectId, null, null);
        } catch (CacheException e) {
            throw new LogicException(String.format("Ошибка при удалении объекта %1$s с идентификатором %2$s",
                    aClassName, aObjectId), e);
        }
    }

    @Override
    public String getFirstId(String aClassName) throws LogicException {
        try {
            // With no current id and "1" as the fourth argument, Next starts from no id in the
            // direction getNextId uses.
            return theLogic.Next(aClassName, null, "1", "1", null, null, null, null, null);
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public String getFirstId(String aClassName, String aAttributeList) throws LogicException {
        try {
            return theLogic.Next(aClassName, null, "1", "1", null, null, null, null, aAttributeList);
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public long getFirstIdLong(String aClassName) throws LogicException, ParseException {
        // A null or non-numeric id makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(getFirstId(aClassName));
    }

    /**
     * Возвращает целочисленный идентификатор, следующий за последним
     * идентификатором объектов заданного класса.
     *
     * @param aClassName имя класса
     * @return идентификатор нового класса
     * @throws LogicException если ошибка
     */
    @Override
    public Long getNewIdLong(String aClassName) throws LogicException {
        try {
            // Takes the id that getLastId would return and adds one, so "41" gives 42. A null or
            // non-numeric id throws NumberFormatException, which this catch does not wrap.
            final String last = fromCache(theLogic.Next(aClassName, NULL, "1", "-1", NULL, NULL, NULL, NULL, NULL));
            long lastLong = Long.parseLong(last);
            return ++lastLong;
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public String getNextId(String aClassName, String aCurrentId) throws LogicException {
        try {
            // aCurrentId is sent as "" when null; the fourth argument "1" is what getPreviousId
            // replaces with "-1".
            return fromCache(theLogic.Next(aClassName, toCache(aCurrentId), "1", "1", NULL, NULL, NULL, NULL, NULL));
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public String getNextId(String aClassName, String aCurrentId, String aAttributeList) throws LogicException {
        try {
            return fromCache(theLogic.Next(aClassName, toCache(aCurrentId), "1", "1", NULL, NULL, NULL, NULL, toCache(aAttributeList)));
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public IKowResultSet kowFind(String aClassName, String aQuery)
            throws LogicException {
        try {
            // KowQuery returns a string id; KowResultSet gets that id and the pool, not this
            // instance. On failure the LogicException has an empty message, and the detail is only
            // in the cause.
            final String id = fromCache(theLogic.KowQuery(aClassName, toCache(aQuery)));
            return new KowResultSet(theLogicPool, id);
        } catch (CacheException e) {
            throw new LogicException("", e);
        }
    }

    @Override
    public final void close() throws LogicException {
        // With an open transaction, close() rolls back and returns the instance to the pool, even
        // if the rollback fails. It then still throws, so the caller learns the changes were
        // discarded.
        if (theIsInTransaction) {
            try {
                txRollback();
            } finally {
                theLogicPool.releaseLogic(this);
            }
            // Reached only when txRollback succeeds; if it throws, that exception propagates after
            // the release in finally.
            throw new LogicException("При открытой транзакции нельзя просто закрыть ILogic. Транзакция отменена. Изменения не сохранены.");
        } else {
            theLogicPool.releaseLogic(this);
        }
    }

    @Override
    public final boolean isExists(String aClassName, long aObjectId)
            throws LogicException {
        // Delegates with the id as a decimal string.
        return isExists(aClassName, String.valueOf(aObjectId));
    }

    @Override
    public final boolean isExists(String aClassName, String aObjectId)
            throws LogicException {
        try {
            // Same check as the three-argument isExists, with no variable list.
            final String result = fromCache(theLogic.Get(aClassName, toCache(aObjectId), NULL, NULL, NULL, NULL));
            return !("0".equals(result));
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public final String getString(
            String aClassName, String aObjectId, String aFieldName)
            throws LogicException {

        try {
            // aObjectId goes to Get without toCache, so a null id reaches Logic5 as null.
            return restoreIllegalChars(theLogic.Get(aClassName, aObjectId, aFieldName, null, null, null));
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public final String getString(
            String aClassName, long aObjectId, String aFieldName)
            throws LogicException {

        return getString(aClassName, String.valueOf(aObjectId), aFieldName);
    }

    @Override
    public final Long getLong(
            String aClassName, long aObjectId, String aFieldName)
            throws NumberFormatException, LogicException {

        final String str = getString(aClassName, aObjectId, aFieldName);
        // null gives null; "" or any non-numeric text throws NumberFormatException, which is not
        // wrapped.
        return str != null ? Long.valueOf(str) : null;
    }

    @Override
    public final Long getLong(
            String aClassName, String aObjectId, String aFieldName)
            throws NumberFormatException, LogicException {

        final String str = getString(aClassName, aObjectId, aFieldName);
        return str != null ? Long.valueOf(str) : null;
    }

    @Override
    public final Date getDate(
            String aClassName, long aObjectId, String aFieldName)
            throws LogicException, ParseException {
        // setDate writes with DateConverter.formatToGlobale; this reads the stored string with
        // getDateFromGlobale.
        return DateConverter.getDateFromGlobale(getString(aClassName, aObjectId, aFieldName));
    }

    /**
     *
     * @param aGlobaleName имя вызываемой глобалы
     */
    @Override
    public String getParentString(
            String aGlobaleName,
            String aParentField, String aParentValue,
            String aFieldName, long aIndex) throws LogicException {
        try {
            // aParentField is passed as the class name and aIndex as the id, and the variable list
            // is built from the other arguments: global "G", field "P" and value "7" give
            // P:G("7"). The result does not go through restoreIllegalChars.
            return theLogic.Get(aParentField, String.valueOf(aIndex), aFieldName, null, null,
                aParentField + ":" + aGlobaleName + "(\"" + aParentValue + "\")");
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }

    }

    @Override
    public long getParentLong(
            String aGlobaleName,
            String aParentField, String aParentValue,
            String aFieldName, long aIndex) throws LogicException {

        // A null or non-numeric result throws NumberFormatException.
        return Long.parseLong(getParentString(aGlobaleName, aParentField, aParentValue, aFieldName, aIndex));
    }

    @Override
    public void setString(String aClassName, String aObjectId, String aFieldName, String aValue) throws LogicException {
        try {
            final String ret = theLogic.Set(aClassName, toCache(aObjectId),
                    aFieldName + ":" + removeIllegalChars(toCache(aValue)), NULL, NULL, NULL, NULL);

            if (!"1".equals(ret)) {
                throw new LogicException(String.format("Ошибка при записи поля '%1$s' со значением '%2$s' "
                        + "у объекта '%3$s' с идентификатором '%4$s', код возврата функции Server.Logic.Set(..): '%5$s'",
                        aFieldName, aValue, aClassName, aObjectId, ret), null);
            }
        } catch (CacheException e) {
            throw new LogicException(e.getMessage(), e);
        }
    }

    @Override
    public void setDate(String aClassName, String aObjectId, String aFieldName,
            Date aValue) throws LogicException {

        // The date is formatted by DateConverter.formatToGlobale and then stored as a string.
        setString(aClassName, aObjectId, aFieldName, DateConverter.formatToGlobale(aValue));

    }

    @Override
    public void setLong(String aClassName, String aObjectId, String aFieldName,
            Long aValue) throws LogicException {

        // A null Long reaches setString as null and is stored as "".
        setString(aClassName, aObjectId, aFieldName, aValue != null ? aValue.toString() : null);
    }

    /**
     * Закрывает все ресурсы.
     *
     * @throws CacheException при невозможности формально закрыть
     */
    protected void destroy() throws CacheException {
        // The proxy is released before the database it was built on is closed.
        theLogic.release();
        theDatabase.close();
    }

    /**
     * Проверяет, живо ли подключение к Cache
     *
     * @return false если подключение живо
     * @throws com.intersys.objects.CacheException
     */
    public boolean isConnectionLost() throws CacheException {
        try {
            // isAlive's return value is ignored; only an exception counts as a lost connection.
            // Any Exception is caught and printed to standard output.
            theLogic.isAlive();
            return false;
        } catch (Exception e) {
            System.out.println("Logic5Impl.isConnectionLost(): " + e);
        }
        return true;
    }

    private static Long getLong(final String aResult, final String aMethodName)
            throws LogicException {

        final Long ret;

        if (aResult == null) {
            // A null reply maps to null and is not treated as an error.
            ret = null;
        } else {
            // Example "1#57": the first token "1" is the status and the second, "57", is the
            // value. "0#57" throws, and "1" alone throws because there is no value.
            // StringTokenizer skips empty tokens, so "#1#57" also gives 57. Tokens after the
            // second are ignored.
            final StringTokenizer st = new StringTokenizer(aResult, "#");

            if (!st.hasMoreTokens()) {
                // Reached for "" or a string made only of '#'.
                throw new LogicException("Неправильно сформирована строка возврата у метода: " + aMethodName + ". Код возврата: "
                        + aResult);
            }

            final String result = st.nextToken();

            if (!("1".equals(result))) {
                throw new LogicException("Ошибка вызова метода "
                        + aMethodName
                        + " Код возврата: " + aResult);
            }

            if (!st.hasMoreElements()) {
                throw new LogicException("Нет возвращаемого значения у метода: "
                        + aMethodName + ". Код возврата: "
                        + aResult);
            }

            // A non-numeric second token throws NumberFormatException from the Long constructor.
            ret = new Long(st.nextToken());
        }

        return ret;
    }

    private static String removeIllegalChars(String aStr) {
        String ret = aStr;

        if (ret != null) {

            // The indexOf checks skip replace when the character is absent; the result is the same
            // either way.
            if (ret.indexOf(COLON) >= 0) {
                ret = ret.replace(COLON, COLON_REPLACEMENT);
            }
            if (ret.indexOf(CELL) >= 0) {
                ret = ret.replace(CELL, CELL_REPLACEMENT);
            }
        } else {
            // A null value becomes "", so Set always receives a string.
            ret = "";
        }

        return ret;
    	}

    /**
     * Maps the replacement of ':' back to ':' on read. The '#' to '*' replacement is one-way.
     */
    private static String restoreIllegalChars(String aStr) {
        // Only COLON_REPLACEMENT is mapped back, so a stored "a*b" reads the same whether it was
        // written as "a#b" or "a*b".
        return aStr != null ? aStr.replace(COLON_REPLACEMENT, COLON) : null;
    }
    
}
