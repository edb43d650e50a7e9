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
		// isCreated starts true, so an Error thrown by create is only logged and the copy goes
		// ahead as if allocation succeeded.
		try {
			// The cast truncates sizes above Integer.MAX_VALUE.
			isCreated = create((int)data.getSize());
		}
		catch (Error error) {
		    Log.e(TAG, error.toString());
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
		// Copies in chunks of at most 64 KiB; for 150000 bytes that is 65536, 65536 and 18928. The
		// result of read is ignored, so a short read pushes stale buffer bytes.
		for (int bytesTransfered = 0; bytesTransfered < size;) {
			final int chunkSize = Math.min(readBuffer.length, size - bytesTransfered);
			data.read(readBuffer, 0, chunkSize);
			bytesTransfered += chunkSize;
			pushChunk(readBuffer, chunkSize);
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
