/*
 * Binds a feed of battle entries to two row layouts: a banner that opens a configured link, and a
 * battle card whose look depends on the entry's status. Tapping a replay card's cover makes that
 * entry the only selected one, tallies the vote outcome, and plays the entry's clips back to back
 * through one shared TXVodPlayer. The player's single listener, the selected position and the clip
 * index live in adapter fields and are reset whenever another card starts. For upcoming or live
 * battles with page type 0 that the current user plays in, the static downloadMusic caches each
 * beat track on external storage, asking for storage permission first on Android 6.0 and later.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import rx.Subscriber;

import com.android.soulsense.R;
import com.android.soulsense.abs.BattleClickListener;
import com.android.soulsense.abs.TabSelectListener;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseMultiAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.util.TimeFormat;
import com.android.soulsense.util.ViewUtils;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.FileUtils2;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.StoragePaths;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXVodPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BattleMulitAdapter extends BaseMultiAdapter<BattleInfo> {

    /**
     * Read once in the constructor and compared with both players' ids to decide whether beat
     * tracks are downloaded.
     */
    private String currentUserId;
    private AppPreferences settings;
    /**
     * Ratio of the screen width to a 720-wide design; a 1080-pixel screen gives 1.5, so a 210
     * design size becomes 315 pixels.
     */
    private float scale;
    private int screenWidth;
    private BattleClickListener shareListener;
    private TabSelectListener itemSelectListener;
    /**
     * Shared by every replay card and injected through setPlayer; it must be set before any replay
     * cover is tapped, because the click handler calls it without a null check.
     */
    private TXVodPlayer player;
    /**
     * Adapter position of the card that is playing, or -1 when none; used to ignore repeat taps
     * and to redraw the previous card.
     */
    private int selectedPosition=-1;
    /**
     * Listener of the replay that is playing now; null means nothing plays, which lets a tap on
     * the already selected card start it again.
     */
    private ITXLivePlayListener playListener;
    /**
     * Poster height kept at a 720:406 ratio to the screen width, so a 1080-wide screen gives 609.
     */
    private int posterHeight;
    /**
     * Index of the last clip that finished in the playing replay, -1 while the first clip plays;
     * progress events add the durations of clips 0 through this index.
     */
    private int currentVodIndex;
    private ApiService battleApi;
    /**
     * Static, so every adapter instance shares it; holds target paths whose download is in flight,
     * and is guarded by synchronizing on the set itself.
     */
    private static final Set<String> downloadingPaths = new HashSet<>();



    /**
     * Registers view type 0 for battle cards and 1 for the banner row, then caches the sizes and
     * the API client that every bind uses.
     */
    public BattleMulitAdapter(Context context, List<BattleInfo> data) {
        super(context,data);
        addItemType(0,R.layout.item_battle);
        addItemType(1,R.layout.item_battle_rule);
        settings =AppPreferences.getInstance(context.getApplicationContext());
        screenWidth= ViewUtils.getScreenWidth(context);
        posterHeight=(int)(screenWidth*406/720.0);
        scale=(float)(screenWidth*1.0/720.0);
        currentUserId=settings.getUserId();
        battleApi=ApiClient.getRetrofit(context.getApplicationContext()).create(ApiService.class);
    }

    /**
     * Dispatches on the entry's own item type; a type other than 0 or 1 binds nothing into the
     * row.
     */
    @Override
    public void bindEntity(BaseViewHolder holder, final int position, final BattleInfo entity) {
            switch (entity.getItemType()){
                case 0:
                    bindBattleItem(holder,position,entity);
                    break;
                case 1:
                    bindBannerItem(holder,position,entity);
                    break;
                default:
                    break;
            }
    }
    //绑定横幅图片
    private void bindBannerItem(BaseViewHolder holder, int position, BattleInfo entity) {
        ImageView ivBanner=holder.getView(R.id.iv_banner);
        ViewGroup.LayoutParams param=ivBanner.getLayoutParams();
        // The banner spans the screen less 20dp and keeps a 708:226 ratio; on a 1080-pixel screen
        // the height is 1080*226/708 = 344.
        param.width=screenWidth-ViewUtils.dp2px(context,20);
        param.height=(int)(screenWidth*226/708.0);
        ivBanner.setLayoutParams(param);
        GlideUtils.loadBitmapWithPlaceholder(context,settings.getSwiperBattleImg(),ivBanner,R.mipmap.ic_banner_plach_holder);
        ivBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is read at tap time, so a changed setting applies without a rebind, and
                // an empty link makes the tap do nothing; the cast needs the adapter to live in a
                // HomeActivity.
                String battleUrl = settings.getSwiperBattleUrl();
                if (!TextUtils.isEmpty(battleUrl))
                    ((HomeActivity)context).handleSchemeUri(battleUrl,7);
            }
        });

    }
    public void setPlayer(TXVodPlayer player) {
        this.player=player;
    }
    /**
     * Lays out and fills a battle card, then applies one of three status branches: 1 is a replay,
     * 0 or 2 not started, and any other value live.
     */
    public void bindBattleItem(BaseViewHolder holder, final int position, final BattleInfo entity) {

        final TextView tvContent = holder.getView(R.id.tv_content);
        final TextView tvTag = holder.getView(R.id.tv_tag);
        final TextView tvSubscribe = holder.getView(R.id.tv_subcrib);
        final TextView tvNum = holder.getView(R.id.tv_num);
        final TextView tvMainName=holder.getView(R.id.tv_main_name);
        final TextView tvSubName=holder.getView(R.id.tv_sub_name);
        final TextView tvStartTime=holder.getView(R.id.tv_start_time);
        final TextView tvTotalDuration=holder.getView(R.id.tv_totle_duration);
        final ImageView ivPic = holder.getView(R.id.iv_pic);
        final ImageView ivWatch = holder.getView(R.id.iv_watch);
        final ImageView ivMain = holder.getView(R.id.iv_main);
        final ImageView ivSub=holder.getView(R.id.iv_sub);
        final ImageView ivOnePic=holder.getView(R.id.iv_one_pic);
        final ImageView ivTwoPic=holder.getView(R.id.iv_two_pic);
        final ImageView ivScore=holder.getView(R.id.iv_score);
        final ImageView ivPlay=holder.getView(R.id.iv_play);
        final ImageView ivShare=holder.getView(R.id.iv_share);
        final ProgressBar pbProgress=holder.getView(R.id.pb_progress);
        final TextView tvCurrent=holder.getView(R.id.tv_current);
        final TextView tvDuration=holder.getView(R.id.tv_duration);
        final  FrameLayout flLayer=holder.getView(R.id.fl_layer);
        final LinearLayout llMusic=holder.getView(R.id.ll_music);

        // The battle id is tagged on the views that player callbacks update later; since rows are
        // recycled, a callback checks the tag before touching a view that may now show another
        // battle.
        final String bid=entity.getB_id();
        tvDuration.setTag(bid);
        llMusic.setTag(bid);
        // Only a replay is shared (the share text is the playback one), and always the bound battle.
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareListener!=null&&entity.getStatus()==1)
                    shareListener.onBattleClick(view,entity);
            }
        });
        // The poster and its cover layer get the same full-width, posterHeight-tall size, so the
        // cover lies over the same area.
        ViewGroup.LayoutParams params=ivPic.getLayoutParams();
        params.height=posterHeight;
        params.width=screenWidth;
        ivPic.setLayoutParams(params);
        ViewUtils.setSize(flLayer,posterHeight,screenWidth);

        // Offsets and sizes are given in 720-wide design units and multiplied by scale, so the
        // layout keeps its proportions on any screen width.
        ViewUtils.setMarginsAndSize(ivMain,(int)(27*scale),(int)(70*scale),0,0,(int)(210*scale),(int)(210*scale));
        ViewUtils.setMarginsAndSize(ivSub,0,(int)(70*scale),(int)(27*scale),0,(int)(210*scale),(int)(210*scale));
        ViewUtils.setMarginsAndSize(tvMainName,(int)(27*scale),(int)(22*scale),0,0,0,(int)(210*scale));
        ViewUtils.setMarginsAndSize(tvSubName,0,(int)(22*scale),(int)(27*scale),0,0,(int)(210*scale));

        GlideUtils.loadImageWithPlaceholder(context,entity.getUser1_avatar_url(),ivMain,R.mipmap.ic_default_bg);
        GlideUtils.loadImageWithPlaceholder(context,entity.getUser2_avatar_url(),ivSub,R.mipmap.ic_default_bg);

        tvMainName.setText(ListUtil.truncate(8,entity.getUser1_name()));
        tvSubName.setText(ListUtil.truncate(8,entity.getUser2_name()));



        int status=entity.getStatus();
        switch (status){
            case 1://回放
                tvTag.setText(R.string.play_back);
                tvSubscribe.setVisibility(View.GONE);
                tvStartTime.setVisibility(View.INVISIBLE);
                tvNum.setText(String.valueOf(entity.getPlay_cnt()));
                ivWatch.setVisibility(View.VISIBLE);
                ivWatch.setImageResource(R.mipmap.ic_play_small);
                tvTag.setBackgroundResource(R.mipmap.ic_battle_playback);
                // The total under the card is the sum of every non-null clip's duration; an empty
                // or null list shows a formatted 0.
                List<BattleInfo.VodInfo> vods=entity.getVods();
                if (ListUtil.isNotEmpty(vods)){
                    int duration=0;
                    for (int i=0;i<vods.size();i++){
                        BattleInfo.VodInfo vodInfo=vods.get(i);
                        if (vodInfo!=null){
                            int itemDuration=vodInfo.getDuration();
                            duration+=itemDuration;
                        }

                    }
                    tvTotalDuration.setText(ListUtil.formatSeconds(duration));
                }else {
                    tvTotalDuration.setText(ListUtil.formatSeconds(0));
                }


                GlideUtils.loadRoundedImage(context,entity.getUser1_avatar_url(),ivOnePic,R.mipmap.ic_default_circle_head);
                GlideUtils.loadRoundedImage(context,entity.getUser2_avatar_url(),ivTwoPic,R.mipmap.ic_default_circle_head);


                // The selected flag lives on the entity, so a rebind after scrolling restores the
                // playing state: cover hidden and player controls shown.
                if (entity.isSelected()){
                    flLayer.setVisibility(View.INVISIBLE);
                    llMusic.setVisibility(View.VISIBLE);
                }else {
                    flLayer.setVisibility(View.VISIBLE);
                    llMusic.setVisibility(View.GONE);
                }

                flLayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      // A second tap on the card that is playing is ignored; once its playback has
                      // ended playListener is null, and the tap starts it again.
                      if (selectedPosition==position&& playListener !=null)
                          return;



                        BaseActivity ac= (BaseActivity) context;
                        // Reports the play to the server; the response is not used, and playback
                        // below starts without waiting for it.
                        battleApi.postBattleVodPlay(entity.getB_id()).compose(ac.getRxTransformer()).subscribe(new Subscriber(){
                            @Override
                            public void onNext(Object o) {
                                parseResult((HttpResult) o);
                            }

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            public void parseResult(HttpResult o) {

                            }
                        });

                        // Clears every other entry's flag so only the tapped entry stays selected.
                        for (int i=0;i<entities.size();i++){
                            BattleInfo info =entities.get(i);
                            if (position==i){
                                info.setSelected(true);
                            }else {
                               info.setSelected(false);
                            }

                        }

                        // Uses the old value before the next line overwrites it, so the previous
                        // card is redrawn with its cover back.
                        if (selectedPosition!=-1){
                            notifyItemChanged(selectedPosition);
                        }
                        selectedPosition=position;


                        // This row's views are switched directly; no notify is issued for the
                        // tapped position.
                        flLayer.setVisibility(View.INVISIBLE);
                        llMusic.setVisibility(View.VISIBLE);
                        entity.setSelected(true);


                        if (itemSelectListener!=null){
                            itemSelectListener.onTabSelected(position);
                        }

                        List<String> vote1List=entity.getUser1_vote();
                        List<String> vote2List=entity.getUser2_vote();

                        // Compares the two players' votes index by index: each index where user
                        // 1's vote is at least user 2's counts as a win, otherwise a loss, and a
                        // vote that fails to parse counts as 0. For example ["3","x"] against
                        // ["2","1"] gives one win (3>=2) and one loss (0<1). Nothing is counted
                        // unless both lists are non-empty.
                        int win=0;
                        int loss=0;
                        if (ListUtil.isNotEmpty(vote1List)&&ListUtil.isNotEmpty(vote2List)){
                            for (int i=0;i<vote1List.size();i++){
                                int first=0;
                                try {
                                    first=Integer.valueOf(vote1List.get(i));
                                }catch (Exception e){
                                }

                                int second=0;
                                try {
                                    second=Integer.valueOf(vote2List.get(i));
                                }catch (Exception e){
                                }

                                if (first>=second){
                                    win+=1;
                                }else {
                                    loss+=1;
                                }
                            }
                        }

                        final int fWin=win,fLoss=loss;
                        ivShare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (shareListener!=null)
                                    shareListener.onBattleClick(view,entity);
                            }
                        });

                        ivScore.setImageResource(ListUtil.voteIcon(fWin,fLoss));

                        // Stops the replay that was playing and detaches its listener before the
                        // new one is built, so an end event from the old clip list cannot advance
                        // this card's queue or touch the old card.
                        player.stopPlay(false);
                        player.setPlayListener(null);
                        playListener=null;

                        List<BattleInfo.VodInfo> vods1=entity.getVods();

                        if (ListUtil.isNotEmpty(vods1)){
                            // urls and durations are filled together and skip the same null clips,
                            // so durations index i belongs to the i-th URL played.
                            final List<String> urls=new ArrayList<>();
                            final List<Integer> durations=new ArrayList<>();
                            int d=0;
                            for (int i=0;i<vods1.size();i++) {
                                BattleInfo.VodInfo vodInfo=vods1.get(i);
                                if(vodInfo!=null)
                                {
                                    d+=vodInfo.getDuration();
                                    durations.add(vodInfo.getDuration());
                                    urls.add(vodInfo.getVideo_url());
                                }
                            }

                            // Reset to -1 because no clip of this card has ended yet.
                            currentVodIndex=-1;
                            final int totalDuration=d;
                            playListener =new ITXLivePlayListener() {
                                @Override
                                public void onPlayEvent(int event, Bundle param) {
                                    // Progress within the current clip is shifted by the durations
                                    // of every finished clip. With clips of 30, 40 and 50, being
                                    // 10 into the second clip gives currentVodIndex 0 and progress
                                    // 10+30 = 40 out of 120.
                                    if (event == TXLiveConstants.PLAY_EVT_PLAY_PROGRESS) {
                                        int progress=param.getInt(TXLiveConstants.EVT_PLAY_PROGRESS);
                                        if (currentVodIndex>=0&&durations.size()>currentVodIndex){
                                            for (int j=0;j<=currentVodIndex;j++){
                                                progress+=durations.get(j);
                                            }
                                        }
                                            // Skips the UI update once the row has been rebound to
                                            // another battle; the player keeps running.
                                            if (bid.equals(tvDuration.getTag())){
                                                pbProgress.setMax(totalDuration);
                                                pbProgress.setProgress(progress);
                                                tvCurrent.setText(ListUtil.formatSeconds(progress));
                                                tvDuration.setText(ListUtil.formatSeconds(totalDuration));
                                            }

                                    } else if (event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT) {
                                        Log.e("BattleAdapter","disconnect ");

                                    }else if (event == TXLiveConstants.PLAY_EVT_PLAY_END){
                                        Log.e("BattleAdapter","play end ");
                                        // Counted before the next URL starts, so that clip's
                                        // progress events already include the finished one.
                                        currentVodIndex++;

                                        if(player!=null)
                                        {
                                            // urls is consumed from the front; when it is empty
                                            // the whole replay is over, and the card goes back to
                                            // its cover with the selection cleared.
                                            if (ListUtil.isNotEmpty(urls)){
                                                player.startPlay(urls.remove(0));
                                            }else {
                                                player.stopPlay(false);
                                                player.setPlayListener(null);
                                                playListener =null;
                                                entity.setSelected(false);
                                                // Resets the views only if they still belong to this
                                                // battle; the cleared entity flag makes a later
                                                // rebind show the cover either way.
                                                if (bid.equals(llMusic.getTag())){
                                                    flLayer.setVisibility(View.VISIBLE);
                                                    llMusic.setVisibility(View.GONE);
                                                    pbProgress.setProgress(0);
                                                }
                                                selectedPosition=-1;
                                            }
                                        }
                                    }
                                }
                                @Override
                                public void onNetStatus(Bundle status) { }
                            };
                            player.setPlayListener(playListener);
                            // Starts the first clip; each later one is started from an end event.
                            if (ListUtil.isNotEmpty(urls)){
                                player.startPlay(urls.remove(0));
                            }

                            // Toggles the shared player; the icon then shows the action the next
                            // tap will take.
                            ivPlay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (player.isPlaying()){
                                        player.pause();
                                        ivPlay.setBackgroundResource(R.mipmap.ic_demand_play);
                                    }else {
                                        player.resume();
                                        ivPlay.setBackgroundResource(R.mipmap.ic_demand_pause);
                                    }
                                }
                            });
                        }
                    }
                });

                break;
            default://直播 、进行中
                // Live or in progress: shows the user count instead of plays and keeps the cover
                // layer hidden.
                tvTag.setText(R.string.living);
                tvTag.setBackgroundResource(R.mipmap.ic_battle_live);
                flLayer.setVisibility(View.INVISIBLE);
                tvStartTime.setVisibility(View.INVISIBLE);
                llMusic.setVisibility(View.GONE);
                tvSubscribe.setVisibility(View.GONE);
                tvNum.setText(String.valueOf(entity.getUser_cnt()));
                ivWatch.setVisibility(View.VISIBLE);
                ivWatch.setImageResource(R.mipmap.ic_watch);
                // Beat tracks are fetched only when page type is 0 and the current user is one of
                // the two players; downloadMusic skips files already on disk or being fetched.
                if (entity.getPage_type()==0&&(currentUserId.equals(entity.getUser1_id())||currentUserId.equals(entity.getUser2_id()))){
                    final List<String> beatUrls= entity.getBeat_url();
                        // Below Android 6.0 storage access is granted at install time, so
                        // downloads start at once; newer versions ask at runtime and download only
                        // when it is granted.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            if(ListUtil.isNotEmpty(beatUrls))
                            {
                                for (int i=0;i<beatUrls.size();i++){
                                    downloadMusic(beatUrls.get(i));
                                }
                            }
                        }else {
                            ((BaseActivity)context).checkPermissions(StoragePaths.writePermissions, new BaseActivity.PermissionCallback() {

                                @Override
                                public void onGranted() {
                                    if(ListUtil.isNotEmpty(beatUrls))
                                    {
                                        for (int i=0;i<beatUrls.size();i++){
                                            downloadMusic(beatUrls.get(i));
                                        }
                                    }
                                }

                                // On denial a dialog offers to open the app's settings through
                                // ActivityLauncher; its other button does nothing, so no download
                                // happens.
                                @RequiresApi(api = Build.VERSION_CODES.M)
                                @Override
                                public void onDenied() {
                                    ((BaseActivity)context).showPermissionDialog(context.getResources().getString(R.string.request_storge_permission), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityLauncher.openManageApplications(context);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                }
                            });
                        }

                }

                break;
            // Not started (0 or 2): shows the formatted start time and the subscriber count, hides
            // the watch icon, and fetches beat tracks under the same rules as the live branch.
            case 0://预告、未开始
            case 2:

                tvTag.setText(R.string.not_start);
                tvTag.setBackgroundResource(R.mipmap.ic_battle_not_start);
                flLayer.setVisibility(View.INVISIBLE);
                tvStartTime.setVisibility(View.VISIBLE);
                tvStartTime.setText(TimeFormat.formatDateTime(entity.getStart_time()));
                llMusic.setVisibility(View.GONE);
                tvSubscribe.setVisibility(View.VISIBLE);
                tvNum.setText(String.valueOf(entity.getSubscribe_cnt()));
                ivWatch.setVisibility(View.GONE);
                if (entity.getPage_type()==0&&(currentUserId.equals(entity.getUser1_id())||currentUserId.equals(entity.getUser2_id()))){
                    final List<String> beatUrls= entity.getBeat_url();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if(ListUtil.isNotEmpty(beatUrls))
                        {
                            for (int i=0;i<beatUrls.size();i++){
                                downloadMusic(beatUrls.get(i));
                            }
                        }
                    }else {
                        ((BaseActivity)context).checkPermissions(StoragePaths.writePermissions, new BaseActivity.PermissionCallback() {

                            @Override
                            public void onGranted() {
                                if(ListUtil.isNotEmpty(beatUrls))
                                {
                                    for (int i=0;i<beatUrls.size();i++){
                                        downloadMusic(beatUrls.get(i));
                                    }
                                }
                            }

                            @RequiresApi(api = Build.VERSION_CODES.M)
                            @Override
                            public void onDenied() {
                                ((BaseActivity)context).showPermissionDialog(context.getResources().getString(R.string.request_storge_permission), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityLauncher.openManageApplications(context);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                            }
                        });
                    }



                }
                break;




        }
        // Title and poster are set after the switch, so every status shows them.
        tvContent.setText(entity.getTitle());
        GlideUtils.loadB2cImage(context,entity.getPoster_url(),ivPic);
    }

    /**
     * Only forgets the selected position, so the next tap on any card, the playing one included,
     * goes through the full start path; entity flags, the player and its listener are not changed.
     */
    public void clearSelection() {
        selectedPosition=-1;
    }

    public void setItemSelectListener(TabSelectListener listener){
        this.itemSelectListener=listener;
    }
    public void setShareListener(BattleClickListener listener){
        this.shareListener=listener;
    }
    /**
     * The file name comes from a hash of the URL, so the same URL always maps to the same file.
     * The existence check runs on the caller's thread, and the download runs on a new thread, one
     * per file at a time. Only a 200 response is written; any exception is printed and deletes the
     * partial file, which would otherwise pass the existence check for good.
     */
    public static void downloadMusic(final String url) {
        String dirPath = Environment.getExternalStorageDirectory().getPath();
        // Files go into a music folder under the external storage root, one file per distinct URL.
        final String filePath = dirPath + "/music/" + ListUtil.hashString(url) + ".mp3";
        //本地文件如果存在,无需去服务器重新下载
        final File file = new File(filePath);
        if (file.exists()) {
            return;
        }
        // The second existence check inside the lock covers a download that finished between the
        // first check and taking the lock; add returns false when another thread has already
        // claimed this path.
        synchronized (downloadingPaths) {
            if (file.exists() || !downloadingPaths.add(filePath)) {
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //创建一个Url对象
                    URL url1 = new URL(url);
                    HttpURLConnection connection= (HttpURLConnection) url1.openConnection();
                    // Reading and connecting each time out after 5 seconds, which ends in the
                    // catch block.
                    connection.setReadTimeout(5000);
                    connection.setConnectTimeout(5000);
                    connection.setRequestProperty("Charset","UTF-8");
                    connection.setRequestMethod("GET");
                    // Any other status writes nothing, so the file stays absent and a later call
                    // tries again.
                    if(connection.getResponseCode()==200)
                    {
                        InputStream is =connection.getInputStream();
                        if(is!=null)
                        {
                            FileUtils2.writeStream(is,file);
                        }

                    }
                }catch(Exception e)
                {
                    e.printStackTrace();
                    file.delete();
                }finally {
                    // Released in finally, so a failed or non-200 attempt does not block later
                    // retries of the same path.
                    synchronized (downloadingPaths) {
                        downloadingPaths.remove(filePath);
                    }
                }

            }
        }).start();
    }

}
