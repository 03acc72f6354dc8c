/*
 * Shows a confirmation preview of one to three mixed clips and hands the result back to the
 * caller. Once the two-panel frame has been measured, layoutPreview picks a layout from the clip
 * count. A single clip loops in a vod player behind a cover image. Two or three clips get
 * normalized cell rectangles, per-cell overlay views and one composed VirtualVideo scene, and
 * their thumbnails are cropped to each cell and merged into one saved cover image. submitResult
 * returns the clips, the frame size and that cover path, while onPause and onResume save and
 * restore the playback position once the player has reported it is prepared.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.mixvideo.mix.AudioInfo;
import com.android.soulsense.mixvideo.mix.MaskInfo;
import com.android.soulsense.mixvideo.mix.MixInfo;
import com.android.soulsense.mixvideo.mix.MixItem;
import com.android.soulsense.mixvideo.mix.MixPreviewState;
import com.android.soulsense.mixvideo.mix.ModeUtils;
import com.android.soulsense.mixvideo.ui.VideoPreviewLayout;
import com.android.soulsense.util.BitmapUtil;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.RecorderCore;
import com.rd.vecore.VirtualVideo;
import com.rd.vecore.VirtualVideoView;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.exception.InvalidStateException;
import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.models.MaskObject;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.PermutationMode;
import com.rd.vecore.models.Scene;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;

/**
 * 多窗口预览
 * **/

public class MultiPreviewActivity extends BaseAnalyActivity implements View.OnClickListener {

    /**
     * Posts the delayed cover hide in the single-clip case; onDestroy clears its pending callbacks
     * and then drops it.
     */
    private Handler handler=new Handler(){

    };
    private TextView logoText;
    private TextView postText;
    private FrameLayout twoPanelLayout;
    private FrameLayout playerContainer;
    private VirtualVideoView videoView;
    private VirtualVideo virtualVideo;
    private PreviewFrameLayout previewFrame;
    /**
     * One state per cell, pairing the two overlay layouts built for that cell with its item; kept
     * index-aligned with cellRects.
     */
    private ArrayList<MixPreviewState> previewHolders = new ArrayList();
    /**
     * Cell rectangles in normalized frame units (0 to 1 on each axis), one per clip in the same
     * order as mixInfos.
     */
    private ArrayList<RectF> cellRects = new ArrayList();
    private float zoom = 1.0f;
    private ArrayList<MixItem> mixHolders = new ArrayList();

    private FrameLayout.LayoutParams bottomLeftParams = null;
    private FrameLayout.LayoutParams bottomRightParams = null;
    /**
     * Filled from the "media_objects" extra; its size of 1, 2 or 3 picks the layout, and any other
     * size leaves the preview empty.
     */
    private ArrayList<MixInfo> mixInfos = new ArrayList<>();
    private VideoPreviewLayout previewLayout = null;
    private boolean unusedFlag = false;
    private MixInfo currentMixInfo = null;
    /**
     * Sentinel -1, also the initial resumePosition, meaning no position has been saved yet.
     */
    private final int noIndex = -1;
    private int currentIndex = noIndex;
    /**
     * Measured from twoPanelLayout in layoutPreview and returned to the caller by submitResult.
     */
    private int viewWidth;
    private int viewHeight;
    private int fromType;
    /**
     * The cloud view and vod player are used only when a single clip is previewed.
     */
    private TXCloudVideoView cloudVideoView;
    private TXVodPlayer vodPlayer;
    private ImageView coverImage;
    private FrameLayout singlePreviewFrame;
    private int selectedIndex=-1;
    private float progress = 0.0F;
    private boolean changed = false;
    private ArrayList<MaskInfo> maskInfos = new ArrayList<>();
    private String maskName = "";
    private long startTime;
    /**
     * Path of the merged cover image; it stays null for a single clip, and with three clips it is
     * only set when all three thumbnails are available.
     */
    private String outputPath;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_multi_preview;
    }

    @Override
    protected void initViews() {
        logoText=findViewById(R.id.tv_logo);
        postText=findViewById(R.id.tv_post);
        twoPanelLayout=findViewById(R.id.fl_two);
        singlePreviewFrame=findViewById(R.id.fl_six);
        coverImage=findViewById(R.id.iv_six);
        previewFrame=findViewById(R.id.previewFrame);
        playerContainer=findViewById(R.id.playerParent);
        videoView=findViewById(R.id.player);
        cloudVideoView=findViewById(R.id.xv_six);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        logoText.setText(R.string.preview);
        postText.setText(R.string.done);
        postText.setOnClickListener(this);
        Intent intent=getIntent();
        // A fromType of 1 makes submitResult also open PostActivity.
        fromType=getIntent().getIntExtra("from_type",0);
        mixInfos = intent.getParcelableArrayListExtra("media_objects");
        // Layout waits for the first global layout so twoPanelLayout reports its real size; the
        // listener removes itself, so layoutPreview runs once.
        twoPanelLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                twoPanelLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                layoutPreview();
            }
        });
        // The player is created here, before the layout callback, because the single-clip branch
        // of layoutPreview starts it.
        vodPlayer=new TXVodPlayer(this);
        vodPlayer.enableHardwareDecode(true);
        vodPlayer.setRenderMode(1);
        vodPlayer.setPlayerView(cloudVideoView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_post:
                submitResult();
                break;
        }
    }

    private float borderWidth;
    private float halfBorder;
    private int cellWidth;
    private int cellHeight;
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;
    private Bitmap thirdBitmap;

    private void layoutPreview(){
        viewWidth = twoPanelLayout.getWidth();
        viewHeight = twoPanelLayout.getHeight();
        virtualVideo=new VirtualVideo();
        // Both views take the frame's width-to-height ratio; for example, a 1080x1440 frame gives
        // 0.75.
        previewFrame.setAspectRatio((float) (viewWidth*1.0 / viewHeight));
        videoView.setPreviewAspectRatio((float) (viewWidth*1.0 / viewHeight));

        // The gap between cells is 2/750 of the frame, and each side of a split gives up half of
        // it. With two clips, the left cell ends at 0.49867 and the right one starts at 0.50133.
        borderWidth = 2.F/750;
        halfBorder = borderWidth / 2;
        ArrayList<RectF> cells = new ArrayList();
        if (ListUtil.isNotEmpty(mixInfos)){
            int size=mixInfos.size();
            // Two clips sit side by side, each filling the full height.
            if (size==2){
                cells.add(new RectF(0, 0, 0.5F - halfBorder, 1.0F));
                cells.add(new RectF(0.5F + halfBorder, 0, 1.0F, 1.0F));
                setupCells(cells);
            }else if (size==3){
                cells.add(new RectF(0, 0, 1F, 0.5F - halfBorder));
                cells.add(new RectF(0, 0.5F + halfBorder, 0.5F - halfBorder, 1.0F));
                cells.add(new RectF(0.5F + halfBorder, 0.5F + halfBorder, 1.0F, 1.0F));
                setupCells(cells);
            }else if (size==1){
                singlePreviewFrame.setVisibility(View.VISIBLE);
                twoPanelLayout.setVisibility(View.GONE);
                MixInfo mixInfo=mixInfos.get(0);
                GlideUtils.loadBitmap(this,mixInfo.getThumbPath(),coverImage);
                vodPlayer.startPlay(mixInfo.getMixPath());
                vodPlayer.setPlayListener(new ITXLivePlayListener(){
                    @Override
                    public void onPlayEvent(int event, Bundle bundle){
                        // restart on play end, hide the cover shortly after playback begins
                        if (event== 2006){
                            vodPlayer.startPlay(mixInfo.getMixPath());
                            coverImage.setVisibility(View.VISIBLE);
                        }else if (event==2004){
                            // The cover stays up 300 ms past the begin event; posting through
                            // handler lets onDestroy cancel the pending hide.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    coverImage.setVisibility(View.GONE);
                                }
                            },300);
                        }
                    }
                    @Override
                    public void onNetStatus(Bundle bundle){}
                });
            }
        }
    }

    private void setupCells(ArrayList<RectF> cells) {
        // The order matters: createCellLayouts reads cellRects and writes each rectangle into its
        // MixInfo, and buildScene (called from initPlayerData) then places each clip by that
        // rectangle.
        cellRects = cells;
        createCellLayouts();
        initPlayerData();
        setPlaybackListeners(videoView);
        videoView.start();
        if (ListUtil.isNotEmpty(mixInfos)) {
            int size = mixInfos.size();
            // The cover canvas is 960 px high, with its width scaled to the frame ratio. A
            // 1080x1440 frame gives width 720, so cellWidth is 360 and cellHeight is 480 (half the
            // canvas height).
            int width=(int) (960.0*viewWidth/viewHeight);
            cellWidth = width / 2;
            cellHeight = 480;
            // With two clips, each cell is cellWidth wide by 960 high.
            if (size==2){
                MixInfo info = mixInfos.get(0);
                firstBitmap = BitmapUtil.loadBitmap(info.getThumbPath());
                MixInfo secondMixInfo = mixInfos.get(1);
                secondBitmap=BitmapUtil.loadBitmap(secondMixInfo.getThumbPath());
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(info.getMixPath());
                    int videoHeight = Integer.valueOf(mediaMetadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));//视频高度
                    int videoWidth = Integer.valueOf(mediaMetadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));//视频宽度
                    // If the cell is relatively wider than the video, the thumbnail is scaled to
                    // the cell width and trimmed top and bottom; otherwise it is scaled to height
                    // 960 and trimmed at the sides. For a 360-wide cell and a 1080x1920 video,
                    // 0.375 is less than 0.5625, so the scaled width is 540, halfWidth is
                    // (540-360)/2=90 and the scale is 0.5.
                    if (cellWidth*1.0 / 960 >= videoWidth*1.0 / videoHeight){
                        int cutHeight = (int) (((int) (cellWidth * videoHeight*1.0 / videoWidth) - 960) / 2d);
                        firstBitmap=BitmapUtil.cropBitmap(firstBitmap, (float) (cellWidth*1.0/videoWidth), cellWidth, 960+cutHeight, cutHeight, 0);
                    }else {
                        int halfWidth=(int) (((int) (videoWidth * 960*1.0 / videoHeight) - cellWidth) / 2d);
                        firstBitmap=BitmapUtil.cropBitmap(firstBitmap, (float) (960*1.0/videoHeight), cellWidth+halfWidth, 960, 0, halfWidth);
                    }
                } catch (Exception ex) {
                    Log.e("MultiPreviewActivity", ex.toString());
                }
                // Release sits outside the try, so it runs whether or not the crop succeeded.
                releaseRetriever(mediaMetadataRetriever);

                MediaMetadataRetriever mediaMetadataRetriever2 = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever2.setDataSource(secondMixInfo.getMixPath());
                    int videoHeight = Integer.valueOf(mediaMetadataRetriever2
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));//视频高度
                    int videoWidth = Integer.valueOf(mediaMetadataRetriever2
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));//视频宽度
                    if (cellWidth*1.0 / 960 >= videoWidth*1.0 / videoHeight){
                        int cutHeight = (int) (((int) (cellWidth * videoHeight*1.0 / videoWidth) - 960) / 2d);
                        secondBitmap=BitmapUtil.cropBitmap(secondBitmap, (float) (cellWidth*1.0/videoWidth), cellWidth, 960+cutHeight, cutHeight, 0);
                    }else {
                        int halfWidth=(int) (((int) (videoWidth * 960*1.0 / videoHeight) - cellWidth) / 2d);
                        secondBitmap=BitmapUtil.cropBitmap(secondBitmap, (float) (960*1.0/videoHeight), cellWidth+halfWidth, 960, 0, halfWidth);
                    }
                }catch (Exception ex){
                    Log.e("MultiPreviewActivity", ex.toString());
                }
                releaseRetriever(mediaMetadataRetriever2);

                // The first clip is on the left and the second on the right, matching the cell
                // order.
                Bitmap mergeBitmapsHorizontally = BitmapUtil.mergeBitmapsHorizontally(firstBitmap, secondBitmap, false);
                // The file is named by the current time in milliseconds inside
                // SelectVideoActivity.imageDir.
                String totlePath= SelectVideoActivity.imageDir+"/"+System.currentTimeMillis()+".jpg";
                BitmapUtil.saveBitmap(mergeBitmapsHorizontally,totlePath);
                // The cover path is stored on the first clip, so it also travels back inside the
                // media_objects list.
                info.setName(totlePath);
                outputPath=totlePath;
            }else if (size==3){
                MixInfo info = mixInfos.get(0);
                firstBitmap = BitmapUtil.loadBitmap(info.getThumbPath());
                MixInfo secondMixInfo = mixInfos.get(1);
                secondBitmap=BitmapUtil.loadBitmap(secondMixInfo.getThumbPath());
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(info.getMixPath());
                    int videoHeight = Integer.valueOf(mediaMetadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));//视频高度
                    int videoWidth = Integer.valueOf(mediaMetadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));//视频宽度
                    // The top cell is the full canvas width by cellHeight, so it uses width in
                    // place of cellWidth. For width 720 and a 1920x1080 video, 1.5 is less than
                    // 1.778, so the scaled width is 853 and halfWidth is (853-720)/2=66.
                    if (width*1.0 / cellHeight >= videoWidth*1.0 / videoHeight){
                        int cutHeight = (int) (((int) (width * videoHeight*1.0 / videoWidth) - cellHeight) / 2d);
                        firstBitmap=BitmapUtil.cropBitmap(firstBitmap, (float) (width*1.0/videoWidth), width, cellHeight+cutHeight, cutHeight, 0);
                    }else {
                        int halfWidth=(int) (((int) (videoWidth * cellHeight*1.0 / videoHeight) - width) / 2d);
                        firstBitmap=BitmapUtil.cropBitmap(firstBitmap, (float) (cellHeight*1.0/videoHeight), width+halfWidth, cellHeight, 0, halfWidth);
                    }
                } catch (Exception ex) {
                    Log.e("MultiPreviewActivity", ex.toString());
                }
                releaseRetriever(mediaMetadataRetriever);

                MediaMetadataRetriever mediaMetadataRetriever2 = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever2.setDataSource(secondMixInfo.getMixPath());
                    int videoHeight = Integer.valueOf(mediaMetadataRetriever2
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));//视频高度
                    int videoWidth = Integer.valueOf(mediaMetadataRetriever2
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));//视频宽度
                    // The two bottom cells are each cellWidth by cellHeight and follow the same
                    // crop rule.
                    if (cellWidth*1.0 / cellHeight >= videoWidth*1.0 / videoHeight){
                        int cutHeight = (int) (((int) (cellWidth * videoHeight*1.0 / videoWidth) - cellHeight) / 2d);
                        secondBitmap=BitmapUtil.cropBitmap(secondBitmap, (float) (cellWidth*1.0/videoWidth), cellWidth, cellHeight+cutHeight, cutHeight, 0);
                    }else {
                        int halfWidth=(int) (((int) (videoWidth * cellHeight*1.0 / videoHeight) - cellWidth) / 2d);
                        secondBitmap=BitmapUtil.cropBitmap(secondBitmap, (float) (cellHeight*1.0/videoHeight), cellWidth+halfWidth, cellHeight, 0, halfWidth);
                    }
                }catch (Exception ex){
                    Log.e("MultiPreviewActivity", ex.toString());
                }
                releaseRetriever(mediaMetadataRetriever2);

                MixInfo threeInfo = mixInfos.get(2);
                thirdBitmap=BitmapUtil.loadBitmap(threeInfo.getThumbPath());
                MediaMetadataRetriever mediaMetadataRetriever3 = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever3.setDataSource(threeInfo.getMixPath());
                    int videoHeight = Integer.valueOf(mediaMetadataRetriever3
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));//视频高度
                    int videoWidth = Integer.valueOf(mediaMetadataRetriever3
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));//视频宽度
                    if (cellWidth*1.0 / cellHeight >= videoWidth*1.0 / videoHeight){
                        int cutHeight = (int) (((int) (cellWidth * videoHeight*1.0 / videoWidth) - cellHeight) / 2d);
                        thirdBitmap=BitmapUtil.cropBitmap(thirdBitmap, (float) (cellWidth*1.0/videoWidth), cellWidth, cellHeight+cutHeight, cutHeight, 0);
                    }else {
                        int halfWidth=(int) (((int) (videoWidth * cellHeight*1.0 / videoHeight) - cellWidth) / 2d);
                        thirdBitmap=BitmapUtil.cropBitmap(thirdBitmap, (float) (cellHeight*1.0/videoHeight), cellWidth+halfWidth, cellHeight, 0, halfWidth);
                    }
                }catch (Exception ex){
                    Log.e("MultiPreviewActivity", ex.toString());
                }
                releaseRetriever(mediaMetadataRetriever3);

                // The merge is skipped if any thumbnail failed to decode, which leaves outputPath
                // unchanged.
                if (firstBitmap!=null&&secondBitmap!=null&&thirdBitmap!=null){
                    // The bottom row (second beside third) is built first and then stacked under
                    // the top clip.
                    Bitmap mBitmap = BitmapUtil.mergeBitmapsHorizontally(secondBitmap, thirdBitmap, false);
                    Bitmap mergeBitmapsVertically = BitmapUtil.mergeBitmapsVertically(firstBitmap, mBitmap, false);
                    String totlePath=SelectVideoActivity.imageDir+"/"+System.currentTimeMillis()+".jpg";
                    BitmapUtil.saveBitmap(mergeBitmapsVertically,totlePath);
                    info.setName(totlePath);
                    outputPath=totlePath;
                }

            }
        }

    }

    /**
     * Builds two full-frame overlay layouts per cell, each clipped to that cell's rectangle, and
     * links both to the cell's MixItem.
     */
    private void createCellLayouts() {
        int pos = 0;
        // Clearing first keeps repeated calls from leaving stale entries that would break the
        // index alignment with cellRects.
        previewHolders.clear();
        mixHolders.clear();
        FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        bottomLeftParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomLeftParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        bottomRightParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomRightParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        centerParams.gravity = Gravity.CENTER;
        VideoPreviewLayout firstLayout;
        startTime = System.currentTimeMillis();
        int size=cellRects.size();
        // The first pass assumes mixInfos has at least as many entries as cellRects. Each view id
        // is set to its cell index.
        for (int i = 0; i < size; ++i) {
            MixItem holder = new MixItem();
            MixInfo mi = mixInfos.get(i);
            RectF showRect = cellRects.get(i);
            mi.setMixRect(showRect);
            holder.setMixInfo(mi);
            firstLayout = new VideoPreviewLayout(playerContainer.getContext(), null);
            firstLayout.setClearBorderLine(true);
            firstLayout.setId(i);
            playerContainer.addView(firstLayout, para);
            firstLayout.setCustomRect(showRect);
            firstLayout.setHolder(holder);
            MixPreviewState state = new MixPreviewState();
            state.setFirstLayout(firstLayout);
            previewHolders.add(state);
            mixHolders.add(holder);
        }
        // inJustDecodeBounds reads only the icon's dimensions, without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_square_add, options);
        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;
        // The second pass adds another layout per cell after all the first ones, so in the
        // FrameLayout's z-order they sit above them and share the same MixItem.
        for(pos=0; pos < size; ++pos) {
            RectF showRect = cellRects.get(pos);
            VideoPreviewLayout layout = new VideoPreviewLayout(playerContainer.getContext(), null);
            layout.setClearBorderLine(true);
            layout.setId(pos);
            playerContainer.addView(layout, para);
            layout.setCustomRect(showRect);
            layout.setHolder(mixHolders.get(pos));
            previewHolders.get(pos).setSecondLayout(layout);
            previewHolders.get(pos).setCurrentItem(mixHolders.get(pos));
        }
    }

    private void initPlayerData() {
        Log.e("MultiPreviewActivity", "initPlayerData ");
        // Resetting drops any earlier scene and music before the rebuild.
        virtualVideo.reset();
        videoView.setAspectRatioFitMode(AspectRatioFitMode.IGNORE_ASPECTRATIO);
        if (buildScene(virtualVideo)) {
            try {
                // A build failure is only printed; the player then never reports prepared, so
                // playerPrepared stays false.
                virtualVideo.build(videoView);
                Log.e("MultiPreviewActivity", "initPlayerData: build end");
            } catch (InvalidStateException ex) {
                ex.printStackTrace();
            }
        } else {
            Log.e("MultiPreviewActivity", "initPlayerData: 没有视频!");
        }
    }

    private boolean buildScene(VirtualVideo virtualVideo) {
        int mixSize = mixInfos.size();
        Scene scene = VirtualVideo.createScene();
        try {
            // A full-frame asset image is added first so it sits beneath the clips and shows
            // through the border gaps.
            MediaObject mediaObject = new MediaObject(this, ModeUtils.toAssetUri("ic_171717.png"));
            mediaObject.setShowRectF(new RectF(0, 0, 1, 1));
            scene.addMedia(mediaObject);
        } catch (InvalidArgumentException ex) {
            ex.printStackTrace();
        }

        // Each clip with a non-empty path is added at its cell rectangle with its volume factor,
        // speed and fit mode. A clip that throws is skipped, and the remaining clips are still
        // added.
        for(int i = 0; i < mixSize; i++) {
            MixInfo mixInfo = mixInfos.get(i);
            if (mixInfo != null) {
                Log.e("MultiPreviewActivity", "reload: " + mixInfo.getMixPath() + ">> mask:" + mixInfo.getMask());
                if (!TextUtils.isEmpty(mixInfo.getMixPath())) {
                    try {
                        MediaObject mediaObject = new MediaObject(mixInfo.getMixPath());
                        mediaObject.setShowRectF(mixInfo.getMixRect());
                        mediaObject.setMixFactor(mixInfo.getVolumeFactor());
                        mediaObject.setSpeed(mixInfo.getSpeed());
                        mediaObject.setAspectRatioFitMode(mixInfo.getAspectRatioFitMode());
                        // A mask is attached only when a mask name is set; the name is passed as
                        // the mask's media path.
                        if (!TextUtils.isEmpty(mixInfo.getMaskName())) {
                            MaskObject mask = new MaskObject();
                            mask.setMediaPath(mixInfo.getMaskName());
                            mediaObject.setMaskObject(mask);
                        }

                        scene.addMedia(mediaObject);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The audio tracks go onto virtualVideo as music, not into the scene, and only
                // those with a channel factor above zero are added.
                ArrayList audios = mixInfo.getAudios();
                int audioSize;

                int j;
                if (audios != null) {
                    audioSize = audios.size();

                    for(j = 0; j < audioSize; ++j) {
                        AudioInfo info = (AudioInfo)audios.get(j);
                        if (info.getChannelFactor() > 0) {
                            try {
                                Log.e("MultiPreviewActivity", "reload: " + info.getStartOffset() + "<>" + info.getEndOffset() + "          line: " + info.getLeftGain() + "<>" + info.getRightGain() + ">>" + info.getPath());
                                virtualVideo.addMusic(info.getPath(), info.getStartOffset(), info.getEndOffset(), info.getLeftGain(), info.getRightGain(), info.getChannelFactor(), info.getVolume(), info.isLooping());
                            } catch (InvalidArgumentException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // The scene holds the background and every clip, and it is added once as the only scene.
        scene.setPermutationMode(PermutationMode.COMBINATION_MODE);
        virtualVideo.addScene(scene);
        return true;
    }

    private void setPlaybackListeners(VirtualVideoView videoView){
        videoView.setOnPlaybackListener(new VirtualVideoView.VideoViewListener() {
            private int durationMs;
            float duration;
            @Override
            public void onPlayerPrepared() {
                duration = videoView.getDuration();
                durationMs = toMillis(duration);
                // The onPause and onResume position handling is gated on this flag.
                playerPrepared =true;
                Log.e("MultiPreviewActivity","onPlayerPrepared duration: "+ durationMs);
            }

            @Override
            public boolean onPlayerError(int what, int extra) {
                Log.e("MultiPreviewActivity","onPlayerError: "+what + "..."+ extra);
                Log.e("MultiPreviewActivity","预览失败");
                return false;
            }

            @Override
            public void onPlayerCompletion() {
                Log.i("MultiPreviewActivity",currentIndex + "onPlayerCompletion:  播放完毕-->" + videoView.getDuration()+"..."+videoView.getCurrentPosition());

            }

            @Override
            public void onGetCurrentPosition(float position) {

            }
        });

        // Auto-repeat keeps the composed preview looping for as long as the screen is shown.
        videoView.setAutoRepeat(true);
        videoView.setOnInfoListener(new VirtualVideo.OnInfoListener() {
            @Override
            public boolean onInfo(int type, int arg0, Object arg1) {
                LogUtil.i("MultiPreviewActivity","onInfo: " + type + "..." + arg0 + "..." +arg1);
                return true;
            }
        });
    }

    /**
     * Converts seconds to milliseconds, truncating; for example, 12.5 s becomes 12500.
     */
    private int toMillis(float duration) {
        return (int) (duration * 1000);
    }

    /**
     * Release errors are only logged, so cover building carries on.
     */
    private void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ex) {
            Log.e("MultiPreviewActivity", ex.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vodPlayer.stopPlay(true);
        cloudVideoView.onDestroy();
        if (videoView != null){
            // The playback listener is cleared before stop and cleanup, so its prepared callback
            // can no longer change this activity's state.
            videoView.setOnPlaybackListener(null);
            videoView.stop();
            videoView.cleanUp();
        }
        if (handler!=null){
            handler.removeCallbacksAndMessages(null);
            handler=null;
        }
        virtualVideo.release();
        RecorderCore.unRegisterReceiver();
        RecorderCore.onExit(this);
    }

    private void submitResult() {
        Intent intent = new Intent();
        // The result carries the clips, the measured frame size and the cover path under
        // "totle_path"; the cover path is null if no cover was built.
        intent.putExtra("media_objects", mixInfos);
        intent.putExtra("height", viewHeight);
        intent.putExtra("width", viewWidth);
        intent.putExtra("totle_path", outputPath);
        // Result code 888 is set in both cases; when fromType is 1, the same intent, with
        // from_type added, also starts PostActivity.
        if (fromType==1){
            setResult(888, intent);
            intent.putExtra("from_type",fromType);
            intent.setClass(this,PostActivity.class);
            startActivity(intent);
        }else {
            setResult(888, intent);
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is kept on only while the activity is in the foreground; onPause clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (playerPrepared) {
            // A resumePosition of -1 means the player has not been paused since it became
            // prepared. Playback restarts only if it was playing at pause time.
            if (resumePosition != -1) {
                videoView.seekTo(resumePosition);
                if (wasPlaying) {
                    videoView.start();
                }
            }
        }
    }

    private boolean playerPrepared=false;
    private float resumePosition =noIndex;
    private boolean wasPlaying=false;
    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (playerPrepared) {
            // The playing state is captured before pausing, so onResume can tell a user-paused
            // preview from one paused only by leaving the screen.
            wasPlaying = videoView.isPlaying();
            if (this.wasPlaying) {
                videoView.pause();
            }
            resumePosition = videoView.getCurrentPosition();
        }
    }
}
