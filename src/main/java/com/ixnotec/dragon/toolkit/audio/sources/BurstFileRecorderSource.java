/*
 * Reads a whole audio source (a file path, a raw resource or a caller-supplied stream) into a
 * queue of AudioChunk objects in one pass, then hands them to a sink the way a live recorder
 * would. startRecordingInternal drives it: it signals start and calls prepareAudioChunks, which
 * opens the input if needed and picks a buffer size per encoding. That size is a fixed 400 ms
 * buffer for PCM, μ-law, GSM and AMR, a per-frame length prefix for Speex and Opus, or the MP3
 * header parser's frame size. It then reads to end of stream and queues each buffer, turning
 * PCM_16 bytes into samples. cleanup closes the input and sets _done, after which isActive turns
 * false once getAudioChunk has drained the queue.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.AudioType.Encoding;
import com.ixnotec.dragon.toolkit.audio.util.Mp3HeaderParser;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Every chunk is queued before any sink is told about new audio, so a sink sees a complete,
 * finished source rather than a growing one.
 */
public class BurstFileRecorderSource extends RecorderSource<AudioChunk>
{    
    //buffer sizes in bytes holding the given length of audio for each encoding
    private static final int  PCM_8K_BUFFER_LENGTH_IN_MILLISECS  = 400;
    /**
     * For 16-bit PCM, rate × 16 bits × ms / 8000 equals rate × 2 bytes × ms / 1000; at 8000 Hz and
     * 400 ms that is 8000 × 16 × 400 / 8000 = 6400 bytes, or 3200 samples.
     */
    private static final int  PCM_8K_BUFFER_SIZE_IN_BYTES        = (8000  * 16 * PCM_8K_BUFFER_LENGTH_IN_MILLISECS)/8000; //16bps 

    private static final int  PCM_11K_BUFFER_LENGTH_IN_MILLISECS = 400;
    /**
     * 11025 Hz gives 11025 × 16 × 400 / 8000 = 8820 bytes, an even count, so each full buffer
     * holds whole 16-bit samples (4410 of them).
     */
    private static final int  PCM_11K_BUFFER_SIZE_IN_BYTES       = (11025 * 16 * PCM_11K_BUFFER_LENGTH_IN_MILLISECS)/8000; //16bps

    private static final int  PCM_16K_BUFFER_LENGTH_IN_MILLISECS = 400;
    private static final int  PCM_16K_BUFFER_SIZE_IN_BYTES       = (16000 * 16 * PCM_16K_BUFFER_LENGTH_IN_MILLISECS)/8000; //16bps 

    private static final int  PCM_22K_BUFFER_LENGTH_IN_MILLISECS = 400;
    private static final int  PCM_22K_BUFFER_SIZE_IN_BYTES       = (22050 * 16 * PCM_22K_BUFFER_LENGTH_IN_MILLISECS)/8000; //16bps

    private static final int  PCM_44K_BUFFER_LENGTH_IN_MILLISECS = 400;
    /**
     * 44100 Hz gives 35280 bytes per 400 ms buffer.
     */
    private static final int  PCM_44K_BUFFER_SIZE_IN_BYTES       = (44100 * 16 * PCM_44K_BUFFER_LENGTH_IN_MILLISECS)/8000; //16bps

    private static final int  PCM_48K_BUFFER_LENGTH_IN_MILLISECS = 400;
    /**
     * The largest intermediate product, 48000 × 16 × 400 = 307,200,000, still fits in an int; the
     * result is 38400 bytes.
     */
    private static final int  PCM_48K_BUFFER_SIZE_IN_BYTES       = (48000 * 16 * PCM_48K_BUFFER_LENGTH_IN_MILLISECS)/8000; //16bps 
    
    
    private static final int MP3_128KBPS_BUFFER_LENGTH_IN_MILLISECS = 400;
    private static final int MP3_128KBPS_BUFFER_SIZE_IN_BYTES       = (8000 * 16 * MP3_128KBPS_BUFFER_LENGTH_IN_MILLISECS)/8000; //harcode for 128 kbs mp3
    
    private static final int ULAW_BUFFER_LENGTH_IN_MILLISECS = 400;
    /**
     * μ-law uses one byte per sample at 8 kHz, so 8000 × 8 × 400 / 8000 = 3200 bytes for 400 ms.
     */
    private static final int ULAW_BUFFER_SIZE_IN_BYTES       = (8000 * 8 * ULAW_BUFFER_LENGTH_IN_MILLISECS)/8000;
    
    private static final int GSM_FR_BUFFER_LENGTH_IN_MILLISECS = 400;
    /**
     * 13000 bits per second over 400 ms: 13000 × 400 / 8000 = 650 bytes.
     */
    private static final int GSM_FR_BUFFER_SIZE_IN_BYTES       = (13000 * GSM_FR_BUFFER_LENGTH_IN_MILLISECS)/8000;
    
    //AMR: frame size in bytes times the number of 20 ms frames
    private static final int AMR0_BUFFER_LENGTH_IN_MILLISECS = 400;
    /**
     * 400 / 20 = 20 frames of 13 bytes, so 260 bytes; the other AMR modes use the same formula and
     * give 280, 320, 360, 400, 420, 540 and 640 bytes.
     */
    private static final int AMR0_BUFFER_SIZE_IN_BYTES       = (13 * AMR0_BUFFER_LENGTH_IN_MILLISECS)/20;
    
    private static final int AMR1_BUFFER_LENGTH_IN_MILLISECS = 400;
    private static final int AMR1_BUFFER_SIZE_IN_BYTES       = (14 * AMR1_BUFFER_LENGTH_IN_MILLISECS)/20;
    
    private static final int AMR2_BUFFER_LENGTH_IN_MILLISECS = 400;
    private static final int AMR2_BUFFER_SIZE_IN_BYTES       = (16 * AMR2_BUFFER_LENGTH_IN_MILLISECS)/20;
    
    private static final int AMR3_BUFFER_LENGTH_IN_MILLISECS = 400;
    private static final int AMR3_BUFFER_SIZE_IN_BYTES       = (18 * AMR3_BUFFER_LENGTH_IN_MILLISECS)/20;
    
    private static final int AMR4_BUFFER_LENGTH_IN_MILLISECS = 400;
    private static final int AMR4_BUFFER_SIZE_IN_BYTES       = (20 * AMR4_BUFFER_LENGTH_IN_MILLISECS)/20;
    
    private static final int AMR5_BUFFER_LENGTH_IN_MILLISECS = 400;
    private static final int AMR5_BUFFER_SIZE_IN_BYTES       = (21 * AMR5_BUFFER_LENGTH_IN_MILLISECS)/20;
    
    private static final int AMR6_BUFFER_LENGTH_IN_MILLISECS = 400;
    private static final int AMR6_BUFFER_SIZE_IN_BYTES       = (27 * AMR6_BUFFER_LENGTH_IN_MILLISECS)/20;
    
    private static final int AMR7_BUFFER_LENGTH_IN_MILLISECS = 400;
    private static final int AMR7_BUFFER_SIZE_IN_BYTES       = (32 * AMR7_BUFFER_LENGTH_IN_MILLISECS)/20;
    
    /**
     * Only read after construction; it selects the buffer size and the chunk conversion in
     * prepareAudioChunks.
     */
    private AudioType _audioType;
    private final int _resourceId;    
    private final NMTContext _context;    
    private String _fileName;
    /**
     * Either supplied by the caller or opened lazily in prepareAudioChunks; closed by cleanup.
     */
    private InputStream _inputStream = null;
    /**
     * Only consulted for PCM_16, where it sets the byte order of each 16-bit sample.
     */
    private boolean _littleEndian;
    /**
     * Filled by prepareAudioChunks and drained by getAudioChunk; its size feeds isActive and
     * getChunksAvailable.
     */
    private LinkedBlockingQueue<AudioChunk> _audioChunkQueue;
    /**
     * Set true only in cleanup.
     */
    private boolean _done;
    /**
     * Kept so cleanup can close the resource descriptor along with its stream.
     */
    private NMTAssetFileDescriptor _assetFileDesc;
    /**
     * Created on the first MP3 read and wraps the same stream as _inputStream.
     */
    private Mp3HeaderParser _mp3Parser;
    private final FileManager _fileManager;//can be null
    
    public BurstFileRecorderSource(AudioType audioType, int resourceId, NMTContext context)
    {
        super(audioType, null, null);
        Checker.checkArgForNull("audioType", audioType);
        // isCodecSupported is overridden below to return true, so this check accepts any non-null
        // type.
        Checker.checkArgForCondition("audioType", "a type supported by this player", this.isCodecSupported(audioType));
        Checker.checkArgForNull("NMTContext", context);

        _audioType = audioType;
        _resourceId = resourceId;  
        _context = context;
        _fileName = null;
        _littleEndian = true;
        _audioChunkQueue = new LinkedBlockingQueue<AudioChunk>();
        _done = false;//not done until until audio is completely written
        _fileManager = null;
    }
    
    /**
     * fileName is not checked here; a null name only works if _inputStream is set afterwards, as
     * the stream constructors do.
     */
    public BurstFileRecorderSource(AudioType audioType, String fileName, FileManager fileManager, boolean littleEndian, NMTHandler mainThreadHandler)   
    {
        super(audioType, null, mainThreadHandler);
        Checker.checkArgForNull("audioType", audioType);
        
        _audioType = audioType;
        _fileName = fileName;
        _littleEndian = littleEndian;
        
        // -1 together with a null context keeps prepareAudioChunks out of the resource branch for
        // path- and stream-based sources.
        _resourceId = -1; 
        _context = null;
        
        //can be null
        _fileManager = fileManager;
        _audioChunkQueue = new LinkedBlockingQueue<AudioChunk>();
        _done = false;//not done until until audio is completely written
    }
    
    public BurstFileRecorderSource(AudioType audioType, String fileName, FileManager fileManager, boolean littleEndian)   
    {
        this(audioType, fileName, fileManager, littleEndian, null);
    }

    public BurstFileRecorderSource(AudioType audioType, String fileName, boolean littleEndian)   
    {
        this(audioType, fileName, null, littleEndian);
    }
    
    public BurstFileRecorderSource(AudioType audioType, String fileName)
    {
        this(audioType, fileName, true);
    }    

    public BurstFileRecorderSource(AudioType audioType, InputStream inputStream)
    {
        this(audioType, inputStream, true);
    }    
    
    public BurstFileRecorderSource(AudioType audioType, InputStream inputStream, boolean littleEndian)
    {
        // The cast picks the String overload; a bare null would be ambiguous between the String
        // and InputStream constructors.
        this(audioType, (String)null, littleEndian);
        // Being non-null, this stream makes prepareAudioChunks skip opening a file or resource.
        _inputStream = inputStream;
    }    
    
    @Override
    protected AudioChunk getAudioChunk()
    {
        // Returns null on an empty queue instead of blocking.
        return (_audioChunkQueue.size() > 0 ?  (_audioChunkQueue.remove()) : null);
    }
    
    @Override
    public AudioType getAudioType()
    {
        return _audioType;
    }
    
    @Override
    public boolean isActive()
    {
        //may not be done decoding, but if the queue is not empty, we're past the part where
        //the sink may perceive this source as being finished
        return (!_done || _audioChunkQueue.size() > 0);        
    }
    
    @Override
    public int getChunksAvailable()
    {
        return _audioChunkQueue.size();
    }
    
    /**
     * Runs the whole read on the calling thread and only returns at end of input or on an error.
     */
    private void prepareAudioChunks()
    {
        byte[] buf = null;
        int bufferSizeInBytes = -1;
        // Used only for PCM_16 timestamps; every recognised encoding sets it to 400.
        int bufferLengthInMillisecs = 400;//hard code for now
        // Counts PCM chunks so each one's timestamp is its start offset in milliseconds.
        int    numAudioChunks    = 0;

        if (_inputStream == null)
        {
            try
            {
                if (_fileName != null)
                {
                    boolean isAbsolute = new File(_fileName).isAbsolute();
                    
                    // Relative paths go through the file manager when one was given; absolute
                    // paths, or no manager, use FileInputStream directly.
                    if ((_fileManager != null) && (!isAbsolute))
                    {//if the path is not absolute, use the filemanager
                        _inputStream = _fileManager.openFileForReading(_fileName);
                    }
                    else
                    {
                        _inputStream = new FileInputStream(new File(_fileName));
                    }
                }
                else if (_resourceId != -1 && _context != null)
                {
                    _assetFileDesc = _context.openRawResourceFd(_resourceId);
                    
                    if (_assetFileDesc == null)
                    {
                        // Not caught in this method, so the exception propagates out through
                        // startRecordingInternal.
                        throw new IllegalArgumentException("resourceId must refer to an uncompressed resource");
                    }
                    
                    _inputStream = _assetFileDesc.createInputStream();
                }
                else
                {
                    // Returns before cleanup, so _done keeps its earlier value.
                    Logger.error(this, "prepareAudioChunks() FileInputStream has not been created!!!");
                    return;
                }
            }
            catch (FileNotFoundException e)
            {
                Logger.error(this, "prepareAudioChunks() FileNotFoundException!!!");
                return;
            }
        }
        
        if (_inputStream != null)
        {
            // A PCM_16 rate other than the six listed leaves bufferSizeInBytes at -1, so buf stays
            // null and the first pass of the loop logs an error and ends.
            if (_audioType.encoding == Encoding.PCM_16)
            {
                bufferLengthInMillisecs = PCM_8K_BUFFER_LENGTH_IN_MILLISECS;
                
                if (_audioType.frequency == 8000)
                {
                    bufferSizeInBytes = PCM_8K_BUFFER_SIZE_IN_BYTES;
                }
                else if (_audioType.frequency == 11025)
                {
                    bufferSizeInBytes = PCM_11K_BUFFER_SIZE_IN_BYTES;
                }
                else if (_audioType.frequency == 16000)
                {
                    bufferSizeInBytes = PCM_16K_BUFFER_SIZE_IN_BYTES;
                }
                else if (_audioType.frequency == 22050)
                {
                    bufferSizeInBytes = PCM_22K_BUFFER_SIZE_IN_BYTES;
                }
                else if (_audioType.frequency == 44100)
                {
                    bufferSizeInBytes = PCM_44K_BUFFER_SIZE_IN_BYTES;
                }
                else if (_audioType.frequency == 48000)
                {
                    bufferSizeInBytes = PCM_48K_BUFFER_SIZE_IN_BYTES;
                }
            }
            else if (_audioType.encoding == Encoding.ULAW)
            {
                bufferLengthInMillisecs = ULAW_BUFFER_LENGTH_IN_MILLISECS;
                bufferSizeInBytes = ULAW_BUFFER_SIZE_IN_BYTES;
            }
            else if (_audioType.encoding == Encoding.GSM_FR)
            {
                bufferLengthInMillisecs = GSM_FR_BUFFER_LENGTH_IN_MILLISECS;
                bufferSizeInBytes = GSM_FR_BUFFER_SIZE_IN_BYTES;
            }
            else if (_audioType.encoding == Encoding.AMR0)
            {
                bufferLengthInMillisecs = AMR0_BUFFER_LENGTH_IN_MILLISECS;
                bufferSizeInBytes = AMR0_BUFFER_SIZE_IN_BYTES;
            }
            else if (_audioType.encoding == Encoding.AMR1)
            {
                bufferLengthInMillisecs = AMR1_BUFFER_LENGTH_IN_MILLISECS;
                bufferSizeInBytes = AMR1_BUFFER_SIZE_IN_BYTES;
            }
            else if (_audioType.encoding == Encoding.AMR2)
            {
                bufferLengthInMillisecs = AMR2_BUFFER_LENGTH_IN_MILLISECS;
                bufferSizeInBytes = AMR2_BUFFER_SIZE_IN_BYTES;
            }
            else if (_audioType.encoding == Encoding.AMR3)
            {
                bufferLengthInMillisecs = AMR3_BUFFER_LENGTH_IN_MILLISECS;
                bufferSizeInBytes = AMR3_BUFFER_SIZE_IN_BYTES;
            }
            else if (_audioType.encoding == Encoding.AMR4)
            {
                bufferLengthInMillisecs = AMR4_BUFFER_LENGTH_IN_MILLISECS;
                bufferSizeInBytes = AMR4_BUFFER_SIZE_IN_BYTES;
            }
            else if (_audioType.encoding == Encoding.AMR5)
            {
                bufferLengthInMillisecs = AMR5_BUFFER_LENGTH_IN_MILLISECS;
                bufferSizeInBytes = AMR5_BUFFER_SIZE_IN_BYTES;
            }
            else if (_audioType.encoding == Encoding.AMR6)
            {
                bufferLengthInMillisecs = AMR6_BUFFER_LENGTH_IN_MILLISECS;
                bufferSizeInBytes = AMR6_BUFFER_SIZE_IN_BYTES;
            }
            else if (_audioType.encoding == Encoding.AMR7)
            {
                bufferLengthInMillisecs = AMR7_BUFFER_LENGTH_IN_MILLISECS;
                bufferSizeInBytes = AMR7_BUFFER_SIZE_IN_BYTES;
            }
            else if (_audioType.encoding == Encoding.MP3_128KBPS)
            {
                //buffer size cannot be determined here, read header at start of first chunk and allocate buffer
                if (_mp3Parser == null)
                {
                    _mp3Parser = new Mp3HeaderParser(_inputStream);
                    //strip off the id3 tag if there is one, if not, the mp3 input stream stays where it is
                    _mp3Parser.stripID3v2Tag();
                }

                // Only the first frame size is used here to preallocate buf; the loop asks again
                // before each read.
                bufferSizeInBytes = _mp3Parser.getNextBufferSize();
            }

            // Speex and Opus arrive with -1 and get a buffer per frame inside the loop.
            if (bufferSizeInBytes > 0)
            {
                buf = new byte[bufferSizeInBytes];
            }
           // loop until end of file or an error occurs
           boolean allDone = false;
           int speexBufferLen;
           while (!allDone)
           {        
               speexBufferLen = 0;
           
              int encodedBytes = 0;
              // fetch segment size from stream
              if (_audioType.encoding == Encoding.SPEEX || _audioType.encoding == Encoding.OPUS)
              {
                   // The segment size is stored as a variable-length integer:
                   // 7 bits per byte, the high bit is set on every byte but the last.
                   byte[] nextByte = new byte[1];
                   // Example: prefix bytes 0x81 then 0x05 give (0 << 7) | 1 = 1 with the high bit
                   // set, then (1 << 7) | 5 = 133 with the high bit clear, so the frame is 133
                   // bytes.
                   do
                   {
                      //read the next part of the frame header - one byte.
                      try
                      {
                          encodedBytes = _inputStream.read(nextByte);//read one byte
                       } 
                      catch (IOException ioe)
                      {
                        Logger.error(this, "prepareAudioChunks() reading header _fis.read() threw " + ioe + "!!!");
                        encodedBytes = 0;
                      }

                      // End of stream (-1) and the IOException case (forced to 0) both fail this
                      // test, so a stream ending between frames finishes here through cleanup.
                      if (encodedBytes == nextByte.length)
                      { // append the next 7 bits to the frame size
                          speexBufferLen = (speexBufferLen << 7) | (nextByte[0] & 0x7f);
                      }
                      else
                      { // Error - end of file reached before reading complete frame header.
                          // Finish.
                         Logger.debug(this, "allDone 1");
                         cleanup();
                         return;
                      }
                     } while ((nextByte[0] & 0x80) != 0x00);

                   // A single 0x00 prefix byte yields 0 and lands in the error branch.
                   if (speexBufferLen > 0)
                   {
                       // A fresh array sized exactly to the prefix is made for each frame.
                       buf = new byte[speexBufferLen];
                   }
                   else
                   { // Error - Speex frame size 0 or less.
                       // Finish.
                      Logger.error(this, "prepareAudioChunks() Read file length error: speexBufferLen =" + speexBufferLen);
                      cleanup();
                      return;
                   }
                }

               int bytesRead;
               
               if (_audioType.encoding == Encoding.MP3_128KBPS)
               {
                   // Asked on every pass because MP3 frames can differ in length; buf is
                   // reallocated only when the size changes.
                   int bufferSize = _mp3Parser.getNextBufferSize();
                    
                   if (bufferSize > 0)
                   {
                       if (buf.length != bufferSize)
                       {
                           buf = new byte[bufferSize];
                       }
                       
                       bytesRead = _mp3Parser.fillBuffer(buf);
                   }
                   else
                   {
                       // A non-positive frame size is treated as end of stream.
                       bytesRead = -1;
                   }
               }
               else if (buf == null)
               {
                   Logger.error(this, "prepareAudioChunks() no buffer size for this audio type!!!");
                   bytesRead = -1;
               }
               else
               {
                   try
                   {
                       // A short read is accepted; the chunk below is built from bytesRead bytes
                       // only.
                       bytesRead = _inputStream.read(buf, 0, buf.length);
                   }
                   catch (IOException ioe)
                   {
                       Logger.error(this,"prepareAudioChunks() _fis.read() threw " + ioe + "!!!");
                       // An IOException is treated as end of stream, so the read ends through
                       // cleanup.
                       bytesRead = -1;
                   }
               }
               
               // Only -1 ends the loop; a read of 0 bytes queues nothing and the loop reads again.
               if (bytesRead == -1)
               {
                  allDone = true;
               }
               else
               {
                   if (bytesRead != buf.length)
                   {
                     // this isn't a problem.
                   }
               }

               if (bytesRead > 0)
               {
                  AudioChunk audioChunk = null;
                  if (_audioType.encoding == Encoding.PCM_16)
                   {
                     // An odd trailing byte is dropped: 7 bytes give 3 samples, and the bound
                     // bytesRead - 1 keeps buf[i+1] within the bytes read.
                     short[] shorts = new short[bytesRead / 2];
                       
                     for (int i = 0; i < bytesRead - 1; i += 2)
                       {
                         if (_littleEndian)
                         {
                             // Little-endian: bytes 0x34, 0x12 give 0x1234; the 0xff masks stop
                             // sign extension, so 0xFF, 0xFF give 0xFFFF, cast to -1.
                             shorts[i/2] = (short) ((buf[i+1] << 8 & 0xff00) | (buf[i] & 0xff));
                         }
                         else
                          {
                             shorts[i/2] = (short) ((buf[i] << 8 & 0xff00) | (buf[i+1] & 0xff));
                          }
                      }

                     // Timestamps run 0, 400, 800 ms and so on, since the counter is incremented
                     // after use.
                     audioChunk = new AudioChunk(_audioType, shorts, (bufferLengthInMillisecs * numAudioChunks++));
                  }
                  else
                  {
                      // A copy is needed because buf is reused by the next read for the fixed-size
                      // encodings.
                      byte[] bufCopy = new byte[bytesRead];
                      System.arraycopy(buf, 0, bufCopy, 0, bytesRead);

                      audioChunk = new AudioChunk(_audioType, bufCopy, 100);
                  }
                  _audioChunkQueue.add(audioChunk);
              }
              
              if (allDone)
              {
                  // cleanup runs once, and the loop exits because allDone is now true.
                  cleanup();
              }
              
            }
        }
    }
    
    /**
     * Reached at end of stream and on Speex or Opus header errors; a close failure is ignored so
     * _done is still set.
     */
    private void cleanup()
    {
        if (_inputStream != null)
        {
            try 
            {
                _inputStream.close();
            } catch (IOException e) {}
        }
        
        if (_assetFileDesc != null)
        {
            _assetFileDesc.close();//close everything here too.
        }
        
        _done = true;
    }
    
    @Override
    protected boolean isCodecSupported(AudioType audioType)
    {
        // Any type is accepted, including ones prepareAudioChunks has no buffer size for; those
        // end with a logged error and no chunks.
        return true;
    }

    /**
     * The audioType argument is not used; _audioType from construction decides the decoding.
     * Returns true even when nothing could be read.
     */
    @Override
    protected boolean startRecordingInternal(AudioType audioType)
    {
        //pretend we opened the sound file and started reading:
        this.handleStarted();
        //read and decode the whole sound:
        this.prepareAudioChunks();

        //now that all has been read, signal that we're done:
        this.handleNewAudio(null);
        // Called only after the queue is complete and the null new-audio signal has been sent.
        this.handleSourceClosed();
        return true;
    }

    /**
     * Does nothing; reading has already finished by the time startRecordingInternal returns.
     */
    @Override
    protected void stopRecordingInternal()
    {
        
    }

    @Override
    protected void onSinkConnected(AudioSink<AudioChunk> sink)
    {
        super.onSinkConnected(sink);
        
        // A sink attached after the chunks are queued is told about them at once instead of
        // waiting for a signal that has already been sent.
        if (!this.isEmpty())
        {//if not done and no audiochunks are available, queue will be unblocked by audio chunk generator.
            sink.chunksAvailable(this);          
        }
    }
}
