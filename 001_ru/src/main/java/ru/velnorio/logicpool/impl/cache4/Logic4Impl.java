/*
 * Adapts the ILogic interface to one connection's Server.Logic object by turning each call into a
 * Get, Set, Del, Next, NewId, ReleaseId, KowQuery or Call invocation with positional string
 * arguments. Object ids, values and var lists pass through toCache, and read values pass through
 * fromCache, so text travels as Cp1251 bytes packed into ISO-8859-1 characters and an empty reply
 * comes back as null. Writes send "field:value" and succeed only when the server answers "1"; any
 * other code becomes a LogicException. A per-instance transaction flag ties txStart, txCommit,
 * txRollback and close together. close hands the object back to its pool, and destroy shuts the
 * connection.
 */
package ru.velnorio.logicpool.impl.cache4;

import COM.intersys.objects.ObjectFactory;
import COM.intersys.util.CacheException;

import Server.Logic;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;

import ru.velnorio.logicpool.api.IKowResultSet;
import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.LogicException;
import ru.velnorio.logicpool.impl.helper.KowResultSet;
import ru.velnorio.logicpool.impl.util.DateConverter;

/**
 * Each instance holds one open connection and the Logic proxy built on it, and is handed back
 * through close to the Logic4PoolImpl given at construction.
 */
public class Logic4Impl implements ILogic {

	/**
	 * When true, invokeStatic prints every Call with its converted arguments to standard output.
	 */
	private static final boolean DEBUG = true;

	/**
	 * The empty string fills unused positional arguments and is also the wire form of null:
	 * toCache maps null to it and fromCache maps it back to null.
	 */
	private static final String NULL = "";

	/**
	 * ':' separates the field name from the value in Set's "field:value" argument, so a colon
	 * inside a value is swapped out before writing.
	 */
	private static final char COLON = ':';
	/**
	 * Stands in for ':' inside stored values (character code 23); restoreIllegalChars maps it back
	 * on read.
	 */
	private static final char COLON_REPLACEMENT = (char)23;
	/**
	 * '#' is the separator in replies such as "1#42" parsed by getLong, and it is replaced in
	 * written values.
	 */
	private static final char CELL = '#';
	private static final char CELL_REPLACEMENT = '*';

	/**
	 * Runs a server class method through Logic.Call with the converted var list and the literal
	 * "1" as the fourth argument; the reply is decoded by fromCache, so an empty reply returns
	 * null, and a CacheException is rewrapped with the same message.
	 */
	@Override
	public String invokeStatic(String aClassName, String aMethodName,
			                   String aVarList) throws LogicException {

		try {
			String varList = toCache(aVarList);
			// The printed var list is already in wire form, so non-ASCII text shows as its
			// ISO-8859-1 characters.
			if (DEBUG) {
				System.out.println(String.format("logic.Call('%1$s','%2$s','%3$s','%4$s')",
						aClassName,
						aMethodName,
						varList,
						"1"));
			}
			return fromCache(theLogic.Call(aClassName, aMethodName, varList, "1"));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}

	}

	/**
	 * Opens the connection with the given URL and credentials, then builds the Logic proxy on it;
	 * a CacheException or an UnsupportedEncodingException from either step becomes a
	 * LogicException.
	 */
	public Logic4Impl(Logic4PoolImpl aLogicPool,
			          String aUrl,
			          String aUsername,
			          String aPassword) throws LogicException {
		try {
			theLogicPool = aLogicPool;
			theDatabase = new ObjectFactory(aUrl, aUsername, aPassword);
			theLogic = new Logic(theDatabase);
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		} catch (UnsupportedEncodingException e) {
			throw new LogicException(e.getMessage(), e);
		}

	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#setIndexByVarList(java.lang.String, long, java.lang.String)
	 */
	@Override
	public void setIndexByVarList(String aClassName,
						   long aObjectId,
						   String aVarList) throws LogicException {

		// The numeric id becomes its decimal text, e.g. 42 becomes "42", and the string overload
		// does the work.
		setIndexByVarList(aClassName, Long.toString(aObjectId), aVarList);
	}
	
	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#setIndexByVarList(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void setIndexByVarList(String aClassName,
						   String aObjectId,
						   String aVarList) throws LogicException {
		try {
			// Only the object id and the var list are filled in; the field slot and the three
			// slots after it are sent empty.
			String ret = theLogic.Set(aClassName, 
					                  toCache(aObjectId), 
					                  NULL, 
					                  NULL,
					                  NULL, 
					                  NULL, 
					                  toCache(aVarList));
			// Any reply other than "1", including an empty one, is reported with the class, id and
			// var list in the message.
			if (!"1".equals(ret)) {
				throw new LogicException("Ошибка при установки индекса [ " +
									"aClassName=" + aClassName + 
									", aObjectId=" + aObjectId + 
									", aVarList=" + aVarList + 
									"]. " + 
									"Код возврата функции Server.Logic.Set(..): " +
									ret);
			}
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}
	
	// Replaces ':' and '#' in a value with substitute characters before it is written
	private static String removeIllegalChars(String aStr) {
		// A null value passes through unchanged, and each replace runs only if its character
		// occurs; e.g. "a:b#c" becomes "a", character 23, "b*c".
		String ret = aStr;
		if (ret != null) {
			if (ret.indexOf(COLON) >= 0) {
				ret = ret.replace(COLON, COLON_REPLACEMENT);
			}
			if (ret.indexOf(CELL) >= 0) {
				ret = ret.replace(CELL, CELL_REPLACEMENT);
			}
		}

		return ret;
	}
	
	/**
	 * Only the colon substitute is mapped back: a value written as "x#y" is stored and read as
	 * "x*y". Null stays null.
	 */
	private static String restoreIllegalChars(String aStr) {
		String ret = aStr;
		if (ret != null) {
			if (ret.indexOf(COLON_REPLACEMENT) >= 0) {
				ret = ret.replace(COLON_REPLACEMENT, COLON);
			}
		}
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#setString(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void setString(String aClassName,
			              String aObjectId, 
			              String aFieldName, 
			              String aValue, 
			              String aVarList) throws LogicException {
		try {
			// ':' and '#' are the same byte in Cp1251 and ISO-8859-1, so replacing them after
			// toCache gives the same result as before it; a null value becomes "" and is written
			// as "field:".
			String value = removeIllegalChars(toCache(aValue));

			// The field and the value travel together in the third argument as name:value, and the
			// converted var list goes in the seventh.
			String ret = theLogic.Set(aClassName, 
		      toCache(aObjectId),
			  aFieldName + ':' + value,
	          NULL, 
	          NULL, 
	          NULL, 
	          toCache(aVarList));
			
			// The format's %6$s is the var list and %5$s the return code, so the message order
			// differs from the argument order; no cause is attached.
			if (!"1".equals(ret)) {
				throw new LogicException(String.format(
										"Ошибка при записи поля '%1$s' со значением '%2$s' " +
										"у объекта '%3$s' " +
										"с идентификатором '%4$s' с проходными переменными: '%6$s', " +
										"код возврата функции Server.Logic.Set(..): '%5$s'",
										aFieldName,
										aValue,
										aClassName,
										aObjectId,
										ret,
										aVarList), 
									null);
			}
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
		
	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#setBigDecimal(java.lang.String, java.lang.String, java.lang.String, java.math.BigDecimal)
	 */
	@Override
	public void setBigDecimal(String aClassName,
			           String aObjectId, 
			           String aFieldName, 
			           BigDecimal aValue) throws LogicException {
		// A null amount is written as "0", otherwise BigDecimal.toString is used, which can give
		// exponent form such as "1E+3"; this goes through the four-argument setString, so no var
		// list is sent.
		setString(aClassName, 
				aObjectId, 
				aFieldName, 
				aValue != null ? aValue.toString() : "0");

	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#setBoolean(java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean)
	 */
	@Override
	public void setBoolean(String aClassName,
			        String aObjectId, 
			        String aFieldName, 
			        Boolean aValue) throws LogicException {
		// Значение 1 соответствует значению 'Да', а значение 0 - значению 'Нет'
		String value = (aValue != null) ? (aValue ? "1" : "0") : null;
		// A null Boolean is passed on as null and so is written as an empty value, "field:".
		setString(aClassName, aObjectId, aFieldName, value);		

	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getBoolean(java.lang.String, long, java.lang.String)
	 */
	@Override
	public Boolean getBoolean(String aClassName,
			                  long aObjectId,
			                  String aFieldName) throws LogicException {
		// A null read yields false, and only the exact text "1" yields true, so "0", "true" or "
		// 1" all give false.
		String str = getString(aClassName, aObjectId, aFieldName);
		if (str == null) {
			return false;
		} else {
			return "1".equals(str);
		}			
	}	

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getBoolean(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Boolean getBoolean(String aClassName,
			                  String aObjectId,
                              String aFieldName) throws LogicException {
		// Same rule as the long-id overload: null or anything but "1" gives false.
		String str = getString(aClassName, aObjectId, aFieldName);
		return (str != null) && "1".equals(str);
	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getString(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String getString(String aClassName,
			                String aObjectId,
			                String aFieldName,
			                String aVarList) throws LogicException {
		try {
			// The field name is sent unconverted; the reply is decoded from wire form, an empty
			// reply becomes null, and character 23 is turned back into ':'.
			return restoreIllegalChars(fromCache(theLogic.Get(aClassName,
									toCache(aObjectId),
									aFieldName,
									NULL,
									NULL,
									toCache(aVarList))));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#delete(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void delete(String aClassName,
				String aObjectId,
				String aVarList) throws LogicException {
		try {
			// Del gets an empty third argument and the converted var list; only the reply "1"
			// counts as success.
			String ret = theLogic.Del(aClassName,
					toCache(aObjectId),
					"",
					toCache(aVarList));	
			if (!"1".equals(ret)) {
				throw new LogicException(String.format(
										"Ошибка при удалении объекта %1$s с идентификатором %2$s, " +
										"код возврата функции Server.Logic.Del(..): '%3$s'",
										aClassName,
										aObjectId,
										ret), 
									null);
			}
		} catch (CacheException ce) {
			// A transport failure keeps the server's message only in the cause, not in the text.
			throw new LogicException(String.format(
									"Ошибка при удалении объекта %1$s с идентификатором %2$s",
									aClassName,
									aObjectId), ce);
		}
	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#delete(java.lang.String, java.lang.String)
	 */
	@Override
	public void delete(String aClassName,
			    String aObjectId) throws LogicException {
		try {
			// Same as the three-argument delete, but with an empty var list.
			String ret = theLogic.Del(aClassName,
					toCache(aObjectId),
					"",
					"");	
			if (!"1".equals(ret)) {
				throw new LogicException(String.format(
										"Ошибка при удалении объекта %1$s с идентификатором %2$s, " +
										"код возврата функции Server.Logic.Del(..): '%3$s'",
										aClassName,
										aObjectId,
										ret), 
									null);
			}
		} catch (CacheException ce) {
			throw new LogicException(String.format(
									"Ошибка при удалении объекта %1$s с идентификатором %2$s",
									aClassName,
									aObjectId), ce);
		}		
	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getFirstId(java.lang.String)
	 */
	@Override
	public String getFirstId(String aClassName) throws LogicException {
		try {
			// Next with an empty start id, InitVar "1" and Direction "1" walks forward from the
			// start, giving the first id; an empty reply becomes null.
			return fromCache(theLogic.Next(aClassName, 
					NULL, 
					"1", // InitVar 
					"1", // Direction 
					NULL, // Attrib
					NULL, // Operand
					NULL,  // HaveTheValue                                          
					NULL,  // ASQL
                    NULL   // VarList                                          
   					));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getFirstId(java.lang.String, java.lang.String)
	 */
	public String getFirstId(String aClassName, String aAttributeList) throws LogicException {
		try {
			// Same forward walk from an empty start id, with the converted attribute list in the
			// VarList slot.
			return fromCache(theLogic.Next(aClassName, 
					NULL, 
					"1", // InitVar 
					"1", // Direction 
					NULL, // Attrib
					NULL, // Operand
					NULL,  // HaveTheValue                                          
					NULL, // ASQL 
					toCache(aAttributeList)   // VarList                                          
   					));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getFirstIdLong(java.lang.String)
	 */
	@Override
	public long getFirstIdLong(String aClassName) throws LogicException,
			ParseException {
		// The id is parsed as a decimal long; a null id makes Long.parseLong throw the unchecked
		// NumberFormatException.
		return Long.parseLong(getFirstId(aClassName));
	}
	
	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getLastId(java.lang.String, java.lang.String)
	 */
	@Override
	public String getLastId(String aClassName,
							 String aVarList) throws LogicException {
		try {
			// Direction "-1" from an empty start id walks backward, giving the last id.
			return fromCache(theLogic.Next(aClassName,
					NULL, 
					"1", // InitVar 
					"-1", // Direction 
					NULL, // Attrib
					NULL, // Operand
					NULL,  // HaveTheValue                                          
					NULL,  // ASQL
                    toCache(aVarList)   // VarList                                          
   					));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getLastId(java.lang.String)
	 */
	@Override
	public String getLastId(String aClassName) throws LogicException {
		try {
			// Same backward walk with an empty var list.
			return fromCache(theLogic.Next(aClassName,
					NULL, 
					"1", // InitVar 
					"-1", // Direction 
					NULL, // Attrib
					NULL, // Operand
					NULL,  // HaveTheValue                                          
					NULL,  // ASQL
                    NULL   // VarList                                          
   					));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}

	/**
	 * Parses replies of the form "code#value", where code must be "1"; e.g. "1#1057" returns 1057,
	 * "0#x" fails with the whole reply in the message, and "1" alone fails for lack of a value. A
	 * null reply returns null. StringTokenizer skips empty tokens, so "" fails the first check,
	 * and a non-numeric value makes new Long throw NumberFormatException.
	 */
	private static Long getLong(String aResult, String aMethodName) throws LogicException {
		Long ret;
		if (aResult == null) {
			ret = null;
		} else {
			StringTokenizer st = new StringTokenizer(aResult, "#");
			if (!st.hasMoreTokens()) {
				throw new LogicException("Неправильно сформирована строка возврата у метода: " + aMethodName + ". Код возврата: " + aResult);
			}
			String result = st.nextToken(); 
			if (!"1".equals(result)) {
				throw new LogicException("Ошибка вызова метода " + aMethodName + " Код возврата: " + aResult);
			}
			if (!st.hasMoreElements()) {
				throw new LogicException("Нет возвращаемого значения у метода: " + aMethodName + ". Код возврата: " + aResult);
			}
			ret = new Long(st.nextToken());
		}
		return ret;		
	}

	
	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#newIdLongAndLock(java.lang.String)
	 */
	@Override
	public Long newIdLongAndLock(String aClassName) throws LogicException {
		try {
			// The NewId reply goes to getLong without fromCache; any exception, including
			// getLong's LogicException or a NumberFormatException, is wrapped with the class name.
			return getLong(theLogic.NewId(aClassName), "NewId");
		} catch (Exception e) {
			throw new LogicException("Ошибка при получении нового идентификатора объекта. [ aClassName = '" + aClassName + "' ]", e);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#releaseId(java.lang.String, long)
	 */
	@Override
	public void releaseId(String aClassName, long aId) throws LogicException {
		try {
			// The LogicException for a code other than "1" is also caught below, so callers always
			// get the generic message, with the original error as its cause.
			String ret = theLogic.ReleaseId(aClassName, String.valueOf(aId));
			// The id is sent as plain decimal text without toCache, and only "1" counts as
			// success.
			if (!"1".equals(ret)) {
				throw new LogicException("Неверный возврат у метода Server.Logic.ReleaseId(), код возврата - " + ret);
			}
		} catch (Exception e) {
			throw new LogicException("Ошибка освобождения захваченного идентификатора " + aId + " у класса " + aClassName, e);
		}
	}	
	
	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getNewIdLong(java.lang.String)
	 */
	@Override
	public Long getNewIdLong(String aClassName) throws LogicException {
		try {
			// The last id is read as in getLastId and one is added, so a last id of "41" gives 42.
			// An empty reply becomes null, and Long.parseLong then throws NumberFormatException,
			// which is not caught here. Only Next is called, so nothing is locked, unlike in
			// newIdLongAndLock.
			String last = fromCache(theLogic.Next(aClassName,
					NULL, 
					"1", // InitVar 
					"-1", // Direction 
					NULL, // Attrib
					NULL, // Operand
					NULL,  // HaveTheValue                                          
					NULL,  // ASQL
                    NULL   // VarList                                          
   					));
			long lastLong = Long.parseLong(last);
			return lastLong + 1L;
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}	
	}


	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getPreviousId(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String getPreviousId(String aClassName,
						 String aCurrentId,
						 String aVarList) throws LogicException {
		try {
			// Starting from the converted current id, Direction "-1" gives the id before it.
			return fromCache(theLogic.Next(aClassName,
					toCache(aCurrentId), 
					"1", // InitVar 
					"-1", // Direction 
					NULL, // Attrib
					NULL, // Operand
					NULL,  // HaveTheValue                                          
					NULL,  // ASQL
                    toCache(aVarList)   // VarList                                          
   					));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getPreviousId(java.lang.String, java.lang.String)
	 */
	@Override
	public String getPreviousId(String aClassName,
						 String aCurrentId) throws LogicException {
		try {
			// Same backward step with an empty var list.
			return fromCache(theLogic.Next(aClassName,
					toCache(aCurrentId), 
					"1", // InitVar 
					"-1", // Direction 
					NULL, // Attrib
					NULL, // Operand
					NULL,  // HaveTheValue                                          
					NULL,  // ASQL
                    NULL   // VarList                                          
   					));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}	

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getNextId(java.lang.String, java.lang.String)
	 */
	@Override
	public String getNextId(String aClassName,
						 String aCurrentId) throws LogicException {
		try {
			// Direction "1" from the converted current id gives the id after it, with an empty var
			// list.
			return fromCache(theLogic.Next(aClassName,
					toCache(aCurrentId), 
					"1", // InitVar 
					"1", // Direction 
					NULL, // Attrib
					NULL, // Operand
					NULL,  // HaveTheValue                                          
					NULL,  // ASQL
                    NULL   // VarList                                          
   					));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}
	
	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getNextId(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String getNextId(String aClassName,
						 String aCurrentId,
						 String aAttributeList) throws LogicException {
		try {
			// Same forward step, with the converted attribute list in the VarList slot.
			return fromCache(theLogic.Next(aClassName,
					toCache(aCurrentId), 
					"1", // InitVar 
					"1", // Direction 
					NULL, // Attrib
					NULL, // Operand
					NULL,  // HaveTheValue                                          
					NULL,  // ASQL
                    toCache(aAttributeList)   // VarList                                          
   					));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}	
		
	

	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#kowFind(java.lang.String, java.lang.String)
	 */
	@Override
	public IKowResultSet kowFind(String aClassName, String aQuery) throws LogicException {
		try {
			// The decoded KowQuery reply is kept as an id and handed, together with the pool, to
			// KowResultSet for later reads.
			String id = fromCache(theLogic.KowQuery(aClassName, toCache(aQuery)));
			return new KowResultSet(theLogicPool, id);
		} catch (CacheException ce) {
			// The message is empty, so the detail is only in the cause.
			throw new LogicException("", ce);
		}
	}
	
	/**
	 * With no open transaction the instance simply goes back to the pool. With one open, close
	 * ends with an exception either way: txRollback's own exception or the one below. Callers must
	 * therefore commit before closing.
	 */
	@Override
	public final void close() throws LogicException {
		// The order matters: the rollback is attempted first, then the logic is returned to the
		// pool, then the caller is told the changes were discarded. If txRollback itself throws,
		// the logic is still returned to the pool.
		if (theIsInTransaction) {
			try {
				txRollback();
			} finally {
				theLogicPool.releaseLogic(this);
			}
			throw new LogicException("При открытой транзакции нельзя просто закрыть ILogic. Транзакция отменена. Изменения не сохранены.");
		}
		theLogicPool.releaseLogic(this);
	}
	
	
	
	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#isExists(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isExists(String aClassName,
			 			  String aObjectId,
			 			  String aVarList) throws LogicException {
		try {
			// Get with no field name: a reply of "0" means absent, and anything else, including an
			// empty reply decoded as null, gives true.
			String result = fromCache(theLogic.Get(aClassName,
							toCache(aObjectId),
							NULL,
							NULL,
							NULL,
							toCache(aVarList)));			
			return !"0".equals(result);
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}	
	}
	
	@Override
	public final boolean isExists(String aClassName,
						   long aObjectId) throws LogicException {
		// The id becomes its decimal text, and the two-argument form does the lookup.
		return isExists(aClassName, String.valueOf(aObjectId));
	}
	
	@Override
	public final boolean isExists(String aClassName,
						   String aObjectId) throws LogicException {
		try {
			// Same test as above, with an empty var list.
			String result = fromCache(theLogic.Get(aClassName,
							toCache(aObjectId),
							NULL,
							NULL,
							NULL,
							NULL));			
			return !"0".equals(result);
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}	
	}
	
	@Override
	public final String getString(String aClassName,
						   String aObjectId,
						   String aFieldName) throws LogicException {
		try {
			// This form sends an empty var list; the long-id getString, getBoolean, getLong and
			// getDate all read through it.
			return restoreIllegalChars(
					fromCache(theLogic.Get(aClassName,
							   toCache(aObjectId), 
							   aFieldName, 
							   NULL, 
							   NULL, 
							   NULL)));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}
	
	@Override
	public final String getString(String aClassName,
						   long aObjectId,
						   String aFieldName) throws LogicException {
		return getString(aClassName, String.valueOf(aObjectId), aFieldName);
	}
	
	@Override
	public final Long getLong(String aClassName,
			           long aObjectId,
			           String aFieldName) throws NumberFormatException, 
			                                     LogicException {
		String str = getString(aClassName, aObjectId, aFieldName);
		// Null stays null; otherwise Long.valueOf parses decimal text, e.g. "12" gives 12, and
		// other text throws NumberFormatException.
		return str != null ? Long.valueOf(str) : null;
	}

	@Override
	public final Long getLong(String aClassName,
			           String aObjectId,
			           String aFieldName) throws NumberFormatException,
			                                     LogicException {
		String str = getString(aClassName, aObjectId, aFieldName);
		return str != null ? Long.valueOf(str) : null;		
	}
	
	@Override
	public final Date getDate(String aClassName,
				        long aObjectId,
				        String aFieldName) throws LogicException, 
				                                  ParseException {
		// The text read with getString is parsed by DateConverter.getDateFromGlobale, while
		// setDate writes with DateConverter.formatToGlobale.
		return DateConverter.getDateFromGlobale(getString(aClassName, aObjectId, aFieldName));
	}	
	

	
	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getParentString(java.lang.String, 
	 *                                                     java.lang.String, 
	 *                                                     java.lang.String, 
	 *                                                     java.lang.String, 
	 *                                                     long)
	 */
	@Override
	public String getParentString(String aGlobaleName,                  
			                      String aParentField,
			                      String aParentValue, 
			                      String aFieldName,
			                      long aIndex) throws LogicException {
		// The index becomes the object id, and unlike the other Get calls, the visual and GetOREF
		// slots get Java null rather than the empty string.
		try {
			// aParentField is passed as the class name, and the var list is built as
			// field:global("value"). For example, "P", "G", "5" gives P:G("5"). The var list
			// passes through toCache and the reply through fromCache, as in getString.
			return fromCache(theLogic.Get(aParentField,
					String.valueOf(aIndex),
					aFieldName,
					null, // visual
					null, // GetOREF
					toCache(aParentField + ":" + 
						aGlobaleName + "(\"" + aParentValue + "\")")));
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}
	/* (non-Javadoc)
	 * @see ru.velnorio.logicpool.api.ILogic#getParentLong(java.lang.String, 
	 *                                                   java.lang.String, 
	 *                                                   java.lang.String, 
	 *                                                   java.lang.String, 
	 *                                                   long)
	 */
	@Override
	public long getParentLong(String aGlobaleName,                  
            					String aParentField,
            					String aParentValue, 
            					String aFieldName,
            					long aIndex) throws LogicException {
		// The parent value is parsed as a decimal long, so a null reply makes Long.parseLong throw
		// NumberFormatException.
		return Long.parseLong(getParentString(aGlobaleName,                  
												aParentField,
												aParentValue, 
												aFieldName,
            									aIndex));

	}
	
	@Override
	public void setString(String aClassName,
			       String aObjectId, 
			       String aFieldName, 
			       String aValue) throws LogicException {
		try {
			// Same write path as the five-argument setString, but Set's last slot gets an empty
			// var list; setBigDecimal, setBoolean, setDate and setLong all write through here.
			String value = removeIllegalChars(toCache(aValue));

			String ret = theLogic.Set(aClassName, 
		      toCache(aObjectId),
			  aFieldName + ':' + value,
	          NULL, 
	          NULL, 
	          NULL, 
	          NULL);
			
			if (!"1".equals(ret)) {
				// The failure message has no var list, since none was sent.
				throw new LogicException(String.format(
										"Ошибка при записи поля '%1$s' со значением '%2$s' " +
										"у объекта '%3$s' " +
										"с идентификатором '%4$s'" +
										", код возврата функции Server.Logic.Set(..): '%5$s'",
										aFieldName,
										aValue,
										aClassName,
										aObjectId,
										ret), 
									null);
			}
		} catch (CacheException ce) {
			throw new LogicException(ce.getMessage(), ce);
		}
	}
	
	/**
	 * The date is formatted by DateConverter.formatToGlobale and written as a string with no var
	 * list.
	 */
	public void setDate(String aClassName,
						String aObjectId, 
						String aFieldName, 
						Date aValue) throws LogicException {		
		setString(aClassName, aObjectId, aFieldName, DateConverter.formatToGlobale(aValue));
	}

	
	public void setLong(String aClassName,
						String aObjectId, 
						String aFieldName, 
						Long aValue) throws LogicException {
		// A null Long is passed on as null and written as an empty value, whereas setBigDecimal
		// writes "0" for null.
		setString(aClassName, aObjectId, aFieldName, aValue != null ? aValue.toString() : null);			
	}
	
	/**
	 * Closes the Logic proxy before the connection it was built on.
	 */
	protected void destroy() throws CacheException {		
		theLogic._close();
		theDatabase.close();
	}
	
	// Strings from Cache carry Cp1251 bytes as ISO-8859-1 characters; an empty string means null
	private static String fromCache(String aStr) {
		try {
			String ret;
			if (aStr == null) {
				ret = null;
			} else if (NULL.equals(aStr)) {
				ret = null;
			} else {
				// Each character is turned back into its byte and the bytes are read as Cp1251, so
				// ASCII text comes back unchanged.
				ret = new String(aStr.getBytes("iso8859_1"), "Cp1251");
			}
			return ret;
		} catch (UnsupportedEncodingException uee) {
			// A missing charset is turned into an unchecked exception.
			throw new RuntimeException(uee);
		}
	}
	
	/**
	 * Inverse of fromCache: null becomes "", so null and empty values look the same to the server,
	 * and each Cp1251 byte becomes one ISO-8859-1 character. Characters Cp1251 cannot represent
	 * become getBytes's replacement byte '?'.
	 */
	private static String toCache(String aStr) {
		try {
			return aStr != null ? 
					new String(aStr.getBytes("Cp1251"), "iso8859_1") :
					NULL;
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}		
	}


	/**
	 * Probes the link with isAlive; any exception counts as a lost connection and is printed, so
	 * the declared CacheException does not escape from here.
	 */
	@Override
	public boolean isConnectionLost() throws CacheException {
		try {
			theLogic.isAlive();
			return false;
		} catch (Exception e) {
			System.out.println("Logic4Impl.isConnectionLost(): " + e);
			return true;
		}
	}
	
	@Override
	public void txStart() throws LogicException {
		// Only one level is allowed: a second txStart while the flag is set fails before the
		// server is contacted.
		if (theIsInTransaction) {
			throw new LogicException("Вложенные транзакции не поддерживаются Cache. " +
					                 "Попытка вызвать метода txStart() при активной транзакции.");
		}
		try {
			// A false return and a CacheException both end as LogicException and leave the flag
			// false.
			if (!theLogic.TStart()) {
				throw new LogicException("Ошибка при старте транзакции. Метод TStart() вернул false");
			}			
		} catch (CacheException ce) {
			throw new LogicException("Ошибка при начале транзакции", ce);
		}
		// The flag is set only after TStart succeeds, so close will not roll back a transaction
		// that never started.
		theIsInTransaction = true;
	}

	@Override
	public void txCommit() throws LogicException {
		// A commit without a prior successful txStart fails without contacting the server.
		if (!theIsInTransaction) {
			throw new LogicException("Транзакция не была начата.");
		}
		try {
			if (!theLogic.TCommit()) {
				throw new LogicException("Ошибка при завершении транзакции. Метод TCommit() вернул false");
			}			
		} catch (CacheException ce) {
			throw new LogicException("Ошибка при завершении транзакции", ce);
		}		
		// The flag is cleared only after TCommit succeeds. If the commit fails, the transaction is
		// still open, and txRollback or close rolls it back.
		theIsInTransaction = false;
	}

	@Override
	public void txRollback() throws LogicException {
		if (!theIsInTransaction) {
			throw new LogicException("Транзакция не была начата.");
		}
		// The flag is cleared before TRollback is tried, so even a failed rollback leaves the
		// instance marked out of transaction, and a later close does not roll back again.
		theIsInTransaction = false;
		try {
			if (!theLogic.TRollback()) {
				throw new LogicException("Ошибка при отмене транзакции. Метод TRollback() вернул false");
			}
		} catch (CacheException ce) {
			throw new LogicException("Ошибка при отмене транзакции", ce);
		}				
	}
	
	
		
	/**
	 * Set by txStart, cleared by txCommit and txRollback, and read by close; it describes this
	 * instance only.
	 */
	private boolean theIsInTransaction = false;
	
	/**
	 * The connection opened in the constructor and closed by destroy.
	 */
	private final ObjectFactory theDatabase;
	/**
	 * The proxy through which every server call in this class is made.
	 */
	private final Logic theLogic;
	
	/**
	 * The pool that takes this instance back in close and is handed to each KowResultSet.
	 */
	private final Logic4PoolImpl theLogicPool;
		
}
