/*
 * Backs the grid of picked media shown while editing. Each entry of data is one photo or video
 * tile, and one extra slot past the end is an add button. Binding a tile loads its thumbnail, its
 * video badges or a loading sticker, and passes delete, preview, multi and sticker clicks to
 * listeners the host sets. The add slot sets up a shared chooser dialog whose options start the
 * camera, the gallery picker or the multi-capture screen with fixed request codes, so the results
 * go back to the host activity. Binds share the chooser, singleMode, useGlide and the isClickBusy
 * flag that uiHandler clears.
 */
package com.android.soulsense.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.abs.ItemChildClickListener;
import com.android.soulsense.abs.ItemClickListener;
import com.android.soulsense.abs.CompleteListener;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.abs.StringResultListener;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.custom.VideoSelectDialog;
import com.android.soulsense.custom.cameraview.CameraActivity;
import com.android.soulsense.modle.ImageListInfo;
import com.android.soulsense.modle.PhotoInfo;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.ActivityLauncher2;
import com.android.soulsense.util.BitmapUtil;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ImageUtils2;
import com.android.soulsense.util.LocalVideoLoader;
import com.android.soulsense.util.StoragePaths;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends BaseAdapter<PhotoInfo> {
    /**
     * Set anew on every bind, so they only point at the row being bound; click handlers that run
     * later capture final copies instead.
     */
    private ImageView ivPhoto, ivDelete, ivVideoMask, ivAdd;
    private TextView tvDuration;
    private RelativeLayout rlVideo, rlSticker, rlMulti;
    private Context context;
    /**
     * Chooses the gallery picker's request code (100 when true, 101 otherwise) and is passed to
     * the camera screen; a delete that empties the list sets it back to false.
     */
    private boolean singleMode;
    /**
     * Set when a chooser option is tapped and cleared only by uiHandler after the delayed launch,
     * so taps during the 300 ms wait are ignored.
     */
    private boolean isClickBusy;
    /**
     * When true, the next video tile is fetched as a bitmap and saved to a file; that first save
     * turns it off again.
     */
    private boolean useGlide;
    private StringResultListener savedListener;
    private PageSelectListener deleteListener;
    private ItemClickListener itemClickListener;
    private ItemChildClickListener stickerListener;
    private CompleteListener multiListener;
    /**
     * One dialog reused for every add tap; each setup replaces its option listeners, and the video
     * option's visibility stays as last set between openings.
     */
    private final VideoSelectDialog chooserDialog;

    // 当快速点击拍照相册等弹出弹窗 对应option出现选中状态(被加阴影) 并延迟300ms处理点击事件(关闭弹窗 拍照等) 因此要防止重复点击
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ((View) (msg.obj)).findViewById(R.id.selected_camera).setVisibility(View.GONE);
                    break;
                case 1:
                    ((View) (msg.obj)).findViewById(R.id.selected_photo).setVisibility(View.GONE);
                    break;
                case 2:
                    ((View) (msg.obj)).findViewById(R.id.selected_video).setVisibility(View.GONE);
                    break;
                default :
                    break;
            }
            // Every message, whatever its what, releases the tap guard.
            isClickBusy = false;
        }
    };

    public PhotoAdapter(Context context, List<PhotoInfo> list) {
        super(context, list);
        this.context = context;
        // Cancelling the dialog only logs an analytics event and launches nothing.
        chooserDialog = new VideoSelectDialog(context);
        chooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                MobclickAgent.onEvent(PhotoAdapter.this.context, "ugc_click_cancel");
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_photo;
    }

    @Override
    public int getItemCount() {
        // One more than the list size for the trailing add slot, e.g. three photos give four
        // items; a null list shows nothing, not even the add slot.
        return data == null ? 0 : data.size() + 1;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, PhotoInfo item) {
        ivPhoto = (ImageView) holder.getView(R.id.iv_photo);
        ivDelete = (ImageView) holder.getView(R.id.iv_delete);
        ivAdd = (ImageView) holder.getView(R.id.iv_add);
        ivVideoMask = (ImageView) holder.getView(R.id.iv_video_mask);
        tvDuration = (TextView) holder.getView(R.id.tv_duration);
        rlVideo = (RelativeLayout) holder.getView(R.id.rl_video);
        rlMulti = (RelativeLayout) holder.getView(R.id.rl_multi);
        rlSticker = (RelativeLayout) holder.getView(R.id.rl_sticker);

        bindPhoto(position, item);
    }

    @Override
    public void bindFooter(BaseViewHolder holder, final int position) {
        ivPhoto = (ImageView) holder.getView(R.id.iv_photo);
        ivDelete = (ImageView) holder.getView(R.id.iv_delete);
        ivAdd = (ImageView) holder.getView(R.id.iv_add);

        ivPhoto.setVisibility(View.GONE);
        ivAdd.setVisibility(View.VISIBLE);
        ivDelete.setVisibility(View.GONE);

        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From Android 6.0 camera permissions are asked at run time; on denial a dialog
                // offers the app's settings page and its other button does nothing. Older versions
                // skip the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((BaseActivity) context).checkPermissions(StoragePaths.cameraPermissions, new BaseActivity.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            showPickerMenu(position);
                        }

                        @Override
                        @RequiresApi(api = Build.VERSION_CODES.M)
                        public void onDenied() {
                            ((BaseActivity) context).showPermissionDialog(context.getResources().getString(R.string.request_camera_permission),
                                    new DialogInterface.OnClickListener() {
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
                } else {
                    showPickerMenu(position);
                }
            }
        });

        // Hides the add slot when the post is full: one video allows nothing else, and photos stop
        // at nine. With an empty list it stays visible.
        if (data.size() > 0) {
            if (data.get(0).isVideo()) {
                if (data.size() == 1) {
                    ivAdd.setVisibility(View.GONE);
                    ivPhoto.setVisibility(View.GONE);
                    ivDelete.setVisibility(View.GONE);
                }
            } else {
                if (data.size() == 9) {
                    ivAdd.setVisibility(View.GONE);
                    ivPhoto.setVisibility(View.GONE);
                    ivDelete.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sets the chooser's options for the current list: the video option is kept only when the list
     * is empty or starts with a video.
     */
    private void showPickerMenu(final int position) {
        // Once a photo leads the list, only camera and gallery remain, so the third listener is
        // passed as null.
        if (data.size() > 0 && !data.get(0).isVideo()) {
            // 只有拍照和从相册中上传(没有视频)
            View itemVideo = chooserDialog.findViewById(R.id.select_video);
            if (itemVideo != null) {
                itemVideo.setVisibility(View.GONE);
            }
            chooserDialog.setOptionListeners(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The guard is shared by all options: the first tap wins until uiHandler gets
                    // the message sent at the end of the delayed run.
                    if (!isClickBusy) {
                        isClickBusy = true;
                        //延迟并出现阴影再出现页面 有动画效果
                        View selected = view.findViewById(R.id.selected_camera);
                        if (selected != null) {
                            selected.setVisibility(View.VISIBLE);
                        }
                        // After 300 ms the dialog closes, the camera opens for request code 800,
                        // and a what 0 message hides the shade and frees the guard.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chooserDialog.dismiss();
                                ActivityLauncher.startActivityWithSerializableForResult(context, CameraActivity.class,
                                        "select_img", singleMode, 800);
                                MobclickAgent.onEvent(context, "ugc_click_take_photo");
                                Message message = new Message();
                                message.what = 0;
                                message.obj = view;
                                uiHandler.sendMessage(message);
                            }
                        }, 300);
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (!isClickBusy) {
                        isClickBusy = true;
                        View selected = view.findViewById(R.id.selected_photo);
                        if (selected != null) {
                            selected.setVisibility(View.VISIBLE);
                        }
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chooserDialog.dismiss();
                                // The picker may add up to 9 minus the current count, e.g. 4
                                // photos leave 5; the tile position is passed along with the
                                // launch.
                                int requestCode = singleMode ? 100 : 101;
                                ActivityLauncher2.launchPicker((Activity) context, 9 - data.size(), requestCode,
                                        600, position, 0);
                                MobclickAgent.onEvent(context, "ugc_click_upload_photo");
                                Message message = new Message();
                                message.what = 1;
                                message.obj = view;
                                uiHandler.sendMessage(message);
                            }
                        }, 300);
                    }
                }
            }, null);
        } else {
            // Empty list, or a video first: all three options are offered.
            chooserDialog.setOptionListeners(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (!isClickBusy) {
                        isClickBusy = true;
                        View selected = view.findViewById(R.id.selected_camera);
                        if (selected != null) {
                            selected.setVisibility(View.VISIBLE);
                        }
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chooserDialog.dismiss();
                                ActivityLauncher.startActivityWithSerializableForResult(context, CameraActivity.class,
                                        "select_img", singleMode, 800);
                                MobclickAgent.onEvent(context, "ugc_click_take_photo");
                                Message message = new Message();
                                message.what = 0;
                                message.obj = view;
                                uiHandler.sendMessage(message);
                            }
                        }, 300);
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (!isClickBusy) {
                        isClickBusy = true;
                        View selected = view.findViewById(R.id.selected_photo);
                        if (selected != null) {
                            selected.setVisibility(View.VISIBLE);
                        }
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chooserDialog.dismiss();
                                int requestCode = singleMode ? 100 : 101;
                                ActivityLauncher2.launchPicker((Activity) context, 9 - data.size(), requestCode,
                                        600, position, 0);
                                MobclickAgent.onEvent(context, "ugc_click_upload_photo");
                                Message message = new Message();
                                message.what = 1;
                                message.obj = view;
                                uiHandler.sendMessage(message);
                            }
                        }, 300);
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (!isClickBusy) {
                        isClickBusy = true;
                        View selected = view.findViewById(R.id.selected_video);
                        if (selected != null) {
                            selected.setVisibility(View.VISIBLE);
                        }
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chooserDialog.dismiss();
                                // The third option opens the multi-capture screen for request code
                                // 215; its what 2 message clears the video shade.
                                ActivityLauncher2.launchMultiSquared((Activity) context, 215);
                                MobclickAgent.onEvent(context, "ugc_click_take_photo");
                                Message message = new Message();
                                message.what = 2;
                                message.obj = view;
                                uiHandler.sendMessage(message);
                            }
                        }, 300);
                    }
                }
            });
        }
    }

    /**
     * Read when a launch happens, so a change applies to the next camera or picker start.
     */
    public void setSingleMode(boolean singleMode) {
        this.singleMode = singleMode;
    }

    /**
     * Binds either the add slot (position equal to the list size) or a media tile, using the view
     * fields that bindItem set just before.
     */
    public void bindPhoto(final int position, final PhotoInfo item) {
        if (position == data.size()) {
            ivPhoto.setVisibility(View.GONE);
            ivAdd.setVisibility(View.VISIBLE);
            ivDelete.setVisibility(View.GONE);

            // Unlike bindFooter, these option listeners skip the tap guard and the delay, and tell
            // itemClickListener before launching; they are set on the chooser only when the add
            // button is tapped.
            ivAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooserDialog.setOptionListeners(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(view, position);
                            }
                            chooserDialog.dismiss();
                            MobclickAgent.onEvent(context, "ugc_click_take_photo");
                            ActivityLauncher.startActivityWithSerializableForResult(context, CameraActivity.class,
                                    "select_img", singleMode, 800);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(view, position);
                            }
                            chooserDialog.dismiss();
                            MobclickAgent.onEvent(context, "ugc_click_upload_photo");
                            int requestCode = singleMode ? 100 : 101;
                            ActivityLauncher2.launchPicker((Activity) context, 9 - data.size(), requestCode,
                                    600, position, 0);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            chooserDialog.dismiss();
                            ActivityLauncher2.launchMultiSquared((Activity) context, 215);
                            MobclickAgent.onEvent(context, "ugc_click_duoge_add");
                        }
                    });
                }
            });

            // Same limits as bindFooter: one video or nine photos leave no add slot.
            if (data.size() > 0) {
                if (data.get(0).isVideo()) {
                    if (data.size() == 1) {
                        ivAdd.setVisibility(View.GONE);
                        ivPhoto.setVisibility(View.GONE);
                        ivDelete.setVisibility(View.GONE);
                    }
                } else {
                    if (data.size() == 9) {
                        ivAdd.setVisibility(View.GONE);
                        ivPhoto.setVisibility(View.GONE);
                        ivDelete.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Final copies of this row's views, for the Glide callback and the delete handler,
            // which run after the fields may point at another row.
            final ImageView photoView = ivPhoto, maskView = ivVideoMask;
            final RelativeLayout videoView = rlVideo, multiView = rlMulti, stickerView = rlSticker;
            ivAdd.setVisibility(View.GONE);
            ivPhoto.setVisibility(View.VISIBLE);
            ivDelete.setVisibility(View.VISIBLE);

            // An item that has not finished loading shows the sticker layer over a loading image
            // instead of its content.
            if (item.isLoadOver()) {
                if (item.isVideo()) {
                    if (useGlide) {
                        // Loads the video's frame as a bitmap, shows it, writes it as a jpg named
                        // by the current time under soulsense/img on external storage, and reports
                        // that path to savedListener.
                        Glide.with(context).load(item.getPath()).asBitmap().fitCenter().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                String pathString = Environment.getExternalStorageDirectory() + "/soulsense/img/" + System.currentTimeMillis() + ".jpg";
                                photoView.setImageBitmap(resource);
                                BitmapUtil.saveBitmap(resource, pathString);
                                if (savedListener != null) {
                                    savedListener.onResult(pathString);
                                }
                                // Only the first video bound after setUseGlide(true) is saved;
                                // later binds use the plain loader.
                                useGlide = false;
                            }
                        });
                    } else {
                        GlideUtils.loadImage(context, item.getPath(), ivPhoto);
                    }
                    if (item.isMult()) {
                        rlMulti.setVisibility(View.VISIBLE);
                    }
                    ivVideoMask.setVisibility(View.VISIBLE);
                    rlVideo.setVisibility(View.VISIBLE);
                    // The duration label shows minutes and seconds, formatted by LocalVideoLoader.
                    tvDuration.setText(LocalVideoLoader.formatMinuteSecond(item.getDuration()));
                } else {
                    // Photos go through the timestamp-keyed loader, with the default background as
                    // placeholder.
                    GlideUtils.loadImageWithTimestampKey(context, data.get(position).getPath(), ivPhoto, R.mipmap.ic_default_bg);
                }
            } else {
                rlSticker.setVisibility(View.VISIBLE);
                GlideUtils.loadResourceImageWithPlaceholder(context, R.mipmap.ic_bt_loading, ivPhoto, R.mipmap.ic_default_bg);
            }

            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener gets the tile position and is expected to remove the item; the
                    // overlays are hidden afterwards because this row's views get reused.
                    deleteListener.onPageSelected(position);
                    videoView.setVisibility(View.GONE);
                    maskView.setVisibility(View.GONE);
                    multiView.setVisibility(View.GONE);
                    stickerView.setVisibility(View.GONE);

                    // If the list is empty by now, the video option returns to the chooser and
                    // single mode is reset, so the next add starts fresh.
                    if (data.size() == 0) {
                        View v = chooserDialog.findViewById(R.id.select_video);
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        singleMode = false;
                    }
                }
            });
        }
        // Also set on the add slot; the preview opens every item as a file URI, starting at this
        // position, with show set to true.
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageListInfo listInfo = new ImageListInfo();
                listInfo.setId(position);
                listInfo.setShow(true);
                List<String> pathList = new ArrayList<>();
                for (PhotoInfo photoInfo : data) {
                    pathList.add("file://" + photoInfo.getPath());
                }
                listInfo.setImageList(pathList);
                ImageUtils2.showImageList(context, listInfo);
            }
        });
        // The multi badge and the sticker layer pass their clicks straight to the host's
        // listeners, the sticker one with the row position.
        rlMulti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                multiListener.onComplete();
            }
        });
        rlSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stickerListener.onItemChildClick(view, position);
            }
        });
    }

    /**
     * Gets the tile position when its delete icon is tapped; it must be set before any tile can be
     * deleted.
     */
    public void setDeleteListener(PageSelectListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setMultiListener(CompleteListener multiListener) {
        this.multiListener = multiListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setStickerListener(ItemChildClickListener stickerListener) {
        this.stickerListener = stickerListener;
    }

    /**
     * Receives the path of the jpg saved while useGlide is on.
     */
    public void setSavedListener(StringResultListener savedListener) {
        this.savedListener = savedListener;
    }

    /**
     * Turns on the one-time save of the next video thumbnail.
     */
    public void setUseGlide(boolean useGlide) {
        this.useGlide = useGlide;
    }
}
