/*
 * Management interface joining the JBoss service lifecycle and pool operations with driver-name
 * and pool accessors.
 */
package ru.velnorio.logicpool.impl.mbean;

import org.jboss.system.ServiceMBean;

import ru.velnorio.logicpool.api.ILogicPool;

public interface LogicPoolServiceMBean extends ServiceMBean, ILogicPool {

    String getLogicPoolDriver();
    void setLogicPoolDriver(String aDriver);
    ILogicPool getLogicPool();

}
