/*
 * Plays cameraPath or vidPath, chosen by canRecord, through MediaPlayer into a SurfaceTexture on
 * textureId, and draws each frame through renderer and then filterGroup. onSurfaceCreated hands
 * renderer and helper to filterGroup and remakes the SurfaceTexture for the new context.
 * onSurfaceChanged installs filterGroup with setFilter and builds the player once, and onPrepared
 * passes the video size to filterGroup and refits the buffers. surfaceDestroyed releases the
 * player; the filter field only picks the draw path, since filterGroup is called directly.
 */
package jp.co.cyberagent.android.gpuimage.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.c_2;
import jp.co.cyberagent.android.gpuimage.d;

public class MagicVideoView2 extends MagicBaseView {

    private Context context;
    private c_2 filterGroup;
    private jp.co.cyberagent.android.gpuimage.a.a_2 renderer;
    private SurfaceTexture surfaceTexture;
    private MediaPlayer mediaPlayer;
    private SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            requestRender();
        }
    };
    private d helper;
    private boolean recording;
    /**
     * Read only when the player is built: true selects cameraPath and false selects vidPath, so a
     * change takes effect only after the player is released and rebuilt.
     */
    private boolean canRecord;

    private int state;
    public static final String cameraPath = Environment.getExternalStorageDirectory().getPath() + "/MagicCamera_new.mp4";
    public static final String vidPath = Environment.getExternalStorageDirectory().getPath() + "/VID.mp4";
    public static final String finalPath = Environment.getExternalStorageDirectory().getPath() + "/final.mp4";
    /**
     * Texture drawn by the latest frame: textureId on the direct path, otherwise the int returned
     * by renderer.a(textureId); it is rewritten every frame.
     */
    private int textureOut;

    public MagicVideoView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        this.state = -1;
        this.recording = false;
        this.scaleType = ScaleType.CENTER_CROP;
        this.context = context;
        helper = new d();
        filterGroup = new c_2();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        if (recording) {
            state = 2;
        } else {
            state = 0;
        }
        // renderer is constructed once and reused across GL contexts.
        if (renderer == null) {
            renderer = new jp.co.cyberagent.android.gpuimage.a.a_2(context);
        }
        filterGroup.a(renderer);

        filterGroup.a(helper);
        filterGroup.a();    // 初始化滤镜组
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
        // setFilter runs on the GL thread after this callback; from the second surface change on,
        // the previous filter is filterGroup itself, so d() and a() are both called on it.
        setFilter(filterGroup);
        initMediaPlayer();
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        if (surfaceTexture != null) {
            // updateTexImage latches the newest frame into textureId on the GL thread; the
            // transform matrix read next belongs to that frame and goes to renderer before
            // drawing.
            surfaceTexture.updateTexImage();
            // 注意draw  传递了纹理坐标矩阵

            //取到旋转矩阵
            float[] mtx = new float[16];
            surfaceTexture.getTransformMatrix(mtx);
            renderer.a(mtx);

            textureOut = textureId;
            // filter is null only until the queued setFilter has run; until then renderer draws
            // textureId itself.
            if (filter == null) {
                renderer.a(textureId, cubeBuffer, textureBuffer);    // 此时textureId textureRender raw
            } else {

                textureOut = renderer.a(textureId);
                filterGroup.a(textureOut, cubeBuffer, textureBuffer);
            }
        }
    }

    public void initMediaPlayer() {
        Log.e("magic", "initMediaPlayer");

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            Surface surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            surface.release();
            //视频  初始化videoWidth    imageHeight
            try {
                if (canRecord) {
                    mediaPlayer.setDataSource(cameraPath);

                } else {
                    mediaPlayer.setDataSource(vidPath);
                }

                // The size is known only once preparation ends; it goes to filterGroup, and then
                // the buffers are refit with rotation 0 and a vertical flip, cropped under
                // CENTER_CROP.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        imageWidth = mediaPlayer.getVideoWidth();
                        imageHeight = mediaPlayer.getVideoHeight();
                        filterGroup.a(imageWidth, imageHeight);

                        updateBuffers(0, false, true);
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
        Log.e("effec", "mediaPlayer  getMediaPlayer  ");
        return mediaPlayer;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Set to null so the next onSurfaceChanged builds a new player, on the SurfaceTexture
        // that onSurfaceCreated makes for the new GL context.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            Log.e("effec", "surfaceDestroyed");
        }
    }

    @Override
    protected void updateFilterSize() {
        super.updateFilterSize();

    }


    public void setCanRecord(boolean canRecord) {
        this.canRecord = canRecord;
    }
}
