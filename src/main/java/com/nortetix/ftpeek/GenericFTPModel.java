/*
 * Carries out each FTPInterface operation on a single FTP library client handed in, so FTP, FTPS
 * and SFTP share one code path. Most methods pass the call straight to the client. connect first
 * splits the host from the port. Transfers can run through a byte-counting stream that a small
 * window follows. Wildcard and recursive deletion walk the server's listings. chooseFile is a
 * static helper for picking a local file and needs no connection.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;
import com.nortetix.swing.InputStreamRangeModel;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;

/**
 * The connection of the plug-in on one of the FTP library's clients: ProFTPClient for FTP,
 * SSLFTPClient for FTPS and SSHFTPClient for SFTP. The setters that only one kind of client
 * knows are called only with that client.
 */
public class GenericFTPModel implements FTPInterface {
  /**
   * Every method uses this client. The protocol-specific setters cast it to their own client type,
   * which throws ClassCastException for any other type.
   */
  private final FTPClient client;

  /** A null level, from a name that the FTP library doesn't know, turns its logging off. */
  public GenericFTPModel( FTPClient client, Level logLevel ) {
    this.client = client;
    // The level is set through the static Logger, so it applies to the library's logging for every
    // client in the process; the model created last decides it.
    Logger.setLevel( logLevel != null ? logLevel : Level.OFF );
  }

  public void setConnectMode( boolean active ) {
    // In passive mode the client opens the data connection; in active mode the server connects
    // back to the client.
    client.setConnectMode( active ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV );
  }

  public void setEncoding( String encoding ) throws FTPException {
    client.setControlEncoding( encoding );
  }

  public void setTimeout( int seconds ) throws IOException {
    // The client takes milliseconds, so 30 seconds becomes 30000.
    client.setTimeout( seconds * 1000 );
  }

  public String getHostKey( String host ) throws IOException, FTPException {
    // Points the client at the host first, since the key is read from that server.
    setHost( host );
    return ( (SSHFTPClient)client ).getServerHostKey();
  }

  public void setKnownHost( String host, String key ) throws FTPException {
    ( (SSHFTPClient)client ).setKnownHostKey( key );
  }

  public void setPrivateKeyPath( String path ) {
    ( (SSHFTPClient)client ).setPrivateKeyFile( path );
  }

  public void setChallengePassword( String passphrase ) {
    ( (SSHFTPClient)client ).setPrivateKeyPassphrase( passphrase );
  }

  public void setConfigFlag( int flag ) {
    ( (SSLFTPClient)client ).setConfigFlag( flag );
  }

  public void setValidateServerCert( boolean validate ) {
    ( (SSLFTPClient)client ).setValidateServerCertificate( validate );
  }

  public void setImplicitFTPS( boolean implicit ) {
    ( (SSLFTPClient)client ).setImplicitFTPS( implicit );
  }

  public void setStartWithClearDataChannels( boolean clear ) {
    ( (SSLFTPClient)client ).setStartWithClearDataChannels( clear );
  }

  /**
   * Takes "name" or "name:port".
   */
  private void setHost( String host ) throws IOException, FTPException {
    // For "server:2222" the name is "server" and the port is 2222. Without a colon, the client's
    // port is left as it was. A port that isn't a number throws NumberFormatException.
    int colon = host.indexOf( ':' );
    client.setRemoteHost( colon < 0 ? host : host.substring( 0, colon ) );
    if( colon >= 0 ) {
      client.setRemotePort( Integer.parseInt( host.substring( colon + 1 ) ) );
    }
  }

  public void connect( String host, String username, String password ) throws FTPException, IOException {
    setHost( host );
    // Connects before logging in. A refused login closes the connection again, so the client isn't
    // left half open, and the exception is then rethrown.
    client.connect();
    try {
      client.login( username, password );
    }
    catch( FTPException e ) {
      disconnect();
      throw e;
    }
  }

  public void disconnect() throws FTPException, IOException {
    // Quits only while connected, so a second disconnect, or one after a failed connect, does
    // nothing.
    if( client.connected() ) {
      client.quit();
    }
  }

  public int exists( String path ) throws FTPException, IOException {
    try {
      // The modification-time request serves as a probe. Any FTPException, such as one for a
      // missing path, counts as absent, while an IOException still propagates.
      client.modtime( path );
      return 1;
    }
    catch( FTPException e ) {
      return 0;
    }
  }

  public String executeCommand( String command ) throws FTPException, IOException {
    return client.quote( command, null );
  }

  public void rename( String from, String to ) throws FTPException, IOException {
    client.rename( from, to );
  }

  /**
   * With progress, the remote file is read through a pipe, so that InputStreamRangeModel counts
   * the bytes as they arrive.
   */
  public void downloadFile( OutputStream localFile, String remoteFilePath, FTPTransferType transferType, boolean showProgress ) throws IOException, FTPException, ParseException {
    // Sets the transfer type before either path is taken.
    client.setType( transferType );
    if( !showProgress ) {
      client.get( localFile, remoteFilePath );
      return;
    }
    // The size is read first so the progress has a total.
    long size = client.size( remoteFilePath );
    // A 64 KB pipe links the download thread, which writes the remote file into it, to this
    // thread, which reads it through the progress model into localFile.
    PipedInputStream in = new PipedInputStream( 64 * 1024 );
    PipedOutputStream out = new PipedOutputStream( in );
    Exception[] failure = new Exception[1];
    Thread download = new Thread( () -> {
      // Closing the write end when the transfer ends gives the reader end-of-stream. Any failure
      // is kept so this thread can rethrow it.
      try( out ) {
        client.get( out, remoteFilePath );
      }
      catch( Exception e ) {
        failure[0] = e;
      }
    }, "FTPeek download" );
    download.start();
    try {
      withProgress( "Downloading " + remoteFilePath, in, size, progress -> progress.transferTo( localFile ) );
    }
    finally {
      // Closing the read end first makes a writer blocked on a full pipe fail instead of waiting
      // forever, so join returns even when the local copy stopped early.
      in.close();
      try {
        download.join();
      }
      catch( InterruptedException e ) {
        // Restores the interrupt flag for the caller instead of dropping it.
        Thread.currentThread().interrupt();
      }
    }
    // The download thread's failure is rethrown here as it is when it is an FTPException or
    // IOException, and otherwise wrapped in an IOException.
    if( failure[0] instanceof FTPException ) {
      throw (FTPException)failure[0];
    }
    if( failure[0] != null ) {
      throw failure[0] instanceof IOException ? (IOException)failure[0] : new IOException( failure[0] );
    }
  }

  public void uploadFile( String remoteFile, InputStream localFile, long fileSize, FTPTransferType transferType, boolean showProgress ) throws FTPException, IOException {
    client.setType( transferType );
    if( showProgress ) {
      // The client reads the local stream through the progress model, so the bar follows the bytes
      // sent; fileSize gives the total.
      withProgress( "Uploading " + remoteFile, localFile, fileSize, progress -> client.put( progress, remoteFile ) );
    }
    else {
      client.put( localFile, remoteFile );
    }
  }

  /**
   * Lets a transfer in either direction throw both checked exception types through withProgress.
   */
  private interface Transfer {
    void run( InputStream progress ) throws IOException, FTPException;
  }

  /**
   * Runs the transfer on the stream read through an InputStreamRangeModel, which a small window
   * follows until the transfer ends. Without a display there is no window.
   */
  private static void withProgress( String title, InputStream in, long length, Transfer transfer ) throws IOException, FTPException {
    try( InputStreamRangeModel progress = new InputStreamRangeModel( in, length ) ) {
      // The dialog has no owner frame.
      JDialog window = GraphicsEnvironment.isHeadless() ? null : new JDialog( (Frame)null, title );
      if( window != null ) {
        JProgressBar bar = new JProgressBar( progress );
        bar.setStringPainted( true );
        window.add( bar );
        window.setSize( 360, 70 );
        window.setLocationRelativeTo( null );
        // Showing and disposing both go through the event queue, so the dispose runs after the
        // show even when the transfer is quick.
        EventQueue.invokeLater( () -> window.setVisible( true ) );
      }
      try {
        transfer.run( progress );
      }
      finally {
        if( window != null ) {
          EventQueue.invokeLater( window::dispose );
        }
      }
    }
  }

  public String[] getFileList( String dirName ) throws FTPException, IOException {
    return client.dir( dirName );
  }

  public String[] getFileList() throws FTPException, IOException {
    return client.dir();
  }

  public String getCurrentDir() throws FTPException, IOException {
    return client.pwd();
  }

  public void changeDir( String remoteDir ) throws FTPException, IOException {
    client.chdir( remoteDir );
  }

  public void changeDirUp() throws FTPException, IOException {
    client.cdup();
  }

  public void changeDirRoot() throws FTPException, IOException {
    client.chdir( "/" );
  }

  /**
   * With wildcards, '*' and '?' in the last part of the path match the names of the files in that
   * folder, and each file that matches is deleted.
   */
  public void deleteFile( String remoteFile, boolean useWildcards ) throws FTPException, IOException, ParseException {
    if( !useWildcards ) {
      client.delete( remoteFile );
      return;
    }
    // The folder keeps its trailing '/': "logs/a*.txt" gives the folder "logs/" and the name
    // pattern "a*.txt". With no '/', the folder is empty and null is passed, so the current folder
    // is listed.
    String folder = remoteFile.substring( 0, remoteFile.lastIndexOf( '/' ) + 1 );
    StringBuilder regex = new StringBuilder();
    for( char c : remoteFile.substring( folder.length() ).toCharArray() ) {
      // Every other character is quoted, so '.' matches only a dot. "a*.txt" matches "a1.txt" but
      // not "b.txt" or "a1.txtx", since matches needs the whole name to fit.
      regex.append( c == '*' ? ".*" : c == '?' ? "." : Pattern.quote( String.valueOf( c ) ) );
    }
    Pattern pattern = Pattern.compile( regex.toString() );
    for( FTPFile file : client.dirDetails( folder.length() == 0 ? null : folder ) ) {
      // Folders are left alone even when their names match.
      if( !file.isDir() && pattern.matcher( file.getName() ).matches() ) {
        client.delete( folder + file.getName() );
      }
    }
  }

  public void deleteDir( String remoteDir, boolean recursive ) throws FTPException, IOException, ParseException {
    if( recursive ) {
      // Child paths are built as the folder plus the name, so "a" and "a/" both give "a/b".
      String folder = remoteDir.endsWith( "/" ) ? remoteDir : remoteDir + "/";
      for( FTPFile file : client.dirDetails( remoteDir ) ) {
        // The entries for the folder itself and for its parent are skipped, so the walk stays
        // below remoteDir.
        if( file.getName().equals( "." ) || file.getName().equals( ".." ) ) {
          continue;
        }
        if( file.isDir() ) {
          deleteDir( folder + file.getName(), true );
        }
        else {
          client.delete( folder + file.getName() );
        }
      }
    }
    // The folder is removed last, after its content when recursive; without recursion this is a
    // plain removal of the folder.
    client.rmdir( remoteDir );
  }

  public void makeDir( String remoteDir ) throws FTPException, IOException {
    client.mkdir( remoteDir );
  }

  public Date getModDate( String path ) throws FTPException, IOException {
    return client.modtime( path );
  }

  public long getSize( String path ) throws FTPException, IOException {
    return client.size( path );
  }

  public int isConnected() {
    // Gives 1 or 0 rather than a boolean, matching exists.
    return client.connected() ? 1 : 0;
  }

  /**
   * The platform's own dialog when that is asked for and only files are chosen, a JFileChooser
   * otherwise. Null when cancelled.
   */
  public static File chooseFile( Frame owner, FileChooserOptions options ) {
    // FileDialog can't choose folders, so it is used only for FILES_ONLY; every other mode takes
    // JFileChooser.
    if( options.useNative && options.fileSelectionMode == JFileChooser.FILES_ONLY ) {
      FileDialog dialog = new FileDialog( owner, options.title, FileDialog.LOAD );
      if( options.initialDir != null ) {
        dialog.setDirectory( options.initialDir.getAbsolutePath() );
      }
      // Blocks until the modal dialog is closed; getFile is null when it was cancelled.
      dialog.setVisible( true );
      return dialog.getFile() == null ? null : new File( dialog.getDirectory(), dialog.getFile() );
    }
    // A null initialDir opens the chooser at the user's default folder.
    JFileChooser chooser = new JFileChooser( options.initialDir );
    chooser.setFileSelectionMode( options.fileSelectionMode );
    chooser.setDialogTitle( options.title );
    return chooser.showOpenDialog( owner ) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
  }
}
