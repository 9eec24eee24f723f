/*
 * Runs once the scheduled delay elapses and calls TaskQueue.overTime.
 */
package com.bridator;

import java.util.TimerTask;

final class TimerTaskRunner extends TimerTask {

    @Override
    public final void run() {
        TaskQueue.overTime();
    }

}
