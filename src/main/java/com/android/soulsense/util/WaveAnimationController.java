/*
 * Drives a WaveView's sideways wave motion. The constructor sets the view to a square shape with
 * low amplitude and an empty water level, and prepares an endlessly repeating shift animation that
 * start() runs and stop() ends. setWaterLevel changes the fill while the wave keeps moving.
 */
package com.android.soulsense.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.android.soulsense.custom.WaveView;

import java.util.ArrayList;
import java.util.List;

public class WaveAnimationController {
    private WaveView waveView;
    private AnimatorSet animatorSet;

    public WaveAnimationController(WaveView waveView) {
        this.waveView = waveView;
        setUpAnimation();
    }


    public void start() {
        waveView.setShowWave(true);
        if (animatorSet != null) {
            animatorSet.start();
        }

    }

    private void setUpAnimation() {
        List<Animator> animators = new ArrayList<Animator>();

        // Animates waveShiftRatio from 0 to 1 each second, linearly and without end;
        // ObjectAnimator finds the property by name, so WaveView needs a public
        // setWaveShiftRatio(float).
        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setDuration(1000);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        animators.add(waveShiftAnim);

        waveView.setWaterLevelRatio(0.0f);

        waveView.setAmplitudeRatio(0.05f);
        waveView.setShapeType(WaveView.WaveShapeType.SQUARE);
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
    }

    public void setWaterLevel(float ratio){
        waveView.setWaterLevelRatio(ratio);
    }

    public void stop(){
        if (animatorSet!=null){
            // end() jumps the animation to its final value and stops it; the wave stays shown
            // because setShowWave is not reset here.
            animatorSet.end();
        }
    }
}
