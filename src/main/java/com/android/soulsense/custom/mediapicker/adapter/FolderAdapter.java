package com.android.soulsense.custom.mediapicker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.soulsense.custom.mediapicker.entity.Folder;
import com.android.soulsense.custom.mediapicker.entity.Media;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * The folder list of the picker's popup: cover, name and count, the selected one marked.
 */
public class FolderAdapter extends BaseAdapter {
    private ArrayList<Folder> folders;
    private final Context context;
    private int lastSelected = 0;

    public FolderAdapter(ArrayList<Folder> folders, Context context) {
        this.folders = folders;
        this.context = context;
    }

    public void setFolders(ArrayList<Folder> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Folder getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int) (8 * dp);
            row.setPadding(pad, pad, pad, pad);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView cover = new ImageView(context);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(cover, new LinearLayout.LayoutParams((int) (56 * dp), (int) (56 * dp)));
            TextView name = new TextView(context);
            name.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            nameParams.leftMargin = pad;
            row.addView(name, nameParams);
            TextView mark = new TextView(context);
            mark.setTextColor(0xFF4CAF50);
            mark.setText("✓");
            row.addView(mark);
        }
        Folder folder = getItem(position);
        ImageView cover = (ImageView) row.getChildAt(0);
        ArrayList<Media> medias = folder.getMedia();
        if (medias.size() > 0) {
            Glide.with(context).load(new File(medias.get(0).path)).centerCrop().into(cover);
        } else {
            cover.setImageDrawable(null);
        }
        ((TextView) row.getChildAt(1)).setText(folder.name + " (" + medias.size() + ")");
        row.getChildAt(2).setVisibility(position == lastSelected ? View.VISIBLE : View.INVISIBLE);
        return row;
    }

    public void selectFolder(int position) {
        lastSelected = position;
        notifyDataSetChanged();
    }

    public Folder getFolder(int position) {
        return folders.get(position);
    }

    public ArrayList<Media> getSelectedMedia() {
        return folders.get(lastSelected).getMedia();
    }
}
