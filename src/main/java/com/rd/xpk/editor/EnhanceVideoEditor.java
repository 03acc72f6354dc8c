/*
 * Wraps a native video editing engine: it keeps the ordered media-object list, works out the
 * output frame size from the sources' aspect ratios, and forwards playback, snapshot and save
 * commands to native methods. The native side calls back through postEventFromNative, which
 * answers bitmap-decode, image-bounds and probe requests at once on the calling thread and posts
 * every other event to an EventHandler that dispatchMessage routes to the registered listeners. A
 * save runs through startSave: it sizes the output, passes the save parameters to native code,
 * holds a wake lock (or a screen-off receiver that cancels the save), then starts native_save.
 * dispatchMessage then polls the progress every 100 ms until the save-end event arrives. The
 * native library is loaded in the static block and native_setup runs in the constructor, so
 * release() must be the last call on an instance.
 */
package com.rd.xpk.editor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.SparseArray;

import com.rd.xpk.editor.modal.AspectSource;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.MediaObjectGroup;
import com.rd.xpk.editor.modal.OutputRectTarget;
import com.rd.xpk.editor.modal.ProbeConfig;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoInfo2;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualMediaObject;
import com.rd.xpk.editor.utils.EditorLog;
import com.rd.xpk.editor.utils.EditorUtils;
import com.rd.xpk.editor.utils.NativeLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every playback and save call here is a thin pass-through to a native method; the Java side owns
 * the media list, the output size and the listener fan-out.
 */
public final class EnhanceVideoEditor implements VideoEditorCore {
    /**
     * Public codes for the host app: the 20x values arrive as the what argument of OnInfoListener,
     * and the RESULT_ values are returned by save calls or delivered through onSavePost.
     */
    public static final int MEDIA_INFO_GET_VIDEO_HIGHTLIGHTS = 201;
    public static final int MEDIA_INFO_RESTART_WHILE_AUTO_REPEAT = 202;
    public static final int RESULT_CORE_ERROR_DECODE_AUDIO = -267;
    public static final int RESULT_CORE_ERROR_DECODE_VIDEO = -266;
    public static final int RESULT_CORE_ERROR_ENCODE_AUDIO = -265;
    public static final int RESULT_CORE_ERROR_ENCODE_VIDEO = -264;
    public static final int RESULT_CORE_ERROR_LOAD_IMAGE = -274;
    public static final int RESULT_CORE_ERROR_LOAD_VIDEO = -275;
    public static final int RESULT_CORE_ERROR_LOW_DISK = -281;
    public static final int RESULT_CORE_ERROR_OPEN_AUDIO_DECODER = -263;
    public static final int RESULT_CORE_ERROR_OPEN_AUDIO_ENCODER = -261;
    public static final int RESULT_CORE_ERROR_OPEN_VIDEO_DECODER = -262;
    public static final int RESULT_CORE_ERROR_OPEN_VIDEO_ENCODER = -260;
    public static final int RESULT_CORE_ERROR_UNKNOWN = -257;
    public static final int RESULT_CORE_API_CALL_FAILED = -7;
    public static final int RESULT_INVALID_PARAM = -4;
    public static final int RESULT_SAVE_CANCEL = -8;
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_SUCCESS_AND_ALL_KEY_FRAMES = 2;
    /**
     * Event types sent by native code; dispatchMessage matches msg.what against these.
     */
    private static final int MEDIA_NOP = 0;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final String TAG = "EnhanceVideoEditor";
    /**
     * Sub-codes carried in arg1 of a MEDIA_INFO message; the range 101..103 is what
     * dispatchMessage treats as save progress.
     */
    static final int MEDIA_INFO_SAVE_START = 101;
    static final int MEDIA_INFO_SAVE_END = 102;
    static final int MEDIA_INFO_SAVING = 103;
    /**
     * Event types 300 and 301 are not queued: postEventFromNative answers them synchronously with
     * a Bitmap or a Rect.
     */
    private static final int MEDIA_TIMED_BITMAP = 300;
    private static final int MEDIA_IMAGE_LOAD_BOUNDS = 301;
    private static final int MEDIA_INFO_PROBE = 400;
    /**
     * Passed as the max argument of onSaving, so the progress value is read against a scale of
     * 1000.
     */
    private static final int PROGRESS_WEIGHT = 1000;
    /**
     * Delay between progress polls while a save runs.
     */
    private static final long SAVING_MESSAGE_DELAY = 100L;

    static {
        // Runs once per class load, before native_setup or any static native probe can be called.
        NativeLoader.loadLibrary();
    }

    /**
     * Created lazily by ensureDecodeObjects and reused across decode calls, which is why the
     * methods that touch them are synchronized.
     */
    private BitmapFactory.Options decodeOptions;
    private android.graphics.Rect decodeRect;
    private android.graphics.Rect sampleRect;
    private PowerManager.WakeLock wakeLock;
    private Context context;
    private EventHandler eventHandler;
    private long m_lNativeContext;
    private int outputWidth = 640;
    private int outputHeight = 360;
    /**
     * The most recent decoded bitmap; it is recycled at the start of the next decodeScaledBitmap
     * and in release(), so a caller must not keep using a returned bitmap after the next decode.
     */
    private Bitmap previewBitmap;
    private MediaObjectList mediaObjectList;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    private OnPreparedListener preparedListener;
    private OnInfoListener infoListener;
    private OnVideoSizeChangedListener sizeChangedListener;
    private OnSaveListener saveListener;
    /**
     * Ratio returned by the last updateOutputSize; it is passed to native_setSaveParam.
     */
    private double aspectRatio;
    /**
     * Set once the native snapshot mode has been entered; getSnapshot enters it lazily and
     * resetSnapshot clears it.
     */
    private boolean snapshotReady = false;
    /**
     * Longest output edge used by updateOutputSize; setMaximumWH keeps it at 112 or more.
     */
    private int maximumWH = 640;
    /**
     * Registered only when the wake lock cannot be acquired, so that turning the screen off
     * cancels the running save.
     */
    private BroadcastReceiver screenOffReceiver = null;
    private int audioNsLevel = -1; // -1 until a level is set
    private boolean snapshotExMode;
    /**
     * Reused by probeMediaConfig for every native probe request, so the results of successive
     * probes overwrite each other.
     */
    private VideoInfo2 probeInfo = new VideoInfo2();

    /**
     * A null context is rejected at once because asset access, the wake lock and receiver
     * registration all go through it.
     */
    public EnhanceVideoEditor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        this.context = context;
        this.mediaObjectList = new MediaObjectList();
        initEventHandler();
    }

    /**
     * Rounds x up to a multiple of align, which must be a power of two: alignTo(16, 360) masks 375
     * with ~15 and gives 368, while alignTo(2, 360) stays 360.
     */
    private static int alignTo(int align, int x) {
        return align - 1 + x & (align - 1 ^ 0xFFFFFFFF);
    }

    /**
     * Reads the duration in milliseconds with MediaMetadataRetriever, filling videoInfo when
     * given, and returns -1 if any metadata is missing or unparsable. It is static synchronized,
     * so all probes in the process run one at a time.
     */
    private synchronized static int probeVideo(String file, VideoInfo2 videoInfo) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int result;
        try {

            retriever.setDataSource(file);

            if (videoInfo != null) {
                if (Build.VERSION.SDK_INT >= 17) {
                    videoInfo.setVideoRotate(Integer.parseInt(retriever.extractMetadata(24))); // 视频的旋转
                }
                // For a rotation of 90 or 270 the stored width and height are swapped, so
                // videoInfo holds the size as displayed; a 1920x1080 clip rotated 90 degrees is
                // recorded as 1080x1920.
                final boolean isRotate = videoInfo.getVideoRotate() % 180 != 0;
                final int width = Integer.parseInt(retriever.extractMetadata(isRotate ?
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                final int height = Integer.parseInt(retriever.extractMetadata(isRotate ?
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                videoInfo.setHasAudio("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)));
                videoInfo.setVideoSize(width, height);
            }
            // The return inside try still runs the finally block, so the retriever is released on
            // both the success path and the error path.
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            // Any failure, including a NumberFormatException from a null metadata value, becomes
            // -1, which getMediaInfo takes as the signal to fall back to the native probe.
            result = -1;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * Events are delivered on the looper of the constructing thread if it has one, and otherwise
     * on the main looper.
     */
    private void initEventHandler() {
        Looper looper;

        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }

        // The native side keeps only a weak reference, so postEventFromNative can see a collected
        // editor and then drops the event.
        native_setup(new WeakReference<>(this), context.getAssets());
    }

    /**
     * Free space in megabytes on the volume that will hold path. It uses the path itself if it is
     * an existing directory, otherwise its parent, and falls back to external storage when that
     * parent does not exist either.
     */
    private double getAvailableStorageMb(String path) {
        File file = new File(path);

        if (!file.exists() || file.isFile()) {
            file = file.getParentFile();
        }
        if (!file.exists()) {
            file = Environment.getExternalStorageDirectory();
        }
        android.os.StatFs statFs = new StatFs(file.getAbsolutePath());

        long blockSize = 0;
        long availableBlocks = 0;

        if (EditorUtils.hasJellyBeanMR2()) {
            blockSize = statFs.getBlockSizeLong();
        } else {
            blockSize = statFs.getBlockSize();
        }
        if (EditorUtils.hasJellyBeanMR2()) {
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            availableBlocks = statFs.getAvailableBlocks();
        }

        // Four blocks are held back from the count: 1000 free blocks of 4096 bytes give 996 * 4096
        // / 1048576, about 3.89 MB.
        return (double) (availableBlocks - 4) * blockSize / 1024.0 / 1024.0;
    }

    /**
     * Overload that always passes isCenter as true.
     */
    private int startSave(final String tempPath, VideoInfo2 videoInfo, ProbeConfig mediaConfig,
                          OnSaveListener listener, float aspectRatio, SaveMode mode, final String customeTempPath) {
        return startSave(tempPath, videoInfo, mediaConfig, listener, aspectRatio, true, mode,
                customeTempPath);
    }

    /**
     * Returns the native_setSaveParam result when it is zero or negative; otherwise it returns the
     * result of native_save, whose progress and end are then reported through saveListener.
     */
    private int startSave(final String tempPath, VideoInfo2 videoInfo, ProbeConfig probeConfig,
                          OnSaveListener listener, float aspectRatio, boolean isCenter, SaveMode mode, final String customTempPath) {
        int result = RESULT_SUCCESS;
        if (videoInfo == null) {
            videoInfo = new VideoInfo2();
        }
        // This must run before updateOutputSize, which reads getMaximumWH; the longest input edge
        // becomes the output edge, and values under 112 are raised to 112.
        setMaximumWH(Math.max(videoInfo.getVideoWidth(),
                videoInfo.getVideoHeight()));
        // Aspect keeping for a square output is requested only when the input is not square and
        // isCenter is set.
        boolean isKeepAspect = videoInfo.getVideoWidth() != videoInfo
                .getVideoHeight()
                && isCenter;
        // An aspectRatio of -1 means the ratio is taken from the input size in videoInfo; any
        // other value is passed to getMediaObjectOutSize as the default ratio.
        updateOutputSize(
                aspectRatio == -1 ? videoInfo.getVideoWidth()
                        / (float) videoInfo.getVideoHeight()
                        : aspectRatio, videoInfo.HWEncoderEnabled(),
                isKeepAspect);
        // The caller's videoInfo is overwritten with the computed output size, because that is the
        // size native_setSaveParam reads from its configuration.
        videoInfo.setVideoSize(outputWidth, outputHeight);

        final int[] probeConfiguration = probeConfig != null ? probeConfig
                .getConfiguration() : null;
        if (mode == SaveMode.SAVE_MODE_REVERSE) {

            videoInfo.calcMaxInputBufferSize(1200000);
        }
        // The SaveMode ordinal is the mode code native code receives, so the order of the enum
        // constants must not change.
        if ((result = native_setSaveParam(videoInfo.getConfiguration(),
                probeConfiguration, this.aspectRatio, mode.ordinal())) > 0) {
            this.saveListener = listener;
            PowerManager pm = (PowerManager) getContext().getSystemService(
                    Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "VideoEditorSave");
            // If acquiring the lock throws, the lock is dropped and a screen-off receiver is used
            // instead; dispatchMessage undoes whichever of the two was used when the save ends.
            try {
                wakeLock.acquire();
            } catch (Exception e) {
                wakeLock = null;
                if (screenOffReceiver == null) {
                    screenOffReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            cancelSave();
                        }
                    };
                }
                getContext().registerReceiver(screenOffReceiver,
                        new IntentFilter(Intent.ACTION_SCREEN_OFF));
            }
            // The free-space figure for the target volume goes to native_save, which owns the
            // disk-space check during the save.
            result = native_save(tempPath, customTempPath,
                    getAvailableStorageMb(tempPath));

        }
        return result;
    }

    /**
     * Two-pass decode: a bounds-only pass fills outWidth and outHeight, a sample size is chosen
     * for the target, and the second pass decodes the real bitmap into previewBitmap. It returns
     * null if either pass fails.
     */
    private synchronized Bitmap decodeScaledBitmap(int width, int height, String pathName) {
        // The previous preview bitmap is recycled before decoding, which invalidates any bitmap
        // handed out by an earlier call.
        recycleBitmap();

        ensureDecodeObjects();

        Bitmap bitmap = null;
        int targetWidth = width;
        int targetHeight = height;
        // A zero or negative requested size falls back to the current output size.
        if (width <= 0 || height <= 0) {
            targetWidth = this.outputWidth;
            targetHeight = this.outputHeight;
        }
        // The sample size is cleared so the bounds pass reports the full image dimensions.
        this.decodeOptions.inSampleSize = 0;
        if (this.decodeBitmap(pathName, true)) {
            int inSampleSize = EditorUtils.calculateInSampleSize(this.decodeOptions, targetWidth, targetHeight);
            this.decodeOptions.inJustDecodeBounds = false;
            this.decodeOptions.inSampleSize = inSampleSize;
            if (this.decodeBitmap(pathName, false)) {
                bitmap = this.previewBitmap;
            }
        }
        return bitmap;
    }

    /**
     * Returns the shared sampleRect, or null if the stream cannot be read or has no size; the same
     * Rect instance is refilled on the next call, so callers must copy it before calling again.
     */
    private synchronized Rect loadImageBounds(String path, int maxWidth, int maxHeight) {
        Rect rect = null;
        InputStream stream = null;
        try {
            ensureDecodeObjects();
            stream = openInputStream(getContext(), path);

            // inJustDecodeBounds stays true after this method; decodeBitmap sets the flag
            // explicitly on every call, so that later decodes are not affected.
            this.decodeOptions.inSampleSize = 0;
            this.decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, decodeOptions);
            if (decodeOptions.outWidth > 0 && decodeOptions.outHeight > 0) {
                int targetWidth = maxWidth;
                int targetHeight = maxHeight;
                if (maxWidth <= 0 || maxHeight <= 0) {
                    targetWidth = this.outputWidth;
                    targetHeight = this.outputHeight;
                }
                int inSampleSize = EditorUtils.calculateInSampleSize(this.decodeOptions, targetWidth, targetHeight);
                // If the helper chose a sample size of 4 for a 4000x3000 image, these become 1000
                // and 750.
                int scaledWidth = this.decodeOptions.outWidth / inSampleSize;
                int scaledHeight = this.decodeOptions.outHeight / inSampleSize;
                // left/top hold the scaled size, right/bottom the original size
                this.sampleRect.set(scaledWidth, scaledHeight, this.decodeOptions.outWidth, this.decodeOptions.outHeight);
                rect = this.sampleRect;
            }

        } catch (Exception exception) {
            EditorLog.e(TAG, "loadImageBounds unable to decode stream: " + exception);


        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException localIOException2) {
                }
            }
        }
        return rect;

    }

    private static InputStream openInputStream(Context context, String stringPath)
            throws IOException, FileNotFoundException {
        InputStream inputStream = null;
        if ((stringPath.startsWith("asset://")) && (context != null)) {
            String assetPath;
            if (stringPath.startsWith("asset:///")) {
                assetPath = stringPath.replace("asset:///", "");
            } else {
                assetPath = stringPath.replace("asset://", "");
            }
            inputStream = context.getAssets().open(assetPath);
        } else {
            inputStream = new FileInputStream(stringPath);
        }
        return inputStream;
    }

    /**
     * Recomputes outputWidth, outputHeight and this.aspectRatio from the current media list, then
     * pushes the new rectangle to every object that implements OutputRectTarget, so the objects
     * stay in step with the frame size.
     */
    private void updateOutputSize(float aspectRatio, boolean isHWencode,
                                  boolean isKeepAspect) {
        OutputSize outputSize = new OutputSize(0, 0);
        this.aspectRatio = getMediaObjectOutSize(mediaObjectList, aspectRatio,
                getMaximumWH(), outputSize, isHWencode, isKeepAspect);

        outputWidth = outputSize.width;
        outputHeight = outputSize.height;
        for (int i = 0; i < mediaObjectList.size(); i++) {
            if (mediaObjectList.get(i) instanceof OutputRectTarget) {
                ((OutputRectTarget) mediaObjectList.get(i))
                        .applyOutputRectangle(outputWidth, outputHeight, this);
            }
        }

    }

    /**
     * Runs on the EventHandler looper and fans native events out to the listeners; any listener
     * that is null is skipped.
     */
    private void dispatchMessage(Message msg) {
        Handler handler = msg.getTarget();

        switch (msg.what) {

            case MEDIA_NOP:
                return;

            case MEDIA_PREPARED: {
                if (preparedListener != null) {
                    preparedListener.onPrepared(this);
                }
                return;
            }
            case MEDIA_PLAYBACK_COMPLETE: {
                if (completionListener != null) {
                    completionListener.onCompletion(this);
                }
                return;
            }

            case MEDIA_SET_VIDEO_SIZE: {
                if (sizeChangedListener != null) {
                    sizeChangedListener.onVideoSizeChanged(this, msg.arg1,
                            msg.arg2);
                }
                return;
            }

            case MEDIA_ERROR:

                EditorLog.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                if (errorListener != null) {
                    errorListener.onError(this, msg.arg1, msg.arg2);
                }

                return;

            // MEDIA_INFO doubles as the save-progress channel: arg1 values from 101 to 103 are
            // save events, and any other arg1 goes to the info listener.
            case MEDIA_INFO:
                if (msg.arg1 >= MEDIA_INFO_SAVE_START
                        && msg.arg1 <= MEDIA_INFO_SAVING) {
                    // The save-end event releases the wake lock, or removes the screen-off
                    // receiver when startSave had to fall back to it; this happens even when no
                    // save listener is set.
                    if (msg.arg1 == MEDIA_INFO_SAVE_END) {
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        } else {
                            unregisterScreenOffReceiver();
                        }
                    }
                    if (saveListener == null) {
                        return;
                    }
                    // Save-start and each progress tick fall through to the repost below, which
                    // keeps the 100 ms polling going; only save-end returns early and breaks the
                    // loop.
                    switch (msg.arg1) {
                        case MEDIA_INFO_SAVE_START:
                            saveListener.onSaveStart(this);
                            break;
                        case MEDIA_INFO_SAVING:
                            // Progress is read from native code at poll time rather than from the
                            // message, and it is reported against PROGRESS_WEIGHT.
                            saveListener.onSaving(this,
                                    native_getSavingProgress(),
                                    PROGRESS_WEIGHT);
                            break;
                        case MEDIA_INFO_SAVE_END:
                            saveListener.onSavePost(this, msg.arg2);
                            // Removing every queued MEDIA_INFO message stops the pending poll, and
                            // it also drops any other info message still in the queue.
                            handler.removeMessages(MEDIA_INFO);
                            return;
                    }
                    // poll the saving progress until the save ends
                    handler.sendMessageDelayed(handler.obtainMessage(
                            MEDIA_INFO, MEDIA_INFO_SAVING, 0),
                            SAVING_MESSAGE_DELAY);
                    return;
                }
                if (infoListener != null) {
                    infoListener.onInfo(this, msg.arg1, msg.arg2, msg.obj);
                }

                return;


            default:
                EditorLog.e(TAG, "Unknown message type " + msg.what);
                return;
        }

    }

    /**
     * Folds one source into the running state. The first source sets the reference ratio; if a
     * later source is square, or its orientation differs from the reference, the ratio becomes 1
     * and false stops the scan.
     */
    private static boolean updateSortState(AspectSource aspectSource, SortState sortState, float defaultAspectRatio) {
        ++sortState.count;
        // A ratio of 0 means no reference yet, so a source that reports 0 leaves the next source
        // to become the reference.
        if (sortState.firstRatio == 0.0F) {
            sortState.firstRatio = aspectSource.getDisAspectRatio(defaultAspectRatio);
        } else {
            if (sortState.firstRatio == 1.0F || aspectSource.getDisAspectRatio(defaultAspectRatio) == 1.0F
                    || (sortState.firstRatio > 1.0F && aspectSource.getDisAspectRatio(defaultAspectRatio) < 1.0F)
                    || (sortState.firstRatio < 1.0F && aspectSource.getDisAspectRatio(defaultAspectRatio) > 1.0F)) {
                // orientations differ: fall back to a square output
                sortState.firstRatio = 1.0F;
                sortState.aspectMatched = false;
                return false;
            }
            // Only the latest comparison is kept: for sources of 16:9, 4:3 and 16:9, aspectMatched
            // ends true because the last one matches the first.
            sortState.aspectMatched = sortState.firstRatio == aspectSource.getDisAspectRatio(defaultAspectRatio);
        }
        return true;
    }

    /**
     * Decodes using the shared options and stores the result in previewBitmap. A bounds-only pass
     * counts as success even though it produces no bitmap; a full pass succeeds only when a bitmap
     * is returned.
     */
    private boolean decodeBitmap(String pathName, boolean justBounds) {
        boolean ret = true;
        InputStream stream = null;
        try {
            stream = openInputStream(context, pathName);
            decodeOptions.inJustDecodeBounds = justBounds;
            // decodeRect is passed as the padding output argument of decodeStream, so it receives
            // the image padding rather than limiting the decode.
            previewBitmap = BitmapFactory.decodeStream(stream, decodeRect,
                    decodeOptions);
            if (justBounds) {
                return ret;
            }
            return previewBitmap != null;
        } catch (IOException exception) {
            EditorLog.e(TAG, "decodeBitmap while unable to decode stream: "
                    + exception);
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException localIOException2) {
                }
            }
        }

    }

    /**
     * @return May return an object of subclass.
     */
    public static List<MediaObject> createDataSources() {
        // Returns the id-indexed list type, so that sortDataSources can sort the result by sort
        // weight.
        return new MediaObjectList();
    }

    public static MediaObject createMediaObject(Context context, String pathName) {
        return createMediaObject(context, pathName, false);

    }

    /**
     * @param context
     * @param pathName
     * @return return an object of subclass, or null on error
     */
    public static MediaObject createMediaObject(Context context,
                                                String pathName, boolean isMute) {
        // Returns null for an empty path, a MIME type that contains none of video, audio or image,
        // or an image whose bounds cannot be read.
        MediaObject mediaObject = null;
        if (!TextUtils.isEmpty(pathName)) {
            String mimeType = EditorUtils.getMimeType(pathName);
            if (mimeType.contains("video")) {
                VideoInfo2 videoInfo = new VideoInfo2();
                int duration = EnhanceVideoEditor.getMediaInfo(pathName, videoInfo, null);
                // When isMute is set and the video has an audio track, the result is an
                // AudioObject built from the same path and duration.
                if (isMute && videoInfo.hasAudio()) {
                    mediaObject = new AudioObject(pathName,
                            duration);
                } else {
                    mediaObject = new VideoObject(pathName,
                            duration,
                            videoInfo.getVideoWidth(),
                            videoInfo.getVideoHeight(),
                            videoInfo.hasAudio());
                }
            } else if (mimeType.contains("audio")) {
                // Audio files are probed without a VideoInfo2, so probeVideo skips the size and
                // rotation reads and only parses the duration.
                int duration = EnhanceVideoEditor.getMediaInfo(pathName, null, null);
                mediaObject = new AudioObject(pathName,
                        duration);
            } else if (mimeType.contains("image")) {
                // Images are read for size only, with no pixel data decoded; their duration is
                // given as 0.
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inJustDecodeBounds = true;
                InputStream stream = null;
                try {
                    stream = openInputStream(context, pathName);
                    BitmapFactory.decodeStream(stream, null, decodeOptions);
                } catch (IOException exception) {
                    exception.printStackTrace();

                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException localIOException2) {
                        }
                    }
                }

                if (decodeOptions.outWidth > 0
                        && decodeOptions.outHeight > 0) {
                    mediaObject = new ImageObject(pathName, 0,
                            decodeOptions.outWidth, decodeOptions.outHeight);
                    // Only JPEGs are checked for EXIF orientation; the three rotation tags map to
                    // degrees, and every other value, flips included, gives an angle of 0.
                    if (mimeType.contains("jpeg")) {
                        try {
                            ExifInterface exIf = new ExifInterface(pathName);
                            int orientation = exIf.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED);
                            int rotateDegree = 0;
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                rotateDegree = 90;
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                rotateDegree = 180;
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                rotateDegree = 270;
                            }
                            ((ImageObject) mediaObject).setAngle(rotateDegree);
                        } catch (IOException e) {

                        }
                    }
                }
            }

        }
        return mediaObject;

    }

    /**
     * @param pathName
     * @return return an object of subclass,
     * @see EnhanceVideoEditor#createMediaObject(Context, String)
     */
    public static MediaObject createMediaObject(String pathName) {
        return createMediaObject(null, pathName);
    }

    private synchronized void recycleBitmap() {
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

    /**
     * @param file
     * @param videoInfo
     * @param probeConfig
     * @return Duration
     */

    public static int getMediaInfo(String file, VideoInfo2 videoInfo, ProbeConfig probeConfig) {
        // Tries MediaMetadataRetriever first and the native probe only if that fails.
        return getMediaInfo(file, videoInfo, probeConfig, false);
    }

    /**
     * Reads the duration and stream info of a media file. Unless
     * isFirstGetMediaInfo is set, {@link MediaMetadataRetriever} is tried
     * before the native probe.
     *
     * @param sourceFile
     * @param videoInfo
     * @param probeConfig
     * @param isFirstGetMediaInfo
     * @return Duration
     */

    public static int getMediaInfo(String sourceFile, VideoInfo2 videoInfo,
                                   ProbeConfig probeConfig, boolean isFirstGetMediaInfo) {
        return getMediaInfo(sourceFile, videoInfo, probeConfig, null,
                isFirstGetMediaInfo);
    }

    /**
     * Returns the duration, or 0 if either probe throws or the native library is missing. A result
     * of -1 can still come back when the native probe itself reports failure.
     */
    public static int getMediaInfo(String sourceFile, VideoInfo2 videoInfo,
                                   ProbeConfig probeConfig, String[] typeArray, boolean isFirstGetMediaInfo) {
        int duration = -1;
        try {
            if (!isFirstGetMediaInfo) {
                duration = probeVideo(sourceFile, videoInfo);
            }
            // Native probing needs non-null configuration objects, so local instances are created
            // when the caller passed null, and their results are then discarded.
            if (duration == -1) {
                if (videoInfo == null) {
                    videoInfo = new VideoInfo2();
                }
                if (probeConfig == null) {
                    probeConfig = new ProbeConfig();
                }
                // The probe config is marked invalid before the native call, so isValid()
                // afterwards tells whether the native probe found an audio stream; that drives
                // hasAudio.
                probeConfig.setInvalidConfig();

                duration = native_getMediaInfo(sourceFile,
                        videoInfo.getConfiguration(),
                        probeConfig.getConfiguration(), typeArray);

                videoInfo.setHasAudio(probeConfig.isValid());
            }
            // The buffer-size figure is derived on both the retriever path and the native path, so
            // callers get it whichever probe succeeded.
            if (videoInfo != null) {
                videoInfo.calcMaxInputBufferSize(1200000);
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            duration = 0;
        }

        return duration;
    }

    /**
     * Collects videos, groups and images (subtitle effects excluded) as AspectSources and
     * delegates; these types are cast to AspectSource, so they must implement it.
     */
    @Deprecated
    public static float getMediaObjectOutSize(List<MediaObject> dataSources,
                                              float defaultAspectRatio, int maxEdge2, OutputSize outputSize,
                                              boolean isHWencode, boolean isKeepAspect) {
        List<AspectSource> sources = new ArrayList<>();
        try {
            for (MediaObject object : dataSources) {
                if (object instanceof VideoObject
                        || object instanceof MediaObjectGroup
                        || (object instanceof ImageObject && !(object instanceof SubtitleEffectsObject))) {
                    sources.add((AspectSource) object);
                }
            }
            return getMediaObjectOutSize(sources, outputSize,
                    defaultAspectRatio, maxEdge2, isHWencode, isKeepAspect);
        } finally {
            // Only the temporary list is cleared; dataSources itself is left unchanged.
            sources.clear();
        }

    }

    @Deprecated
    public static float getMediaObjectOutSize(List<MediaObject> dataSources,
                                              float defaultAspectRatio, OutputSize outputSize) {
        // Uses a 640-pixel edge with 16-pixel alignment and aspect keeping.
        return getMediaObjectOutSize(dataSources, defaultAspectRatio, 640,
                outputSize, true, true);

    }

    /**
     * Works out the output rectangle size from the aspect ratios of the sources.
     *
     * @param sources              The {@link AspectSource} list
     * @param outputSize           Out value, output rectangle size.
     * @param defaultAspectRatio   Used directly when larger than zero.
     * @param maxSizeWidthOrHeight Base length of the output edges.
     * @param isKeepAspect         For a square output, keeps the pixel count of a
     *                             16:9 output.
     * @return return aspect ratio.
     */
    public static float getMediaObjectOutSize(List<AspectSource> sources,
                                              OutputSize outputSize, float defaultAspectRatio, int maxSizeWidthOrHeight,
                                              boolean hwEncoderEnabled, boolean isKeepAspect) {
        // The result is always landscape, portrait or square, with edges rounded to multiples of
        // 2, or of 16 on the encoder-aligned side when hwEncoderEnabled is set. With ratio 16:9,
        // edge 640 and hardware encoding it gives 640x360.
        int width = 0, height = 0;
        SortState state = new SortState();

        // A positive default ratio is used as is; otherwise the ratio is derived from the sources,
        // and an empty or null list gives 16:9.
        if (defaultAspectRatio <= 0) {
            if (sources != null && sources.size() > 0) {
                for (AspectSource source : sources) {
                    if (!updateSortState(source, state, defaultAspectRatio)) {
                        break;
                    }
                }
                // Several sources with the same orientation but different ratios round to the
                // common shape: 16:9 for landscape and 9:16 for portrait.
                if (!state.aspectMatched && state.count > 1
                        && state.firstRatio != 1.0) {
                    if (state.firstRatio > 1) {
                        state.firstRatio = 16.0f / 9;
                    } else {
                        state.firstRatio = 9.0f / 16;
                    }
                }
            } else {
                state.firstRatio = defaultAspectRatio > 0 ? defaultAspectRatio : 16.0f / 9;
            }
        } else {
            state.firstRatio = defaultAspectRatio > 0 ? defaultAspectRatio
                    : 16.0f / 9;
        }
        if (state.firstRatio >= 1) {

            if (state.firstRatio == 1) {
                // Aspect keeping gives a square with the pixel count of the 16:9 frame: for edge
                // 640, 640 * 360 = 230400, whose square root 480 aligns to 480x480. Without it the
                // square is 640x640.
                if (isKeepAspect) {
                    int sideN = alignTo(
                            !hwEncoderEnabled ? 2 : 16,
                            (int) Math.floor(Math.pow(
                                    maxSizeWidthOrHeight
                                            * alignTo(2, (int) (maxSizeWidthOrHeight / (16.0f / 9))),
                                    0.5)));
                    width = sideN;
                    height = sideN;
                } else {
                    width = alignTo(
                            !hwEncoderEnabled ? 2 : 16,
                            maxSizeWidthOrHeight);
                    height = alignTo(
                            !hwEncoderEnabled ? 2 : 16,
                            maxSizeWidthOrHeight);
                }
            } else {
                // Landscape: the long edge is the width and the height follows the ratio; 640 /
                // 1.7778 truncates to 360, which aligns to 360.
                width = alignTo(
                        !hwEncoderEnabled ? 2 : 16,
                        maxSizeWidthOrHeight);
                height = alignTo(2,
                        (int) (width / state.firstRatio));
            }
        } else {
            // A non-positive ratio from the sources is reset to 16:9 before the portrait branch
            // runs.
            if (state.firstRatio <= 0) {
                state.firstRatio = 16.0f / 9;
            }
            // Portrait: the long edge is the height. For 9:16 with edge 640, 640 * 0.5625 = 360,
            // and 16-alignment widens that to 368, giving 368x640.
            height = alignTo(2, maxSizeWidthOrHeight);
            width = alignTo(
                    !hwEncoderEnabled ? 2 : 16,
                    (int) (height * state.firstRatio));
        }
        if (outputSize != null) {
            outputSize.width = width;
            outputSize.height = height;
        }
        // The ratio returned is the one chosen, not the exact ratio of the aligned width and
        // height.
        return state.firstRatio;
    }

    /**
     * Returns false both when the native call reports a negative result and when the native
     * library is not linked.
     */
    public static boolean getSnapshot(String pathName, Bitmap bitmap,
                                      int widthOrHeight, boolean isVertical) {
        try {
            if (native_getSnapshot(pathName, bitmap, widthOrHeight, isVertical) >= 0) {
                return true;
            } else {
                return false;
            }
        } catch (UnsatisfiedLinkError e) {
            return false;
        }

    }

    /**
     * Initializes the native editor core.
     */
    public static void initialize(Context context, String soPath, String cacheDir, String logPath, String stateFile) {

        // The native side receives this array by position, so the order of these five entries must
        // be kept.
        String[] pathArray = { soPath, logPath, context.getPackageName() + "-" + cacheDir, EditorUtils.getFormatPackageSizeInfo(context), stateFile };
        native_init(EditorUtils.getDebuggable(),
                EditorUtils.getFileLogPath(), pathArray, context.getAssets());
        ExSurfaceTexture.native_init();
    }

    private static final native void native_init(boolean isDebuggable,
                                                 String fileLogPath, String[] pathArray, Object assets);

    private native int native_getSnapshot(int type, int duration, Bitmap bitmap);

    private native static int native_getSnapshot(String pathName, Bitmap bitmap, int widthOrHeight,
                                                 boolean isVertical);

    private native static int native_getMediaInfo(String file, int[] result, int[] probe, String[] typeArray);

    private final native void native_setup(Object weak_this, Object arg);

    private final native void native_finalize();

    private native void native_prepareAsync(int width, int height, int maxInputSize, int saveMode, boolean isYUV);

    private native void native_start();

    private native void native_setRenderer(SurfaceRenderer renderer);

    private native void native_seekTo(int position);

    private native void native_pause();

    private native int native_getDuration();

    private native int native_getCurrentPosition();

    private native void native_stop();

    private native boolean native_isPlaying();

    private native void native_reset();

    private native void native_release();

    private native int native_save(String path, String customPath, double diskSpace);

    private native int native_getSavingProgress();

    private native int native_setSaveParam(int[] result, int[] info, double ar, int saveMode);

    private native int native_setAutoRepeat(boolean isAutoRepeat);

    private native int native_setAudioNsLevel(int level);

    private native int native_addDataSource(MediaObject mediaObject);

    private native int native_addAudioSource(MediaObject mediaObject, boolean isLoop);

    private native int native_refresh();

    private native int native_updateDataSource(MediaObject src, MediaObject replace, boolean renewFx);

    private native int native_customFilter(int method, String path);

    private native int native_cancelSave();

    private native int native_prepare(int width, int height, int handler, int mode);

    /**
     * Lazy creation lets release() null these objects; a later decode creates them again.
     */
    private void ensureDecodeObjects() {
        if (decodeOptions == null) {
            decodeOptions = new BitmapFactory.Options();
        }
        if (sampleRect == null) {
            sampleRect = new android.graphics.Rect();
        }
        if (decodeRect == null) {
            decodeRect = new android.graphics.Rect();
        }
    }

    /**
     * Entry point called from native code with the weak reference passed to native_setup.
     * Synchronous requests return their answer to native code; every other event is queued and
     * null is returned.
     */
    @SuppressWarnings("unchecked")
    private static Object postEventFromNative(Object editorRef, int eventType,
                                              int arg1, int arg2, Object arg3) {
        EnhanceVideoEditor editor = ((WeakReference<EnhanceVideoEditor>) editorRef)
                .get();
        // A collected editor means the Java object has gone, so the event is dropped.
        if (editor == null) {
            return null;
        }

        Object returnObject = null;
        // Decode requests run on the native calling thread, not on the looper; any exception
        // becomes a null answer.
        if (eventType >= MEDIA_TIMED_BITMAP
                && eventType <= MEDIA_IMAGE_LOAD_BOUNDS) {// 300~301
            try {
                if (eventType == MEDIA_TIMED_BITMAP) {
                    returnObject = editor.decodeScaledBitmap(arg1, arg2,
                            (String) arg3);
                } else {
                    returnObject = editor.loadImageBounds((String) arg3, arg1,
                            arg2);
                }

            } catch (Exception e) {
                returnObject = null;
            }
        } else if (MEDIA_INFO_PROBE == eventType) {
            // A probe request returns the probe configuration array, or null if probeVideo failed.
            returnObject = editor.probeMediaConfig((String) arg3);
        } else if (editor.eventHandler != null) {
            Message m = editor.eventHandler.obtainMessage(eventType, arg1, arg2,
                    arg3);
            editor.eventHandler.sendMessage(m);
        }
        return returnObject;
    }

    /**
     * Sorts by sort weight only when the list is a MediaObjectList with more than one element; any
     * other List is left in its order.
     */
    public static void sortDataSources(List<MediaObject> dataSources) {
        if (dataSources.size() > 1) {
            if (dataSources instanceof MediaObjectList) {
                Collections.sort(dataSources, (MediaObjectList) dataSources);

            }
        }
    }

    /**
     * Unregistration errors are ignored and the field is always cleared, so calling this twice is
     * harmless.
     */
    private void unregisterScreenOffReceiver() {
        if (screenOffReceiver != null) {
            try {
                getContext().unregisterReceiver(screenOffReceiver);
            } catch (Exception e) {
            } finally {
                screenOffReceiver = null;
            }
        }

    }

    /**
     * Holds the instance lock because probeInfo is shared; the array returned is probeInfo's
     * configuration after the latest probe.
     */
    private synchronized int[] probeMediaConfig(String path) {
        int duration = probeVideo(path, probeInfo);
        int[] retArray = null;
        // probeVideo returns -1 on failure, so any non-negative duration counts as success, 0
        // included.
        if (duration >= 0) {
            probeInfo.setDuration(duration);
            probeInfo.calcMaxInputBufferSize(1200000);
            retArray = probeInfo.getConfiguration();
        }
        return retArray;
    }

    /**
     * The output size is recomputed first so native code prepares with the current width and
     * height; the remaining arguments go to native_prepareAsync by position.
     */
    void prepareAsync(boolean isSave, float aspectRatio, int maxEdge2,
                      int fpsStrategy, boolean isHWencode, boolean isKeepAspect) {
        updateOutputSize(aspectRatio, isHWencode, isKeepAspect);
        native_prepareAsync(outputWidth, outputHeight, maxEdge2, fpsStrategy,
                isSave);

    }

    boolean refresh() {
        return native_refresh() >= 0;
    }

    /**
     * The replacement gets the current output rectangle before native code sees it, the same step
     * updateOutputSize applies to list members.
     */
    boolean updateDataSource(MediaObject src, MediaObject replace,
                             boolean renewFx) {
        if (null != replace && replace instanceof OutputRectTarget) {
            ((OutputRectTarget) replace).applyOutputRectangle(outputWidth,
                    outputHeight, this);
        }

        return native_updateDataSource(src, replace, renewFx) >= 0;
    }

    @Override
    public boolean addAudioSource(AudioObject audioObject, boolean isLoop) {
        return native_addAudioSource(audioObject, isLoop) >= 0;
    }

    /**
     * Rejects null and any id already in the list. The object is added to the Java list before the
     * native call, and a negative native result returns false without removing it.
     */
    @Override
    public boolean addDataSource(MediaObject dataSource) {
        if (dataSource != null && mediaObjectList.getById(dataSource.getId()) == null) {
            if (!mediaObjectList.addObject(dataSource)) {
                return false;
            }
            if (native_addDataSource(dataSource) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Success means only that the native call accepted the cancel; the save end is still reported
     * through the save listener.
     */
    public boolean cancelSave() {
        return native_cancelSave() >= 0;
    }

    /**
     * Conversion and the two fast modes below call startSave with aspectRatio 0; the fast modes
     * also pass no videoInfo, so a fresh VideoInfo2 is used.
     */
    public int convert(String path, VideoInfo2 videoInfo,
                       ProbeConfig probeConfig, OnSaveListener listener) {
        return startSave(path, videoInfo, probeConfig, listener, 0,
                SaveMode.SAVE_MODE_CONVERT, null);
    }

    public int fastReverseSave(String path, OnSaveListener listener) {
        return startSave(path, null, null, listener, 0,
                SaveMode.SAVE_MODE_FAST_REVERSE, null);
    }

    public int fastSave(String path, OnSaveListener listener) {
        return startSave(path, null, null, listener, 0,
                SaveMode.SAVE_MODE_FASTJOIN, null);
    }

    @Override
    public int getAudioNsLevel() {
        return this.audioNsLevel;
    }

    public Context getContext() {
        return context;
    }

    public int getCurrentPostion() {
        return native_getCurrentPosition();
    }

    public int getDuration() {
        return native_getDuration();
    }

    public int getHeight() {
        return outputHeight;
    }

    public int getMaximumWH() {
        return maximumWH;
    }

    public MediaObject getMediaObjectById(int id) {
        return mediaObjectList.getById(id);
    }

    /**
     * Defaults to the key-frame variant.
     */
    public boolean getSnapshot(int msec, Bitmap bitmap) {
        return getSnapshot(msec, bitmap, true);
    }

    /**
     * On first use it enters native snapshot mode once; isKeyFrame affects only that entry call,
     * so later values are ignored until resetSnapshot clears snapshotReady.
     */
    public boolean getSnapshot(int msec, Bitmap bitmap, boolean isKeyFrame) {
        boolean b = false;
        int action = isKeyFrame ? 4 : 0;
        if (!snapshotReady) {
            if (native_getSnapshot(action, 0, null) >= 0) {
                snapshotReady = true;
            }
        }
        if (snapshotReady) {
            // The target bitmap is filled black first, so any area the native renderer leaves
            // untouched comes out black.
            new Canvas(bitmap).drawColor(Color.BLACK);
            b = native_getSnapshot(1, msec, bitmap) >= 0;
        }
        return b;

    }

    public int getWidth() {
        return outputWidth;
    }

    public boolean isPlaying() {
        return native_isPlaying();
    }

    public boolean isSnapshotExMode() {
        return snapshotExMode;
    }

    public void pause() {
        native_pause();
    }

    /**
     * Preview-only prepare with aspect ratio 0 and hardware decode and encode off.
     */
    public boolean prepare() {
        return prepare(false);
    }

    @Deprecated
    public boolean prepare(boolean isSave) {
        return prepare(isSave, 0, false, false, false);
    }

    public boolean prepare(boolean isSave, float aspectRatio) {
        return prepare(isSave, aspectRatio, false, false, false);
    }

    /**
     * Builds a mode bitmask: bit 0 marks a save, and bit 1 marks snapshot-ex mode, which is set
     * only together with a save. Returns whether native_prepare gave a non-negative result.
     */
    public boolean prepare(boolean isSave, float aspectRatio,
                           boolean isHWDecoder, boolean isHWencode, boolean isKeepAspect) {
        int modeCode = 0;

        if (isSave) {
            modeCode |= 1;
        }

        // The output size must be updated before the save parameters and native_prepare, both of
        // which read it.
        updateOutputSize(aspectRatio, isHWencode, isKeepAspect);
        if (isSave) {
            VideoInfo2 videoInfo = new VideoInfo2();

            videoInfo.enableHWDecoder(isHWDecoder);

            // Save parameters come from a fresh VideoInfo2 that carries only the hardware-decoder
            // flag, with no probe config; the result of this call is not checked.
            native_setSaveParam(videoInfo.getConfiguration(), null,
                    this.aspectRatio, SaveMode.SAVE_MODE_NORMAL.ordinal());
            if (snapshotExMode) {
                modeCode |= 1 << 1;
            }
        }
        return native_prepare(outputWidth, outputHeight,
                EnhancePlaybackView.getRenderMode(), modeCode) >= 0;
    }

    @Override
    public int registerCustomFilter(String path) {
        return native_customFilter(0, path);
    }

    /**
     * Tears down in order: media list, receiver, wake lock, listeners, queued events, native core,
     * then decode buffers. Afterwards mediaObjectList is null, so reset, setFilterType and
     * addDataSource must not be called.
     */
    public void release() {
        if (mediaObjectList != null) {
            mediaObjectList.clear();
            mediaObjectList = null;
        }
        unregisterScreenOffReceiver();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        saveListener = null;
        sizeChangedListener = null;
        context = null;
        // Pending events are removed before the native release so that no stale message is
        // dispatched to listeners that were just cleared.
        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
            eventHandler = null;
        }
        probeInfo = null;
        if (m_lNativeContext != 0) {
            native_release();
        }

        recycleBitmap();
        decodeOptions = null;
        decodeRect = null;
        sampleRect = null;
    }

    /**
     * Leaves snapshot mode first, if it was entered, then clears the Java list and the native
     * sources together, keeping the two in step.
     */
    @Override
    public void reset() {
        if (snapshotReady) {
            resetSnapshot();
        }
        mediaObjectList.clear();
        native_reset();
    }

    /**
     * snapshotReady is cleared only when the native call succeeds, so a failed reset leaves
     * snapshot mode marked active.
     */
    public boolean resetSnapshot() {
        if (native_getSnapshot(2, 0, null) >= 0) {
            snapshotReady = false;
            return true;
        }
        return false;
    }

    /**
     * Reverse the video
     *
     * @param reversedPath  reversed video file
     * @param videoInfo
     * @param probeConfig
     * @param listener
     * @param aspectRatio   output aspect ratio
     * @return
     */
    public int reverseSave(String reversedPath, VideoInfo2 videoInfo,
                           ProbeConfig probeConfig, OnSaveListener listener, float aspectRatio) {
        return reverseSave(reversedPath, null, videoInfo, probeConfig,
                listener, aspectRatio);
    }

    /**
     * @param reversedPath
     * @param customeTempPath The custom temporary file storage path
     * @param videoInfo
     * @param probeConfig
     * @param listener
     * @param aspectRatio
     * @return
     */
    public int reverseSave(String reversedPath, String customeTempPath,
                           VideoInfo2 videoInfo, ProbeConfig probeConfig,
                           OnSaveListener listener, float aspectRatio) {
        // Reverse saves use the same flow as a normal save; SAVE_MODE_REVERSE also makes startSave
        // recompute the input buffer size.
        return startSave(reversedPath, videoInfo, probeConfig, listener,
                aspectRatio, SaveMode.SAVE_MODE_REVERSE, customeTempPath);
    }

    @Deprecated
    public int save(String path, VideoInfo2 videoInfo,
                    ProbeConfig probeConfig, OnSaveListener listener, float aspectRatio) {
        return startSave(path, videoInfo, probeConfig, listener, aspectRatio,
                SaveMode.SAVE_MODE_NORMAL, null);
    }

    /**
     * @param savePath     The output file path
     * @param isKeepAspect Maintain scale output based on existing materials
     * @param videoInfo
     * @param probeConfig
     * @param listener
     * @return
     */
    public int save(String savePath, VideoInfo2 videoInfo,
                    ProbeConfig probeConfig, boolean isKeepAspect,
                    OnSaveListener listener) {

        return save(savePath, null, videoInfo, probeConfig, isKeepAspect,
                listener);
    }

    /**
     * @param savePath       The output file path
     * @param customeTempPath The custom temporary file path
     * @param isKeepAspect   According to existing materials, keep the proportion of
     *                       output
     * @param videoInfo
     * @param probeConfig
     * @param listener
     * @return
     */
    public int save(String savePath, String customeTempPath,
                    VideoInfo2 videoInfo, ProbeConfig probeConfig,
                    boolean isKeepAspect, OnSaveListener listener) {
        // Passes -1 as the aspect ratio, so the output ratio is taken from the size in videoInfo.
        return startSave(savePath, videoInfo, probeConfig, listener, -1,
                isKeepAspect, SaveMode.SAVE_MODE_NORMAL, customeTempPath);
    }

    /**
     * Clamps to the range 0..duration: 5000 with a 3000 ms duration seeks to 3000, and -10 seeks
     * to 0.
     */
    public void seekTo(int timeMs) {
        timeMs = Math.max(Math.min(timeMs, getDuration()), 0);
        native_seekTo(timeMs);
    }

    /**
     * The level is stored before the native call, so getAudioNsLevel reports it even when the
     * native call fails.
     */
    @Override
    public boolean setAudioNsLevel(int level) {
        this.audioNsLevel = level;
        return native_setAudioNsLevel(level) >= 0;
    }

    public boolean setAutoRepeat(boolean isAutoRepeat) {
        return native_setAutoRepeat(isAutoRepeat) >= 0;
    }

    /**
     * SurfaceRenderer
     */
    public void setDisplay(SurfaceRenderer av) {
        native_setRenderer(av);
    }

    /**
     * Negative filter types are rejected. Otherwise the type is set on every visual object except
     * subtitle effects, on the Java objects only, so native code sees it only after a later
     * refresh or prepare.
     */
    public boolean setFilterType(int filterType) {
        if (filterType >= 0) {

            for (int i = 0; i < mediaObjectList.size(); i++) {
                MediaObject mediaObject = (MediaObject) mediaObjectList.get(i);
                if (mediaObject instanceof VisualMediaObject
                        && !(mediaObject instanceof SubtitleEffectsObject)) {
                    ((VisualMediaObject) mediaObject)
                            .setFilterType(filterType);
                }
            }
            return true;
        }

        return false;

    }

    /**
     * Values below 112 are raised: setMaximumWH(100) stores 112.
     */
    public void setMaximumWH(int maximumWH) {
        this.maximumWH = Math.max(maximumWH, 112);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    /**
     * Returns this so it can be chained; it takes effect only at the next prepare with a save.
     */
    public EnhanceVideoEditor setSnapshotExMode(boolean isExMode) {
        snapshotExMode = isExMode;
        return this;
    }

    public void start() {
        native_start();
    }

    public void stop() {
        native_stop();
    }

    /**
     * Method code 2 removes every registered filter.
     */
    public boolean unregisterAllCustomFilters() {
        return native_customFilter(2, null) >= 0;
    }

    /**
     * Packs the value into the bits above the low byte and sets the low byte to 1, so a value of 3
     * becomes 0x301, which is 769.
     */
    public boolean unregisterCustomFilter(int nativeResult) {
        return native_customFilter(((nativeResult << 8) | 1), null) >= 0;
    }

    public static interface OnCompletionListener {
        abstract void onCompletion(EnhanceVideoEditor editor);
    }

    public static interface OnErrorListener {
        abstract boolean onError(EnhanceVideoEditor editor, int what, int extra);
    }

    public static interface OnInfoListener {
        abstract boolean onInfo(EnhanceVideoEditor editor, int what, int extra, Object obj);
    }

    public static interface OnPreparedListener {
        abstract void onPrepared(EnhanceVideoEditor editor);
    }

    public static interface OnSaveListener {
        abstract void onSavePost(EnhanceVideoEditor editor, int result);

        abstract void onSaveStart(EnhanceVideoEditor editor);

        abstract void onSaving(EnhanceVideoEditor editor, int progress, int max);
    }

    public static interface OnVideoSizeChangedListener {
        abstract void onVideoSizeChanged(EnhanceVideoEditor editor, int width, int height);
    }

    /**
     * Holds the editor strongly for the handler's lifetime; messages that arrive after the native
     * context is gone are only logged.
     */
    private static class EventHandler extends Handler {

        private EnhanceVideoEditor editor;

        public EventHandler(EnhanceVideoEditor editor, Looper looper) {
            super(looper);
            this.editor = editor;
        }

        @Override
        public void handleMessage(Message msg) {
            // A zero native context means the editor has been released or was never set up, so the
            // message is not dispatched.
            if (editor == null || editor.m_lNativeContext == 0) {
                EditorLog.w(TAG,
                        "EnhanceVideoEditor went away with unhandled events");
                return;
            }
            editor.dispatchMessage(msg);
        }
    }

    /**
     * The ordinal of each constant is the mode code sent to native code, so constants may be
     * appended but must not be reordered.
     */
    private enum SaveMode {
        SAVE_MODE_NORMAL, SAVE_MODE_FASTJOIN, SAVE_MODE_REVERSE, SAVE_MODE_FAST_REVERSE, SAVE_MODE_GIF, SAVE_MODE_WEBP, SAVE_MODE_CONVERT
    }

    /**
     * An ArrayList of MediaObjects with a SparseArray index by id that rejects duplicate ids; it
     * also serves as its own Comparator, ordering by sort weight.
     */
    static class MediaObjectList extends ArrayList implements Comparator {

        private SparseArray<MediaObject> objectsById = new SparseArray<>();

        public MediaObjectList() {
            super();
        }

        /**
         * Ascending by sort weight; a null on either side compares as equal.
         */
        public int compareWeights(MediaObject lhs, MediaObject rhs) {
            if (lhs != null && rhs != null) {
                if (lhs.getSortWeight() < rhs.getSortWeight()) {
                    return -1;
                }
                if (lhs.getSortWeight() > rhs.getSortWeight()) {
                    return 1;
                }
            }
            return 0;
        }

        public MediaObject getById(int id) {

            return objectsById.get(id);
        }

        public void resetSortWeights() {
            for (Object object : this) {
                ((MediaObject) object).resetSortWeight();
            }
        }

        /**
         * Positional inserts go to addAt, which throws, so only appending is supported.
         */
        @Override
        public void add(int location, Object object) {

            addAt(location, (MediaObject) object);
        }

        @Override
        public boolean add(Object object) {

            return addObject((MediaObject) object);
        }

        public void addAt(int location, MediaObject obj) {
            throw new NoSuchMethodError();
        }

        /**
         * Rejects an object whose id is already indexed. A default-weighted object gets the list
         * size after appending as its weight, so the third object added gets weight 3.
         */
        public boolean addObject(MediaObject obj) {

            if (objectsById.get(obj.getId()) == null) {
                if (super.add(obj)) {
                    objectsById.append(obj.getId(), obj);
                    if (obj.isDefaultSortWeight()) {
                        obj.setSortWeight(size());
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }

        /**
         * Also drops duplicates within the incoming collection, because each id is indexed as soon
         * as it is first seen.
         */
        @Override
        public boolean addAll(Collection objects) {
            List<MediaObject> updateList = new ArrayList<>();
            for (MediaObject object : (Collection<MediaObject>) objects) {
                if (objectsById.get(object.getId()) == null) {
                    updateList.add(object);
                    objectsById.append(object.getId(), object);
                }
            }
            for (int i = 0; i < updateList.size(); i++) {
                MediaObject mediaObject = updateList.get(i);
                if (mediaObject.isDefaultSortWeight()) {
                    // Weights here start at the current size: with two objects already present,
                    // the next two get 2 and 3. The super call below appends only the elements
                    // whose ids were not already indexed.
                    mediaObject.setSortWeight(size() + i);
                }
            }
            return super.addAll(updateList);

        }

        /**
         * Positional bulk insert is unsupported in the same way as add(int, Object).
         */
        @Override
        public boolean addAll(int location, Collection objects) {

            throw new NoSuchMethodError();
        }

        /**
         * Clears the id index together with the list so the two stay in step.
         */
        @Override
        public void clear() {
            objectsById.clear();
            super.clear();
        }

        @Override
        public int compare(Object lhs, Object rhs) {

            return compareWeights((MediaObject) lhs, (MediaObject) rhs);
        }

        /**
         * Removes the given object by equality and then the instance indexed under its id. It
         * returns false when the id was not indexed, even if the first removal took an element out
         * of the list; only this method keeps the index in step with the list.
         */
        public boolean removeObject(MediaObject obj) {
            if (obj != null) {

                super.remove(obj);
                MediaObject mediaObject = objectsById.get(obj.getId());
                if (mediaObject == null) {
                    return false;
                }
                objectsById.remove(obj.getId());

                super.remove(mediaObject);

                return true;
            }
            return false;
        }
    }

    /**
     * Output holder filled by getMediaObjectOutSize; width and height are in pixels.
     */
    public static class OutputSize {
        public int width;
        public int height;

        public OutputSize() {

        }

        public OutputSize(int w, int h) {
            this.width = w;
            this.height = h;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof OutputSize) {
                OutputSize that = (OutputSize) o;
                return this.width == that.width && this.height == that.height;
            }

            return false;
        }

        @Override
        public int hashCode() {

            // The hash combines both fields, so it is consistent with equals.
            return this.width * 32713 + this.height;
        }
    }

    /**
     * Scratch state for one getMediaObjectOutSize call: the number of sources seen, the reference
     * ratio, where 0 means not set yet, and whether the latest source matched it.
     */
    private static class SortState {
        public int count = 0;
        public float firstRatio = 0.0f;
        public boolean aspectMatched = false;

    }

}
