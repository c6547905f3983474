/*
 * Replaces FTPTest's static server setup with one that makes a PKCS12 key with keytool and starts
 * two servers on the same home folder, one with explicit TLS and one with implicit TLS. Because
 * the static methods share names, JUnit 4 runs these and not the superclass's. Overriding connect
 * sends FTPTest's per-test login, and so every inherited test, through FTPeek_ConnectFTPS to the
 * explicit server. connect passes ValidateServerCertificate=0; without it the self-signed
 * certificate is refused, as the trust-store test shows.
 */
package com.nortetix.ftpeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test of FTPTest again over explicit TLS, and the FTPS flags, against Apache FtpServer with
 * a self-signed certificate made for the test.
 */
public class FTPSTest extends FTPTest {
  /**
   * The second server listens with implicit TLS and has its own bound port; stopServer stops it
   * together with the explicit one.
   */
  private static FtpServer implicitServer;
  private static int implicitPort;
  private static File keystore;

  @BeforeClass
  public static void startServer() throws Exception {
    home = temp.newFolder( "home" );
    keystore = new File( temp.getRoot(), "server.p12" );
    // keytool from the running JDK makes an RSA key pair with a self-signed certificate for
    // CN=localhost. inheritIO sends the tool's output to the test console.
    Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
        "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret" ).inheritIO().start();
    // A nonzero exit means there is no keystore, so setup stops here instead of failing later
    // inside the server.
    assertEquals( 0, keytool.waitFor() );
    SslConfigurationFactory factory = new SslConfigurationFactory();
    factory.setKeystoreFile( keystore );
    factory.setKeystorePassword( "secret" );
    SslConfiguration ssl = factory.createSslConfiguration();
    // startServer reports the port the listener bound, since port 0 lets the system pick a free
    // one. The same array is reused for both servers, so each port is read right after its server
    // starts.
    int[] bound = new int[1];
    server = startServer( home, ssl, false, bound );
    port = bound[0];
    implicitServer = startServer( home, ssl, true, bound );
    implicitPort = bound[0];
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
    implicitServer.stop();
  }

  @Override
  protected String connect( String password, String... flags ) {
    return connectFTPS( port, password, flags );
  }

  private String connectFTPS( int port, String password, String... flags ) {
    List<String> values = new ArrayList<String>( Arrays.asList( "localhost:" + port, "user", password, "ValidateServerCertificate=0" ) );
    values.addAll( Arrays.asList( flags ) );
    return call( "FTPeek_ConnectFTPS", values.toArray( new String[0] ) );
  }

  private void assertTransfersWork() throws Exception {
    // Progress windows are switched off so these transfers need no display.
    call( "FTPeek_SetShowProgress", "0" );
    assertEquals( "1", call( "FTPeek_UploadFileFromField", "t.txt", "text", "UTF-8" ) );
    assertEquals( "text", read( "t.txt" ) );
    assertEquals( "t.txt", call( "FTPeek_GetFileList" ) );
    assertEquals( "text", call( "FTPeek_DownloadFileToField", "t.txt", "UTF-8" ) );
    assertEquals( "1", call( "FTPeek_Disconnect" ) );
  }

  @Test
  public void implicitTLSClearDataChannelsAndClosureFlags() throws Exception {
    // Uses implicit TLS with an active-mode data channel. connectFTPS is given the implicit port
    // directly, because connect in this class uses the explicit port.
    assertEquals( "1", connectFTPS( implicitPort, "secret", "ImplicitFTPS=1", "activemode=1" ) );
    assertTransfersWork();
    assertEquals( "1", connect( "secret", "StartWithClearDataChannels=1" ) );
    assertTransfersWork();
    assertEquals( "1", connect( "secret", "DisableDataSslClosure=1", "DisableSslClosure=1", "DisableControlWaitOnClose=1" ) );
    assertTransfersWork();
  }

  @Test
  public void theServerCertificateIsCheckedAgainstTheTrustStore() {
    // Without ValidateServerCertificate=0 the certificate is checked against the trust store,
    // which lacks the self-signed certificate. The connection therefore fails with the JSSE
    // path-building message.
    assertEquals( "ERROR", call( "FTPeek_ConnectFTPS", "localhost:" + port, "user", "secret" ) );
    assertTrue( lastError(), lastError().contains( "unable to find valid certification path" ) );
    // The keystore also serves as the trust store, because its certificate is self-signed. The
    // properties are cleared in finally so that tests running later in the same JVM see no
    // trust-store setting.
    System.setProperty( "javax.net.ssl.trustStore", keystore.getPath() );
    System.setProperty( "javax.net.ssl.trustStorePassword", "secret" );
    try {
      assertEquals( lastError(), "1", call( "FTPeek_ConnectFTPS", "localhost:" + port, "user", "secret" ) );
    }
    finally {
      System.clearProperty( "javax.net.ssl.trustStore" );
      System.clearProperty( "javax.net.ssl.trustStorePassword" );
    }
  }
}
