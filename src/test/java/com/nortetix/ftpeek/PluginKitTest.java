/*
 * Checks the plug-in's own bookkeeping through the host-style call helper, with no server
 * involved. It covers the function list and prototypes, the version text, registration, error
 * capture and codes, the connection guard, the showProgress switch and the local-folder functions.
 * The plug-in is started by PluginTestCase as application type 1, except where
 * showProgressFollowsTheApplicationType restarts it. The dialog test is skipped when there is no
 * display.
 */
package com.nortetix.ftpeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.StaticFunction;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginKitTest extends PluginTestCase {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void startListsTheFunctionsWithTheirPrototypes() {
    assertEquals( "F3TP", plugin.getShortId().toString() );
    List<String> gui = new ArrayList<String>();
    String registerPrototype = null;
    for( StaticFunction function : plugin.getFunctions() ) {
      // No registered function name ends in Prototype, and exactly seven are GUI functions,
      // FTPeek_ChooseFile among them.
      assertFalse( function.getName().endsWith( "Prototype" ) );
      if( function.isGuiFunction() ) {
        gui.add( function.getName() );
      }
      if( function.getName().equals( "FTPeek_Register" ) ) {
        registerPrototype = function.getPrototype();
      }
    }
    assertEquals( 7, gui.size() );
    assertTrue( gui.contains( "FTPeek_ChooseFile" ) );
    // Prototypes are ;-separated argument names, with optional trailing values in braces.
    assertEquals( "licenseKey ; registeredTo", registerPrototype );
    assertEquals( "host ; username ; password { ; flag1 ; flag2 ; ... }", prototypeOf( "FTPeek_ConnectFTP" ) );
  }

  /**
   * Returns null when no function has that name, which then fails the equality check at the
   * caller.
   */
  private String prototypeOf( String name ) {
    for( StaticFunction function : plugin.getFunctions() ) {
      if( function.getName().equals( name ) ) {
        return function.getPrototype();
      }
    }
    return null;
  }

  @Test
  public void versionIsTheBuildsVersion() {
    // The version must be dotted numbers with an optional -SNAPSHOT suffix.
    assertTrue( call( "FTPeek_Version" ).matches( "\\d+(\\.\\d+)*(-SNAPSHOT)?" ) );
  }

  @Test
  public void everyLicenseKeyIsRefused() {
    // Register returns ERROR for this key, and LicenseInfo still reports that the plug-in is not
    // registered.
    assertEquals( "ERROR", call( "FTPeek_Register", "somekey", "Someone" ) );
    assertTrue( lastError().contains( "invalid" ) );
    assertTrue( call( "FTPeek_LicenseInfo" ).contains( "not registered" ) );
  }

  @Test
  public void aFailedCallKeepsItsMessageAndAnUnknownFunctionFails() {
    // Before any failure, LastErrorCode is empty.
    assertEquals( "", call( "FTPeek_LastErrorCode" ) );
    assertEquals( "ERROR", call( "FTPeek_SetTransferType", "foo" ) );
    assertEquals( "Transfer type must be \"ASCII\", \"BINARY\", or \"DEFAULT\".", lastError() );
    // A later successful call leaves the last error message in place instead of clearing it.
    assertEquals( "1", call( "FTPeek_SetTransferType", "ascii" ) );
    assertEquals( "Transfer type must be \"ASCII\", \"BINARY\", or \"DEFAULT\".", lastError() );
    // A name that is not registered fails like a function call, with the name in the message.
    assertEquals( "ERROR", call( "FTPeek_NoSuchFunction" ) );
    assertTrue( lastError().contains( "FTPeek_NoSuchFunction" ) );
  }

  @Test
  public void withoutErrorCaptureTheMessageIsShownInADialog() {
    Assume.assumeFalse( GraphicsEnvironment.isHeadless() );
    // With capture off, the error is shown in a dialog titled with the plug-in's name. The timer
    // records and disposes each showing dialog so that the call can return.
    call( "FTPeek_SetErrorCapture", "0" );
    List<String> shown = new ArrayList<String>();
    Timer closer = new Timer( 200, e -> {
      for( Window window : Window.getWindows() ) {
        if( window instanceof JDialog && window.isShowing() ) {
          shown.add( ( (JDialog)window ).getTitle() );
          window.dispose();
        }
      }
    } );
    closer.start();
    try {
      assertEquals( "ERROR", call( "FTPeek_GetFileList" ) );
    }
    finally {
      closer.stop();
    }
    assertEquals( plugin.getName(), shown.get( 0 ) );
  }

  @Test
  public void remoteFunctionsNeedAConnection() {
    assertEquals( "0", call( "FTPeek_IsConnected" ) );
    // Disconnecting without a connection still succeeds.
    assertEquals( "1", call( "FTPeek_Disconnect" ) );
    assertEquals( "ERROR", call( "FTPeek_GetFileList" ) );
    assertEquals( "You must connect to the FTP server before calling this function.", lastError() );
  }

  @Test
  public void showProgressFollowsTheApplicationType() throws Exception {
    assertEquals( "1", call( "FTPeek_SetShowProgress", "0" ) );
    assertEquals( "1", call( "FTPeek_SetShowProgress", "1" ) );
    assertTrue( (Boolean)field( plugin, "showProgress" ) );
    // A plug-in started as application type 3 keeps showProgress false after SetShowProgress 1,
    // while type 1 sets it.
    plugin = start( (short)3 );
    assertEquals( "1", call( "FTPeek_SetShowProgress", "1" ) );
    assertFalse( (Boolean)field( plugin, "showProgress" ) );
  }

  private static Object field( RegisterablePlugin plugin, String name ) throws Exception {
    // Reads a declared field of the concrete plug-in class by reflection, so a private flag can be
    // checked.
    java.lang.reflect.Field field = plugin.getClass().getDeclaredField( name );
    field.setAccessible( true );
    return field.get( plugin );
  }

  @Test
  public void scansALocalFolder() throws Exception {
    File dir = temp.newFolder( "scan" );
    Files.write( new File( dir, "a.txt" ).toPath(), "a".getBytes() );
    new File( dir, "sub" ).mkdir();
    Files.write( new File( dir, "sub/b.txt" ).toPath(), "b".getBytes() );
    // With recursion, entries are relative paths, folders end in /, and each entry ends with a
    // carriage return; without recursion, only the top level is listed. ScanLocalDirectory marks
    // folders with a backslash and treats an empty folder as an error.
    assertEquals( "a.txt\rsub/\rsub/b.txt\r", call( "FTPeek_ScanLocalDir", dir.getPath(), "true" ) );
    assertEquals( "a.txt\rsub/\r", call( "FTPeek_ScanLocalDir", dir.getPath() ) );
    assertEquals( "a.txt\rsub\\\rb.txt\r", call( "FTPeek_ScanLocalDirectory", dir.getPath(), "0" ) );
    assertEquals( "ERROR", call( "FTPeek_ScanLocalDirectory", temp.newFolder( "empty" ).getPath(), "false" ) );
    assertTrue( lastError().endsWith( "is empty." ) );
  }

  @Test
  public void deletesALocalFileButNotAFullFolder() throws Exception {
    File file = temp.newFile( "gone.txt" );
    // A file: prefix on the path is accepted. A folder that still holds a file is refused and left
    // in place.
    assertEquals( "1", call( "FTPeek_DeleteLocal", "file:" + file.getPath() ) );
    assertFalse( file.exists() );
    File dir = temp.newFolder( "full" );
    new File( dir, "kept" ).createNewFile();
    assertEquals( "ERROR", call( "FTPeek_DeleteLocal", dir.getPath() ) );
    assertTrue( dir.exists() );
  }
}
