/*
 * Renders each chat row, a LetterInfo wrapping an IM TIMMessage, in a two-sided layout: the
 * viewer's own messages go on the right and the other party's on the left, each with an avatar, a
 * badge, a content bubble and send-status indicators. bindItem first picks the side and badge,
 * then builds the bubble from the message's first element: text (plain bubble, a "yo" image, or a
 * tip line in tv_notify), face (a coloured yo image) or image (a local thumbnail while sending, a
 * downloaded thumbnail once sent). Thumbnail downloads finish asynchronously, so rl_root is tagged
 * with the bound message and callbacks stop if the row has since been rebound. The host supplies
 * the other party's avatar, vip and shield through setters, plus listeners for resend and
 * image-loaded events.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.abs.MessageListener;
import com.android.soulsense.activity.HomePageActivity;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.helpers.FileUtil;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.custom.RoundImageView;
import com.android.soulsense.modle.LetterInfo;
import com.android.soulsense.modle.PictureData;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.BitmapUtil;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ViewUtils;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMFaceElem;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMImageType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * des:  聊天适配器
 */
public class YoChatAdapter extends BaseAdapter<LetterInfo> {

    /**
     * Receives the message and its bound position when a resend dialog is dismissed; while null,
     * dismissing does nothing further.
     */
    private MessageListener sendListener;

    /**
     * One dialog reference shared by every row; each tap on a failed message replaces it with a
     * newly built dialog.
     */
    private DeleteDialog retryDialog;

    /**
     * Avatar source for left-side rows; while empty or null, each row's own LetterInfo head
     * picture is used instead.
     */
    private String otherHeadPic;

    /**
     * Badge inputs for left-side rows, set together by setOtherVipAndShield; both stay 0 until
     * then, which leaves the left badge hidden.
     */
    private int otherShield, otherVip;
    /**
     * Called after a downloaded thumbnail has been added to a row; not called for cached
     * thumbnails or failed downloads.
     */
    private ImageLoadListener loadListener;
    /**
     * Kept for creating content views and converting dp to px, including inside click and download
     * callbacks that run after bindItem returns.
     */
    private Context context;

    /**
     * The same context is passed to the base adapter and kept here for view creation.
     */
    public YoChatAdapter(Context context, List<LetterInfo> list) {
        super(context, list);
        this.context = context;
    }


    /**
     * Replacing the listener also affects dialogs already built, since their dismiss callbacks
     * read the field when they fire.
     */
    public void setSendListener(MessageListener listener) {
        this.sendListener = listener;
    }

    @Override
    public int getLayoutId() {
        // One layout holds both sides; bindItem shows one side and hides the other per row.
        return R.layout.item_chat_yo;
    }

    @Override
    public void bindItem(BaseViewHolder holder, final int position, final LetterInfo letter) {
        final TextView tv_time = (TextView) holder.getView(R.id.tv_time);
        final RelativeLayout rl_root = (RelativeLayout) holder.getView(R.id.rl_root);
        final RelativeLayout rl_left = (RelativeLayout) holder.getView(R.id.rl_left);
        final RelativeLayout rl_right = (RelativeLayout) holder.getView(R.id.rl_right);
        final RelativeLayout rl_left_message = (RelativeLayout) holder.getView(R.id.rl_left_message);
        final RelativeLayout rl_right_message = (RelativeLayout) holder.getView(R.id.rl_right_message);
        final ImageView iv_left = (ImageView) holder.getView(R.id.iv_left);
        final ImageView iv_right = (ImageView) holder.getView(R.id.iv_right);
        final TextView tv_notify = (TextView) holder.getView(R.id.tv_notify);
        ProgressBar pb_sending = (ProgressBar) holder.getView(R.id.pb_sending);
        ImageView iv_send_failed = (ImageView) holder.getView(R.id.iv_send_failed);
        ImageView iv_vip = (ImageView) holder.getView(R.id.iv_vip);
        ImageView iv_vip_right = (ImageView) holder.getView(R.id.iv_vip_right);
        final TIMMessage message = letter.getMessage();
        // A revoked message reuses the time line to show the sender's nickname plus a recall
        // notice; for every other row that line is hidden.
        if (isRevoked(message)) {
            tv_time.setText(letter.getNickName() + "撤回了一条消息");
            tv_time.setVisibility(View.VISIBLE);
        }else {
            tv_time.setVisibility(View.GONE);
        }
        // Own messages: the left column becomes INVISIBLE rather than GONE, so it keeps its space
        // in the RelativeLayout while the right column shows.
        if (letter.isSelf()) {
            rl_left.setVisibility(View.INVISIBLE);
            rl_right.setVisibility(View.VISIBLE);
            GlideUtils.loadRoundedImage(context, letter.getHeadPic(), iv_right, R.mipmap.ic_default_circle_head);
            iv_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.startActivityWithSerializable(context, HomePageActivity.class,"uid",letter.getUserId() );
                }
            });
            // The left badge is hidden here because a recycled row may have shown it for the other
            // party.
            iv_vip.setVisibility(View.INVISIBLE);

            int shield = letter.getShield();

            // Badge by shield level: 1 copper, 2 silver, 3 gold; with vip 1, levels 1 and 2 show
            // the vip icon and level 3 shows ic_shield_gold_s. Example: shield 2, vip 0 gives
            // silver; shield 0, vip 1 gives the vip icon; shield 0, vip 0 hides the badge.
            if (1==shield){
                iv_vip_right.setVisibility(View.VISIBLE);
                if (1==letter.getVip()){
                    iv_vip_right.setBackgroundResource(R.mipmap.ic_vip);
                }else {
                    iv_vip_right.setBackgroundResource(R.mipmap.ic_shield_copper);
                }
            } else if (2==shield){
                iv_vip_right.setVisibility(View.VISIBLE);
                if (1==letter.getVip()){
                    iv_vip_right.setBackgroundResource(R.mipmap.ic_vip);
                }else {
                    iv_vip_right.setBackgroundResource(R.mipmap.ic_shield_silver);
                }
            } else if (3==shield){
                iv_vip_right.setVisibility(View.VISIBLE);
                if (1==letter.getVip()){
                    iv_vip_right.setBackgroundResource(R.mipmap.ic_shield_gold_s);
                }else {
                    iv_vip_right.setBackgroundResource(R.mipmap.ic_shield_gold);
                }
            } else {
                if (1==letter.getVip()){
                    iv_vip_right.setVisibility(View.VISIBLE);
                    iv_vip_right.setBackgroundResource(R.mipmap.ic_vip);
                }else {
                    iv_vip_right.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            rl_left.setVisibility(View.VISIBLE);
            rl_right.setVisibility(View.INVISIBLE);

            // The avatar set through setOtherHeadPic takes priority over the per-row picture, so
            // all left rows can share one image.
            if (TextUtils.isEmpty(otherHeadPic)){
                GlideUtils.loadRoundedImage(context, letter.getHeadPic(), iv_left, R.mipmap.ic_default_circle_head);
            }else {
                GlideUtils.loadRoundedImage(context, otherHeadPic, iv_left, R.mipmap.ic_default_circle_head);
            }
            iv_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.startActivityWithSerializable(context, HomePageActivity.class,"uid",letter.getUserId() );
                }
            });
            iv_vip_right.setVisibility(View.INVISIBLE);

            int shield = letter.getShield();
            // The level used for left rows is otherShield from setOtherVipAndShield, not the value
            // stored on the letter.
            shield = otherShield;

            Log.e("YoChatAdapter","mOtherShield "+  otherShield  +" mOtherVip " + otherVip);

            // In every shield branch the letter's vip sets a badge first, then otherVip sets it
            // again, so otherVip decides the result. Example: shield 1, letter vip 1, otherVip 0
            // ends on copper; shield 3, otherVip 1 ends on ic_shield_gold_s.
            if (1==shield){
                iv_vip.setVisibility(View.VISIBLE);
                if (1==letter.getVip()){
                    iv_vip.setBackgroundResource(R.mipmap.ic_vip);
                }else {
                    iv_vip.setBackgroundResource(R.mipmap.ic_shield_copper);
                }
                if (1 == otherVip) {
                    iv_vip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    iv_vip.setBackgroundResource(R.mipmap.ic_shield_copper);
                }

            } else if (2==shield){
                iv_vip.setVisibility(View.VISIBLE);
                if (1==letter.getVip()){
                    iv_vip.setBackgroundResource(R.mipmap.ic_vip);
                }else {
                    iv_vip.setBackgroundResource(R.mipmap.ic_shield_silver);
                }

                if (1 == otherVip) {
                    iv_vip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    iv_vip.setBackgroundResource(R.mipmap.ic_shield_silver);
                }
            } else if (3==shield){
                iv_vip.setVisibility(View.VISIBLE);
                if (1==letter.getVip()){
                    iv_vip.setBackgroundResource(R.mipmap.ic_shield_gold_s);
                }else {
                    iv_vip.setBackgroundResource(R.mipmap.ic_shield_gold);
                }
                if (1 == otherVip) {
                    iv_vip.setBackgroundResource(R.mipmap.ic_shield_gold_s);
                } else {
                    iv_vip.setBackgroundResource(R.mipmap.ic_shield_gold);
                }
            } else {

                // Here visibility is also set twice, so only otherVip decides whether the badge
                // shows: otherVip 1 shows the vip icon, anything else hides it.
                if (1==letter.getVip()){
                    iv_vip.setVisibility(View.VISIBLE);
                    iv_vip.setBackgroundResource(R.mipmap.ic_vip);
                }else {
                    iv_vip.setVisibility(View.INVISIBLE);
                }
                if (1 == otherVip) {
                    iv_vip.setVisibility(View.VISIBLE);
                    iv_vip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    iv_vip.setVisibility(View.INVISIBLE);
                }
            }



        }

        // With no message there is no element to render, so both status indicators are hidden and
        // binding stops here.
        if (message==null){
            iv_send_failed.setVisibility(View.GONE);
            pb_sending.setVisibility(View.GONE);
            return;
        }

        // Only the first element is rendered. The tag records which message this row holds now,
        // for the download callbacks below to compare against.
        TIMElem elem = message.getElement(0);
        rl_root.setTag(R.id.rl_root, message);
        // Handlers from an earlier binding (picture viewer or resend) must not survive on a
        // recycled row; the image and failure branches add them back when needed.
        rl_right_message.setOnClickListener(null);
        rl_left_message.setOnClickListener(null);
        if (elem.getType() == TIMElemType.Text) {
            String txt = letter.getLastMessage();
            // Bubble content is built as child views on every bind, so old children are removed
            // first or they would pile up.
            rl_right_message.removeAllViews();
            rl_left_message.removeAllViews();
            // A text of "Yo!" or "yo", in any letter case, is drawn as the yo image with no bubble
            // background.
            if ("Yo!".equalsIgnoreCase(txt) || "yo".equalsIgnoreCase(txt)) {
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.mipmap.ic_chat_content_yo);
                if (letter.isSelf()) {
                    rl_right_message.addView(imageView);
                    rl_right_message.setBackground(null);
                } else {
                    rl_left_message.addView(imageView);
                    rl_left_message.setBackground(null);
                }
                tv_notify.setVisibility(View.GONE);
            } else if ("PrivateLetter_ReportTip:Msg".equals(txt)) {//被举报提示
                if (letter.isSelf()) {
                    tv_notify.setVisibility(View.GONE);
                } else {
                    tv_notify.setVisibility(View.VISIBLE);
                    tv_notify.setText(R.string.report_harass);

                }
            } else if ("PrivateLetter_MeBannedWordsTip:Msg".equals(txt)) {//自己打开屏蔽
                if (letter.isSelf()) {
                    tv_notify.setVisibility(View.VISIBLE);
                    tv_notify.setText(R.string.block_prompt);
                } else {
                    tv_notify.setVisibility(View.GONE);
                }
            } else if ("PrivateLetter_EachOtherBlackMeTip:Msg".equals(txt)) {
                if (letter.isSelf()) {
                    tv_notify.setVisibility(View.VISIBLE);
                    tv_notify.setText(R.string.eachother_black_me);
                } else {
                    tv_notify.setVisibility(View.GONE);
                }
            } else if ("PrivateLetter_MeBlackEachOtherTip:Msg".equals(txt)) {
                if (letter.isSelf()) {
                    tv_notify.setVisibility(View.VISIBLE);
                    tv_notify.setText(R.string.me_black_eachother);
                } else {
                    tv_notify.setVisibility(View.GONE);
                }
            } else if ("PrivateLetter_MeYoEachotherTip:Msg".equals(txt) || "PrivateLetter_AllNoneYoTip:Msg".equals(txt) || "PrivateLetter_EachotherYoMeTip:Msg".equals(txt)) {//打招呼提示
                if (letter.isSelf()) {
                    tv_notify.setVisibility(View.VISIBLE);
                    tv_notify.setText(R.string.eachother_yo);
                } else {
                    tv_notify.setVisibility(View.GONE);
                }
            } else if ("PrivateLetter_ClientVersionTooLowTip:Msg".equals(txt)) {//对方版本过低
                if (letter.isSelf()) {
                    tv_notify.setVisibility(View.VISIBLE);
                    tv_notify.setText(R.string.eachother_low_version);
                } else {
                    tv_notify.setVisibility(View.GONE);
                }
            }else {
                tv_notify.setVisibility(View.GONE);
                TextView textView = new TextView(context);
                textView.setText(txt);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTextColor(context.getResources().getColor(letter.isSelf() ? R.color.color_ffffff : R.color.color_181818));
                if (letter.isSelf()) {
                    rl_right_message.addView(textView);
                    rl_right_message.setBackgroundResource(R.mipmap.ic_right_pop);
                } else {
                    rl_left_message.addView(textView);
                    rl_left_message.setBackgroundResource(R.mipmap.ic_left_pop);
                }
            }
        } else if (elem.getType() == TIMElemType.Face) {
            // Only face index 0 is handled: it shows the default yo image, swapped for the blue,
            // green or gold version when the letter's last message names that colour, and any
            // other value keeps the default.
            TIMFaceElem faceElem = (TIMFaceElem) elem;
            if (faceElem.getIndex() == 0) {
                rl_right_message.removeAllViews();
                rl_left_message.removeAllViews();
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.mipmap.ic_chat_content_yo);
                String msg = letter.getLastMessage();
                if("PrivateLetter_Yo_Blue".equals(msg)){
                    imageView.setImageResource(R.mipmap.ic_chat_content_yo_blue);
                }else if("PrivateLetter_Yo_Green".equals(msg)){
                    imageView.setImageResource(R.mipmap.ic_chat_content_yo_green);
                }else if("PrivateLetter_Yo_Gold".equals(msg)){
                    imageView.setImageResource(R.mipmap.ic_chat_content_yo_gold);
                }

                if (letter.isSelf()) {
                    rl_right_message.addView(imageView);
                    rl_right_message.setBackground(null);
                } else {
                    rl_left_message.addView(imageView);
                    rl_left_message.setBackground(null);
                }
            }
            tv_notify.setVisibility(View.GONE);
        } else if (elem.getType() == TIMElemType.Image) {
            tv_notify.setVisibility(View.GONE);
            final TIMImageElem imageElem = (TIMImageElem) elem;
            // While sending or after a failed send, the image exists only on this device, so the
            // bubble shows a thumbnail decoded from the element's local path.
            switch (message.status()) {
                case Sending:
                case SendFail:
                    rl_right_message.removeAllViews();
                    rl_left_message.removeAllViews();
                    RoundImageView imageView = new RoundImageView(context);
                    Bitmap bitmap = decodeThumbnail(imageElem.getPath());
                    imageView.setImageBitmap(bitmap);

                    if (letter.isSelf()) {
                        rl_right_message.addView(imageView);
                        rl_right_message.setBackground(null);
                    } else {
                        rl_left_message.addView(imageView);
                        rl_left_message.setBackground(null);
                    }
                    Log.e("YoChatAdapter","Sending");
                    break;
                // Once sent, the element's image list is walked: the Thumb entry fills the bubble
                // and the Original entry makes the bubble open the picture viewer.
                case SendSucc:
                    rl_right_message.removeAllViews();
                    rl_left_message.removeAllViews();
                    for (final TIMImage image : imageElem.getImageList()) {
                        if (image.getType() == TIMImageType.Thumb){
                            final String uuid = image.getUuid();
                            // A thumbnail already stored under its uuid is shown at once;
                            // otherwise it is downloaded to FileUtil.resolvePath(uuid) and added
                            // in the callback.
                            if (FileUtil.exists(uuid)){
                                if (letter.isSelf()) {
                                    addThumbFromFile(context, rl_right_message, uuid);
                                } else {
                                    addThumbFromFile(context, rl_left_message, uuid);
                                }
                            } else {
                                image.getImage(FileUtil.resolvePath(uuid), new TIMCallBack() {
                                    @Override
                                    public void onError(int code, String errmsg) {
                                        Log.e("YoChatAdapter", "getImage failed. code: " + code + " errmsg: " + errmsg);
                                        // The row may have been recycled for another message while
                                        // the download ran; the tag check keeps the error icon out
                                        // of the wrong row.
                                        if (rl_root.getTag(R.id.rl_root) != message) {
                                            return;
                                        }
                                        if (letter.isSelf()) {
                                            addErrorIcon(context, rl_right_message);
                                        } else {
                                            addErrorIcon(context, rl_left_message);
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // Same check on success, so a late download never adds its
                                        // thumbnail to a row now showing a different message.
                                        if (rl_root.getTag(R.id.rl_root) != message) {
                                            return;
                                        }
                                        if (letter.isSelf()) {
                                            addThumbFromFile(context, rl_right_message, uuid);
                                        } else {
                                            addThumbFromFile(context, rl_left_message, uuid);
                                        }
                                        // Only a finished download notifies the listener; cached
                                        // thumbnails were added during bind and need no notice.
                                        if (loadListener!=null){
                                            loadListener.onImageLoaded();
                                        }
                                    }
                                });
                            }
                        }
                        final TIMImage saveImage = image;
                        // Tapping the bubble opens the picture viewer with one PictureData: the
                        // bubble's screen position, its 3x3 view matrix values and its size, with
                        // url and originalUrl both taken from the Original image's URL. The loop
                        // variable is final, so each listener keeps its own image.
                        if (image.getType()==TIMImageType.Original){
                            String uuid = saveImage.getUuid();
                            if (letter.isSelf()){
                                rl_right_message.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ArrayList<PictureData> pictures = new ArrayList<>();
                                        PictureData data = new PictureData();
                                        data.location = new int[2];
                                        rl_right_message.getLocationOnScreen(data.location);
                                        data.matrixValue = new float[9];
                                        rl_right_message.getMatrix().getValues(data.matrixValue);
                                        data.size = new int[]{rl_right_message.getWidth(), rl_right_message.getHeight()};
                                        data.url = image.getUrl();
                                        data.originalUrl = image.getUrl();
                                        data.imageSize = new int[]{rl_right_message.getWidth(), rl_right_message.getHeight()};
                                        pictures.add(data);
                                        ActivityLauncher.startPictureActivity(context, pictures, 0, null);
                                    }
                                });

                            }else {
                                rl_left_message.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ArrayList<PictureData> pictures = new ArrayList<>();
                                        PictureData data = new PictureData();
                                        data.location = new int[2];
                                        rl_left_message.getLocationOnScreen(data.location);
                                        data.matrixValue = new float[9];
                                        rl_left_message.getMatrix().getValues(data.matrixValue);
                                        data.size = new int[]{rl_left_message.getWidth(), rl_left_message.getHeight()};
                                        data.url = image.getUrl();
                                        data.originalUrl = image.getUrl();
                                        data.imageSize = new int[]{rl_left_message.getWidth(), rl_left_message.getHeight()};
                                        pictures.add(data);
                                        ActivityLauncher.startPictureActivity(context, pictures, 0, null);
                                    }
                                });
                            }
                        }
                    }

                    break;
            }
        }

        if (message==null){
            iv_send_failed.setVisibility(View.GONE);
            pb_sending.setVisibility(View.GONE);
            return;
        }

        // Rows whose first element is one of the tip texts keep only tv_notify: bubbles, avatars,
        // badges and status indicators are all set GONE.
        String msg = letter.getLastMessage();
        if (elem.getType() == TIMElemType.Text&&("PrivateLetter_ReportTip:Msg".equals(msg) || "PrivateLetter_MeBannedWordsTip:Msg".equals(msg)
                || "PrivateLetter_EachOtherBlackMeTip:Msg".equals(msg) || "PrivateLetter_MeBlackEachOtherTip:Msg".equals(msg)
                ||"PrivateLetter_MeYoEachotherTip:Msg".equals(msg) || "PrivateLetter_AllNoneYoTip:Msg".equals(msg)
                ||"PrivateLetter_ClientVersionTooLowTip:Msg".equals(msg) || "PrivateLetter_EachotherYoMeTip:Msg".equals(msg))){
            rl_right_message.setVisibility(View.GONE);
            rl_left_message.setVisibility(View.GONE);
            iv_send_failed.setVisibility(View.GONE);
            pb_sending.setVisibility(View.GONE);
            iv_right.setVisibility(View.GONE);
            iv_left.setVisibility(View.GONE);
            iv_vip.setVisibility(View.GONE);
            iv_vip_right.setVisibility(View.GONE);
        }else {
            // A recycled tip row may have hidden these views, so they are made visible again. Only
            // the bubble on the sender's side is shown, since the opposite column is already
            // hidden.
            iv_right.setVisibility(View.VISIBLE);
            iv_left.setVisibility(View.VISIBLE);
            if (letter.isSelf()) {
                rl_right_message.setVisibility(View.VISIBLE);
            } else {
                rl_left_message.setVisibility(View.VISIBLE);
            }
            // Send status drives the indicators: a spinner while sending, a tappable failure icon
            // after a failure, and neither once sent.
            switch (message.status()) {
                case Sending: //消息发送中
                    iv_send_failed.setVisibility(View.GONE);
                    pb_sending.setVisibility(View.VISIBLE);
                    break;
                case SendFail: //消息发送失败
                    iv_send_failed.setVisibility(View.VISIBLE);
                    pb_sending.setVisibility(View.GONE);
                    // A new retry dialog is created on each click for the tapped row. Its dismiss
                    // callback hands the message and position to sendListener.
                    iv_send_failed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retryDialog = null;
                            if (retryDialog==null){
                                retryDialog = new DeleteDialog(context, new DeleteDialog.DismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        if (sendListener!=null){
                                            sendListener.onMessageReceived(message, position);
                                        }
                                    }
                                });
                                // The dialog gets the resend prompt plus cancel and resend labels;
                                // sendListener is called from its dismiss callback.
                                retryDialog.setTexts(R.string.are_you_send_it_again,R.string.cancle,R.string.send_it_again);
                            }else {
                                retryDialog.showDialog();
                            }

                        }
                    });
                    // The failed bubble on the sender's side gets the same resend dialog, so
                    // tapping either the failure icon or the bubble offers a resend.
                    if (letter.isSelf()){
                        rl_right_message.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retryDialog = null;
                                if (retryDialog==null){
                                    retryDialog = new DeleteDialog(context, new DeleteDialog.DismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            if (sendListener!=null){
                                                sendListener.onMessageReceived(message, position);
                                            }
                                        }
                                    });
                                    retryDialog.setTexts(R.string.are_you_send_it_again,R.string.cancle,R.string.send_it_again);
                                }else {
                                    retryDialog.showDialog();
                                }
                            }
                        });
                    }else {
                        rl_left_message.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retryDialog = null;
                                if (retryDialog==null){
                                    retryDialog = new DeleteDialog(context, new DeleteDialog.DismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            if (sendListener!=null){
                                                sendListener.onMessageReceived(message, position);
                                            }
                                        }
                                    });
                                    retryDialog.setTexts(R.string.are_you_send_it_again,R.string.cancle,R.string.send_it_again);
                                }else {
                                    retryDialog.showDialog();
                                }
                            }
                        });
                    }
                    break;
                case SendSucc: //消息发送成功
                    // A sent message shows neither indicator; the click listeners were already
                    // cleared near the top of bindItem.
                    iv_send_failed.setVisibility(View.GONE);
                    pb_sending.setVisibility(View.GONE);
                    break;
            }
        }
    }

	/**
	 * Null-safe: a row without a message counts as not revoked.
	 */
	boolean isRevoked(TIMMessage message) {
		if (message != null && message.status() == TIMMessageStatus.HasRevoked) {
			return true;
		}
		return false;
	}
    /**
     * Decodes the cached thumbnail at FileUtil.resolvePath(uuid), passes it to
     * BitmapUtil.scaleBitmap with 128dp as both target dimensions, appends it as a rounded view,
     * and drops the bubble background so the image stands alone.
     */
    private void addThumbFromFile(Context context, ViewGroup parent, String uuid) {
        Bitmap bitmap = BitmapFactory.decodeFile(FileUtil.resolvePath(uuid));
        RoundImageView imageView = new RoundImageView(context);
        imageView.setImageBitmap(BitmapUtil.scaleBitmap(bitmap, ViewUtils.dp2px(this.context,128), ViewUtils.dp2px(this.context,128)));
        parent.addView(imageView);
        parent.setBackground(null);
    }

    /**
     * Shown in place of a thumbnail when its download fails; like the other image views it clears
     * the bubble background.
     */
    private void addErrorIcon(Context context, ViewGroup parent) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.mipmap.ic_chat_error);
        parent.addView(imageView);
        parent.setBackground(null);
    }

    /**
     * Two-pass decode: the first pass reads only the bounds, the second decodes with a
     * power-of-two sample size, then a matrix scales the longer side to 128dp and applies EXIF
     * rotation. Any exception returns null.
     */
    private Bitmap decodeThumbnail(String path) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            // The 128dp limit in pixels, used both for the target thumbnail box and for the final
            // matrix scale.
            int maxSize = ViewUtils.dp2px(this.context,128);
            int thumbWidth;
            int thumbHeight;

            int width = opts.outWidth;
            int height = opts.outHeight;

            // The longer side gets 128dp and the shorter keeps the aspect ratio. Example with
            // 128dp = 384px: a 4000x3000 image gives thumbWidth 384 and thumbHeight 384*3000/4000
            // = 288.
            if (width > height) {
                thumbWidth = ViewUtils.dp2px(this.context,128);
                thumbHeight = thumbWidth * height / width;
            } else {
                thumbHeight = ViewUtils.dp2px(this.context,128);
                thumbWidth = width * thumbHeight / height;
            }


            int scale = 1;
            if (height > thumbHeight || width > thumbWidth) {
                int heightRatio = height / 2;
                int widthRatio = width / 2;

                // Doubles the sample size while half of both dimensions, divided by it, still
                // exceeds the box. Example: 4000x3000 against 384x288 goes 1, 2, 4, 8 and stops at
                // 8, because 1500/8 = 187 is not above 288, so the decode gives 500x375.
                while ((heightRatio / scale) > thumbHeight && (widthRatio / scale) > thumbWidth) {
                    scale *= 2;
                }
            }

            opts.inSampleSize = scale;
            opts.inJustDecodeBounds = false;
            // The sampled bitmap is scaled by maxSize over the original size, times the sample
            // size; the smaller factor is used so the longer side ends at maxSize. Example:
            // 384/4000*8 = 0.768 and 384/3000*8 = 1.024, so 0.768 turns 500x375 into 384x288.
            float scaleWidth = (float) ((maxSize * 1.0 / width) * scale);
            float scaleHeight = (float) ((maxSize * 1.0 / height) * scale);

            Matrix matrix = new Matrix();
            if (scaleWidth>=scaleHeight){
                matrix.postScale(scaleHeight, scaleHeight);
            }else {
                matrix.postScale(scaleWidth, scaleWidth);
            }

            Bitmap originalBitmap = BitmapFactory.decodeFile(path, opts);
            // Only the 90 and 180 degree EXIF values add a rotation, and it is applied after the
            // scale; any other value leaves the image as decoded.
            int rotation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
            }

            // Applies the combined scale and rotation in one filtered copy of the sampled bitmap.
            bitmap = Bitmap.createBitmap(originalBitmap,0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

        } catch (Exception e) {
        }
        return bitmap;
    }


    /**
     * Takes effect for left rows on their next bind; an empty or null value falls back to each
     * row's own picture.
     */
    public void setOtherHeadPic(String headPic) {
        this.otherHeadPic = headPic;
    }

    /**
     * Stores both values for left-row badges; already bound rows change only when they are bound
     * again.
     */
    public void setOtherVipAndShield(int vip, int shield) {
        this.otherVip = vip;
        this.otherShield = shield;
    }

    /**
     * Implemented by the host to be told when a downloaded thumbnail has been added to a row.
     */
    public interface ImageLoadListener{
        void onImageLoaded();
    }

    /**
     * A null listener is allowed; the download callback checks before calling it.
     */
    public void setLoadListener(ImageLoadListener loadListener) {
        this.loadListener = loadListener;
    }
}
