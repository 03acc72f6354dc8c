/*
 * Renders through GLSurfaceView with itself as the renderer, drawing only on requestRender, and
 * holds what subclasses draw with: the output and image sizes, the current texture id and filter,
 * and native-order vertex and texture-coordinate buffers. onSurfaceChanged stores the output size
 * and hands it to the filter. setFilter swaps filters on the GL thread. updateBuffers rewrites
 * both buffers from a rotation, the flips and scaleType.
 */
package jp.co.cyberagent.android.gpuimage.widget;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.b_2;
import jp.co.cyberagent.android.gpuimage.g;

public abstract class MagicBaseView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * the final image size(final outputSize)
     */
    protected int outputWidth;
    protected int outputHeight;
    /**
     * the origin image size(draw outputSize)
     */
    protected int imageWidth;
    protected int imageHeight;
    /**
     * current texture id for draw, -1 while none has been created
     */
    protected int textureId = -1;
    /**
     * current filter to drawOnFilter
     */
    protected b_2 filter;

    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP,
        FIT_XY
    }

    protected ScaleType scaleType = ScaleType.FIT_XY;
    //顶点坐标(不变)
    public final static float[] vertexCoords = new float[]{
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Holds 8 floats of 4 bytes each in direct native-order memory, the form GL attribute pointers
     * read; the initializer block below fills it before any constructor body runs.
     */
    protected final FloatBuffer cubeBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).
            order(ByteOrder.nativeOrder()).
            asFloatBuffer();
    //纹理坐标(变换)
    protected final FloatBuffer textureBuffer;

    {
        cubeBuffer.put(vertexCoords).position(0);
        //初始化纹理坐标
        textureBuffer = ByteBuffer.allocateDirect(jp.co.cyberagent.android.gpuimage.util.b_2.a.length * 4).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        textureBuffer.put(jp.co.cyberagent.android.gpuimage.util.b_2.a).position(0);
    }

    private Context context;
    public MagicBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only after requestRender, so subclasses must request one whenever new
        // content, such as a video frame, arrives.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.context = context;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glDisable(GL10.GL_DITHER);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glEnable(GL10.GL_CULL_FACE);
        //启动隐藏面的删除，剪切屏幕上看不见的三角。
        //启动深度测试，因为人眼可以“看到”，所以3D场景中是要考虑深度测试的。
        GLES20.glEnable(GL10.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        //GLES20.glViewport：设定视窗大小。
        GLES20.glViewport(0, 0, width, height);
        this.outputWidth = width;
        this.outputHeight = height;
        updateFilterSize();//  通知滤镜输出尺寸变化
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 0);
        // Depth is cleared together with color because depth testing is enabled; otherwise the
        // previous frame's depth values could reject new fragments.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * On filter size changed.
     */
    protected void updateFilterSize() {
        if (filter != null) {
            filter.a(outputWidth, outputHeight);
        }
    }

    /**
     * Sets filter. filter为切换滤镜后的滤镜
     *
     * @param filter the b_2
     */
    public void setFilter(final b_2 filter) {
        // The swap is queued because the filter calls and glUseProgram need the GL thread's
        // current context; requestRender then asks for a frame once the swap has run.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                final b_2 oldFilter = MagicBaseView.this.filter;

                // The field changes before the old filter's d() runs; passing the filter that is
                // already set calls d() and then a() on the same object.
                MagicBaseView.this.filter = filter;

                if (oldFilter != null) {
                    oldFilter.d();
                }
                filter.a();
                GLES20.glUseProgram(filter.i());
                filter.a(outputWidth, outputHeight);
                updateFilterSize();
            }
        });
        requestRender();
    }

    /**
     * Rotation utils.
     *
     * @param rotation the rotation
     * @param flipH    the flipH
     * @param flipV    the flip v
     */
    protected void updateBuffers(int rotation, boolean flipH, boolean flipV) {
        // The base coordinates depend on the rotation and the flips. After that, only
        // CENTER_INSIDE changes the vertex array and only CENTER_CROP changes the texture
        // coordinates. Expects nonzero image and output sizes, which the video views have set by
        // the time onPrepared calls this.
        float[] textureCords = jp.co.cyberagent.android.gpuimage.util.b_2.a(
                g.a(rotation), flipH, flipV);
        float[] cube = vertexCoords;
        //scaleRate 放大因子
        float scaleRate = Math.max(outputWidth / (float) imageWidth, outputHeight / (float) imageHeight);
        int imageWidthNew = Math.round(imageWidth * scaleRate);
        int imageHeightNew = Math.round(imageHeight * scaleRate);
        float ratio1 = imageWidthNew / (float) outputWidth;
        float ratio2 = imageHeightNew / (float) outputHeight;
        if (scaleType == ScaleType.CENTER_INSIDE) {
            cube = new float[]{
                    vertexCoords[0] / ratio2, vertexCoords[1] / ratio1,
                    vertexCoords[2] / ratio2, vertexCoords[3] / ratio1,
                    vertexCoords[4] / ratio2, vertexCoords[5] / ratio1,
                    vertexCoords[6] / ratio2, vertexCoords[7] / ratio1,
            };
        } else if (scaleType == ScaleType.FIT_XY) {
            //原形自适应
        } else if (scaleType == ScaleType.CENTER_CROP) {
            //裁剪 裁剪百分比
            float distHorizontal = (1 - 1 / ratio1) / 2;
            // In the example, distHorizontal = (1 - 0.5625) / 2, about 0.219, and distVertical =
            // 0. Even indices (x) take distHorizontal and odd indices (y) take distVertical.
            float distVertical = (1 - 1 / ratio2) / 2;
            //根据原始数据重算
            textureCords = new float[]{
                    flipCoord(textureCords[0], distHorizontal), flipCoord(textureCords[1], distVertical),
                    flipCoord(textureCords[2], distHorizontal), flipCoord(textureCords[3], distVertical),
                    flipCoord(textureCords[4], distHorizontal), flipCoord(textureCords[5], distVertical),
                    flipCoord(textureCords[6], distHorizontal), flipCoord(textureCords[7], distVertical),
            };
        }
        //顶点坐标
        cubeBuffer.clear();
        cubeBuffer.put(cube).position(0);
        //纹理坐标
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }
    /**
     * A coordinate of exactly 0 becomes ratio and any other value becomes 1 - ratio, so in the
     * example the x range 0..1 shrinks to about 0.219..0.781 and the middle 56% of the video's
     * width fills the view.
     */
    private float flipCoord(float ori, float ratio) {
        return ori == 0.0f ? ratio : 1 - ratio;
    }
}
