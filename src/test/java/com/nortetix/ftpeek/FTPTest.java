/*
 * Runs the plug-in's remote functions against an Apache FtpServer, started once per class on a
 * free localhost port. The single user's home is a temporary folder that the tests read and write
 * directly to check results. Before each test, connect empties that folder and logs in through
 * connect(password, flags); after each test, disconnect checks that the session is closed.
 * Subclasses reuse every test by replacing the static server setup, overriding that connect
 * method, and adjusting missingFileCode, assertExecutesCommands and single tests where their
 * protocol differs.
 */
package com.nortetix.ftpeek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote functions over FTP, against Apache FtpServer on localhost.
 */
public class FTPTest extends PluginTestCase {
  @ClassRule
  public static TemporaryFolder temp = new TemporaryFolder();
  /**
   * These are shared by all tests and set by the static setup of whichever class runs, so
   * inherited tests reach that class's server and folder.
   */
  protected static FtpServer server;
  protected static int port;
  protected static File home;
  /** The reply code of a missing file. */
  protected String missingFileCode = "550";

  /**
   * Starts a server on a free port of localhost with the user "user", password "secret".
   */
  static FtpServer startServer( File home, SslConfiguration ssl, boolean implicit, int[] port ) throws Exception {
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress( "127.0.0.1" );
    // Port 0 lets the system choose a free port. The real port is read back from the named
    // listener only after start, once it has been bound.
    listener.setPort( 0 );
    // A null ssl gives a plain FTP listener. With ssl, implicit chooses whether TLS starts at
    // connect or only when the client asks for it.
    listener.setSslConfiguration( ssl );
    listener.setImplicitSsl( implicit );
    factory.addListener( "default", listener.createListener() );
    BaseUser user = new BaseUser();
    user.setName( "user" );
    user.setPassword( "secret" );
    user.setHomeDirectory( home.getPath() );
    // WritePermission lets the plug-in create, rename and delete on the server, which the folder
    // and transfer tests need.
    user.setAuthorities( Arrays.asList( new WritePermission() ) );
    factory.getUserManager().save( user );
    FtpServer server = factory.createServer();
    server.start();
    // The bound port goes out through the one-element array, because the method already returns
    // the server.
    port[0] = factory.getListener( "default" ).getPort();
    return server;
  }

  @BeforeClass
  public static void startServer() throws Exception {
    home = temp.newFolder( "home" );
    int[] bound = new int[1];
    server = startServer( home, null, false, bound );
    port = bound[0];
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  @Before
  public void connect() throws Exception {
    // Entries are deleted from the end of the scan backwards, and File.delete removes only empty
    // folders. The home folder is emptied only if the scan lists each folder before its contents.
    List<File> files = Arrays.asList( FTPUtils.scanDirectoryFiles( home, true ) );
    for( int i = files.size() - 1; i >= 0; i-- ) {
      files.get( i ).delete();
    }
    // lastError() as the assertion message shows why a failed login failed.
    assertEquals( lastError(), "1", connect( "secret" ) );
  }

  protected String connect( String password, String... flags ) {
    // The port travels inside the host value as host:port. Flags follow the three fixed values as
    // name=value texts.
    List<String> values = new ArrayList<String>( Arrays.asList( "localhost:" + port, "user", password ) );
    values.addAll( Arrays.asList( flags ) );
    return call( "FTPeek_ConnectFTP", values.toArray( new String[0] ) );
  }

  @After
  public void disconnect() {
    // Every test must leave the plug-in able to disconnect, with IsConnected reading 0 afterwards.
    assertEquals( "1", call( "FTPeek_Disconnect" ) );
    assertEquals( "0", call( "FTPeek_IsConnected" ) );
  }

  protected static void write( String name, String text ) throws Exception {
    // Writes straight into the server's home folder, bypassing the plug-in, to set up remote
    // files.
    Files.write( new File( home, name ).toPath(), text.getBytes( "UTF-8" ) );
  }

  protected static String read( String name ) throws Exception {
    // Reads the server-side file directly, to check what an upload stored.
    return new String( Files.readAllBytes( new File( home, name ).toPath() ), "UTF-8" );
  }

  @Test
  public void connectsAndRefusesBadConnections() {
    assertEquals( "1", call( "FTPeek_IsConnected" ) );
    // Connecting again while already connected succeeds, here with several FTP flags at once.
    assertEquals( "1", connect( "secret", "activemode=1", "encoding=UTF-8", "timeout=5", "LoggingLevel=OFF" ) );
    // A level name that the FTP library doesn't know leaves its logging off.
    assertEquals( "1", connect( "secret", "LoggingLevel=FINE" ) );
    // A wrong password fails with the server's 530 reply as LastErrorCode and leaves the plug-in
    // disconnected. That is why the test ends by reconnecting before the @After check.
    assertEquals( "ERROR", connect( "wrong" ) );
    assertEquals( "530", call( "FTPeek_LastErrorCode" ) );
    assertEquals( "0", call( "FTPeek_IsConnected" ) );
    assertEquals( "ERROR", call( "FTPeek_ConnectFTP", "no.such.host.invalid", "user", "secret" ) );
    assertTrue( lastError().startsWith( "Could not resolve the hostname no.such.host.invalid." ) );
    // The remaining failures come from bad arguments: port 0, an empty host, a URL in place of a
    // host, and a non-numeric timeout. Each one has its own message.
    assertEquals( "ERROR", call( "FTPeek_ConnectFTP", "localhost:0", "user", "secret" ) );
    assertEquals( "Invalid port number: 0", lastError() );
    assertEquals( "ERROR", call( "FTPeek_ConnectFTP", "", "user", "secret" ) );
    assertEquals( "You must specify a valid host", lastError() );
    assertEquals( "ERROR", call( "FTPeek_ConnectFTP", "ftp://x", "user", "secret" ) );
    assertTrue( lastError().startsWith( "FTP host should be" ) );
    assertEquals( "ERROR", call( "FTPeek_ConnectFTP", "localhost:" + port, "user", "secret", "timeout=abc" ) );
    assertEquals( "Timeout must be an integer", lastError() );
    assertEquals( "1", connect( "secret" ) );
  }

  @Test
  public void browsesAndManagesFolders() throws Exception {
    write( "a.txt", "a" );
    assertEquals( "1", call( "FTPeek_MakeDir", "docs" ) );
    assertEquals( "1", call( "FTPeek_ChangeDir", "docs" ) );
    // GetCurrentDir reports paths relative to the user's home, which the server shows as /.
    assertEquals( "/docs", call( "FTPeek_GetCurrentDir" ) );
    assertEquals( "1", call( "FTPeek_ChangeDirUp" ) );
    assertEquals( "/", call( "FTPeek_GetCurrentDir" ) );
    // Renaming into a subfolder moves the file, so the root listing then shows only docs.
    assertEquals( "1", call( "FTPeek_Rename", "a.txt", "docs/b.txt" ) );
    assertEquals( "docs", call( "FTPeek_GetFileList" ) );
    assertEquals( "b.txt", call( "FTPeek_GetFileList", "docs" ) );
    assertEquals( "1", call( "FTPeek_ChangeDir", "docs" ) );
    assertEquals( "1", call( "FTPeek_ChangeDirRoot" ) );
    assertEquals( "/", call( "FTPeek_GetCurrentDir" ) );
    // The failing call's reply code is kept for LastErrorCode. Subclasses set missingFileCode to
    // the code their protocol uses.
    assertEquals( "ERROR", call( "FTPeek_ChangeDir", "missing" ) );
    assertEquals( missingFileCode, call( "FTPeek_LastErrorCode" ) );
  }

  @Test
  public void deletesFilesAndFolders() throws Exception {
    for( String name : new String[] { "a.txt", "b.txt", "c.csv", "d/e.txt", "d/f/g.txt" } ) {
      // Nested names need their parent folders created first.
      new File( home, name ).getParentFile().mkdirs();
      write( name, name );
    }
    assertEquals( "1", call( "FTPeek_DeleteFile", "c.csv" ) );
    assertEquals( "1", call( "FTPeek_DeleteFile", "d/*.txt", "wildcards=true" ) );
    assertEquals( "1", call( "FTPeek_DeleteFile", "?.txt", "wildcards=true" ) );
    assertEquals( "[d]", Arrays.toString( home.list() ) );
    assertEquals( "[f]", Arrays.toString( new File( home, "d" ).list() ) );
    // d still holds f/g.txt, so deleting it fails without recursive=true and succeeds with it.
    assertEquals( "ERROR", call( "FTPeek_DeleteDir", "d" ) );
    assertEquals( "1", call( "FTPeek_DeleteDir", "d", "recursive=true" ) );
    assertEquals( 0, home.list().length );
  }

  @Test
  public void readsFileInfoAndRunsCommands() throws Exception {
    write( "a.txt", "hello" );
    // A fixed modification time makes the expected date independent of when the test runs. The
    // expected text is formatted in the local time zone.
    new File( home, "a.txt" ).setLastModified( 1700000000000L );
    assertEquals( "5", call( "FTPeek_GetFileInfo", "a.txt", "size" ) );
    String expected = new java.text.SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" ).format( new java.util.Date( 1700000000000L ) );
    assertEquals( expected, call( "FTPeek_GetFileInfo", "a.txt", "moddate" ) );
    // An attribute name that GetFileInfo does not accept gives ERROR.
    assertEquals( "ERROR", call( "FTPeek_GetFileInfo", "a.txt", "owner" ) );
    assertExecutesCommands();
  }

  /**
   * Overridable, so protocols without raw commands can check the refusal instead.
   */
  protected void assertExecutesCommands() {
    assertTrue( call( "FTPeek_ExecuteCommand", "NOOP" ).startsWith( "Command NOOP okay" ) );
  }

  @Test
  public void uploadsAndDownloads() throws Exception {
    call( "FTPeek_SetShowProgress", "0" );
    File local = temp.newFile( "local.txt" );
    Files.write( local.toPath(), "local bytes".getBytes() );
    assertEquals( "1", call( "FTPeek_MakeDir", "up" ) );
    // A target ending in / or an empty target keeps the local file's name, in that folder or in
    // the current one.
    assertEquals( "1", call( "FTPeek_UploadFile", "up/", local.getPath() ) );
    assertEquals( "1", call( "FTPeek_UploadFile", "", local.getPath() ) );
    assertEquals( "local bytes", read( "up/local.txt" ) );
    assertEquals( "local bytes", read( "local.txt" ) );
    // The text is encoded with the given charset, so each é becomes the single byte 0xe9. With
    // only a folder as the target, the file is named Untitled.txt.
    assertEquals( "1", call( "FTPeek_UploadFileFromField", "up/", "\u00e9t\u00e9", "ISO-8859-1" ) );
    assertArrayEquals( new byte[] { (byte)0xe9, 't', (byte)0xe9 }, Files.readAllBytes( new File( home, "up/Untitled.txt" ).toPath() ) );
    assertEquals( "ERROR", call( "FTPeek_UploadFileFromField", "x.txt", "text", "NoSuchEncoding" ) );
    assertEquals( "Invalid encoding: NoSuchEncoding", lastError() );
    // Container uploads go through plugin.call directly, because call only builds text values. The
    // container's file name fills the folder target, overwriting the earlier up/local.txt.
    assertEquals( "1", plugin.call( "FTPeek_UploadFileFromContainer", new FMText( "up/" ), FMBinary.fmBinaryForFile( local ) ).toString() );
    assertEquals( "local bytes", read( "up/local.txt" ) );

    write( "pub.txt", "line1\nline2" );
    File folder = temp.newFolder( "downloads" );
    assertEquals( "1", call( "FTPeek_DownloadFile", "pub.txt", folder.getPath() ) );
    // A third value renames the local copy; the download before it, without that value, kept the
    // remote name.
    assertEquals( "1", call( "FTPeek_DownloadFile", "pub.txt", folder.getPath(), "renamed.txt" ) );
    assertEquals( "line1\nline2", new String( Files.readAllBytes( new File( folder, "renamed.txt" ).toPath() ) ) );
    assertTrue( new File( folder, "pub.txt" ).exists() );
    // Downloading to a field returns line feeds as carriage returns, while the container keeps the
    // raw bytes.
    assertEquals( "line1\rline2", call( "FTPeek_DownloadFileToField", "pub.txt", "UTF-8" ) );
    FMData container = (FMData)plugin.call( "FTPeek_DownloadFileToContainer", new FMText( "pub.txt" ) );
    assertEquals( "pub.txt", container.getFileName() );
    assertEquals( "line1\nline2", new String( container.getBytes() ) );
    assertEquals( "ERROR", call( "FTPeek_DownloadFileToField", "missing.txt" ) );
    assertEquals( missingFileCode, call( "FTPeek_LastErrorCode" ) );
  }

  @Test
  public void transferTypeAsciiConvertsLineBreaks() throws Exception {
    call( "FTPeek_SetShowProgress", "0" );
    // In ascii mode the CRLF is not stored as sent. Switching to default restores a byte-for-byte
    // upload.
    assertEquals( "1", call( "FTPeek_SetTransferType", "ascii" ) );
    assertEquals( "1", call( "FTPeek_UploadFileFromField", "a.txt", "x\r\ny", "UTF-8" ) );
    assertFalse( read( "a.txt" ).contains( "\r" ) );
    assertEquals( "1", call( "FTPeek_SetTransferType", "default" ) );
    assertEquals( "1", call( "FTPeek_UploadFileFromField", "b.txt", "x\r\ny", "UTF-8" ) );
    assertEquals( "x\r\ny", read( "b.txt" ) );
  }

  /**
   * With a display, each transfer shows a window whose bar reaches the transfer's length and which
   * closes when the transfer ends.
   */
  @Test
  public void transfersShowTheirProgress() throws Exception {
    // An AWT listener collects each JDialog as it opens, but only when a display exists. Headless
    // runs check only the transferred lengths.
    List<JDialog> windows = new ArrayList<JDialog>();
    if( !GraphicsEnvironment.isHeadless() ) {
      Toolkit.getDefaultToolkit().addAWTEventListener( e -> {
        if( e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog ) {
          windows.add( (JDialog)e.getSource() );
        }
      }, AWTEvent.WINDOW_EVENT_MASK );
    }
    // Unlike the other transfer tests, progress is not switched off here, so each container
    // transfer can open a window.
    byte[] bytes = new byte[300000];
    Arrays.fill( bytes, (byte)'x' );
    assertEquals( "1", plugin.call( "FTPeek_UploadFileFromContainer", new FMText( "big.bin" ), new FMBinary( "big.bin", bytes ) ).toString() );
    assertEquals( bytes.length, new File( home, "big.bin" ).length() );
    assertEquals( bytes.length, ( (FMData)plugin.call( "FTPeek_DownloadFileToContainer", new FMText( "big.bin" ) ) ).getBytes().length );
    if( !GraphicsEnvironment.isHeadless() ) {
      // The sleep and the empty invokeAndWait let pending window events and closing finish on the
      // event thread before the windows are inspected.
      Thread.sleep( 500 );
      EventQueue.invokeAndWait( () -> { } );
      // Exactly two dialogs are expected, in the order they opened: upload first, then download.
      assertEquals( 2, windows.size() );
      for( JDialog window : windows ) {
        JProgressBar bar = (JProgressBar)window.getContentPane().getComponent( 0 );
        assertEquals( bytes.length, bar.getMaximum() );
        assertEquals( bar.getMaximum(), bar.getValue() );
        assertFalse( window.isDisplayable() );
      }
      assertEquals( "Uploading big.bin", windows.get( 0 ).getTitle() );
      assertEquals( "Downloading big.bin", windows.get( 1 ).getTitle() );
    }
  }
}
