package com.mitavik.mobile.ocr4;

import android.util.Log;

import com.mitavik.mobile.Keep;

import java.io.IOException;

public final class DataArray {
	public DataArray() {
		pointerToNativeArray = 0;
		size = 0;
	}
	
	/**
	 * Allocates native memory and copies the whole stream into it; a failure leaves the object
	 * holding whatever setData reached.
	 */
	public DataArray(SizedInputStream data) throws IOException {
		this();
		
		setData(data);
	}
	
	@Keep
	public long getPointerToNativeArray() {
		return pointerToNativeArray;
	}

	public void setData(SizedInputStream data) throws IOException {
		if (data == null)
			throw new NullPointerException("data is null.");

		// Any earlier native array is released before a new one is created, so reusing the object
		// does not leak it.
		if (pointerToNativeArray != 0)
			free();
		
		boolean isCreated = true;
		// An Error thrown by create is logged and treated as a failed allocation.
		try {
			// The cast truncates sizes above Integer.MAX_VALUE.
			isCreated = create((int)data.getSize());
		}
		catch (Error error) {
		    Log.e(TAG, error.toString());
		    isCreated = false;
		}
		
		if (!isCreated)
			throw new OutOfMemoryError();		
		size = (int)data.getSize();
		
		transfer(data);
	}
	
	//FIXME: return type is too limited
	public int size() {
	    return size;
	}
	
	private void transfer(SizedInputStream data) throws IOException {
		// Copies in chunks of at most 64 KiB; for 150000 bytes that is 65536, 65536 and 18928. Only
		// the bytes that read actually returned are pushed.
		for (int bytesTransfered = 0; bytesTransfered < size;) {
			final int chunkSize = Math.min(readBuffer.length, size - bytesTransfered);
			final int bytesRead = data.read(readBuffer, 0, chunkSize);
			if (bytesRead < 0)
				throw new IOException("Unexpected end of stream.");
			bytesTransfered += bytesRead;
			pushChunk(readBuffer, bytesRead);
		}		
	}
	
	private native boolean create(int size);
	private native void pushChunk(byte[] chunk, int chunkSize);
	
	public native void free();
	
	// Data
	@Keep
	private final long pointerToNativeArray;
	@Keep
	private int size;
	
	/**
	 * Shared by all instances, so concurrent transfers would overwrite each other's chunks.
	 */
	private static byte[] readBuffer = new byte[64 * 1024];
	
	private static final String TAG = "DataArray";
}
