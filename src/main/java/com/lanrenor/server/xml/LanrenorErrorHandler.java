package com.lanrenor.server.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the parse errors of an application's XML files. It remembers the first error or fatal
 * error of the file being read; warnings are ignored.
 */
public class LanrenorErrorHandler implements ErrorHandler {
	private final String appName;
	private String filePath;
	private String errorMsg;

	/**
	 * @param appName the application whose files are read
	 */
	public LanrenorErrorHandler(String appName) {
		this.appName = appName;
	}

	/**
	 * Starts reading another file: forgets the error found so far.
	 *
	 * @param filePath the file about to be read
	 */
	public void resetFilePath(String filePath) {
		this.filePath = filePath;
		this.errorMsg = null;
	}

	/**
	 * @return true when the current file had an error
	 */
	public boolean foundError() {
		return errorMsg != null;
	}

	/**
	 * @return the first error of the current file, with the file and position, or null
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Ignores a warning.
	 */
	public void warning(SAXParseException e) {
	}

	/**
	 * Records the error if it is the first one.
	 */
	public void error(SAXParseException e) {
		record(e);
	}

	/**
	 * Records the error if it is the first one (the parser then stops with an exception).
	 */
	public void fatalError(SAXParseException e) {
		record(e);
	}

	private void record(SAXParseException e) {
		if (errorMsg == null) {
			errorMsg = "Application '" + appName + "': error in the file " + filePath + " at line "
					+ e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage();
		}
	}
}
