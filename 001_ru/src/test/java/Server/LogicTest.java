/*
 * Checks the Cache 4 proxy Logic through an ObjectFactory on a local CacheServer. It stores three
 * Person objects with Set, reads summaries back, and then shows that calls fail once _close has
 * run.
 */
package Server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import COM.intersys.objects.ObjectFactory;
import COM.intersys.util.CacheException;
import cachestandin.CacheServer;

/**
 * The calls of the Cache 4 proxy that the drivers do not make.
 */
class LogicTest {

  @Test
  void answersFromWhatWasStored() throws Exception {
    CacheServer server = new CacheServer(0, "_SYSTEM", "SYS");
    ObjectFactory factory = new ObjectFactory("jdbc:Cache://localhost:" + server.getPort() + "/USER", "_SYSTEM", "SYS");
    Logic logic = new Logic(factory);
    logic.Set("Person", "1", "Name:a#Age:3", "", "", "", "");
    logic.Set("Person", "2", "City:b", "", "", "", "");
    logic.Set("Person", "3", "", "", "", "", "Dept:1");

    // Only objects stored without a var list count here: the names from objects 1 and 2, sorted
    // and joined by '#'.
    assertEquals("Age#City#Name", logic.AtrList("Person", ""));
    // CountEl counts per var list: objects 1 and 2 with none, object 3 under Dept:1.
    assertEquals(2, logic.CountEl("Person", ""));
    assertEquals(1, logic.CountEl("Person", "Dept:1"));
    assertEquals("_SYSTEM", logic.GetCaller());
    logic.NewCtrl();
    logic.isAlive();

    logic._close();
    // Even isAlive throws after _close.
    assertThrows(CacheException.class, logic::isAlive);
    factory.close();
    server.stop();
  }
}
