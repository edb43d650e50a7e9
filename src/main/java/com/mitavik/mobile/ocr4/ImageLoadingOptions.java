/*
 * Mutable settings for loading an image: an optional crop rectangle, whether its coordinates are
 * relative, whether to apply EXIF orientation, and whether to keep the original resolution.
 * Rectangles are copied when stored and by the copy constructor. getFlags packs two of the
 * booleans into a bit mask for package-internal use.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Rect;

public class ImageLoadingOptions {
	public ImageLoadingOptions() {
		_cropRect = null;
		_shouldCropUsingRelativeCoordinates = false;
		_shouldApplyExifOrientation = false;
		_shouldUseOriginalImageResolution = false;
	}
	
    public ImageLoadingOptions(ImageLoadingOptions imageLoadingOptions) {
        _cropRect = imageLoadingOptions._cropRect != null ? new Rect(imageLoadingOptions._cropRect) : null;
        _shouldCropUsingRelativeCoordinates = imageLoadingOptions._shouldCropUsingRelativeCoordinates;
        _shouldApplyExifOrientation = imageLoadingOptions._shouldApplyExifOrientation;
        _shouldUseOriginalImageResolution = imageLoadingOptions._shouldUseOriginalImageResolution;
    }
	
	public void setCropRect(Rect cropRect, boolean shouldCropUsingRelativeCoordinates) throws NullPointerException {
		if (cropRect == null)
			throw new NullPointerException("cropRect is null.");
		
		// Requires a non-negative left and top and a width and height of at least one. For
		// example, (0, 0, 0, 10) is rejected because right <= left.
		if ((cropRect.left < 0) || (cropRect.top < 0) ||
				(cropRect.right <= cropRect.left) || (cropRect.bottom <= cropRect.top))
			throw new IllegalArgumentException("Invalid crop rectangle.");
				
		_cropRect = new Rect(cropRect);
		_shouldCropUsingRelativeCoordinates = shouldCropUsingRelativeCoordinates;
	}
	
	/**
	 * Leaves the relative-coordinates flag as it was, so getFlags can still set 0x2 after a reset.
	 */
	public void resetCrop() {
		_cropRect = null;
	}
	
	/**
	 * Returns the stored Rect itself, not a copy.
	 */
	public Rect getCropRect() {
		return _cropRect;
	}
	
	public boolean shouldCropUsingRelativeCoordinates() {
		return _shouldCropUsingRelativeCoordinates;
	}
	
	public void setShouldApplyExifOrientation(boolean shouldApplyExifOrientation) {
		_shouldApplyExifOrientation = shouldApplyExifOrientation;
	}
	
	public boolean shouldApplyExifOrientation() {
		return _shouldApplyExifOrientation;
	}

	public void setShouldUseOriginalImageResolution(boolean shouldUseOriginalImageResolution) {
		_shouldUseOriginalImageResolution = shouldUseOriginalImageResolution;
	}
	
	public boolean shouldUseOriginalImageResolution() {
		return _shouldUseOriginalImageResolution;
	}
	
	/**
	 * Only EXIF orientation and relative cropping are encoded; original resolution is not. With
	 * both flags set the mask is 0x3.
	 */
	int getFlags() {
		int flags = 0;
		
		if (_shouldApplyExifOrientation)
			flags |= Flags.APPLY_EXIF_ORIENTATION;
		
		if (_shouldCropUsingRelativeCoordinates)
			flags |= Flags.SHOULD_CROP_USING_RELATIVE_COORDINATES;
		
		return flags;
	}
	
	static final class Flags {
        public static final int APPLY_EXIF_ORIENTATION = 0x00000001;
        public static final int SHOULD_CROP_USING_RELATIVE_COORDINATES = 0x00000002;
	}
	
	private Rect _cropRect;
	private boolean _shouldCropUsingRelativeCoordinates;
	private boolean _shouldApplyExifOrientation;
	private boolean _shouldUseOriginalImageResolution;
}
