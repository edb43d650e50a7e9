/*
 * Carries out the RecognitionManager calls by handing each one to the object returned by
 * RecognitionContext.getInstance(). Each call passes the configuration given at construction and
 * the timers listener, if any. The manager holds no other state, and it looks the context up again
 * on every call, so settings such as the thread count live in the context, not here. The
 * configuration is kept as the same object, not a copy, so edits made through
 * getRecognitionConfiguration take effect on the next recognition call.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;

import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;

import java.io.IOException;
import java.io.InputStream;

final class RecognitionManagerImpl implements RecognitionManager
{
    /**
     * Receives named timing results; the listener registered through setTimersListener is passed
     * along with every recognition call.
     */
    interface TimersListener
    {
        void onTimerResult(String timerName, int elapsedTime);
    }
    
    private final RecognitionConfiguration _recognitionConfiguration;
    /**
     * Stays null until setTimersListener is called, and null is then forwarded as is; a later call
     * replaces it for all subsequent recognitions.
     */
    private TimersListener _timersListener;

    /**
     * Keeps the given reference without checks, so a null configuration is not rejected here and
     * reaches the context unchanged.
     */
    public RecognitionManagerImpl(RecognitionConfiguration recognitionConfiguration)
    {
        this._recognitionConfiguration = recognitionConfiguration;
    }
    
    public void setTimersListener(TimersListener listener)
    {
        this._timersListener = listener;
    }
    
    @Override
    public RecognitionConfiguration getRecognitionConfiguration()
    {
        return this._recognitionConfiguration;
    }
    
    @Override
    public void setRecognizerThreadsCount(int threadsCount)
    {
        // The count is handed to the context from getInstance(); this manager stores none and has
        // no getter for it.
        RecognitionContext recognitionContext = RecognitionContext.getInstance();
        recognitionContext.setRecognizerThreadsCount(threadsCount);
    }

    @Override
    public MocrLayout recognizeText(Bitmap imageBitmap, RecognitionCallback recognitionCallback) throws RecognitionFailedException,
        IllegalStateException, IOException
    {
        // Each overload fetches the context anew and forwards the same configuration object, so
        // changes made to it between calls are seen.
        RecognitionContext recognitionContext = RecognitionContext.getInstance();
        return recognitionContext.recognizeText(this._recognitionConfiguration, imageBitmap, recognitionCallback, this._timersListener);
    }
    
    @Override
    public MocrLayout recognizeText(Bitmap imageBitmap, MocrImageRegion imageRegion, RecognitionCallback recognitionCallback) throws RecognitionFailedException,
        IllegalStateException, IOException
    {
        RecognitionContext recognitionContext = RecognitionContext.getInstance();
        return recognitionContext.recognizeText(this._recognitionConfiguration, imageBitmap, imageRegion, recognitionCallback, this._timersListener);
    }

    @Override
    public MocrLayout recognizeTextRegion(Bitmap imageBitmap, MocrImageRegion imageRegion, RecognitionCallback recognitionCallback, int blockAttributes)
        throws RecognitionFailedException, IllegalStateException, IOException
    {
        RecognitionContext recognitionContext = RecognitionContext.getInstance();
        // The context takes blockAttributes before the callback, the reverse of this method's
        // parameter order; keep that order when editing the call.
        return recognitionContext.recognizeTextRegion(this._recognitionConfiguration, imageBitmap,
            imageRegion, blockAttributes, recognitionCallback, this._timersListener);
    }

    @Override
    public MocrLayout recognizeText(InputStream imageStream, ImageLoadingOptions imageLoadingOptions,
        RecognitionCallback recognitionCallback) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException
    {
        RecognitionContext recognitionContext = RecognitionContext.getInstance();
        // The stream and loading options pass through untouched; this method neither reads nor
        // closes the stream, so the caller still owns it.
        return recognitionContext.recognizeText(this._recognitionConfiguration, imageStream, imageLoadingOptions,
            recognitionCallback, this._timersListener);
    }

    @Override
    public MocrBusinessCard recognizeBusinessCard(Bitmap imageBitmap, RecognitionCallback recognitionCallback)
        throws RecognitionFailedException, IllegalStateException, IOException
    {
        RecognitionContext recognitionContext = RecognitionContext.getInstance();
        // Like the text overloads, only the configuration and listener are added; the bitmap and
        // callback go to the context unchanged.
        return recognitionContext.recognizeBusinessCard(this._recognitionConfiguration, imageBitmap, recognitionCallback,
            this._timersListener);
    }

    @Override
    public MocrBusinessCard recognizeBusinessCard(InputStream imageStream, ImageLoadingOptions imageLoadingOptions,
        RecognitionCallback recognitionCallback) throws ImageLoadingFailedException, RecognitionFailedException,
        IllegalStateException, IOException
    {
        RecognitionContext recognitionContext = RecognitionContext.getInstance();
        return recognitionContext.recognizeBusinessCard(this._recognitionConfiguration, imageStream, imageLoadingOptions,
            recognitionCallback, this._timersListener);
    }

    @Override
    public MocrBarcode recognizeBarcode(Bitmap imageBitmap, RecognitionCallback recognitionCallback)
        throws RecognitionFailedException, IllegalStateException, IOException
    {
        RecognitionContext recognitionContext = RecognitionContext.getInstance();
        // Barcode recognition uses the same configuration object, so the barcode types set on it
        // apply here.
        return recognitionContext.recognizeBarcode(this._recognitionConfiguration, imageBitmap, recognitionCallback,
            this._timersListener);
    }

    @Override
    public MocrBarcode recognizeBarcode(InputStream imageStream, ImageLoadingOptions imageLoadingOptions,
        RecognitionCallback recognitionCallback) throws ImageLoadingFailedException, RecognitionFailedException,
        IllegalStateException, IOException
    {
        RecognitionContext recognitionContext = RecognitionContext.getInstance();
        return recognitionContext.recognizeBarcode(this._recognitionConfiguration, imageStream, imageLoadingOptions,
            recognitionCallback, this._timersListener);
    }

    @Override
	public MocrLayout extractBarcodes(Bitmap imageBitmap,
                                      RecognitionCallback recognitionCallback) throws RecognitionFailedException,
			IllegalStateException, IOException {
		RecognitionContext recognitionContext = RecognitionContext.getInstance();
		// Returns the context's layout directly; nothing is copied or filtered on the way back.
		return recognitionContext.extractBarcodes(this._recognitionConfiguration,
				imageBitmap, recognitionCallback,
				this._timersListener);
	}

    @Override
    public MocrLayout extractBarcodes(InputStream imageStream,
                                      ImageLoadingOptions imageLoadingOptions, RecognitionCallback recognitionCallback)
            throws ImageLoadingFailedException, RecognitionFailedException,
            IllegalStateException, IOException
    {
		RecognitionContext recognitionContext = RecognitionContext.getInstance();
		return recognitionContext.extractBarcodes(this._recognitionConfiguration,
				imageStream, imageLoadingOptions, recognitionCallback,
				this._timersListener);
    }
    
    /**
     * Releases nothing: the manager holds only two references, so repeated calls are harmless and
     * the methods above keep forwarding afterwards.
     */
    @Override
    public void close() throws IOException
    {
    }
}
