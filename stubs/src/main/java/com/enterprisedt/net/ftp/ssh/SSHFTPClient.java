/*
 * Stand-in for the SFTP client of the FTP library's commercial part, which no registry serves:
 * the FTPClient members that the plug-in uses, handed on to JSch's SFTP channel.
 */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * The SSH session opens at login, since it needs the user. The server's host key must be the
 * known one. SFTP moves bytes as they are, so there are no transfer types, and it has no raw
 * commands.
 */
public class SSHFTPClient extends ProFTPClient {
  private final JSch jsch = new JSch();
  private byte[] knownHostKey;
  private String privateKeyFile;
  private String privateKeyPassphrase;
  private Session session;
  private ChannelSftp sftp;

  public SSHFTPClient() {
    controlPort = 22;
  }

  private interface SftpCall<T> {
    T run() throws SftpException;
  }

  private <T> T onChannel( SftpCall<T> call ) throws FTPException {
    checkConnection( true );
    try {
      return call.run();
    }
    catch( SftpException e ) {
      throw new FTPException( e.getMessage(), String.valueOf( e.id ) );
    }
  }

  /**
   * The server's host key as "type base64", read by a key exchange with no login.
   */
  public String getServerHostKey() throws FTPException {
    String failure = "";
    Session probe = null;
    try {
      probe = jsch.getSession( "", remoteHost, controlPort );
      probe.setConfig( "StrictHostKeyChecking", "no" );
      probe.setTimeout( timeout );
      probe.connect();
    }
    catch( JSchException e ) {
      failure = ": " + e.getMessage();
    }
    finally {
      if( probe != null ) {
        probe.disconnect();
      }
    }
    HostKey key = probe == null ? null : probe.getHostKey();
    if( key == null ) {
      throw new FTPException( "Could not read the host key of " + remoteHost + ":" + controlPort + failure );
    }
    return key.getType() + " " + key.getKey();
  }

  public void setKnownHostKey( String key ) throws FTPException {
    String[] parts = key.trim().split( "\\s+" );
    try {
      knownHostKey = Base64.getDecoder().decode( parts[parts.length - 1] );
    }
    catch( IllegalArgumentException e ) {
      throw new FTPException( "Not a valid host key: " + key );
    }
  }

  public void setPrivateKeyFile( String path ) {
    privateKeyFile = path;
  }

  public void setPrivateKeyPassphrase( String passphrase ) {
    privateKeyPassphrase = passphrase;
  }

  @Override
  public void connect() throws FTPException {
    checkConnection( false );
  }

  @Override
  public boolean connected() {
    return session != null && session.isConnected();
  }

  @Override
  public void login( String user, String password ) throws FTPException {
    try {
      String host = controlPort == 22 ? remoteHost : "[" + remoteHost + "]:" + controlPort;
      jsch.getHostKeyRepository().add( new HostKey( host, knownHostKey ), null );
      if( privateKeyFile != null ) {
        jsch.addIdentity( privateKeyFile, privateKeyPassphrase );
      }
      session = jsch.getSession( user, remoteHost, controlPort );
      if( password != null ) {
        session.setPassword( password );
      }
      session.setConfig( "StrictHostKeyChecking", "yes" );
      session.setTimeout( timeout );
      session.connect();
      sftp = (ChannelSftp)session.openChannel( "sftp" );
      sftp.connect();
    }
    catch( JSchException e ) {
      quit();
      throw new FTPException( "SFTP connection failed: " + e.getMessage() );
    }
  }

  @Override
  public void quit() {
    if( sftp != null ) {
      sftp.disconnect();
    }
    if( session != null ) {
      session.disconnect();
    }
    session = null;
    sftp = null;
  }

  @Override
  public void setType( FTPTransferType type ) {
    // SFTP has no transfer types: files move as they are.
  }

  @Override
  public String quote( String command, String[] validCodes ) throws FTPException {
    throw new FTPException( "SFTP has no raw commands: " + command );
  }

  @Override
  public void put( InputStream srcStream, String remoteFile ) throws FTPException {
    onChannel( () -> {
      sftp.put( srcStream, remoteFile );
      return null;
    } );
  }

  @Override
  public void get( OutputStream destStream, String remoteFile ) throws FTPException {
    onChannel( () -> {
      sftp.get( remoteFile, destStream );
      return null;
    } );
  }

  @Override
  public String[] dir( String dirname, boolean full ) throws FTPException {
    List<String> names = new ArrayList<String>();
    for( FTPFile file : dirDetails( dirname ) ) {
      names.add( full ? file.getRaw() : file.getName() );
    }
    return names.toArray( new String[0] );
  }

  @Override
  public FTPFile[] dirDetails( String dirname ) throws FTPException {
    List<FTPFile> files = new ArrayList<FTPFile>();
    for( ChannelSftp.LsEntry entry : onChannel( () -> sftp.ls( dirname == null ? "." : dirname ) ) ) {
      if( !entry.getFilename().equals( "." ) && !entry.getFilename().equals( ".." ) ) {
        files.add( new FTPFile( entry.getLongname(), entry.getFilename(), entry.getAttrs().getSize(), entry.getAttrs().isDir(), new Date( entry.getAttrs().getMTime() * 1000L ) ) );
      }
    }
    return files.toArray( new FTPFile[0] );
  }

  @Override
  public long size( String remoteFile ) throws FTPException {
    return onChannel( () -> sftp.stat( remoteFile ).getSize() );
  }

  @Override
  public Date modtime( String remoteFile ) throws FTPException {
    return onChannel( () -> new Date( sftp.stat( remoteFile ).getMTime() * 1000L ) );
  }

  @Override
  public void delete( String remoteFile ) throws FTPException {
    onChannel( () -> {
      sftp.rm( remoteFile );
      return null;
    } );
  }

  @Override
  public void rename( String from, String to ) throws FTPException {
    onChannel( () -> {
      sftp.rename( from, to );
      return null;
    } );
  }

  @Override
  public void rmdir( String dir ) throws FTPException {
    onChannel( () -> {
      sftp.rmdir( dir );
      return null;
    } );
  }

  @Override
  public void mkdir( String dir ) throws FTPException {
    onChannel( () -> {
      sftp.mkdir( dir );
      return null;
    } );
  }

  @Override
  public void chdir( String dir ) throws FTPException {
    onChannel( () -> {
      sftp.cd( dir );
      return null;
    } );
  }

  @Override
  public void cdup() throws FTPException {
    chdir( ".." );
  }

  @Override
  public String pwd() throws FTPException {
    return onChannel( () -> sftp.pwd() );
  }
}
