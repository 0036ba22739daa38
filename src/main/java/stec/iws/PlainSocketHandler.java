package stec.iws;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Provides plain (unencrypted) TCP sockets. This is the socket handler the
 * server uses unless ssl is set.
 */
public final class PlainSocketHandler extends SocketHandler {

  public final ServerSocket getServerSocket(int port, int backlog,
      String bind_address)
  throws Exception {
    // With no bind address the socket listens on every local address.
    if (bind_address == null) {
      return new ServerSocket(port, backlog);
    }
    // A host name here is resolved once; if it cannot be resolved, the start fails.
    return new ServerSocket(port, backlog, InetAddress.getByName(bind_address));
  }

  public final Socket getSocket(String hostname, int port)
  throws Exception {
    return new Socket(hostname, port);
  }
}
