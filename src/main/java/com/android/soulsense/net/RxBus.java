package com.android.soulsense.net;

import c.e_2;

public class RxBus {

    private static volatile RxBus instance;

    /**
     * The field is final and set at construction, so the null checks in post and observe always
     * pass.
     */
    private final c.h.c_2 subject = new c.h.b_2<>(c.h.a_2.e());

    /**
     * Because instance is volatile, no thread sees a partly built bus.
     */
    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(Object event) {
        if (subject != null)
            subject.onNext(event);
    }

    public <T> e_2<T> observe(Class<T> eventClazz) {
        return subject != null ? subject.b(eventClazz) : null;
    }
}
