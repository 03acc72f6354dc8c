/*
 * Subscribes one observer per event class on the RxBus singleton and posts a String, an Integer
 * and a Long. Each observer receives only instances of its own class, so 3L reaches neither. A
 * String posted after its observer unsubscribed is not delivered.
 */
package com.android.soulsense.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class RxBusTest {
    @Test
    public void observersGetOnlyEventsOfTheirClass() {
        final List<String> strings = new ArrayList<>();
        final List<Integer> integers = new ArrayList<>();
        Subscription a = RxBus.getInstance().observe(String.class).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                strings.add(s);
            }
        });
        Subscription b = RxBus.getInstance().observe(Integer.class).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer i) {
                integers.add(i);
            }
        });
        RxBus.getInstance().post("one");
        RxBus.getInstance().post(2);
        RxBus.getInstance().post(3L);
        a.unsubscribe();
        RxBus.getInstance().post("after");
        // Both subscriptions are ended so the singleton keeps no observers into later tests.
        b.unsubscribe();
        assertEquals("[one]", strings.toString());
        assertEquals("[2]", integers.toString());
    }
}
