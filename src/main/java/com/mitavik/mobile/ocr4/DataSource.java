/*
 * Abstract source of named data files: subclasses open a name as a SizedInputStream, and
 * fileExists tests a name by opening it and closing it again.
 */
package com.mitavik.mobile.ocr4;

import java.io.IOException;
import java.io.InputStream;

public abstract class DataSource {
	public final boolean fileExists(String dataFileName) throws NullPointerException {
		if (dataFileName == null)
			throw new NullPointerException("dataFileName is null.");
		InputStream inputStream = null;
		try {
			inputStream = getSizedInputStream(dataFileName);
			return inputStream != null;
		} catch (Exception exception) {
			// Any exception from the subclass, not only IOException, counts as the file being
			// absent.
			return false;
		}
		finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException exception) {
				// Do nothing
			}
		}
	}

	public abstract SizedInputStream getSizedInputStream(String fileName) throws IOException;
}
