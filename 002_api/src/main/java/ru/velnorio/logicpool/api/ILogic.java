/*
 * Declares what one borrowed connection offers: typed field reads and writes addressed by class
 * name, object id and field; existence checks and deletion; walking, computing and reserving ids;
 * var-list indexes, static calls, parent-reference reads and kowFind queries; and transaction
 * control. Many methods have overloads that take the id as String or long, or that add a var list.
 * An object under a var list is kept apart from the one with the same id and none. close() hands
 * the connection back to its ILogicPool.
 */
package ru.velnorio.logicpool.api;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

/**
 * One connection to the Cache database, borrowed from an ILogicPool, that reads and writes objects
 * through the server class Server.Logic.
 */
public interface ILogic {
  public void setString(String aClassName, String aObjectId, String aFieldName, String aValue) throws LogicException;
  public void setString(String aClassName, String aObjectId, String aFieldName, String aValue, String aVarList) throws LogicException;
  public String getString(String aClassName, String aObjectId, String aFieldName) throws LogicException;
  public String getString(String aClassName, long aObjectId, String aFieldName) throws LogicException;
  public String getString(String aClassName, String aObjectId, String aFieldName, String aVarList) throws LogicException;
  public void setLong(String aClassName, String aObjectId, String aFieldName, Long aValue) throws LogicException;
  public Long getLong(String aClassName, String aObjectId, String aFieldName) throws NumberFormatException, LogicException;
  public Long getLong(String aClassName, long aObjectId, String aFieldName) throws NumberFormatException, LogicException;
  public void setBoolean(String aClassName, String aObjectId, String aFieldName, Boolean aValue) throws LogicException;
  public Boolean getBoolean(String aClassName, String aObjectId, String aFieldName) throws LogicException;
  public Boolean getBoolean(String aClassName, long aObjectId, String aFieldName) throws LogicException;
  public void setBigDecimal(String aClassName, String aObjectId, String aFieldName, BigDecimal aValue) throws LogicException;
  public void setDate(String aClassName, String aObjectId, String aFieldName, Date aValue) throws LogicException;
  /**
   * Of the date reads, only a long-id form is declared, and it can throw ParseException for stored
   * text that is not a date.
   */
  public Date getDate(String aClassName, long aObjectId, String aFieldName) throws LogicException, ParseException;

  public boolean isExists(String aClassName, String aObjectId) throws LogicException;
  public boolean isExists(String aClassName, long aObjectId) throws LogicException;
  public boolean isExists(String aClassName, String aObjectId, String aVarList) throws LogicException;
  public void delete(String aClassName, String aObjectId) throws LogicException;
  public void delete(String aClassName, String aObjectId, String aVarList) throws LogicException;

  public String getFirstId(String aClassName) throws LogicException;
  public String getFirstId(String aClassName, String aAttributeList) throws LogicException;
  /**
   * Unlike getFirstId, this form declares ParseException for the conversion of the id to a number.
   */
  public long getFirstIdLong(String aClassName) throws LogicException, ParseException;
  public String getLastId(String aClassName) throws LogicException;
  public String getLastId(String aClassName, String aVarList) throws LogicException;
  public String getNextId(String aClassName, String aCurrentId) throws LogicException;
  public String getNextId(String aClassName, String aCurrentId, String aAttributeList) throws LogicException;
  public String getPreviousId(String aClassName, String aCurrentId) throws LogicException;
  public String getPreviousId(String aClassName, String aCurrentId, String aVarList) throws LogicException;
  /**
   * Computes the next free id, the largest plus one, without reserving it.
   */
  public Long getNewIdLong(String aClassName) throws LogicException;
  /**
   * Reserves the id as well, so two calls in a row return different ids.
   */
  public Long newIdLongAndLock(String aClassName) throws LogicException;
  /**
   * Each reservation can be released once; a second release throws.
   */
  public void releaseId(String aClassName, long aId) throws LogicException;

  public void setIndexByVarList(String aClassName, String aObjectId, String aVarList) throws LogicException;
  public void setIndexByVarList(String aClassName, long aObjectId, String aVarList) throws LogicException;
  /**
   * Calls a class method by name, passing aVarList as its argument text and returning its result
   * as text.
   */
  public String invokeStatic(String aClassName, String aMethodName, String aVarList) throws LogicException;
  public String getParentString(String aGlobaleName, String aParentField, String aParentValue, String aFieldName, long aIndex) throws LogicException;
  public long getParentLong(String aGlobaleName, String aParentField, String aParentValue, String aFieldName, long aIndex) throws LogicException;
  /**
   * The returned set holds the ids of matching objects; the caller closes it.
   */
  public IKowResultSet kowFind(String aClassName, String aQuery) throws LogicException;

  /**
   * Transactions do not nest: starting one inside an open one throws, as does committing with none
   * open.
   */
  public void txStart() throws LogicException;
  public void txCommit() throws LogicException;
  public void txRollback() throws LogicException;
  /**
   * Returns true once the server is gone, without a failing call first.
   */
  public boolean isConnectionLost() throws Exception;
  /**
   * When a transaction is still open, close throws, but the connection is returned all the same
   * and the open work is rolled back.
   */
  public void close() throws LogicException;
}
