/*
 * Implements the operations of FTPInterface without reaching any server: each command method
 * returns at once with no effect, and each query returns a fixed value of 0, null or an empty
 * array. No state is kept, so calls may come in any order, and connect is not needed first.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

public class DropboxModel implements FTPInterface {

	public void connect(String host, String username, String password)
			throws FTPException, IOException {
	}

	public void disconnect() throws FTPException, IOException {
	}

	public int exists(String path) throws FTPException, IOException {
		return 0;
	}

	public String executeCommand(String command) throws FTPException,
			IOException {
		// Callers that read the reply must handle null.
		return null;
	}

	public void rename(String from, String to) throws FTPException, IOException {
	}

	public void downloadFile(OutputStream localFile, String remoteFilePath,
			FTPTransferType transferType, boolean showProgress)
			throws IOException, FTPException, ParseException {
	}

	public void uploadFile(String remoteFile, InputStream localFile,
			long fileSize, FTPTransferType transferType, boolean showProgress)
			throws FTPException, IOException {
	}

	public String[] getFileList(String dirName) throws FTPException,
			IOException {
		// A new empty array, not null, so callers can loop over the result without a check.
		return new String[0];
	}

	public String[] getFileList() throws FTPException, IOException {
		return new String[0];
	}

	public String getCurrentDir() throws FTPException, IOException {
		// Null, even after changeDir, since no directory is recorded.
		return null;
	}

	public void changeDir(String remoteDir) throws FTPException, IOException {
	}

	public void changeDirUp() throws FTPException, IOException {
	}

	public void changeDirRoot() throws FTPException, IOException {
	}

	public void deleteFile(String remoteFile, boolean useWildcards)
			throws FTPException, IOException, ParseException {
	}

	public void deleteDir(String remoteDir, boolean recursive)
			throws FTPException, IOException, ParseException {
	}

	public void makeDir(String remoteDir) throws FTPException, IOException {
	}

	public Date getModDate(String path) throws FTPException, IOException {
		return null;
	}

	public long getSize(String path) throws FTPException, IOException {
		return 0;
	}

	public int isConnected() {
		// Stays 0 after connect, as connect records nothing.
		return 0;
	}
}
