/*
 * Tests FTPeek_ChooseFile by letting a Swing timer act as the user. The timer finds the file
 * chooser dialog that the call opens, records it, and then picks a file or cancels, so each test
 * can check both the returned path and how the chooser was set up. The folder test is skipped when
 * there is no display; the unknown-type test has no such guard.
 */
package com.nortetix.ftpeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortetix.fmkit.PluginUtils;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.Timer;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChooseFileTest extends PluginTestCase {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Calls FTPeek_ChooseFile while a timer finds the chooser it opens, notes it and chooses the
   * given file in it, or cancels when that is null.
   */
  private String choose( List<JFileChooser> shown, File choice, String... values ) {
    // Every 200 ms on the event thread, while call waits on the chooser, the timer looks for a
    // showing JDialog whose first content component is a JFileChooser.
    Timer chooser = new Timer( 200, e -> {
      for( Window window : Window.getWindows() ) {
        if( window.isShowing() && window instanceof JDialog && ( (JDialog)window ).getContentPane().getComponent( 0 ) instanceof JFileChooser ) {
          JFileChooser fileChooser = (JFileChooser)( (JDialog)window ).getContentPane().getComponent( 0 );
          shown.add( fileChooser );
          // A null choice cancels the chooser, and the call then returns null, as the second call
          // in choosesAFolder checks.
          if( choice == null ) {
            fileChooser.cancelSelection();
          }
          else {
            fileChooser.setSelectedFile( choice );
            fileChooser.approveSelection();
          }
        }
      }
    } );
    // Stopping the timer in finally keeps it from acting on later dialogs even when the call
    // throws.
    chooser.start();
    try {
      return call( "FTPeek_ChooseFile", values );
    }
    finally {
      chooser.stop();
    }
  }

  @Test
  public void choosesAFolder() throws Exception {
    Assume.assumeFalse( GraphicsEnvironment.isHeadless() );
    File start = temp.newFolder( "start" );
    File picked = temp.newFolder( "start", "picked" );
    List<JFileChooser> shown = new ArrayList<JFileChooser>();
    // The values are start folder, file type and title. The returned path is in the plug-in's own
    // path form, so fileForFMPath turns it back into a File for the comparison.
    String path = choose( shown, picked, start.getPath(), "directories", "Pick one" );
    assertEquals( picked.getAbsoluteFile(), PluginUtils.fileForFMPath( path ) );
    assertEquals( JFileChooser.DIRECTORIES_ONLY, shown.get( 0 ).getFileSelectionMode() );
    assertEquals( "Pick one", shown.get( 0 ).getDialogTitle() );
    assertEquals( start.getAbsoluteFile(), shown.get( 0 ).getCurrentDirectory().getAbsoluteFile() );
    assertNull( choose( shown, null, start.getPath(), "files + directories" ) );
    assertEquals( JFileChooser.FILES_AND_DIRECTORIES, shown.get( 1 ).getFileSelectionMode() );
  }

  @Test
  public void refusesAnUnknownFileType() {
    assertEquals( "ERROR", call( "FTPeek_ChooseFile", "/tmp", "pictures" ) );
    assertTrue( lastError().startsWith( "fileType must be one of" ) );
  }
}
