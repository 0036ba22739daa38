/*
 * Tests the server with ssl=y over real TLS connections. start() makes one RSA key pair with the
 * JDK's keytool under a random password, then copies that keystore into a shared server that
 * allows two cipher suites and maps /scheme to SchemeServlet. Tests that need other settings start
 * their own ServerProcess, configured with ssl(), and stop it in finally. Because the certificate
 * is self-signed, the client side trusts any certificate.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server with ssl=y: HTTPS through JsseSecureSocketHandler, configured by
 * keystore.ini, with one keystore made by the JDK's keytool for all servers.
 */
public class JsseSecureSocketHandlerTest {
  private static ServerProcess server;
  private static Path keystore;
  private static String password;

  @BeforeClass
  public static void start() throws Exception {
    keystore = Files.createTempDirectory("iws").resolve("keystore.db");
    password = UUID.randomUUID().toString();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                                         "-alias", "iws", "-keyalg", "RSA", "-dname", "CN=localhost",
                                         "-keystore", keystore.toString(), "-storepass", password)
      .redirectErrorStream(true).start();
    // Drains keytool's merged output before waiting so it cannot block on a full pipe; exit code 0
    // means the keystore was written.
    keytool.getInputStream().readAllBytes();
    assertEquals(0, keytool.waitFor());
    // Only these two TLS 1.3 suites are allowed; the order of set calls does not matter since
    // nothing is read before start.
    server = ssl(new ServerProcess())
      .set("keystore.ini", "cipher_suites", "TLS_AES_128_GCM_SHA256, TLS_CHACHA20_POLY1305_SHA256")
      .set("aliases.ini", "/scheme", "servlet:scheme")
      .set("servlets.ini", "scheme", "stec.iws.SchemeServlet")
      .start();
  }

  @AfterClass
  public static void stop() {
    if (server != null) server.stop();
  }

  /** Turns ssl on with the keystore made by the JDK's keytool and its password. */
  private static ServerProcess ssl(ServerProcess server) throws Exception {
    // Files.copy without REPLACE_EXISTING throws if keystore.db is already there, so ssl is called
    // once per ServerProcess.
    Files.copy(keystore, server.basedir.resolve("config/keystore.db"));
    return server.set("iws.ini", "ssl", "y").set("keystore.ini", "keystore_password", password);
  }

  /** A TLS connection that trusts any server certificate and offers the given suites (null: the defaults). */
  private static SSLSocket connect(ServerProcess server, String... suites) throws Exception {
    SSLContext context = SSLContext.getInstance("TLS");
    // Accepts any chain, because the key pair made at run time is in no trust store of the JDK.
    context.init(null, new TrustManager[] {new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String type) {}
      public void checkServerTrusted(X509Certificate[] chain, String type) {}
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }}, null);
    SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket("127.0.0.1", server.port);
    // A read waits at most 10 seconds, so a hung server fails the test instead of blocking it.
    socket.setSoTimeout(10000);
    // Called without suites, the varargs array is empty and the socket keeps the context's default
    // suites.
    if (suites.length > 0) socket.setEnabledCipherSuites(suites);
    return socket;
  }

  private static String get(SSLSocket socket, String uri) throws IOException {
    // Connection: Close makes the server close after answering, which ends readAllBytes;
    // try-with-resources closes the socket in any case.
    try (socket) {
      ServerProcess.write(socket.getOutputStream(), "GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: Close\r\n\r\n");
      return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  @Test
  public void servesHttpsAndServletsSeeTheSecureScheme() throws Exception {
    // /status answers a bare number.
    assertTrue(get(connect(server), "/status").trim().matches("[0-9]+"));
    String answer = get(connect(server), "/scheme");
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
    // SchemeServlet's body is isSecure() and getScheme(), so TLS must make the request secure with
    // the https scheme.
    assertTrue(answer, answer.endsWith("\r\n\r\ntrue https"));
  }

  @Test
  public void cipherSuitesLimitTheSuitesOffered() throws Exception {
    SSLSocket socket = connect(server);
    socket.startHandshake();
    // The client offers its defaults, and of the two suites the server allows, the handshake
    // settles on this one.
    assertEquals("TLS_AES_128_GCM_SHA256", socket.getSession().getCipherSuite());
    socket.close();
    // A client offering only a suite outside the server's list cannot complete the handshake.
    assertThrows(SSLException.class, () -> get(connect(server, "TLS_AES_256_GCM_SHA384"), "/status"));
  }

  @Test
  public void authenticateClientRefusesAClientWithoutCertificate() throws Exception {
    // authenticate_client changes the TLS setup of every connection, so it gets its own process
    // rather than the shared server.
    ServerProcess other = ssl(new ServerProcess()).set("keystore.ini", "authenticate_client", "y").start();
    try {
      SSLSocket socket = connect(other);
      // Under TLS 1.3 the server's alert about the missing client certificate can arrive after the
      // client's handshake has finished, so the read is what surfaces it.
      SSLException ex = assertThrows(SSLException.class, () -> { socket.startHandshake(); socket.getInputStream().read(); });
      assertTrue(ex.toString(), ex.getMessage().contains("certificate_required"));
    } finally {
      other.stop();
    }
  }

  @Test
  public void aRestartServesHttpsAgainWithThePasswordOfTheSystemProperty() throws Exception {
    // The keystore is copied but keystore.ini gets no password; the password reaches the server
    // only as a system property of its JVM.
    ServerProcess other = new ServerProcess().set("iws.ini", "ssl", "y");
    Files.copy(keystore, other.basedir.resolve("config/keystore.db"));
    try {
      other.start(other.basedir.toString(), "-Dkeystore_password=" + password);
      // The restart must come back with the password from the system property, not from
      // keystore.ini.
      assertEquals("200", get(connect(other), "/command?id=admin&pw=changeme&action=restart").trim());
      assertTrue(other.waitForOutput("iWS/2.2 stopped"));
      String answer = "";
      // Polls up to 50 times, 100 ms apart; connection failures while the server restarts are
      // ignored and retried until /status answers a number.
      for (int i = 0; i < 50 && !answer.matches("[0-9]+"); i++) {
        Thread.sleep(100);
        try {
          answer = get(connect(other), "/status").trim();
        } catch (IOException ex) {
        }
      }
      assertTrue(other.output(), answer.matches("[0-9]+"));
    } finally {
      other.stop();
    }
  }

  @Test
  public void aWrongKeystorePasswordStopsTheStart() throws Exception {
    ServerProcess other = ssl(new ServerProcess()).set("keystore.ini", "keystore_password", "wrong");
    try {
      // start throws IllegalStateException when the process dies before its port accepts a
      // connection.
      assertThrows(IllegalStateException.class, other::start);
      assertTrue(other.waitForExit());
      // The process ends with status 255, and its console names the keystore error.
      assertEquals(255, other.exitValue());
      assertTrue(other.output(), other.output().contains("iWS/2.2: java.io.IOException: keystore password was incorrect"));
    } finally {
      other.stop();
    }
  }
}
