package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.AudioType.Encoding;
import com.ixnotec.dragon.toolkit.audio.util.Mp3HeaderParser;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An implementation of {@link AudioSource} which uses an input file as the source of the audio. The file is read
 * in buffers of the configured length for the following audio types:
 * <li>PCM_16,
 * <li>Speex and Opus (length-prefixed frames),
 * <li>ULAW,
 * <li>GSM_FR,
 * <li>AMR0 to AMR7, and
 * <li>MP3_128Kbps
 * 
 */
public class StreamingFileRecorderSource extends RecorderSource<AudioChunk> {

	/**
	 * Default buffer length, used by the constructors that take no bufferLengthInMs.
	 */
	private static final int BUFFER_LENGTH_IN_MILLISECS = 400;

	private Runnable _timerRunnable;
	private NMTHandler _handler;
	private byte[] _buf;
	private boolean _done;
	private boolean _littleEndian;
	private int _bufIdx;
	private FileInputStream _fis;
	private final int _resourceId;
	private String _fileName;
	private final FileManager _fileManager;
	private final int _bufferLengthInMs;
	private final NMTContext _context;
	private NMTAssetFileDescriptor _assetFileDesc;

	private Mp3HeaderParser _mp3Parser;

	/**
	 * Constructor which uses a raw resource as the source of the audio stream. The resource data is read as
	 * little endian.
	 * <p>
	 * For GSM_FR, {@code bufferLengthInMs} must be a multiple of two.
	 * @param audioType
	 *            {@link AudioType} indicating the audio type of the stream.
	 * @param bufferLengthInMs
	 *            The length in milliseconds of each buffer read from the resource.
	 * @param resourceId
	 *            The resource id of the file to read; it must refer to an uncompressed resource.
	 * @param context
	 *            the context used to open the resource.
	 */
	public StreamingFileRecorderSource(
	    AudioType audioType, int bufferLengthInMs, int resourceId, NMTContext context) {
		super(audioType, null, null);
		if (audioType == AudioType.GSM_FR) {
			// GSM_FR buffers are 65 bytes per 40 ms, computed with integer division, so odd
			// lengths are rejected here.
			Checker.checkArgForCondition("bufferLengthInMs", "multiple of two", (bufferLengthInMs % 2) == 0);
		}
		this._resourceId = resourceId;
		this._context = context;
		this._fileName = null;
		this._littleEndian = true;
		this._bufferLengthInMs = bufferLengthInMs;
		this._fileManager = null;
	}

	/**
	 * Constructor which uses the "fileName" as the source of the audio stream. Relative file names are opened
	 * through the given {@link FileManager}, absolute ones directly.
	 * 
	 * @param audioType
	 *            {@link AudioType} indicating the audio type of the stream.
	 * @param bufferLengthInMs
	 *            The length in milliseconds of each buffer read from the file.
	 * @param fileName
	 *            The name of the file to feed the audio stream.
	 * @param fileManager
	 *            The {@link FileManager} object used to open relative file names, or null.
	 * @param littleEndian
	 *            true if this is a little endian file, false if big endian (needed to read in 16 bit samples).
	 * @param mainThreadHandler
	 */
	public StreamingFileRecorderSource(
	    AudioType audioType,
	    int bufferLengthInMs,
	    String fileName,
	    FileManager fileManager,
	    boolean littleEndian,
		NMTHandler mainThreadHandler) {
		super(audioType, null, mainThreadHandler);

		if (audioType == AudioType.GSM_FR) {
			Checker.checkArgForCondition("bufferLengthInMs", "multiple of two", (bufferLengthInMs % 2) == 0);
		}
		this._fileName = fileName;
		this._littleEndian = littleEndian;
		// -1 marks that no resource is used; startRecordingInternal relies on this to choose the
		// file path.
		this._resourceId = -1;
		this._context = null;
		this._bufferLengthInMs = bufferLengthInMs;
		this._fileManager = fileManager;
	}

	/**
	 * @see #StreamingFileRecorderSource(AudioType, int, String, boolean)
	 */
	public StreamingFileRecorderSource(AudioType audioType, String fileName) {
		this(audioType, BUFFER_LENGTH_IN_MILLISECS, fileName, true);
	}

	/**
	 * @see #StreamingFileRecorderSource(AudioType, int, String, boolean)
	 */
	public StreamingFileRecorderSource(AudioType audioType, String fileName, boolean littleEndian) {
		this(audioType, BUFFER_LENGTH_IN_MILLISECS, fileName, littleEndian);
	}

	/**
	 * Constructor which uses the "fileName" as the source of the audio stream. The file is opened directly,
	 * without a file manager.
	 * 
	 * @param audioType
	 *            {@link AudioType} indicating the audio type of the stream.
	 * @param bufferLengthInMs
	 *            The length in milliseconds of each buffer read from the file.
	 * @param fileName
	 *            The name of the file to feed the audio stream.
	 * @param littleEndian
	 *            true if this is a little endian file, false if big endian (needed to read in 16 bit samples).
	 */
	public StreamingFileRecorderSource(
	    AudioType audioType, int bufferLengthInMs, String fileName, boolean littleEndian) {
		this(audioType, bufferLengthInMs, fileName, null, littleEndian);
	}

	/**
	 * Constructor which uses the "fileName" as the source of the audio stream. Relative file names are opened
	 * through the given {@link FileManager}, absolute ones directly.
	 * 
	 * @param audioType
	 *            {@link AudioType} indicating the audio type of the stream.
	 * @param bufferLengthInMs
	 *            The length in milliseconds of each buffer read from the file.
	 * @param fileName
	 *            The name of the file to feed the audio stream.
	 * @param fileManager
	 *            The {@link FileManager} object used to open relative file names, or null.
	 * @param littleEndian
	 *            true if this is a little endian file, false if big endian (needed to read in 16 bit samples).
	 */
	public StreamingFileRecorderSource(
	    AudioType audioType,
	    int bufferLengthInMs,
	    String fileName,
	    FileManager fileManager,
	    boolean littleEndian) {
		this(audioType, bufferLengthInMs, fileName, fileManager, littleEndian, null);
	}

	@Override
	protected boolean startRecordingInternal(final AudioType audioType) {
		boolean result = false;

		_done = false;
		_mp3Parser = null;
		_handler = new HandlerOem();

		try {
			if (_fileName != null) {
				// Absolute paths bypass the file manager even when one is given.
				boolean isAbsoluteOrRooted = new File(_fileName).isAbsolute();
				// Relative names go through the file manager when one is given
				if (_fileManager != null && !isAbsoluteOrRooted) {
					_fis = _fileManager.openFileForReading(_fileName);
				} else {
					_fis = new FileInputStream(new File(_fileName));
				}
			} else if (_resourceId != -1 && _context != null) {
				_assetFileDesc = _context.openRawResourceFd(_resourceId);
				// A null descriptor is treated as a compressed resource, and start fails with an
				// exception.
				if (_assetFileDesc == null) {
					throw new IllegalArgumentException("resourceId must refer to an uncompressed resource");
				}

				_fis = _assetFileDesc.createInputStream();
			} else {
				// With neither a file name nor a usable resource, start returns false without
				// calling handleStarted.
				Logger.error(this, "startRecordingInternal() FileInputStream has not been created!!!");
				return result;
			}
		} catch (FileNotFoundException e) {
			Logger.error(this, "startRecordingInternal() FileNotFoundException!!!");
			_done = true;
			return result;
		}

		// Reported as started before the buffer size is known; an unlisted encoding leaves _buf
		// unset, and the first tick then ends the stream.
		handleStarted();

		int bufferSizeInBytes = -1;
		if (audioType.encoding == Encoding.PCM_16) {
			if (audioType.frequency == 8000) {
				// 16-bit mono: 2 bytes per sample. With the default 400 ms, this gives 2 * 8000 *
				// 400 / 1000 = 6400 bytes.
				bufferSizeInBytes = (2 * 8000 * _bufferLengthInMs) / 1000;
			} else if (audioType.frequency == 11025) {
				bufferSizeInBytes = (2 * 11025 * _bufferLengthInMs) / 1000;
			} else if (audioType.frequency == 16000) {
				bufferSizeInBytes = (2 * 16000 * _bufferLengthInMs) / 1000;
			} else if (audioType.frequency == 22050) {
				bufferSizeInBytes = (2 * 22050 * _bufferLengthInMs) / 1000;
			} else if (audioType.frequency == 44100) {
				bufferSizeInBytes = (2 * 44100 * _bufferLengthInMs) / 1000;
			} else if (audioType.frequency == 48000) {
				bufferSizeInBytes = (2 * 48000 * _bufferLengthInMs) / 1000;
			} else {
				bufferSizeInBytes = (2 * audioType.frequency * _bufferLengthInMs) / 1000;
			}
		} else if (audioType.encoding == Encoding.ULAW) {
			bufferSizeInBytes = (8000 * _bufferLengthInMs) / 1000;
		} else if (audioType.encoding == Encoding.GSM_FR) {
			// With 400 ms, this is 65 * 400 / 40 = 650 bytes.
			bufferSizeInBytes = (65 * _bufferLengthInMs / 40); // 65 bytes per 40 ms
		} else if (audioType.encoding == Encoding.AMR0) {
			// Bytes per 20 ms frame times the number of frames. With 400 ms, this is 13 * 400 / 20
			// = 260 bytes.
			bufferSizeInBytes = (13 * _bufferLengthInMs / 20);
		} else if (audioType.encoding == Encoding.AMR1) {
			bufferSizeInBytes = (14 * _bufferLengthInMs / 20);
		} else if (audioType.encoding == Encoding.AMR2) {
			bufferSizeInBytes = (16 * _bufferLengthInMs / 20);
		} else if (audioType.encoding == Encoding.AMR3) {
			bufferSizeInBytes = (18 * _bufferLengthInMs / 20);
		} else if (audioType.encoding == Encoding.AMR4) {
			bufferSizeInBytes = (20 * _bufferLengthInMs / 20);
		} else if (audioType.encoding == Encoding.AMR5) {
			bufferSizeInBytes = (21 * _bufferLengthInMs / 20);
		} else if (audioType.encoding == Encoding.AMR6) {
			bufferSizeInBytes = (27 * _bufferLengthInMs / 20);
		} else if (audioType.encoding == Encoding.AMR7) {
			bufferSizeInBytes = (32 * _bufferLengthInMs / 20);
		} else if (audioType.encoding == Encoding.MP3_128KBPS) {
			if (_mp3Parser == null) {
				// The parser is created on every start for the newly opened stream, and the ID3v2
				// tag is stripped each time.
				_mp3Parser = new Mp3HeaderParser(_fis);
				_mp3Parser.stripID3v2Tag();
			}

			bufferSizeInBytes = _mp3Parser.getNextBufferSize();
		}

		if (bufferSizeInBytes > 0) {
			_buf = new byte[bufferSizeInBytes];
		}

		_timerRunnable = new Runnable() {

			@Override
			public void run() {
				// Stops stray runs that were queued before cleanup removed the callbacks.
				if (_done) {
					return;
				}

				boolean allDone = false;

				if (audioType.encoding == Encoding.SPEEX || audioType.encoding == Encoding.OPUS) {
					// Each frame is preceded by its length, 7 bits per byte, high bit set on all but the last byte
					int speexBufferLen = 0;
					byte[] nextByte = new byte[1];
					int bytesRead;
					do {
						try {
							bytesRead = _fis.read(nextByte);
						} catch (IOException ioe) {
							Logger.error(this, "TimerRunnable.run() reading header _fis.read() threw " + ioe + "!!!");
							bytesRead = 0;
						}
						// End of file or a read error while reading a length prefix closes the
						// source without reporting dropped frames.
						if (bytesRead != nextByte.length) {
							Logger.debug(this, "allDone 1");
							_done = true;
							cleanup();
							handleSourceClosed();

							return;
						}
						// Big-endian base-128 length: bytes 0x81 0x05 give (1 << 7) | 5 = 133
						// bytes.
						speexBufferLen = (speexBufferLen << 7) | (nextByte[0] & 0x7F);
					} while ((nextByte[0] & 0x80) != 0);

					if (speexBufferLen <= 0) {
						Logger.error(this, "Read file length error: speexBufferLen =" + speexBufferLen);
						handleFramesDropped();

						_done = true;
						cleanup();
						handleSourceClosed();

						return;
					} else {
						// A frame can never hold more bytes than the file has left
						int remaining;
						try {
							remaining = _fis.available();
						} catch (IOException ioe) {
							remaining = 0;
						}
						// available() returning 0 or failing leaves the length unchanged.
						if (remaining > 0 && speexBufferLen > remaining) {
							speexBufferLen = remaining;
						}
						_buf = new byte[speexBufferLen];
					}
				}

				int bytesRead;

				if (audioType.encoding == Encoding.MP3_128KBPS) {
					int bufferSize = _mp3Parser.getNextBufferSize();
					if (bufferSize > 0) {
						// MP3 frame sizes vary, so the buffer is reallocated whenever the next
						// frame's size differs.
						if (_buf.length != bufferSize) {
							_buf = new byte[bufferSize];
						}

						bytesRead = _mp3Parser.fillBuffer(_buf);
					} else {
						// No further MP3 frame is treated as end of stream.
						bytesRead = -1;
					}
				} else if (_buf == null) {
					Logger.error(this, "TimerRunnable.run() no buffer size for this audio type!!!");
					bytesRead = -1;
				} else {
					try {
						bytesRead = _fis.read(_buf);
					} catch (IOException ioe) {
						Logger.error(this, "TimerRunnable.run() _fis.read() threw " + ioe + "!!!");
						// A read error is treated as end of stream, so the source closes through
						// cleanup.
						bytesRead = -1;
					}
				}

				if (bytesRead == -1) {
					allDone = true;
				} else if (bytesRead != _buf.length) {
				}

				if (bytesRead > 0) {
					final AudioChunk audioChunk;

					if (audioType.encoding == Encoding.PCM_16) {
						// convert the raw 16 bit pcm bytes into shorts, using the byte order of the file
						short[] shorts = new short[bytesRead / 2];
						// Each pair of bytes makes one sample; a trailing odd byte is dropped.
						for (int i = 0; i < bytesRead - 1; i += 2) {
							if (_littleEndian) {
								shorts[i / 2] =
									(short) (((_buf[i + 1] << 8) & 0xFF00) | (_buf[i] & 0xFF));
							} else {
								shorts[i / 2] =
									(short) (((_buf[i] << 8) & 0xFF00) | (_buf[i + 1] & 0xFF));
							}
						}

						// The timestamp assumes every earlier buffer was full: the nth buffer gets
						// n * bufferLengthInMs.
						audioChunk = new AudioChunk(audioType, shorts, _bufferLengthInMs * _bufIdx++);
					} else {
						byte[] buf = new byte[bytesRead];

						System.arraycopy(_buf, 0, buf, 0, bytesRead);

						// Encoded chunks get a fixed duration value of 100, whatever the buffer
						// length.
						audioChunk = new AudioChunk(audioType, buf, 100);
					}

					handleNewAudio(audioChunk);
				}

				if (!allDone) {
					// Reads are paced at one buffer per bufferLengthInMs, which gives roughly
					// real-time delivery.
					_handler.postDelayed(_timerRunnable, _bufferLengthInMs);
				} else {
					Logger.debug(this, "allDone 2");
					_done = true;
					cleanup();
					handleSourceClosed();
				}
			}
		};

		_handler.postDelayed(_timerRunnable, _bufferLengthInMs);

		return true;
	}

	@Override
	protected void stopRecordingInternal() {
		// _done guards against closing twice, whether the close comes from a stop or from the end
		// of the stream.
		if (!_done) {
			_done = true;
			cleanup();
			handleSourceClosed();
		}
	}

	private void cleanup() {
		if (_handler != null) {
			_handler.removeCallbacks(_timerRunnable);
		}
		if (_fis != null) {
			try {
				_fis.close();
			} catch (IOException ioe) {
				// ignore the exception
			}
		}
		if (_assetFileDesc != null) {
			_assetFileDesc.close();
		}
		// Called from every close path, so end of file also ends the recording in the base class.
		stopRecording();
	}

	@Override
	protected boolean isCodecSupported(AudioType audioType) {
		return true; // all codecs should be supported
	}
}
