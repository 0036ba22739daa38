package stec.iws;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 *
 * Class used to customize communication sockets.
 *
 * 
 */

/**
 * @api
 */

public abstract class SocketHandler
{
 Hashtable parameters;

 /**
  * Get initialization parameters.
  * @api
  */
 public Hashtable getParamters()
 {
  // Returns null until init has run.
  return parameters;
 }

 /**
  * Store initialization parameters.
  * @api
  */
 public void init(Hashtable _parameters) throws Exception
 {
  this.parameters = _parameters;
 }

 /**
  * @api
  */
 public void destroy()
 {
 }

 /**
  * Get a server socket.
  * @api
  */
 public abstract ServerSocket getServerSocket(int port, int backlog, String bind_address) throws Exception;

 /**
  * Get a socket.
  * @api
  */
 public abstract Socket getSocket(String host, int port) throws Exception;
}
