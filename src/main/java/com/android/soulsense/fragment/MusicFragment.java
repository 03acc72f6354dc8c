/*
 * Lists music tracks page by page and drives a bottom player bar backed by MediaPlayerService. A
 * refresh clears the adapter and fetches the first page, and load-more follows the server's
 * next_page_url until it comes back null. A tap goes through selectItem and togglePlay, which
 * either start the service with the whole list or send it play/pause commands. RxBus MusicPlayInfo
 * events update progress and resync the highlighted row through bindPlayerInfo. Integer offsets
 * shift the bar and set barLifted, and the selected and clicked flags on each MusicInfo hold the
 * highlight the adapter draws.
 */
package com.android.soulsense.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.functions.Action1;
import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.adapter.MusicAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.recycler.DividerDecoration;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnItemClickListener;
import com.android.soulsense.custom.recycler.OnLoadMoreListener;
import com.android.soulsense.custom.recycler.OnRefreshListener;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.MusicInfo;
import com.android.soulsense.modle.MusicPlayInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.service.MediaPlayerService;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Also the click listener for the back-to-top button, and its handler requires the parent fragment
 * to be an EnlightenmentFragment.
 */
public class MusicFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set true the first time bindPlayerInfo gets an update for the position already playing;
     * nothing here sets it back, so that resync runs at most once per fragment instance.
     */
    private boolean selectionApplied;
    private TextView topButton;
    /**
     * Relative path of the next page as sent by the server; null, including before the first
     * response, means load-more reports no more.
     */
    private String nextPageUrl;
    private NoBugLinearLayoutManager layoutManager;
    private List<MusicInfo> musicList;
    private ImageView playButton;
    private ProgressBar progressBar;
    private ImageView coverView;
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private MusicAdapter musicAdapter;
    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter recyclerAdapter;
    private int topThreshold;
    private int scrolledDistance;
    private RelativeLayout playerBar;
    /**
     * -1 matches no row, so the first tap always starts the service instead of sending a command.
     */
    private int playingPosition = -1;
    private int selectedPosition;
    private Subscription listSubscription;
    /**
     * True while the last RxBus offset was non-zero; while it is true, taps and progress updates
     * leave the bar's margins to adjustBarOffset.
     */
    private boolean barLifted;
    private Subscription offsetSubscription;
    private Subscription playInfoSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music;
    }

    @Override
    protected void initData() {
        musicList = new ArrayList<>();
        topThreshold = ViewUtils.getScreenHeight(getActivity());
        // Uses the views from initViews, which must already have run.
        isResumedState();
        //接收播放进度通知
        playInfoSubscription = RxBus.getInstance().observe(MusicPlayInfo.class)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        updatePlayerBar((MusicPlayInfo) o);
                    }
                });
        //接收位移量通知
        offsetSubscription = RxBus.getInstance().observe(Integer.class)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        adjustBarOffset((Integer) o);
                    }
                });
    }

    /**
     * Each progress event sets the progress bar's max and position, rebinds track info when the
     * list has items, and shows the bar and the progress bar again.
     */
    private void updatePlayerBar(MusicPlayInfo play) {
        if (play != null) {
            progressBar.setMax(play.getDuration());
            progressBar.setProgress(play.getProgress());
            if (ListUtil.isNotEmpty(musicList)) {
                bindPlayerInfo(play.getMusicInfo(), play.getItemPosition());
            }
            if (!barLifted) {
                // When the bar is not lifted, it rests at dp2px(101.5) and the progress bar at
                // dp2px(99.5), the same values the item-click path uses.
                int originMargin = 101;
                int originMargin2 = 99;
                ViewUtils.setMargins(playerBar, 0, 0, 0,
                        ViewUtils.dp2px(getActivity(), originMargin + 0.5f));
                ViewUtils.setMargins(progressBar, 0, 0, 0,
                        ViewUtils.dp2px(getActivity(), originMargin2 + 0.5f));
            }
            playerBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void adjustBarOffset(Integer integer) {
        // The margin is dp2px(44) - offset + dp2px(57.5). For example, if dp2px gives 88 and 115,
        // an offset of 40 yields 163. With offset 0 the sum is 44 + 57.5 = 101.5 dp, the resting
        // value updatePlayerBar uses, and 44 + 55.5 = 99.5 dp for the progress bar.
        int originMargin = 44;
        int bar = 57;
        int bar1 = 55;
        ViewUtils.setMargins(playerBar, 0, 0, 0,
                ViewUtils.dp2px(getActivity(), originMargin) - integer
                        + ViewUtils.dp2px(getActivity(), bar + 0.5f));
        ViewUtils.setMargins(progressBar, 0, 0, 0,
                ViewUtils.dp2px(getActivity(), originMargin) - integer
                        + ViewUtils.dp2px(getActivity(), bar1 + 0.5f));
        // Any non-zero offset marks the bar as lifted, so the fixed resting margins stop
        // overriding it.
        if (integer == 0) {
            barLifted = false;
        } else {
            barLifted = true;
        }
    }

    @Override
    protected void initViews(View rootView) {
        recyclerView = (LRecyclerView) rootView.findViewById(R.id.rv_card);
        topButton = (TextView) rootView.findViewById(R.id.tv_top);
        topButton.setOnClickListener(this);
        // Starts hidden; the scroll listener shows it once the scrolling passes one screen height.
        topButton.setVisibility(View.GONE);
        playerBar = (RelativeLayout) rootView.findViewById(R.id.rl_root);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_progress);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        artistView = (TextView) rootView.findViewById(R.id.tv_artist);
        albumView = (TextView) rootView.findViewById(R.id.tv_album);
        playButton = (ImageView) rootView.findViewById(R.id.iv_play);
        coverView = (ImageView) rootView.findViewById(R.id.iv_cover);
    }

    private void isResumedState() {
        musicAdapter = new MusicAdapter(getActivity(), musicList);
        recyclerAdapter = new LRecyclerViewAdapter(musicAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
        recyclerView.setAdapter(recyclerAdapter);
        //添加分割线
        DividerDecoration divider = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.dp_1).setLeftPadding(R.dimen.dp_45).setColorResource(R.color.color_212121).build();
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(divider);
        layoutManager = new NoBugLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is emptied before the first page is fetched, so a failed refresh leaves
                // it empty.
                musicAdapter.clearData();
                recyclerAdapter.notifyDataSetChanged();
                setChildrenVisible(false);
            }
        });
        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null next page URL ends paging.
                if (nextPageUrl != null) {
                    setChildrenVisible(true);
                } else {
                    recyclerView.setNoMore(true);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolledDistance += dy;
                // The button needs more than one screen height of scrolling; upward scrolls reduce
                // the sum and hide it again.
                if (scrolledDistance > topThreshold) {
                    topButton.setVisibility(View.VISIBLE);
                } else {
                    topButton.setVisibility(View.GONE);
                }
            }
        });
        recyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                int bar = 101;
                int bar1 = 99;
                //控制底部播放器的位移
                if (!barLifted) {
                    // Applied only while the bar is not lifted; a lifted bar keeps the margin set
                    // by adjustBarOffset.
                    ViewUtils.setMargins(playerBar, 0, 0, 0,
                            ViewUtils.dp2px(getActivity(), bar + 0.5f));
                    ViewUtils.setMargins(progressBar, 0, 0, 0,
                            ViewUtils.dp2px(getActivity(), bar1 + 0.5f));
                }
                playerBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                selectedPosition = position;
                selectItem(position);
            }
        });
        // Called after every listener is registered.
        recyclerView.refresh();
    }

    private void setChildrenVisible(boolean isLoadMore) {
        ApiService apiService = ApiClient.getRetrofit(getActivity().getApplicationContext())
                .create(ApiService.class);
        // A load-more uses nextPageUrl as the request path; a refresh always starts from the fixed
        // first-page path.
        listSubscription = apiService.getMusic(isLoadMore ? nextPageUrl : "api/music/list")
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(getActivity(), "获取列表失败");
                        // A failure closes the indicator but keeps nextPageUrl, so the next
                        // load-more requests the same page again.
                        recyclerView.refreshComplete(5);
                    }

                    @Override
                    public void onNext(Object o) {
                        handleResult((CommentResult<MusicInfo>) o);
                    }

                    private void handleResult(CommentResult<MusicInfo> o) {
                        if (o != null) {
                            WeakReference<MusicFragment> reference
                                    = new WeakReference<>(MusicFragment.this);
                            MusicFragment musicFragment = reference.get();
                            if (musicFragment != null && !musicFragment.isDetached()) {
                                // This local is the received page and shadows the field of the
                                // same name.
                                List<MusicInfo> musicList = o.getData();
                                if (ListUtil.isNotEmpty(musicList)) {
                                    musicFragment.musicAdapter.addData(musicList);
                                }
                                // Overwritten even for an empty page, so a null from the server
                                // ends paging.
                                musicFragment.nextPageUrl = o.getNext_page_url();
                                musicFragment.recyclerView.refreshComplete(5);
                            }
                        }
                    }
                });
    }

    private void selectItem(final int position) {
        // The row's clicked flag is set before togglePlay flips its selected flag.
        final MusicInfo info = musicList.get(position);
        info.setClicked(true);
        // Runs before playingPosition is updated, so it compares against the previous track. For
        // example, if row 3 is playing and row 5 is tapped, the service starts at 5 and
        // playingPosition becomes 5. Tapping 5 again turns selected false and sends pause.
        togglePlay(info, position);
        // Each selection rebinds the bar's click handler to this row and position, replacing the
        // previous handler.
        playerBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay(info, position);
                musicAdapter.notifyDataSetChanged();
            }
        });
        playingPosition = position;
        //加载封面
        GlideUtils.loadImageWithPlaceholder(getActivity(),
                info.getCover_url(), coverView, R.mipmap.ic_default_bg);
        // Clears both flags on every other row, so only the chosen row stays highlighted.
        for (int i = 0; i < musicList.size(); i++) {
            if (i != position) {
                musicList.get(i).setSelected(false);
                musicList.get(i).setClicked(false);
            }
        }
        musicAdapter.notifyDataSetChanged();
    }

    /**
     * Flips the row's selected flag and shows its title, artist and album; the icon and the
     * command follow the new value.
     */
    private void togglePlay(MusicInfo info, int position) {
        info.setSelected(!info.isSelected());
        titleView.setText(info.getTitle());
        artistView.setText(info.getArtist());
        albumView.setText("-" + info.getAlbum());
        if (info.isSelected()) {
            playButton.setImageResource(R.mipmap.ic_stop_bar);
            // The row is resumed only when it is already the playing one; any other row restarts
            // the service with the full list.
            if (playingPosition == position) {
                sendPlayerCommand("play");
            } else {
                startPlayService(position);
            }
        } else {
            playButton.setImageResource(R.mipmap.ic_play_bar);
            // Deselecting a row that is not playing only changes the icon.
            if (playingPosition == position) {
                sendPlayerCommand("pause");
            }
        }
    }

    /**
     * Called for each MusicPlayInfo event; the size checks guard against a position beyond the
     * current list.
     */
    private void bindPlayerInfo(final MusicInfo info, final int position) {
        titleView.setText(info.getTitle());
        artistView.setText(info.getArtist());
        albumView.setText("-" + info.getAlbum());
        if (info.isSelected()) {
            playButton.setImageResource(R.mipmap.ic_stop_bar);
        } else {
            playButton.setImageResource(R.mipmap.ic_play_bar);
        }
        // A position different from playingPosition is adopted: playingPosition, the cover, the
        // bar's click handler and the row flags are all reset to it.
        if (playingPosition != position) {
            playingPosition = position;
            GlideUtils.loadImageWithPlaceholder(getActivity(),
                    info.getCover_url(), coverView, R.mipmap.ic_default_bg);
            playerBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the broadcast info, then marks the list entry at that position as
                    // clicked and toggles it too.
                    togglePlay(info, position);
                    if (ListUtil.isNotEmpty(musicList) && musicList.size() > position) {
                        musicList.get(position).setClicked(true);
                        togglePlay(musicList.get(position), position);
                    }
                    musicAdapter.notifyDataSetChanged();
                }
            });
            // The row at this position takes the broadcast's selected state and the clicked flag,
            // and every other row is cleared.
            if (ListUtil.isNotEmpty(musicList) && musicList.size() > position) {
                for (int i = 0; i < musicList.size(); i++) {
                    if (i == position) {
                        musicList.get(i).setSelected(info.isSelected());
                        musicList.get(i).setClicked(true);
                    } else {
                        musicList.get(i).setSelected(false);
                        musicList.get(i).setClicked(false);
                    }
                }
            }
            musicAdapter.notifyDataSetChanged();
        } else {
            // For the same position, the flags are resynced only while selectionApplied is still
            // false.
            if (ListUtil.isNotEmpty(musicList) && musicList.size() > position) {
                if (!selectionApplied) {
                    selectionApplied = true;
                    for (int i = 0; i < musicList.size(); i++) {
                        if (i == position) {
                            musicList.get(i).setSelected(info.isSelected());
                            musicList.get(i).setClicked(true);
                        } else {
                            musicList.get(i).setSelected(false);
                            musicList.get(i).setClicked(false);
                        }
                    }
                    musicAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (listSubscription != null && !listSubscription.isUnsubscribed()) {
            listSubscription.unsubscribe();
        }
        if (offsetSubscription != null && !offsetSubscription.isUnsubscribed()) {
            offsetSubscription.unsubscribe();
        }
        if (playInfoSubscription != null && !playInfoSubscription.isUnsubscribed()) {
            playInfoSubscription.unsubscribe();
        }
        // The adapter's player goes with the view too; the next view makes a new adapter.
        musicAdapter.release();
    }

    /**
     * Sends the whole list: its size, the start position, and each item under music_list_item plus
     * its index, so 3 items use music_list_item0 to music_list_item2. Nothing is sent for an empty
     * list.
     */
    private void startPlayService(int position) {
        if (ListUtil.isNotEmpty(musicList)) {
            Intent intent = new Intent(getActivity(), MediaPlayerService.class);
            int length = musicList.size();
            intent.putExtra("music_list_size", length);
            intent.putExtra("music_list_size_position", position);
            for (int i = 0; i < length; i++) {
                intent.putExtra("music_list_item" + i, musicList.get(i));
            }
            getActivity().startService(intent);
        }
    }

    /**
     * Uses startService to deliver a music_status command of play or pause; it does nothing when
     * the list is empty.
     */
    private void sendPlayerCommand(String status) {
        if (ListUtil.isNotEmpty(musicList)) {
            Intent intent = new Intent(getActivity(), MediaPlayerService.class);
            intent.putExtra("music_status", status);
            getActivity().startService(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The parent fragment must be an EnlightenmentFragment, or the cast throws; the list
            // is then scrolled to the top and reloaded.
            case R.id.tv_top:
                ((EnlightenmentFragment) getParentFragment()).resetNestedLayout();
                layoutManager.scrollToPosition(0);
                scrolledDistance = 0;
                recyclerView.refresh();
                break;
        }
    }

    @Override
    public void onDoubleClick() {
        // Unlike MessageFragment, this also reloads from the first page.
        layoutManager.scrollToPosition(0);
        scrolledDistance = 0;
        recyclerView.refresh();
    }
}
