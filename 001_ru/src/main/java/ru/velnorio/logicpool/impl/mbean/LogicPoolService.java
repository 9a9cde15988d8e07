/*
 * Runs a logic pool as a JBoss managed service. On start it instantiates the pool class named by
 * the driver attribute and pushes the cached URL, connection limit, username and password into it.
 * On stop it closes all pooled connections. Before the pool exists, setters only cache values and
 * getters return them; after that, both go through the pool.
 */
package ru.velnorio.logicpool.impl.mbean;

import org.apache.log4j.Logger;
import org.jboss.system.ServiceMBeanSupport;

import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.ILogicPool;
import ru.velnorio.logicpool.api.LogicException;

public class LogicPoolService extends ServiceMBeanSupport
    implements LogicPoolServiceMBean {

    public String getLogicPoolDriver() {
        return theDriver;
    }

    public void setLogicPoolDriver(String aDriver) {
        theDriver = aDriver;
    }

    /**
     * Returns -1 while no pool exists, so an unstarted service can be told apart from a pool with
     * zero active connections.
     */
    public int getActiveConnections() {
        return theLogicPool == null ? -1 : theLogicPool.getActiveConnections();
    }

    public void closeAllConnections() throws LogicException {
        if (theLogicPool != null) {
            theLogicPool.closeAllConnections();
        }
    }

    public ILogicPool getLogicPool() {
        return theLogicPool;
    }

    /**
     * Yields null instead of failing when the service has not been started.
     */
    public ILogic getLogic() throws LogicException {
        return theLogicPool == null ? null : theLogicPool.getLogic();
    }

    /**
     * Each setter caches the value for a later start and, if a pool already exists, forwards it so
     * the change takes effect at run time.
     */
    public void setMaxConnections(int aMaxConnections) {
        theMaxConnections = aMaxConnections;
        if (theLogicPool != null) {
            theLogicPool.setMaxConnections(aMaxConnections);
        }
    }

    /**
     * Once the pool exists, getters report its live value rather than the cached one.
     */
    public int getMaxConnections() {
        return theLogicPool == null ? theMaxConnections :
            theLogicPool.getMaxConnections();
    }

    public void setUrl(String aUrl) {
        theUrl = aUrl;
        if (theLogicPool != null) {
            theLogicPool.setUrl(aUrl);
        }
    }

    public String getUrl() {
        return theLogicPool == null ? theUrl :
            theLogicPool.getUrl();
    }

    public void setUsername(String aUsername) {
        theUsername = aUsername;
        if (theLogicPool != null) {
            theLogicPool.setUsername(aUsername);
        }
    }

    public String getUsername() {
        return theLogicPool == null ? theUsername :
            theLogicPool.getUsername();
    }

    public void setPassword(String aPassword) {
        thePassword = aPassword;
        if (theLogicPool != null) {
            theLogicPool.setPassword(aPassword);
        }
    }

    public String getPassword() {
        return theLogicPool == null ? thePassword :
            theLogicPool.getPassword();
    }

    public void startService() throws Exception {
        try {
            LOG.info("LogicPool: starting service ...");
            LOG.info("  Driver = " + theDriver);
            LOG.info("  URL    = " + theUrl);
            // The driver must name a class with a public no-argument constructor that implements
            // ILogicPool; otherwise reflection or the cast throws into the handler below.
            theLogicPool =
                (ILogicPool) Class.forName(theDriver).newInstance();
            // Values never set reach the pool as null, or 0 for the connection limit.
            theLogicPool.setUrl(theUrl);
            theLogicPool.setMaxConnections(theMaxConnections);
            theLogicPool.setUsername(theUsername);
            theLogicPool.setPassword(thePassword);
            LOG.info("LogicPool: started.");
        } catch (Exception exc_) {
            // The exception is rethrown so the container still records the start as failed.
            exc_.printStackTrace();
            throw exc_;
        }
    }

    protected void stopService() throws Exception {
        LOG.info("LogicPool: stopping service ...");
        // The pool reference is kept after closing, so getters and getLogic keep delegating to it
        // after the service stops.
        if (theLogicPool != null) {
            LOG.info("  Active connections: " +
                theLogicPool.getActiveConnections());
            theLogicPool.closeAllConnections();
            LOG.info("  Active connections after close: " +
                theLogicPool.getActiveConnections());
        }
        LOG.info("LogicPool: stoped.");
    }

    private ILogicPool theLogicPool = null;
    private String theUsername;
    private String thePassword;
    private String theUrl;
    private int theMaxConnections;
    private String theDriver;

    private static final Logger LOG =
        Logger.getLogger(LogicPoolService.class);

}
