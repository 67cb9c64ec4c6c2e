/*
 * Holds one shared pool named "bd-common", created once when the class loads and handed to every
 * caller.
 */
package kd.bos.bd.utils;

import kd.bos.threads.ThreadPool;

/**
 * 基础资料公共线程池
 */
public class BaseDataThreadPoolUtils {

    private static final ThreadPool BD_COMMON_THREAD_POOL = new ThreadPool("bd-common", 4);

    private BaseDataThreadPoolUtils() {
    }

    public static ThreadPool getBdCommonThreadPool() {
        return BD_COMMON_THREAD_POOL;
    }
}
