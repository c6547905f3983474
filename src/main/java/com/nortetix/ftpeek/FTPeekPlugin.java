/*
 * Exposes FTP, SFTP and FTPS operations, plus a few local file helpers, as plugin functions for
 * FileMaker scripts. Each connect function checks the host, reads key=value flags, builds a
 * GenericFTPModel around a library client, disconnects any previous model and stores the new one
 * in the shared model field. Remote functions call _checkModel first, reset lastReplyCode to -1
 * and copy the reply code of any escaping FTPException, so FTPeek_LastErrorCode reports the most
 * recent failure. Transfer type and progress display are instance state set by their own functions
 * and read by every transfer.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.license.License;
import com.nortetix.core.FeedbackException;
import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.FMFunction;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTextReader;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.shared.CaseInsensitiveMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class FTPeekPlugin extends RegisterablePlugin {
  private static final Logger log = Logger.getLogger( FTPeekPlugin.class.getName() );

  /**
   * The one active connection shared by every remote function. It is null until the first connect,
   * and each later connect replaces it after disconnecting the old one.
   */
  private FTPInterface model;
  /**
   * Passed to every upload and download. It starts from canShowProgress() in init and can only be
   * switched back on through FTPeek_SetShowProgress while canShowProgress() still allows it.
   */
  private boolean showProgress;

  /**
   * Formats dates for FTPeek_GetFileInfo as month/day/year with 24-hour time and seconds.
   */
  private SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" );
  /**
   * Null means each transfer picks its own type: binary, or ASCII when a field function is given
   * encoding "ASCII". Set or reset by FTPeek_SetTransferType.
   */
  private FTPTransferType transferType;
  /**
   * -1 means no reply code. A failure that is not an FTPException, such as an IOException,
   * therefore leaves it at -1 after the reset on entry.
   */
  private int lastReplyCode = -1;
  /**
   * Holds the reader-backed stream built by FTPeek_UploadFileFromField, which closes it in its
   * finally block.
   */
  private InputStream textStream;
  
  static {
    // License details for the FTP library
    License.setLicenseDetails( "LICENSE_OWNER", "LICENSE_KEY" );
  }    
  
  /**
   * Refuses progress display for the application type codes listed here and allows it for every
   * other code that getApplicationType returns.
   */
  private boolean canShowProgress() {
    Short appType = getApplicationType();
    return 3 != appType && 7 != appType && 4 != appType && 8 != appType && 5 != appType;
  }

  @Override
  public void init() {
    super.init();
    
    // Computed once after base initialization. Later changes go only through
    // FTPeek_SetShowProgress.
    showProgress = canShowProgress();
    log.info( "Can Show Progress: " + showProgress );
  }

  @Override
  public QuadChar getShortId() {
    return new QuadChar( "F3TP" );
  }

  @Override
  public String getName() {
    return "360Works FTPeek";
  }
  
  @Override
  public String getHelpText() {
    return "File Transfer Protocol (FTP) plugin. Also supports secure connections with SFTP and FTPS.";
  }

  public FMType FTPeek_Version() {
    return defaultVersion();
  }

  public String FTPeek_RegisterPrototype() {
    return "licenseKey ; registeredTo";
  }

  @Override
  public boolean customizeFunction(StaticFunction eachFunction) {
    // Mark the functions that may show a user interface
    if( "FTPeek_UploadFile".equals( eachFunction.getName() ) ) {
      eachFunction.setGuiFunction(true);
    }
    if ("FTPeek_UploadFileFromContainer".equals(eachFunction.getName())) {
      eachFunction.setGuiFunction(true);
    }
    if ("FTPeek_UploadFileFromField".equals(eachFunction.getName())) {
      eachFunction.setGuiFunction(true);
    }
    if ("FTPeek_DownloadFile".equals(eachFunction.getName())) {
      eachFunction.setGuiFunction(true);
    }
    if ("FTPeek_DownloadFileToContainer".equals(eachFunction.getName())) {
      eachFunction.setGuiFunction(true);
    }
    if ("FTPeek_DownloadFileToField".equals(eachFunction.getName())) {
      eachFunction.setGuiFunction(true);
    }
    if ("FTPeek_ChooseFile".equals(eachFunction.getName())) {
      eachFunction.setGuiFunction(true);
    }
    
    return true;
  }

  @FMFunction(prototype = "licenseKey ; registeredTo")
  public FMType FTPeek_Register(String licenseKey, String registeredTo) throws InvalidLicenseException {
    return defaultRegister(licenseKey, registeredTo);
  }

  public FMType FTPeek_LicenseInfo() {
    return defaultLicenseInfo();
  }
  
  public FMType FTPeek_LastError() {
  	return defaultLastError();
  }

  @FMFunction(prototype="errorCapture")
  public FMType FTPeek_SetErrorCapture(boolean errorCapture) {
    return super.defaultSetErrorCapture(errorCapture);
  }
  
  @FMFunction
  public FMType FTPeek_LastErrorCode() {
    // Gives empty text when no reply code was recorded, for example after a success; otherwise
    // gives the code as text, such as 550 becoming "550".
    return new FMText( lastReplyCode == -1 ? "" : String.valueOf( lastReplyCode ) );
  }

  @FMFunction(prototype = "host ; username ; password { ; flag1 ; flag2 ; ... }")
  public FMType FTPeek_ConnectFTP(String host, String username, String password, String[] flags) throws IOException, FTPException, FeedbackException {
    try {
      lastReplyCode = -1;
      
      validateHost( host );
      
      // Flags come in as key=value strings, and the lookups below all use lower-case keys, e.g.
      // logginglevel.
      Properties flagProps = PluginUtils.convertKeyValuesToMap(flags);
      // handle logging level

      String logLevelStr = flagProps.getProperty( "LoggingLevel".toLowerCase() );
      // With no LoggingLevel flag the library's logging is OFF.
      GenericFTPModel ftpModel = new GenericFTPModel( new ProFTPClient(), logLevelStr != null ? Level.getLevel( logLevelStr ) : Level.OFF );

      // handle active mode
      boolean activeMode = stringToBoolean( flagProps.getProperty( "activemode" ), false );
      ftpModel.setConnectMode( activeMode );

      // handle encoding
      String encoding = flagProps.getProperty( "encoding" );
      if( encoding != null && encoding.length() > 0 ) {
        ftpModel.setEncoding( encoding );
      }

      String timeout = flagProps.getProperty( "timeout" );
      // For example, timeout=abc fails here with a FeedbackException before any connection is
      // touched.
      try {
        if( timeout != null && timeout.length() > 0 ) {
          ftpModel.setTimeout( Integer.parseInt( timeout ) );
        }
      }
      catch( NumberFormatException e ) {
        throw new FeedbackException( "Timeout must be an integer", e );
      }

      // The new model is stored before connect runs, so after a failed connect the field holds
      // this unconnected model rather than the old one.
      _disconnectModel();
      model = ftpModel;
      try {
        model.connect( host, username, password );
      }
      catch (UnknownHostException e){
      	// Replaces the message with one that names the host and lists common causes.
      	throw new UnknownHostException("Could not resolve the hostname "+host+". This could be caused by an incorrect name, a DNS server failure, or your network being disconnected.");
      }
      
      return successValue();
    }
    catch (FTPException fte ){
      // Records the server's reply code for FTPeek_LastErrorCode, then rethrows so the caller
      // still sees the failure.
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }
  
  private void validateHost(String host) throws FeedbackException {
    if( null == host || host.length() == 0 ) {
      throw new FeedbackException( "You must specify a valid host" );
    }
    
    if( host.contains( "://" ) ) {
      throw new FeedbackException( "FTP host should be the address of the server followed by an optional port number" );
    }
    
    // try to validate the port number, but only do this when the separator is seen
    int colonIndex = host.indexOf( ':' );
    if( -1 != colonIndex ) {
      String portNumber = host.substring( colonIndex + 1 );
      try {
        int port = Integer.parseInt( portNumber );
        if( port <= 0 ) {
          // This is caught by the catch below, so a non-positive port ends in the same
          // FeedbackException as a parse failure.
          throw new IllegalArgumentException( "Port number must be greater than zero" );
        }
      }
      catch( RuntimeException ex ) {
        throw new FeedbackException( "Invalid port number: " + portNumber );
      }
    }
  }
  
  @FMFunction(prototype ="host")
  public FMText FTPeek_GetPublicKey( String host ) throws IOException, FTPException {
    try {
      lastReplyCode = -1;

      GenericFTPModel ftpClient = new GenericFTPModel( new SSHFTPClient(), Level.OFF );
      String key = ftpClient.getHostKey( host );
      
      return new FMText(key);
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }
  
  @FMFunction(prototype = "host ; hostPublicKey ; username ; password { ; flag1 ; flag2 ; ... } ")
  public FMType FTPeek_ConnectSFTP(String host, String hostPublicKey, String username, String password, String... flags) throws IOException, FTPException, FeedbackException {
    try {
      lastReplyCode = -1;

      validateHost( host );
      
      if(hostPublicKey == null){
        throw new IllegalArgumentException("Public key must not be empty, use FTPeek_GetPublicKey() function.");
      }
      
      // The literal "ERROR" is rejected as a key.
      if( hostPublicKey.equals( "ERROR" ) ) {
        throw new IllegalArgumentException("Public key: " + hostPublicKey + " is not a valid key, make sure FTPeek_GetPublicKey() function is not returning ERROR");
      }
      
      CaseInsensitiveMap<String> flagProps = PluginUtils.convertKeyValuesToCaseInsensitiveMap( flags, true );
      String logLevelStr = flagProps.get( "LoggingLevel".toLowerCase() );
      GenericFTPModel ftpModel = new GenericFTPModel( new SSHFTPClient(), logLevelStr != null ? Level.getLevel( logLevelStr ) : Level.OFF );
      
      // The host key is registered with the model before connect.
      ftpModel.setKnownHost( host, hostPublicKey );

      _disconnectModel();
      model = ftpModel;
  
      // Public key authentication is used only when the flag is exactly "1". PrivateKeyPath is
      // then required and ChallengePassword is optional.
      if( "1".equals( flagProps.get( "PublicKeyAuth" ) ) ){
        String privateKeyPath = flagProps.get( "PrivateKeyPath" );
        if( null == privateKeyPath ) {
          throw new FeedbackException( "PrivateKeyPath parameter must not be empty when using PublicKeyAuth=1 parameter." );
        }
        ftpModel.setPrivateKeyPath( privateKeyPath );
        
        String challengePassword = flagProps.get( "ChallengePassword" );
        if ( challengePassword != null ){
          ftpModel.setChallengePassword( challengePassword );
        }
  
      }

      model.connect( host, username, password );

      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  
  @FMFunction(prototype = "host ; username ; password { ; flag1 ; flag2 ; ... }")
  public FMType FTPeek_ConnectFTPS(String host, String username, String password,String[] flags) throws IOException, FTPException, FeedbackException {
    try {
      lastReplyCode = -1;

      validateHost( host );

      Properties flagProps = PluginUtils.convertKeyValuesToMap(flags);
      
      // handle logging level
      String logLevelStr = flagProps.getProperty( "LoggingLevel".toLowerCase() );
      GenericFTPModel ftpModel = new GenericFTPModel( new SSLFTPClient(), logLevelStr != null ? Level.getLevel( logLevelStr ) : Level.OFF );

      // Each Disable* flag set to "1" or "true" calls setConfigFlag with its own code. The three
      // are checked independently, so any combination can be set.
      boolean disableDataSslClosure = stringToBoolean( flagProps.getProperty( "DisableDataSslClosure".toLowerCase() ), false );
      if(disableDataSslClosure) {
        ftpModel.setConfigFlag( 2 );
      }
      
      boolean disableSslClosure = stringToBoolean( flagProps.getProperty( "DisableSslClosure".toLowerCase() ), false );
      if(disableSslClosure) {
        ftpModel.setConfigFlag( 3 );
      }
      
      boolean disableControlWaitClose = stringToBoolean( flagProps.getProperty( "DisableControlWaitOnClose".toLowerCase() ), false );
      if(disableControlWaitClose) {
        ftpModel.setConfigFlag( 4 );
      }

      // Defaults to true, and only false is passed on, so with the flag absent the model's own
      // certificate setting stays in force.
      boolean validateCert = stringToBoolean( flagProps.getProperty( "ValidateServerCertificate".toLowerCase() ), true );
      if(!validateCert) {
        ftpModel.setValidateServerCert( validateCert );
      }
      
      // handle implicit tls
      boolean implicitFTPS = stringToBoolean( flagProps.getProperty( "ImplicitFTPS".toLowerCase() ), false );
      if(implicitFTPS) {
        ftpModel.setImplicitFTPS( implicitFTPS );
      }
      
      // handle active mode
      boolean activeMode = stringToBoolean( flagProps.getProperty( "activemode" ), false );
      ftpModel.setConnectMode( activeMode );
      
      // handle encoding
      String encoding = flagProps.getProperty( "encoding" );
      if( encoding != null && encoding.length() > 0 ) {
        ftpModel.setEncoding( encoding );
      }
      
      // handle clear data channels start
      boolean clearDataChannels = stringToBoolean( flagProps.getProperty( "StartWithClearDataChannels".toLowerCase() ), false );
      if(clearDataChannels) {
        ftpModel.setStartWithClearDataChannels( clearDataChannels );
      }
      
      _disconnectModel();
      model = ftpModel;
      model.connect( host, username, password );

      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  /**
   * Null or empty gives defaultValue; "1" or "true" in any case gives true; anything else, such as
   * "0" or "yes", gives false.
   */
  boolean stringToBoolean( String s, boolean defaultValue ) {
    return ( s == null || s.length() == 0 ) ? defaultValue : "1".equals( s ) || Boolean.valueOf( s );
  }

  @FMFunction(prototype = "{ remoteDir }")
  public FMText FTPeek_GetFileList( String remoteDir ) throws IOException, FTPException {
    try{
      lastReplyCode = -1;
      _checkModel();

      String[] files;
      if( remoteDir == null || remoteDir.length() == 0 )
        files = model.getFileList();
      else
        files = model.getFileList( remoteDir );

      StringBuilder list = new StringBuilder();
      for( int i = 0; i < files.length; i++ ) {
        if( i > 0 ) {
          list.append( "\r" );
        }
        list.append( files[i] );
      }

      return new FMText( list.toString() );
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "showProgressFlag")
  public FMType FTPeek_SetShowProgress(int showProgressFlag ) {
    if( showProgressFlag == 0 ) {
      showProgress = false;
    }
    else if( !showProgress && canShowProgress() && showProgressFlag == 1 ) {
      showProgress = true;
    }

    return successValue();
  }
  
  @FMFunction(prototype = "{ initialPath ; fileType ; title }" )
  public FMText FTPeek_ChooseFile( String initialPath, String fileType, String title ){
    Properties p = new Properties();
    PluginUtils.clearZeroLengthStrings( p );

    int fileTypeInt;
    if( fileType == null || fileType.length() == 0 ) {
      fileTypeInt = JFileChooser.FILES_ONLY;
    } 
    else if( fileType.indexOf( '+' ) > 0 || fileType.indexOf( '&' )> 0 ||fileType.indexOf( " and " ) > 0) {
      fileTypeInt = JFileChooser.FILES_AND_DIRECTORIES;
    }
    else if( fileType.startsWith( "file" ) ) {
      fileTypeInt = JFileChooser.FILES_ONLY;
    }
    else if( fileType.startsWith( "dir" ) || fileType.startsWith( "folder" ) ) {
      fileTypeInt = JFileChooser.DIRECTORIES_ONLY;
    }
    else {
      throw new IllegalArgumentException( "fileType must be one of \"files\", \"directories\", or \"files + directories\"" );
    }
    
    FileChooserOptions options = new FileChooserOptions( PluginUtils.fileForFMPath( initialPath ), fileTypeInt, title );
    options.setUseNative( PluginUtils.booleanForString( p.getProperty( "native", "true" ) ) );
    File selectedFile = GenericFTPModel.chooseFile( JOptionPane.getRootFrame(), options );
    // A null chooser result is returned to the caller as a null result.
    if( selectedFile == null ) {
      return null;
    }
    
    return new FMText( FMFileUtils.convertToFileMaker( selectedFile ) );
  } // choose file

  @FMFunction(prototype = "remoteSourcePath ; localDestPath { ; newLocalFileName }")
  public FMType FTPeek_DownloadFile( String remoteSourcePath, String localDestPath, String newLocalFileName ) throws IOException, FTPException, ParseException, FeedbackException {
    try{
      lastReplyCode = -1;
      _checkModel();

      if( remoteSourcePath == null) {
        throw new FeedbackException( "You must supply a remote source path to download." );
      }
      else if( localDestPath == null) {
        throw new FeedbackException( "You must supply a local path for where to store the downloaded file." );
      }

      // Ensures the path ends with a separator, so the file name can be appended directly.
      if(!localDestPath.endsWith( File.separator )) {
        localDestPath += File.separator;
      }

      FTPTransferType tType = transferType == null ? FTPTransferType.BINARY : transferType;

      String fileName;
      if( newLocalFileName == null ){
        if( remoteSourcePath.endsWith( "/" ) ) {
          throw new IllegalArgumentException( "remoteSourcePath is referencing a folder not a file." );
        }

        fileName = remoteSourcePath.substring( remoteSourcePath.lastIndexOf( "/" ) + 1 );
      }
      else {
        fileName = newLocalFileName;
      }

      File destFile = PluginUtils.fileForFMPath( localDestPath + fileName );
      // This is checked before the FileOutputStream is opened, because opening it creates or
      // truncates the destination.
      PluginUtils.checkWrite( destFile );

      FileOutputStream outStream = new FileOutputStream( destFile );
      try {
        // The finally block closes the stream on success and on failure. A failed download leaves
        // any bytes already written in the local file.
        model.downloadFile( outStream, remoteSourcePath, tType, showProgress );
        return successValue();
      }
      finally{
        outStream.close();
      }
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "remoteSourcePath { ; encoding }")
  public FMType FTPeek_DownloadFileToField( String remoteSourcePath, String encoding ) throws IOException, FTPException, FeedbackException, ParseException {
    try{
      lastReplyCode = -1;
      _checkModel();
      
      if( remoteSourcePath == null ){
        throw new FeedbackException( "You must supply a remote source path to download." );
      }

      FTPTransferType tType;
      if(transferType == null){
        tType = FTPTransferType.BINARY;
        // This comparison is case-sensitive, so "ascii" keeps the binary transfer but is still
        // used as the charset name.
        if( encoding != null && encoding.equals( "ASCII" ) ) {
          tType = FTPTransferType.ASCII;
        }
      }
      else{
        tType = transferType;
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        model.downloadFile( out, remoteSourcePath, tType, showProgress );
      } finally{
        out.close();
      }

      // out.toString() isn't good because we can't set the charset type.
      try {
        String s = encoding == null ? new String( out.toByteArray() ) : new String( out.toByteArray(), encoding );
        // convert line breaks to what FileMaker needs, so \r
        return new FMText( PluginUtils.convertLineBreaksToFileMaker( s ) );
      }
      catch (UnsupportedEncodingException uee ) {
        // An unknown charset name surfaces as a FeedbackException that shows the name.
        throw new FeedbackException( "Invalid encoding: " + encoding );
      }
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "remoteSourcePath")
  public FMType FTPeek_DownloadFileToContainer( String remoteSourcePath ) throws IOException, FTPException, ParseException, FeedbackException{
    try{
      lastReplyCode = -1;
      _checkModel();

      if( remoteSourcePath == null) {
        throw new FeedbackException( "You must supply a remote source path to download." );
      }
      
      FTPTransferType tType = transferType == null ? FTPTransferType.BINARY : transferType;

      String fileName = remoteSourcePath.substring( remoteSourcePath.lastIndexOf( "/" ) + 1, remoteSourcePath.length() );
      String fileSuffix = null;
      int dotMark = fileName.lastIndexOf( '.' );
      if( dotMark != -1) {
        fileSuffix = fileName.substring( dotMark );
      }
    
      File temp = File.createTempFile( "FTPeek_download-", fileSuffix );
      OutputStream out = new FileOutputStream( temp );
      try{
        model.downloadFile( out, remoteSourcePath, tType, showProgress );
        // Flushed before the file is read back into the container value.
        out.flush();

        // The result is built while the temp file still exists; the finally block closes and
        // deletes the file afterwards.
        FMBinary result = FMBinary.fmBinaryForFile( temp );
        result.setFileName( fileName );
  
        return result;
      }
      finally{
        out.close();
        temp.delete();
      }
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "remoteDestPath ; localSourcePath")
  public FMType FTPeek_UploadFile( String remoteDestPath, String localSourcePath ) throws FTPException, IOException, FeedbackException {
    try{
      lastReplyCode = -1;
      _checkModel();

      if( localSourcePath == null) {
        throw new IllegalArgumentException( "localSourcePath is empty, this parameter must be specified for upload" );
      }
      FTPTransferType tType = transferType == null ? FTPTransferType.BINARY : transferType;
      InputStreamInfo streamInfo = PluginUtils.getInputStreamInfoForString( localSourcePath );
      
      // Directories are refused before any transfer starts.
      if(streamInfo.getFile().isDirectory()) {
        throw new FeedbackException( "folder uploads not supported" );
      }
      
      if(remoteDestPath == null || remoteDestPath.equals( "" )) {
        remoteDestPath = streamInfo.getName();
      }
      
      if( remoteDestPath.endsWith( "/" )) {
        remoteDestPath += streamInfo.getName();
      }
      
      try {
        model.uploadFile( remoteDestPath, streamInfo.getStream(), streamInfo.getLength(), tType, showProgress );
      }
      finally {
        // The local stream is closed whether or not the upload succeeds.
        streamInfo.getStream().close();
      }
      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "remoteDestPath ; textFieldToUpload { ; encoding }")
  public FMType FTPeek_UploadFileFromField( String remoteDestPath, FMTextReader textFieldToUpload, String encoding ) throws IOException, FTPException, FeedbackException {
    try{
      lastReplyCode = -1;
      _checkModel();

      if( remoteDestPath == null){
        // A null destination becomes the current remote directory, which then goes through the
        // folder check below.
        remoteDestPath = model.getCurrentDir();
      }
      if( textFieldToUpload == null) {
        throw new IllegalArgumentException( "field to upload must not be empty." );
      }
      if(model == null){ // this is never thrown
        throw new IllegalStateException( "Connect to the server before calling ftp function." );
      }

      // Traces: "docs/" gives folderPath "docs/", which matches, so the target becomes
      // "docs/Untitled.txt". "" gives "", which also matches, so the target becomes
      // "Untitled.txt". "docs/a.txt" and "a.txt" do not match and are kept.
      String folderPath = !remoteDestPath.contains( "/" ) ? "" : remoteDestPath.substring( 0, remoteDestPath.lastIndexOf( "/" ) +1 );
      if( folderPath.equals( remoteDestPath ) ) {
        remoteDestPath = remoteDestPath + "Untitled.txt";
      }

      FTPTransferType tType;
      if(transferType == null){
        tType = FTPTransferType.BINARY;
        if( encoding != null && encoding.equals( "ASCII" ) ) {
          tType = FTPTransferType.ASCII;
        }
      }
      else{
        tType = transferType;
      }

      try {
        if(encoding != null){
          textStream = new ReaderInputStream( textFieldToUpload, encoding );
        }
        else{
          textStream = new ReaderInputStream( textFieldToUpload );
        }
        
        log.fine( "Uploading text data from field." );
        model.uploadFile( remoteDestPath, textStream, textFieldToUpload.getLength(), tType, showProgress );
      }
      catch (UnsupportedEncodingException uee ) {
        throw new FeedbackException( "Invalid encoding: " + encoding );
      }
      finally {
        if( textStream != null ) {
          textStream.close();
        }
      }

      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "remoteDestPath ; containerToUpload")
  public FMType FTPeek_UploadFileFromContainer( String remoteDestPath, FMData containerToUpload ) throws IOException, FTPException, FeedbackException{
    try{
      lastReplyCode = -1;
      _checkModel();

      FTPTransferType tType = transferType == null? FTPTransferType.BINARY : transferType;
      
      if( containerToUpload == null || containerToUpload.isEmpty() ) {
        throw new FeedbackException( "Container to upload must not be empty." );
      }

      InputStreamInfo streamInfo;
      try {
        // Read problems with the container become a FeedbackException that keeps the IOException
        // as its cause.
        streamInfo = PluginUtils.getInputStreamInfo( containerToUpload, getContext() );
      }
      catch (IOException io ) {
        throw new FeedbackException( "Could not read container data", io );
      }

      String fileName = streamInfo.getName();
      log.info( "Uploading file with name: " + fileName);
      if( remoteDestPath == null ) {
        remoteDestPath = fileName;
      }
      else if(remoteDestPath.endsWith( "/" )) {
        remoteDestPath += fileName;
      }

      try {
        model.uploadFile( remoteDestPath, streamInfo.getStream(), streamInfo.getLength(), tType, showProgress );
      }
      finally {
        streamInfo.getStream().close();
      }
      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }


  @FMFunction(prototype = "from ; to")
  public FMType FTPeek_Rename( String from, String to ) throws FTPException, IOException {
    try{
      lastReplyCode = -1;
      _checkModel();
      model.rename( from, to );
      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "")
  public FMType FTPeek_GetCurrentDir() throws FTPException, IOException {
    try{
      lastReplyCode = -1;
      _checkModel();

      return new FMText( model.getCurrentDir() );
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "remoteDir")
  public FMType FTPeek_ChangeDir( String remoteDir ) throws FTPException, IOException {
    try{
      lastReplyCode = -1;
      _checkModel();
      model.changeDir( remoteDir );
      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "")
  public FMType FTPeek_ChangeDirUp() throws FTPException, IOException {
    try{
      lastReplyCode = -1;
      _checkModel();
      // Like the other directory moves, this only changes the remote working directory, which
      // later relative paths and default upload names depend on.
      model.changeDirUp();
      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "")
  public FMType FTPeek_ChangeDirRoot() throws FTPException, IOException {
    try{
      lastReplyCode = -1;
      _checkModel();
      model.changeDirRoot();
      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }
  
  @FMFunction(prototype = "localFile")
  public FMType FTPeek_DeleteLocal( String localFile ) throws IOException {
    File file = PluginUtils.fileForFMPath( localFile );
    if( file.isDirectory() ){
      File[] files = file.listFiles();
      if( files.length > 0 ) {
        throw new IllegalStateException( "cannot remove non-empty directory" );
      }
    }
    
    if( file.exists() && !file.delete() ) {
      throw new IOException( "Could not delete file '" + file.getAbsolutePath() + "'" );
    }
    
    return successValue();
  }

  @FMFunction(prototype = "remoteFile { ; wildcardFlag }")
  public FMType FTPeek_DeleteFile( String remoteFile, String useWildcards ) throws FTPException, IOException, ParseException {
    try{
      lastReplyCode = -1;
      _checkModel();

      boolean wild = false;
      if(useWildcards != null && useWildcards.toLowerCase().equals( "wildcards=true" )) {
        wild = true;
      }
      
      model.deleteFile( remoteFile, wild );
      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "remoteDir { ; recursiveFlag }")
  public FMType FTPeek_DeleteDir( String remoteDir, String recursiveFlag ) throws FTPException, IOException, ParseException {
    try{
      lastReplyCode = -1;
      _checkModel();

      boolean recursive = false;
      if(recursiveFlag != null && recursiveFlag.toLowerCase().equals( "recursive=true" )) {
        recursive = true;
      }

      model.deleteDir( remoteDir, recursive );
      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "remoteDir")
  public FMType FTPeek_MakeDir( String remoteDir ) throws FTPException, IOException {
    try{
      lastReplyCode = -1;
      _checkModel();
      
      model.makeDir( remoteDir );
      return successValue();
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "")
  public FMType FTPeek_IsConnected() {
    if(model == null) {
      log.log( java.util.logging.Level.WARNING, "model object is null, call connect method to initiate model object." );
      return new FMNumber( 0 );
    }
    return new FMNumber( model.isConnected() );
  }
  
  @FMFunction(prototype="remotePath; infoType")
  public FMType FTPeek_GetFileInfo(String remotePath, String infoType ) throws FTPException, IOException {
    try{
      lastReplyCode = -1;
      _checkModel();
      
      if( remotePath == null ) {
        return new FMText( "" );
      }

      if( "size".equalsIgnoreCase( infoType ) ){
        return new FMNumber( model.getSize( remotePath ) );
      }
      else if( "moddate".equalsIgnoreCase( infoType ) ){
        Date modDate = model.getModDate( remotePath );
        return new FMText( simpleDateFormat.format( modDate ) );
      }
      
      throw new IllegalArgumentException( "Unsupported info parameter" );
    }
    catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }

  @FMFunction(prototype = "localPath ; isPathFromFileMaker")
  public FMType FTPeek_ScanLocalDirectory( String localPath, boolean isPathFromFileMaker ) throws FileNotFoundException, FeedbackException{
    if( localPath == null ) {
      throw new FeedbackException( "localPath is required." );
    }
    
    boolean stripSlash = true;
    if(isPathFromFileMaker) {
      if( PluginUtils.isMac() ) {
        localPath = "/Volumes" + localPath;
      } 
      else {
        if( localPath.length() == "/C:/".length() ) {
          stripSlash = false;
        }
      }
    }
    
    // "\\\\server\\share" loses both leading backslashes, and a path with one leading backslash
    // loses one. With stripSlash false, a double-backslash path falls to the second branch and
    // loses only one.
    if( stripSlash && localPath.startsWith( "\\\\" )){
      localPath = localPath.substring( 2 );
    } 
    else if( localPath.startsWith( "\\" )) {
      localPath = localPath.substring( 1 );
    }
    
    boolean recursive = true;
    File localDir = new File( localPath );
    log.fine( "localDir: " + localDir + "\r\nlocalDir path: " + localDir.getPath() + "\r\nlocalPath: " + localPath );
    File[] files = FTPUtils.scanDirectoryFiles( localDir, recursive );
    // An empty directory is reported as FileNotFoundException rather than as empty text.
    if( files.length == 0 ) {
      throw new FileNotFoundException( "Directory " + localDir.getAbsolutePath() + " is empty." );
    }
    
    String filesStr = "";
    String fileName = "";
    for( int i = 0; i < files.length; i++ ) {
      fileName += files[i];
      // The backward scan keeps the text after the last / or \, so "C:\data\sub\a.txt" becomes
      // "a.txt" and entries from subfolders appear by name only.
      for( int n = fileName.length() - 1; n > -1; n-- ) {
        if( fileName.charAt( n ) == '\\' || fileName.charAt( n ) == '/' ) {
          fileName = fileName.substring( n + 1 );
          break;
        }
      }
      
      // Directories end with "/" on a Mac and "\" elsewhere. Every entry, including the last, ends
      // with \r, e.g. "a.txt\rsub\\\r".
      if( files[i].isDirectory() && PluginUtils.isMac() ) {
        filesStr += fileName + "/\r";
      }
      else if( files[i].isDirectory()) {
        filesStr += fileName + "\\\r";
      }
      else {
        filesStr += fileName + "\r";
      }
    }
    return new FMText( filesStr );
    
  }

  
  
  @FMFunction(prototype="localPath ; recursive")
  public FMType FTPeek_ScanLocalDir(String localPath, String recursive) {
    Boolean doRecursive;
    if( recursive == null || recursive.trim().equals( "" ) ){
      doRecursive = false;
    }
    else {
      doRecursive = Boolean.valueOf( recursive );
    }

    return new FMText( PluginUtils.convertLineBreaksToFileMaker( FTPUtils.scanDirectory( new File( localPath ), doRecursive ) ) );
  }  

  @FMFunction(prototype="type")
  public FMType FTPeek_SetTransferType( String type ) throws FTPException {
    if( type.equalsIgnoreCase( "ascii" ) ){
      transferType = FTPTransferType.ASCII;
      log.info( "Set transfer type to ASCII." );
    }
    else if( type.equalsIgnoreCase( "binary" ) ){
      transferType = FTPTransferType.BINARY;
      log.info( "Set transfer type to BINARY." );
    }
    else if( type.equalsIgnoreCase( "default" ) ){
      transferType = null;
      log.info( "Reset transfer type to DEFAULT." );
    }
    else{
      throw new IllegalArgumentException("Transfer type must be \"ASCII\", \"BINARY\", or \"DEFAULT\".");
    }
    
    return successValue();
  }
  
  @FMFunction(prototype = "")
  public FMType FTPeek_Disconnect() throws IOException {
    if( model != null ) {
      try {
        model.disconnect();
      }
      catch( FTPException fte ) {
        log.log( java.util.logging.Level.CONFIG, "Error when disconnecting; ignored", fte );
      }
    }

    return successValue();
  }

  /**
   * Closes the previous connection, if any, before a connect replaces the model. As in
   * FTPeek_Disconnect, errors are logged and ignored.
   */
  private void _disconnectModel() {
    try {
      FTPeek_Disconnect();
    }
    catch( IOException e ) {
      log.log( java.util.logging.Level.CONFIG, "Error when disconnecting; ignored", e );
    }
  }

  /**
   * Thrown as FTPException, so it passes through each caller's catch block, which copies its reply
   * code into lastReplyCode.
   */
  private void _checkModel() throws FTPException {
    if( model == null ) {
      throw new FTPException( "You must connect to the FTP server before calling this function." );
    }
  }

  @FMFunction(prototype="command")
  public FMType FTPeek_ExecuteCommand( String command ) throws IOException, FTPException {
    try{
      lastReplyCode = -1;
      _checkModel();

      return new FMText( model.executeCommand( command ) );
    }catch (FTPException fte ){
      lastReplyCode = fte.getReplyCode();
      throw fte;
    }
  }
}
