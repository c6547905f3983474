/*
 * Stand-in for the FTPS client of the FTP library's commercial part, which no registry serves:
 * FTPS on JSSE, through the protected hooks of the served FTPClient and FTPControlSocket.
 */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPActiveDataSocket;
import com.enterprisedt.net.ftp.FTPControlSocket;
import com.enterprisedt.net.ftp.FTPDataSocket;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPPassiveDataSocket;
import com.enterprisedt.net.ftp.pro.ProFTPClient;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Explicit TLS (AUTH TLS, then PBSZ 0 and PROT P, or PROT C for clear data channels) or implicit
 * TLS. The server's certificate is checked against the JVM's trust store unless validation is off.
 * Config flag 2 closes data channels, and flag 3 the control channel, without a TLS close; flag 4
 * sends QUIT without waiting for the reply.
 */
public class SSLFTPClient extends ProFTPClient {
  private static final TrustManager TRUST_ALL = new X509TrustManager() {
    public void checkClientTrusted( X509Certificate[] chain, String authType ) {
    }

    public void checkServerTrusted( X509Certificate[] chain, String authType ) {
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  };

  private boolean validateServerCertificate = true;
  private boolean implicitFTPS;
  private boolean startWithClearDataChannels;
  private boolean protectedData;
  private int configFlags;

  public void setConfigFlag( int flag ) {
    configFlags |= 1 << flag;
  }

  private boolean hasConfigFlag( int flag ) {
    return ( configFlags & 1 << flag ) != 0;
  }

  public void setValidateServerCertificate( boolean validate ) {
    validateServerCertificate = validate;
  }

  public void setImplicitFTPS( boolean implicit ) {
    implicitFTPS = implicit;
  }

  public void setStartWithClearDataChannels( boolean clear ) {
    startWithClearDataChannels = clear;
  }

  /**
   * A data channel's handshake starts with its first read or write, once the server has the
   * transfer's command.
   */
  private SSLSocket secure( Socket plain, boolean handshakeNow ) throws IOException {
    SSLSocket socket;
    try {
      SSLContext context = SSLContext.getInstance( "TLS" );
      context.init( null, validateServerCertificate ? null : new TrustManager[] { TRUST_ALL }, null );
      socket = (SSLSocket)context.getSocketFactory().createSocket( plain, remoteHost, plain.getPort(), true );
    }
    catch( GeneralSecurityException e ) {
      throw new IOException( "TLS is not available: " + e.getMessage(), e );
    }
    socket.setUseClientMode( true );
    if( handshakeNow ) {
      socket.startHandshake();
    }
    return socket;
  }

  @Override
  public void connect() throws IOException, FTPException {
    checkConnection( false );
    Socket plain = new Socket();
    plain.connect( new InetSocketAddress( remoteAddr, controlPort ), timeout );
    plain.setSoTimeout( timeout );
    SSLControlSocket socket = new SSLControlSocket( plain, implicitFTPS ? secure( plain, true ) : plain );
    initialize( socket );
    if( !implicitFTPS ) {
      socket.validateReply( socket.sendCommand( "AUTH TLS" ), "234" );
      socket.startTLS();
    }
  }

  @Override
  public void login( String user, String password ) throws IOException, FTPException {
    super.login( user, password );
    control.validateReply( control.sendCommand( "PBSZ 0" ), "200" );
    control.validateReply( control.sendCommand( startWithClearDataChannels ? "PROT C" : "PROT P" ), "200" );
    protectedData = !startWithClearDataChannels;
  }

  @Override
  public void quit() throws IOException, FTPException {
    if( !hasConfigFlag( 4 ) ) {
      super.quit();
      return;
    }
    checkConnection( true );
    try {
      ( (SSLControlSocket)control ).sendWithoutReply( "QUIT" );
    }
    finally {
      control.logout();
      control = null;
    }
  }

  private class SSLControlSocket extends FTPControlSocket {
    private final Socket plain;

    SSLControlSocket( Socket plain, Socket socket ) throws IOException, FTPException {
      super( SSLFTPClient.this.remoteAddr, socket, SSLFTPClient.this.timeout, SSLFTPClient.this.controlEncoding, SSLFTPClient.this.messageListener );
      this.plain = plain;
    }

    void startTLS() throws IOException {
      controlSock = secure( plain, true );
      initStreams();
    }

    void sendWithoutReply( String command ) throws IOException {
      writer.write( command + "\r\n" );
      writer.flush();
    }

    @Override
    public void logout() throws IOException {
      if( hasConfigFlag( 3 ) ) {
        plain.close();
      }
      else {
        super.logout();
      }
    }

    @Override
    protected FTPDataSocket newPassiveDataSocket( String remoteHost, int port ) throws IOException {
      Socket plain = new Socket( remoteHost, port );
      Socket socket = protectedData ? secure( plain, false ) : plain;
      return new FTPPassiveDataSocket( socket ) {
        public OutputStream getOutputStream() throws IOException {
          return dataOut( super.getOutputStream(), plain );
        }

        public InputStream getInputStream() throws IOException {
          return dataIn( super.getInputStream(), plain );
        }

        public void close() throws IOException {
          closeData( sock, plain );
        }
      };
    }

    @Override
    protected FTPDataSocket newActiveDataSocket( int port ) throws IOException {
      ServerSocket server = new ServerSocket( port );
      server.setSoTimeout( controlSock.getSoTimeout() );
      return new FTPActiveDataSocket( server ) {
        private Socket plain;

        protected void acceptConnection() throws IOException {
          if( acceptedSock == null ) {
            plain = sock.accept();
            plain.setSoTimeout( sock.getSoTimeout() );
            acceptedSock = protectedData ? secure( plain, false ) : plain;
          }
        }

        public OutputStream getOutputStream() throws IOException {
          return dataOut( super.getOutputStream(), plain );
        }

        public InputStream getInputStream() throws IOException {
          return dataIn( super.getInputStream(), plain );
        }

        public void close() throws IOException {
          if( acceptedSock != null ) {
            closeData( acceptedSock, plain );
          }
          sock.close();
        }
      };
    }
  }

  private void closeData( Socket socket, Socket plain ) throws IOException {
    ( hasConfigFlag( 2 ) ? plain : socket ).close();
  }

  /**
   * Closing a stream of a TLS socket closes the socket with a TLS close; with flag 2 the stream
   * closes the plain socket instead.
   */
  private OutputStream dataOut( OutputStream out, Socket plain ) {
    return !hasConfigFlag( 2 ) ? out : new FilterOutputStream( out ) {
      public void write( byte[] b, int off, int len ) throws IOException {
        out.write( b, off, len );
      }

      public void close() throws IOException {
        out.flush();
        plain.close();
      }
    };
  }

  private InputStream dataIn( InputStream in, Socket plain ) {
    return !hasConfigFlag( 2 ) ? in : new FilterInputStream( in ) {
      public void close() throws IOException {
        plain.close();
      }
    };
  }
}
