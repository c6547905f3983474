/*
 * Stand-in for the licence of the FTP library's commercial part, which no registry serves: it
 * records the details it is given, and nothing checks them.
 */
package com.enterprisedt.util.license;

public class License {
  private static String owner;
  private static String key;

  public static void setLicenseDetails( String owner, String key ) {
    License.owner = owner;
    License.key = key;
  }
}
