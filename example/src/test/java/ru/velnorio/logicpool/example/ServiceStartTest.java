/*
 * Deploys the descriptor from 001_ru's resources into a new MBeanServer and points its Url at a
 * local CacheServer. It then starts the service and checks that the LogicPool it exposes is a
 * LogicPool5Impl carrying the descriptor's settings. Finally it borrows through the Logic
 * attribute and shows that stop leaves even that still-borrowed ILogic with a lost connection.
 */
package ru.velnorio.logicpool.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import cachestandin.CacheServer;
import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.ILogicPool;
import ru.velnorio.logicpool.impl.cache5.LogicPool5Impl;

class ServiceStartTest {

  @Test
  void startsThePoolThatTheDescriptorConfigures() throws Exception {
    CacheServer cache = new CacheServer(0, "_SYSTEM", "SYS");
    // A separate MBeanServer keeps the name registered here apart from anything in the platform
    // server.
    MBeanServer server = MBeanServerFactory.newMBeanServer();
    ObjectName name;
    try (InputStream descriptor = new FileInputStream("../001_ru/src/main/resources/META-INF/jboss-service.xml")) {
      name = ServiceStart.deploy(server, descriptor);
    }
    assertEquals("jdbc:Cache://localhost:1972/USER", server.getAttribute(name, "Url"));
    String url = "jdbc:Cache://localhost:" + cache.getPort() + "/USER";
    // The descriptor's Url points at port 1972, so it is replaced with the test server's before
    // the life-cycle steps.
    server.setAttribute(name, new Attribute("Url", url));
    ServiceStart.lifecycle(server, name, "create");
    ServiceStart.lifecycle(server, name, "start");

    ILogicPool pool = (ILogicPool) server.getAttribute(name, "LogicPool");
    assertEquals(LogicPool5Impl.class, pool.getClass());
    assertEquals(url, pool.getUrl());
    assertEquals("_SYSTEM", pool.getUsername());
    assertEquals("SYS", pool.getPassword());
    assertEquals(10, pool.getMaxConnections());

    ILogic logic = (ILogic) server.getAttribute(name, "Logic");
    assertFalse(logic.isConnectionLost());
    // Reading the Logic attribute borrowed one connection from the pool.
    assertEquals(1, server.getAttribute(name, "ActiveConnections"));
    logic.close();
    ServiceStart.lifecycle(server, name, "stop");
    assertTrue(logic.isConnectionLost());
    cache.stop();
  }
}
