// Stand-in for AndroidMp3Recorder's DataEncodeThread (com.czt.mp3recorder): a HandlerThread that encodes the PCM it
// is given to MP3 (LameUtil, over jump3r) and writes it to the file. sendStopMessage() encodes what is queued,
// flushes, closes the file and quits.
package com.czt.mp3recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataEncodeThread extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {
    private final FileOutputStream os;
    private Handler handler;
    private boolean stopped;

    /**
     * bufferSize is ignored in this stub, as encode sizes its own output; the library uses it to
     * size its MP3 buffer.
     */
    public DataEncodeThread(File file, int bufferSize) throws FileNotFoundException {
        super("DataEncodeThread");
        this.os = new FileOutputStream(file);
    }

    public synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getLooper());
        }
        return handler;
    }

    public void addTask(short[] data, int size) {
        final short[] copy = new short[size];
        System.arraycopy(data, 0, copy, 0, size);
        synchronized (this) {
            if (stopped) {
                return;
            }
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    write(LameUtil.encode(copy, copy.length));
                }
            });
        }
    }

    public void sendStopMessage() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    write(LameUtil.flush());
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                    LameUtil.close();
                    quit();
                }
            });
        }
    }

    private void write(byte[] mp3) {
        if (mp3.length > 0) {
            try {
                os.write(mp3);
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    /**
     * Empty in this stub, whereas the library's thread encodes its queued data on each periodic
     * notification. Here addTask posts the encoding itself.
     */
    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
    }
}
