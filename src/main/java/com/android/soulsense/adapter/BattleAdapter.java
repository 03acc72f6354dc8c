/*
 * Binds battle entries in a list and lays out each row by its status. For replay rows, a tap plays
 * the battle's recorded clips one after another through one player that every row shares. Tapping
 * a replay's cover reports the play through the API, marks that entry as the only selected one,
 * refreshes the previously selected row, counts rounds won from both sides' votes and queues the
 * clip URLs. One listener then moves the row's progress bar across all clips and starts the next
 * clip when one ends. The fields selectedPosition, playListener and playIndex carry this playback
 * state between taps and player callbacks.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import observer.ResultSubscriber;

import com.android.soulsense.R;
import com.android.soulsense.abs.BattleClickListener;
import com.android.soulsense.abs.TabSelectListener;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXVodPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Because rows share one player, starting a replay in one row always stops whichever replay was
 * running before, so at most one battle plays at a time.
 */
public class BattleAdapter extends BaseAdapter<BattleInfo> {

    /**
     * The single player used by every row; each new replay tap stops it and replaces its listener.
     */
    private TXVodPlayer player;
    private Context context;
    private ApiService battleApi;
    private int itemWidth;
    private int itemHeight;
    /**
     * Position of the row whose replay is playing, or -1 when none; it is compared with the tapped
     * position so repeat taps on the playing row are ignored.
     */
    private int selectedPosition;
    private TabSelectListener selectListener;
    private BattleClickListener itemClickListener;
    /**
     * Listener of the current replay, null once playback has finished; this lets a row that
     * already played be tapped again.
     */
    private ITXLivePlayListener playListener;
    /**
     * One less than the number of clips already finished in the current replay: -1 while the first
     * clip plays, 0 after it ends, and so on; it selects which clip durations are added to the
     * progress.
     */
    private int playIndex;

    @Override
    public int getLayoutId() {
        return R.layout.item_battle;
    }

    /**
     * Sizes the poster and its overlay to itemWidth by itemHeight, then sets tag, counters and
     * overlays by status: 1 is a replay, 0 or 2 is not started, and any other value is live.
     */
    @Override
    public void bindItem(BaseViewHolder holder, final int position, final BattleInfo battleInfo) {
        TextView tvContent = holder.getView(R.id.tv_content);
        TextView tvTag = holder.getView(R.id.tv_tag);
        final TextView tvSubscribe = holder.getView(R.id.tv_subcrib);
        TextView tvNum = holder.getView(R.id.tv_num);
        ImageView ivPic = holder.getView(R.id.iv_pic);
        final ImageView ivWatch = holder.getView(R.id.iv_watch);
        final ImageView ivOnePic = holder.getView(R.id.iv_one_pic);
        final ImageView ivTwoPic = holder.getView(R.id.iv_two_pic);
        final ImageView ivScore = holder.getView(R.id.iv_score);
        final ImageView ivPlay = holder.getView(R.id.iv_play);
        final ImageView ivShare = holder.getView(R.id.iv_share);
        final ProgressBar pbProgress = holder.getView(R.id.pb_progress);
        final TextView tvCurrent = holder.getView(R.id.tv_current);
        final TextView tvDuration = holder.getView(R.id.tv_duration);
        final FrameLayout flLayer = holder.getView(R.id.fl_layer);
        final LinearLayout llMusic = holder.getView(R.id.ll_music);

        final String bId = battleInfo.getB_id();
        // Tagging both views with the battle id lets the asynchronous player callbacks check that
        // a recycled row still shows this battle before they change its views.
        tvDuration.setTag(bId);
        llMusic.setTag(bId);
        ViewGroup.LayoutParams params = ivPic.getLayoutParams();
        params.height = itemHeight;
        params.width = itemWidth;
        ivPic.setLayoutParams(params);
        flLayer.setLayoutParams(params);
        switch (battleInfo.getStatus()) {
            case 1://回放
                tvTag.setText(R.string.play_back);
                tvSubscribe.setVisibility(View.GONE);
                tvNum.setText(String.valueOf(battleInfo.getPlay_cnt()));
                ivWatch.setVisibility(View.VISIBLE);
                ivWatch.setImageResource(R.mipmap.ic_play_small);
                tvTag.setBackgroundResource(R.mipmap.ic_battle_playback);

                GlideUtils.loadRoundedImage(context, battleInfo.getUser1_avatar_url(),
                        ivOnePic, R.mipmap.ic_default_circle_head);
                GlideUtils.loadRoundedImage(context, battleInfo.getUser2_avatar_url(),
                        ivTwoPic, R.mipmap.ic_default_circle_head);
                // Selection survives rebinding: a selected replay shows the playback panel instead
                // of the cover overlay.
                if (battleInfo.isSelected()) {
                    flLayer.setVisibility(View.INVISIBLE);
                    llMusic.setVisibility(View.VISIBLE);
                } else {
                    flLayer.setVisibility(View.VISIBLE);
                    llMusic.setVisibility(View.GONE);
                }
                flLayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-tapping the row that is already playing does nothing; the same row
                        // starts again only after playback ended and cleared playListener.
                        if (selectedPosition != position || playListener == null) {
                            // The response is not inspected, so the playback below starts whether
                            // or not this request succeeds.
                            battleApi.postBattleVodPlay(battleInfo.getB_id())
                                    .compose(((BaseActivity)context).<HttpResult>getRxTransformer())
                                    .subscribe(new ResultSubscriber() {
                                        @Override
                                        public void onNext(Object o) {
                                            onResult((HttpResult) o);
                                        }

                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {

                                        }

                                        public void onResult(HttpResult result) {
                                        }
                                    });
                            // Marks only the tapped entry as selected, so any older selection
                            // shows its cover again once it is rebound.
                            for (int i = 0; i < data.size(); i++) {
                                BattleInfo info = data.get(i);
                                if (position == i) {
                                    info.setSelected(true);
                                } else {
                                    info.setSelected(false);
                                }
                            }
                            // Rebinding the previously selected row, which is now unselected,
                            // brings back its cover overlay and hides its playback panel.
                            if (selectedPosition != -1) {
                                notifyItemChanged(selectedPosition);
                            }
                            selectedPosition = position;
                            flLayer.setVisibility(View.INVISIBLE);
                            llMusic.setVisibility(View.VISIBLE);
                            battleInfo.setSelected(true);
                            if(selectListener != null) {
                                selectListener.onTabSelected(position);
                            }
                            int winOne = 0; //左方赢的局数
                            int winTwo = 0; //右方赢的局数
                            //左方分数
                            List<String> oneScore =  battleInfo.getUser1_vote();
                            //右边分数
                            List<String> twoScore =  battleInfo.getUser2_vote();
                            //比较当前结果
                            if (ListUtil.isNotEmpty(oneScore) && ListUtil.isNotEmpty(twoScore)) {
                                // Each round compares the two sides' votes. A value that fails to
                                // parse counts as 0, and so does a missing right-side entry,
                                // because the exception from get is caught. Ties go to the left.
                                // Example: left [3, 5] and right [4, 5] give round one to the
                                // right and round two to the left, so the score is 1:1.
                                for(int i = 0; i < oneScore.size(); i++) {
                                    int one = 0;
                                    try {
                                        one = Integer.valueOf(oneScore.get(i));
                                    } catch (Exception e) {
                                    }
                                    int two = 0;
                                    try {
                                        two = Integer.valueOf(twoScore.get(i));
                                    } catch (Exception e) {
                                    }
                                    if (one >= two) {
                                        winOne++;
                                    } else {
                                        winTwo++;
                                    }
                                }
                            }
                            //分享
                            ivShare.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (itemClickListener != null) {
                                        itemClickListener.onBattleClick(v, battleInfo);
                                    }
                                }
                            });
                            //设置比分
                            ivScore.setImageResource(ListUtil.getScoreResource(winOne, winTwo));
                            // Stops whatever replay was running in any row and detaches its
                            // listener before this battle's clips are queued.
                            player.stopPlay(false);
                            player.setPlayListener(null);
                            playListener = null;
                            List<BattleInfo.VodInfo> vods = battleInfo.getVods();
                            if (ListUtil.isNotEmpty(vods)) {
                                final ArrayList<String> urls = new ArrayList<>();
                                BattleInfo.VodInfo info;
                                final ArrayList<Integer> durations = new ArrayList<>();
                                int duration = 0;
                                // Null clips are skipped in both lists, so durations and urls keep
                                // the same indexes; finalDuration becomes the total of all clip
                                // durations.
                                for (int i = 0; i < vods.size(); i++) {
                                    info = vods.get(i);
                                    if (info != null) {
                                        duration += info.getDuration();
                                        durations.add(info.getDuration());
                                        urls.add(info.getVideo_url());
                                    }
                                }
                                // Set to -1 because no clip has finished yet.
                                playIndex = -1;
                                final int finalDuration = duration;
                                playListener = new ITXLivePlayListener() {
                                    @Override
                                    public void onPlayEvent(int event, Bundle param) {
                                        // The reported progress is within the current clip, so the
                                        // durations of finished clips 0..playIndex are added to
                                        // it. Example: with durations [30, 40], the first clip is
                                        // done and playIndex is 0, so 10 into the second clip
                                        // shows 40 out of 70.
                                        if (event == 2005) { //视频播放进度
                                            int progress = param.getInt("EVT_PLAY_PROGRESS");
                                            if (playIndex >= 0 && durations.size() > playIndex) {
                                                for(int i = 0; i <= playIndex ; i++) {
                                                    progress += durations.get(i);
                                                }
                                            }
                                            // Skips the view updates if this row has since been
                                            // rebound to another battle.
                                            if (bId.equals(tvDuration.getTag())) {
                                                pbProgress.setMax(finalDuration);
                                                pbProgress.setProgress(progress);
                                                tvCurrent.setText(ListUtil.formatDuration(progress));
                                                tvDuration.setText(ListUtil.formatDuration(finalDuration));
                                            }
                                        } else if (event == -2301) { //网络断连
                                            Log.e("BattleAdapter", "disconnect ");
                                        } else if (event == 2006) { //视频播放结束
                                            Log.e("BattleAdapter", "play end ");
                                            // The index moves forward before the next clip starts,
                                            // so the progress offset includes the clip that just
                                            // ended.
                                            playIndex++;
                                            if (player != null) {
                                                if (ListUtil.isNotEmpty(urls)) {
                                                    // urls is used up from the front; the first URL was
                                                    // already removed when playback started, so this
                                                    // starts the clip after the one that ended.
                                                    player.startPlay(urls.remove(0));
                                                } else {
                                                    // The last clip has finished: playback state is
                                                    // cleared and the row goes back to its cover view,
                                                    // so a new tap passes the check on the cover click.
                                                    player.stopPlay(false);
                                                    player.setPlayListener(null);
                                                    playListener = null;
                                                    battleInfo.setSelected(false);
                                                    if (bId.equals(llMusic.getTag())) {
                                                        flLayer.setVisibility(View.VISIBLE);
                                                        llMusic.setVisibility(View.GONE);
                                                        pbProgress.setProgress(0);
                                                    }
                                                    // Resetting to -1 means the next replay tap skips
                                                    // the notify for a previous row.
                                                    selectedPosition = -1;
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onNetStatus(Bundle bundle) {

                                    }
                                };
                                player.setPlayListener(playListener);
                                // Starts the first clip; the remaining URLs wait in the list until
                                // end events take them.
                                if (ListUtil.isNotEmpty(urls)) {
                                    player.startPlay(urls.remove(0));
                                }

                                ivPlay.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Toggles the shared player between pause and resume and
                                        // swaps the button image to match the new state.
                                        if (player.isPlaying()) {
                                            player.pause();
                                            ivPlay.setBackgroundResource(R.mipmap.ic_demand_play);
                                        } else {
                                            player.resume();
                                            ivPlay.setBackgroundResource(R.mipmap.ic_demand_pause);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                break;
            // Not-started rows show the subscribe control and the subscriber count, with no
            // overlay and no watch icon.
            case 0://未开始
            case 2:
                tvTag.setText(R.string.not_start);
                tvTag.setBackgroundResource(R.mipmap.ic_battle_not_start);
                flLayer.setVisibility(View.INVISIBLE);
                llMusic.setVisibility(View.GONE);
                tvSubscribe.setVisibility(View.VISIBLE);
                tvNum.setText(String.valueOf(battleInfo.getSubscribe_cnt()));
                ivWatch.setVisibility(View.GONE);
                break;
            // Any other status is treated as live and shows the current viewer count.
            default:
                tvTag.setText(R.string.living);
                tvTag.setBackgroundResource(R.mipmap.ic_battle_live);
                flLayer.setVisibility(View.INVISIBLE);
                llMusic.setVisibility(View.GONE);
                tvSubscribe.setVisibility(View.GONE);
                tvNum.setText(String.valueOf(battleInfo.getUser_cnt()));
                ivWatch.setVisibility(View.VISIBLE);
                ivWatch.setImageResource(R.mipmap.ic_watch);
                break;

        }
        // Title and poster are set after the switch, so rows of every status get them.
        tvContent.setText(battleInfo.getTitle());
        GlideUtils.loadB2cImage(context, battleInfo.getPoster_url(), ivPic);
    }

    /**
     * Protected, so instances can be created only from this package or from subclasses.
     */
    protected BattleAdapter() {
        super(null, null);
    }
}
