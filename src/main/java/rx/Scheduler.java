package rx;

import java.util.concurrent.TimeUnit;

import rx.functions.Action0;

/**
 * 定义一种可以按照指定的时间执行任务的调度器。  
 */
public abstract class Scheduler {

    /**
     * Read once at class load from the system property, in minutes, then stored in nanoseconds. A
     * missing or unparseable property gives 15 minutes.
     */
    static final long driftToleranceNanos = TimeUnit.MINUTES.toNanos(Long.getLong("rx.scheduler.drift-tolerance", 15L));

    /**
     * 返回调度器的当前时间，单位为毫秒。
     * 
     * @return 当前时间(单位为毫秒)
     */
    public long now() {
        // Wall-clock time, which jumps when the system clock is changed.
        return System.currentTimeMillis();
    }

    /**
     * 创建一个 {@link Worker} 
     *
     * @return 一个 {@link Worker}
     */
    public abstract Worker createWorker();

    /**
     * 用于排定任务的工作者，同时也是一个 {@link Subscription}。
     */
    public static abstract class Worker implements Subscription {
        /**
         * 返回调度器的当前时间，单位为毫秒。
         * 
         * @return 当前时间(单位为毫秒)
         */
        public long now() {
            return System.currentTimeMillis();
        }

        /**
         * 将一段任务排入工作线程的任务队列。
         *
         * @param action 任务
         * @return 一个 {@link Subscription}
         */
        public abstract Subscription schedule(Action0 action);

        /**
         * 将一段任务延时排入工作线程的任务队列。
         *
         * @param action 任务
         * @param delayTime 延时
         * @param unit 延时的单位
         * @return 一个 {@link Subscription}
         */
        public abstract Subscription schedule(Action0 action, long delayTime, TimeUnit unit);
    }
}
