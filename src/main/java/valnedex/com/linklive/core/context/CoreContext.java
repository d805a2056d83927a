/*
 * Process-wide singleton that hands work to one of two cached thread pools and posts delayed work
 * back to the main thread. Both pools create threads on demand and reuse idle ones, so nothing
 * limits how many tasks run at once.
 */
package valnedex.com.linklive.core.context;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局的任务调度：网络请求等短任务、扫描下载等长任务分别在两个线程池中执行
 **/
public class CoreContext {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final CoreContext sInstance = new CoreContext();

    private final ExecutorService mTaskExecutor = Executors.newCachedThreadPool();
    private final ExecutorService mBackgroundExecutor = Executors.newCachedThreadPool();

    public static CoreContext getInstance() {
        return sInstance;
    }

    private CoreContext() {
    }

    public void executeAsyncTask(Runnable task) {
        mTaskExecutor.execute(task);
    }

    public void executeAsyncBackgroundTask(Runnable task) {
        mBackgroundExecutor.execute(task);
    }

    /**
     * 延迟一段时间后在主线程执行
     */
    public void postTaskAsDelayed(Runnable task, long delayMillis) {
        // A new main-looper Handler is made on each call. The task runs on the main thread after
        // at least delayMillis, and no handle is kept that could cancel it.
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
