/*
 * Runs a split-screen recording screen in which two or three cells, each a normalized rectangle of
 * one shared player frame, are filled with a camera take, a picked album clip or a downloaded card
 * video, and all of them are previewed together. cellRects drives rebuildCells, which pairs each
 * rect with a MixItem in holders and a MixPreviewState in cellList; rebuildPlayer then builds a
 * VirtualVideo scene from every holder that has a mix path. Tapping a cell opens the camera inside
 * it through selectCell, openCell and prepareRecorder. Finished takes go into the clip list of the
 * ApiConstants singleton, and applyPendingMix writes the joined result back into that cell.
 * selectedIndex, currentMix and that shared clip list tie these steps together, while uiHandler
 * counts recording seconds on the main thread. The cell geometry is built only after the first
 * layout pass, because setupPreviewLayout needs the container's measured size.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.functions.Action1;
import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.custom.CircleProgressView;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.mixvideo.api.ApiConstants;
import com.android.soulsense.mixvideo.api.model.MusicInfo;
import com.android.soulsense.mixvideo.api.model.MusicInfoImpl;
import com.android.soulsense.mixvideo.api.model.ProjectInfo;
import com.android.soulsense.mixvideo.mix.AudioInfo;
import com.android.soulsense.mixvideo.mix.ClipVideoInfo;
import com.android.soulsense.mixvideo.mix.MaskInfo;
import com.android.soulsense.mixvideo.mix.MixInfo;
import com.android.soulsense.mixvideo.mix.MixItem;
import com.android.soulsense.mixvideo.mix.MixPreviewState;
import com.android.soulsense.mixvideo.mix.ModeUtils;
import com.android.soulsense.mixvideo.ui.VideoPreviewLayout;
import com.android.soulsense.mixvideo.util.MixPathUtil;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.MultiClipInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.FileUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.lib.utils.ThreadPoolUtils;
import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.RecorderConfig;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

public class MultiSquaredActivity extends BaseAnalyActivity implements View.OnClickListener {

    /**
     * Chooses which control views stand for cells 0 and 1: the One and Two views in two-cell mode,
     * the Three and Four views otherwise. Cell 2 only ever uses the Five views. Every method that
     * shows or hides per-cell controls branches on this flag, so it must be updated before those
     * methods run.
     */
    private boolean twoCellMode = true; // false:3为布局,true: 2格布局
    private TextView logoText;
    private TextView postText;
    private ImageView backButton;
    private RelativeLayout titleBar;
    private TextView twoCellTab;
    private TextView threeCellTab;
    private FrameLayout twoCellContainer;
    private FrameLayout recordContainer;
    private ImageView flashOne;
    private ImageView beautyOne;
    private ImageView deleteOne;
    private RelativeLayout controlOne;
    private TextView timeOne;
    private ImageView flashTwo;
    private ImageView beautyTwo;
    private ImageView deleteTwo;
    private RelativeLayout controlTwo;
    private TextView timeTwo;
    private LinearLayout twoCellLayout;
    private LinearLayout recordLayout;
    private LinearLayout progressLayoutOne;
    private LinearLayout progressLayoutTwo;
    private LinearLayout progressLayoutThree;
    private LinearLayout progressLayoutFour;
    private LinearLayout progressLayoutFive;
    private ImageView flashThree;
    private ImageView beautyThree;
    private ImageView deleteThree;
    private RelativeLayout controlThree;
    private TextView timeThree;
    private ImageView flashFour;
    private ImageView beautyFour;
    private ImageView deleteFour;
    private RelativeLayout controlFour;
    private TextView timeFour;
    private TextView progressTextOne;
    private TextView progressTextTwo;
    private TextView progressTextThree;
    private TextView progressTextFour;
    private TextView progressTextFive;
    private ImageView flashFive;
    private ImageView beautyFive;
    private ImageView deleteFive;
    private RelativeLayout controlFive;
    private TextView timeFive;
    private LinearLayout threeCellLayout;
    private ImageView albumButton;
    private ImageView recordButton;
    private ImageView recordStopButton;
    private TextView recordText;
    private ImageView changeCameraButton;
    private CircleProgressView progressCircle;
    private DeleteDialog deleteDialog;
    private ImageView thumbOne;
    private ImageView thumbTwo;
    private ImageView thumbThree;
    private ImageView thumbFour;
    private ImageView thumbFive;
    private boolean flashOn;
    private boolean beautyOn;
    /**
     * Set from the return value of startRecord. It is cleared when recording stops, either from
     * the button or when the ticker reaches the time limit. The record button reads it to decide
     * between starting and stopping.
     */
    private boolean isRecording; // 正在录制
    /**
     * Seconds counted by message 0 of uiHandler: incremented once per tick and reset to zero by
     * message 1. It feeds both the time labels and the circular progress view.
     */
    private int recordedSeconds = 0;
    /**
     * Subscription to MultiClipInfo events from RxBus, made in initData and unsubscribed in
     * onDestroy.
     */
    private Subscription loadSubscription;
    /**
     * Holds the subscription of the most recent downloadVideo call that had to use the network.
     * onDestroy unsubscribes it.
     */
    private Subscription downloadSubscription;

    private String videoPathOne;
    private String videoPathTwo;
    private String videoPathThree;
    /**
     * Maximum recording length read from preferences. Every use divides it by 1000, so it is
     * treated as milliseconds: for 15000 the progress circle gets a maximum of 15 and the ticker
     * stops at 15.
     */
    private long totalDuration;
    private int durationOne;
    private int durationTwo;
    private int durationThree;
    private String posterUrlOne;
    private String posterUrlTwo;
    private String posterUrlThree;
    /**
     * Origin of the screen, read from the from_type extra: 1 means card videos are downloaded into
     * the cells, and 2 means ready MixInfo objects arrive in media_objects. It also gates the
     * delay on the post button and whether releaseCache deletes cached files.
     */
    private int fromType;
    private AppPreferences configUtil;
    /**
     * Timestamp read from the time extra. With fromType 1, taps on the post button less than 3000
     * ms after it are ignored.
     */
    private long launchTime;
    private ArrayList<String> stagedPaths;
    private ArrayList<String> stagedPathsExtra;
    /**
     * Video entries of the card passed in with fromType 1. The first three at most are downloaded
     * into cells 0 to 2.
     */
    private List<CardInfo.MultVideoInfo> cardVideos;

    private int defaultMode = 1;
    private RelativeLayout previewContainer;

    /**
     * One entry per cell, in the same order as cellRects and holders, so an index here, an index
     * in holders and selectedIndex all name the same cell.
     */
    private ArrayList<MixPreviewState> cellList = new ArrayList<>();

    /**
     * Cell rectangles in normalized 0 to 1 coordinates of the player frame. Replacing this list
     * and calling rebuildCells is how the layout switches between two and three cells.
     */
    private ArrayList<RectF> cellRects = new ArrayList<>();
    private PreviewFrameLayout previewFrame;
    private FrameLayout playerParent;
    private VirtualVideoView player;
    /**
     * Both set in initData, in milliseconds. The minimum is 3000; the maximum is totalDuration
     * truncated to whole seconds, so 15500 becomes 15000.
     */
    private int minDurationMs;
    private int maxDurationMs;
    private int layoutWidth;
    private int layoutHeight;
    private VirtualVideo virtualVideo;
    private float playSpeed = 1.0f;

    /**
     * One MixItem per current cell. loadScene, refreshAddButtons and the visibility helpers walk
     * it by position, and holderAt looks items up by their rect hash.
     */
    private ArrayList<MixItem> holders = new ArrayList<>();
    private ArrayList<MixItem> holdersBackup = new ArrayList<>();
    /**
     * Keeps MixItems across layout switches so that filled cells survive a change from three cells
     * to two and back. rebuildCells refills holders from it before adding fresh items.
     */
    private ArrayList<MixItem> holdersPrevious = new ArrayList<>();

    private FrameLayout.LayoutParams addLayoutParams = null;
    private FrameLayout.LayoutParams removeLayoutParams = null;
    private VideoPreviewLayout selectedLayout = null; //选中的layout
    /**
     * Reset to false by openCell. When it is true, handleRecordEnd runs confirmJoin with no
     * callback right after saving a take.
     */
    private boolean skipJoin = false;
    /**
     * The subscribeClipLoad handler writes a picked clip into this MixInfo, so a cell must have
     * been selected before a pick arrives.
     */
    private MixInfo currentMix = null; // 当前选中的CELL
    private final int noIndex = -1;
    /**
     * Index of the cell whose camera is open, or noIndex when none is. Many branches release that
     * cell's camera before doing anything else, and applyPendingMix resets this to noIndex once
     * the cell is filled.
     */
    private int selectedIndex = noIndex;
    private int selectedId = noIndex;
    private MixPreviewState currentCell;
    /**
     * 播放器当前播放或录制的视频/音频位置
     */
    private float playPosition = 0;
    private boolean mixModified = false;

    private ArrayList<MaskInfo> masks = new ArrayList<>();
    private String maskPath = "";
    private long lastOpenTime;
    private boolean hasPendingAudio;
    private String recordPath;
    private String recordAudioPath;
    /**
     * Gap between neighbouring cells in normalized units. Each rect gives up halfCellGap on the
     * side facing its neighbour, so two cells that meet at 0.5 leave exactly cellGap between them.
     */
    private float cellGap;
    private float halfCellGap;
    private long launchTimeUnusedGuard;
    ArrayList<MixInfo> mediaObjects = new ArrayList<>();
    /**
     * Audio tracks recorded for the open cell. selectCell creates or empties it, handleRecordEnd
     * appends one entry per kept take, and applyPendingMix hands it to the cell's MixInfo.
     */
    private ArrayList<AudioInfo> audioList = null;

    /**
     * Main-thread ticker for the recording UI. Message 0 updates the time labels, advances
     * recordedSeconds and reposts itself every 1000 ms until the limit. Message 1 restores each
     * filled cell's full duration, resets the counter and the circle, and drops every pending
     * message, which ends the chain.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Formatted before the increment, so the first tick, which is sent immediately
                    // on start, shows zero seconds for the open cell.
                    String time = ListUtil.formatTime(recordedSeconds);
                    // Cells 0 and 1 each have a label in both layouts, so both labels are written
                    // and whichever layout is visible shows the count.
                    if (selectedIndex == 0) {
                        timeOne.setText(time);
                        timeThree.setText(time);
                    } else if (selectedIndex == 1) {
                        timeTwo.setText(time);
                        timeFour.setText(time);
                    } else if (selectedIndex == 2) {
                        timeFive.setText(time);
                    }

                    // Filled cells also show the running count while it does not exceed their
                    // effective duration cast to int, so their labels advance alongside the take.
                    if (ListUtil.isNotEmpty(holders)) {
                        for (int i = 0; i < holders.size(); i++) {
                            MixItem mixItem = holders.get(i);
                            if (null != mixItem) {
                                MixInfo mixInfo = mixItem.getMixInfo();
                                if (null != mixInfo && !TextUtils.isEmpty(mixInfo.getMixPath())) {
                                    int effectiveDuration = (int) mixInfo.getEffectiveDuration();
                                    if (recordedSeconds <= effectiveDuration) {
                                        if (i == 0) {
                                            timeOne.setText(time);
                                            timeThree.setText(time);
                                        } else if (i == 1) {
                                            timeTwo.setText(time);
                                            timeFour.setText(time);
                                        } else if (i == 2) {
                                            timeFive.setText(time);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Incremented after display. With totalDuration 15000 the limit is 15: the
                    // tick sent at start makes the counter 1, and the tick 14 seconds later makes
                    // it 15, which ends the recording.
                    recordedSeconds = recordedSeconds + 1;
                    progressCircle.setProgress(recordedSeconds);
                    if (recordedSeconds >= totalDuration / 1000) {
                        // Same stop sequence as the stop button: message 1 resets the count, the
                        // record controls swap back, the action buttons are dimmed with only post
                        // left active, and the recorder is stopped.
                        if (isRecording) {
                            uiHandler.sendEmptyMessage(1);
                            recordLayout.setVisibility(View.VISIBLE);
                            recordContainer.setVisibility(View.INVISIBLE);
                            setActionAlpha(albumButton, 0.5f,
                                    recordButton, 0.5f,
                                    recordText, 0.5f,
                                    changeCameraButton, 0.5f,
                                    postText, 1f);
                            stopRecord();
                            isRecording = false;
                        }
                    } else {
                        // Reposts only while the count is under the limit, so the chain ends on
                        // its own once the limit is reached.
                        uiHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
                case 1:
                    // 恢复时间
                    if (ListUtil.isNotEmpty(holders)) {
                        for (int i = 0; i < holders.size(); i++) {
                            MixItem mixItem = holders.get(i);
                            if (null != mixItem) {
                                MixInfo mixInfo = mixItem.getMixInfo();
                                if (null != mixInfo && !TextUtils.isEmpty(mixInfo.getMixPath())) {

                                    // Once recording ends, each filled cell's time label goes back
                                    // to its full effective duration.
                                    String totalTime = ListUtil.formatTime((int) mixInfo.getEffectiveDuration());
                                    if (i == 0) {
                                        timeOne.setText(totalTime);
                                        timeThree.setText(totalTime);
                                    } else if (i == 1) {
                                        timeTwo.setText(totalTime);
                                        timeFour.setText(totalTime);
                                    } else if (i == 2) {
                                        timeFive.setText(totalTime);
                                    }
                                }
                            }
                        }
                    }

                    progressCircle.setProgress(0);
                    recordedSeconds = 0;
                    // Removing every pending message here is what stops the once-a-second chain of
                    // message 0.
                    uiHandler.removeCallbacksAndMessages(null);
                    break;
            }
        }
    };
    /**
     * Receives recorder events after prepareRecorder registers it through onPrepare. For a
     * finished take it appends the clip and its audio to the shared clip list, then fills the open
     * cell through runWithJoin.
     */
    private IRecorderCallBack recorderCallback = new IRecorderCallBack() {
        String tag = "IRecorderCallBack";

        // Adds up the media durations of the clips already in the shared list, skipping any
        // non-positive value. It is called before the new clip is added, so the sum is the new
        // take's start time: clips of 3.0 and 2.5 give 5.5.
        private float sumClipDuration() {
            List<ClipVideoInfo> clips = getClipList();
            float total;
            if (clips != null) {
                total = 0f;
                for (ClipVideoInfo clip : clips) {
                    float duration = VirtualVideo.getMediaInfo(clip.getName(), null);
                    total = duration > 0f ? duration + total : total;
                }
            } else {
                total = 0f;
            }
            return total;
        }

        @Override
        public void onRecordFailed(int error, String msg) {
            Log.e(tag, "onRecordFailed:" + error + msg);
        }

        @Override
        public void onRecordEnd(int state, String msg) {
            // End states below 1 are logged and otherwise ignored, so a failed take leaves the
            // cell and the clip list untouched.
            if (state < 1) {

                Log.e(this.tag, "onRecordEnd:" + state + msg);
                return;
            }
            handleRecordEnd(state);
        }

        private void handleRecordEnd(int state) {
            Log.e(this.tag, "onRecordEndImp:  录制完毕 " + state + ".,..");

            // Passing false makes every filled cell's thumbnail visible again after recording hid
            // them.
            setAllThumbsVisible(false);

            if (-1 != selectedIndex && cellList.get(selectedIndex).getSecondLayout() != null) {
            }
            // Pairs the take's video file with its separate audio file at the current speed. The
            // final flag is true only when the end state is 4.
            ClipVideoInfo videoInfo = new ClipVideoInfo(recordPath, recordAudioPath, playSpeed, state == 4);


            // Takes of 0.01 or shorter are not kept: their video file is deleted instead of being
            // added to the list.
            if (videoInfo.getDuration() > 0.01f) {
                // Computed before the add. With earlier clips totalling 5.5 and a new take of 4.0,
                // the player seeks to 9.5, the end of the new take.
                float startPos = sumClipDuration();
                getClipList().add(videoInfo);

                float overlayDuration = VirtualVideo.getMediaInfo(videoInfo.getName(), null);
                float endPos = startPos + overlayDuration;
                Log.e(this.tag, "onRecordEndImp: " + overlayDuration + ">>>" + endPos);
                player.seekTo(endPos);

                cellList.get(selectedIndex).getSecondLayout();
                if (secondsToMs(ApiConstants.getInstance().getTotalDuration()) > minDurationMs && !mixModified) {
                }

                try {
                    // The take's audio is placed from startPos to startPos plus its duration
                    // divided by speed, so at speed 1.0 a 4.0 take after 5.5 covers 5.5 to 9.5. A
                    // failure while building it is only printed, so the video clip is still kept.
                    AudioInfo audioInfo = new AudioInfo(recordAudioPath, playSpeed, true);
                    audioInfo.setGains(startPos, audioInfo.getDuration() / playSpeed + startPos);
                    audioList.add(audioInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                FileUtils.deleteAll(recordPath);

            }

            // skipJoin is cleared by openCell. When it is set, the join runs here with no callback
            // before the cell is updated below.
            if (skipJoin) {
                try {
                    confirmJoin(null);
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            }

            // The open cell's camera view is released before its item is marked with state 2 and
            // its add button hidden. runWithJoin then joins the takes and writes the result into
            // the cell.
            releaseLayout(cellList.get(selectedIndex).getFirstLayout());
            MixItem holder = cellList.get(selectedIndex).getCurrentItem();
            if (null != holder) {
                holder.getMixInfo().setState(2);
                holder.getLeftView().setImageResource(R.mipmap.ic_square_add);
                holder.getLeftView().setVisibility(View.GONE);
            }
            Log.e(this.tag, "onRecordSave ");
            runWithJoin(new JoinEndCallback() {
                @Override
                public void onJoinEnd() {
                    Log.e(tag, "onRecordSave onJoinEnd");
                }
            });

        }

        @Override
        public void onRecordBegin(int state, String msg) {
            Log.e(tag, "onRecordBegin: " + state + ".,.." + msg);
            // State 1 means recording started. The player position is read and, unless it is
            // already at the end, playback starts so the other cells play alongside the take;
            // setAllThumbsVisible(true) hides their thumbnails.
            if (state == 1) {
                if (selectedIndex != noIndex) {
                    VideoPreviewLayout recordView = cellList.get(selectedIndex).getSecondLayout();
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    layoutParams.rightMargin = CoreUtils.dpToPixel(5f);
                }
                playPosition = player.getCurrentPosition();

                if (playPosition < player.getDuration()) {
                    player.start();
                    setAllThumbsVisible(true);
                }
            } else {
                Log.e(tag, "录制失败" + msg);
            }
        }

        @Override
        public void onPrepared(int state, String msg) {
            Log.i(tag, "onPrepared: " + state + ">>" + msg);
            if (state == 1) {
                // Once the recorder reports it is prepared, the colour effect is set to "0".
                RecorderCore.setColorEffect(Integer.toString(0));
            }
        }

        @Override
        public void onPermissionFailed(int way, String msg) {
            Log.e(tag, "onRecordFailed:  授权失败" + way + msg);
        }

        @Override
        public void onGetRecordStatus(int recordTime, int tempSpeed, int secondRecordMaxTime) {
            int total = secondsToMs(ApiConstants.getInstance().getTotalDuration()) + recordTime;
        }

        @Override
        public void onCamera(int type, String msg) {
            Log.e(tag, "onRecordFailed:  打开相机失败" + type + msg);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_multi_squared;
    }

    @Override
    protected void initViews() {
        // Cells 0 and 1 each have one control set in the two-cell layout (One, Two) and another in
        // the three-cell layout (Three, Four); the Five views belong only to the third cell.
        logoText = (TextView) findViewById(R.id.tv_logo);
        postText = (TextView) findViewById(R.id.tv_post);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleBar = (RelativeLayout) findViewById(R.id.rl_title);
        twoCellTab = (TextView) findViewById(R.id.tv_two_cell);
        threeCellTab = (TextView) findViewById(R.id.tv_three_cell);
        twoCellContainer = (FrameLayout) findViewById(R.id.fl_two);


        flashOne = (ImageView) findViewById(R.id.iv_flash_one);
        beautyOne = (ImageView) findViewById(R.id.iv_beauty_one);
        deleteOne = (ImageView) findViewById(R.id.iv_delete_one);
        controlOne = (RelativeLayout) findViewById(R.id.rl_control_one);
        timeOne = (TextView) findViewById(R.id.tv_time_one);
        recordContainer = (FrameLayout) findViewById(R.id.fl_record);


        flashTwo = (ImageView) findViewById(R.id.iv_flash_two);
        beautyTwo = (ImageView) findViewById(R.id.iv_beauty_two);
        deleteTwo = (ImageView) findViewById(R.id.iv_delete_two);
        controlTwo = (RelativeLayout) findViewById(R.id.rl_control_two);
        timeTwo = (TextView) findViewById(R.id.tv_time_two);
        twoCellLayout = (LinearLayout) findViewById(R.id.ll_two);


        recordLayout = (LinearLayout) findViewById(R.id.ll_record);

        progressLayoutOne = (LinearLayout) findViewById(R.id.ll_pro_one);
        progressLayoutTwo = (LinearLayout) findViewById(R.id.ll_pro_two);
        progressLayoutThree = (LinearLayout) findViewById(R.id.ll_pro_three);
        progressLayoutFour = (LinearLayout) findViewById(R.id.ll_pro_four);
        progressLayoutFive = (LinearLayout) findViewById(R.id.ll_pro_five);


        flashThree = (ImageView) findViewById(R.id.iv_flash_three);
        beautyThree = (ImageView) findViewById(R.id.iv_beauty_three);
        deleteThree = (ImageView) findViewById(R.id.iv_delete_three);
        controlThree = (RelativeLayout) findViewById(R.id.rl_control_three);
        timeThree = (TextView) findViewById(R.id.tv_time_three);


        flashFour = (ImageView) findViewById(R.id.iv_flash_four);
        beautyFour = (ImageView) findViewById(R.id.iv_beauty_four);
        deleteFour = (ImageView) findViewById(R.id.iv_delete_four);
        controlFour = (RelativeLayout) findViewById(R.id.rl_control_four);
        timeFour = (TextView) findViewById(R.id.tv_time_four);


        progressTextOne = (TextView) findViewById(R.id.tv_pro_one);
        progressTextTwo = (TextView) findViewById(R.id.tv_pro_two);
        progressTextThree = (TextView) findViewById(R.id.tv_pro_three);
        progressTextFour = (TextView) findViewById(R.id.tv_pro_four);
        progressTextFive = (TextView) findViewById(R.id.tv_pro_five);


        flashFive = (ImageView) findViewById(R.id.iv_flash_five);
        beautyFive = (ImageView) findViewById(R.id.iv_beauty_five);
        deleteFive = (ImageView) findViewById(R.id.iv_delete_five);
        controlFive = (RelativeLayout) findViewById(R.id.rl_control_five);
        timeFive = (TextView) findViewById(R.id.tv_time_five);
        threeCellLayout = (LinearLayout) findViewById(R.id.ll_three);


        albumButton = (ImageView) findViewById(R.id.iv_album);
        recordButton = (ImageView) findViewById(R.id.iv_record);
        recordStopButton = (ImageView) findViewById(R.id.iv_record_stop);
        recordText = (TextView) findViewById(R.id.tv_record);
        changeCameraButton = (ImageView) findViewById(R.id.iv_change);
        progressCircle = (CircleProgressView) findViewById(R.id.pro_video);


        thumbOne = (ImageView) findViewById(R.id.iv_one);
        thumbTwo = (ImageView) findViewById(R.id.iv_two);
        thumbThree = (ImageView) findViewById(R.id.iv_three);
        thumbFour = (ImageView) findViewById(R.id.iv_four);
        thumbFive = (ImageView) findViewById(R.id.iv_five);

        // 事件
        twoCellTab.setOnClickListener(this);
        threeCellTab.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        recordStopButton.setOnClickListener(this);
        changeCameraButton.setOnClickListener(this);

        deleteOne.setOnClickListener(this);
        deleteTwo.setOnClickListener(this);
        deleteThree.setOnClickListener(this);
        deleteFour.setOnClickListener(this);
        deleteFive.setOnClickListener(this);

        postText.setOnClickListener(this);

        // All five flash views share one onClick case, as do the five beauty views, and each case
        // updates the icons of every cell together.
        flashOne.setOnClickListener(this);
        flashTwo.setOnClickListener(this);
        flashThree.setOnClickListener(this);
        flashFour.setOnClickListener(this);
        flashFive.setOnClickListener(this);

        beautyOne.setOnClickListener(this);
        beautyTwo.setOnClickListener(this);
        beautyThree.setOnClickListener(this);
        beautyFour.setOnClickListener(this);
        beautyFive.setOnClickListener(this);

        findViewById(R.id.iv_back).setOnClickListener(this);

        previewFrame = (PreviewFrameLayout) findViewById(R.id.previewFrame);
        playerParent = (FrameLayout) findViewById(R.id.playerParent);
        player = (VirtualVideoView) findViewById(R.id.player);
    }

    @Override
    protected void initData() {
        logoText.setText(R.string.multigrid_creation);
        postText.setText(R.string.preview);
        // Sizes are zero until the first layout pass, so the cell geometry and the player are
        // built in this listener, which removes itself so it runs only once. By the time it fires,
        // the rest of initData, including fromType and totalDuration, has already run.
        twoCellContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                twoCellContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setupPreviewLayout();
            }
        });

        stagedPaths = new ArrayList<>(3);
        stagedPathsExtra = new ArrayList<>(3);
        setupControlStates();
        subscribeClipLoad();

        configUtil = AppPreferences.getInstance(getApplicationContext());
        // The progress circle counts whole seconds: totalDuration 15000 gives a maximum of 15,
        // which matches the ticker's limit.
        totalDuration = configUtil.getMaxVideoSize();
        progressCircle.setMaxProgress((int) (totalDuration / 1000));
        progressCircle.setProgress(0);


        fromType = getIntent().getIntExtra("from_type", 0);
        launchTime = getIntent().getLongExtra("time", 0);

        // minDurationMs is 3000. maxDurationMs passes totalDuration through whole-second
        // truncation first, so 15500 becomes 15000.
        minDurationMs = secondsToMs(3.0f);
        maxDurationMs = secondsToMs(totalDuration / 1000);
    }

    /**
     * Listens for picked clips arriving as MultiClipInfo events and writes each one into
     * currentMix, the MixInfo of the last selected cell. A cell must therefore have been selected
     * before an event arrives.
     */
    private void subscribeClipLoad() {
        loadSubscription = RxBus.getInstance().observe(MultiClipInfo.class)
                .subscribe(new Action1<MultiClipInfo>() {
                    @Override
                    public void call(MultiClipInfo multiClipInfo) {
                        onClipLoaded(multiClipInfo);
                    }

                    public void onClipLoaded(MultiClipInfo multiClipInfo) {
                        if (multiClipInfo != null) {
                            String videoPath = multiClipInfo.getPath();
                            long duration = multiClipInfo.getDuration();
                            multiClipInfo.getUrl();

                            // Any open camera is released and the selection cleared before the
                            // clip is stored.
                            if (selectedIndex != noIndex) {
                                releaseLayout(cellList.get(selectedIndex).getFirstLayout());
                                setControlsVisible(false);
                                selectedIndex = noIndex;
                            }
                            playSpeed = 1.0f;
                            // The same path is given as both sources. State -1 and the expanding
                            // fit mode match what applyLocalVideo and applyMixToCell set for a
                            // loaded clip.
                            currentMix.setSources(videoPath, videoPath, duration);
                            currentMix.setState(-1);
                            currentMix.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);

                            // The cell is found by its rect hash. When found, onMixLoaded makes a
                            // thumbnail and rebuilds the player; otherwise only the player is
                            // rebuilt.
                            MixItem mixItem = holderAt(currentMix.getMixRectHash());
                            if (null != mixItem) {
                                mixItem.setMixInfo(currentMix);
                                mixItem.getLeftView().setVisibility(View.GONE);
                                onMixLoaded(currentMix);
                            } else {
                                rebuildPlayer();
                            }

                            // Add buttons reappear for empty cells, and the action row is left
                            // with only the post button active.
                            refreshAddButtons(false);

                            setControlsVisible(false);
                            selectedLayout = null;
                            setActionAlpha(albumButton, 0.5f,
                                    recordButton, 0.5f,
                                    recordText, 0.5f,
                                    changeCameraButton, 0.5f,
                                    postText, 1f);
                        }
                    }
                });
    }

    /**
     * Initial controls: the first two-cell slot shows flash and beauty, while the second shows
     * only its time label.
     */
    private void setupControlStates() {
        setControlVisibility(flashOne, true, beautyOne, true, deleteOne, false, timeOne, false);
        setControlVisibility(flashTwo, false, beautyTwo, false, deleteTwo, false, timeTwo, true);
    }

    /**
     * Runs once after the first layout. It sizes the thumbnails, sets the player aspect ratio,
     * builds the two-cell geometry, the cells and the player, then fills cells from the intent
     * according to fromType.
     */
    private void setupPreviewLayout() {
        int screenWidth = ViewUtils.getScreenWidth(this);
        // Only one of the two cell layouts is visible and the gone one measures 0, so the other
        // one's height is used instead.
        int containerHeight = twoCellLayout.getHeight();
        if (containerHeight == 0) {
            containerHeight = threeCellLayout.getHeight();
        }
        // Post starts dimmed and disabled because no cell is filled yet.
        postText.setTextColor(getResources().getColor(R.color.color_80ffffff));
        postText.getBackground().setAlpha(128);
        postText.setClickable(false);
        // Negative margins let each thumbnail overflow its cell so it fills the cell at 9:16. With
        // a 1080 px screen and a 1280 px container, widthOffset is (720 - 540) / 2 = 90,
        // threeCellWidth is 320 and heightOffset is (1920 - 640) / 2 = 640.
        int widthOffset = (int) ((containerHeight * 9.0 / 16.0 - screenWidth / 2.0) / 2.0);
        int threeCellWidth = (int) (containerHeight / 2.0 / 2.0);
        int heightOffset = (int) ((16.0 * screenWidth / 9.0 - containerHeight / 2.0) / 2.0);
        ViewUtils.setMargins(thumbOne, -widthOffset, 0, -widthOffset, 0);
        ViewUtils.setMargins(thumbTwo, -widthOffset, 0, -widthOffset, 0);
        ViewUtils.setMargins(thumbThree, 0, -heightOffset, 0, -heightOffset);
        ViewUtils.setMargins(thumbFour, -widthOffset, -threeCellWidth, -widthOffset, -threeCellWidth);
        ViewUtils.setMargins(thumbFive, -widthOffset, -threeCellWidth, -widthOffset, -threeCellWidth);


        // The player frame takes the container's aspect ratio, which is why this must run after
        // layout; a height of 0 would give an infinite ratio.
        layoutWidth = twoCellContainer.getWidth();
        layoutHeight = twoCellContainer.getHeight();
        virtualVideo = new VirtualVideo();
        previewFrame.setAspectRatio((float) (layoutWidth * 1.0 / layoutHeight));
        player.setPreviewAspectRatio((float) (layoutWidth * 1.0 / layoutHeight));
        // With halfCellGap at about 0.0013333, the left cell ends at about 0.49867 and the right
        // cell starts at about 0.50133.
        cellGap = 0.0026666666f;
        halfCellGap = cellGap / 2.0f;
        ArrayList<RectF> rects = new ArrayList<>();
        rects.add(new RectF(0f, 0f, 0.5f - halfCellGap, 1.0f));
        rects.add(new RectF(0.5f + halfCellGap, 0f, 1.0f, 1.0f));
        cellRects = rects;
        // Order matters here: rebuildCells fills holders, rebuildPlayer builds the scene from
        // holders, refreshAddButtons needs each holder's add view, and only then is the playback
        // listener bound.
        rebuildCells();
        rebuildPlayer();
        refreshAddButtons(false);
        bindPlayerListeners(player);

        // 处理下载过来的视频
        if (fromType == 1) {
            CardInfo cardInfo = (CardInfo) getIntent().getSerializableExtra("card_info");
            cardVideos = cardInfo.getMultVideo();
            if (ListUtil.isNotEmpty(cardVideos)) {
                if (cardVideos.size() > 1) {
                    twoCellMode = false;
                    setTwoCellLayout(false);
                    switchTabs(twoCellMode);
                    CardInfo.MultVideoInfo multVideoInfo = cardVideos.get(0);
                    posterUrlOne = multVideoInfo.getPoster_url();
                    durationOne = multVideoInfo.getDuration();
                    progressLayoutThree.setVisibility(View.VISIBLE);
                    GlideUtils.loadImageSource(this, posterUrlOne, thumbThree);
                    videoPathOne = downloadVideo(multVideoInfo.getVideo_url(), progressTextThree, progressLayoutThree, 0, durationOne);

                    CardInfo.MultVideoInfo twoVideoInfo = cardVideos.get(1);
                    posterUrlTwo = twoVideoInfo.getPoster_url();
                    durationTwo = twoVideoInfo.getDuration();
                    progressLayoutFour.setVisibility(View.VISIBLE);
                    GlideUtils.loadImageSource(this, posterUrlTwo, thumbFour);
                    videoPathTwo = downloadVideo(twoVideoInfo.getVideo_url(), progressTextFour, progressLayoutFour, 1, durationTwo);
                    if (cardVideos.size() > 2) {
                        CardInfo.MultVideoInfo threeVideoInfo = cardVideos.get(2);
                        posterUrlThree = threeVideoInfo.getPoster_url();
                        GlideUtils.loadImageSource(this, posterUrlThree, thumbFive);
                        durationThree = threeVideoInfo.getDuration();
                        progressLayoutFive.setVisibility(View.VISIBLE);
                        videoPathThree = downloadVideo(threeVideoInfo.getVideo_url(), progressTextFive, progressLayoutFive, 2, durationThree);
                    }
                } else {
                    twoCellMode = true;
                    setTwoCellLayout(true);
                    switchTabs(twoCellMode);
                    CardInfo.MultVideoInfo multVideoInfo = cardVideos.get(0);
                    durationOne = multVideoInfo.getDuration();
                    GlideUtils.loadImageSource(this, multVideoInfo.getPoster_url(), thumbOne);
                    posterUrlOne = multVideoInfo.getPoster_url();
                    progressLayoutOne.setVisibility(View.VISIBLE);
                    videoPathOne = downloadVideo(multVideoInfo.getVideo_url(), progressTextOne, progressLayoutOne, 0, durationOne);
                }
            }
            // After loading, album, record and camera switch are dimmed and unclickable, and post
            // is enabled.
            setActionAlpha(albumButton, 0.5f,
                    recordButton, 0.5f,
                    recordText, 0.5f,
                    changeCameraButton, 0.5f,
                    postText, 1f);
        } else if (fromType == 2) {
            // Media objects from the caller: three switch to three cells, one is forced into the
            // left rect of the two-cell layout, and any other count is applied cell by cell in the
            // two-cell layout.
            mediaObjects = getIntent().getParcelableArrayListExtra("media_objects");
            if (ListUtil.isNotEmpty(mediaObjects)) {
                int size = mediaObjects.size();
                if (size == 3) {
                    twoCellMode = false;
                    setTwoCellLayout(false);
                    switchTabs(twoCellMode);
                    for (int i = 0; i < size; i++) {
                        MixInfo mixInfo = mediaObjects.get(i);
                        applyMixToCell(mixInfo, i);
                    }
                } else {
                    twoCellMode = true;
                    setTwoCellLayout(true);
                    switchTabs(twoCellMode);
                    if (size == 1) {
                        MixInfo mixInfo = mediaObjects.get(0);
                        RectF rectF = new RectF(0f, 0f, 0.5f - halfCellGap, 1.0f);
                        mixInfo.setMixRect(rectF);
                        applyMixToCell(mixInfo, 0);
                    } else {
                        for (int i = 0; i < size; i++) {
                            MixInfo mixInfo = mediaObjects.get(i);
                            applyMixToCell(mixInfo, i);
                        }
                    }
                }
            }
            setActionAlpha(albumButton, 0.5f,
                    recordButton, 0.5f,
                    recordText, 0.5f,
                    changeCameraButton, 0.5f,
                    postText, 1f);
        }
    }

    /**
     * Switches geometry. The old add buttons are hidden first, the new rects replace cellRects,
     * then cells, player, add buttons and listener are rebuilt in that order. Three cells are a
     * full-width top half plus two bottom quarters, each shrunk by halfCellGap on the sides that
     * face a neighbour.
     */
    private void setTwoCellLayout(boolean isTwo) {
        refreshAddButtons(true);
        ArrayList<RectF> rects = new ArrayList<>();
        if (isTwo) {
            rects.add(new RectF(0f, 0f, 0.5f - halfCellGap, 1.0f));
            rects.add(new RectF(0.5f + halfCellGap, 0f, 1.0f, 1.0f));
        } else {
            rects.add(new RectF(0f, 0f, 1.0f, 0.5f - halfCellGap));
            rects.add(new RectF(0f, 0.5f + halfCellGap, 0.5f - halfCellGap, 1.0f));
            rects.add(new RectF(0.5f + halfCellGap, 0.5f + halfCellGap, 1.0f, 1.0f));
        }
        cellRects = rects;
        rebuildCells();
        rebuildPlayer();
        refreshAddButtons(false);
        bindPlayerListeners(player);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_two_cell:
                twoCellMode = true;
                // Only cell 2 (an index above 1) disappears when going to two cells, so an open
                // camera there is released and the selection cleared. An open cell 0 or 1 stays
                // selected, and rebuildCells reopens its camera.
                if (selectedIndex > 1) {
                    releaseLayout(cellList.get(selectedIndex).getFirstLayout());
                    selectedIndex = noIndex;
                    selectedLayout = null;
                }
                setTwoCellLayout(true);
                switchTabs(twoCellMode);
                // Runs after the tab switch so the controls of the now-visible layout reflect each
                // holder's state.
                updateCellStates();
                break;
            case R.id.tv_three_cell:
                twoCellMode = false;
                setTwoCellLayout(false);
                switchTabs(twoCellMode);
                updateCellStates();
                break;
            case R.id.iv_flash_one:
            case R.id.iv_flash_two:
            case R.id.iv_flash_three:
            case R.id.iv_flash_four:
            case R.id.iv_flash_five:
                // 闪光灯
                if (!RecorderCore.isFaceFront()) {
                    // Flash is only toggled on the rear camera, and flashOn flips only when the
                    // recorder accepts the new mode. All five icons are updated so both layouts
                    // agree.
                    boolean flashMode = RecorderCore.getFlashMode();
                    if (RecorderCore.setFlashMode(!flashMode)) {
                        flashOn = !flashOn;
                        if (flashOn) {
                            flashOne.setImageResource(R.drawable.ic_flash_lamp_open);
                            flashTwo.setImageResource(R.drawable.ic_flash_lamp_open);
                            flashThree.setImageResource(R.drawable.ic_flash_lamp_open);
                            flashFour.setImageResource(R.drawable.ic_flash_lamp_open);
                            flashFive.setImageResource(R.drawable.ic_flash_lamp_open);

                        } else {
                            flashOne.setImageResource(R.drawable.ic_flash_lamp_close);
                            flashTwo.setImageResource(R.drawable.ic_flash_lamp_close);
                            flashThree.setImageResource(R.drawable.ic_flash_lamp_close);
                            flashFour.setImageResource(R.drawable.ic_flash_lamp_close);
                            flashFive.setImageResource(R.drawable.ic_flash_lamp_close);
                        }
                    }
                }
                break;
            case R.id.iv_beauty_one:
            case R.id.iv_beauty_two:
            case R.id.iv_beauty_three:
            case R.id.iv_beauty_four:
            case R.id.iv_beauty_five:
                // 美颜
                if (RecorderCore.isSupportBeautify()) {
                    // When beautify is supported, the recorder's beautify flag is inverted and
                    // beautyOn flipped. While beautyOn is true every view shows ic_beauty_close;
                    // otherwise every view shows ic_beauty_open.
                    boolean isOpenBeautify = RecorderCore.isBeautifyEnabled();
                    RecorderCore.enableBeautify(!isOpenBeautify);
                    beautyOn = !beautyOn;
                    if (beautyOn) {
                        beautyOne.setImageResource(R.drawable.ic_beauty_close);
                        beautyTwo.setImageResource(R.drawable.ic_beauty_close);
                        beautyThree.setImageResource(R.drawable.ic_beauty_close);
                        beautyFour.setImageResource(R.drawable.ic_beauty_close);
                        beautyFive.setImageResource(R.drawable.ic_beauty_close);
                    } else {
                        beautyOne.setImageResource(R.drawable.ic_beauty_open);
                        beautyTwo.setImageResource(R.drawable.ic_beauty_open);
                        beautyThree.setImageResource(R.drawable.ic_beauty_open);
                        beautyFour.setImageResource(R.drawable.ic_beauty_open);
                        beautyFive.setImageResource(R.drawable.ic_beauty_open);
                    }
                }
                break;
            // Delete buttons map to holder indexes: One and Three to cell 0, Two and Four to cell
            // 1, Five to cell 2. After clearing, all of that cell's controls, including its time
            // label, are hidden.
            case R.id.iv_delete_one:
                deleteCell(0);
                setCellControls(0, false);
                break;
            case R.id.iv_delete_two:
                deleteCell(1);
                setCellControls(1, false);
                break;
            case R.id.iv_delete_three:
                deleteCell(0);
                setCellControls(0, false);
                break;
            case R.id.iv_delete_four:
                deleteCell(1);
                setCellControls(1, false);
                break;
            case R.id.iv_delete_five:
                deleteCell(2);
                setCellControls(2, false);
                break;
            // Opens the video picker with from set to 2 and request code 700. onActivityResult
            // here acts only on result code 888.
            case R.id.iv_album:
                // 相册
                ActivityLauncher.startActivityWithSerializableForResult(this,
                        SelectVideoActivity.class, "from", Integer.valueOf(2), 700);
                break;
            // One case serves both the start and the stop button, and isRecording decides which
            // applies. setControlsVisible(true) hides the open cell's delete button while
            // recording; false shows it again.
            case R.id.iv_record:
            case R.id.iv_record_stop:
                // 录制
                setControlsVisible(!isRecording);
                if (isRecording) {
                    // Stopping is refused until recordedSeconds exceeds 3; because the first tick
                    // fires at start, that is about three seconds in. The early return skips the
                    // stop sequence, so recording continues.
                    if (recordedSeconds <= 3) {
                        ToastUtils.showShortToast(getApplicationContext(), R.string.limit_video);
                        return;
                    }
                    uiHandler.sendEmptyMessage(1);
                    recordLayout.setVisibility(View.VISIBLE);
                    recordContainer.setVisibility(View.INVISIBLE);
                    setActionAlpha(albumButton, 0.5f,
                            recordButton, 0.5f,
                            recordText, 0.5f,
                            changeCameraButton, 0.5f,
                            postText, 1f);
                    stopRecord();
                    isRecording = false;
                } else {
                    // Starting leaves only the record button and its label fully opaque.
                    // setActionAlpha disables clicks on anything below alpha 1.
                    setActionAlpha(albumButton, 0.5f,
                            recordButton, 1f,
                            recordText, 1f,
                            changeCameraButton, 0.5f,
                            postText, 0.5f);
                    // isRecording is true only when startRecord actually began a recording. The
                    // ticker is started either way, replacing a tick that an earlier tap queued.
                    isRecording = startRecord();
                    recordLayout.setVisibility(View.INVISIBLE);
                    recordContainer.setVisibility(View.VISIBLE);
                    uiHandler.removeMessages(0);
                    uiHandler.sendEmptyMessage(0);
                }
                break;
            case R.id.iv_change:
                // 切换摄像头
                RecorderCore.switchCamera();
                break;
            case R.id.iv_back:
                // 返回
                if (hasAnyClip()) {
                    // With a filled cell a confirmation dialog is used: the first press only
                    // constructs it, and later presses call showDialog on that same instance.
                    // Confirming deletes cached files through releaseCache and finishes.
                    if (deleteDialog == null) {
                        deleteDialog = new DeleteDialog(this, new DeleteDialog.DeleteListener() {
                            @Override
                            public void onDelete() {
                                releaseCache();
                                // 直接结束
                                MultiSquaredActivity.this.finish();
                            }
                        });
                        deleteDialog.setTitle(R.string.are_you_give_up_and_exit);
                        deleteDialog.setDeleteText(R.string.sure);
                    } else {
                        deleteDialog.showDialog();
                    }
                } else {
                    releaseCache();
                    finish();
                }
                break;
            case R.id.tv_post:
                // With fromType 1, a tap less than 3000 ms after launchTime is ignored. For
                // example, launched at 10000 and tapped at 12500, nothing happens.
                if (fromType == 1) {
                    long now = System.currentTimeMillis();
                    if (now - launchTime < 3000) {
                        return;
                    }
                }
                goPreview();
                break;
        }
    }

    /**
     * Shows the matching cell layout and swaps the text colours and left icons of the two tabs. It
     * changes views only and leaves cellRects alone.
     */
    private void switchTabs(boolean isTwo) {

        if (isTwo) {
            twoCellLayout.setVisibility(View.VISIBLE);
            threeCellLayout.setVisibility(View.GONE);

            twoCellTab.setTextColor(getResources().getColor(R.color.color_ebebeb));
            Drawable drawable2 = getResources().getDrawable(R.mipmap.ic_two_cell_selected);
            twoCellTab.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);
            threeCellTab.setTextColor(getResources().getColor(R.color.color_747474));
            Drawable drawable3 = getResources().getDrawable(R.mipmap.ic_three_cell_un_selected);
            threeCellTab.setCompoundDrawablesWithIntrinsicBounds(drawable3, null, null, null);

        } else {
            twoCellLayout.setVisibility(View.GONE);
            threeCellLayout.setVisibility(View.VISIBLE);

            twoCellTab.setTextColor(getResources().getColor(R.color.color_747474));
            Drawable drawable2 = getResources().getDrawable(R.mipmap.ic_two_cell_un_selected);
            twoCellTab.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);
            threeCellTab.setTextColor(getResources().getColor(R.color.color_ebebeb));
            Drawable drawable3 = getResources().getDrawable(R.mipmap.ic_three_cell_selected);
            threeCellTab.setCompoundDrawablesWithIntrinsicBounds(drawable3, null, null, null);

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The screen stays on while this activity is in the foreground; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//清除屏幕常亮标志位
    }


    /**
     * The player is paused before the recorder stops, so playback of the other cells stops along
     * with the take. The recorder then reports through recorderCallback.onRecordEnd.
     */
    private void stopRecord() {
        Log.e("MultiSquaredActivity", "stopRecord: ");
        player.pause();
        RecorderCore.stopRecord();

    }

    /**
     * Returns true only when startRecordInternal was called, which means the recorder was neither
     * recording nor preparing. An exception inside that call is caught there and still leaves true
     * here.
     */
    private boolean startRecord() {
        boolean result = false;
        if (RecorderCore.isRecording()) {
            Log.e("MultiSquaredActivity", "startRecord: 录制中，，， 无法重复start录制");
            return false;
        }
        if (!RecorderCore.isPreparing()) {
            startRecordInternal();
            result = true;
        } else {
            Log.i("MultiSquaredActivity", "startRecord: 正在准备录制...");
        }
        return result;
    }

    private void startRecordInternal() {
        try {
            if (!RecorderCore.isRecording()
                    && !RecorderCore.isPreparing()) {

                // Fresh video and audio paths are made for each take. They stay in fields because
                // onRecordEnd reads them when the take finishes.
                recordPath = MixPathUtil.newVideoPath(MixPathUtil.getRecordDir());
                recordAudioPath = MixPathUtil.newAudioPath(MixPathUtil.getRecordDir());

                RecorderCore.startRecord(recordPath);
            } else {
                Log.e("MultiSquaredActivity", "正在录制...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts on selectedIndex. true leaves only that cell's time label visible; false shows delete
     * and time. The view set depends on twoCellMode, and noIndex matches no case, so then nothing
     * changes.
     */
    private void setControlsVisible(boolean isVisible) {
        switch (selectedIndex) {
            case 0:
                if (twoCellMode) {
                    if (isVisible) {
                        setControlVisibility(flashOne, false, beautyOne, false, deleteOne, false, timeOne, true);
                    } else {
                        setControlVisibility(flashOne, false, beautyOne, false, deleteOne, true, timeOne, true);
                    }
                } else {
                    if (isVisible) {
                        setControlVisibility(flashThree, false, beautyThree, false, deleteThree, false, timeThree, true);
                    } else {
                        setControlVisibility(flashThree, false, beautyThree, false, deleteThree, true, timeThree, true);
                    }
                }
                break;
            case 1:
                if (twoCellMode) {
                    if (isVisible) {
                        setControlVisibility(flashTwo, false, beautyTwo, false, deleteTwo, false, timeTwo, true);
                    } else {
                        setControlVisibility(flashTwo, false, beautyTwo, false, deleteTwo, true, timeTwo, true);
                    }
                } else {
                    if (isVisible) {
                        setControlVisibility(flashFour, false, beautyFour, false, deleteFour, false, timeFour, true);
                    } else {
                        setControlVisibility(flashFour, false, beautyFour, false, deleteFour, true, timeFour, true);
                    }
                }
                break;
            case 2:
                if (isVisible) {
                    setControlVisibility(flashFive, false, beautyFive, false, deleteFive, false, timeFive, true);
                } else {
                    setControlVisibility(flashFive, false, beautyFive, false, deleteFive, true, timeFive, true);
                }
                break;
        }
    }

    /**
     * Same mapping as setControlsVisible but for an explicit index. false hides everything,
     * including the time label, which is how a deleted cell is left.
     */
    private void setCellControls(int index, boolean isVisible) {
        switch (index) {
            case 0:
                if (twoCellMode) {
                    if (isVisible) {
                        setControlVisibility(flashOne, false, beautyOne, false, deleteOne, false, timeOne, true);
                    } else {
                        setControlVisibility(flashOne, false, beautyOne, false, deleteOne, false, timeOne, false);
                    }
                } else {
                    if (isVisible) {
                        setControlVisibility(flashThree, false, beautyThree, false, deleteThree, false, timeThree, true);
                    } else {
                        setControlVisibility(flashThree, false, beautyThree, false, deleteThree, false, timeThree, false);
                    }
                }
                break;
            case 1:
                if (twoCellMode) {
                    if (isVisible) {
                        setControlVisibility(flashTwo, false, beautyTwo, false, deleteTwo, false, timeTwo, true);
                    } else {
                        setControlVisibility(flashTwo, false, beautyTwo, false, deleteTwo, false, timeTwo, false);
                    }
                } else {
                    if (isVisible) {
                        setControlVisibility(flashFour, false, beautyFour, false, deleteFour, false, timeFour, true);
                    } else {
                        setControlVisibility(flashFour, false, beautyFour, false, deleteFour, false, timeFour, false);
                    }
                }
                break;
            case 2:
                if (isVisible) {
                    setControlVisibility(flashFive, false, beautyFive, false, deleteFive, false, timeFive, true);
                } else {
                    setControlVisibility(flashFive, false, beautyFive, false, deleteFive, false, timeFive, false);
                }
                break;
        }
    }

    /**
     * Used when a clip is loaded into a cell. false shows delete and time, true shows only time,
     * and either way the cell's thumbnail in the active layout is hidden so the video in the
     * player shows through.
     */
    private void setCellControlsAndThumb(int index, boolean isVisible) {
        switch (index) {
            case 0:
                if (twoCellMode) {
                    if (isVisible) {
                        setControlVisibility(flashOne, false, beautyOne, false, deleteOne, false, timeOne, true);
                    } else {
                        setControlVisibility(flashOne, false, beautyOne, false, deleteOne, true, timeOne, true);
                    }
                    thumbOne.setVisibility(View.INVISIBLE);
                } else {
                    if (isVisible) {
                        setControlVisibility(flashThree, false, beautyThree, false, deleteThree, false, timeThree, true);
                    } else {
                        setControlVisibility(flashThree, false, beautyThree, false, deleteThree, true, timeThree, true);
                    }
                    thumbThree.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                if (twoCellMode) {
                    if (isVisible) {
                        setControlVisibility(flashTwo, false, beautyTwo, false, deleteTwo, false, timeTwo, true);
                    } else {
                        setControlVisibility(flashTwo, false, beautyTwo, false, deleteTwo, true, timeTwo, true);
                    }
                    thumbTwo.setVisibility(View.INVISIBLE);
                } else {
                    if (isVisible) {
                        setControlVisibility(flashFour, false, beautyFour, false, deleteFour, false, timeFour, true);
                    } else {
                        setControlVisibility(flashFour, false, beautyFour, false, deleteFour, true, timeFour, true);
                    }
                    thumbFour.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                if (isVisible) {
                    setControlVisibility(flashFive, false, beautyFive, false, deleteFive, false, timeFive, true);
                } else {
                    setControlVisibility(flashFive, false, beautyFive, false, deleteFive, true, timeFive, true);
                }
                thumbFive.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Empties cell index. It clears the cell's labels in both layouts, hides its thumbnails,
     * pauses playback, then resets its MixInfo and rebuilds the player through clearCell. Finally
     * it enables post only if some cell still has a clip.
     */
    private void deleteCell(int index) {
        if (index == 0) {
            timeOne.setText("");
            timeThree.setText("");
        } else if (index == 1) {
            timeTwo.setText("");
            timeFour.setText("");
        } else if (index == 2) {
            timeFive.setText("");
        }
        setThumbImage(index, null, false);
        selectedLayout = null;
        MixItem holder = holders.get(index);
        pausePlayer();
        // clearCell finds the item by rect hash rather than by position, so the hash is taken from
        // the item's own rect.
        int hash = ModeUtils.hashRect(holder.getMixInfo().getMixRect());
        Log.e("MultiSquaredActivity", "onScreenODelLisenter: " + selectedIndex + ">>" + hash + ">>" + index);
        clearCell(hash);

        // Post is dimmed and unclickable once no cell has a clip left.
        if (!hasAnyClip()) {
            postText.setAlpha(0.5f);
            postText.setClickable(false);
        } else {
            postText.setAlpha(1.0f);
            postText.setClickable(true);
        }
    }

    /**
     * After a layout switch each holder's controls are set from its MixInfo. A clip shows delete
     * and time; no clip with state 1, which openCell and selectCell set, shows flash, beauty and
     * time; any other empty cell shows only time. Any index past 1 uses the Five views.
     */
    private void updateCellStates() {
        for (int i = 0; i < holders.size(); i++) {
            MixItem item = holders.get(i);
            if (item != null) {
                MixInfo info = item.getMixInfo();
                String path = info.getMixPath();
                int state = info.getState();

                if (i == 0) {
                    if (twoCellMode) {
                        if (TextUtils.isEmpty(path)) {
                            if (state == 1) {
                                setControlVisibility(flashOne, true, beautyOne, true, deleteOne, false, timeOne, true);
                            } else {
                                setControlVisibility(flashOne, false, beautyOne, false, deleteOne, false, timeOne, true);
                            }
                        } else {
                            setControlVisibility(flashOne, false, beautyOne, false, deleteOne, true, timeOne, true);
                        }

                    } else {
                        if (TextUtils.isEmpty(path)) {
                            if (state == 1) {
                                setControlVisibility(flashThree, true, beautyThree, true, deleteThree, false, timeThree, true);
                            } else {
                                setControlVisibility(flashThree, false, beautyThree, false, deleteThree, false, timeThree, true);
                            }
                        } else {
                            setControlVisibility(flashThree, false, beautyThree, false, deleteThree, true, timeThree, true);
                        }
                    }
                } else if (i == 1) {
                    if (twoCellMode) {
                        if (TextUtils.isEmpty(path)) {
                            if (state == 1) {
                                setControlVisibility(flashTwo, true, beautyTwo, true, deleteTwo, false, timeTwo, true);
                            } else {
                                setControlVisibility(flashTwo, false, beautyTwo, false, deleteTwo, false, timeTwo, true);
                            }
                        } else {
                            setControlVisibility(flashTwo, false, beautyTwo, false, deleteTwo, true, timeTwo, true);
                        }
                    } else {
                        if (TextUtils.isEmpty(path)) {
                            if (state == 1) {
                                setControlVisibility(flashFour, true, beautyFour, true, deleteFour, false, timeFour, true);
                            } else {
                                setControlVisibility(flashFour, false, beautyFour, false, deleteFour, false, timeFour, true);
                            }
                        } else {
                            setControlVisibility(flashFour, false, beautyFour, false, deleteFour, true, timeFour, true);
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(path)) {
                        if (state == 1) {
                            setControlVisibility(flashFive, true, beautyFive, true, deleteFive, false, timeFive, true);
                        } else {
                            setControlVisibility(flashFive, false, beautyFive, false, deleteFive, false, timeFive, true);
                        }
                    } else {
                        setControlVisibility(flashFive, false, beautyFive, false, deleteFive, true, timeFive, true);
                    }
                }

            }
        }

    }

    /**
     * Shows flash and beauty on the newly selected cell. Every other cell shows delete and time
     * when it has a clip, otherwise just time. For index 0 in either mode, and for index 1 in
     * two-cell mode, the selected cell's time label is hidden.
     */
    private void updateCellControls(int selectedIndex) {
        switch (selectedIndex) {
            case 0:
                if (twoCellMode) {
                    setControlVisibility(flashOne, true, beautyOne, true, deleteOne, false, timeOne, false);
                    MixItem mixItem = holders.get(1);
                    if (null != mixItem) {
                        if (TextUtils.isEmpty(mixItem.getMixInfo().getMixPath())) {
                            setControlVisibility(flashTwo, false, beautyTwo, false, deleteTwo, false, timeTwo, true);

                        } else {
                            setControlVisibility(flashTwo, false, beautyTwo, false, deleteTwo, true, timeTwo, true);

                        }
                    }
                } else {
                    setControlVisibility(flashThree, true, beautyThree, true, deleteThree, false, timeThree, false);

                    MixItem mixItem = holders.get(1);
                    if (null != mixItem) {
                        if (TextUtils.isEmpty(mixItem.getMixInfo().getMixPath())) {
                            setControlVisibility(flashFour, false, beautyFour, false, deleteFour, false, timeFour, true);

                        } else {
                            setControlVisibility(flashFour, false, beautyFour, false, deleteFour, true, timeFour, true);

                        }
                    }

                    MixItem mixItem1 = holders.get(2);
                    if (null != mixItem1) {
                        if (TextUtils.isEmpty(mixItem1.getMixInfo().getMixPath())) {
                            setControlVisibility(flashFive, false, beautyFive, false, deleteFive, false, timeFive, true);

                        } else {
                            setControlVisibility(flashFive, false, beautyFive, false, deleteFive, true, timeFive, true);

                        }
                    }
                }
                break;
            case 1:
                if (twoCellMode) {
                    setControlVisibility(flashTwo, true, beautyTwo, true, deleteTwo, false, timeTwo, false);
                    MixItem mixItem = holders.get(0);
                    if (null != mixItem) {
                        if (TextUtils.isEmpty(mixItem.getMixInfo().getMixPath())) {
                            setControlVisibility(flashOne, false, beautyOne, false, deleteOne, false, timeOne, true);

                        } else {
                            setControlVisibility(flashOne, false, beautyOne, false, deleteOne, true, timeOne, true);

                        }
                    }
                } else {
                    setControlVisibility(flashFour, true, beautyFour, true, deleteFour, false, timeFour, true);

                    MixItem mixItem = holders.get(0);
                    if (null != mixItem) {
                        if (TextUtils.isEmpty(mixItem.getMixInfo().getMixPath())) {
                            setControlVisibility(flashThree, false, beautyThree, false, deleteThree, false, timeThree, true);

                        } else {
                            setControlVisibility(flashThree, false, beautyThree, false, deleteThree, true, timeThree, true);

                        }
                    }

                    MixItem mixItem1 = holders.get(2);
                    if (null != mixItem1) {
                        if (TextUtils.isEmpty(mixItem1.getMixInfo().getMixPath())) {
                            setControlVisibility(flashFive, false, beautyFive, false, deleteFive, false, timeFive, true);

                        } else {
                            setControlVisibility(flashFive, false, beautyFive, false, deleteFive, true, timeFive, true);

                        }
                    }
                }
                break;
            case 2:
                setControlVisibility(flashFive, true, beautyFive, true, deleteFive, false, timeFive, true);

                MixItem mixItem2 = holders.get(0);
                if (null != mixItem2) {
                    if (TextUtils.isEmpty(mixItem2.getMixInfo().getMixPath())) {
                        setControlVisibility(flashThree, false, beautyThree, false, deleteThree, false, timeThree, true);

                    } else {
                        setControlVisibility(flashThree, false, beautyThree, false, deleteThree, true, timeThree, true);

                    }
                }

                MixItem mixItem3 = holders.get(1);
                if (null != mixItem3) {
                    if (TextUtils.isEmpty(mixItem3.getMixInfo().getMixPath())) {
                        setControlVisibility(flashFour, false, beautyFour, false, deleteFour, false, timeFour, true);

                    } else {
                        setControlVisibility(flashFour, false, beautyFour, false, deleteFour, true, timeFour, true);

                    }
                }
                break;
        }
    }

    /**
     * Applies setThumbVisible to every cell with a clip and skips empty ones. true hides the
     * thumbnails and false shows them.
     */
    private void setAllThumbsVisible(boolean visible) {
        for (int i = 0; i < holders.size(); i++) {
            if (TextUtils.isEmpty(holders.get(i).getMixInfo().getMixPath())) {
                continue;
            }
            setThumbVisible(i, visible);
        }
    }

    /**
     * true sets the cell's thumbnail INVISIBLE and false sets it VISIBLE, on the view that belongs
     * to the active layout.
     */
    private void setThumbVisible(int index, boolean isVisible) {
        switch (index) {
            case 0:
                if (twoCellMode) {
                    if (isVisible) {
                        thumbOne.setVisibility(View.INVISIBLE);
                    } else {
                        thumbOne.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isVisible) {
                        thumbThree.setVisibility(View.INVISIBLE);
                    } else {
                        thumbThree.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 1:
                if (twoCellMode) {
                    if (isVisible) {
                        thumbTwo.setVisibility(View.INVISIBLE);
                    } else {
                        thumbTwo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isVisible) {
                        thumbFour.setVisibility(View.INVISIBLE);
                    } else {
                        thumbFour.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2:
                if (isVisible) {
                    thumbFive.setVisibility(View.INVISIBLE);
                } else {
                    thumbFive.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * For cells 0 and 1 the image goes into both layouts' thumbnails, so switching layouts keeps
     * it. false hides those views without clearing the image.
     */
    private void setThumbImage(int index, String url, boolean isVisible) {
        switch (index) {
            case 0:
                if (isVisible) {
                    thumbOne.setVisibility(View.VISIBLE);
                    GlideUtils.loadImageSource(this, url, thumbOne);
                    thumbThree.setVisibility(View.VISIBLE);
                    GlideUtils.loadImageSource(this, url, thumbThree);
                } else {
                    thumbOne.setVisibility(View.INVISIBLE);
                    thumbThree.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                if (isVisible) {
                    thumbTwo.setVisibility(View.VISIBLE);
                    GlideUtils.loadImageSource(this, url, thumbTwo);
                    thumbFour.setVisibility(View.VISIBLE);
                    GlideUtils.loadImageSource(this, url, thumbFour);
                } else {
                    thumbTwo.setVisibility(View.INVISIBLE);
                    thumbFour.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                if (isVisible) {
                    thumbFive.setVisibility(View.VISIBLE);
                    GlideUtils.loadImageSource(this, url, thumbFive);
                } else {
                    thumbFive.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * 控制可见性
     */
    private void setControlVisibility(View flash, boolean flashVisible,
                                      View beauty, boolean beautyVisible,
                                      View delete, boolean deleteVisible,
                                      View time, boolean timeVisible) {
        // INVISIBLE rather than GONE keeps each icon's space reserved, so the remaining controls
        // of a cell do not shift.
        flash.setVisibility(flashVisible ? View.VISIBLE : View.INVISIBLE);
        beauty.setVisibility(beautyVisible ? View.VISIBLE : View.INVISIBLE);
        delete.setVisibility(deleteVisible ? View.VISIBLE : View.INVISIBLE);
        time.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Alpha doubles as the enabled state: album, record and camera switch are clickable only at
     * alpha 1, and the record label is only faded. Below 1, post also gets a dim text colour and
     * background alpha 128; at 1 it gets 255. So 0.5f disables a button and 1f enables it.
     */
    private void setActionAlpha(View album, float albumAlpha,
                                View record, float recordAlpha,
                                View recordText, float recordTextAlpha,
                                View change, float changeAlpha,
                                TextView send, float sendAlpha) {
        album.setAlpha(albumAlpha);
        if (albumAlpha < 1f) {
            album.setClickable(false);
        } else {
            album.setClickable(true);
        }
        record.setAlpha(recordAlpha);
        if (recordAlpha < 1f) {
            record.setClickable(false);
        } else {
            record.setClickable(true);
        }
        recordText.setAlpha(recordTextAlpha);
        change.setAlpha(changeAlpha);
        if (changeAlpha < 1f) {
            change.setClickable(false);
        } else {
            change.setClickable(true);
        }
        send.setAlpha(sendAlpha);
        if (sendAlpha < 1f) {
            send.setTextColor(getResources().getColor(R.color.color_80ffffff));
            send.getBackground().setAlpha(128);
            send.setClickable(false);
        } else {
            send.setTextColor(getResources().getColor(R.color.color_ffffff));
            send.getBackground().setAlpha(255);
            send.setClickable(true);
        }
    }


    /**
     * The subscriptions and handler are stopped before the player is cleaned up. The shared clip
     * list is cleared here because the singleton outlives this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        if (downloadSubscription != null && !downloadSubscription.isUnsubscribed()) {
            downloadSubscription.unsubscribe();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        if (deleteDialog != null) {
            deleteDialog.dismissDialog();
            deleteDialog = null;
        }
        // The playback listener is cleared first so completion callbacks do not reach this
        // activity while the player stops and cleans up.
        if (null != player) {
            player.setOnPlaybackListener(null);
            player.stop();
            player.cleanUp();
        }
        ApiConstants manager = ApiConstants.getInstance();
        if (null != manager) {
            List<ClipVideoInfo> clipList = manager.getClips();
            if (ListUtil.isNotEmpty(clipList)) {
                clipList.clear();
            }
        }
        if (null != virtualVideo) {
            virtualVideo.release();
        }

        // The recorder's receiver is unregistered and the recorder exited before holders is
        // emptied.
        RecorderCore.unRegisterReceiver();
        RecorderCore.onExit(this);
        if (ListUtil.isNotEmpty(holders)) {
            holders.clear();
        }
    }

    /**
     * Loads a local file straight into cell index's own item rather than into currentMix, as
     * downloads need. Any open camera is released, the MixInfo gets the path, state -1 and
     * expanding fit, its add button is hidden, and onMixLoaded makes a thumbnail and rebuilds the
     * player.
     */
    private void applyLocalVideo(String videoPath, long duration, int index) {

        setCellControlsAndThumb(index, false);
        setActionAlpha(albumButton, 0.5f,
                recordButton, 0.5f,
                recordText, 0.5f,
                changeCameraButton, 0.5f,
                postText, 1f);

        if (selectedIndex != noIndex) {
            releaseLayout(cellList.get(selectedIndex).getFirstLayout());
            setControlsVisible(false);
            selectedIndex = noIndex;
        }
        playSpeed = 1.0f;
        MixItem mixItem = cellList.get(index).getCurrentItem();
        MixInfo info = mixItem.getMixInfo();
        info.setSources(videoPath, videoPath, duration);
        info.setState(-1);
        info.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
        mixItem.setMixInfo(info);
        mixItem.getLeftView().setVisibility(View.GONE);
        onMixLoaded(info);
    }

    /**
     * Like applyLocalVideo, but installs a ready MixInfo object itself into cell index and keeps
     * its sources. The album button stays enabled here.
     */
    private void applyMixToCell(MixInfo mixInfo, int index) {
        setCellControlsAndThumb(index, false);
        setActionAlpha(albumButton, 1f,
                recordButton, 0.5f,
                recordText, 0.5f,
                changeCameraButton, 0.5f,
                postText, 1f);
        if (selectedIndex != noIndex) {
            releaseLayout(cellList.get(selectedIndex).getFirstLayout());
            setControlsVisible(false);
            selectedIndex = noIndex;
        }
        playSpeed = 1.0f;
        MixItem mixItem = cellList.get(index).getCurrentItem();
        mixItem.setMixInfo(mixInfo);
        mixInfo.setState(-1);
        mixInfo.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
        mixItem.setMixInfo(mixInfo);
        mixItem.getLeftView().setVisibility(View.GONE);
        onMixLoaded(mixInfo);
    }

    /**
     * Names the file "1" plus a hash of the URL plus ".mp4"; the leading "1" is the prefix
     * deleteGalleryFiles matches. An existing file is reused without network access. Otherwise the
     * body is streamed to disk on a computation thread, and the cell is filled on the main thread
     * when the stream completes.
     */
    private String downloadVideo(String video_url, TextView progressText, LinearLayout progressLayout, int currentIndex, long duration) {
        String localName = "1" + ListUtil.toHashName(video_url) + ".mp4";
        String filePath = SelectVideoActivity.videoDir + "/" + localName;
        File file = new File(filePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // A cached file is applied at once and its progress bar hidden.
        if (file.exists()) {
            progressLayout.setVisibility(View.GONE);
            applyLocalVideo(filePath, duration, currentIndex);
        } else {
            // The request runs on the io scheduler, the copy in doOnNext runs on computation, and
            // the subscriber runs on the main thread, where view updates are allowed.
            downloadSubscription = ApiClient.getRetrofit(this).create(ApiService.class).downloadFile(video_url)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .unsubscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.schedulers.Schedulers.computation())
                    .doOnNext(new Action1<ResponseBody>() {
                        @Override
                        public void call(ResponseBody responseBody) {
                            InputStream is = null;
                            byte[] buf = new byte[2048];
                            int len = 0;
                            FileOutputStream fos = null;
                            try {
                                is = responseBody.byteStream();
                                long total = responseBody.contentLength();
                                long sum = 0;

                                // An existing file is deleted so FileOutputStream starts from an
                                // empty one; otherwise the file is created first.
                                if (file.exists()) {
                                    file.delete();
                                } else {
                                    file.createNewFile();
                                }
                                fos = new FileOutputStream(file);
                                while ((len = is.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    sum += len;
                                    // Percentage of contentLength: 512000 of 2048000 bytes gives
                                    // 25. When the length is unknown, 0 or -1, progress stays at
                                    // 0.
                                    int progress = total > 0 ? (int) ((double) sum / total * 100.0) : 0;
                                    // The copy runs off the main thread, so the label is updated
                                    // through post.
                                    progressText.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressText.setText(String.format(MultiSquaredActivity.this.getResources().getString(R.string.video_download_progress), progress));
                                        }
                                    });
                                }
                                fos.flush();
                                Log.e("MultiSquaredActivity", "onsuccess: sum " + sum + " total " + total);
                            } catch (Exception e) {
                                Log.e("MultiSquaredActivity", "onError1: " + e.getMessage());
                                // A partial file would be reused as is on the next pick.
                                file.delete();
                                // Rethrowing routes the failure to onError, which hides the
                                // progress bar instead of filling the cell.
                                throw new RuntimeException(e);
                            } finally {
                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                } catch (IOException e) {
                                }
                                try {
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (IOException e) {

                                }
                            }
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {
                            progressLayout.setVisibility(View.GONE);
                            // A media scan is requested for the finished file before it is applied
                            // to its cell.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
                            applyLocalVideo(filePath, duration, currentIndex);
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.e("MultiSquaredActivity", "onError: " + e.getMessage());
                            progressLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNext(Object o) {

                        }
                    });

        }
        // The path is returned before any download completes; the cell is filled later, in
        // onCompleted.
        return file.getAbsolutePath();
    }

    /**
     * A result code of 888 is passed on to this activity's caller and the screen finishes; other
     * result codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 888:
                setResult(888, data);
                finish();
                break;
        }
    }

    /**
     * Truncates toward zero: 2.9999 seconds gives 2999.
     */
    private int secondsToMs(float seconds) {
        return (int) (seconds * 1000);
    }

    /**
     * True when any holder has a non-empty mix path. The back handling and the post button rely on
     * it.
     */
    private boolean hasAnyClip() {
        if (ListUtil.isNotEmpty(holders)) {
            for (int i = 0; i < holders.size(); i++) {
                MixItem mixItem = holders.get(i);
                if (null != mixItem) {
                    MixInfo mixInfo = mixItem.getMixInfo();
                    if (null != mixInfo && !TextUtils.isEmpty(mixInfo.getMixPath())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the per-cell objects for cellRects. holders is saved into holdersPrevious and
     * refilled from it up to the rect count. Every rect gets a first VideoPreviewLayout for the
     * camera and a second one that carries the add button and the holder. Existing items are
     * rebound to their new rect, so a clip follows its position index.
     */
    private void rebuildCells() {
        holdersPrevious.size();
        int currentCount = holders.size();
        // With two current items only the first two saved slots are overwritten, so a third cell's
        // item saved earlier survives. Three filled cells A, B, C: switching to two keeps [A,B,C]
        // saved and shows A and B; switching back overwrites slots 0 and 1 with A and B and shows
        // A, B and C again.
        if (currentCount == 2) {
            for (int i = 0; i < holders.size(); i++) {
                if (holdersPrevious.size() > i) {
                    holdersPrevious.set(i, holders.get(i));
                } else {
                    holdersPrevious.add(holders.get(i));
                }
            }
        } else if (currentCount == 3) {
            holdersPrevious.clear();
            for (int i = 0; i < holders.size(); i++) {
                holdersPrevious.add(holders.get(i));
            }
        }
        cellList.clear();
        holders.clear();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;

        removeLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        removeLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerParams.gravity = Gravity.CENTER;

        lastOpenTime = System.currentTimeMillis();
        int rectSize = cellRects.size();
        if (twoCellMode) {// 2 格
            for (int i = 0; i < holdersPrevious.size(); i++) {
                if (i > rectSize - 1) {
                    break;
                }
                holders.add(holdersPrevious.get(i));
            }
        } else {
            for (int i = 0; i < holdersPrevious.size(); i++) {
                if (i > rectSize - 1) {
                    break;
                }
                holders.add(holdersPrevious.get(i));
            }
        }

        // First pass: a fresh item per rect, given the mask of the same index when masks is
        // non-empty, and a first layout that later hosts the camera preview. A saved item at this
        // index takes the new rect and hash and drops back to state 0 if it has no clip; only
        // indexes without a saved item use the fresh one.
        for (int i = 0; i < rectSize; i++) {
            RectF rect = cellRects.get(i);
            MixItem mixItem = new MixItem();
            mixItem.setIndex(ModeUtils.hashRect(rect));
            MixInfo mixInfo = new MixInfo(rect);
            mixInfo.setState(0);
            if (null != masks && masks.size() > 0) {
                mixInfo.setMask(masks.get(i));
            }
            mixItem.setMixInfo(mixInfo);
            VideoPreviewLayout layout = new VideoPreviewLayout(playerParent.getContext(), null);
            layout.setClearBorderLine(true);
            layout.setId(i);
            playerParent.addView(layout, params);
            layout.setCustomRect(rect);
            layout.setHolder(mixItem);

            MixPreviewState mixState = new MixPreviewState();
            mixState.setFirstLayout(layout);
            cellList.add(mixState);

            if (ListUtil.isNotEmpty(holdersPrevious) && holdersPrevious.size() > i) {
                MixItem holder = holdersPrevious.get(i);
                holder.setIndex(ModeUtils.hashRect(rect));
                MixInfo info = holder.getMixInfo();
                info.setMixRect(rect);
                if (TextUtils.isEmpty(info.getMixPath())) {
                    info.setState(0);
                }
            } else {
                holders.add(mixItem);
            }
        }

        // inJustDecodeBounds reads only the add icon's size without decoding its pixels; the size
        // is needed to centre the icon on a mask position.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_square_add, options);
        int imgW = options.outWidth;
        int imgH = options.outHeight;

        // Second pass: a second layout per cell holds the add button, whose click goes to
        // CellClickListener for that index, and the cell's holder.
        for (int i = 0; i < rectSize; i++) {
            RectF rect = cellRects.get(i);
            VideoPreviewLayout layout = new VideoPreviewLayout(playerParent.getContext(), null);
            layout.setClearBorderLine(true);
            layout.setId(i);
            playerParent.addView(layout, params);
            layout.setCustomRect(rect);

            ImageView addView = new ImageView(this, null);
            addView.setImageResource(R.mipmap.ic_square_add);

            // The add button's view id is the hash code of "video" followed by the index.
            int id = idForIndex(i);
            addView.setId(id);
            holders.get(i).setLeftView(addView);
            addView.setOnClickListener(new CellClickListener(i));

            MixInfo mixInfo = holders.get(i).getMixInfo();
            PointF maskPosition = mixInfo.getMaskPosition();
            // With a mask position, the add button is centred on that point of the cell. Both
            // sizes scale by screen width: rect width 0.5 on a 1080 px screen gives 540, so x 0.5
            // puts the left margin at 270 minus half the icon width.
            if (maskPosition != null) {

                float width = mixInfo.getMixRect().width();
                int viewWidth = (int) (CoreUtils.getMetrics().widthPixels * width);

                float screenWidth = CoreUtils.getMetrics().widthPixels;
                int viewHeight = (int) (mixInfo.getMixRect().height() * screenWidth);


                FrameLayout.LayoutParams addParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addParams.leftMargin = (int) (viewWidth * maskPosition.x) - imgW / 2;
                addParams.topMargin = (int) (viewHeight * maskPosition.y) - imgH / 2;
                layout.addView(addView, addParams);
            } else {
                layout.addView(addView, centerParams);
            }

            layout.setHolder(holders.get(i));
            cellList.get(i).setSecondLayout(layout);
            cellList.get(i).setCurrentItem(holders.get(i));
            // The cell that was open before the rebuild gets its camera reopened on its new
            // layout.
            if (selectedIndex == i) {
                openCell(cellList.get(i));
            }
        }
        // With no clip anywhere, cell 0 is selected so the camera opens at once.
        if (!hasAnyClip()) {
            selectFirstCell();
        }
    }

    private int idForIndex(int index) {
        String name = "video" + index;
        return name.hashCode();
    }

    private void pausePlayer() {
        if (null != player) {
            boolean playing = player.isPlaying();
            if (playing) {
                player.pause();
            }
        }
    }

    /**
     * Makes this cell the recording target. The shared ApiConstants is re-initialised without
     * music, and its clip list is replaced by the cell's saved clips so new takes append after
     * them. The player then seeks to the project's total duration, and the camera is prepared in
     * the first layout's record container. selectedIndex is left to the callers.
     */
    private void openCell(MixPreviewState state) {
        ApiConstants.getInstance().init(this, (MusicInfo) null);
        ApiConstants.getInstance().getClips().clear();
        MixInfo mixInfo = state.getCurrentItem().getMixInfo();
        mixInfo.setState(1);
        List<ClipVideoInfo> videoInfos = mixInfo.getClips();
        if (null != videoInfos && videoInfos.size() > 0) {
            int size = videoInfos.size();
            for (int k = 0; k < size; k++) {
                ApiConstants.getInstance().getClips().add(videoInfos.get(k));
            }
        }
        playSpeed = 1.0f;
        skipJoin = false;

        float end = ApiConstants.getInstance().getProjectInfo().getTotalDuration();
        player.seekTo(end);

        previewContainer = state.getFirstLayout().getRecordContainer();
        prepareRecorder(state.getCurrentItem().getMixInfo().getMaskName());
        selectedId = state.getFirstLayout().getId();

        currentCell = state;
        joinAndRefresh(currentCell);
    }

    /**
     * Tears down any previous camera view and OSD, then configures 540x960 video at 24 fps and
     * 6000000 bps with the front camera, front mirroring and beautify level 5. A mask is set only
     * for a non-empty name. onPrepare then reports readiness through recorderCallback.onPrepared.
     */
    private void prepareRecorder(String mask) {
        RecorderCore.recycleCameraView();
        previewContainer.removeAllViews();
        if (RecorderCore.isRegistedOsd()) {
            RecorderCore.registerOSD(null);
        }
        RecorderConfig config = new RecorderConfig().setVideoSize(540, 960).setVideoFrameRate(24)
                .setVideoBitrate(6000000).setKeyFrameTime(0).setEnableFront(true).setEnableBeautify(true)
                .setBeauitifyLevel(5).setEnableFrontMirror(true);
        if (!TextUtils.isEmpty(mask)) {
            RecorderCore.setMaskPath(mask);
        }
        RecorderCore.setEncoderConfig(config);
        RecorderCore.onPrepare(previewContainer, recorderCallback);
    }

    /**
     * Resets the VirtualVideo, rebuilds the scene from holders and attaches it to the player;
     * build failures are only printed. Callers run this after changing holders so the preview
     * reflects them.
     */
    private void rebuildPlayer() {
        virtualVideo.reset();
        player.setAspectRatioFitMode(AspectRatioFitMode.IGNORE_ASPECTRATIO);
        if (loadScene(virtualVideo)) {
            try {
                virtualVideo.build(player);
            } catch (InvalidStateException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("MultiSquaredActivity", "initPlayerData: 没有视频!");
        }
    }

    /**
     * Builds one scene. A full-frame background image goes first, so gaps and empty cells show it.
     * Then each cell with a mix path gets a MediaObject placed at its rect with its volume, speed,
     * fit mode and mask. Audio tracks with a positive channel factor are added to the video as
     * music. Each item's exception is caught, so one bad file leaves the rest in place.
     */
    private boolean loadScene(VirtualVideo video) {
        Scene scene = VirtualVideo.createScene();
        try {
            MediaObject background = new MediaObject(this, ModeUtils.toAssetUri("ic_171717.png"));
            background.setShowRectF(new RectF(0f, 0f, 1.0f, 1.0f));
            scene.addMedia(background);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < holders.size(); i++) {
            MixInfo mixInfo = holders.get(i).getMixInfo();
            if (mixInfo != null) {
                Log.e("MultiSquaredActivity", "reload: " + mixInfo.getMixPath() + ">> mask:" + mixInfo.getMask() + "  i " + i);
                if (!TextUtils.isEmpty(mixInfo.getMixPath())) {
                    try {
                        MediaObject mediaObject = new MediaObject(mixInfo.getMixPath());
                        mediaObject.setShowRectF(mixInfo.getMixRect());
                        mediaObject.setMixFactor(mixInfo.getVolumeFactor());
                        mediaObject.setSpeed(mixInfo.getSpeed());
                        mediaObject.setAspectRatioFitMode(mixInfo.getAspectRatioFitMode());
                        if (!TextUtils.isEmpty(mixInfo.getMaskName())) {
                            MaskObject maskObject = new MaskObject();
                            maskObject.setMediaPath(mixInfo.getMaskName());
                            mediaObject.setMaskObject(maskObject);
                        }
                        scene.addMedia(mediaObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ArrayList<AudioInfo> audios = mixInfo.getAudios();
                if (audios != null) {
                    int size = audios.size();
                    for (int j = 0; j < size; j++) {
                        AudioInfo audioInfo = audios.get(j);
                        if (audioInfo.getChannelFactor() > 0) {
                            try {
                                Log.e("MultiSquaredActivity",
                                        "reload: " + audioInfo.getStartOffset() + "<>" + audioInfo.getEndOffset() + "          line: " + audioInfo.getLeftGain()
                                                + "<>" + audioInfo.getRightGain() + ">>" + audioInfo.getPath());
                                video.addMusic(audioInfo.getPath(), audioInfo.getStartOffset(), audioInfo.getEndOffset(), audioInfo.getLeftGain(),
                                        audioInfo.getRightGain(), audioInfo.getChannelFactor(), audioInfo.isLooping(), audioInfo.getFade());
                            } catch (InvalidArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        scene.setPermutationMode(PermutationMode.COMBINATION_MODE);
        video.addScene(scene);
        return true;
    }

    /**
     * Stores the duration when the player is prepared. On completion, when no cell is open, the
     * player only seeks back to 0 without restarting. Info events are logged and reported as
     * handled.
     */
    private void bindPlayerListeners(final VirtualVideoView videoView) {
        videoView.setOnPlaybackListener(new VirtualVideoView.VideoViewListener() {
            float duration;
            private int durationMs;

            @Override
            public void onPlayerPrepared() {
                duration = videoView.getDuration();
                durationMs = secondsToMs(duration);
            }

            @Override
            public boolean onPlayerError(int what, int extra) {
                Log.e("MultiSquaredActivity", "onPlayerError: " + what + "..." + extra);
                Log.e("MultiSquaredActivity", "预览失败");
                return false;
            }

            @Override
            public void onPlayerCompletion() {
                Log.i("MultiSquaredActivity",
                        selectedIndex + "onPlayerCompletion:  播放完毕-->"
                                + videoView.getDuration() + "..." + videoView.getCurrentPosition());
                if (selectedIndex == -1) {
                    videoView.seekTo(0f);
                    Log.e("MultiSquaredActivity", "onPlayerCompletion duration: " + durationMs);
                }
            }

            @Override
            public void onGetCurrentPosition(float position) {
            }
        });
        videoView.setOnInfoListener(new VirtualVideo.OnInfoListener() {
            @Override
            public boolean onInfo(int what, int extra, Object obj) {
                LogUtil.i("MultiSquaredActivity", "onInfo: " + what + "..." + extra + "..." + obj);
                return true;
            }
        });
    }

    /**
     * hideAll hides every add button, as is done before the old layout is replaced. Otherwise a
     * cell shows the add icon only when it has no clip and is not in state 1.
     */
    private void refreshAddButtons(boolean hideAll) {
        int size = holders.size();
        for (int i = 0; i < size; i++) {
            MixItem mixItem = holders.get(i);
            if (hideAll) {
                mixItem.getLeftView().setVisibility(View.GONE);
            } else {
                ImageView leftView = mixItem.getLeftView();
                if (mixItem.getMixInfo().hasMixPath()) {
                    leftView.setVisibility(View.GONE);
                } else if (mixItem.getMixInfo().getState() == 1) {
                    leftView.setVisibility(View.GONE);
                } else {
                    leftView.setImageResource(R.mipmap.ic_square_add);
                    leftView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Same selection logic as CellClickListener, applied to cell 0; rebuildCells uses it when no
     * cell has a clip. Nothing happens if cell 0's layout is already selected.
     */
    private void selectFirstCell() {
        pausePlayer();
        final VideoPreviewLayout layout = cellList.get(0).getSecondLayout();
        Log.e("MultiSquaredActivity", "onClick: " + layout.getId() + ">>" + ((null != selectedLayout) ? selectedLayout.getId() : "null"));
        if (selectedLayout != layout) {
            MixInfo mixInfo = cellList.get(0).getCurrentItem().getMixInfo();
            // Cell 0 has a clip and another cell is open: that camera is released. When the open
            // cell's saved clips differ from the shared list, the join runs before cell 0 is
            // selected; otherwise cell 0 is selected at once.
            if (null != mixInfo && mixInfo.hasMixPath()) {
                if (selectedIndex != noIndex) {
                    MixInfo baseClips = cellList.get(selectedIndex).getCurrentItem().getMixInfo();
                    releaseLayout(cellList.get(selectedIndex).getFirstLayout());
                    cellList.get(selectedIndex).getSecondLayout().getHolder();
                    boolean diff;
                    if (null != baseClips) {
                        diff = clipsDiffer(baseClips.getClips(), getClipList());
                    } else {
                        diff = true;
                    }
                    if (diff) {
                        runWithJoin(new JoinEndCallback() {
                            @Override
                            public void onJoinEnd() {
                                selectCell(0);
                                currentMix = cellList.get(0).getCurrentItem().getMixInfo();
                                selectedIndex = 0;
                            }
                        });
                    } else {
                        selectCell(0);
                        currentMix = cellList.get(0).getCurrentItem().getMixInfo();
                        selectedIndex = 0;
                    }
                } else {
                    // With nothing open, cell 0 with a clip is opened only when isVideoState
                    // holds, but it becomes currentMix and the selected layout either way.
                    if (mixInfo.isVideoState()) {
                        selectCell(0);
                    }
                    currentMix = mixInfo;
                    selectedLayout = layout;
                }
            } else if (selectedIndex != noIndex) {
                MixInfo baseClips = cellList.get(selectedIndex).getCurrentItem().getMixInfo();
                releaseLayout(cellList.get(selectedIndex).getFirstLayout());
                MixItem cell = cellList.get(selectedIndex).getCurrentItem();
                if (null != cell) {
                    cell.getMixInfo().setState(0);
                    cell.getLeftView().setImageResource(R.mipmap.ic_square_add);
                    cell.getLeftView().setVisibility(View.GONE);
                }
                boolean diff;
                if (null != baseClips) {
                    Log.e("MultiSquaredActivity",
                            "mixRecording.getClipList()  " + baseClips.getClips() + "  getClipVideoList()  " + getClipList());
                    diff = clipsDiffer(baseClips.getClips(), getClipList());
                } else {
                    diff = true;
                }
                if (diff) {
                    runWithJoin(new JoinEndCallback() {
                        @Override
                        public void onJoinEnd() {
                            selectCell(0);
                            currentMix = cellList.get(0).getCurrentItem().getMixInfo();
                        }
                    });
                } else {
                    selectCell(0);
                    currentMix = cellList.get(0).getCurrentItem().getMixInfo();
                }
            } else {
                // Nothing is open and cell 0 is empty, so it is selected directly.
                selectCell(0);
                currentMix = mixInfo;
            }
        }
    }

    /**
     * Falls back to a new empty list when there is no project, so anything added to that list is
     * not kept.
     */
    private List<ClipVideoInfo> getClipList() {
        return ApiConstants.getInstance().getProjectInfo() != null
                ? ApiConstants.getInstance().getProjectInfo().getClips() : new ArrayList<ClipVideoInfo>();
    }

    /**
     * Removes a leftover right view from the cell's second layout, and its centre view under the
     * same condition, then seeks the player to the project's total duration.
     */
    private void joinAndRefresh(MixPreviewState state) {
        List<ClipVideoInfo> clipInfoList = state.getCurrentItem().getMixInfo().getClips();
        if (null != clipInfoList && clipInfoList.size() > 0) {
        }
        MixItem cell = state.getCurrentItem();
        if (null != cell) {
            ImageView rightView = cell.getRightView();
            if (rightView != null) {
                state.getSecondLayout().removeView(rightView);
                cell.setRightView(null);
            }
            ImageView centerView = cell.getCenterView();
            if (rightView != null) {
                state.getSecondLayout().removeView(centerView);
                cell.setCenterView(null);
            }
        }
        float end = ApiConstants.getInstance().getProjectInfo().getTotalDuration();
        player.seekTo(end);
        if (secondsToMs(end) > minDurationMs) {
        }
    }

    /**
     * Asks ApiConstants to join the shared clips. isJoin is true with two or more clips; in that
     * case a ClipCallback is registered and onFinish leaves the cell alone. With fewer than two
     * clips, onFinish continues to joinThenApply and from there to the callback.
     */
    private void confirmJoin(final JoinEndCallback callback) throws InvalidArgumentException {
        final boolean isJoin = ApiConstants.getInstance().getProjectInfo().getClips().size() >= 2;
        if (isJoin) {
            ApiConstants.getInstance().setClipCallback(new ApiConstants.ClipCallback() {

            });
        }

        ApiConstants.getInstance().join(this, new ApiConstants.LoadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress, int max) {
            }

            @Override
            public void onFinish(boolean result) {
                if (!isJoin) {
                    joinThenApply(callback);
                }
            }
        });
    }

    private void joinThenApply(JoinEndCallback callback) {
        applyPendingMix(callback);
    }

    /**
     * Writes the joined project into the open cell. The cell's camera is released, and its MixInfo
     * gets the project path as sources, a thumbnail, the take audio, the clips, filter 0, no
     * effects, the project extra, any background music over its effective duration, state 2 and
     * expanding fit. The selection is then cleared and the player rebuilt. The callback runs even
     * when no cell was open.
     */
    private void applyPendingMix(JoinEndCallback callback) {
        if (noIndex != selectedIndex) {
            releaseLayout(cellList.get(selectedIndex).getFirstLayout());
            // The item is found by the rect hash at selectedIndex, so selectedIndex must still
            // point at the cell being filled when this runs.
            MixItem cell = holderAt(ModeUtils.hashRect(cellRects.get(selectedIndex)));
            if (null != cell) {
                cell.getMixInfo().setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING);
                cell.getMixInfo().setState(2);

                ProjectInfo projectInfo = ApiConstants.getInstance().getProjectInfo();
                String path = projectInfo.getPath();
                cell.getMixInfo().setSources(path, path, ModeUtils.getMediaDuration(path));

                String thumb = ModeUtils.createVideoThumbnail(path);
                cell.getMixInfo().setThumbPath(thumb);
                setThumbImage(selectedIndex, thumb, true);

                cell.getMixInfo().setAudios(audioList);
                cell.getMixInfo().setClips(projectInfo.getClips());
                cell.getMixInfo().setFilter(0);
                cell.getMixInfo().setEffects(null);
                cell.getMixInfo().setExtra(projectInfo.getExtra());
                MusicInfoImpl music = ApiConstants.getInstance().getMusic();
                if (null != music) {
                    AudioInfo background = new AudioInfo(music.getPath(), 1.0f, false);
                    background.setGains(0f, cell.getMixInfo().getEffectiveDuration());
                    cell.getMixInfo().setBackgroundAudio(background);
                }
            }
            selectedIndex = noIndex;
            playSpeed = 1.0f;

            Log.e("MultiSquaredActivity", "onLoadThumb ");
            onMixLoaded(null);
        }
        if (null != callback) {
            callback.onJoinEnd();
        }
    }

    /**
     * A null info skips the thumbnail, as applyPendingMix passes after setting one itself. The
     * cells are refreshed and the player rebuilt either way.
     */
    private void onMixLoaded(MixInfo info) {
        if (null != info) {
            String thumb = ModeUtils.createVideoThumbnail(info.getMixPath());
            info.setThumbPath(thumb);
            Log.e("MultiSquaredActivity", "onLoadThumb: " + thumb);
        }
        refreshAllCells();
        rebuildPlayer();
    }

    /**
     * Resets every cell's speed to 1.0 and sets hasPendingAudio when any cell has a clip.
     */
    private void refreshAllCells() {
        int size = holders.size();
        hasPendingAudio = false;
        boolean splitMode = selectedIndex != noIndex;
        for (int i = 0; i < size; i++) {
            MixItem cell = holders.get(i);
            if (splitMode) {
                cell.getMixInfo().setSpeed(1.0f);
            } else {
                cell.getMixInfo().setSpeed(1.0f);
            }
            if (cell.getMixInfo().hasMixPath()) {
                hasPendingAudio = true;
            }
        }
    }

    /**
     * The camera view is recycled and the recorder exited before the layout drops its record view.
     * Each switch away from an open cell calls this first.
     */
    private void releaseLayout(VideoPreviewLayout layout) {
        RecorderCore.recycleCameraView();
        RecorderCore.onExit(this);
        if (null != layout) {
            layout.releaseRecordView();
        }
    }

    /**
     * Maps a rect hash to its holder, or returns null when no holder matches.
     */
    private MixItem holderAt(int i) {
        int assignedCell = indexOfId(i);
        return -1 != assignedCell ? holders.get(assignedCell) : null;
    }

    /**
     * Linear search of holders by stored hash; the first match wins. A hash of 0 returns -1
     * without searching.
     */
    private int indexOfId(int i) {
        int result = -1;
        if (i != 0) {
            int count = holders.size();
            for (int j = 0; j < count; j++) {
                MixItem holder = holders.get(j);
                if (holder.getIndex() == i) {
                    return j;
                }
            }
            return -1;
        }
        return result;
    }

    /**
     * Runs once a cell's takes have been joined and applied, or right away when nothing needed
     * joining.
     */
    interface JoinEndCallback {
        void onJoinEnd();
    }

    /**
     * False only when both lists exist, have the same size and hold the same clip names in order.
     * [a,b] against [a,b] is false; [a] against [a,b], or any null list, is true.
     */
    private boolean clipsDiffer(List<ClipVideoInfo> baseClips, List<ClipVideoInfo> currentClips) {
        if (baseClips != null && currentClips != null && baseClips.size() == currentClips.size()) {
            for (int i = 0, size = baseClips.size(); i < size; i++) {
                String basePath = baseClips.get(i).getName();
                String currentPath = currentClips.get(i).getName();
                if (!basePath.equals(currentPath)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Joins first when a cell is open and the shared list has clips; otherwise applies straight
     * away. If confirmJoin throws, the error is printed and neither path runs, so the callback is
     * not reached.
     */
    private void runWithJoin(final JoinEndCallback callback) {
        if (selectedIndex != noIndex) {
            if (getClipList().size() > 0) {
                try {
                    confirmJoin(callback);
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        applyPendingMix(callback);
    }

    /**
     * Handles taps on a cell's add button for a fixed index. A tap on the layout that is already
     * selected does nothing.
     */
    public class CellClickListener implements View.OnClickListener {

        private int index;

        public CellClickListener(int i) {
            this.index = i;
        }

        @Override
        public void onClick(View v) {
            pausePlayer();
            final VideoPreviewLayout layout = cellList.get(index).getSecondLayout();
            Log.e("MultiSquaredActivity", "onClick: " + layout.getId() + ">>" + ((null != selectedLayout) ? selectedLayout.getId() : "null"));
            if (selectedLayout != layout) {
                MixInfo mixInfo = cellList.get(index).getCurrentItem().getMixInfo();
                // Tapping a cell with a clip while another cell is open releases that camera. If
                // the open cell's takes changed, they are joined before this cell is selected; if
                // they match, this cell is selected at once.
                if (null != mixInfo && mixInfo.hasMixPath()) {
                    if (selectedIndex != noIndex) {
                        MixInfo baseClips = cellList.get(selectedIndex).getCurrentItem().getMixInfo();
                        VideoPreviewLayout selected = cellList.get(selectedIndex).getFirstLayout();
                        releaseLayout(selected);
                        if (null != cellList.get(selectedIndex).getSecondLayout().getHolder()) {

                        }
                        boolean diff;
                        if (null != baseClips) {
                            diff = clipsDiffer(baseClips.getClips(), getClipList());
                        } else {
                            diff = true;
                        }
                        if (diff) {
                            runWithJoin(new JoinEndCallback() {
                                @Override
                                public void onJoinEnd() {
                                    selectCell(index);
                                    currentMix = cellList.get(index).getCurrentItem().getMixInfo();
                                    selectedIndex = index;
                                }
                            });
                        } else {
                            selectCell(index);
                            currentMix = cellList.get(index).getCurrentItem().getMixInfo();
                            selectedIndex = index;
                        }

                    } else {
                        // With nothing open, a cell with a clip is opened only when isVideoState
                        // holds, but it still becomes currentMix and the selected layout.
                        if (mixInfo.isVideoState()) {
                            selectCell(index);
                        }
                        currentMix = mixInfo;
                        selectedLayout = layout;
                    }
                } else {// 选中空视频
                    // Empty target while another cell is open: that cell returns to state 0 and
                    // its add button is hidden, then the same choice between joining first and
                    // selecting at once follows. selectedIndex is set later, by selectCell.
                    if (selectedIndex != noIndex) {
                        MixInfo baseClips = cellList.get(selectedIndex).getCurrentItem().getMixInfo();
                        releaseLayout(cellList.get(selectedIndex).getFirstLayout());
                        MixItem cell = cellList.get(selectedIndex).getCurrentItem();
                        if (null != cell) {
                            cell.getMixInfo().setState(0);
                            cell.getLeftView().setImageResource(R.mipmap.ic_square_add);
                            cell.getLeftView().setVisibility(View.GONE);
                        }
                        boolean diff;
                        if (null != baseClips) {
                            diff = clipsDiffer(baseClips.getClips(), getClipList());
                        } else {
                            diff = true;
                        }
                        if (diff) {
                            runWithJoin(new JoinEndCallback() {
                                @Override
                                public void onJoinEnd() {
                                    selectCell(index);
                                    currentMix = cellList.get(index).getCurrentItem().getMixInfo();
                                }
                            });
                        } else {
                            selectCell(index);
                            currentMix = cellList.get(index).getCurrentItem().getMixInfo();
                        }
                    } else {
                        selectCell(index);
                        currentMix = mixInfo;

                    }
                }
            }

        }
    }

    /**
     * Opens cell i for recording. All action buttons except post are enabled, the controls are
     * updated, the take audio list is emptied and the camera opened. The cell's state is set to 1,
     * its own add button is hidden and those of other empty cells are shown. selectedIndex is
     * assigned last, so updateCellControls and openCell still see the previous value.
     */
    private void selectCell(int i) {
        setActionAlpha(albumButton, 1f,
                recordButton, 1f,
                recordText, 1f,
                changeCameraButton, 1f,
                postText, 0.5f);
        updateCellControls(i);
        VideoPreviewLayout layout = cellList.get(i).getSecondLayout();
        MixInfo info = layout.getHolder().getMixInfo();
        RectF rect = info.getMixRect();
        if (audioList == null) {
            audioList = new ArrayList<>();
        } else {
            audioList.clear();
        }
        openCell(cellList.get(i));
        selectedLayout = layout;
        info.setState(1);
        int[] breakpoints = computeBreakpoints(info);
        if (breakpoints != null && breakpoints.length >= 1) {
        }
        holderAt(ModeUtils.hashRect(rect));
        updateAddStates(ModeUtils.hashRect(rect), true);

        this.selectedIndex = i;
    }

    /**
     * Cumulative end time in milliseconds of each saved clip: clips of 2.5 and 4.0 seconds give
     * [2500, 6500]. Returns null when the cell has no clips.
     */
    private int[] computeBreakpoints(MixInfo holder) {
        if (holder != null) {
            List<ClipVideoInfo> clipInfos = holder.getClips();
            if (null != clipInfos && clipInfos.size() > 0) {
                int i = 0;
                int sum = 0;
                int size = clipInfos.size();
                int[] segments = new int[size];
                while (i < size) {
                    sum += secondsToMs(clipInfos.get(i).getDuration());
                    segments[i] = sum;
                    i++;
                }
                return segments;
            }
        }
        return null;
    }

    /**
     * With isSelected true, the selected hash's add button is hidden, and other cells hide it when
     * they have a clip and show it when empty. With isSelected false, every empty cell and the
     * matching cell show the add icon.
     */
    private void updateAddStates(int selectedHash, boolean isSelected) {
        int count = holders.size();
        for (int i = 0; i < count; i++) {
            MixItem mixItem = holders.get(i);
            ImageView leftView = mixItem.getLeftView();
            if (mixItem.getIndex() != selectedHash) {
                if (mixItem.getMixInfo().hasMixPath()) {
                    // 有视频
                    Log.e("MultiSquaredActivity", "onResetAddState: " + mixItem.getMixInfo().getMixPath());
                    if (isSelected) {
                        // 选中
                        leftView.setVisibility(View.GONE);
                    } else {
                        leftView.setVisibility(View.GONE);
                    }
                } else {
                    if (isSelected) {
                        // 选中
                        leftView.setVisibility(View.VISIBLE);
                    } else {
                        leftView.setImageResource(R.mipmap.ic_square_add);
                        leftView.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                if (isSelected) {
                    // 选中
                    leftView.setVisibility(View.GONE);
                } else {
                    leftView.setImageResource(R.mipmap.ic_square_add);
                    leftView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Resets the cell found by hash, shows its add button and rebuilds the preview. The hash must
     * match a holder, since -1 from indexOfId would be out of range.
     */
    private void clearCell(int hash) {
        MixItem mixItem = holders.get(indexOfId(hash));
        if (null != mixItem.getMixInfo()) {
            mixItem.getMixInfo().reset();
        }
        mixItem.getLeftView().setImageResource(R.mipmap.ic_square_add);
        mixItem.getLeftView().setVisibility(View.VISIBLE);
        refreshAllCells();
        rebuildPlayer();
    }

    /**
     * Collects the MixInfo of each cell with a clip, in cell order, and opens MultiPreviewActivity
     * with fromType and request code 888. With no filled cell nothing starts.
     */
    private void goPreview() {
        Intent intent = new Intent(this, MultiPreviewActivity.class);

        int size = cellList.size();
        ArrayList<MixInfo> validMixes = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            MixPreviewState state = cellList.get(i);
            MixInfo mixInfo = state.getCurrentItem().getMixInfo();
            if (mixInfo.hasMixPath()) {
                validMixes.add(mixInfo);
            }
        }


        if (ListUtil.isNotEmpty(validMixes)) {
            intent.putExtra("from_type", fromType);
            intent.putExtra("media_objects", validMixes);
            startActivityForResult(intent, 888);
        }
    }


    /**
     * Same as the back button. With a filled cell, the first press only builds the dialog and
     * later presses show it; otherwise cached files are deleted and the default back action runs.
     */
    @Override
    public void onBackPressed() {
        if (hasAnyClip()) {
            if (deleteDialog == null) {
                deleteDialog = new DeleteDialog(this, new DeleteDialog.DeleteListener() {
                    @Override
                    public void onDelete() {
                        releaseCache();
                        // 直接结束
                        finish();
                    }
                });
                deleteDialog.setTitle(R.string.are_you_give_up_and_exit);
                deleteDialog.setDeleteText(R.string.sure);
            } else {
                deleteDialog.showDialog();
            }
        } else {
            releaseCache();
            super.onBackPressed();
        }
    }

    /**
     * Restores the post button's full colour, then deletes cached files on background threads
     * unless fromType is 2.
     */
    private void releaseCache() {
        if (null != postText) {
            postText.setTextColor(getResources().getColor(R.color.color_ffffff));
            postText.getBackground().setAlpha(255);
        }
        if (fromType != 2) {
            deleteTempVideos();
            deleteGalleryFiles();
        }
    }

    /**
     * Two background tasks delete the entries whose names start with "r" and with "v" in the
     * record directory. They run asynchronously, so they may finish after the activity is gone.
     */
    private void deleteTempVideos() {
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                String dir = MixPathUtil.getRecordDir();
                if (!TextUtils.isEmpty(dir)) {
                    File rootFile = new File(dir);
                    if (null != rootFile && rootFile.exists() && rootFile.canWrite()) {
                        File[] videos = rootFile.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.startsWith("r");
                            }
                        });
                        if (null != videos) {
                            for (File file : videos) {
                                FileUtils.deleteAll(file);
                            }
                        }
                    }
                }
            }
        });
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                String dir = MixPathUtil.getRecordDir();

                if (!TextUtils.isEmpty(dir)) {
                    File rootFile = new File(dir);
                    if (null != rootFile && rootFile.exists() && rootFile.canWrite()) {
                        File[] thumbs = rootFile.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.startsWith("v");
                            }
                        });
                        if (null != thumbs) {
                            for (File file : thumbs) {
                                FileUtils.deleteAll(file);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Deletes the entries whose names start with "1" from the img and video folders under external
     * storage, each folder on its own background task. "1" is the prefix downloadVideo gives its
     * files.
     */
    private void deleteGalleryFiles() {
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                File file = new File(Environment.getExternalStorageDirectory() + "/soulsense/img");
                if (null != file && file.exists() && file.canWrite()) {
                    File[] images = file.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.startsWith("1");
                        }
                    });
                    if (null != images) {
                        for (File image : images) {
                            FileUtils.deleteAll(image);
                        }
                    }
                }
            }
        });
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                File file = new File(Environment.getExternalStorageDirectory() + "/soulsense/video");
                if (null != file && file.exists() && file.canWrite()) {
                    File[] videos = file.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.startsWith("1");
                        }
                    });
                    if (null != videos) {
                        for (File video : videos) {
                            FileUtils.deleteAll(video);
                        }
                    }
                }
            }
        });
    }


}
