/*
 * Singleton that arms a shared Timer for each GattTask; createTimer must run before schedule, and
 * each schedule replaces the runner, so cancel stops only the latest one.
 */
package com.bridator;

import java.util.Timer;

/**
 * 计时器的单例
 */
final class TimerManager {
    private static TimerManager instance;

    private TimerTaskRunner runner;
    private Timer timer;

    private TimerManager() {
    }

    public static TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    /**
     * 创建timer
     * */
    public final void createTimer(){
        timer = new Timer();
    }

    /**
     * 安排任务执行
     */
    public final void schedule(GattTask task) {
        this.runner = new TimerTaskRunner();
        timer.schedule(this.runner, task.getTimeout());
    }

    /**
     * 取消当前任务
     */
    public final void cancel() {
        // runner stays null until schedule runs, so calling this first throws
        // NullPointerException.
        runner.cancel();
    }
}
