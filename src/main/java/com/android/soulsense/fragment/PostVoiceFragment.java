/*
 * Builds a screen for publishing a voice post: the user records a clip of up to 60 seconds or
 * picks a local song, may add a cover image, picks one tag and optionally a topic, then publishes.
 * Audio and images reach Qiniu storage in two steps in uploadFile: the server is first asked for a
 * key and token, then the file is put through UploadManager. The resulting object URLs wait in
 * voiceUrl and uploadedImages until setChildrenVisible sends the post. The record button walks a
 * four-state cycle held jointly by recordToggle and recordFirstPass, and checkLazyLoad applies
 * each step to the recorder, MediaPlayer, countdown, chronometer and SoundWaveService. RxBus
 * events feed the tag list, the volume meter, the topic choice and the current page, and each
 * Subscription field is released in onDestroy.
 */
package com.android.soulsense.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.activity.SelectMusicActivity;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.custom.UnLineTextView;
import com.android.soulsense.custom.VolumeRealView;
import com.android.soulsense.custom.VoiceDialog;
import com.android.soulsense.custom.countdown.CountdownView;
import com.android.soulsense.custom.flowlayout.FlowLayout;
import com.android.soulsense.custom.flowlayout.TagAdapter;
import com.android.soulsense.custom.flowlayout.TagFlowLayout;
import com.android.soulsense.custom.takephoto.model.TakePhotoImage;
import com.android.soulsense.modle.PostContact2Info;
import com.android.soulsense.modle.PostContactInfo;
import com.android.soulsense.modle.PostCurrentInfo;
import com.android.soulsense.modle.PostInfo;
import com.android.soulsense.modle.QiniuInfo;
import com.android.soulsense.modle.TopicListInfo;
import com.android.soulsense.modle.TopicPostInfo;
import com.android.soulsense.modle.VoiceInfo;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.service.SoundWaveService;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.ActivityLauncher2;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ImageUtils2;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.VoiceRecorder;
import com.android.soulsense.util.DeviceUtils;
import com.qiniu.android.common.AutoZone;
import com.android.soulsense.util.UploadZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Serves as click listener for the controls wired in initViews and as touch listener on the scroll
 * view.
 */
public class PostVoiceFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /*主题话题*/
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private ImageView participateIcon;//参与话题
    private List<UnLineTextView> topicViews;
    private List<TopicListInfo.DataBean> topicList;
    private ImageView grayPitchIcon;
    /**
     * True while the user has switched topic participation on. Together with a topicId other than
     * -1, it makes uploads and the post carry topic_id. It is not consulted when pitchSpecified is
     * set.
     */
    private boolean pitchChecked;
    /**
     * True once the user has picked a cover by camera or gallery. While it is set, a chosen song's
     * album image is neither uploaded nor shown, and a new pick replaces the last entry of
     * uploadedImages.
     */
    private boolean coverSelected;
    /**
     * Polled by the Qiniu cancellation signal of type 200 uploads. cancelUpload sets it, and each
     * new type 200 upload clears it again.
     */
    private volatile boolean cancelImageUpload;
    /**
     * Polled by the cancellation signal of every upload type other than 200.
     */
    private volatile boolean cancelAudioUpload;
    private RelativeLayout pitchContainer;//话题名称
    private List<String> topicTitles;
    private boolean pitchSpecified; //是否指定话题
    /**
     * -1 means no topic. It is set from the arguments, from a topic preselection or tap in
     * loadTopics, or from a PostContactInfo event.
     */
    private int topicId = -1;
    private String pitchName;
    private List<String> tagNames;
    private Subscription uploadCall;
    private Subscription publishCall;
    private Subscription tagsCall;
    private Subscription deleteImageCall;
    private Subscription volumeCall;
    private Subscription deleteAudioCall;
    private Subscription topicCall;
    private Subscription contactCall;
    private Subscription currentPageCall;
    private String selectedTag;
    private TagFlowLayout tagLayout;
    private TagFlowLayout pitchLayout;
    private RelativeLayout partLayout; //参与话题容器
    private ImageView pitchIcon;//话题图标
    private UploadManager uploadManager;
    private EditText contentInput;
    private ImageView coverImage;
    private ImageView deleteCoverButton, deleteVoiceButton;
    /**
     * Qiniu results of the uploaded images, in upload order. Their getObj values are joined into
     * the post's url field, and deleteUploadedImage removes entries by index.
     */
    private ArrayList<QiniuInfo> uploadedImages = new ArrayList<>();
    private ImageView recordButton;
    private Chronometer recordTimer;
    private CountdownView countdownView;
    private VolumeRealView volumeView;
    private TextView tvDesc;

    /**
     * Read as a pair with recordFirstPass (recordToggle/recordFirstPass): true/true is idle with
     * nothing recorded, false/false is recording, true/false is a clip ready to audition, and
     * false/true is playing back. toggleRecordAction hands recordToggle to checkLazyLoad as the
     * start flag and then flips it.
     */
    private boolean recordToggle = true;
    private boolean recordFirstPass = true;
    /**
     * Local file uploaded at post time: the new recording, the chosen song or the audio_bundle
     * path. It is empty after the clip is deleted or a recording fails to start.
     */
    private String recordPath;
    /**
     * songPath is non-empty only while a local song is chosen, and that switches the post into
     * music mode. recordKey holds the storage key from the type 200 upload, so deleting the song
     * can remove the stored file.
     */
    private String songPath, albumPath, recordKey;
    /**
     * Clip length in whole seconds. It is sent as voice_duration and used to set the chronometer
     * back to the clip length after recording or playback.
     */
    private int voiceDuration;
    /**
     * Storage URL of the uploaded audio. It stays empty until an audio upload succeeds, and
     * setChildrenVisible refuses to post while it is empty.
     */
    private String voiceUrl = "";
    /**
     * Requested together before recording on API 23 and later.
     */
    private String[] permissions = {"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private ApiService apiService;
    private VoiceRecorder audioRecorder;
    private MediaPlayer mediaPlayer;
    private boolean hasRecording;
    /**
     * Set by playRecording when the player cannot be set up. checkLazyLoad reads it and clears it
     * right after the call.
     */
    private boolean playbackFailed;
    private AppPreferences configManager;
    private Intent serviceIntent;
    private TextView postButton;
    private VoiceDialog photoActionSheet;
    /**
     * Blocks further taps on the photo sheet options from the first tap until the handler has
     * processed the message sent after the 500 ms delay.
     */
    private boolean clickGuard;
    /**
     * what 0 hides the selected_camera mark and what 1 hides the selected_photo mark on the option
     * view passed in obj. Either case then releases clickGuard so the sheet accepts taps again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case 0:
                    View view1 = (View) message.obj;
                    view1.findViewById(R.id.selected_camera)
                            .setVisibility(View.GONE);
                    break;
                case 1:
                    View view2 = (View) message.obj;
                    view2.findViewById(R.id.selected_photo)
                            .setVisibility(View.GONE);
                    break;
            }
            clickGuard = false;
        }
    };
    /**
     * Index of the chosen topic in the loaded list, -1 when none. It is sent along with topicId in
     * PostContact2Info.
     */
    private int selectedTopicIndex = -1;
    /**
     * Page index from the post_current argument or from PostCurrentInfo events. When it is 1, a
     * finished topic load also broadcasts the preselected topic.
     */
    private int currentPage;

    /**
     * The setup order matters. configManager must exist before initSubscriptions reads the saved
     * tags. The argument handling comes last because it may start an upload, which needs
     * apiService and uploadManager. It also uses views such as recordTimer, so initViews must
     * already have bound them.
     */
    @Override
    protected void initData() {

        recordTimer.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "new.ttf"));
        initUploadManager();

        apiService = ApiClient.getRetrofit(getActivity()).create(ApiService.class);
        configManager = AppPreferences.getInstance(getActivity().getApplicationContext());
        tagNames = new ArrayList<>();

        initSubscriptions();
        photoActionSheet = new VoiceDialog(getActivity());
        initMediaPlayerWithArgs();
    }

    //判断当前页
    private void initMediaPlayerWithArgs() {
        Bundle args = getArguments();

        if (args != null) {
            pitchSpecified = args.getBoolean("pitch_specified", false);
            if (pitchSpecified) {
                topicId = args.getInt("topic_id", -1);
                pitchName = args.getString("pitch_name");

                //非编辑状态
                pitchIcon.setVisibility(View.GONE);
                participateIcon.setVisibility(View.GONE);
                grayPitchIcon.setVisibility(View.VISIBLE);
                pitchContainer.setVisibility(View.VISIBLE);
                //用来存放topic的name
                final List<String> names = new ArrayList<>();
                names.add(pitchName);

                // Single-item adapter for the fixed topic. Index 0 is marked selected so the topic
                // appears chosen from the start.
                TagAdapter mAdapter = new TagAdapter<String>(names) {

                    @Override
                    public View getView(FlowLayout parent, int position, String o) {
                        UnLineTextView tv = (UnLineTextView) LayoutInflater.from(getContext()).inflate
                                (R.layout.item_pitch, pitchLayout, false);
                        tv.setUnderlined(true);
                        tv.setTextColor(getResources().getColor(R.color.color_d19b33));
                        tv.setText(names.get(position));
                        return tv;

                    }
                };
                mAdapter.setSelectedList(new int[]{0});
                pitchLayout.setAdapter(mAdapter);

            } else {
                currentPage = args.getInt("post_current", 0);
                // A recording from RecordActivity is taken as finished, as a picked song is (901):
                // the chronometer is set to its length, which the "recording stopped" branch reads.
                Bundle audio = args.getBundle("audio_bundle");
                if (audio != null) {
                    recordPath = audio.getString("audio_path");
                    // Example: an audio_duration of 12 puts the base 12000 ms in the past. The
                    // stop branch of checkLazyLoad then measures voiceDuration as 12 and shows
                    // 00:12.
                    recordTimer.setBase(SystemClock.elapsedRealtime() - audio.getInt("audio_duration") * 1000);
                    // With recordFirstPass false, checkLazyLoad(false) takes the stop branch,
                    // which shows the audition controls and the delete button.
                    recordFirstPass = false;
                    checkLazyLoad(false);
                    // Leaves the button ready to audition (true/false).
                    recordToggle = true;
                    // Uploads at once as type 200, so voiceUrl and recordKey are filled before the
                    // user posts.
                    uploadFile(200, recordPath);
                }
            }
        }
    }

    @Override
    protected void initViews(View view) {
        tagLayout = (TagFlowLayout) view.findViewById(R.id.fl_tab);
        pitchLayout = (TagFlowLayout) view.findViewById(R.id.fl_tab_pitch);
        pitchContainer = (RelativeLayout) view.findViewById(R.id.rl_well);
        pitchIcon = (ImageView) view.findViewById(R.id.iv_part);

        partLayout = (RelativeLayout) view.findViewById(R.id.rl_part);
        contentInput = (EditText) view.findViewById(R.id.et_content);
        tvDesc = (TextView) view.findViewById(R.id.tv_desc);
        coverImage = (ImageView) view.findViewById(R.id.iv_cover);
        deleteCoverButton = (ImageView) view.findViewById(R.id.iv_delete);
        deleteVoiceButton = (ImageView) view.findViewById(R.id.iv_delete_voice);
        recordButton = (ImageView) view.findViewById(R.id.iv_record);
        volumeView = (VolumeRealView) view.findViewById(R.id.vv);
        volumeView.setRecCount(30);
        recordTimer = (Chronometer) view.findViewById(R.id.chronometer);
        countdownView = (CountdownView) view.findViewById(R.id.chronometer_countdown);
        postButton = (TextView) view.findViewById(R.id.tv_post);
        participateIcon = (ImageView) view.findViewById(R.id.iv_participate);
        grayPitchIcon = (ImageView) view.findViewById(R.id.iv_gray_pitch);
        scrollView = (ScrollView) view.findViewById(R.id.sl_post_voice);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_post_voice);

        postButton.setOnClickListener(this);
        partLayout.setOnClickListener(this);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        view.findViewById(R.id.ll_cover).setOnClickListener(this);
        deleteCoverButton.setOnClickListener(this);
        deleteVoiceButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        view.findViewById(R.id.tv_local_music).setOnClickListener(this);
        // Touches on the scroll view hide the keyboard; see onTouch.
        scrollView.setOnTouchListener(this);

        contentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the recording state (false/false) qualifies. After checkLazyLoad(false)
                // ends the recording, the flip leaves true/false, ready to audition.
                if (!recordToggle && !recordFirstPass) {
                    checkLazyLoad(recordToggle);
                    recordToggle = !recordToggle;
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_post_voice;
    }

    /**
     * Fills the tag row from the saved search tabs, then subscribes to RxBus. Any List event
     * replaces the tags, VoiceInfo drives the volume meter, PostContactInfo sets or clears the
     * topic choice, and PostCurrentInfo updates currentPage. Each returned subscription is kept in
     * a field so onDestroy can release it.
     */
    private void initSubscriptions() {
        tagNames = configManager.getSearchTabList();
        setTagList(tagNames);

        tagsCall = RxBus.getInstance().observe(List.class)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object tags) {
                        setTagList((List) tags);
                    }
                });

        volumeCall = RxBus.getInstance().observe(VoiceInfo.class)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object voiceInfo) {
                        volumeView.setRealVolume(((VoiceInfo) voiceInfo).getVolume());
                    }

                });

        //选定话题
        contactCall = RxBus.getInstance().observe(PostContactInfo.class)
                .subscribe(new rx.functions.Action1() {

                    @Override
                    public void call(Object o) {
                        PostContactInfo postContactInfo = (PostContactInfo) o;
                        if (postContactInfo.isChecked()) {
                            pitchChecked = true;
                            pitchIcon.setImageResource(R.mipmap.ic_pitch);
                            topicId = postContactInfo.getmTopicId();
                            // topicId comes from the event first. loadTopics then sets it again
                            // from the list entry at getmSelectNum when it builds that tag.
                            loadTopics(postContactInfo.getmSelectNum());
                        } else {
                            // Mirrors switching off through rl_part, except that no
                            // PostContact2Info is sent back.
                            pitchChecked = false;
                            pitchIcon.setImageResource(R.mipmap.ic_no_pitch);
                            pitchContainer.setVisibility(View.GONE);
                            topicId = -1;
                            selectedTopicIndex = -1;
                        }
                    }
                });

        currentPageCall = RxBus.getInstance().observe(PostCurrentInfo.class)
                .subscribe(new rx.functions.Action1() {

                    @Override
                    public void call(Object currentInfo) {
                        currentPage = ((PostCurrentInfo) currentInfo).getCurrentPage();
                    }
                });
    }

    /**
     * Replaces the tag row. setSelected returns true for the tag equal to the saved default voice
     * tag and records it in selectedTag, so a default can be chosen without a tap. A tap then sets
     * selectedTag to the tapped entry. onPostClicked refuses to post while selectedTag is null.
     */
    private void setTagList(List tags) {
        tagNames = tags;
        tagLayout.setAdapter(new TagAdapter<String>(tagNames) {

            @Override
            public View getView(FlowLayout parent, int position, String o) {
                TextView tw = (TextView) LayoutInflater.from(getActivity()).inflate
                        (R.layout.item_tab, tagLayout, false);
                tw.setText(o);
                return tw;
            }

            @Override
            public boolean setSelected(int position, String data) {
                boolean result = false;
                String prefData = configManager.getDefaultVoiceTag();

                if (data.equals(prefData)) {
                    selectedTag = tagNames.get(position);
                    result = true;
                }
                return result;
            }
        });

        tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {

            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                selectedTag = tagNames.get(position);
                return true;
            }
        });

        // Left empty: the chosen tag is tracked through onTagClick and setSelected.
        tagLayout.setOnSelectListener(new TagFlowLayout.OnTagSelectListener() {

            @Override
            public void onSelected(Set<Integer> selectPosSet) {

            }
        });
    }

    /**
     * Uploads one file in two steps: it asks v2/api/file/requestUpload for a key and token, then
     * hands the file to uploadManager. uploadType chooses the payload and what success does. 0 is
     * a picked cover photo and 50 a song's album image. 100 is the clip at post time, which then
     * publishes through setChildrenVisible. 200 is a clip or song uploaded as soon as it is
     * chosen.
     */
    private void uploadFile(final int uploadType, final String filePath) {
        HashMap<String, String> params = new HashMap<>(3);

        // Types 100 and 200 go as audio with ext mp3 and stop with a no_music toast on an empty
        // path. Types 0 and 50 go as img with the extension ImageUtils2 reports; ext is left out
        // if it reports none.
        if (uploadType >= 100) {
            if (TextUtils.isEmpty(filePath)) {
                ToastUtils.showToast(getActivity(), R.string.no_music);
                return;
            }

            params.put("type", "audio");
            params.put("ext", "mp3");
        } else {
            params.put("type", "img");
            String ext = ImageUtils2.getImageType(filePath);
            if (!TextUtils.isEmpty(ext)) {
                params.put("ext", ext);
            }
        }
        //上传带有topic的话题
        if (pitchSpecified) {
            // A fixed topic takes precedence. Otherwise topic_id is sent only while participation
            // is switched on, and -1 adds nothing.
            if (topicId != -1) {
                params.put("topic_id", String.valueOf(topicId));
            }
        }else if (pitchChecked) {
            if (topicId != -1) {
                params.put("topic_id", String.valueOf(topicId));
            }
        }

        // Background uploads of types 50 and 200 leave the post button usable, while types 0 and
        // 100 disable it until the upload ends. Only type 200 clears its cancel flag, so a song
        // picked after a deleted one is not cancelled at once.
        if (uploadType == 200 || uploadType == 50) {
            if (uploadType == 200) {
                cancelImageUpload = false;
            }
        } else {
            if (postButton != null)
                postButton.setClickable(false);
        }

        uploadCall = apiService.postQiniuToken("v2/api/file/requestUpload", params)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object response) {
                        handleResult((HttpResult<QiniuInfo>) response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed token request re-enables posting and names the failed kind:
                        // type 100 voice, 200 music, any other type an image.
                        if (postButton != null)
                            postButton.setClickable(true);

                        if (uploadType == 100) {
                            ToastUtils.showToast(getActivity(), "上传语音失败");
                        } else if (uploadType == 200) {
                            ToastUtils.showToast(getActivity(), "上传音乐失败");
                        } else {
                            ToastUtils.showToast(getActivity(), "上传图片失败");
                        }
                    }

                    private void handleResult(HttpResult<QiniuInfo> result) {
                        // A missing response or missing data ends the upload silently and only
                        // re-enables the post button.
                        if (result == null) {
                            if (postButton != null)
                                postButton.setClickable(true);

                            return;
                        }

                        final QiniuInfo info = result.getData();

                        if (info == null) {
                            if (postButton != null)
                                postButton.setClickable(true);

                            return;
                        }

                        String key = info.getKey();
                        String token = info.getToken();


                        // The put reports through Qiniu's callbacks rather than through
                        // uploadCall, so only the cancellation signal below can stop a put that
                        // has started.
                        uploadManager.put(filePath, key, token, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo resInfo, JSONObject response) {
                                if (resInfo.isOK()) {

                                    // Type 100 is the last step before publishing: its URL becomes
                                    // voiceUrl and the post is sent, in music mode when a song is
                                    // chosen.
                                    if (uploadType == 100) {
                                        voiceUrl = info.getObj();
                                        setChildrenVisible(!TextUtils.isEmpty(songPath));
                                    } else if (uploadType == 200) {
                                        voiceUrl = info.getObj();
                                        recordKey = info.getKey();
                                        if (postButton != null)
                                            postButton.setClickable(true);
                                        tvDesc.setText("");
                                    } else {
                                        if (postButton != null)
                                            postButton.setClickable(true);
                                        uploadedImages.add(info);
                                        if (uploadType == 0) {
                                            GlideUtils.loadImageWithPlaceholder(getActivity(), filePath, coverImage, R.mipmap.ic_default_bg);
                                        }

                                        if (!coverSelected && !TextUtils.isEmpty(albumPath) && uploadType == 50) {
                                            GlideUtils.loadImageWithPlaceholder(getActivity(), albumPath, coverImage, R.mipmap.ic_default_bg);
                                        }

                                    }

                                    Log.e("qiniu", "Upload Success");
                                } else {
                                    if (postButton != null)
                                        postButton.setClickable(true);
                                    Log.e("qiniu", "Upload Fail");
                                }


                            }
                        }, new UploadOptions(null, null, false,
                                new UpProgressHandler() {
                                    public void progress(String key, double percent) {
                                        Log.e("qiniu", key + ": " + percent);
                                        // Progress is shown only for type 200. percent runs from 0
                                        // to 1, so 0.37 appears as 37. The null checks cover a
                                        // callback that arrives after the screen is gone.
                                        if (uploadType == 200) {
                                            if (tvDesc != null && getActivity() != null) {
                                                tvDesc.setText(String.format(getResources().getString(R.string.upload_progress),
                                                        (int) (percent * 100)));
                                            }
                                        }
                                    }
                                }, new UpCancellationSignal() {
                            @Override
                            public boolean isCancelled() {
                                // Type 200 uploads follow cancelImageUpload, which the voice
                                // delete action sets through cancelUpload. Every other type
                                // follows cancelAudioUpload.
                                if (uploadType == 200) {
                                    return cancelImageUpload;
                                } else {
                                    return cancelAudioUpload;
                                }
                            }
                        }));

                    }
                });
    }

    /**
     * Stops a running type 200 upload through the flag its cancellation signal polls.
     */
    private void cancelUpload() {
        cancelImageUpload = true;
    }

    //删除已上传的图片
    private void deleteUploadedImage(final int index) {
        HashMap<String, String> params = new HashMap<>(1);

        if (index < uploadedImages.size()) {
            params.put("key", uploadedImages.get(index).getKey());
            deleteImageCall = apiService.deleteWithQuery("api/file/delete", params)
                    .compose(getRxTransformer())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onNext(Object response) {
                            handleResult((HttpResult) response);
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        private void handleResult(HttpResult result) {
                            if (result == null)
                                return;

                            // Any non-null result counts as success; its code is not checked.
                            uploadedImages.remove(index);
                            GlideUtils.loadResourceImageWithPlaceholder(getActivity(), R.mipmap.ic_cover, coverImage, R.mipmap.ic_default_bg);
                            deleteCoverButton.setVisibility(View.INVISIBLE);
                            if (coverSelected) {
                                coverSelected = false;
                            }
                        }
                    });
        }
    }

    /**
     * Requests deletion of a stored file by key; the only caller passes recordKey. An empty key
     * sends nothing, and neither the result nor an error is acted on.
     */
    private void deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return;

        HashMap<String, String> params = new HashMap<>(1);
        params.put("key", filePath);
        deleteAudioCall = apiService.deleteWithQuery("api/file/delete", params)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object response) {
                        handleResult((HttpResult) response);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    private void handleResult(HttpResult result) {
                    }
                });
    }

    /**
     * Builds the uploader with the zone UploadZone returns for this context and empties
     * uploadedImages. It has to run before any upload, which is why initData calls it first.
     */
    private void initUploadManager() {

        Configuration config = new Configuration.Builder()
                .zone(UploadZone.get(getActivity()))
                .build();

        uploadManager = new UploadManager(config);
        uploadedImages.clear();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //上传图片
            case R.id.ll_cover:
                //拍照或者选择照片
                photoActionSheet.setOptionListeners(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(final View view) {
                                                            if (!clickGuard) {
                                                                clickGuard = true;
                                                                view.findViewById(R.id.selected_photo)
                                                                        .setVisibility(View.VISIBLE);

                                                                handler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {

                                                                        ActivityLauncher2.launchCamera(getActivity(), true, 801);
                                                                        photoActionSheet.dismiss();

                                                                        Message msg = new Message();
                                                                        msg.what = 1;
                                                                        msg.obj = view;
                                                                        handler.sendMessage(msg);
                                                                    }
                                                                }, 500);
                                                            }
                                                        }
                                                    },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                if (!clickGuard) {
                                    clickGuard = true;
                                    view.findViewById(R.id.selected_camera)
                                            .setVisibility(View.VISIBLE);

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            photoActionSheet.dismiss();
                                            ActivityLauncher2.launchCameraAtPosition(getActivity(), true,
                                                    601, 0);

                                            Message msg = new Message();
                                            msg.what = 0;
                                            msg.obj = view;
                                            handler.sendMessage(msg);
                                        }
                                    }, 500);

                                }
                            }
                        });
                photoActionSheet.setTexts(R.string.upload_pic, R.string.upload_shoot);
                photoActionSheet.setIcons(R.mipmap.ic_post_pop_pic,R.mipmap.ic_post_pop_camera);
                break;

            case R.id.iv_back:
                // Leaving with anything recorded or chosen asks for confirmation first.
                // handleBackPressed applies the same rule to the back key.
                if (!TextUtils.isEmpty(recordPath) || !TextUtils.isEmpty(songPath)) {
                    DeleteDialog dialog = new DeleteDialog(getActivity(),
                            new DeleteDialog.DeleteListener() {
                                @Override
                                public void onDelete() {
                                    getActivity().finish();
                                }
                            });
                    dialog.setTexts(R.string.give_up_upload, R.string.give_up, R.string.cancle);
                } else {
                    getActivity().finish();
                }
                break;

            case R.id.rl_part:
                //非指定话题是
                if (!pitchSpecified) {
                    // Switching on loads the topics and preselects index 0. Switching off clears
                    // the choice and announces it with PostContact2Info(false, -1, -1).
                    pitchChecked = !pitchChecked;
                    if (pitchChecked) {
                        pitchIcon.setImageResource(R.mipmap.ic_pitch);
                        //加载网络数据
                        loadTopics(0);
                    } else {
                        pitchIcon.setImageResource(R.mipmap.ic_no_pitch);
                        pitchContainer.setVisibility(View.GONE);
                        //话题ID
                        topicId = -1;

                        selectedTopicIndex = -1;
                        RxBus.getInstance().post(new PostContact2Info(pitchChecked, selectedTopicIndex, topicId));
                    }

                } else {
                    // A fixed topic cannot be switched off; the icon stays checked.
                    pitchIcon.setImageResource(R.mipmap.ic_pitch);
                }
                break;
            case R.id.iv_record:
                contentInput.clearFocus();
                // On API 23 and later the button advances only once permissions are granted.
                checkRecordPermission();
                break;

            case R.id.tv_post:
                onPostClicked();
                break;

            case R.id.tv_local_music:
                // Request code 901 is handled in onActivityResult.
                ActivityLauncher.startActivityForResult(getActivity(), SelectMusicActivity.class, 901);
                break;

            case R.id.iv_delete:
                // Targets the most recently uploaded image, which holds the current cover.
                deleteUploadedImage(Math.max(0, uploadedImages.size() - 1));
                break;

            case R.id.iv_delete_voice:
                DeleteDialog dialog1 = new DeleteDialog(getActivity(),
                        new DeleteDialog.DeleteListener() {

                            @Override
                            public void onDelete() {
                                // Deleting a song also cancels its running upload, removes the
                                // stored song by recordKey and, unless the user picked the cover,
                                // deletes the album image at index 0. The hint text turns to
                                // R.string.audio two seconds later.
                                if (!TextUtils.isEmpty(songPath)) {
                                    cancelUpload();
                                    songPath = "";
                                    deleteFile(recordKey);
                                    if (!coverSelected) {
                                        deleteUploadedImage(0);
                                    }
                                    tvDesc.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (tvDesc != null) {
                                                tvDesc.setText(R.string.audio);
                                            }
                                        }
                                    }, 2000);

                                }
                                // Returns the button to idle (true/true) whatever was chosen,
                                // hides the timer and countdown, and empties voiceUrl and
                                // recordPath. Posting now stops at the no_music toast.
                                recordFirstPass = true;
                                recordToggle = true;
                                recordButton.setImageResource(R.mipmap.ic_record_new);
                                tvDesc.setText(R.string.click_record);
                                tvDesc.setTextColor(getResources().getColor(R.color.color_ffffff));
                                deleteVoiceButton.setVisibility(View.INVISIBLE);
                                recordTimer.setBase(SystemClock.elapsedRealtime());
                                recordTimer.setVisibility(View.INVISIBLE);
                                countdownView.setVisibility(View.GONE);
                                voiceUrl = "";
                                recordPath = "";
                                hasRecording = false;
                            }
                        });
                dialog1.setTitle(R.string.delete_voice);
                break;
        }
    }

    /**
     * On API 23 and later, asks BaseActivity for microphone and storage access and advances only
     * on grant. A denial shows a dialog whose positive action calls
     * ActivityLauncher.openManageApplications and whose negative action does nothing. Earlier
     * versions advance directly.
     */
    private void checkRecordPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((BaseActivity) getActivity()).checkPermissions(permissions,
                    new BaseActivity.PermissionCallback() {

                        @Override
                        public void onGranted() {
                            toggleRecordAction();
                        }

                        @Override
                        @RequiresApi(api = Build.VERSION_CODES.M)
                        public void onDenied() {
                            ((BaseActivity) getActivity()).showPermissionDialog(getResources()
                                    .getString(R.string.request_mic_permission), new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ActivityLauncher.openManageApplications(getActivity());
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        }
                    });
        } else {
            toggleRecordAction();
        }
    }

    /**
     * Advances the record button one step: idle, recording, ready, playing, ready, and so on.
     * checkLazyLoad takes the current recordToggle as its start flag, and the flip afterwards sets
     * the next state. Failure paths in checkLazyLoad preset recordToggle so this flip restores it.
     */
    private void toggleRecordAction() {
        checkLazyLoad(recordToggle);
        recordToggle = !recordToggle;
    }

    //加载话题
    private void loadTopics(final int loadTopics) {

        // This request sets its own schedulers: the call runs on the io scheduler and the result
        // arrives on the main thread, where the views are changed.
        topicCall = apiService.postTopicList("v2/api/topic/list")
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object response) {
                        handleTopics((TopicListInfo) response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(getContext(), "请求失败" + e.getMessage());
                    }

                    private void handleTopics(TopicListInfo info) {

                        topicTitles = new ArrayList<>();
                        topicViews = new ArrayList<>();

                        // A null response leaves the previous tags on screen, while topicTitles
                        // and topicViews are already empty.
                        if (info != null) {
                            topicList = info.getData();

                            for (int i = 0; i < topicList.size(); i++) {
                                // Example: a topic titled Rain shows as #Rain#.
                                String pitchTitle = "#" + topicList.get(i).getTitle() + "#";
                                topicTitles.add(pitchTitle);
                            }

                            pitchContainer.setVisibility(View.VISIBLE);
                            TagAdapter mAdapter = new TagAdapter<String>(topicTitles) {
                                @Override
                                public View getView(FlowLayout parent, final int position, String o) {
                                    UnLineTextView tv = (UnLineTextView) LayoutInflater.from(getContext()).inflate
                                            (R.layout.item_pitch, pitchLayout, false);
                                    // topicId follows the preselected index only when that view is
                                    // built. If the index is past the list end, such as 5 with 3
                                    // topics, nothing is highlighted and topicId keeps its earlier
                                    // value.
                                    if (loadTopics == position) {
                                        tv.setTextColor(getResources().getColor(R.color.color_d19b33));
                                        tv.setUnderlined(true);
                                        tv.setText(topicTitles.get(position));
                                        topicId = topicList.get(position).getId();
                                    } else {
                                        tv.setText(topicTitles.get(position));
                                    }
                                    // Views are collected as they are built so a tap can restyle
                                    // all of them.
                                    topicViews.add(tv);
                                    return tv;
                                }
                            };
                            selectedTopicIndex = loadTopics;
                            pitchLayout.setAdapter(mAdapter);


                            pitchLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {

                                @Override
                                public boolean onTagClick(View view, final int position, FlowLayout parent) {

                                    // Resets every collected view to the unselected color
                                    // color_d4d4d4 without underline, then highlights the tapped
                                    // position and takes its topic id.
                                    for (int i = 0; i < topicViews.size(); i++) {
                                        UnLineTextView topicView = topicViews.get(i);
                                        topicView.setUnderlined(false);
                                        topicView.setTextColor(getResources().getColor(R.color.color_d4d4d4));
                                        topicView.setText(topicTitles.get(i));

                                        if (i == position) {
                                            topicView.setTextColor(getResources().getColor(R.color.color_d19b33));
                                            topicView.setUnderlined(true);
                                            topicView.setText(topicTitles.get(position));
                                            topicId = topicList.get(position).getId();
                                        }

                                    }

                                    // Takes the first element the layout's selected set returns.
                                    // An empty set keeps the previous index.
                                    Iterator<Integer> iterator = pitchLayout.getSelectedList().iterator();

                                    if (iterator.hasNext()) {
                                        selectedTopicIndex = iterator.next();
                                    }
                                    RxBus.getInstance().post(new PostContact2Info(pitchChecked, selectedTopicIndex, topicId));
                                    return true;
                                }
                            });

                            if (currentPage == 1) {
                                RxBus.getInstance().post(new PostContact2Info(pitchChecked, selectedTopicIndex, topicId));
                            }
                        }
                    }
                });
    }

    /**
     * Checks the network and that a tag is chosen, then uploads the clip at recordPath as type
     * 100. The post itself is sent from that upload's success callback. With recordPath empty, the
     * upload stops at the no_music toast.
     */
    private void onPostClicked() {
        boolean connected = DeviceUtils.isNetworkAvailable(getActivity());

        if (!connected) {
            ToastUtils.showToast(getActivity().getApplicationContext(), R.string.network_not_available);
            return;
        }

        if (selectedTag == null) {
            ToastUtils.showToast(getActivity(), "请选择一个标签");
            return;
        }

        uploadFile(100, recordPath);
    }

    //发布帖子
    private void setChildrenVisible(final boolean isMusic) {
        if (isMusic) {
            if (TextUtils.isEmpty(songPath)) {
                ToastUtils.showToast(getActivity(), R.string.no_music);
                return;
            }

            if (TextUtils.isEmpty(voiceUrl)) {
                ToastUtils.showToast(getActivity(), R.string.uploading_music_new);
                return;
            }
        } else {
            if (TextUtils.isEmpty(voiceUrl)) {
                ToastUtils.showToast(getActivity(), R.string.uploading_music);
                return;
            }
        }
        if (postButton != null) {
            postButton.setClickable(false);
        }

        String content = contentInput.getText().toString().trim();
        String fileUrls = "";
        HashMap<String, String> params = new HashMap<>(5);

        // Joins the image URLs with commas and no trailing comma: URLs a and b give a,b, and no
        // images give an empty url.
        if (ListUtil.isNotEmpty(uploadedImages)) {
            for (int i = 0; i < uploadedImages.size(); i++) {
                if (i == uploadedImages.size() - 1) {
                    fileUrls += uploadedImages.get(i).getObj();
                } else {
                    fileUrls += uploadedImages.get(i).getObj() + ",";
                }
            }
        }
        params.put("voice", voiceUrl);
        params.put("voice_duration", String.valueOf(voiceDuration));

        params.put("url", fileUrls);
        params.put("tag", selectedTag);
        params.put("type", "1");
        if (!TextUtils.isEmpty(content)) {
            // Trimmed content over 1000 characters stops the post and re-enables the button. Empty
            // content is sent as an empty string.
            if (content.length() > 1000) {
                ToastUtils.showToast(getActivity().getApplicationContext(), R.string.content_too_long);
                if (postButton != null) {
                    postButton.setClickable(true);
                }

                return;
            } else {
                params.put("content", content);
            }
        } else {
            params.put("content", "");
        }

        // Same topic rule as in uploadFile.
        if (pitchSpecified) {
            if (topicId != -1) {
                params.put("topic_id", String.valueOf(topicId));
            }
        }else if (pitchChecked) {
            if (topicId != -1) {
                params.put("topic_id", String.valueOf(topicId));
            }
        }

        publishCall = apiService.postPost("v2/api/add/post", params)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object response) {
                        handlePublish((HttpResult<PostInfo>) response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (postButton != null) {
                            postButton.setClickable(true);
                        }

                        ToastUtils.showToast(getActivity(), "发布失败");
                    }

                    public void handlePublish(HttpResult<PostInfo> result) {
                        // Any answer re-enables the button before its code is read.
                        if (postButton != null) {
                            postButton.setClickable(true);
                        }

                        if (result != null) {
                            // Codes 501 and 1005 are rejections, each with its own message. Any
                            // other code goes on to the success path, which still needs a post id.
                            if("501".equals(result.getcCode())){
                                ToastUtils.showToast(getActivity().getApplicationContext(),R.string.sensitive);
                            }else if("1005".equals(result.getcCode())){
                                ToastUtils.showToast(SSApplication.getAppContext(),R.string.bannedwords);
                            }else {
                                if (isMusic) {
                                    MobclickAgent.onEvent(getActivity(),"ugc_post_music");
                                } else {
                                    MobclickAgent.onEvent(getActivity(),"ugc_post_voice");
                                }


                                PostInfo info = result.getData();

                                // Without a post id the screen stays open and nothing is shown.
                                if (info == null || info.getPost_id() == null) return;
                                ToastUtils.showToast(getActivity(), "发布成功");
                                // The new PostInfo goes out on RxBus, and a fixed topic also gets
                                // TopicPostInfo(true). The activity then finishes with result code
                                // 500.
                                RxBus.getInstance().post(info);
                                if (pitchSpecified){
                                    RxBus.getInstance().post(new TopicPostInfo(true));
                                }
                                getActivity().setResult(500,null);
                                getActivity().finish();
                            }
                        }
                    }
                });
    }

    /**
     * Releases every request and RxBus subscription and stops the chronometer and countdown.
     * Clearing the handler also drops a camera or gallery launch that is still waiting out its 500
     * ms delay.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (uploadCall != null && !uploadCall.isUnsubscribed()) {
            uploadCall.unsubscribe();
        }

        if (publishCall != null && !publishCall.isUnsubscribed()) {
            publishCall.unsubscribe();
        }

        if (tagsCall != null && !tagsCall.isUnsubscribed()) {
            tagsCall.unsubscribe();
        }

        if (deleteImageCall != null && !deleteImageCall.isUnsubscribed()) {
            deleteImageCall.unsubscribe();
        }

        if (volumeCall != null && !volumeCall.isUnsubscribed()) {
            volumeCall.unsubscribe();
        }

        if (deleteAudioCall != null && !deleteAudioCall.isUnsubscribed()) {
            deleteAudioCall.unsubscribe();
        }

        if (topicCall != null && !topicCall.isUnsubscribed()) {
            topicCall.unsubscribe();
        }

        if (recordTimer != null) {
            recordTimer.stop();
        }
        if (contactCall != null && !contactCall.isUnsubscribed()) {
            contactCall.unsubscribe();
        }
        if (currentPageCall != null && !currentPageCall.isUnsubscribed()) {
            currentPageCall.unsubscribe();
        }

        if (countdownView != null) {
            countdownView.stop();
        }

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Handles cover photos (801 and 601, treated alike) and a chosen song (901). A null data
     * intent, such as from a cancelled picker, is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 801:
                ArrayList<TakePhotoImage> photos801 = (ArrayList<TakePhotoImage>) data
                        .getSerializableExtra("images");

                if (ListUtil.isNotEmpty(photos801)) {
                    TakePhotoImage image1 = photos801.get(0);
                    // A new cover replaces the previous pick: the last entry of uploadedImages is
                    // dropped locally without a server delete. The new file then uploads as type 0
                    // behind a loading placeholder.
                    if (coverSelected && ListUtil.isNotEmpty(uploadedImages)) {
                        uploadedImages.remove(uploadedImages.size() - 1);
                    }
                    uploadFile(0, image1.getPath());

                    GlideUtils.loadResourceImageWithPlaceholder(getActivity(), R.mipmap.ic_bt_loading,
                            coverImage, R.mipmap.ic_default_bg);
                    deleteCoverButton.setVisibility(View.VISIBLE);
                    coverSelected = true;
                }
                break;

            case 601:
                ArrayList<TakePhotoImage> photos601 = (ArrayList<TakePhotoImage>) data
                        .getSerializableExtra("images");

                if (ListUtil.isNotEmpty(photos601)) {
                    TakePhotoImage image2 = photos601.get(0);
                    if (coverSelected && ListUtil.isNotEmpty(uploadedImages)) {
                        uploadedImages.remove(uploadedImages.size() - 1);
                    }
                    uploadFile(0, image2.getPath());

                    GlideUtils.loadResourceImageWithPlaceholder(getActivity(), R.mipmap.ic_bt_loading,
                            coverImage, R.mipmap.ic_default_bg);
                    deleteCoverButton.setVisibility(View.VISIBLE);
                    coverSelected = true;
                }
                break;

            case 901:
                // Example: a song_duration of 185 makes voiceDuration 185, and the stop branch of
                // checkLazyLoad shows the chronometer at 03:05.
                songPath = data.getStringExtra("song_path");
                albumPath = data.getStringExtra("album_path");
                voiceDuration = data.getIntExtra("song_duration", 0);

                // The album image becomes the cover only when the user has not picked one.
                if (!TextUtils.isEmpty(albumPath) && !coverSelected) {
                    GlideUtils.loadResourceImageWithPlaceholder(getActivity(), R.mipmap.ic_bt_loading, coverImage, R.mipmap.ic_default_bg);
                    uploadFile(50, albumPath);
                    deleteCoverButton.setVisibility(View.VISIBLE);
                }

                // Emptying voiceUrl makes posting wait for this song's upload. The stop branch
                // then sets the ready state (true/false), as for audio_bundle.
                voiceUrl = "";
                recordPath = songPath;
                recordFirstPass = false;

                checkLazyLoad(false);
                recordToggle = true;
                uploadFile(200, songPath);

                Log.e("PostVoiceFragment", "mSongPath " + songPath);
                Log.e("PostVoiceFragment", "mAlbumPath " + albumPath);
                Log.e("PostVoiceFragment", "mRecordTime " + voiceDuration);
                break;
        }
    }

    /**
     * Applies one record-button step, chosen by start and recordFirstPass. start with
     * recordFirstPass true begins recording to a new mp3 under SoundRecorder on external storage.
     * start with it false plays the clip. Without start and with it false, the step ends a
     * recording or marks a chosen song or passed clip ready. Without start and with it true,
     * playback ends.
     */
    private void checkLazyLoad(boolean start) {
        if (serviceIntent == null) {
            serviceIntent = new Intent(getActivity(), SoundWaveService.class);
        }

        if (start) {
            //开始录制或试听
            if (recordFirstPass) {
                // The file is named after the current time in milliseconds.
                recordPath = Environment.getExternalStorageDirectory()+"/SoundRecorder"+"/"+System.currentTimeMillis()+".mp3";

                File dir = new File(Environment.getExternalStorageDirectory()+"/SoundRecorder");

                if(!dir.exists()){
                    dir.mkdir();
                }
                audioRecorder = new VoiceRecorder(new File(recordPath));

                try {
                    audioRecorder.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getActivity(), "录音失败");
                    audioRecorder = null;
                    recordPath = "";
                    // The caller flips recordToggle after this returns, which brings it back to true.
                    recordToggle = false;
                    return;
                }

                recordTimer.setVisibility(View.GONE);
                // The base marks the start of recording; the stop branch measures voiceDuration
                // from it.
                recordTimer.setBase(SystemClock.elapsedRealtime());
                countdownView.setVisibility(View.VISIBLE);
                // Recording is capped at 60000 ms. When the countdown ends, the recording is
                // stopped, but only if it is still running.
                countdownView.start(60000);
                countdownView.setOnCountdownEndListener(new CountdownView.CountdownEndListener() {
                    @Override
                    public void onEnd(CountdownView cv) {
                        if (!recordToggle && !recordFirstPass) {
                            checkLazyLoad(recordToggle);
                            recordToggle = !recordToggle;
                        }
                    }
                });
                recordButton.setImageResource(R.mipmap.ic_record_stop);
                tvDesc.setText(R.string.click_stop);
                tvDesc.setTextColor(getResources().getColor(R.color.color_ffffff));
                volumeView.setVisibility(View.VISIBLE);
                volumeView.resetWithNoise();
                // The keep-screen-on flag is cleared in both stop branches and in the playback
                // completion listener.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                recordFirstPass = false;
            } else {
                //录制完成后试听
                playRecording();
                if (playbackFailed) {
                    playbackFailed = false;
                    // The caller flips recordToggle after this returns, which brings it back to true.
                    recordToggle = false;
                    return;
                }
                // SoundWaveService runs only during playback; the stop-playback branch and the
                // completion listener stop it.
                getActivity().startService(serviceIntent);
                volumeView.setVisibility(View.VISIBLE);
                volumeView.resetWithNoise();
                countdownView.setVisibility(View.GONE);
                // During playback the chronometer counts up from zero.
                recordTimer.setBase(SystemClock.elapsedRealtime());
                recordTimer.setVisibility(View.VISIBLE);
                recordTimer.start();
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                recordButton.setImageResource(R.mipmap.ic_record_audition_stop);
                tvDesc.setVisibility(View.INVISIBLE);
                deleteVoiceButton.setVisibility(View.INVISIBLE);
                recordFirstPass = true;
            }
        } else {
            if (!recordFirstPass) {
                recordButton.setImageResource(R.mipmap.ic_record_audition);

                // A recording's length is measured from the chronometer base, while a chosen song
                // already has song_duration in voiceDuration. Example: stopping 23700 ms after the
                // base gives 23 seconds.
                if (TextUtils.isEmpty(songPath)) {
                    long pausedTime = SystemClock.elapsedRealtime();
                    long elapsedTime = pausedTime - recordTimer.getBase();
                    voiceDuration = (int) (elapsedTime / 1000);
                }
                volumeView.setVisibility(View.INVISIBLE);
                countdownView.stop();
                countdownView.setVisibility(View.GONE);
                if (audioRecorder != null)
                    audioRecorder.stop();
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Sets the chronometer to show the clip length, so 23 seconds shows 00:23.
                recordTimer.setBase(SystemClock.elapsedRealtime() - (voiceDuration * 1000));
                recordTimer.setVisibility(View.VISIBLE);
                tvDesc.setText(R.string.click_audition);
                tvDesc.setTextColor(getResources().getColor(R.color.color_ababab));
                deleteVoiceButton.setVisibility(View.VISIBLE);
            } else {
                // mediaPlayer exists here because onResume creates it and only onStop releases it.
                mediaPlayer.stop();
                recordTimer.stop();
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getActivity().stopService(serviceIntent);
                volumeView.setVisibility(View.INVISIBLE);
                recordTimer.setBase(SystemClock.elapsedRealtime() - (voiceDuration * 1000));
                recordButton.setImageResource(R.mipmap.ic_record_audition);
                tvDesc.setText(R.string.click_audition);
                tvDesc.setVisibility(View.VISIBLE);
                tvDesc.setTextColor(getResources().getColor(R.color.color_ababab));
                deleteVoiceButton.setVisibility(View.VISIBLE);
                recordFirstPass = false;
            }
        }
    }

    /**
     * Creates the player once after each resume, since releaseResources nulls it on stop. The
     * completion listener returns the button to ready (true/false) directly. It does the same
     * screen work as the stop-playback branch, except that it leaves the chronometer where it
     * stopped.
     */
    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.stop();
                    recordTimer.stop();
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    getActivity().stopService(serviceIntent);
                    volumeView.setVisibility(View.INVISIBLE);
                    recordButton.setImageResource(R.mipmap.ic_record_audition);
                    tvDesc.setText(R.string.click_audition);
                    tvDesc.setVisibility(View.VISIBLE);
                    tvDesc.setTextColor(getResources().getColor(R.color.color_ababab));
                    deleteVoiceButton.setVisibility(View.VISIBLE);
                    recordToggle = true;
                    recordFirstPass = false;
                }
            });
        }
    }

    /**
     * Loads recordPath and starts it once asynchronous preparation ends. Only an exception during
     * setup sets playbackFailed, which checkLazyLoad reads right after this returns.
     */
    private void playRecording() {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(recordPath);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(getActivity(), "播放失败");
            playbackFailed = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initMediaPlayer();
    }

    /**
     * Leaving the screen ends playback or recording and frees the player.
     */
    @Override
    public void onStop() {
        super.onStop();
        releaseResources();
    }

    private void releaseResources() {

        // Stops a running playback, so the sound wave service and the screen flag end with it.
        if (!recordToggle && recordFirstPass) {
            checkLazyLoad(recordToggle);
            recordToggle = !recordToggle;
        }

        // A player that never played back was never prepared, and stop() would throw; release()
        // ends it in any state.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (audioRecorder != null) {
            audioRecorder.stop();
        }

        // A recording still in progress ends through the stop branch, which computes voiceDuration
        // and shows the audition controls for when the screen returns.
        if (!recordToggle && !recordFirstPass) {
            checkLazyLoad(recordToggle);
            recordToggle = !recordToggle;
        }

    }

    /**
     * Hides the keyboard each time the fragment becomes visible.
     */
    @Override
    protected void onFragmentVisible(boolean isFirstShow, boolean isViewDestroyed) {
        super.onFragmentVisible(isFirstShow, isViewDestroyed);

        ((BaseActivity) getActivity()).hideKeyboard();
    }

    /**
     * Returns true to consume the back press while the discard dialog is shown; false leaves the
     * press to the caller.
     */
    @Override
    public boolean handleBackPressed() {
        if (!TextUtils.isEmpty(recordPath) || !TextUtils.isEmpty(songPath)) {
            DeleteDialog dialog = new DeleteDialog(getActivity(),
                    new DeleteDialog.DeleteListener() {
                        @Override
                        public void onDelete() {
                            getActivity().finish();
                        }
                    });
            dialog.setTexts(R.string.give_up_upload, R.string.give_up, R.string.cancle);
            return true;
        }
        return false;
    }

    /**
     * Returning false keeps the scroll view's own touch handling, so it still scrolls while the
     * keyboard is hidden.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            ((BaseActivity) getActivity()).hideKeyboard();
        }
        return false;
    }

}
