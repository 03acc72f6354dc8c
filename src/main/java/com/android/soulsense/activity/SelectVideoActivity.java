/*
 * Binds a three-column grid, asks for storage permissions and, once they are granted, loads the
 * device's videos through Rx into a list the adapter shares. The adapter reports the selected
 * positions back, which enables the next button. Next turns the first selected video into a clip,
 * posts it and closes with RESULT_OK. A 200 result from the player closes this screen the same
 * way, and a load still running is unsubscribed on destroy.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.adapter.VideoSelectAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.modle.MultiClipInfo;
import com.android.soulsense.modle.VideoInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.LocalVideoLoader;
import com.android.soulsense.util.StoragePaths;
import com.android.soulsense.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

/**
 * Gallery of the device's videos for one cell of MultiSquaredActivity (started for result 700
 * with "from" 2). A tap plays the video in VideoPlayActivity (request 500), whose use button posts
 * the clip; the check box plus "next" posts it from here. The clip reaches MultiSquaredActivity as
 * a MultiClipInfo on RxBus.
 */
public class SelectVideoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Where the app keeps its own pictures (video covers, merged covers) and videos (downloaded
     * clips).
     */
    public static final String imageDir = Environment.getExternalStorageDirectory() + "/soulsense/img";
    /**
     * Both paths are built from the external storage root when the class loads; this class does
     * not create the directories.
     */
    public static final String videoDir = Environment.getExternalStorageDirectory() + "/soulsense/video";

    private ImageView backButton;
    private TextView nextText;
    private TextView emptyText;
    private RecyclerView recyclerView;

    private VideoSelectAdapter adapter;
    /**
     * The same list instance is given to the adapter, so it is refilled in place and never
     * reassigned.
     */
    private List<VideoInfo> videos = new ArrayList<>();
    /**
     * Set only by the adapter's listener; it stays null until the first selection.
     */
    private List<Integer> selectedPositions;
    private int from;
    private Subscription loadSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_video;
    }

    @Override
    protected void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_select_video_back);
        nextText = (TextView) findViewById(R.id.tv_select_video_next);
        emptyText = (TextView) findViewById(R.id.tv_select_video_empty);
        recyclerView = (RecyclerView) findViewById(R.id.rv_select_video);
        backButton.setOnClickListener(this);
        nextText.setOnClickListener(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
    }

    @Override
    protected void initData() {
        from = getIntent().getIntExtra("from", 0);
        adapter = new VideoSelectAdapter(this, videos);
        // The from extra, 0 if absent, is handed to the adapter as its mode.
        adapter.setRequestMode(from);
        adapter.setSelectionListener(new VideoSelectAdapter.SelectionListener() {
            @Override
            public void onClick(List<Integer> positions) {
                selectedPositions = positions;
                boolean selected = ListUtil.isNotEmpty(positions);
                nextText.setEnabled(selected);
                // Half alpha marks next as unavailable; it is set again on every selection change.
                nextText.setAlpha(selected ? 1f : 0.5f);
            }
        });
        recyclerView.setAdapter(adapter);

        checkPermissions(StoragePaths.storagePermissions, new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                loadVideos();
            }

            @Override
            public void onDenied() {
                ToastUtils.showShortToast(getApplicationContext(), R.string.request_storge_permission);
                // Without storage access there is nothing to list, so the screen closes.
                finish();
            }
        });
    }

    private void loadVideos() {
        loadSubscription = Observable.fromCallable(new Callable<List<VideoInfo>>() {
            @Override
            public List<VideoInfo> call() {
                // The scan runs only when subscribed, with whatever scheduling getRxTransformer
                // applies.
                return LocalVideoLoader.loadLocalVideos(getApplicationContext());
            }
        }).compose(this.<List<VideoInfo>>getRxTransformer())
                .subscribe(new Subscriber<List<VideoInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // A failed scan shows the empty message and leaves the list as it was.
                        emptyText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(List<VideoInfo> list) {
                        // Clearing first keeps a repeated delivery from duplicating entries; a
                        // null result leaves the grid empty.
                        videos.clear();
                        if (list != null) {
                            videos.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                        emptyText.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_select_video_back:
                finish();
                break;
            case R.id.tv_select_video_next:
                if (ListUtil.isNotEmpty(selectedPositions)) {
                    // Only the first selected position is used, even if the adapter reports
                    // several.
                    VideoInfo video = videos.get(selectedPositions.get(0));
                    // Clip durations of MultiSquaredActivity are in seconds.
                    MultiClipInfo clip = new MultiClipInfo();
                    clip.setPath(video.getPath());
                    // Example: a video of 12,500 ms becomes 12 s, because integer division drops
                    // the remainder.
                    clip.setDuration(video.getDuration() / 1000);
                    // The local path serves as both the path and the url of the clip.
                    clip.setUrl(video.getPath());
                    RxBus.getInstance().post(clip);
                    // The result carries an empty intent; the clip itself travels on RxBus and was
                    // posted just before.
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The player returns 200 once it has posted the clip.
        if (requestCode == 500 && resultCode == 200) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a scan that is still running when the screen closes, so its callbacks no longer
        // reach these views.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
    }
}
