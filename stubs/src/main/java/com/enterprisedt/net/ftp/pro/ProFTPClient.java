/*
 * Stand-in for the commercial part of the FTP library, which no registry serves: plain FTP, done
 * by the served FTPClient it extends.
 */
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPClient;

public class ProFTPClient extends FTPClient {
}
