/*
 * Reruns FTPTest's tests over SFTP against an Apache MINA SSHD server whose virtual file system is
 * rooted at the home folder, by replacing the static server setup and overriding connect. The
 * setup also makes an RSA key pair with JSch. It writes the passphrase-protected private key for
 * the client and the public key as the server's authorized keys, so both password and public-key
 * logins work. connect fetches the server's host key once with FTPeek_GetPublicKey and passes it
 * to every FTPeek_ConnectSFTP call. The overrides cover what differs: status 2 for a missing file,
 * no raw commands, and no line-break conversion.
 */
package com.nortetix.ftpeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tests of FTPTest over SFTP, and the SFTP connection's keys, against Apache MINA SSHD.
 */
public class SFTPTest extends FTPTest {
  private static SshServer sshd;
  private static File privateKey;
  /**
   * Fetched on the first connect and reused by later tests, since the running server keeps one
   * host key.
   */
  private static String hostKey;

  public SFTPTest() {
    // SFTP reports a missing file with status 2, where FTP replies 550.
    missingFileCode = "2";
  }

  @BeforeClass
  public static void startServer() throws Exception {
    home = temp.newFolder( "home" );
    privateKey = new File( temp.getRoot(), "id_rsa" );
    File authorizedKeys = new File( temp.getRoot(), "authorized_keys" );
    KeyPair pair = KeyPair.genKeyPair( new JSch(), KeyPair.RSA, 2048 );
    pair.writePrivateKey( privateKey.getPath(), "phrase".getBytes() );
    pair.writePublicKey( authorizedKeys.getPath(), "test" );
    sshd = SshServer.setUpDefaultServer();
    sshd.setHost( "127.0.0.1" );
    // Port 0 lets the system choose a free port; getPort after start returns the bound one.
    sshd.setPort( 0 );
    sshd.setKeyPairProvider( new SimpleGeneratorHostKeyProvider( new File( temp.getRoot(), "host.ser" ).toPath() ) );
    // Only user/secret passes password login, the same credentials as the FTP servers, so the
    // inherited tests log in unchanged.
    sshd.setPasswordAuthenticator( ( user, password, session ) -> "user".equals( user ) && "secret".equals( password ) );
    sshd.setPublickeyAuthenticator( new AuthorizedKeysAuthenticator( authorizedKeys.toPath() ) );
    sshd.setSubsystemFactories( Collections.singletonList( new SftpSubsystemFactory() ) );
    // Rooting the virtual file system at home makes the server's / the home folder, so
    // GetCurrentDir reads / as it does over FTP.
    sshd.setFileSystemFactory( new VirtualFileSystemFactory( home.toPath() ) );
    sshd.start();
    port = sshd.getPort();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    sshd.stop();
  }

  @Override
  protected String connect( String password, String... flags ) {
    // GetPublicKey is given only the host, so the key can be fetched before the first login of the
    // class.
    if( hostKey == null ) {
      hostKey = call( "FTPeek_GetPublicKey", "localhost:" + port );
    }
    List<String> values = new ArrayList<String>( Arrays.asList( "localhost:" + port, hostKey, "user", password ) );
    values.addAll( Arrays.asList( flags ) );
    return call( "FTPeek_ConnectSFTP", values.toArray( new String[0] ) );
  }

  @Override
  @Test
  public void connectsAndRefusesBadConnections() {
    assertEquals( "1", call( "FTPeek_IsConnected" ) );
    // The host key text is an algorithm name, a space and base64 data.
    assertTrue( hostKey.matches( "[-\\w]+ [A-Za-z0-9+/=]+" ) );
    assertEquals( "ERROR", connect( "wrong" ) );
    assertEquals( "0", call( "FTPeek_IsConnected" ) );
    // Public-key login takes an empty password, the key path, and ChallengePassword carrying the
    // key's passphrase. The mixed spellings show that flag names match in any case.
    assertEquals( "1", connect( "", "publickeyauth=1", "PRIVATEKEYPATH=" + privateKey.getPath(), "ChallengePassword=phrase" ) );
    assertEquals( "ERROR", connect( "", "PublicKeyAuth=1" ) );
    assertEquals( "PrivateKeyPath parameter must not be empty when using PublicKeyAuth=1 parameter.", lastError() );
    // A well-formed but different host key is refused, and a host key of ERROR or an empty one
    // each get their own message. GetPublicKey against port 1, where no test server listens,
    // returns ERROR.
    assertEquals( "ERROR", call( "FTPeek_ConnectSFTP", "localhost:" + port, "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAAAgQC7", "user", "secret" ) );
    assertTrue( lastError(), lastError().contains( "HostKey" ) );
    assertEquals( "ERROR", call( "FTPeek_ConnectSFTP", "localhost:" + port, "ERROR", "user", "secret" ) );
    assertTrue( lastError().endsWith( "make sure FTPeek_GetPublicKey() function is not returning ERROR" ) );
    assertEquals( "ERROR", call( "FTPeek_ConnectSFTP", "localhost:" + port, "", "user", "secret" ) );
    assertTrue( lastError().startsWith( "Public key must not be empty" ) );
    assertEquals( "ERROR", call( "FTPeek_GetPublicKey", "localhost:1" ) );
    assertEquals( "1", connect( "secret" ) );
  }

  @Override
  protected void assertExecutesCommands() {
    // Over SFTP, ExecuteCommand fails instead of returning a server reply.
    assertEquals( "ERROR", call( "FTPeek_ExecuteCommand", "NOOP" ) );
    assertEquals( "SFTP has no raw commands: NOOP", lastError() );
  }

  @Override
  @Test
  public void transferTypeAsciiConvertsLineBreaks() throws Exception {
    call( "FTPeek_SetShowProgress", "0" );
    assertEquals( "1", call( "FTPeek_SetTransferType", "ascii" ) );
    assertEquals( "1", call( "FTPeek_UploadFileFromField", "a.txt", "x\r\ny", "UTF-8" ) );
    // Over SFTP, ascii mode leaves line breaks alone, so the bytes arrive as sent.
    assertEquals( "x\r\ny", read( "a.txt" ) );
  }
}
