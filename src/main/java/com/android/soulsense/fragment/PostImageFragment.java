/*
 * Builds and publishes a post from text, a chosen tag, an optional topic, and either up to nine
 * images or video. Media arrives through activity results, bundle arguments and RxBus events.
 * Images upload to Qiniu as soon as they are added. Video is first transcoded by FFmpegService or
 * merged by VirtualVideo, and it uploads once that step has finished and the post button has been
 * tapped. Progress goes to the loading screen as UpVideoProInfo events: 0 to 50 covers transcode
 * or merge, and 50 to 100 covers the upload. submitPost then turns the upload slots and fields
 * into one request.
 */
package com.android.soulsense.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.abs.CompleteListener;
import com.android.soulsense.abs.ItemChildClickListener;
import com.android.soulsense.abs.ItemClickListener;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.abs.StringResultListener;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.activity.LoadingActivity;
import com.android.soulsense.activity.MultiSquaredActivity;
import com.android.soulsense.activity.StickerActivity;
import com.android.soulsense.adapter.PhotoAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.custom.UnLineTextView;
import com.android.soulsense.custom.flowlayout.FlowLayout;
import com.android.soulsense.custom.flowlayout.TagAdapter;
import com.android.soulsense.custom.flowlayout.TagFlowLayout;
import com.android.soulsense.custom.mediapicker.entity.Media;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.takephoto.model.TakePhotoImage;
import com.android.soulsense.mixvideo.util.MixPathUtil;
import com.android.soulsense.mixvideo.mix.AudioInfo;
import com.android.soulsense.mixvideo.mix.MixInfo;
import com.android.soulsense.modle.ClipInfo;
import com.android.soulsense.modle.MultVideoInfo;
import com.android.soulsense.modle.MultiComposeInfo;
import com.android.soulsense.modle.PhotoInfo;
import com.android.soulsense.modle.PostContact2Info;
import com.android.soulsense.modle.PostContactInfo;
import com.android.soulsense.modle.PostCurrentInfo;
import com.android.soulsense.modle.PostInfo;
import com.android.soulsense.modle.QiniuInfo;
import com.android.soulsense.modle.StickerPhotoInfo;
import com.android.soulsense.modle.TopicListInfo;
import com.android.soulsense.modle.TopicPostInfo;
import com.android.soulsense.modle.UpVideoProInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.service.FFmpegService;
import com.android.soulsense.util.ActivityCollector;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.ActivityLauncher2;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.BitmapUtil;
import com.android.soulsense.util.FileUtils2;
import com.android.soulsense.util.ImageUtils2;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.LocalVideoLoader;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;
import com.google.gson.Gson;
import com.qiniu.android.common.AutoZone;
import com.android.soulsense.util.UploadZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.rd.lib.utils.FileUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.lib.utils.ThreadPoolUtils;
import com.rd.vecore.VirtualVideo;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.MaskObject;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.PermutationMode;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.VideoConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PostImageFragment extends BaseFragment implements
        View.OnClickListener, View.OnTouchListener, ItemClickListener, PageSelectListener, CompleteListener, ItemChildClickListener, StringResultListener {

    /**
     * Transcoded single-video outputs are written here under names built from
     * System.currentTimeMillis(). That naming is what lets deleteTempImages find them by their
     * leading digit.
     */
    private static final String VIDEO_DIR = Environment.getExternalStorageDirectory() + "/soulsense/video";

    private TagFlowLayout tabFlowLayout;
    private List<String> tagList;
    private AppPreferences userPrefs;
    private LRecyclerView photoRecyclerView;
    private PhotoAdapter photoAdapter;
    /**
     * Backs the grid adapter. Positions in it match the image slots in qiniuInfos, so a removal
     * from one has to be mirrored in the other, as onPageSelected and deleteUploadedImage do.
     */
    private ArrayList<PhotoInfo> photoInfos;
    private EditText contentEdit;
    private UploadManager uploadManager;
    private ApiService apiService;
    private Subscription uploadSubscription, postSubscription, tagSubscription, deleteSubscription, stickerSubscription,
            clipSubscription, composeSubscription, topicSubscription, contactSubscription, currentSubscription, deleteUploadSubscription;
    private TextView postButton;
    /**
     * coverPath is the local image uploaded as the primary cover, and outputPath is the file
     * uploaded as the single video. bitrate is kept as the string from ClipInfo and parsed with
     * Integer.valueOf in startVideoCompose, so it must be numeric.
     */
    private String coverPath, outputPath, selectedTag, bitrate;
    private long duration;
    private ClipInfo clipInfo;
    /**
     * hasMedia means the grid holds a video rather than images. exportFinished is set once the
     * transcode or merge output is ready, and postClicked once the post button was tapped. Uploads
     * start when both hold, and whichever turns true last triggers them.
     */
    private boolean hasMedia, exportFinished = false, postClicked = false;
    /**
     * uploadProgress is the transcode or merge share of the bar, from 0 to 50. maxProgress stops
     * the receiver from posting a value lower than one already sent.
     */
    private int uploadProgress, maxProgress = 0;
    private BroadcastReceiver progressReceiver;
    private Intent ffmpegIntent;
    /**
     * Results of the main video and cover uploads, which submitPost reads for the video key and
     * the cover obj. A null value means that upload has not completed or was reset by
     * onPageSelected.
     */
    private QiniuInfo uploadedVideo, uploadedCover;
    /**
     * Image upload slots indexed like photoInfos and filled with nine entries by
     * initUploadManager. An empty QiniuInfo marks a free slot, and submitPost skips it when
     * joining image names.
     */
    private ArrayList<QiniuInfo> qiniuInfos = new ArrayList<>();
    /**
     * Created without a looper argument, so it is bound to the thread that constructs the
     * fragment. Background blocks send message 5 here to refresh the adapter on that thread, and
     * the success path posts its delayed finish here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 5:
                    photoAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * uploadCancelled is polled by the cancellation signal of every Qiniu put, so setting it true
     * cancels all running uploads, and it is reset to false before each new batch. pitchSpecified
     * means the topic came fixed in the arguments and the toggle cannot change it.
     */
    private boolean uploadCancelled = false, pitchSpecified, isMultiVideo, pitchChecked;
    private List<String> topicTitles;
    /**
     * Per-clip cover and video upload results for a merged post, three slots each, indexed by clip
     * position in mixInfos. submitPost reads them to build the MultVideoInfo array.
     */
    private List<QiniuInfo> multiCoverInfos = new ArrayList<>(), multiVideoInfos = new ArrayList<>();
    private List<TopicListInfo.DataBean> topicList;
    private RelativeLayout partLayout, wellLayout;
    /**
     * The value -1 in topicId and selectedTopicIndex means no topic is chosen. currentPage comes
     * from the arguments or from PostCurrentInfo events, and it gates the topic event posted after
     * loading.
     */
    private int topicId = -1, selectedTopicIndex = -1, currentPage;
    private ImageView partIcon, participateIcon, grayPitchIcon;
    private List<UnLineTextView> topicViews;
    private TagFlowLayout pitchFlowLayout;
    private TagAdapter topicAdapter;
    private LRecyclerViewAdapter recyclerAdapter;
    private GridLayoutManager layoutManager;
    private LinearLayout postImageLayout;
    private ScrollView scrollView;
    /**
     * Clips returned by the merge editor, each with its own path, thumbnail, rect, audio and
     * effective duration. All merge, upload and multi-video submit steps index into this list.
     */
    private ArrayList<MixInfo> mixInfos = new ArrayList<>();
    private String pitchName, shareText, totalPath;
    /**
     * expectedVideoCount is the number of video uploads a merged post needs, which is the clips
     * plus the main upload. uploadedVideoCount counts the completed ones. mixWidth and mixHeight
     * size both the merge output and the sizes sent for a merged post.
     */
    private int mixWidth, mixHeight, expectedVideoCount, uploadedVideoCount;
    /**
     * Created fresh in exportMix for each merge and released in onExportEnd. onComplete and
     * onPageSelected cancel its export while exportFinished is still false.
     */
    private VirtualVideo virtualVideo;
    /**
     * Destination of the merged export. It is read again for the cover frame and for the main
     * video upload.
     */
    private String exportPath;

    @Override
    protected void initData() {
        // The uploader, API client, preferences and grid are set up before the event
        // subscriptions, because the handlers and isResumedState write to photoInfos and
        // photoAdapter. isResumedState also writes to views, so initViews has to have run before
        // this method.
        initUploadManager();
        apiService = ApiClient.getRetrofit(SSApplication.getAppContext()).create(ApiService.class);
        userPrefs = AppPreferences.getInstance(getActivity().getApplicationContext());
        tagList = new ArrayList<String>();
        initRecyclerView();

        subscribeEvents();
        isResumedState();
    }

    /**
     * Applies the arguments passed in when the screen opens. With isnomult set, the media extras
     * are repacked into an Intent under the same keys, so handleMediaResult treats them exactly
     * like a result from the merge editor.
     */
    private void isResumedState() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            shareText = bundle.getString("share_text");
            contentEdit.setText(shareText);
            pitchSpecified = bundle.getBoolean("pitch_specified", false);
            noMultiple = bundle.getBoolean("isnomult", false);
            if (noMultiple) {
                Intent intent = new Intent();
                intent.putExtra("media_objects", bundle.getParcelableArrayList("media_objects"));
                intent.putExtra("height", bundle.getInt("height"));
                intent.putExtra("width", bundle.getInt("width"));
                intent.putExtra("totle_path", bundle.getString("totle_path"));
                handleMediaResult(intent);
            }
            // A fixed topic hides both toggle icons and shows a grey icon with one underlined,
            // highlighted tag. currentPage is read from the bundle only when no topic is fixed.
            if (pitchSpecified) {
                pitchName = bundle.getString("pitch_name");
                topicId = bundle.getInt("topic_id", -1);

                partIcon.setVisibility(View.GONE);
                participateIcon.setVisibility(View.GONE);
                grayPitchIcon.setVisibility(View.VISIBLE);
                wellLayout.setVisibility(View.VISIBLE);

                final List<String> tabList = new ArrayList<>();
                tabList.add(pitchName);
                TagAdapter adapter = new TagAdapter(tabList) {
                    @Override
                    public View getView(FlowLayout parent, int position, Object o) {
                        UnLineTextView tabTextView = (UnLineTextView) LayoutInflater.from(getContext())
                                .inflate(R.layout.item_pitch, pitchFlowLayout, false);

                        tabTextView.setUnderlined(true);
                        tabTextView.setTextColor(getResources().getColor(R.color.color_d19b33));

                        tabTextView.setText(tabList.get(position));
                        return tabTextView;
                    }
                };
                // Position 0 is the only entry, so the fixed topic is shown as selected.
                adapter.setSelected(new int[]{0});
                pitchFlowLayout.setAdapter(adapter);

            } else {
                currentPage = bundle.getInt("post_current", 0);
            }
        }
    }

    /**
     * Binds the views and click listeners, then registers the progress receiver, which onDestroy
     * unregisters. The touch listener on the scroll view, the grid and the layout hides the
     * keyboard.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void initViews(View view) {
        tabFlowLayout = (TagFlowLayout) view.findViewById(R.id.fl_tab);
        pitchFlowLayout = (TagFlowLayout) view.findViewById(R.id.fl_tab_pitch);
        wellLayout = (RelativeLayout) view.findViewById(R.id.rl_well);
        photoRecyclerView = (LRecyclerView) view.findViewById(R.id.rv_photo);
        contentEdit = (EditText) view.findViewById(R.id.et_content);
        postButton = (TextView) view.findViewById(R.id.tv_post);
        partIcon = (ImageView) view.findViewById(R.id.iv_part);
        partLayout = (RelativeLayout) view.findViewById(R.id.rl_part);
        participateIcon = (ImageView) view.findViewById(R.id.iv_participate);
        grayPitchIcon = (ImageView) view.findViewById(R.id.iv_gray_pitch);
        postImageLayout = (LinearLayout) view.findViewById(R.id.ll_post_image);
        scrollView = (ScrollView) view.findViewById(R.id.sl_post_image);

        postButton.setOnClickListener(this);
        partLayout.setOnClickListener(this);
        postImageLayout.setOnClickListener(this);
        photoRecyclerView.setOnTouchListener(this);
        scrollView.setOnTouchListener(this);
        postImageLayout.setOnTouchListener(this);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        registerProgressReceiver();
    }

    /**
     * Listens for ffmpeg_progress broadcasts from FFmpegService. A pro value of 10000 is taken as
     * the end of the transcode. The exportFinished check makes that end run once: it stops the
     * service and, if post was already tapped, starts the cover and output uploads. Any other
     * value moves the first half of the bar.
     */
    private void registerProgressReceiver() {
        if (progressReceiver == null) {
            progressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("ffmpeg_progress".equals(intent.getAction()) && intent != null) {
                        long p = intent.getLongExtra("pro", 0);
                        // The uploads go out as a primary cover plus a non-multi video, which is
                        // the same pair the post button sends when the transcode was already done.
                        if (p == 10000) {
                            if (!exportFinished) {
                                exportFinished = true;
                                SSApplication.getAppContext().stopService(ffmpegIntent);
                                if (postClicked) {
                                    uploadCancelled = false;
                                    uploadImage(0, coverPath, true, false);
                                    uploadVideo(0, outputPath, false, false);
                                }
                            }
                        } else {
                            // Progress is scaled against duration minus one and then halved. With
                            // duration 8001 and pro 4000, bili is 0.5 and uploadProgress is 25.
                            // Only rises are posted, and anything over 50 is posted as 50, because
                            // the second half of the bar belongs to the upload.
                            float bili = (float) p / (float) (duration * 1.0 - 1);
                            uploadProgress = (int) (100 * bili * 0.5);
                            Log.e("ttt", p + "  " + uploadProgress + "  " + bili);
                            if (uploadProgress > maxProgress) {
                                maxProgress = uploadProgress;
                                if (uploadProgress > 50) {
                                    RxBus.getInstance().post(new UpVideoProInfo(50));
                                } else {
                                    RxBus.getInstance().post(new UpVideoProInfo(uploadProgress));
                                }
                            }

                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("ffmpeg_progress");
        getActivity().registerReceiver(progressReceiver, filter);
    }

    /**
     * Loads the saved tags, then subscribes to RxBus for tag lists, a trimmed single clip, a
     * multi-compose request, topic selection, the current page and edited sticker images. The
     * subscriptions are kept in fields.
     */
    private void subscribeEvents() {
        tagList = userPrefs.getSearchTabList();
        setTags(tagList);
        // Any List posted on the bus is taken as a new tag list and rendered at once.
        tagSubscription = RxBus.getInstance().observe(List.class).subscribe(new rx.functions.Action1<List>() {
            @Override
            public void call(List tags) {
                setTags(tags);
            }
        });

        // A trimmed clip becomes one video entry in the grid. An empty cover URL switches the
        // adapter to Glide for the thumbnail. Compose then starts on the path of entry 0, so the
        // transcode runs while the user is still writing.
        clipSubscription = RxBus.getInstance().observe(ClipInfo.class).subscribe(new rx.functions.Action1<ClipInfo>() {
            @Override
            public void call(ClipInfo clipInfo) {
                if (clipInfo != null) {
                    PostImageFragment.this.clipInfo = clipInfo;
                    duration = clipInfo.getDuration();
                    coverPath = clipInfo.getUrl();
                    if (TextUtils.isEmpty(coverPath)) {
                        photoAdapter.setUseGlide(true);
                    } else {
                        photoAdapter.setUseGlide(false);
                    }
                    bitrate = clipInfo.getBitrate();
                    PhotoInfo photoInfo = new PhotoInfo();
                    photoInfo.setPath(clipInfo.getPath());
                    photoInfo.setVideo(true);
                    photoInfo.setDuration(duration);
                    photoInfo.setLoadOver(true);
                    photoInfos.add(photoInfo);
                    hasMedia = true;
                    photoAdapter.setSingleMode(false);
                    startVideoCompose(photoInfos.get(0).getPath(), clipInfo.isCamera());
                }
                photoAdapter.notifyDataSetChanged();
            }
        });

        // The whole MultiComposeInfo is handed to FFmpegService. The grid gets a video entry with
        // an empty path, and completion arrives through the same ffmpeg_progress receiver.
        composeSubscription = RxBus.getInstance().observe(MultiComposeInfo.class).subscribe(new rx.functions.Action1<MultiComposeInfo>() {
            @Override
            public void call(MultiComposeInfo multiComposeInfo) {
                if (multiComposeInfo != null) {
                    duration = multiComposeInfo.getDuration();
                    PhotoInfo photoInfo = new PhotoInfo();
                    photoInfo.setPath("");
                    photoInfo.setVideo(true);
                    photoInfo.setLoadOver(true);
                    photoInfos.add(photoInfo);
                    hasMedia = true;
                    ffmpegIntent = new Intent(getActivity(),
                            FFmpegService.class);
                    ffmpegIntent.putExtra("multicomposeinfo", multiComposeInfo);
                    getActivity().startService(ffmpegIntent);
                }
                photoAdapter.notifyDataSetChanged();
            }
        });

        // Keeps this screen's topic toggle in step with PostContact2Info posted elsewhere. On
        // check, topics reload with the given index preselected. On uncheck, the choice is cleared
        // without posting anything back.
        contactSubscription = RxBus.getInstance().observe(PostContact2Info.class).subscribe(new rx.functions.Action1<PostContact2Info>() {
            @Override
            public void call(PostContact2Info postContactInfo) {
                if (postContactInfo.isChecked()) {
                    pitchChecked = true;
                    partIcon.setImageResource(R.mipmap.ic_pitch);
                    topicId = postContactInfo.getmTopicId();
                    loadTopics(postContactInfo.getmSelectNum());
                } else {
                    pitchChecked = false;
                    partIcon.setImageResource(R.mipmap.ic_no_pitch);
                    wellLayout.setVisibility(View.GONE);
                    topicId = -1;
                    selectedTopicIndex = -1;
                }
            }
        });

        currentSubscription = RxBus.getInstance().observe(PostCurrentInfo.class).subscribe(new rx.functions.Action1<PostCurrentInfo>() {
            @Override
            public void call(PostCurrentInfo postCurrentInfo) {
                currentPage = postCurrentInfo.getCurrentPage();
            }
        });

        // An edited image replaces the entry at its position, and a new one is appended. Either
        // way it uploads to the image slot with the same index, and the grid switches back to
        // image mode.
        stickerSubscription = RxBus.getInstance().observe(StickerPhotoInfo.class).subscribe(new rx.functions.Action1<StickerPhotoInfo>() {
            @Override
            public void call(StickerPhotoInfo stickerPhotoInfo) {
                if (!TextUtils.isEmpty(stickerPhotoInfo.getPath())) {
                    if (stickerPhotoInfo.isEditor()) {
                        PhotoInfo photoInfo = new PhotoInfo();
                        photoInfo.setPath(stickerPhotoInfo.getPath());
                        photoInfos.set(stickerPhotoInfo.getPosition(), photoInfo);
                        uploadImage(stickerPhotoInfo.getPosition(), stickerPhotoInfo.getPath(), false, false);
                        hasMedia = false;
                        photoAdapter.setSingleMode(true);
                        photoAdapter.notifyDataSetChanged();
                    } else {
                        PhotoInfo photoInfo = new PhotoInfo();
                        photoInfo.setPath(stickerPhotoInfo.getPath());
                        if (photoInfos == null) {
                            photoInfos = new ArrayList<>();
                        }
                        photoInfos.add(photoInfo);
                        uploadImage(photoInfos.size() - 1, stickerPhotoInfo.getPath(), false, false);
                        hasMedia = false;
                        photoAdapter.setSingleMode(true);
                        photoAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Renders the tag chips. isSelected marks the chip equal to the stored default tag and, while
     * rendering, also stores it in selectedTag, so a default exists without a tap. A tap
     * overwrites it. submitPost refuses to send while selectedTag is null.
     */
    private void setTags(List tags) {
        tagList = tags;
        tabFlowLayout.setAdapter(new TagAdapter<String>(tagList) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tabTextView = (TextView) LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_tab, tabFlowLayout, false);
                tabTextView.setText(s);
                return tabTextView;
            }

            @Override
            public boolean isSelected(int position, String s) {
                boolean isChecked;
                if (s.equals(userPrefs.getDefaultPhotoTag())) {
                    selectedTag = tagList.get(position);
                    isChecked = true;
                } else {
                    isChecked = false;
                }
                return isChecked;
            }
        });
        tabFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                selectedTag = tagList.get(position);
                return true;
            }
        });
        tabFlowLayout.setOnSelectListener(new TagFlowLayout.OnTagSelectListener() {
            @Override
            public void onSelected(Set<Integer> selectPosSet) {
            }
        });
    }

    /**
     * Rebuilds the Qiniu UploadManager for the zone from UploadZone and resets the slot lists to
     * fresh empty QiniuInfo objects: nine image slots, three cover slots and three video slots. It
     * runs at start, after a failed upload, when a merged video is removed and before a merge
     * result is applied, so earlier keys are dropped each time.
     */
    private void initUploadManager() {
        Configuration config = new Configuration.Builder()
                .zone(UploadZone.get(getActivity()))
                .build();
        uploadManager = new UploadManager(config);
        qiniuInfos = new ArrayList<>();
        qiniuInfos.clear();
        for (int i = 0; i < 9; i++) {
            qiniuInfos.add(new QiniuInfo());
        }
        multiCoverInfos = new ArrayList<>();
        multiCoverInfos.clear();
        for (int i = 0; i < 3; i++) {
            multiCoverInfos.add(new QiniuInfo());
        }
        multiVideoInfos = new ArrayList<>();
        multiVideoInfos.clear();
        for (int i = 0; i < 3; i++) {
            multiVideoInfos.add(new QiniuInfo());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_post_image;
    }

    /**
     * Sets up a three-column grid with pull-refresh and load-more turned off. The fragment is
     * passed to each of the adapter's listener setters, so adapter callbacks arrive in the
     * listener methods of this class.
     */
    private void initRecyclerView() {
        photoInfos = new ArrayList<>();

        photoAdapter = new PhotoAdapter(getActivity(), photoInfos);
        recyclerAdapter = new LRecyclerViewAdapter(photoAdapter);
        layoutManager = new GridLayoutManager(getActivity(), 3);
        photoRecyclerView.setLayoutManager(layoutManager);
        photoRecyclerView.setAdapter(recyclerAdapter);
        photoRecyclerView.setLoadMoreEnabled(false);
        photoRecyclerView.setPullRefreshEnabled(false);
        photoAdapter.setDeleteListener(this);
        photoAdapter.setMultiListener(this);
        photoAdapter.setItemClickListener(this);
        photoAdapter.setStickerListener(this);
        photoAdapter.setSavedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back with a video asks for confirmation, and confirming deletes the merge and temp
            // files before finishing. With no video the activity finishes at once.
            case R.id.iv_back:
                if (hasMedia) {
                    DeleteDialog dialog = new DeleteDialog(getActivity(), new DeleteDialog.DeleteListener() {
                        @Override
                        public void onDelete() {
                            deleteMixFiles();
                            deleteTempImages();
                            getActivity().finish();
                        }
                    });
                    dialog.setTexts(R.string.give_up_upload, R.string.give_up, R.string.cancle);
                } else {
                    getActivity().finish();
                }
                break;
            // Post with a video opens LoadingActivity with the grid view at position 1 and the
            // compose share capped at 50. If compose is already done, the uploads start here.
            // Otherwise the receiver or onExportEnd starts them later, because postClicked is now
            // true.
            case R.id.tv_post:
                postClicked = true;
                if (hasMedia) {
                    MobclickAgent.onEvent(getActivity(), "ugc_click_submit_video");
                    View thumbView = layoutManager.findViewByPosition(1);
                    if (uploadProgress > 50) {
                        ActivityLauncher.startVideoActivityForResult(getActivity(),
                                LoadingActivity.class,
                                photoInfos.get(0).getPath(),
                                thumbView,
                                50,
                                duration);
                    } else {
                        ActivityLauncher.startVideoActivityForResult(getActivity(),
                                LoadingActivity.class,
                                photoInfos.get(0).getPath(),
                                thumbView,
                                uploadProgress,
                                duration);
                    }
                    if (exportFinished) {
                        if (isMultiVideo) {
                            // A single clip needs no merge. Its thumbnail and video are uploaded
                            // twice: once into slot 0 of the per-clip lists and once as the main
                            // cover and video. That gives the two video uploads that
                            // expectedVideoCount counts for one clip.
                            if (mixInfos.size() == 1) {
                                uploadCancelled = false;
                                uploadedVideoCount = 0;
                                uploadImage(0, mixInfos.get(0).getThumbPath(), true, false);
                                uploadVideo(0, mixInfos.get(0).getMixPath(), true, false);
                                uploadImage(0, mixInfos.get(0).getThumbPath(), true, true);
                                uploadVideo(0, mixInfos.get(0).getMixPath(), true, true);
                            } else {
                                // With several clips, the cover frame is read from the merged file
                                // on an io thread, because MediaMetadataRetriever decodes video.
                                // Observable.empty completes at once, so doOnCompleted simply runs
                                // the block on that scheduler.
                                Observable.empty().observeOn(rx.schedulers.Schedulers.io())
                                        .doOnCompleted(new rx.functions.Action0() {
                                            @Override
                                            public void call() {
                                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                                boolean failed = false;
                                                try {
                                                    mmr.setDataSource(exportPath);
                                                } catch (Exception e) {
                                                    failed = true;
                                                    e.printStackTrace();
                                                } finally {
                                                    if (failed) {
                                                        ToastUtils.showToast(getActivity(), "合成失败");
                                                    } else {
                                                        // Takes the closest frame at 100000 microseconds,
                                                        // which is 0.1 s in, and saves it under a timestamp
                                                        // name. If no frame can be read, totalPath is used
                                                        // as the cover.
                                                        Bitmap bitmap = mmr.getFrameAtTime(100000,
                                                                MediaMetadataRetriever.OPTION_CLOSEST);
                                                        if (bitmap == null) {
                                                            coverPath = totalPath;
                                                        } else {
                                                            String cover = Environment.getExternalStorageDirectory() + "/soulsense/img/"
                                                                    + System.currentTimeMillis()
                                                                    + ".jpg";
                                                            BitmapUtil.saveBitmap(bitmap, cover);
                                                            Log.e("qiniu", "取合成后封面bitmap" + (bitmap == null ? "null" : "不空"));
                                                            coverPath = cover;
                                                        }

                                                        // Per-clip thumbnails and videos fill the slots by
                                                        // clip index, then the saved frame and the merged
                                                        // file go up as the main cover and video. Two clips
                                                        // give three video uploads and three clips give
                                                        // four, which matches expectedVideoCount from
                                                        // handleMediaResult.
                                                        uploadCancelled = false;
                                                        uploadedVideoCount = 0;
                                                        uploadImage(0, mixInfos.get(0).getThumbPath(), true, false);
                                                        switch (mixInfos.size()) {
                                                            case 2:
                                                                uploadImage(1, mixInfos.get(1).getThumbPath(), true, false);
                                                                uploadVideo(0, mixInfos.get(0).getMixPath(), true, false);
                                                                uploadVideo(1, mixInfos.get(1).getMixPath(), true, false);
                                                                uploadImage(0, coverPath, true, true);
                                                                uploadVideo(0, exportPath, true, true);
                                                                break;
                                                            case 3:
                                                                uploadImage(1, mixInfos.get(1).getThumbPath(), true, false);
                                                                uploadImage(2, mixInfos.get(2).getThumbPath(), true, false);

                                                                uploadVideo(0, mixInfos.get(0).getMixPath(), true, false);
                                                                uploadVideo(1, mixInfos.get(1).getMixPath(), true, false);
                                                                uploadVideo(2, mixInfos.get(2).getMixPath(), true, false);
                                                                uploadImage(0, coverPath, true, true);
                                                                uploadVideo(0, exportPath, true, true);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    try {
                                                        mmr.release();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).subscribe();
                            }

                        } else {
                            // A single video uploads its cover and its transcoded or source output
                            // as the primary pair. submitPost runs later, when the loading
                            // screen's result comes back.
                            uploadCancelled = false;
                            uploadImage(0, coverPath, true, false);
                            uploadVideo(0, outputPath, false, false);
                        }
                    }
                } else {
                    // An image or text post has nothing to wait for, because the images were
                    // uploaded as they were added.
                    submitPost();
                }
                break;
            case R.id.rl_part:
                // The toggle flips only when no topic was fixed by the arguments. Turning it on
                // loads the list with the first topic preselected. Turning it off clears the
                // choice and posts the cleared state.
                if (!pitchSpecified) {

                    pitchChecked = !pitchChecked;
                    if (pitchChecked) {
                        partIcon.setImageResource(R.mipmap.ic_pitch);
                        loadTopics(0);
                    } else {
                        partIcon.setImageResource(R.mipmap.ic_no_pitch);
                        wellLayout.setVisibility(View.GONE);
                        topicId = -1;
                        selectedTopicIndex = -1;
                        RxBus.getInstance().post(new PostContactInfo(pitchChecked, selectedTopicIndex, topicId));
                    }
                } else {
                    partIcon.setImageResource(R.mipmap.ic_pitch);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the topic list and wraps each title in # marks. While each view is built, the topic
     * at index selected is highlighted and its id is stored in topicId. An error only shows a
     * toast.
     */
    private void loadTopics(final int selected) {
        topicSubscription = apiService
                .postTopicList("v2/api/topic/list")
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleTopics((TopicListInfo) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(getContext(), "请求失败" + e.getMessage());
                    }

                    private void handleTopics(TopicListInfo topicListInfo) {
                        topicTitles = new ArrayList<>();
                        topicViews = new ArrayList<>();
                        if (topicListInfo != null) {
                            topicList = topicListInfo.getData();
                            for (int i = 0; i < topicList.size(); i++) {
                                topicTitles.add("#" + topicList.get(i).getTitle() + "#");
                            }
                            wellLayout.setVisibility(View.VISIBLE);
                            topicAdapter = new TagAdapter(topicTitles) {
                                @Override
                                public View getView(FlowLayout parent, int position, Object o) {
                                    UnLineTextView tabTextView = (UnLineTextView) LayoutInflater.from(getContext())
                                            .inflate(R.layout.item_pitch, pitchFlowLayout, false);
                                    if (selected == position) {
                                        tabTextView.setTextColor(getResources().getColor(R.color.color_d19b33));
                                        tabTextView.setUnderlined(true);
                                        tabTextView.setText(topicTitles.get(position));
                                        topicId = topicList.get(position).getId();
                                    } else {
                                        tabTextView.setText(topicTitles.get(position));
                                    }
                                    // Each built view is cached so that a tap can restyle all of
                                    // them.
                                    topicViews.add(tabTextView);
                                    return tabTextView;
                                }
                            };
                            selectedTopicIndex = selected;
                            pitchFlowLayout.setAdapter(topicAdapter);
                            // A tap resets the style of every cached view, highlights only the
                            // tapped one and takes its id. It then reads the first index in the
                            // layout's selected set as selectedTopicIndex and posts the new
                            // choice.
                            pitchFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                                @Override
                                public boolean onTagClick(View view, int position, FlowLayout parent) {
                                    for (int i = 0; i < topicViews.size(); i++) {
                                        UnLineTextView tabTextView = topicViews.get(i);
                                        tabTextView.setUnderlined(false);
                                        tabTextView.setTextColor(getResources().getColor(R.color.color_d4d4d4));
                                        tabTextView.setText(topicTitles.get(i));
                                        if (i == position) {
                                            tabTextView.setTextColor(getResources().getColor(R.color.color_d19b33));
                                            tabTextView.setUnderlined(true);
                                            tabTextView.setText(topicTitles.get(position));
                                            topicId = topicList.get(position).getId();
                                        }
                                    }
                                    Set<Integer> selectedList = pitchFlowLayout.getSelectedList();
                                    Iterator<Integer> itertor = selectedList.iterator();
                                    if (itertor.hasNext()) {
                                        selectedTopicIndex = itertor.next();
                                    }
                                    RxBus.getInstance().post(new PostContactInfo(pitchChecked, selectedTopicIndex, topicId));
                                    return true;
                                }
                            });
                            // After loading, the choice is posted only when currentPage is 0.
                            if (currentPage == 0) {
                                RxBus.getInstance().post(new PostContactInfo(pitchChecked, selectedTopicIndex, topicId));
                            }
                        }
                    }
                });
    }

    /**
     * Checks the network and the tag, then builds the request map and sends it to the post
     * endpoint. Video fields come from clipInfo or the merge sizes and the upload results. Image
     * posts send the filled image slots joined together. The post button stays disabled while the
     * request runs.
     */
    private void submitPost() {
        if (!DeviceUtils.isNetworkAvailable(SSApplication.getAppContext())) {
            ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
            return;
        }

        if (selectedTag == null) {
            ToastUtils.showToast(SSApplication.getAppContext(), "请选择一个标签");
            return;
        }

        String content = contentEdit.getText().toString().trim();
        HashMap<String, String> optionsMap = new HashMap<>(1);
        String imageString = "";
        boolean hasVideo = false;

        // Joins the obj of each filled slot with commas and skips empty slots. If the last filled
        // slot is not the final one, a comma is left at the end and stripped below: with slots 0
        // and 1 filled the string is a,b, and then becomes a,b.
        if (ListUtil.isNotEmpty(qiniuInfos)) {
            for (int i = 0; i < qiniuInfos.size(); i++) {
                if (TextUtils.isEmpty(qiniuInfos.get(i).getObj())) {
                    continue;
                }
                if (i == qiniuInfos.size() - 1) {
                    imageString = imageString + qiniuInfos.get(i).getObj();
                } else {
                    imageString = imageString + qiniuInfos.get(i).getObj() + ",";
                }
            }
        }

        if (!TextUtils.isEmpty(imageString)) {
            if (imageString.endsWith(",")) {
                imageString = imageString.substring(0, imageString.length() - 1);
            }
        }
        if (hasMedia) {
            if (!isMultiVideo) {
                // A rotation of 90 swaps width and height, so the sizes sent match the displayed
                // orientation. A clip stored as 1920 by 1080 is sent as width 1080 and height
                // 1920.
                if ("90".equals(clipInfo.getRotation())) {
                    optionsMap.put("width", clipInfo.getHeight());
                    optionsMap.put("height", clipInfo.getWidth());
                } else {
                    optionsMap.put("width", clipInfo.getWidth());
                    optionsMap.put("height", clipInfo.getHeight());
                }
                optionsMap.put("type", "2");
                hasVideo = true;
            } else {
                optionsMap.put("width", String.valueOf(mixWidth));
                optionsMap.put("height", String.valueOf(mixHeight));
            }

            if (uploadedCover != null) {
                optionsMap.put("url", uploadedCover.getObj());
            }

            if (uploadedVideo != null) {
                // Only the part of the key after its first slash is sent, so a key of the form
                // dir/name yields name.
                optionsMap.put("video_uri", uploadedVideo.getKey().split("/")[1]);
            }

            // The duration is passed through formatHourMinuteSecond and then parseDurationMs
            // before it is sent.
            optionsMap.put("video_duration", String.valueOf(LocalVideoLoader.parseDurationMs(LocalVideoLoader.formatHourMinuteSecond(duration))));

        } else {
            optionsMap.put("voice", "");
            optionsMap.put("voice_duration", "0");
            optionsMap.put("url", imageString);
        }

        // A merged post sends one MultVideoInfo per clip as JSON and sets type 3. Each entry takes
        // its width, height and effective duration from mixInfos, its cover obj from
        // multiCoverInfos and its video key part after the slash from multiVideoInfos. Index 0 is
        // filled first, and cases 2 and 3 fill the later entries.
        if (isMultiVideo) {
            MultVideoInfo[] multVideoInfos = new MultVideoInfo[mixInfos.size()];
            String[] url = multiVideoInfos.get(0).getKey().split("/");
            multVideoInfos[0] = new MultVideoInfo(mixInfos.get(0).getWidth(), mixInfos.get(0).getHeight(), multiCoverInfos.get(0).getObj(), url[1], String.valueOf(mixInfos.get(0).getEffectiveDuration()));

            switch (mixInfos.size()) {
                case 2:
                    String[] url1 = multiVideoInfos.get(1).getKey().split("/");
                    multVideoInfos[1] = new MultVideoInfo(mixInfos.get(1).getWidth(), mixInfos.get(1).getHeight(), multiCoverInfos.get(1).getObj(), url1[1], String.valueOf(mixInfos.get(1).getEffectiveDuration()));
                    break;
                case 3:
                    String[] url2 = multiVideoInfos.get(1).getKey().split("/");
                    multVideoInfos[1] = new MultVideoInfo(mixInfos.get(1).getWidth(), mixInfos.get(1).getHeight(), multiCoverInfos.get(1).getObj(), url2[1], String.valueOf(mixInfos.get(1).getEffectiveDuration()));
                    String[] url3 = multiVideoInfos.get(2).getKey().split("/");
                    multVideoInfos[2] = new MultVideoInfo(mixInfos.get(2).getWidth(), mixInfos.get(2).getHeight(), multiCoverInfos.get(2).getObj(), url3[1], String.valueOf(mixInfos.get(2).getEffectiveDuration()));
                    break;
                default:
                    break;
            }
            optionsMap.put("videos", new Gson().toJson(multVideoInfos));
            optionsMap.put("type", "3");
            hasVideo = true;
        }

        optionsMap.put("tag", selectedTag);

        // The topic id is added when the topic was fixed by the arguments or when the toggle is
        // on, and only if an id was actually chosen.
        if (pitchSpecified) {
            if (topicId != -1) {
                optionsMap.put("topic_id", String.valueOf(topicId));
            }
        } else {
            if (pitchChecked) {
                if (topicId != -1) {
                    optionsMap.put("topic_id", String.valueOf(topicId));
                }
            }
        }

        if (!TextUtils.isEmpty(content)) {
            // Text over 1000 characters stops the post before any request is made. Empty text is
            // still sent, as an empty string.
            if (content.length() > 1000) {
                ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.content_too_long);
                return;
            }
            optionsMap.put("content", content);
        } else {
            optionsMap.put("content", "");
        }

        // A post needs a video, text or at least one uploaded image. type 0 is set only when no
        // video branch has set the type.
        if (!hasMedia && TextUtils.isEmpty(content) && TextUtils.isEmpty(imageString)) {
            ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.content_or_image_empty);
        } else {
            if (postButton != null) {
                postButton.setClickable(false);
            }
            if (!hasVideo) {
                optionsMap.put("type", "0");
            }
            postSubscription = apiService
                    .postPost("v2/api/add/post", optionsMap)
                    .compose(this.<HttpResult<PostInfo>>getRxTransformer())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onNext(Object o) {
                            handleResult((HttpResult<PostInfo>) o);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (postButton != null) {
                                postButton.setClickable(true);
                            }
                            ToastUtils.showToast(SSApplication.getAppContext(), "发布失败");
                        }

                        // Re-enables the button and shows specific messages for codes 501 and
                        // 1005. Any other code with non-null PostInfo data counts as success.
                        private void handleResult(HttpResult<PostInfo> result) {
                            if (postButton != null) {
                                postButton.setClickable(true);
                            }
                            if (result != null) {
                                if ("501".equals(result.getcCode())) {
                                    ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.sensitive);
                                } else if ("1005".equals(result.getcCode())) {
                                    ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.bannedwords);
                                } else {
                                    final PostInfo postInfo = result.getData();
                                    if (postInfo != null) {
                                        // A video post first posts 100 with a second argument of
                                        // true. After 500 ms it shows the toast, deletes the local
                                        // cover and, for a single video, the output file, then
                                        // leaves the screen.
                                        if (hasMedia) {
                                            RxBus.getInstance().post(new UpVideoProInfo(100, true));
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.showToast(SSApplication.getAppContext(), "发布成功");
                                                    if (coverPath != null) {
                                                        File file = new File(coverPath);
                                                        if (file != null && file.exists()) {
                                                            file.delete();
                                                        }
                                                    }
                                                    if (!isMultiVideo) {
                                                        File file = new File(outputPath);
                                                        // Only outputs of 1280 by 720 pixels or more are
                                                        // deleted. For smaller gallery clips,
                                                        // startVideoCompose set outputPath to the source
                                                        // video itself, so this check keeps the user's
                                                        // original file.
                                                        if (Integer.valueOf(clipInfo.getWidth()) * Integer.valueOf(clipInfo.getHeight()) >= (1280 * 720)) {
                                                            if (file.exists()) {
                                                                file.delete();
                                                            }
                                                        }
                                                        MobclickAgent.onEvent(getActivity(), "ugc_submit_video_success");
                                                    } else {
                                                        MobclickAgent.onEvent(getActivity(), "ugc_submit_duoge_success");
                                                    }
                                                    // When the screen was opened with isnomult, every
                                                    // tracked activity is finished and home is started.
                                                    // Otherwise the PostInfo goes on the bus and result
                                                    // 500 is returned.
                                                    if (noMultiple) {
                                                        ActivityCollector.finishAll();
                                                        ActivityLauncher.startActivity(getActivity(), HomeActivity.class);
                                                        getActivity().finish();
                                                    } else {
                                                        RxBus.getInstance().post(postInfo);
                                                        getActivity().setResult(500, null);
                                                        getActivity().finish();
                                                    }
                                                }
                                            }, 500);
                                            // A merged post copies export.mp4 from
                                            // file_cache/Videos into soulsense under a timestamp
                                            // name and sends a media scanner broadcast for the
                                            // copy. Only after that are the working files removed.
                                            if (isMultiVideo && mixInfos.size() > 1) {

                                                String copyPath = Environment.getExternalStorageDirectory()
                                                        + "/file_cache/Videos" + "/export.mp4";
                                                String desPath = Environment.getExternalStorageDirectory() + "/soulsense/" + System.currentTimeMillis()
                                                        + ".mp4";
                                                FileUtils2.copyFile(copyPath, desPath);
                                                getActivity().sendBroadcast(new Intent(
                                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                        Uri.parse("file://" + desPath)));
                                                deleteMixFiles();
                                                deleteTempImages();
                                            } else {
                                                deleteTempImages();
                                            }
                                        } else {
                                            // An image post finishes at once with no delay. A
                                            // fixed topic also posts TopicPostInfo(true).
                                            MobclickAgent.onEvent(getActivity(), "ugc_post_photo");
                                            ToastUtils.showToast(SSApplication.getAppContext(), "发布成功");
                                            RxBus.getInstance().post(postInfo);
                                            if (pitchSpecified) {
                                                RxBus.getInstance().post(new TopicPostInfo(true));
                                            }
                                            getActivity().setResult(500, null);
                                            getActivity().finish();
                                        }
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * On two pool threads, deletes the entries in soulsense/img and soulsense/video whose names
     * start with 1. Cover frames and transcoded outputs written by this class are named from
     * System.currentTimeMillis(), whose decimal form begins with that digit, so they match.
     */
    private void deleteTempImages() {
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                File tempdir = new File(Environment.getExternalStorageDirectory() + "/soulsense/img");
                if (tempdir != null && tempdir.exists() && tempdir.canWrite()) {
                    File[] files = tempdir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.startsWith("1");
                        }
                    });
                    if (files != null) {
                        for (File f : files) {
                            FileUtils.deleteAll(f);
                        }
                    }
                }
            }
        });
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                File tempdir = new File(Environment.getExternalStorageDirectory() + "/soulsense/video");
                if (tempdir != null && tempdir.exists() && tempdir.canWrite()) {
                    File[] files = tempdir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.startsWith("1");
                        }
                    });
                    if (files != null) {
                        for (File f : files) {
                            FileUtils.deleteAll(f);
                        }
                    }
                }
            }
        });
    }

    /**
     * On two pool threads, deletes the entries whose names start with r and with v in the
     * directory from MixPathUtil.getMixDir. An empty directory path, a missing directory or one
     * that cannot be written is skipped.
     */
    private void deleteMixFiles() {
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                String mixDir = MixPathUtil.getMixDir();
                if (!TextUtils.isEmpty(mixDir)) {
                    File file = new File(mixDir);
                    if (file != null && file.exists() && file.canWrite()) {

                        File[] files = file
                                .listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String name) {
                                        return name.startsWith("r");
                                    }
                                });
                        if (files != null) {
                            for (File f : files) {
                                FileUtils.deleteAll(f);
                            }
                        }
                    }
                }
            }
        });
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                String mixDir = MixPathUtil.getMixDir();
                if (!TextUtils.isEmpty(mixDir)) {
                    File file = new File(mixDir);
                    if (file != null && file.exists() && file.canWrite()) {
                        File[] files = file
                                .listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String name) {
                                        return name.startsWith("v");
                                    }
                                });
                        if (files != null) {
                            for (File f : files) {
                                FileUtils.deleteAll(f);
                            }
                        }
                    }
                }
            }
        });
    }


    @Override
    public void onComplete() {
        // Cancels a merge that is still running, then opens MultiSquaredActivity with the current
        // clips under request code 215. Its result comes back through onActivityResult to
        // handleMediaResult.
        if (!exportFinished) {
            virtualVideo.cancelExport();
        }
        Intent intent = new Intent(getActivity(), MultiSquaredActivity.class);
        intent.putExtra("media_objects", mixInfos);
        intent.putExtra("from_type", 2);
        ActivityLauncher2.startActivityWithPermission(getActivity(), intent,
                215);
    }

    @Override
    public void onItemChildClick(View view, int position) {
        // Opens StickerActivity for the image at that position, passing the path, a flag and the
        // position. The edited image returns as a StickerPhotoInfo that replaces that entry.
        if (ListUtil.isNotEmpty(photoInfos) && position < photoInfos.size()) {
            ActivityLauncher.startActivityWithThreeSerializables(getActivity(),
                    StickerActivity.class,
                    "path",
                    photoInfos.get(position).getPath(),
                    "postimage_to_sticker",
                    true,
                    "position",
                    position);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Removes the entry at that position. For a video it resets the progress and upload state.
        // A single video also deletes its cover and, at 1280 by 720 or more, its transcoded
        // output, and stops the service. A merged video cancels a running export, resets the slots
        // and deletes the merge and temp files. For an image, deleteUploadedImage drops the server
        // copy and shifts the slots.
        if (ListUtil.isNotEmpty(photoInfos) && position < photoInfos.size()) {
            if (hasMedia) {
                photoInfos.remove(position);
                hasMedia = false;
                duration = 0;
                uploadProgress = 0;
                maxProgress = 0;
                uploadedVideo = null;
                uploadedCover = null;
                photoAdapter.notifyDataSetChanged();
                if (!isMultiVideo) {
                    exportFinished = false;
                    File file = new File(coverPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    File file2 = new File(outputPath);
                    if (Integer.valueOf(clipInfo.getWidth()) * Integer.valueOf(clipInfo.getHeight()) >= (1280 * 720)) {
                        if (file2.exists()) {
                            file2.delete();
                            getActivity().stopService(ffmpegIntent);
                        }
                    }
                } else {
                    if (!exportFinished) {
                        virtualVideo.cancelExport();
                    }
                    initUploadManager();
                    isMultiVideo = false;
                    exportFinished = false;
                    deleteMixFiles();
                    deleteTempImages();
                }
                // clipInfo is cleared last because the single-video branch above still reads its
                // sizes.
                clipInfo = null;
            } else {
                photoInfos.remove(position);
                deleteUploadedImage(position);
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes the uploaded image for slot index from the server. Once the request ends, with a
     * response or an error, that slot is removed and an empty one appended. This keeps qiniuInfos
     * at nine entries and shifts the later slots down, in step with photoInfos.
     */
    private void deleteUploadedImage(final int index) {
        HashMap<String, String> optionsMap = new HashMap<>(1);
        // An index past the slot list sends nothing and leaves the slots unchanged.
        if (index < qiniuInfos.size()) {
            optionsMap.put("key", qiniuInfos.get(index).getKey());
            if (apiService == null) {
                apiService = ApiClient.getRetrofit(SSApplication.getAppContext()).create(ApiService.class);
            }
            deleteSubscription = apiService
                    .deleteWithQuery("api/file/delete", optionsMap)
                    .compose(this.<HttpResult>getRxTransformer())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onNext(Object o) {
                            handleResult((HttpResult) o);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The slot is shifted even when the server call fails, so the slots
                            // stay aligned with photoInfos, which was already shortened.
                            qiniuInfos.remove(index);
                            qiniuInfos.add(new QiniuInfo());
                        }

                        private void handleResult(HttpResult result) {
                            if (result != null) {
                                qiniuInfos.remove(index);
                                qiniuInfos.add(new QiniuInfo());
                            }
                        }
                    });
        }
    }

    /**
     * Asks the server to delete one uploaded file by its key. The outcome is not used, and the
     * subscription is kept so onDestroy can cancel it.
     */
    private void deleteUploadedFile(QiniuInfo qiniuInfo) {
        HashMap<String, String> optionsMap = new HashMap<>(1);
        optionsMap.put("key", qiniuInfo.getKey());
        if (apiService == null) {
            apiService = ApiClient.getRetrofit(SSApplication.getAppContext()).create(ApiService.class);
        }
        deleteUploadSubscription = apiService
                .deleteWithQuery("api/file/delete", optionsMap)
                .compose(this.<HttpResult>getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    private void handleResult(HttpResult result) {
                    }
                });
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    /**
     * Uploads in two steps: it requests a key and token from the server, then puts the local file
     * to Qiniu with them. On success the flags choose the target. isPrimary stores a single-video
     * cover or an isFirstClip cover in uploadedCover, and other primary covers in multiCoverInfos
     * at index. Without isPrimary the result fills image slot index.
     */
    private void uploadImage(final int index, final String path, final boolean isPrimary, final boolean isFirstClip) {
        HashMap<String, String> optionsMap = new HashMap<>();
        // An index of 100 or more requests an audio token. Otherwise an image token is requested,
        // with the extension added when ImageUtils2 finds one.
        if (index >= 100) {
            optionsMap.put("type", "audio");
        } else {
            optionsMap.put("type", "img");
            String ext = ImageUtils2.getImageType(path);
            if (!TextUtils.isEmpty(ext)) {
                optionsMap.put("ext", ext);
            }
        }
        if (apiService == null) {
            apiService = ApiClient.getRetrofit(SSApplication.getAppContext()).create(ApiService.class);
        }
        uploadSubscription = apiService
                .postQiniuToken("v2/api/file/requestUpload", optionsMap)
                .compose(this.<HttpResult<QiniuInfo>>getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult<QiniuInfo>) o);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (index >= 100) {
                            ToastUtils.showToast(SSApplication.getAppContext(), "上传语音失败");
                        } else {
                            ToastUtils.showToast(SSApplication.getAppContext(), "上传图片失败");
                        }
                    }

                    private void handleResult(HttpResult<QiniuInfo> qiniuInfoHttpResult) {
                        if (qiniuInfoHttpResult != null) {
                            final QiniuInfo qiniuInfo = qiniuInfoHttpResult.getData();
                            if (qiniuInfo != null) {
                                // 开始上传
                                uploadManager.put(path, qiniuInfo.getKey(), qiniuInfo.getToken(),
                                        new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                                if (info.isOK()) {
                                                    // The entry is marked loaded only if the list still
                                                    // holds that index, because entries can be removed
                                                    // while an upload runs.
                                                    if (photoInfos.size() > index) {
                                                        photoInfos.get(index).setLoadOver(true);
                                                    }
                                                    if (isPrimary) {
                                                        if (isMultiVideo) {
                                                            if (isFirstClip) {
                                                                uploadedCover = qiniuInfo;
                                                            } else {
                                                                multiCoverInfos.set(index, qiniuInfo);
                                                            }
                                                        } else {
                                                            uploadedCover = qiniuInfo;
                                                        }
                                                    } else {
                                                        qiniuInfos.set(index, qiniuInfo);
                                                    }
                                                    photoAdapter.notifyDataSetChanged();
                                                    Log.e("qiniu", "Upload Success");
                                                } else {
                                                    // A failed put reports 400, outside the 0 to 100
                                                    // range used elsewhere, but only if post was tapped.
                                                    // It then resets the uploader and slots and sets the
                                                    // cancel flag, so the other running uploads stop
                                                    // too.
                                                    Log.e("qiniu", "Upload Fail" + info.error);
                                                    if (postClicked) {
                                                        RxBus.getInstance().post(new UpVideoProInfo(400));
                                                    }
                                                    initUploadManager();
                                                    uploadCancelled = true;
                                                    ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
                                                }
                                                Log.i("qiniu", key + ",\r\n " + info
                                                        + ",\r\n " + response);
                                            }
                                        }, new UploadOptions(null, null, false,
                                                new UpProgressHandler() {
                                                    public void progress(String key, double percent) {
                                                        Log.e("qiniu", key + ": " + percent);
                                                    }
                                                }, new UpCancellationSignal() {
                                            @Override
                                            public boolean isCancelled() {
                                                return uploadCancelled;
                                            }
                                        })
                                );
                            }
                        }
                    }
                });
    }

    /**
     * Makes the same two-step upload for an mp4. Without isMulti the result becomes uploadedVideo.
     * With isMulti each success is counted: isMain stores the result as uploadedVideo, otherwise
     * it goes into multiVideoInfos at index. 100 is posted when the count reaches
     * expectedVideoCount.
     */
    private void uploadVideo(final int index, final String path, final boolean isMulti, final boolean isMain) {
        HashMap<String, String> optionsMap = new HashMap<>(1);
        optionsMap.put("type", "video");
        optionsMap.put("ext", "mp4");
        uploadSubscription = apiService
                .postQiniuToken("v2/api/file/requestUpload", optionsMap)
                .compose(this.<HttpResult<QiniuInfo>>getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResult((HttpResult<QiniuInfo>) o);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(getActivity(), "上传视频失败");
                    }

                    private void handleResult(HttpResult<QiniuInfo> qiniuInfoHttpResult) {
                        if (qiniuInfoHttpResult != null) {
                            final QiniuInfo qiniuInfo = qiniuInfoHttpResult.getData();
                            if (qiniuInfo != null) {
                                uploadManager.put(path, qiniuInfo.getKey(), qiniuInfo.getToken(),
                                        new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                                if (info.isOK()) {
                                                    if (isMulti) {

                                                        Log.e("ttt", uploadedVideoCount + "   " + expectedVideoCount);
                                                        uploadedVideoCount++;
                                                        if (isMain) {
                                                            uploadedVideo = qiniuInfo;
                                                        } else {
                                                            multiVideoInfos.set(index, qiniuInfo);
                                                        }
                                                        if (uploadedVideoCount == expectedVideoCount) {
                                                            RxBus.getInstance().post(new UpVideoProInfo(100));
                                                        }
                                                    } else {
                                                        // For a single video, reaching 100 is left to the
                                                        // progress handler below, not to a count.
                                                        uploadedVideo = qiniuInfo;
                                                    }
                                                    photoAdapter.notifyDataSetChanged();
                                                    Log.e("qiniu", "Upload Success");
                                                } else {
                                                    Log.e("qiniu", "Upload Fail " + info.error);
                                                    // A failure caused by the cancel flag only shows a
                                                    // stopped toast. Any other failure triggers the same
                                                    // reset as in uploadImage.
                                                    if (uploadCancelled) {
                                                        ToastUtils.showToast(SSApplication.getAppContext(), "已中止上传");
                                                    } else {
                                                        if (postClicked) {
                                                            RxBus.getInstance().post(new UpVideoProInfo(400));
                                                        }
                                                        initUploadManager();
                                                        uploadCancelled = true;
                                                        ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
                                                    }
                                                }
                                                Log.i("qiniu", key + ",\r\n " + info
                                                        + ",\r\n " + response);
                                            }
                                        }, new UploadOptions(null, null, false,
                                                new UpProgressHandler() {
                                                    // Maps the upload percent onto the second half of
                                                    // the bar: percent 0.6 gives bili 30 and posts 80.
                                                    // For merged posts only the main upload reports, and
                                                    // a full upload posts 99, which leaves 100 to the
                                                    // count check. For a single video a full upload
                                                    // posts 50 plus bili after 2000 ms, and any lower
                                                    // value posts at once.
                                                    public void progress(String key, double percent) {
                                                        if (isMulti) {

                                                            if (isMain) {
                                                                Log.e("qiniu", key + ": " + percent);
                                                                int bili = (int) (percent * 100 * 0.5);
                                                                Log.e("pro", bili + 50 + "");
                                                                if (bili + 50 >= 100) {
                                                                    RxBus.getInstance().post(new UpVideoProInfo(99));
                                                                } else {
                                                                    RxBus.getInstance().post(new UpVideoProInfo(50 + bili));
                                                                }
                                                            }
                                                        } else {

                                                            Log.e("qiniu", key + ": " + percent);
                                                            int bili = (int) (percent * 100 * 0.5);
                                                            Log.e("pro", bili + 50 + "");
                                                            if (bili + 50 >= 100) {
                                                                final int finalBili = bili;
                                                                handler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        RxBus.getInstance().post(new UpVideoProInfo(50 + finalBili));
                                                                    }
                                                                }, 2000);

                                                            } else {
                                                                RxBus.getInstance().post(new UpVideoProInfo(50 + bili));
                                                            }
                                                        }
                                                    }
                                                },
                                                new UpCancellationSignal() {
                                                    @Override
                                                    public boolean isCancelled() {
                                                        return uploadCancelled;
                                                    }
                                                }
                                        )
                                );
                            }
                        }
                    }
                });
    }

    /**
     * Chooses the single-video output. Camera clips go through FFmpegService with crf 10 into
     * VIDEO_DIR under a timestamp name. Gallery clips under 1280 by 720 pixels skip transcoding:
     * the source becomes outputPath and progress jumps to 50. Larger gallery clips are transcoded
     * without a crf extra. When a transcode is started, its completion arrives through the
     * ffmpeg_progress receiver.
     */
    public void startVideoCompose(String videoPath, boolean camera) {
        long time = System.currentTimeMillis();
        // bitrate and the clip width and height go through Integer.valueOf, which throws
        // NumberFormatException on a non-numeric string.
        int bit = Integer.valueOf(bitrate);
        int kb = bit / 1000;
        int mul = Integer.valueOf(clipInfo.getWidth()) * Integer.valueOf(clipInfo.getHeight());

        if (camera) {
            outputPath = VIDEO_DIR + "/" + time + ".mp4";
            ffmpegIntent = new Intent(getActivity(),
                    FFmpegService.class);
            ffmpegIntent.putExtra("inputPath", videoPath);
            ffmpegIntent.putExtra("outputPath", outputPath);
            ffmpegIntent.putExtra("crf", 10);
            getActivity().startService(ffmpegIntent);
        } else {
            if (mul < (1280 * 720)) {
                exportFinished = true;
                outputPath = videoPath;
                uploadProgress = 50;
            } else {
                outputPath = VIDEO_DIR + "/" + time + ".mp4";
                ffmpegIntent = new Intent(getActivity(),
                        FFmpegService.class);
                ffmpegIntent.putExtra("inputPath", videoPath);
                ffmpegIntent.putExtra("outputPath", outputPath);
                getActivity().startService(ffmpegIntent);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with null data are ignored entirely, including request 999.
        if (data != null) {
            switch (requestCode) {
                // A merge result first resets the slots, so keys from an earlier merge are not
                // reused.
                case 215:
                    initUploadManager();
                    handleMediaResult(data);
                    break;
                case 600:
                    // Each picked item is appended and uploaded to the slot at its new index.
                    // Picking a video is not handled here, since each path is treated as an image.
                    selectedMedia = data.getParcelableArrayListExtra("select_result");
                    if (ListUtil.isNotEmpty(selectedMedia)) {
                        for (int i = 0; i < selectedMedia.size(); i++) {
                            String path = selectedMedia.get(i).path;
                            PhotoInfo photoInfo = new PhotoInfo();
                            photoInfo.setPath(path);
                            if (photoInfos == null) {
                                photoInfos = new ArrayList<>();
                            }
                            photoInfos.add(photoInfo);
                            uploadImage(photoInfos.size() - 1, path, false, false);
                            hasMedia = false;
                        }
                        photoAdapter.setSingleMode(true);
                        photoAdapter.notifyDataSetChanged();
                    }
                    break;
                case 800:
                    // Only the first taken photo is used, uploaded to the slot at its new index.
                    ArrayList<TakePhotoImage> photos2 = (ArrayList<TakePhotoImage>) data.getSerializableExtra("images");
                    if (ListUtil.isNotEmpty(photos2)) {
                        String path = photos2.get(0).getPath();
                        PhotoInfo photoInfo = new PhotoInfo();
                        photoInfo.setPath(path);
                        if (photoInfos == null) {
                            photoInfos = new ArrayList<>();
                        }
                        photoInfos.add(photoInfo);
                        photoAdapter.setSingleMode(true);
                        photoAdapter.notifyDataSetChanged();
                        uploadImage(photoInfos.size() - 1, path, false, false);
                        hasMedia = false;
                    }
                    break;
                default:
                    break;
            }
            // A result of 200 submits the post. A result of 400 asks the server to delete the
            // uploaded cover and sets the cancel flag, which stops any uploads still running.
            if (requestCode == 999) {
                if (resultCode == 200) {
                    submitPost();
                } else if (resultCode == 400) {
                    if (uploadedCover != null && uploadedCover.getObj() != null) {
                        deleteUploadedFile(uploadedCover);
                    }
                    uploadCancelled = true;
                }
            }
        }
    }

    /**
     * Reads the clips, output size and total path. Then, on an io thread, it measures each clip's
     * size with MediaMetadataRetriever and finds the longest effective duration. A single clip is
     * used as it is, and several clips are merged by exportMix. Grid changes are posted to handler
     * because this block runs off the main thread.
     */
    private void handleMediaResult(Intent data) {
        mixInfos = data.getParcelableArrayListExtra("media_objects");
        mixHeight = data.getIntExtra("height", 0);
        mixWidth = data.getIntExtra("width", 0);
        totalPath = data.getStringExtra("totle_path");

        if (mixInfos.size() > 0) {
            Observable.empty().observeOn(rx.schedulers.Schedulers.io())
                    .doOnCompleted(new rx.functions.Action0() {
                        @Override
                        public void call() {
                            // One upload per clip plus the main one, so three clips expect four
                            // video uploads.
                            expectedVideoCount = mixInfos.size() + 1;

                            float maxdur = 0;
                            for (int i = 0; i < mixInfos.size(); i++) {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(mixInfos.get(i).getMixPath());
                                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                try {
                                    retriever.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The measured sizes are stored as strings on each clip, and
                                // submitPost later sends them in MultVideoInfo.
                                mixInfos.get(i).setHeight(height);
                                mixInfos.get(i).setWidth(width);
                                maxdur = maxdur < mixInfos.get(i).getEffectiveDuration() ? mixInfos.get(i).getEffectiveDuration() : maxdur;
                            }

                            // The cast binds before the multiplication, so a longest value of 12.7
                            // gives 12000, not 12700.
                            duration = (long) maxdur * 1000;
                            final PhotoInfo photoInfo = new PhotoInfo();
                            photoInfo.setPath("");
                            photoInfo.setDuration(duration);
                            photoInfo.setVideo(true);
                            photoInfo.setMult(true);
                            photoInfo.setLoadOver(true);
                            // A one-item list is replaced instead of appended, so the screen holds
                            // a single video entry. The list is changed on the main thread, which
                            // the list view reads it from.
                            final Runnable showVideo = new Runnable() {
                                @Override
                                public void run() {
                                    if (photoInfos.size() == 1) {
                                        photoInfos.set(0, photoInfo);
                                    } else {
                                        photoInfos.add(photoInfo);
                                    }
                                }
                            };
                            // A single clip needs no export, so exportFinished is set and progress
                            // starts at 50. If post was already tapped, the same four uploads
                            // start as in onClick.
                            if (mixInfos.size() == 1) {
                                photoInfo.setPath(mixInfos.get(0).getMixPath());
                                handler.post(showVideo);
                                hasMedia = true;
                                isMultiVideo = true;
                                exportFinished = true;
                                uploadProgress = 50;
                                coverPath = mixInfos.get(0).getThumbPath();

                                // This message is queued after showVideo on the same handler, so
                                // the refresh sees the updated list.
                                Message message = new Message();
                                message.what = 5;
                                handler.sendMessage(message);
                                if (postClicked) {
                                    uploadCancelled = false;
                                    uploadedVideoCount = 0;
                                    uploadImage(0, mixInfos.get(0).getThumbPath(), true, false);
                                    uploadVideo(0, mixInfos.get(0).getMixPath(), true, false);
                                    uploadImage(0, mixInfos.get(0).getThumbPath(), true, true);
                                    uploadVideo(0, mixInfos.get(0).getMixPath(), true, true);
                                }
                            } else {
                                // With several clips, the entry shows totalPath and exportMix
                                // starts. exportFinished stays false until onExportEnd succeeds.
                                photoInfo.setPath(totalPath);
                                handler.post(showVideo);
                                hasMedia = true;
                                isMultiVideo = true;
                                Log.e("ttt", "进入合并方法");
                                exportMix(mixInfos);
                                Message message = new Message();
                                message.what = 5;
                                handler.sendMessage(message);
                            }
                        }
                    }).subscribe();
        }
        // This runs at once, before the background block. The message 5 sent from that block does
        // the refresh that shows the new entry.
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Unsubscribes the listed subscriptions that are still active and unregisters the receiver
        // added in initViews. It also removes pending handler work, which drops a delayed finish
        // that has not run yet.
        super.onDestroy();
        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
            uploadSubscription.unsubscribe();
        }
        if (postSubscription != null && !postSubscription.isUnsubscribed()) {
            postSubscription.unsubscribe();
        }
        if (tagSubscription != null && !tagSubscription.isUnsubscribed()) {
            tagSubscription.unsubscribe();
        }
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
        if (stickerSubscription != null && !stickerSubscription.isUnsubscribed()) {
            stickerSubscription.unsubscribe();
        }
        if (clipSubscription != null && !clipSubscription.isUnsubscribed()) {
            clipSubscription.unsubscribe();
        }
        if (topicSubscription != null && !topicSubscription.isUnsubscribed()) {
            topicSubscription.unsubscribe();
        }
        if (contactSubscription != null && !contactSubscription.isUnsubscribed()) {
            contactSubscription.unsubscribe();
        }
        if (currentSubscription != null && !currentSubscription.isUnsubscribed()) {
            currentSubscription.unsubscribe();
        }
        if (deleteUploadSubscription != null && !deleteUploadSubscription.isUnsubscribed()) {
            deleteUploadSubscription.unsubscribe();
        }
        getActivity().unregisterReceiver(progressReceiver);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // postClicked is cleared whenever the screen resumes, including after the loading screen
        // returns. A transcode or merge that finishes later then does not start uploads until post
        // is tapped again.
        postClicked = false;
    }

    @Override
    protected void onFragmentVisible(boolean isFirstShow, boolean isViewDestroyed) {
        super.onFragmentVisible(isFirstShow, isViewDestroyed);
        ((BaseActivity) getActivity()).hideKeyboard();
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true to consume back while a video is present, after showing the same confirm
        // dialog as the back icon. Otherwise the host handles back.
        if (hasMedia) {
            DeleteDialog dialog = new DeleteDialog(getActivity(), new DeleteDialog.DeleteListener() {
                @Override
                public void onDelete() {
                    deleteMixFiles();
                    deleteTempImages();
                    getActivity().finish();
                }
            });
            dialog.setTexts(R.string.give_up_upload, R.string.give_up, R.string.cancle);
            return true;
        }
        return false;
    }

    @Override
    public void onResult(String result) {
        // A new cover path replaces coverPath and is uploaded at once as the primary cover.
        coverPath = result;
        uploadImage(0, coverPath, true, false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false, so the touch still reaches scrolling and the grid after the keyboard is
        // hidden.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            ((BaseActivity) getActivity()).hideKeyboard();
        }
        return false;
    }

    /**
     * noMultiple is set from the isnomult argument. On success it chooses clearing the activity
     * stack and opening home instead of returning a result. selectedMedia holds the last list
     * picked through request 600.
     */
    private boolean noMultiple;
    ArrayList<Media> selectedMedia;

    /**
     * Builds a VirtualVideo scene from the clips and exports it on an io thread to export.mp4 in
     * the export directory. Export progress fills the first half of the bar. The end either sets
     * exportFinished or deletes the partial file, and on success the covers and videos upload if
     * post was already tapped.
     */
    private void exportMix(ArrayList<MixInfo> videoList) {
        if (videoList.size() > 0) {
            virtualVideo = new VirtualVideo();
            // 将多个视频片段添加到场景对象中，按照添加先后顺序进行播放
            addMediaToScene(virtualVideo);

            exportPath = MixPathUtil.getExportDir() + "/export.mp4";

            final VideoConfig config = new VideoConfig();
            // Height is fixed at 960 and width is scaled to the merge aspect, then rounded down to
            // a multiple of 16. A 720 by 1280 merge gives 540, and that becomes 528.
            config.setVideoSize((int) (mixWidth * 960.0 / mixHeight) / 16 * 16, 960);
            config.setVideoEncodingBitRate(6 * 1000 * 1000);
            config.setVideoFrameRate(24);
            config.setKeyFrameTime(1);
            config.enableHWDecoder(false);
            config.enableHWEncoder(true);
            Log.e("ttt", "合并开始     " + (int) (mixWidth * 960.0 / mixHeight));
            Observable.empty().observeOn(rx.schedulers.Schedulers.io())
                    .doOnCompleted(new rx.functions.Action0() {
                        @Override
                        public void call() {
                            virtualVideo.export(getActivity(), exportPath, config,
                                    new ExportListener() {
                                        @Override
                                        public void onExportStart() {
                                            Log.e("ttt", "合并前准备");
                                        }

                                        @Override
                                        public boolean onExporting(int progress, int max) {
                                            Log.e("PostImageFragment", "max " + max + "  progress " + progress);
                                            // Progress 30 of max 60 is 50 percent, and halving
                                            // gives 25. Returning true lets the export continue.
                                            int p = (int) (((float) (progress * 1.0 / max * 1.0) * 100));
                                            p = (int) (0.5 * p);
                                            uploadProgress = p;
                                            if (p > 50) {
                                                RxBus.getInstance().post(new UpVideoProInfo(50));
                                            } else {
                                                RxBus.getInstance().post(new UpVideoProInfo(p));
                                            }
                                            return true;
                                        }

                                        @Override
                                        public void onExportEnd(int result) {
                                            // The VirtualVideo is released at every end, whether
                                            // the export succeeded or failed.
                                            virtualVideo.release();

                                            if (result >= VirtualVideo.RESULT_SUCCESS) {
                                                exportFinished = true;
                                                Log.e("PostImageFragment", "导出SUCCESS");
                                                //下一步并且上传
                                                if (postClicked) {
                                                    Observable.empty().observeOn(rx.schedulers.Schedulers.io())
                                                            .doOnCompleted(new rx.functions.Action0() {
                                                                @Override
                                                                public void call() {
                                                                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                                                    boolean failed = false;
                                                                    try {
                                                                        mmr.setDataSource(exportPath);
                                                                    } catch (Exception e) {
                                                                        failed = true;
                                                                        e.printStackTrace();
                                                                    } finally {
                                                                        if (failed) {
                                                                            ToastUtils.showToast(getActivity(), "合成失败");
                                                                        } else {
                                                                            // Runs the same cover extraction and upload sequence
                                                                            // the post button uses when the merge is already
                                                                            // finished.
                                                                            Bitmap bitmap = mmr.getFrameAtTime(100000,
                                                                                    MediaMetadataRetriever.OPTION_CLOSEST);
                                                                            if (bitmap == null) {
                                                                                coverPath = totalPath;
                                                                            } else {
                                                                                String cover = Environment.getExternalStorageDirectory() + "/soulsense/img/"
                                                                                        + System.currentTimeMillis()
                                                                                        + ".jpg";
                                                                                BitmapUtil.saveBitmap(bitmap, cover);
                                                                                coverPath = cover;
                                                                            }

                                                                            uploadCancelled = false;
                                                                            uploadedVideoCount = 0;
                                                                            uploadImage(0, mixInfos.get(0).getThumbPath(), true, false);
                                                                            switch (mixInfos.size()) {
                                                                                case 2:
                                                                                    uploadImage(1, mixInfos.get(1).getThumbPath(), true, false);
                                                                                    uploadVideo(0, mixInfos.get(0).getMixPath(), true, false);
                                                                                    uploadVideo(1, mixInfos.get(1).getMixPath(), true, false);
                                                                                    uploadImage(0, coverPath, true, true);
                                                                                    uploadVideo(0, exportPath, true, true);
                                                                                    break;
                                                                                case 3:
                                                                                    uploadImage(1, mixInfos.get(1).getThumbPath(), true, false);
                                                                                    uploadImage(2, mixInfos.get(2).getThumbPath(), true, false);

                                                                                    uploadVideo(0, mixInfos.get(0).getMixPath(), true, false);
                                                                                    uploadVideo(1, mixInfos.get(1).getMixPath(), true, false);
                                                                                    uploadVideo(2, mixInfos.get(2).getMixPath(), true, false);
                                                                                    uploadImage(0, coverPath, true, true);
                                                                                    uploadVideo(0, exportPath, true, true);
                                                                                    break;
                                                                                default:
                                                                                    break;
                                                                            }
                                                                        }
                                                                        try {
                                                                            mmr.release();
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            }).subscribe();
                                                }
                                            } else {
                                                LogUtil.e("Export failed,result:" + result);
                                                Log.e("PostImageFragment", "导出失败");
                                                FileUtils.deleteAll(exportPath);
                                            }
                                        }
                                    });
                        }
                    }).subscribe();
        }
    }

    /**
     * Puts each clip that has a path into one scene as a MediaObject with its rect, volume, speed,
     * fit mode and optional mask, in list order. Audio tracks are added as music on the whole
     * video. A clip or track that throws is skipped, and the method returns true in every case.
     */
    private boolean addMediaToScene(VirtualVideo virtualVideo) {
        int count = mixInfos.size();
        Scene scene = VirtualVideo.createScene();
        for (int i = 0; i < count; i++) {
            MixInfo mix = mixInfos.get(i);
            if (mix == null) {
                continue;
            }
            Log.e("PostImageFragment", "reload: " + mix.getMixPath() + ">> mask:" + mix.getMask());
            if (!TextUtils.isEmpty(mix.getMixPath())) {//添加效果
                try {
                    MediaObject mediaObject = new MediaObject(mix.getMixPath());
                    mediaObject.setShowRectF(mix.getMixRect());
                    mediaObject.setMixFactor(mix.getVolumeFactor());
                    mediaObject.setSpeed(mix.getSpeed());
                    mediaObject.setAspectRatioFitMode(mix.getAspectRatioFitMode());
                    // A mask is attached only when the clip names one.
                    if (!TextUtils.isEmpty(mix.getMaskName())) {
                        MaskObject maskObject = new MaskObject();
                        maskObject.setMediaPath(mix.getMaskName());
                        mediaObject.setMaskObject(maskObject);
                    }
                    scene.addMedia(mediaObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ArrayList<AudioInfo> audioList = mix.getAudios();
            if (audioList == null) {
                continue;
            }
            int mcount = audioList.size();
            for (int j = 0; j < mcount; j++) {
                AudioInfo audio = audioList.get(j);
                // Tracks with a channel factor of 0 or less are left out of the mix.
                if (audio.getChannelFactor() > 0) {
                    try {
                        Log.e("PostImageFragment", "reload: " + audio.getStartOffset() + "<>" + audio.getEndOffset() + "          line: " + audio.getLeftGain() + "<>" + audio.getRightGain() + ">>" + audio.getPath());
                        virtualVideo.addMusic(audio.getPath(), audio.getStartOffset(),
                                audio.getEndOffset(), audio.getLeftGain(), audio.getRightGain(), audio.getChannelFactor(), audio.getFadeInDuration(), audio.getFadeOutDuration());
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        scene.setPermutationMode(PermutationMode.COMBINATION_MODE);
        virtualVideo.addScene(scene);

        return true;
    }

}
