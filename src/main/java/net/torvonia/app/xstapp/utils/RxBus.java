/*
 * Process-wide publish/subscribe event bus built on an RxJava subject. post pushes any object into
 * the shared subject. subscribe and toObservable filter that stream by class, so each listener
 * sees only events of the requested type. Subscribers receive only events posted after they
 * subscribe, and delivery continues until the returned Subscription is unsubscribed.
 */
package net.torvonia.app.xstapp.utils;

import java.util.List;

import net.torvonia.app.xstapp.model.XSTMessage;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/*
* 使用 RxBus进行事件总线通知
* */
public class RxBus {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed bus to
     * other threads.
     */
    private static volatile RxBus instance;
    private final Subject<Object, Object> subject;

    /**
     * The constructor is public, so a bus built directly is a separate stream whose events never
     * reach getInstance() subscribers.
     */
    public RxBus(){
        // SerializedSubject lets post be called concurrently from several threads without breaking
        // the PublishSubject.
        subject = new SerializedSubject<>(PublishSubject.create());
    }

    public static RxBus getInstance(){
        if (instance == null){
            synchronized (RxBus.class){
                if (instance == null){
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }
    /**
     * 各种类型的事件
     * */
    public interface BusEvent{}

    public static class MessageListEvent implements BusEvent{
        public List<XSTMessage> messages;
        public MessageListEvent(List<XSTMessage> messages){
            this.messages = messages;
        }
    }

    public static class LongEvent implements BusEvent{
        public long value;
        public LongEvent(long value){
            this.value = value;
        }
    }

    public void post(Object o){
        subject.onNext(o);
    }

    public <T> Observable<T> toObservable(Class<T> eventType){
        // ofType keeps items that are instances of eventType, so subscribing to BusEvent receives
        // both MessageListEvent and LongEvent.
        return subject.ofType(eventType);
    }

    public <T> Subscription subscribe(Class<T> eventType, Action1<T> action){
        return toObservable(eventType).subscribe(action);
    }
}
