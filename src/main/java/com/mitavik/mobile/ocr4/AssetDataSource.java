/*
 * Serves data files from Android application assets as streams paired with their byte length. The
 * length comes from an asset file descriptor, which is closed once the stream has been opened.
 */
package com.mitavik.mobile.ocr4;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;

public final class AssetDataSource extends DataSource {
	public AssetDataSource(AssetManager assetManager) throws NullPointerException {
		if (assetManager == null)
			throw new NullPointerException("assetManager is null.");
		_assetManager = assetManager;
	}

	@Override
	public SizedInputStream getSizedInputStream(String fileName) throws IOException {
		final AssetFileDescriptor fd = _assetManager.openFd(fileName);
		try {
			final long length = fd.getLength();
			// An asset whose descriptor reports no known length fails here instead of being
			// streamed without a size.
			if (length == AssetFileDescriptor.UNKNOWN_LENGTH)
				throw new IOException("Unknown asset length: " + fileName + ".");
			return new SizedInputStream(_assetManager.open(fileName), length);
		} finally {
			fd.close();
		}
	}
	
	// Data
	private final AssetManager _assetManager;
}
