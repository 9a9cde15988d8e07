/*
 * Stand-in: the socket format shared by the Cache stand-in server (CacheServer) and the stand-ins
 * of the Cache 4 and Cache 5 Java bindings. It is not the Cache protocol.
 */
package cachestandin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;

/**
 * A client's connection to the stand-in server. A message is a count of strings and the strings;
 * an answer is "+" and the result, or "-" and the reason of a refusal.
 */
public class Wire {

  /**
   * Connects to the server named by a URL of the form jdbc:Cache://host:port/NAMESPACE and logs in.
   */
  public Wire(String aUrl, String aUser, String aPassword) throws IOException {
    URI uri = URI.create(aUrl.substring(aUrl.indexOf(':') + 1));
    theSocket = new Socket(uri.getHost(), uri.getPort());
    theIn = new DataInputStream(new BufferedInputStream(theSocket.getInputStream()));
    theOut = new DataOutputStream(new BufferedOutputStream(theSocket.getOutputStream()));
    try {
      call("LOGIN", uri.getPath().substring(1), aUser, aPassword);
    } catch (IOException e) {
      close();
      throw e;
    }
  }

  /** Sends one request and waits for its answer; a refusal or a lost server raises IOException. */
  public synchronized String call(String... aParts) throws IOException {
    write(theOut, aParts);
    String[] answer = read(theIn);
    if (!"+".equals(answer[0])) {
      throw new IOException(answer[1]);
    }
    return answer[1];
  }

  public void close() throws IOException {
    theSocket.close();
  }

  /** A null part is sent as "". */
  static void write(DataOutputStream aOut, String... aParts) throws IOException {
    aOut.writeInt(aParts.length);
    for (String part : aParts) {
      aOut.writeUTF(part == null ? "" : part);
    }
    aOut.flush();
  }

  static String[] read(DataInputStream aIn) throws IOException {
    String[] parts = new String[aIn.readInt()];
    for (int i = 0; i < parts.length; i++) {
      parts[i] = aIn.readUTF();
    }
    return parts;
  }

  private final Socket theSocket;
  private final DataInputStream theIn;
  private final DataOutputStream theOut;
}
