package com.android.soulsense.im.event;

import java.util.Observable;

/**
 * IM change events; observers receive a ChangeNotice.
 */
public class ChangeEvent extends Observable {

    public static class ChangeNotice {
        public int type;
    }
}
