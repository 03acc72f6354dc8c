/*
 * Provides one shared bus: post sends any object to every current subscriber, and observe filters
 * the stream to one event class.
 */
package com.android.soulsense.net;

import rx.Observable;

public class RxBus {

    private static volatile RxBus instance;

    /**
     * Nothing is replayed, so events posted before subscribing are lost; serializing lets post run
     * on several threads.
     */
    private final rx.subjects.Subject subject = new rx.subjects.SerializedSubject<>(rx.subjects.PublishSubject.create());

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

    public <T> Observable<T> observe(Class<T> eventClazz) {
        return subject != null ? subject.ofType(eventClazz) : null;
    }
}
