/*
 * Stand-in for the Cache 4 Java binding: the reference to an object on the Cache server.
 */
package COM.intersys.objects;

public class Oref {

  Oref(String aId) {
    theId = aId;
  }

  final String theId;
}
