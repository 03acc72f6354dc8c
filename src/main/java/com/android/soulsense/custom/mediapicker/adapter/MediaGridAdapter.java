/*
 * Backs the media picker's grid, where each cell is built in code as a square frame holding a
 * center-cropped thumbnail, a dimming mask, a selection badge and, for type 3 items, a mm:ss
 * length. The adapter shares one selection list with its owner: the list passed in or later set is
 * used in place and returned by getSelectedList, and its order is the pick order shown as 1-based
 * badge numbers. A tap removes a picked item, or adds an unpicked one if the count is below
 * maxSelect and its size is within maxSize. After any change, the listener (if set) hears it and a
 * PickerSelectInfo with the new count is posted on RxBus.
 */
package com.android.soulsense.custom.mediapicker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.soulsense.R;
import com.android.soulsense.custom.mediapicker.entity.Media;
import com.android.soulsense.modle.PickerSelectInfo;
import com.android.soulsense.net.RxBus;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The picker grid: square thumbnails, a check mark on selected ones and the length on videos.
 * A tap toggles the selection (up to maxSelect items of at most maxSize bytes) and posts a
 * PickerSelectInfo on RxBus.
 */
public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MyViewHolder> {

    /**
     * Hears selection changes; the picker's listener implements nothing.
     */
    public interface SelectionListener {
        /**
         * Empty by default, so implementers override only what they need. The selected argument is
         * the adapter's own live list, not a copy.
         */
        default void onChange(Media media, ArrayList<Media> selected) {
        }
    }

    /**
     * Items in grid order; setMediaList replaces the reference and does not copy the list.
     */
    private ArrayList<Media> medias;
    private final Context context;
    /**
     * Picks in the order they were made, so an item's badge number is its index here plus one. A
     * list given to the constructor or setSelectedList replaces this one and is then changed in
     * place by taps.
     */
    private ArrayList<Media> selectMedias = new ArrayList<>();
    /**
     * Once the selection holds this many items, a tap on an unpicked item only shows a toast, so a
     * value of 0 refuses every new pick.
     */
    private final int maxSelect;
    /**
     * Only a size strictly greater than this is refused, so an item exactly this big can be
     * picked.
     */
    private final long maxSize;
    private SelectionListener listener;

    /**
     * A null select keeps the empty list from the field initializer. A non-null one is shared, not
     * copied, so the caller sees every tap's change.
     */
    public MediaGridAdapter(ArrayList<Media> list, Context context, ArrayList<Media> select, int max, long maxSize) {
        if (select != null) {
            this.selectMedias = select;
        }
        this.maxSelect = max;
        this.maxSize = maxSize;
        this.medias = list;
        this.context = context;
    }

    /**
     * Keeps the overlay views created in onCreateViewHolder, so binding needs no view lookups.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View mask;
        final TextView check;
        final TextView duration;

        MyViewHolder(SquareLayout view, ImageView image, View mask, TextView check, TextView duration) {
            super(view);
            this.image = image;
            this.mask = mask;
            this.check = check;
            this.duration = duration;
        }
    }

    /**
     * A cell as tall as it is wide.
     */
    static class SquareLayout extends FrameLayout {
        SquareLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as the height makes the frame, and its match-parent children,
            // a square as wide as its column.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Converts dp sizes to pixels with a truncating cast: at density 2.0 the 22 dp badge is 44
        // px and each 4 dp margin is 8 px; at 1.5 they are 33 and 6.
        float dp = context.getResources().getDisplayMetrics().density;
        SquareLayout cell = new SquareLayout(context);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(0xFF333333);
        // Children go in drawing order: image at index 0, mask over it, badge at 2 and length at
        // 3. The picker test reads the badge as child 2, so reordering breaks it.
        cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View mask = new View(context);
        mask.setBackgroundColor(0x88000000);
        cell.addView(mask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView check = new TextView(context);
        check.setGravity(Gravity.CENTER);
        check.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams((int) (22 * dp), (int) (22 * dp), Gravity.TOP | Gravity.END);
        checkParams.setMargins((int) (4 * dp), (int) (4 * dp), (int) (4 * dp), (int) (4 * dp));
        cell.addView(check, checkParams);
        TextView duration = new TextView(context);
        duration.setTextColor(Color.WHITE);
        duration.setTextSize(12);
        FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        durationParams.setMargins((int) (4 * dp), (int) (4 * dp), (int) (4 * dp), (int) (4 * dp));
        cell.addView(duration, durationParams);
        return new MyViewHolder(cell, image, mask, check, duration);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Media media = medias.get(position);
        Glide.with(context).load(new File(media.path)).centerCrop().into(holder.image);
        // Type 3 is the MediaStore video type. The duration is in milliseconds, so 65000 gives 65
        // s, shown as 01:05. Minutes are not capped, so 6000 s reads 100:00.
        if (media.type == 3) {
            long seconds = media.duration / 1000;
            holder.duration.setVisibility(View.VISIBLE);
            holder.duration.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        } else {
            // Holders are recycled, so a cell that last showed a video must hide its length here.
            holder.duration.setVisibility(View.GONE);
        }
        bindSelection(holder, media);
        // A new listener is set on every bind and captures that bind's media, so a recycled cell
        // never toggles its earlier item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = selectMedias.indexOf(media);
                // Unpicking is checked first, so a full selection can still shrink. The count cap
                // is checked before the size cap, so at full count an oversized item reports the
                // count limit.
                if (index >= 0) {
                    selectMedias.remove(index);
                    // The later picks move up one place, so every cell's number is redrawn.
                    notifyDataSetChanged();
                } else if (selectMedias.size() >= maxSelect) {
                    Toast.makeText(context, context.getString(R.string.mp_max_select, maxSelect), Toast.LENGTH_SHORT).show();
                    // These refusals return early, so neither the listener nor RxBus hears about
                    // them.
                    return;
                } else if (media.size > maxSize) {
                    Toast.makeText(context, R.string.mp_max_size, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    selectMedias.add(media);
                }
                // Redraws this cell at once for an add. After a removal, the full refresh above
                // redraws every cell anyway.
                bindSelection(holder, media);
                if (listener != null) {
                    listener.onChange(media, selectMedias);
                }
                // Posted after every add or remove with the new count: picking two items and
                // dropping one posts 1, 2, then 1.
                RxBus.getInstance().post(new PickerSelectInfo(selectMedias.size()));
            }
        });
    }

    /**
     * Derives all three visuals from the item's index in selectMedias. Picked second: mask shown,
     * badge "2" on green. Unpicked: mask invisible, empty badge on translucent white.
     */
    private void bindSelection(MyViewHolder holder, Media media) {
        int index = selectMedias.indexOf(media);
        holder.mask.setVisibility(index >= 0 ? View.VISIBLE : View.INVISIBLE);
        holder.check.setText(index >= 0 ? String.valueOf(index + 1) : "");
        holder.check.setBackgroundColor(index >= 0 ? 0xFF4CAF50 : 0x55FFFFFF);
    }

    @Override
    public int getItemCount() {
        return medias.size();
    }

    /**
     * Leaves the selection untouched, so picks that are absent from the new list still count
     * toward maxSelect.
     */
    public void setMediaList(ArrayList<Media> list) {
        this.medias = list;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes the caller makes to it show after the next rebind.
     */
    public ArrayList<Media> getSelectedList() {
        return selectMedias;
    }

    public void setSelectedList(ArrayList<Media> list) {
        // A null list becomes a new empty one, so later indexOf and add calls always have a list.
        this.selectMedias = list != null ? list : new ArrayList<Media>();
        notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }
}
