/*
 * Gives an InputStream over a Reader's text, encoded in the platform's default charset or in a
 * named one. The reader's whole text is read into memory once, and every read is then served from
 * that buffer.
 */
package com.nortetix.ftpeek;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * The text of a reader as bytes in an encoding. The text is read and encoded on the first read.
 */
public class ReaderInputStream extends InputStream {
  private final Reader reader;
  private final Charset charset;
  private InputStream bytes;

  public ReaderInputStream( Reader reader ) {
    this.reader = reader;
    this.charset = Charset.defaultCharset();
  }

  public ReaderInputStream( Reader reader, String encoding ) throws UnsupportedEncodingException {
    this.reader = reader;
    try {
      this.charset = Charset.forName( encoding );
    }
    catch( IllegalArgumentException e ) {
      // A name that is malformed or unknown becomes the checked UnsupportedEncodingException that
      // the constructor declares.
      throw new UnsupportedEncodingException( encoding );
    }
  }

  @Override
  public int read() throws IOException {
    return bytes().read();
  }

  @Override
  public int read( byte[] b, int off, int len ) throws IOException {
    return bytes().read( b, off, len );
  }

  private InputStream bytes() throws IOException {
    // Runs once: the first read drains the reader into a string and encodes it, and later reads
    // continue from that byte buffer.
    if( bytes == null ) {
      StringWriter text = new StringWriter();
      reader.transferTo( text );
      bytes = new ByteArrayInputStream( text.toString().getBytes( charset ) );
    }
    return bytes;
  }

  @Override
  public void close() throws IOException {
    // Closes only the reader; the byte buffer needs no closing, and closing before the first read
    // reads no text at all.
    reader.close();
  }
}
