package com.ixnotec.dragon.toolkit.recognition.dictation;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationEditBufferImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.Util;
import com.ixnotec.dragon.toolkit.recognition.dictation.parser.DnsBinV1ResultParser;
import com.ixnotec.dragon.toolkit.recognition.dictation.parser.NLSMLSaxParser;
import com.ixnotec.dragon.toolkit.recognition.dictation.parser.ResultParser;
import com.ixnotec.dragon.toolkit.recognition.dictation.parser.XmlResultParser;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

/**
 * Several result types (ASR result, alternates, interpretation result) are provided a central location.<br>
 * The methods are static. The usual starting point is a set of byte[] buffers taken from a recognition server.<br>
 * These byte buffers may be supplied in binary or xml format.<br>
 */
public class DictationResultManager {

    /**
     * Creates a DictationResult from a byte array that may be either binary format or an XML dictation results file.
     * 
     * @param buffer
     *            The byte array buffer containing the results.
     * @return The created DictationResult object.
     * @throws IllegalArgumentException
     *             if the buffer is null or does not contain a valid results buffer .
     */
    public static DictationResult createDictationResult(byte[] buffer) throws IllegalArgumentException {
        return createDictationResultImpl(buffer);
    }

    private static DictationResult createDictationResultImpl(byte[] buffer) throws IllegalArgumentException {
        Logger.debug(DictationResultManager.class, "DictationResultImpl(buffer [size: "
                + (buffer == null ? "null" : String.valueOf(buffer.length)) + "] )");
        // Buffers shorter than 4 bytes, or null, are rejected before any format sniffing is done.
        if (buffer == null || buffer.length < 4) {
            String msg = "Cannot parse dictation results: "
                    + "The buffer length is too small to be containing any results.";
            Logger.error(DictationResultManager.class, msg);
            throw new IllegalArgumentException(msg);
        }

        try {
            ResultParser parser = getParserBasedOnHeader(buffer);
            return parser.parse();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot parse dictation results: illegal format buffer.");
        }
    }

    /**
     * Creates a DictationEditBuffer from an existing DictationResult.
     * <p>
     * A DictationEditBuffer is used to keep track of dictation transcriptions in order to apply corrections and edits.
     * 
     * @param result
     *            The dictation result to start from.
     * @param maxSize
     *            The maximum amount of bytes to be available
     * @return The created DictationEditBuffer object.
     */
    public static DictationEditBuffer createDictationEditBuffer(DictationResult result, long maxSize) {
        // The cast means the result must come from this manager's parsers. Any other
        // DictationResult implementation throws ClassCastException.
        return new DictationEditBufferImpl(maxSize, (DictationResultImpl) result);
    }

    /**
     * Creates a DictationEditBuffer from a byte array that may be either binary format or an XML dictation results file.
     * <p>
     * A DictationEditBuffer is used to keep track of dictation transcriptions in order to apply corrections and edits.
     * 
     * @param buffer
     *            The byte array buffer containing the results.
     * @param maxSize
     *            The maximum amount of bytes to be available
     * @return The created DictationEditBuffer object.
     * @throws IllegalArgumentException
     *             if the buffer is null or does not contain a valid results buffer.
     */
    public static DictationEditBuffer createDictationEditBuffer(byte[] buffer, long maxSize)
            throws IllegalArgumentException {
        DictationResultImpl result = (DictationResultImpl) createDictationResultImpl(buffer);

        return new DictationEditBufferImpl(maxSize, result);
    }

    /**
     * Creates an InterpretationResult object from a byte array buffer in NLSML format.
     * 
     * @param buffer
     *            The buffer in NLSML format.
     * @return The created InterpretationResult object.
     * @throws IllegalArgumentException
     *             if the buffer is null or does not contain a valid results buffer.
     */
    public static InterpretationResult createInterpretationResult(byte[] buffer) throws IllegalArgumentException {
        Logger.debug(DictationResultManager.class, "createInterpretationResult(buffer [size: "
                + (buffer == null ? "null" : String.valueOf(buffer.length)) + "] )");

        // The same minimum-size guard as for dictation results applies, but any buffer passing it
        // goes straight to the NLSML parser with no header sniffing.
        if (buffer == null || buffer.length < 4) {
            String msg = "Cannot parse interpretation results: "
                    + "The buffer length is too small to be containing any results.";
            Logger.error(DictationResultManager.class, msg);
            throw new IllegalArgumentException(msg);
        }

        try {
            NLSMLSaxParser parser = new NLSMLSaxParser(buffer);
            parser.parse();
            return parser.getInterpretationResult();
        } catch (Exception e) {
            Logger.error(DictationResultManager.class, "Error parsing interpretation result", e);
            throw new IllegalArgumentException("Cannot parse interpretation results: illegal format buffer.");
        }
    }

    /**
     * Only buffers longer than 20 bytes can be detected as XML. Anything shorter, or lacking "<?"
     * and "xml" in its first 20 bytes, falls back to the binary parser. ISO-8859-1 maps every byte
     * to one char, so decoding those bytes cannot fail.
     */
    private static ResultParser getParserBasedOnHeader(byte[] buffer) {
        if (buffer.length > 20) {
            String firstChars = Util.constructByteEncodedString(buffer, 0, 20, "ISO-8859-1");
            // A leading BOM or whitespace is tolerated as long as "<?" and "xml" both appear
            // somewhere in the first 20 characters.
            if (firstChars.startsWith("<?xml") || (firstChars.indexOf("<?") > -1 && firstChars.indexOf("xml") > -1)) {
                Logger.debug(DictationResultManager.class, "Detected xml results. Using xml parser.");
                return new XmlResultParser(buffer);
            }
        }
        Logger.debug(DictationResultManager.class, "Detected binary results. Using binary parser.");
        return new DnsBinV1ResultParser(buffer);
    }

}
