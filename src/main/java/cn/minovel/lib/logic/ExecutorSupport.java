/*
 * Lazily builds one fixed pool of five threads shared by every caller; synchronized getExecutor
 * ensures concurrent first calls create only one pool.
 */
package cn.minovel.lib.logic;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务共用线程池
 */
public class ExecutorSupport {

    private static final int POOL_SIZE = 5;

    private static ExecutorService sExecutor;

    /**
     * 逻辑描述: 获取共用线程池
     */
    public static synchronized Executor getExecutor() {
        if (sExecutor == null) {
            sExecutor = Executors.newFixedThreadPool(POOL_SIZE);
        }
        return sExecutor;
    }
}
