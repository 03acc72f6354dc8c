/*
 * Runs a full-screen recording overlay: an image countdown from 4 to 0, then a 45 second timer
 * with a live volume meter. show resets the views and starts a one-second handler loop that swaps
 * the countdown image. When the loop runs out it reveals the meter, starts SoundWaveService and
 * subscribes to VoiceInfo events on RxBus to feed volumes to the meter. dismiss tears down the
 * service, pending callbacks, counter and subscription, and is reached from the menu key, the
 * window's dismiss listener and the end of the 45 second timer.
 */
package com.android.soulsense.custom;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.soulsense.R;
import com.android.soulsense.custom.countdown.CountdownView;
import com.android.soulsense.modle.VoiceInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.service.SoundWaveService;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class RapperPopup implements View.OnClickListener{


    private PopupWindow popup;
    private Context context;
    private VolumeRealView volumeView;
    private CountdownView countdownView;
    private Intent serviceIntent;
    private Subscription subscription;
    private ImageView countdownImage;
    private FrameLayout container;
    private ImageView onAirIcon;

    /**
     * Steps left in the pre-roll countdown; it starts at 4 and is set back to 4 when recording
     * begins and in dismiss.
     */
    private int remaining = 4;
    /**
     * Bound to the thread that creates the popup; it runs the one-second countdown steps.
     */
    private Handler handler = new Handler(){

    };
    /**
     * Zoom and fade animation replayed on the countdown image at each step.
     */
    private AnimationSet animSet;

    public RapperPopup(Context context) {
        this.context = context;

        initView();
    }

    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.layout_rapper_pop, null);
        countdownImage = (ImageView) convertView.findViewById(R.id.anim_countdown);
        onAirIcon = (ImageView) convertView.findViewById(R.id.iv_on_air);
        container = (FrameLayout) convertView.findViewById(R.id.fl_vv);

        animSet = new AnimationSet(true);
        // Grows from 1x to 10x around the image centre while alpha falls from 1 to 0, so each
        // number swells and fades out.
        ScaleAnimation scale = new ScaleAnimation(1,10,1,10,
                Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        AlphaAnimation alpha = new AlphaAnimation(1,0);
        animSet.addAnimation(alpha);
        animSet.addAnimation(scale);

        popup = new PopupWindow(convertView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        // Not focusable, and touches outside do not close it.
        popup.setOutsideTouchable(false);
        popup.setFocusable(false);
        // 设置弹出窗体的背景
        popup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popup.setAnimationStyle(R.style.anim_menu_bottombar);
        popup.getContentView().setFocusableInTouchMode(true);
        popup.getContentView().setFocusable(true);
        convertView.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (popup != null && popup.isShowing()) {
                        dismiss();
                    }


                    return true;
                }

                return false;
            }
        });
        // Every close of the window goes through dismiss for teardown; by then isShowing is false,
        // so dismiss does not close the window a second time.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismiss();
            }
        });
        // Always null here, since initView runs once from the constructor; the intent carries the
        // extra "from" set to 1.
        if( serviceIntent == null){
            serviceIntent = new Intent(context, SoundWaveService.class);

            serviceIntent.putExtra("from",1);
        }

        countdownView = (CountdownView) convertView.findViewById(R.id.countdown);


        volumeView = (VolumeRealView) convertView.findViewById(R.id.vv);

        volumeView.fillNoiseForWidth(true);
        // When the 45 second timer finishes, the whole overlay is torn down.
        countdownView.setOnCountdownEndListener(new CountdownView.CountdownEndListener() {
            @Override
            public void onCountdownEnd(CountdownView cv) {

                dismiss();

            }
        });

    }

    public void show(View parent) {
        // Puts every view back in its pre-roll state: image 4 visible, while the meter, timer and
        // on-air icon are hidden.
        countdownImage.setVisibility(View.VISIBLE);
        countdownImage.setImageResource(R.mipmap.ic_count_down_4);
        container.setVisibility(View.INVISIBLE);
        countdownView.setVisibility(View.INVISIBLE);
        onAirIcon.setVisibility(View.INVISIBLE);
        animSet.setDuration(1000);
        countdownImage.startAnimation(animSet);
        if (popup != null) {
            popup.showAtLocation(parent,
                    Gravity.BOTTOM, 0, 0);

        }
        // Trace: after 1 s remaining drops from 4 to 3 and image 3 shows; at 2, 3 and 4 s images
        // 2, 1 and 0 show; at 5 s remaining reaches -1 and recording begins.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                remaining--;
                if( remaining < 0){
                    // Reset here so a later show counts down from 4 again.
                    remaining = 4;
                    countdownImage.setVisibility(View.INVISIBLE);
                    container.setVisibility(View.VISIBLE);
                    countdownView.setVisibility(View.VISIBLE);
                    onAirIcon.setVisibility(View.VISIBLE);
                    // 45000 ms is the recording window; its end calls dismiss through the listener
                    // set in initView.
                    countdownView.start(45000);
                    volumeView.resetWithNoise();

                    // startService on a service that is already running only delivers another
                    // start to it.
                    context.startService(serviceIntent);
                    // Subscribes only when no subscription is held; dismiss unsubscribes and
                    // clears it.
                    if(subscription == null){
                        subscription = RxBus.getInstance().observe(VoiceInfo.class).subscribe(new Action1<VoiceInfo>() {
                            @Override
                            public void call(VoiceInfo voiceInfo) {
                                onVoiceInfo(voiceInfo);
                            }

                            public void onVoiceInfo(VoiceInfo voiceInfo) {
                                // Each volume published on the bus is drawn by the meter.
                                volumeView.setRealVolume(voiceInfo.getVolume());

                            }
                        });

                    }
                    // Looks for the service by its fully qualified class name.
                    if (!isServiceRunning(context, "com.android.soulsense.service.SoundWaveService")) {
                        context.startService(serviceIntent);
                    }

                    handler.removeCallbacksAndMessages(this);
                }else{
                    switch (remaining){
                        case 3:
                            countdownImage.setImageResource(R.mipmap.ic_count_down_3);

                            break;
                        case 2:
                            countdownImage.setImageResource(R.mipmap.ic_count_down_2);

                            break;
                        case 1:
                            countdownImage.setImageResource(R.mipmap.ic_count_down_1);

                            break;
                        case 0:
                            countdownImage.setImageResource(R.mipmap.ic_count_down_0);

                    }
                    // Replays the same animation for the new digit.
                    animSet.setDuration(1000);
                    countdownImage.startAnimation(animSet);
                    // Only this branch posts the step again; the recording branch does not, which
                    // ends the loop.
                    handler.postDelayed(this,1000);
                }


            }
        },1000);

    }

    /**
     * False before the window exists or after it has been closed.
     */
    public boolean isShowing(){
        return popup != null && popup.isShowing();
    }

    @Override
    public void onClick(View v) {
        // Stops the service and closes the window 200 ms after a click, if it is showing; the
        // close then reaches dismiss through the dismiss listener.
        if (popup != null && popup.isShowing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    context.stopService(serviceIntent);
                    popup.dismiss();
                }
            }, 200);
        }
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();


        }
        // Runs even when the window is already closed, as it is when called from the dismiss
        // listener.
        context.stopService(serviceIntent);
        animSet.reset();
        // A null token clears every pending countdown step, so closing mid-countdown never starts
        // recording.
        handler.removeCallbacksAndMessages(null);
        remaining = 4;
        // An active subscription is unsubscribed and cleared, so the next recording stage creates
        // a new one.
        if(subscription != null){
            if(!subscription.isUnsubscribed()){
                subscription.unsubscribe();
                subscription =  null;
            }

        }

    }

    /**
     * Scans at most 30 running services reported by ActivityManager for an exact class name match;
     * an empty list gives false.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
        if (serviceList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

}
