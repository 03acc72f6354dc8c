package com.android.soulsense.im.event;

import java.util.Observable;

/**
 * IM state events; observers receive a StateNotice.
 */
public class StateEvent extends Observable {

    public static class StateNotice {
        public int type;
    }
}
