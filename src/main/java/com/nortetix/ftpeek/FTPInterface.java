/*
 * Lists the operations that the plug-in's functions perform on one session with a remote server:
 * connecting, transfers, listings, changes of folder, renaming and deletion. GenericFTPModel
 * implements it on the FTP library's clients. Results meant for the host, such as exists and
 * isConnected, are ints rather than booleans.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

/**
 * One connection to a file server, as the plug-in's functions use it.
 */
public interface FTPInterface {

  void connect( String host, String username, String password ) throws FTPException, IOException;

  void disconnect() throws FTPException, IOException;

  /**
   * In GenericFTPModel this is 1 when the server can give the path's modification time and 0
   * otherwise.
   */
  int exists( String path ) throws FTPException, IOException;

  String executeCommand( String command ) throws FTPException, IOException;

  void rename( String from, String to ) throws FTPException, IOException;

  /**
   * The local side is a stream that the caller supplies; showProgress asks for progress to be
   * shown while the bytes move.
   */
  void downloadFile( OutputStream localFile, String remoteFilePath, FTPTransferType transferType, boolean showProgress ) throws IOException, FTPException, ParseException;

  void uploadFile( String remoteFile, InputStream localFile, long fileSize, FTPTransferType transferType, boolean showProgress ) throws FTPException, IOException;

  String[] getFileList( String dirName ) throws FTPException, IOException;

  String[] getFileList() throws FTPException, IOException;

  String getCurrentDir() throws FTPException, IOException;

  void changeDir( String remoteDir ) throws FTPException, IOException;

  void changeDirUp() throws FTPException, IOException;

  void changeDirRoot() throws FTPException, IOException;

  /**
   * With useWildcards, '*' and '?' in the last part of the path select several files.
   */
  void deleteFile( String remoteFile, boolean useWildcards ) throws FTPException, IOException, ParseException;

  /**
   * With recursive, the folder's content is removed before the folder itself.
   */
  void deleteDir( String remoteDir, boolean recursive ) throws FTPException, IOException, ParseException;

  void makeDir( String remoteDir ) throws FTPException, IOException;

  Date getModDate( String path ) throws FTPException, IOException;

  long getSize( String path ) throws FTPException, IOException;

  int isConnected();
}
