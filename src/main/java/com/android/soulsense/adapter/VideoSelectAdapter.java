/*
 * Lists local videos as thumbnails with duration labels and lets the user pick at most one, either
 * by its checkbox or by tapping the row to preview it. Selection is kept in two places: the
 * checked flag on each VideoInfo drives how a row is drawn, and selectedPositions records the
 * chosen index for the listener. Videos longer than the limit read from AppPreferences are refused
 * with an analytics event and a toast. Row taps open VideoPlayActivity for a result, passing
 * requestMode through.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.activity.VideoPlayActivity;
import com.android.soulsense.custom.ScaleImageView;
import com.android.soulsense.modle.VideoInfo;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.LocalVideoLoader;
import com.android.soulsense.util.TimeFormat;
import com.android.soulsense.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择视频列表适配器
 */
public class VideoSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private List<VideoInfo> videos;
    private Context context;

    private SelectionListener selectionListener;
    /**
     * Holds zero or one position: an entry is added only while the list is empty, and tapping that
     * same checkbox again clears it.
     */
    private List<Integer> selectedPositions;
    /**
     * Limit compared against each VideoInfo duration in both click handlers; a duration exactly
     * equal to it is still accepted, because the check is strictly greater-than.
     */
    private long maxDurationMs;

    /**
     * Passed to the play activity on every preview launch; it stays 0 until setRequestMode is
     * called.
     */
    private int requestMode; //请求模式码

    public void setRequestMode(int requestMode)
    {
        this.requestMode = requestMode;
    }

    public VideoSelectAdapter(Context context, List<VideoInfo> videos) {
        this.context = context;
        this.videos = videos;
        inflater = LayoutInflater.from(context);
        selectedPositions = new ArrayList<>();
        AppPreferences preferences = AppPreferences.getInstance(context);
        maxDurationMs = preferences.getMaxVideoSize();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View inflate = inflater.inflate(R.layout.item_select_video, parent, false);
        holder = new VideoViewHolder(inflate);
        final RecyclerView.ViewHolder finalHolder = holder;
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than at bind time, so the tap maps to the row's
                // current place in the list.
                int position = finalHolder.getLayoutPosition();
                if (selectedPositions.size() == 0) { //如果当前选中列表中还没有任何数据，做此操作
                    // With nothing selected, any video within the limit can be previewed; the
                    // event value is the duration in whole seconds, e.g. 95400ms gives 95.
                    if (videos.get(position).getDuration() > maxDurationMs){
                        MobclickAgent.onEventValue(context, "ugc_video_too_long",
                                null, (int)videos.get(position).getDuration() / 1000);
                        ToastUtils.showShortToast(context,
                                TimeFormat.formatDuration(context, maxDurationMs));
                    } else {
                        //点击进入视频播放页面
                        Log.e("ttt", requestMode + "");
                        // Opens the player for a result with request code 500, giving it the path,
                        // an empty cover, and the video's duration, width and height.
                        ActivityLauncher.startActivityWithFiveSerializablesAndFromTypeForResult(context,
                                VideoPlayActivity.class,
                                "video_url", videos.get(position).getPath(),
                                "cover_url", "",
                                "video_duration", videos.get(position).getDuration(),
                                "width", videos.get(position).getWidth(),
                                "height", videos.get(position).getHeight(),
                                requestMode,
                                500);
                    }
                } else { //如果当前选中列表中已经有数据，做此操作
                    //并且已经有的数据和现在点击的位置记录相同
                    if (selectedPositions.get(0) == position) {
                        // Reached only when the tapped row is the one already selected; the
                        // Integer from selectedPositions is unboxed, so the check compares index
                        // values.
                        ActivityLauncher.startActivityWithFiveSerializablesAndFromTypeForResult(context,
                                VideoPlayActivity.class,
                                "video_url", videos.get(position).getPath(),
                                "cover_url", "",
                                "video_duration", videos.get(position).getDuration(),
                                "width", videos.get(position).getWidth(),
                                "height", videos.get(position).getHeight(),
                                requestMode,
                                500);
                    } else {
                        // Tapping any row other than the selected one is refused, since only one
                        // video may be chosen.
                        ToastUtils.showToast(context, "你最多只能选择一个视频");
                    }
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final VideoViewHolder viewHolder = (VideoViewHolder) holder;
        GlideUtils.loadImage(context, videos.get(position).getPath(), viewHolder.imageView);
        viewHolder.durationView.setText(LocalVideoLoader.formatDurationMs(videos.get(position).getDuration()));

        // The row is drawn from the VideoInfo checked flag, not from selectedPositions, so both
        // must change together, as the checkbox handler does.
        if (videos.get(position).isChecked()) {
            viewHolder.checkBox.setChecked(true);
            viewHolder.grayView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setChecked(false);
            viewHolder.grayView.setVisibility(View.GONE);
        }

        // The handler captures the bind-time position and does nothing unless a selectionListener
        // is set.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    if (selectedPositions.size() == 0) { //如果当前选中列表中还没有任何数据，做此操作
                        if (videos.get(position).getDuration() > maxDurationMs){
                            // The CheckBox has already toggled itself by the time this runs, so
                            // each refused path sets it back to unchecked; here the return also
                            // skips notifying the listener.
                            viewHolder.checkBox.setChecked(false);
                            MobclickAgent.onEventValue(context, "ugc_video_too_long",
                                    null, (int)videos.get(position).getDuration() / 1000);
                            ToastUtils.showShortToast(context,
                                    TimeFormat.formatDuration(context, maxDurationMs));
                            return;
                        } else{
                            videos.get(position).setChecked(true);
                            selectedPositions.add(position);
                            // The non-null payload asks RecyclerView to rebind just this row,
                            // which redraws the checkbox and gray overlay from the updated flag.
                            notifyItemChanged(position, " ");
                        }
                    } else { //如果当前选中列表中已经有数据，做此操作
                        //并且已经有的数据和现在点击的位置记录相同
                        if (selectedPositions.get(0) == position) {
                            videos.get(position).setChecked(false);
                            // Tapping the selected video's checkbox again deselects it, leaving
                            // the list empty so that any video can be picked next.
                            selectedPositions.clear();
                            notifyItemChanged(position, " ");
                        } else {
                            viewHolder.checkBox.setChecked(false);
                            ToastUtils.showToast(context, "你最多只能选择一个视频");
                        }
                    }
                    // Called on every path except the too-long refusal, with the adapter's own
                    // list object, so the receiver also sees later changes to it.
                    selectionListener.onClick(selectedPositions);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.size();
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Receives the current selection, either empty or holding one index, after each checkbox tap.
     */
    public interface SelectionListener {
        void onClick(List<Integer> selectedPositions);
    }

    /**
     * 视频条目的视图持有者
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Overlay shown only while the video is checked.
         */
        ScaleImageView grayView;
        ScaleImageView imageView;
        TextView durationView;
        CheckBox checkBox;

        public VideoViewHolder(View itemView) {
            super(itemView);
            grayView = (ScaleImageView) itemView.findViewById(R.id.iv_gray);
            imageView = (ScaleImageView) itemView.findViewById(R.id.iv_img);
            durationView = (TextView) itemView.findViewById(R.id.tv_duration);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_checked);
        }
    }
}
