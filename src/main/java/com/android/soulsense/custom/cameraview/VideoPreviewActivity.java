/*
 * Plays the recorded video in a loop. On confirm it copies the file into the app folder, reads
 * duration, size, rotation, bitrate and one frame, writes that frame as a JPEG thumbnail, and
 * posts a ClipInfo on RxBus before returning result 200. The file comes in through the static
 * setVideo, which CameraActivity calls right after launching this screen.
 */
package com.android.soulsense.custom.cameraview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.android.soulsense.R;
import com.android.soulsense.modle.ClipInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.FileUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoPreviewActivity extends Activity {

    private static final String baseDir = Environment.getExternalStorageDirectory() + "/soulsense";
    private static final String imageDir = Environment.getExternalStorageDirectory() + "/soulsense/img";
    private static final String videoDir = Environment.getExternalStorageDirectory() + "/soulsense/video";
    /**
     * Held weakly; if it has been cleared, no video is set and videoPath stays null.
     */
    private static WeakReference<File> lastVideo;
    private ImageView backButton;
    private ImageView finishButton;
    private VideoView videoView;
    /**
     * Path of the source recording; the confirm handler copies from it and reads metadata from it.
     */
    private String videoPath;
    private FileOutputStream outputStream;

    public VideoPreviewActivity() {
    }

    public static void setVideo(@Nullable File lastVideo) {
        VideoPreviewActivity.lastVideo = lastVideo != null ? new WeakReference<>(lastVideo) : null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        videoView = (VideoView) findViewById(R.id.video);
        backButton = (ImageView) findViewById(R.id.iv_back);
        finishButton = (ImageView) findViewById(R.id.iv_finish);

        if (lastVideo != null && lastVideo.get() != null) {
            videoView.setVideoURI(Uri.fromFile(lastVideo.get()));
            videoPath = lastVideo.get().getPath();
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Playback starts once the player is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                playVideo();
            }
        });

        // At the first completion, playback restarts and looping is switched on, so later passes
        // repeat without this callback.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playVideo();
                mediaPlayer.setLooping(true);
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This local shadows the field: it is the copy's destination in the base folder,
                // while the field is the source.
                String videoPath = baseDir + "/" + System.currentTimeMillis() + ".mp4";
                FileUtils2.copyFile(VideoPreviewActivity.this.videoPath, videoPath);
                //扫描刚才创建过的视频文件,将其在图库中显示出来
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoPath)));
                //读取视频元数据
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Metadata is read from the source file, not from the copy, and every value comes
                // back as a string.
                retriever.setDataSource(VideoPreviewActivity.this.videoPath);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                // The time is in microseconds, so 100000 asks for the frame closest to 0.1 s.
                Bitmap bitmap = retriever.getFrameAtTime(100000, MediaMetadataRetriever.OPTION_CLOSEST);
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Same folder setup as the picture preview: the base folder comes first, since
                // mkdir creates only one level.
                File saveFile = new File(baseDir);
                File imgFile = new File(imageDir);
                File videoFile = new File(videoDir);
                if (!saveFile.exists()){
                    saveFile.mkdir();
                    imgFile.mkdir();
                    videoFile.mkdir();
                }
                if (!imgFile.exists()){
                    imgFile.mkdir();
                }
                if (!videoFile.exists()){
                    videoFile.mkdir();
                }
                // A separate currentTimeMillis call, so the thumbnail's name can differ from the
                // video's name.
                String thumbPath = imageDir + "/" + System.currentTimeMillis() + ".jpg";
                File myCaptureFile = new File(thumbPath);
                try {
                    outputStream = new FileOutputStream(myCaptureFile);
                    if (bitmap != null){
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }else{
                        // When no frame could be taken, ClipInfo reports an empty thumbnail path.
                        thumbPath = "";
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // Flushing and closing happen in their own try block, after the write attempt.
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Posts the copy's path together with the metadata and the thumbnail path; the
                // duration string, in milliseconds, is parsed into a Long.
                RxBus.getInstance().post(new ClipInfo(videoPath, Long.valueOf(duration),
                        videoWidth, videoHeight, thumbPath, rotation, bitrate, true));
                Intent intent = new Intent();
                setResult(200, intent);
                finish();
            }
        });
    }

    /**
     * Returns early if the video is already playing, so the prepared and completion callbacks
     * never start it twice.
     */
    void playVideo() {
        if (videoView.isPlaying()) {
            return;
        }
        videoView.start();
    }

}
