package com.ixnotec.dragon.toolkit.audio.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an MP3 (MPEG audio layer III) stream frame by frame: the size of the next frame comes
 * from its 4-byte header, so each frame can be read into a buffer of its own size.
 */
public class Mp3HeaderParser {

    /**
     * Bitrates in kbps, indexed by the header's 4-bit field. Entries 0 and -1 are rejected by
     * frameSize.
     */
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -1};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1};
    /**
     * MPEG-1 rates. frameSize halves them for MPEG-2 and quarters them for MPEG-2.5, and -1 marks
     * the reserved index.
     */
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000, -1};

    private final InputStream _in;
    /** Header of the next frame, already read from the stream; null when not read yet. */
    private byte[] _header;

    public Mp3HeaderParser(InputStream in) {
        _in = in;
    }

    /**
     * Skips an ID3v2 tag at the start of the stream, if there is one.
     */
    public void stripID3v2Tag() {
        byte[] head = new byte[10];
        if (readFully(head, 0, 10) < 10) {
            return;
        }
        if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            // Synchsafe size of 7 bits per byte, not counting the 10 bytes already read. Bytes 0,
            // 0, 2, 1 give 2*128+1 = 257.
            int size = ((head[6] & 0x7f) << 21) | ((head[7] & 0x7f) << 14) | ((head[8] & 0x7f) << 7) | (head[9] & 0x7f);
            skip(size);
        } else {
            // No tag: the first 4 bytes are the first frame header; the rest belongs to the frame.
            _header = new byte[4];
            System.arraycopy(head, 0, _header, 0, 4);
            // Kept so that fillBuffer places these bytes right after the header.
            _pending = new byte[6];
            System.arraycopy(head, 4, _pending, 0, 6);
        }
    }

    /** Bytes of the current frame read ahead of its header, handed out by fillBuffer. */
    private byte[] _pending;

    /**
     * Size in bytes (header included) of the next frame, or 0 at the end of the stream or on a
     * byte sequence that is no frame header.
     */
    public int getNextBufferSize() {
        // The header is read once and kept, so repeated calls return the same size without
        // consuming the stream.
        if (_header == null) {
            byte[] h = new byte[4];
            if (readFully(h, 0, 4) < 4) {
                return 0;
            }
            _header = h;
        }
        // A non-header leaves _header set, so every later call keeps returning 0.
        return frameSize(_header);
    }

    /**
     * Reads the next frame into buffer, which must be getNextBufferSize() long. Returns the bytes
     * read, or -1 at the end of the stream.
     */
    public int fillBuffer(byte[] buffer) {
        if (getNextBufferSize() <= 0) {
            return -1;
        }
        // The buffer must hold at least the 4 header bytes, or arraycopy throws.
        System.arraycopy(_header, 0, buffer, 0, 4);
        int filled = 4;
        _header = null;
        if (_pending != null) {
            // Read-ahead bytes are copied only up to the buffer's end.
            int n = Math.min(_pending.length, buffer.length - filled);
            System.arraycopy(_pending, 0, buffer, filled, n);
            filled += n;
            _pending = null;
        }
        // At the end of the stream the frame is partly filled, and the returned count is less than
        // the buffer length.
        filled += Math.max(0, readFully(buffer, filled, buffer.length - filled));
        return filled;
    }

    static int frameSize(byte[] h) {
        // Frame sync: eleven set bits across the first two bytes.
        if ((h[0] & 0xff) != 0xff || (h[1] & 0xe0) != 0xe0) {
            return 0;
        }
        int version = (h[1] >> 3) & 3; // 3 = MPEG1, 2 = MPEG2, 0 = MPEG2.5
        int layer = (h[1] >> 1) & 3; // 1 = layer III
        int bitrateIndex = (h[2] >> 4) & 0xf;
        int rateIndex = (h[2] >> 2) & 3;
        int padding = (h[2] >> 1) & 1;
        // Rejects the reserved version value, every layer but III, and the reserved rate index.
        if (version == 1 || layer != 1 || SAMPLE_RATES_V1[rateIndex] < 0) {
            return 0;
        }
        int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex];
        if (bitrate <= 0) {
            return 0;
        }
        int sampleRate = SAMPLE_RATES_V1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int coefficient = version == 3 ? 144 : 72;
        // MPEG-1 at 128 kbps and 44100 Hz without padding gives 144*128000/44100 = 417 bytes.
        // MPEG-2 frames hold half the samples, so they use 72.
        return coefficient * bitrate * 1000 / sampleRate + padding;
    }

    private int readFully(byte[] b, int off, int len) {
        int total = 0;
        try {
            while (total < len) {
                int n = _in.read(b, off + total, len - total);
                // End of stream stops with fewer bytes. An IOException is handled the same way.
                if (n < 0) {
                    break;
                }
                total += n;
            }
        } catch (IOException e) {
            // treated as the end of the stream
        }
        return total;
    }

    private void skip(long n) {
        try {
            while (n > 0) {
                long s = _in.skip(n);
                // skip may return 0 before the end, so reading one byte tells the end apart from a
                // stall.
                if (s <= 0) {
                    if (_in.read() < 0) {
                        return;
                    }
                    s = 1;
                }
                n -= s;
            }
        } catch (IOException e) {
            // treated as the end of the stream
        }
    }
}
