/*
 * Chooses its source in initData: a card supplies a remote URL and hides the use button, otherwise
 * the intent supplies a local path with its duration and size. VideoView plays either source in a
 * loop once prepared, pauses in onPause and restarts in onResume. useVideo runs only from the use
 * button, which card playback hides. It stops playback, builds a clip for the caller's mode and
 * posts it on RxBus before setting result 200.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.ClipInfo;
import com.android.soulsense.modle.MultiClipInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.BitmapUtil;
import com.android.soulsense.util.ToastUtils;

import java.io.File;

/**
 * Full-screen video player.
 * <ul>
 * <li>A video card (ActivityLauncher.startPlaybackWithWifiCheck): "card_info" and "from_type" 1;
 * plays the card's video_url.</li>
 * <li>A local video picked in a gallery (PickerActivity, VideoSelectAdapter, started for result
 * 500): "video_url" (the file path), "cover_url", "video_duration" (ms), "width", "height" and,
 * from VideoSelectAdapter, "from_type" (the picker's mode, 2 = a cell of MultiSquaredActivity).
 * The use button hands the video on and returns result 200, which closes the picker too: mode 2
 * posts a MultiClipInfo on RxBus, any other mode a ClipInfo, like PickerActivity does.</li>
 * </ul>
 */
public class VideoPlayActivity extends BaseActivity implements View.OnClickListener {
    private VideoView videoView;
    private ProgressBar loadingBar;
    private ImageView backButton;
    private TextView useButton;

    private CardInfo cardInfo;
    /**
     * 0 when the extra is absent, which takes the same branch as any mode other than 2.
     */
    private int fromType;
    private String videoUrl;
    /**
     * Milliseconds, taken from the intent; in the ClipInfo branch the file's own metadata replaces
     * it when present.
     */
    private long videoDuration;
    /**
     * Kept as strings because they go to ClipInfo as strings; null when the extras are absent.
     */
    private String width;
    private String height;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_play;
    }

    @Override
    protected void initViews() {
        videoView = (VideoView) findViewById(R.id.vv_video_play);
        loadingBar = (ProgressBar) findViewById(R.id.pb_video_play);
        backButton = (ImageView) findViewById(R.id.iv_video_play_back);
        useButton = (TextView) findViewById(R.id.tv_video_play_use);
        backButton.setOnClickListener(this);
        useButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        cardInfo = (CardInfo) intent.getSerializableExtra("card_info");
        fromType = intent.getIntExtra("from_type", 0);
        if (cardInfo != null) {
            videoUrl = cardInfo.getVideo_url();
            useButton.setVisibility(View.GONE);
        } else {
            videoUrl = (String) intent.getSerializableExtra("video_url");
            Object duration = intent.getSerializableExtra("video_duration");
            // The extra may arrive as any Number type; a missing or non-numeric extra leaves the
            // duration at 0.
            if (duration instanceof Number) {
                videoDuration = ((Number) duration).longValue();
            }
            Object w = intent.getSerializableExtra("width");
            Object h = intent.getSerializableExtra("height");
            // String.valueOf turns whatever type was sent into text.
            width = w == null ? null : String.valueOf(w);
            height = h == null ? null : String.valueOf(h);
            useButton.setVisibility(View.VISIBLE);
        }

        // Covers a card without a video URL as well as a missing path.
        if (TextUtils.isEmpty(videoUrl)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.video_play_failed);
            finish();
            return;
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                loadingBar.setVisibility(View.GONE);
                // Looping is set here because the MediaPlayer is only reachable in this callback.
                mediaPlayer.setLooping(true);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                loadingBar.setVisibility(View.GONE);
                ToastUtils.showShortToast(getApplicationContext(), R.string.video_play_failed);
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own.
                return true;
            }
        });
        // An absolute path is wrapped as a file URI; anything else, such as an http URL, is parsed
        // as it stands.
        if (videoUrl.startsWith("/")) {
            videoView.setVideoURI(Uri.fromFile(new File(videoUrl)));
        } else {
            videoView.setVideoURI(Uri.parse(videoUrl));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_video_play_back:
                finish();
                break;
            case R.id.tv_video_play_use:
                useVideo();
                break;
        }
    }

    /**
     * Hands the local video to whoever opened the gallery and closes this screen with result
     * 200.
     */
    private void useVideo() {
        // Playback stops before the clip is handed on, whichever branch then runs.
        videoView.stopPlayback();
        if (fromType == 2) {
            // MultiSquaredActivity puts the clip into the chosen cell; its clip durations are in
            // seconds.
            MultiClipInfo clip = new MultiClipInfo();
            clip.setPath(videoUrl);
            // Example: 9,800 ms becomes 9 s.
            clip.setDuration(videoDuration / 1000);
            clip.setUrl(videoUrl);
            RxBus.getInstance().post(clip);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String rotation = null;
            String bitrate = null;
            // Stays empty when no frame could be taken, and ClipInfo then gets an empty cover
            // path.
            String coverPath = "";
            try {
                // Throws for a path it cannot open, which ends in the catch below.
                retriever.setDataSource(videoUrl);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                if (!TextUtils.isEmpty(duration)) {
                    // A non-numeric value makes Long.valueOf throw, and the catch turns that into
                    // the invalid-video toast.
                    videoDuration = Long.valueOf(duration);
                }
                // Width and height are taken only as a pair; otherwise the values from the intent
                // stay.
                if (!TextUtils.isEmpty(w) && !TextUtils.isEmpty(h)) {
                    width = w;
                    height = h;
                }
                // The frame nearest 0.1 s becomes the cover, as in PickerActivity.
                Bitmap bitmap = retriever.getFrameAtTime(100000, MediaMetadataRetriever.OPTION_CLOSEST);
                // A null frame means no cover, not a failed clip.
                if (bitmap != null) {
                    coverPath = SelectVideoActivity.imageDir + "/" + System.currentTimeMillis() + ".jpg";
                    BitmapUtil.saveBitmap(bitmap, coverPath);
                }
            } catch (Exception e) {
                // Any failure drops the clip: nothing is posted, no result is set and the screen
                // closes.
                ToastUtils.showShortToast(getApplicationContext(), R.string.video_invalid);
                finish();
                return;
            } finally {
                try {
                    // The finally block also runs on the early return, so the retriever is
                    // released on every path; errors from release are only logged.
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            RxBus.getInstance().post(new ClipInfo(videoUrl, videoDuration, width, height, coverPath, rotation, bitrate));
        }
        // SelectVideoActivity checks for result 200 on request 500 and then closes itself too.
        setResult(200, new Intent());
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only when something is playing.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts playback that onPause paused; when the URL is empty, the screen is already
        // finishing and this is skipped.
        if (videoView != null && !TextUtils.isEmpty(videoUrl) && !videoView.isPlaying()) {
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the media player when the screen goes away.
        videoView.stopPlayback();
    }
}
