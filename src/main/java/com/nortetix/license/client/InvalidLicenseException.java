/*
 * A checked exception whose only content is the message passed to its constructor.
 */
package com.nortetix.license.client;

public class InvalidLicenseException extends Exception {

  public InvalidLicenseException( String message ) {
    super( message );
  }
}
