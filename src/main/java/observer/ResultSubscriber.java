package observer;

import rx.Subscriber;

/**
 * Description:请求结果订阅者, 由调用方实现 onNext/onCompleted/onError
 */
public abstract class ResultSubscriber extends Subscriber<Object> {
}
