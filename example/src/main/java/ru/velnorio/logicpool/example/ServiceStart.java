/*
 * Deploys the pool service by hand on the platform MBean server and then uses its pool the way a
 * caller would. deploy reads the descriptor, registers the MBean it names and sets the attributes
 * it declares. The service then goes through create and start, which must come before its
 * LogicPool attribute is read, and through stop once the borrowed logic is closed.
 */
package ru.velnorio.logicpool.example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.velnorio.logicpool.api.IKowResultSet;
import ru.velnorio.logicpool.api.ILogic;
import ru.velnorio.logicpool.api.ILogicPool;
import ru.velnorio.logicpool.api.pkconverter.LongPkConverter;

/**
 * Does JBoss's part for the pool service: deploys the service descriptor named by the first
 * argument and drives the service's life cycle, then uses the pool as a caller would.
 */
public class ServiceStart {

  public static void main(String[] aArgs) throws Exception {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName name;
    // The descriptor's path is the first argument; the stream is closed once deploy has parsed it.
    try (InputStream descriptor = new FileInputStream(aArgs[0])) {
      name = deploy(server, descriptor);
    }
    lifecycle(server, name, "create");
    lifecycle(server, name, "start");

    // The service exposes its pool as an attribute; it is read only after start.
    ILogicPool pool = (ILogicPool) server.getAttribute(name, "LogicPool");
    ILogic logic = pool.getLogic();
    try {
      logic.setString("Example", "1", "Name", "first");
      logic.setString("Example", "2", "Name", "first");
      logic.setString("Example", "3", "Name", "second");
      System.out.println("Read back: " + logic.getString("Example", 1, "Name"));
      // Records 1 and 2 have Name "first", so the result holds those two ids.
      IKowResultSet result = logic.kowFind("Example", "Name:first");
      result.setPkConverter(new LongPkConverter());
      System.out.println("Found " + result.size() + ": " + result);
      result.close();
    } finally {
      logic.close();
    }
    lifecycle(server, name, "stop");
  }

  /**
   * Registers the MBean that the descriptor names and sets its attributes from the descriptor.
   */
  static ObjectName deploy(MBeanServer aServer, InputStream aDescriptor) throws Exception {
    // Only the first mbean element of the descriptor is read.
    Element mbean = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(aDescriptor).getElementsByTagName("mbean").item(0);
    ObjectName name = new ObjectName(mbean.getAttribute("name"));
    // The class in the code attribute needs a public no-argument constructor.
    aServer.registerMBean(Class.forName(mbean.getAttribute("code")).getDeclaredConstructor().newInstance(), name);

    Map<String, String> values = new HashMap<>();
    NodeList attributes = mbean.getElementsByTagName("attribute");
    for (int i = 0; i < attributes.getLength(); i++) {
      Element attribute = (Element) attributes.item(i);
      values.put(attribute.getAttribute("name"), attribute.getTextContent().trim());
    }
    // Only attributes the MBean declares are set, and descriptor entries under other names are
    // ignored. Values of type "int" are parsed with Integer.valueOf, which throws on text that is
    // not a number; all others are passed as strings.
    for (MBeanAttributeInfo info : aServer.getMBeanInfo(name).getAttributes()) {
      String value = values.get(info.getName());
      if (value != null) {
        aServer.setAttribute(name, new Attribute(info.getName(),
          "int".equals(info.getType()) ? Integer.valueOf(value) : value));
      }
    }
    return name;
  }

  /** JBoss's ServiceController steps the service through its life cycle by this operation. */
  static void lifecycle(MBeanServer aServer, ObjectName aName, String aMethod) throws Exception {
    // The single argument is the step name, so the signature lists one String.
    aServer.invoke(aName, "jbossInternalLifecycle", new Object[] {aMethod}, new String[] {String.class.getName()});
  }
}
