package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;

import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents API for performing the document analysis and recognition
 */
public interface RecognitionManager extends Closeable
{
    /**
     * Used in RecognitionCallback.onRotationTypeDetected(). Those relate
     * how to rotate the source image for obtaining correct orientation of text lines.
     * @see RecognitionCallback#onRotationTypeDetected(RotationType)
     */
    public enum RotationType
    {
        /**
         * Rotation needed to bring text lines upright. NO_ROTATION means the image is already
         * correctly oriented.
         */
        NO_ROTATION,
        CLOCKWISE,
        UPSIDE_DOWN,
        COUNTERCLOCKWISE
    }

    /**
     * Provides methods to notify the caller about the progress of the current operation
     * and to receive from the caller a request to terminate the current operation.
     */
    public interface RecognitionCallback
    {
        /**
        Used to notify the interested party that the orientation of the page has been detected.
            @see RecognitionManager.RotationType
            @param type IN. Required rotation type
        */
        void onRotationTypeDetected(RotationType type);

        /**
            Used to notify the interested party about the operation progress and to receive
            a decision which should be taken by recognition.
            @param passed IN. It's the passed phase length from start of phase, in percent
            @param total IN. It's total length of the current phase, in percent
            @return true if the interested party has requests the drop of current operation, false otherwise
        */
        boolean onRecognitionProgress(int passed, int total);
        
        /**
         * Notify users about page geometry layout information that contains
         * words and characters rectangles.
         * @param prebuiltLayoutInfo information about page geometry
         */
        void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltLayoutInfo);
    }

    /**
     * Recognizes text of whole document using words and related information
     * building algorithm.
     * @param imageStream an input stream that contains data of source
     *            image to be recognized
     * @param imageLoadingOptions a format of the source image and options
     *            for loading
     * @param recognitionCallback recognition callback object. User can set
     *            a custom callback that will be used during recognition
     *            to handle recognition events.
     * @return full layout structure
     * @throws ImageLoadingFailedException if it could not load the
     *            source image from the specified input stream
     * @throws RecognitionFailedException if the image processing has been
     *            terminated by error
     * @see RecognitionCallback
     */
    MocrLayout recognizeText(InputStream imageStream, ImageLoadingOptions imageLoadingOptions,
        RecognitionCallback recognitionCallback) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException;

    /**
     * Recognizes text of whole document using words and related information
     * building algorithm and current recognition configuration.
     * @param imageBitmap an source image to be recognized
     * @param recognitionCallback recognition callback object. User can set
     *            a custom callback that will be used during recognition
     *            to handle recognition events.
     * @return full layout structure
     * @throws RecognitionFailedException if the image processing has been
     *            terminated by error
     * @see RecognitionCallback
     */
    MocrLayout recognizeText(Bitmap imageBitmap, RecognitionCallback recognitionCallback)
        throws RecognitionFailedException, IllegalStateException, IOException;
    
    /**
     * Recognizes text of rectangle of source image using words and related information
     * building algorithm and current recognition configuration.
     * @param imageBitmap an source image to be recognized
     * @param imageRegion rectangle of source image for recognition
     * @param recognitionCallback recognition callback object. User can set
     *            a custom callback that will be used during recognition
     *            to handle recognition events.
     * @return full layout structure
     * @throws RecognitionFailedException if the image processing has been
     *            terminated by error
     * @see RecognitionCallback
     */
    MocrLayout recognizeText(Bitmap imageBitmap, MocrImageRegion imageRegion,
        RecognitionCallback recognitionCallback)
        throws RecognitionFailedException, IllegalStateException, IOException;

    /**
     * Build words and related information in source image/prebuilt info specified in MocrImageRegion argument.
     * @param imageBitmap an source image to be recognized
     * @param imageRegion rectangle of source image for recognition
     * @param recognitionCallback recognition callback object. User can set
     *            a custom callback that will be used during recognition
     *            to handle recognition events.
     * @param blockAttributes block attributes of region.
     * @return full layout structure
     * @throws RecognitionFailedException if the image processing has been
     *            terminated by error
     * @see RecognitionCallback
     */
    MocrLayout recognizeTextRegion(Bitmap imageBitmap, MocrImageRegion imageRegion, RecognitionCallback recognitionCallback,
        int blockAttributes) throws RecognitionFailedException, IllegalStateException, IOException;
    
    /**
     * Recognizes business card image data
     * @param imageBitmap an source image to be recognized
     * @param recognitionCallback recognition callback object. User can set
     *            a custom callback that will be used during recognition
     *            to handle recognition events.
     * @return business card
     * @throws RecognitionFailedException if the image processing has been terminated by error
     * @see RecognitionCallback
     */
    MocrBusinessCard recognizeBusinessCard(Bitmap imageBitmap, RecognitionCallback recognitionCallback)
        throws RecognitionFailedException, IllegalStateException, IOException;

    /**
     * Recognizes business card image data
     * @param imageStream an input stream that contains data of source image to be recognized
     * @param imageLoadingOptions a format of the source image and recognition options
     * @param recognitionCallback recognition callback object. User can set
     *            a custom callback that will be used during recognition
     *            to handle recognition events.
     * @return business card
     * @throws ImageLoadingFailedException if it could not load the source image from the specified input stream
     * @throws RecognitionFailedException if the image processing has been terminated by error
     * @see RecognitionCallback
     */
    MocrBusinessCard recognizeBusinessCard(InputStream imageStream, ImageLoadingOptions imageLoadingOptions,
        RecognitionCallback recognitionCallback) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException;

    /**
     * Recognize barcode data
     * @param imageBitmap an source image to be recognized
     * @param recognitionCallback recognition callback object. User can set
     *            a custom callback that will be used during recognition
     *            to handle recognition events.
     * @return barcode
     * @throws RecognitionFailedException if the image processing has been terminated by error
     * @see RecognitionCallback
     */
    MocrBarcode recognizeBarcode(Bitmap imageBitmap, RecognitionCallback recognitionCallback)
        throws RecognitionFailedException, IllegalStateException, IOException;
    
    /**
     * Recognize barcode data
     * @param imageStream an input stream that contains data of source image to be recognized
     * @param imageLoadingOptions a format of the source image and recognition options
     * @param recognitionCallback recognition callback object. User can set
     *            a custom callback that will be used during recognition
     *            to handle recognition events.
     * @return barcode
     * @throws ImageLoadingFailedException if it could not load the source image from the specified input stream
     * @throws RecognitionFailedException if the image processing has been terminated by error
     * @see RecognitionCallback
     */
    MocrBarcode recognizeBarcode(InputStream imageStream, ImageLoadingOptions imageLoadingOptions,
        RecognitionCallback recognitionCallback) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException;

    /**
     * Extracts all barcodes without their properties.
     * @param imageBitmap an source image barcodes to be disclosed
     * @param recognitionCallback recognition callback object. User can set
     *            a custom callback that will be used during recognition
     *            to handle recognition events.
     * @return layout with empty blocks and barcodes rectangles
     * @throws RecognitionFailedException if the image processing has been terminated by error
     * @see RecognitionCallback
     */
    MocrLayout extractBarcodes(Bitmap imageBitmap, RecognitionCallback recognitionCallback)
        throws RecognitionFailedException, IllegalStateException, IOException;

    /**
     * Extracts all barcodes without their properties.
     * @param imageStream an input stream that contains data of source image to be recognized
     * @param imageLoadingOptions a format of the source image and recognition options
     * @param recognitionCallback recognition callback object. User can set
     *            a custom callback that will be used during recognition
     *            to handle recognition events.
     * @return layout with empty blocks and barcodes rectangles
     * @throws ImageLoadingFailedException if it could not load the source image from the specified input stream
     * @throws RecognitionFailedException if the image processing has been terminated by error
     * @see RecognitionCallback
     */
    MocrLayout extractBarcodes(InputStream imageStream, ImageLoadingOptions imageLoadingOptions,
        RecognitionCallback recognitionCallback) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException;

    /**
     * Get RecognitionConfiguration that manager use implicitly
     * for recognition
     * @return the RecognitionConfiguration object
     */
    RecognitionConfiguration getRecognitionConfiguration();
    
    /**
     * Set threads count of the recognizer
     * @param threadsCount Threads count
     */
    void setRecognizerThreadsCount(int threadsCount);
}
