/*
 * Plays the file at outPath through MediaPlayer into a SurfaceTexture on textureId and draws each
 * frame with renderer alone, or through a filter once setFilter has been called. A new GL context
 * re-runs renderer.a() and remakes the SurfaceTexture. A surface change sizes renderer through
 * updateFilterSize and builds the player once. onPrepared passes the video size to renderer and
 * refits the buffers, and surfaceDestroyed releases the player.
 */
package jp.co.cyberagent.android.gpuimage.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MagicVideoView1 extends MagicBaseView {

    private Context context;
    private jp.co.cyberagent.android.gpuimage.a.a_2 renderer;
    private SurfaceTexture surfaceTexture;
    private MediaPlayer mediaPlayer;
    private SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            requestRender();
        }
    };

    private File outputFile;
    private boolean recording;
    private boolean canRecord;

    private int state;
    public static final String cameraPath = Environment.getExternalStorageDirectory().getPath() + "/MagicCamera_new.mp4";
    public static final String outPath = Environment.getExternalStorageDirectory().getPath() + "/out.mp4";

    public MagicVideoView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        outputFile = new File(StoragePaths.directory, StoragePaths.cameraVideoName);
        this.state = -1;
        this.recording = false;
        this.scaleType = ScaleType.CENTER_CROP;
        this.context = context;

    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        if (recording) {
            state = 2;
        } else {
            state = 0;
        }
        if (renderer == null) {
            renderer = new jp.co.cyberagent.android.gpuimage.a.a_2(context);
        }
        // Runs on every new GL context; the renderer object itself is constructed only on the
        // first call.
        renderer.a();
        // Each call comes with a new GL context, which holds none of the earlier textures, so the
        // texture and SurfaceTexture are made again. If allocation returns -1, surfaceTexture
        // stays null and drawing is skipped.
        surfaceTexture = null;
        textureId = jp.co.cyberagent.android.gpuimage.util.a_2.a();
        if (textureId != -1) {
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(frameListener);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);  // 设置画布
        // super.onSurfaceChanged calls this class's updateFilterSize, which uses renderer, so
        // onSurfaceCreated must have built it first.
        initMediaPlayer();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            // 注意draw  传递了纹理坐标矩阵

            //          取到旋转矩阵
            float[] mtx = new float[16];
            surfaceTexture.getTransformMatrix(mtx);
            renderer.a(mtx);

            int texture2 = textureId;
            // Nothing in this class calls setFilter, so renderer draws textureId straight to the
            // view until it is called; after that, the int returned by renderer.a(textureId) is
            // what the filter draws.
            if (filter == null) {
                renderer.a(textureId, cubeBuffer, textureBuffer);    // 此时textureId textureRender raw
            } else {
                texture2 = renderer.a(textureId);
                filter.a(texture2, cubeBuffer, textureBuffer);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void initMediaPlayer() {
        Log.e("magic", "initMediaPlayer");

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            Surface surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            surface.release();
            //视频  初始化videoWidth    imageHeight
            try {
                mediaPlayer.setDataSource(outPath);

                // The video size is known only once preparation ends, so this callback passes it
                // to renderer.a and refits the buffers with rotation 0 and a vertical flip,
                // cropped because of CENTER_CROP.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        imageWidth = mediaPlayer.getVideoWidth();
                        imageHeight = mediaPlayer.getVideoHeight();
                        renderer.a(imageWidth, imageHeight);

                        updateBuffers(0,false,true);
                        Log.e("magic", "setOnPreparedListener");
                    }
                });
                // Returns at once; nothing here calls start(), so the prepared player is reachable
                // through getMediaPlayer.
                mediaPlayer.prepareAsync();
                Log.e("magic", "prepareAsync");
            } catch (IOException e) {
                e.printStackTrace();
                // The failed player is released and set to null, so the next surface change tries
                // again.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Null before the first surface change, after surfaceDestroyed, and after a failed
     * setDataSource.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Setting it to null makes the next onSurfaceChanged build a new player on the
        // SurfaceTexture made for the new context.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void updateFilterSize() {
        super.updateFilterSize();
        // Runs after super has stored the output size, and also runs from setFilter on the GL
        // thread. With a filter set, renderer also gets the image size, which stays 0 until
        // onPrepared; without one, renderer.j() is called instead.
        renderer.a(outputWidth, outputHeight);
        if (filter != null) {
            renderer.b(imageWidth, imageHeight);
        } else {
            renderer.j();
        }
    }


    public void setCanRecord(boolean canRecord) {
        this.canRecord = canRecord;
    }
}
