/*
 * addGift turns each gift into a key, then either merges it into a matching bar (shown or queued)
 * or creates a new item that is shown, replaces the oldest bar, or waits in the queue. Showing a
 * bar builds its row, slides it in and posts a hide task on the main-looper handler. Hiding plays
 * the optional exit animation and then removes the bar, and every removal that frees a slot
 * promotes the head of the queue. The showing list, the queue and each item's pending hide task
 * are the state these steps share; detaching drops all pending hide tasks.
 */
package com.android.soulsense.custom.giftlayout;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A vertical list of "user sends gift xN" bars. At most maxShowCount bars show at once, each for
 * showDuration ms; further gifts wait in a queue. A gift whose key equals a shown bar's key adds
 * to that bar's count.
 */
public class GiftAnimLayout extends LinearLayout {

    /**
     * Builds the key that decides which gifts are merged into one bar.
     */
    public interface KeyGenerationRule {
        /**
         * Keys are compared with TextUtils.equals, so two null keys also count as equal.
         */
        String generateKey(GiftIconProvider iconProvider, GiftUserInfo userInfo);
    }

    /**
     * One bar, held either in the queue or in the showing list; view and countView stay null until
     * show builds the bar. hideTask is the item's one pending timer, and hiding is set once its
     * exit animation starts.
     */
    private static class GiftItem {
        String key;
        GiftUserInfo userInfo;
        GiftIconProvider iconProvider;
        int count = 1;
        View view;
        TextView countView;
        Runnable hideTask;
        boolean hiding;
    }

    /**
     * Main-looper handler, so hide tasks always run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in display order: index 0 is the oldest bar, which is the one replaced when every place
     * is taken.
     */
    private final List<GiftItem> showing = new ArrayList<>();
    /**
     * First in, first out: remove promotes queued gifts in arrival order.
     */
    private final LinkedList<GiftItem> queue = new LinkedList<>();

    private int maxShowCount = 3;
    private boolean mustAnimHide = true;
    private boolean allowAcrossAnimBug;
    private boolean thanQueueClearFirstAndNotAddQueue;
    private int acrossDValue;
    private int hidenAnim;
    /**
     * Milliseconds a bar stays after its latest gift.
     */
    private int showDuration = 3000;
    private boolean thanMaxShowClearZero;
    private KeyGenerationRule keyGenerationRule;

    public GiftAnimLayout(Context context) {
        this(context, null);
    }

    public GiftAnimLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Read only when adding or removing, so lowering it does not take away bars that are already
     * shown.
     */
    public void setMaxShowCount(int maxShowCount) {
        this.maxShowCount = maxShowCount;
    }

    public void setMustAnimHide(boolean mustAnimHide) {
        this.mustAnimHide = mustAnimHide;
    }

    public void setAllowAcrossAnimBug(boolean allowAcrossAnimBug) {
        this.allowAcrossAnimBug = allowAcrossAnimBug;
    }

    /**
     * When true, a gift that finds every place taken replaces the oldest bar instead of waiting.
     */
    public void setThanQueueClearFirstAndNotAddQueue(boolean value) {
        this.thanQueueClearFirstAndNotAddQueue = value;
    }

    public void setAcrossDValue(int acrossDValue) {
        this.acrossDValue = acrossDValue;
    }

    /**
     * 0 means no exit animation, so hide removes the bar at once.
     */
    public void setHidenAnim(int animRes) {
        this.hidenAnim = animRes;
    }

    public void setShowDuration(int showDuration) {
        this.showDuration = showDuration;
    }

    /**
     * Kept for the callers; merged bars here always count up.
     */
    public void setThanMaxShowClearZero(boolean value) {
        this.thanMaxShowClearZero = value;
    }

    public void setKeyGenerationRuleHolder(KeyGenerationRule rule) {
        this.keyGenerationRule = rule;
    }

    public void showGift(Context context, GiftUserInfo userInfo, GiftIconProvider iconProvider) {
        addGift(context, userInfo, iconProvider);
    }

    public void addGift(Context context, GiftUserInfo userInfo, GiftIconProvider iconProvider) {
        // The default key is the icon res followed by the user id as a string, e.g. 12 and "ab"
        // give "12ab", so one user's repeated gift of one icon merges.
        String key = keyGenerationRule != null ? keyGenerationRule.generateKey(iconProvider, userInfo)
                : iconProvider.getIconRes() + userInfo.getUserId();
        // Bars already in their exit animation are skipped, so a gift arriving then opens a new
        // bar instead of counting on one about to vanish. A merge restarts the hide timer.
        for (GiftItem item : showing) {
            if (!item.hiding && TextUtils.equals(item.key, key)) {
                item.count++;
                item.countView.setText("x" + item.count);
                scheduleHide(item);
                return;
            }
        }
        // A queued gift only counts up; its text is built from the count when it is shown, so
        // three merges show "x4".
        for (GiftItem item : queue) {
            if (TextUtils.equals(item.key, key)) {
                item.count++;
                return;
            }
        }
        GiftItem item = new GiftItem();
        item.key = key;
        item.userInfo = userInfo;
        item.iconProvider = iconProvider;
        if (showing.size() < maxShowCount) {
            show(item);
        } else if (thanQueueClearFirstAndNotAddQueue) {
            // The oldest bar is evicted at once without an exit animation, and the new gift takes
            // its place.
            remove(showing.get(0));
            show(item);
        } else {
            queue.add(item);
        }
    }

    private void show(GiftItem item) {
        // Each new bar is appended below the others, so the newest bar is the lowest.
        item.view = buildBar(item);
        showing.add(item);
        addView(item.view);
        // Slides in from one bar-width to the left to its place over 300 ms.
        TranslateAnimation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        in.setDuration(300);
        item.view.startAnimation(in);
        scheduleHide(item);
    }

    private void scheduleHide(final GiftItem item) {
        // Cancelling the old task keeps at most one hide per item, so each merge restarts the full
        // duration: with 3000 ms, gifts at 0 and 2000 ms hide the bar at 5000 ms.
        if (item.hideTask != null) {
            handler.removeCallbacks(item.hideTask);
        }
        item.hideTask = new Runnable() {
            @Override
            public void run() {
                hide(item);
            }
        };
        handler.postDelayed(item.hideTask, showDuration);
    }

    private void hide(final GiftItem item) {
        // An animated exit needs both the flag and an animation resource.
        if (mustAnimHide && hidenAnim != 0) {
            Animation out = AnimationUtils.loadAnimation(getContext(), hidenAnim);
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal is posted to a later message rather than done inside the animation
                    // callback.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            remove(item);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Set before the animation starts, so merges ignore this bar from now on.
            item.hiding = true;
            item.view.startAnimation(out);
        } else {
            remove(item);
        }
    }

    private void remove(GiftItem item) {
        // An item already removed, e.g. evicted while its exit animation was running, is left
        // alone, so it is never removed twice and never promotes a second queued gift.
        if (!showing.remove(item)) {
            return;
        }
        // An evicted bar's timer must not fire later.
        if (item.hideTask != null) {
            handler.removeCallbacks(item.hideTask);
        }
        // Stops an exit animation that may still be running on an evicted bar.
        item.view.clearAnimation();
        removeView(item.view);
        // One removal frees at most one slot, so at most one queued gift is promoted.
        if (!queue.isEmpty() && showing.size() < maxShowCount) {
            show(queue.removeFirst());
        }
    }

    /**
     * The bar is a row of avatar, name and gift text, icon and count; the count TextView is kept
     * in the item so merges can update it.
     */
    private View buildBar(GiftItem item) {
        Context context = getContext();
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x66000000);
        // 4 dp, reused as the gap above each bar and before the text.
        int pad = (int) (4 * dp);
        bar.setPadding(pad, pad, pad, pad);
        LayoutParams barParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        barParams.topMargin = pad;
        bar.setLayoutParams(barParams);

        ImageView avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bar.addView(avatar, new LayoutParams((int) (32 * dp), (int) (32 * dp)));
        // With an empty URL the avatar stays a blank 32 dp square.
        if (!TextUtils.isEmpty(item.userInfo.getAvatarUrl())) {
            Glide.with(context).load(item.userInfo.getAvatarUrl()).into(avatar);
        }

        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setText(item.userInfo.getNickname() + "\n" + item.userInfo.getGiftName());
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = pad;
        bar.addView(text, textParams);

        ImageView icon = new ImageView(context);
        // An icon res of 0 leaves an empty 36 dp slot.
        if (item.iconProvider.getIconRes() != 0) {
            icon.setImageResource(item.iconProvider.getIconRes());
        }
        bar.addView(icon, new LayoutParams((int) (36 * dp), (int) (36 * dp)));

        TextView count = new TextView(context);
        count.setTextColor(Color.YELLOW);
        count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        count.setText("x" + item.count);
        bar.addView(count);
        item.countView = count;
        return bar;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops every pending hide task so none runs after detach; bars and queued items remain in
        // the lists.
        handler.removeCallbacksAndMessages(null);
    }
}
