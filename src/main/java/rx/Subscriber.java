package rx;

import rx.internal.util.SubscriptionList;

/**
 * 同时实现 {@link Observer} 与 {@link Subscription} 的订阅者，支持通过 {@link Producer} 请求数据。
 */
public abstract class Subscriber<T> implements Observer<T>, Subscription {

    /* 识别 Observer 在运行时有没有调用过request(n) */
    private long requested = Long.MIN_VALUE;
    private Producer producer;
    private final SubscriptionList subscriptions;
    private final Subscriber<?> parent;

    /**
     * @param parent 订阅链中的前一个Subscriber
     * @param shareSubscriptions 设置为 <code>true</code> 且 parent 不为 null 时，与 parent 共享同一个 {@link SubscriptionList} ，一起反订阅。
     */
    protected Subscriber(Subscriber<?> parent, boolean shareSubscriptions) {
        this.parent = parent;
        // When shared, add() on either subscriber adds to the same list, and unsubscribing either
        // one unsubscribes both.
        subscriptions = shareSubscriptions && parent != null ? parent.subscriptions : new SubscriptionList();
    }

    /**
     * 构造一个没有前一个Subscriber的 <code>Subscriber</code> 。
     */
    protected Subscriber() {
        this(null, false);
    }

    /**
     * 构造一个与 parent 共享 {@link SubscriptionList} 的 <code>Subscriber</code> 。
     * 
     * @param parent 订阅链中的前一个Subscriber
     */
    protected Subscriber(Subscriber<?> parent) {
        this(parent, true);
    }

    /**
     * 订阅开始时的钩子函数，默认什么都不做。
     */
    public void onStart() {
        // do nothing by default
    }

    /**
     * 添加一个在本订阅者反订阅时一并反订阅的 {@link Subscription}
     */
    public final void add(Subscription s) {
        subscriptions.add(s);
    }

    @Override
    public final void unsubscribe() {
        subscriptions.unsubscribe();
    }

    @Override
    public final boolean isUnsubscribed() {
        return subscriptions.isUnsubscribed();
    }

    /**
     * 请求 <code>n</code> 个元素。
     * <p>
     * 如果还没有设置 {@link Producer} ，请求量会累加起来（溢出时使用 {@link java.lang.Long#MAX_VALUE Long.MAX_VALUE}），
     * 否则直接转交给该 Producer 。
     *
     * @param n 请求的数量
     * @throws IllegalArgumentException 如果请求量为负数
     */
    protected final void request(long n) {
        // Rejecting negatives keeps Long.MIN_VALUE free to mean "never requested".
        if (n < 0) {
            throw new IllegalArgumentException("number requested cannot be negative: " + n);
        }
        
        Producer producerToRequestFrom;
        // if we have a producer then we will request from it
        // otherwise we increase the requests
        synchronized (this) {
            // Before a producer is set, requests are only accumulated. setProducer later sends the
            // total in one call.
            if (producer == null) {
                addToRequested(n);
                return;
            } else {
                // Kept in a local so the producer is called after the lock is released.
                producerToRequestFrom = producer;
            }
        }
        // This is after releasing the lock.
        producerToRequestFrom.request(n);
    }

    private void addToRequested(long n) {
        // The first request replaces the sentinel instead of being added to it.
        if (requested == Long.MIN_VALUE) {
            requested = n;
        } else {
            final long total = requested + n;
            // A sum of two non-negative values can only go negative by overflow, so it is clamped.
            // For example, MAX_VALUE - 1 plus 5 becomes MAX_VALUE.
            if (total < 0) {
                requested = Long.MAX_VALUE;
            } else {
                requested = total;
            }
        }
    }

    /**
     * 设置当前订阅者的 {@link Producer} 。
     * <p>
     * 有前一个Subscriber且尚未请求过时，交给前一个Subscriber处理；否则立即向 Producer 请求已累积的数量
     * （未请求过时请求 {@link java.lang.Long#MAX_VALUE Long.MAX_VALUE}）。
     * 
     * @param producer 为当前订阅者提供数据的 Producer
     */
    public void setProducer(Producer producer) {
        long toRequest;
        boolean passToSubscriber = false;
        synchronized (this) {
            // Snapshot under the lock. Any request made after the lock is released goes straight
            // to the new producer.
            toRequest = requested;
            this.producer = producer;
            // Only a subscriber that has never called request defers to its parent. Once
            // request(n) has been called, it requests from the producer itself.
            if (parent != null) {
                // we have a parent so we want to pass to it responsibility to request
                passToSubscriber = toRequest == Long.MIN_VALUE;
            }
        }
        // do after releasing lock
        if (passToSubscriber) {
            // The parent receives this same producer and applies its own rules to it.
            parent.setProducer(this.producer);
        } else {
            // we execute the request with whatever has been requested (or Long.MAX_VALUE)
            if (toRequest == Long.MIN_VALUE) {
                // Never requested and not deferred, so demand is unbounded.
                this.producer.request(Long.MAX_VALUE);
            } else {
                this.producer.request(toRequest);
            }
        }
    }

}
