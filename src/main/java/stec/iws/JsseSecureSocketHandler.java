/*
 * Builds TLS server sockets from a keystore. getServerSocket checks the Java version, sets
 * defaults and keystore.ini settings, and applies passwords from system properties; it then loads
 * the keystore, key managers and SSL context and creates the socket. The settings live in instance
 * fields rewritten on each call. The password step must follow the ini step because it overrides
 * keystore_password and is the only place privatekey_password is set.
 */
package stec.iws;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import stec.lang.DString;

/**
* Provides support for secure socket connections using Sun's Java Secure Socket
* Extension (JSSE)
*
*/
public final class JsseSecureSocketHandler extends SocketHandler {
  private boolean authenticate_client;
  // options
  private String protocol;
  private String key_algorithm;
  private String keystore_file;
  private String keystore_type;
  private String keystore_password;
  private String privatekey_password;
  private String provider_classfile;

  private String[] cipher_suites;
  private String[] supported_cipher_suites;

  // Passwords may be passed in as system properties; read once, so a restart still has them
  private static final String storePass = System.getProperty("keystore_password");
  private static final String keyPass = System.getProperty("key_password");

  public final ServerSocket getServerSocket(int port, int backlog,
      String ip_address)
  throws Exception {
    check_version();
    loadKeystoreConfig();
    loadOverriddenPasswords();

    // obtain Java Security Provider (none set: the JSSE provider Java has)
    if (provider_classfile != null) {
      // A provider class named in the config is instantiated by reflection and registered before
      // any KeyStore, KeyManagerFactory or SSLContext lookup, so those lookups can use its
      // algorithms.
      Class cls = Class.forName(provider_classfile);
      Provider provider = (Provider)cls.newInstance();
      // register provider programmatically
      Security.addProvider(provider);
    }

    // initialize KeyStore
    KeyStore keystore = KeyStore.getInstance(keystore_type);
    // The keystore path is resolved against the configuration directory, and IOManager picks
    // archive or file access from the global in-archive flag.
    IOHandler handler = IOManager.getHandler(Utils.getAbsolutePath(iws.configdir, keystore_file));
    keystore.load(handler.getInputStream(),
                  keystore_password.toCharArray());

    // initialize KeyManagerFactory (Provider)
    KeyManagerFactory kmf =
    KeyManagerFactory.getInstance(key_algorithm);
    kmf.init(keystore, privatekey_password.toCharArray());

    // initialize SSLContext (Provider)
    SSLContext ctx = SSLContext.getInstance(protocol);
    // Null trust managers and a null random source leave those to the provider's defaults; only
    // the server key material is configured.
    ctx.init(kmf.getKeyManagers(), null, null);

    // create SSL server socket
    SSLServerSocketFactory socket_factory = ctx.getServerSocketFactory();
    ServerSocket socket;
    if (ip_address == null) {
      // A backlog of -1 means none was configured, so without an address the factory's own default
      // applies. The address-binding overload needs an explicit backlog, so DEFAULT_SSL_BACKLOG
      // fills in.
      if (backlog == -1) {
        socket = socket_factory.createServerSocket(port);
      } else {
        socket = socket_factory.createServerSocket(port, backlog);
      }
    } else {
      if (backlog == -1) {
        backlog = Constants.DEFAULT_SSL_BACKLOG;
      }
      socket = socket_factory.createServerSocket(port, backlog,
            InetAddress.getByName(ip_address));
    }
    SSLServerSocket serverSocket = (SSLServerSocket)socket;
    // Without a cipher_suites setting the provider's enabled suites stay. When authenticate_client
    // is true, clients that present no certificate fail the handshake.
    if (cipher_suites != null) {
      serverSocket.setEnabledCipherSuites(cipher_suites);
    }
    // permit client authentication
    serverSocket.setNeedClientAuth(authenticate_client);
    return serverSocket;
  }

  private final void loadKeystoreConfig()
  throws Exception {
    this.authenticate_client = false;
    this.protocol = "TLS";
    this.key_algorithm = "SunX509";
    // the default keystore filename
    this.keystore_file = "keystore.db";
    this.keystore_type = "JKS";
    this.keystore_password = "password";
    this.provider_classfile = null;
    Hashtable ht = Utils.getConfig("./keystore.ini");
    Object obj;
    String value;
    obj = ht.get("protocol");
    if (obj != null) {
      this.protocol = (String)obj;
    }
    obj = ht.get("key_algorithm");
    if (obj != null) {
      this.key_algorithm = (String)obj;
    }
    obj = ht.get("authenticate_client");
    if (obj != null) {
      // Only y or Y enables client authentication; any other value disables it.
      if (((String)obj).equalsIgnoreCase("y")) {
        this.authenticate_client = true;
      } else {
        this.authenticate_client = false;
      }
    }
    obj = ht.get("keystore_file");
    if (obj != null) {
      this.keystore_file = (String)obj;
    }
    obj = ht.get("keystore_type");
    if (obj != null) {
      this.keystore_type = (String)obj;
    }
    obj = ht.get("keystore_password");
    if (obj != null) {
      this.keystore_password = (String)obj;
    }
    obj = ht.get("provider_classfile");
    if (obj != null) {
      this.provider_classfile = (String)obj;
    }
    obj = ht.get("cipher_suites");
    if (obj != null) {
      value = ((String)obj).trim();
      // The comma-separated list is split into trimmed suite names with DString, e.g. "A, B"
      // yields A and B. If DString counts no fields, the field is left as it was.
      int count = DString.dcount(value, ',');
      if (count > 0) {
        this.cipher_suites = new String[count];
        for (int i = 0; i < count; i++) {
          this.cipher_suites[i] = DString.extract(value, ',', i).trim();
        }
      }
    }
  }

  private final void loadOverriddenPasswords()
  throws Exception {
    // Clear them from the system properties right after reading
    System.clearProperty("keystore_password");
    System.clearProperty("key_password");
    
    // If new storePass was present in properties, grab it
    if (null != storePass && !storePass.isEmpty()) {
      // Only non-empty property values override, so an empty or absent keystore_password property
      // keeps the ini or default password.
      this.keystore_password = storePass;
    } 
    
    // If new keyPass was present in properties, grab it
    if (null != keyPass && !keyPass.isEmpty()) {
      this.privatekey_password = keyPass;
    } else {
      this.privatekey_password = this.keystore_password;
    }   
  }
  
  public final Socket getSocket(String hostname, int port)
  throws Exception {
    // Outgoing sockets use the platform default SSL context, not the keystore or protocol
    // configured above.
    check_version();

    SSLSocketFactory socket_factory =
    (SSLSocketFactory)SSLSocketFactory.getDefault();
    return socket_factory.createSocket(hostname, port);
  }

  private final void check_version()
  throws Exception {
    String value = System.getProperty("java.version");
    // Versions of the form 1.x with x below 2, e.g. 1.1.8, are rejected; 1.2 onward and versions
    // not starting with "1." pass.
    if (value.startsWith("1.") && value.charAt(2) < '2') {
      throw new Exception(iws.local_strings.getLocalString("err.ssl_requires_java_version"));
    }
  }
}
