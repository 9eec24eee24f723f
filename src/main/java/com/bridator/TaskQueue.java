/*
 * Keeps GATT tasks in one shared static FIFO whose head is the task in progress; each task may be
 * sent in several chunks, tracked by its index and count. addTask starts a task at once only when
 * the queue was empty. After that, checkNext, called from GATT callbacks, either moves to the next
 * chunk or removes the finished head and starts the next task, and overTime drops the head.
 * runTask arms TimerManager and runs the task on a new thread, and resetTaskMonitor cancels that
 * timer. All methods synchronize on the class; paused blocks checkNext, checkCurrent and overTime
 * but not addTask.
 */
package com.bridator;

import java.util.Vector;

/**
 * 
 * 任务队列,主要管理向远端设备发送数据的任务。该类提供了以下几个方法：
 *  （）添加任务（）
 *  （）删除任务（）
 *  （）检测下一个任务（）：继续发送当前任务的下一个分包 or 切换到下一个任务
 *  （）检测当前任务（）
 *  （）某任务执行超时的时候检测（）
 *  （）运行（）
 *  （）重置任务监听（）
 *  （）是否已经暂停（）
 *  （）暂停（）
 */
final class TaskQueue {
	private static final Vector<GattTask> tasks = new Vector<GattTask>();
	private static boolean paused = false;// 任务暂停标志
	private static int overtimeCount = 0;// 超时计数,任务超时则此处+1

	static final synchronized void addTask(final GattTask task) {
		// 队列为空的时候立即运行该任务,然后将任务放进队列中
		if (tasks.isEmpty()) {
			// The task is started before it is appended, so when the queue was empty it becomes
			// the running head.
			runTask(task);
		}
		tasks.add(task);
		BluetoothLog.info("addTask: There have " + tasks.size() + " tasks!");
	}

	static final synchronized void removeTasksOf(final RemoteBluetooth device) {
		BluetoothLog.info("delete(device[" + device.getName() + "|" + device.getAddress() + "])");
		// Iterating backward keeps removal from shifting elements not yet visited.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			GattTask item = tasks.elementAt(i);
			if (item.getDevice().equals(device)) {
				tasks.removeElementAt(i);
				BluetoothLog.info("got it");
			}
		}
	}

	static final synchronized void checkNext() {
		BluetoothLog.debug("checkNext");
		if (paused) {
			BluetoothLog.debug("stop task!");
		} else {
			overtimeCount = 0;
			if (tasks.isEmpty()) {
				BluetoothLog.info("no more tasks!");
			} else {
				BluetoothLog.info("remove oldest task!");
				GattTask next = tasks.elementAt(0);
				// The index counts from 0, so a count of 3 means chunks 0, 1 and 2, and the head
				// is removed once index reaches 2.
				if (next.getIndex() == next.getCount() - 1) {
					// 最后一个分包已完成,移除该任务并运行下一个任务
					tasks.removeElementAt(0);
					if (!tasks.isEmpty()) {
						BluetoothLog.debug("current index=" + tasks.elementAt(0).getIndex() + ",run new task! There still have " + tasks.size()
								+ " tasks");
						runTask(tasks.elementAt(0));
					} 
				} else if (next.getIndex() < next.getCount() - 1) {
					// Send chunks continually
					next.setIndex(next.getIndex() + 1);
					BluetoothLog.debug("current index=" + (next.getIndex() + 1) + ",run old task! There still have " + tasks.size() + " tasks");
					runTask(tasks.elementAt(0));
				} else {
				    BluetoothLog.debug("非法索引,run old task! There still have " + tasks.size() + " tasks");
				}
			}
		}
	}
	
	static final synchronized void checkCurrent() {
		BluetoothLog.debug("checkCurrent");
		if (paused) {
			BluetoothLog.debug("stop task!");
		} else {
			// is there a task?
			if (!tasks.isEmpty()) {
				runTask(tasks.elementAt(0));
			}
		}
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException when the queue is empty.
	 */
	static final synchronized GattTask currentTask() {
		return tasks.elementAt(0);
	}
	
	static final synchronized void overTime() {
		BluetoothLog.debug("overTime");
		if (!tasks.isEmpty()) {
			// is there a task?
			if (paused) {
				BluetoothLog.debug("stop task!");
			} else {
				overtimeCount++;
				if (overtimeCount > 0) {
					// 丢弃超时的任务
					tasks.elementAt(0).getCharacteristic().getUuid();
					// The head is dropped whatever chunk it was on, and the next task starts from
					// its own current index.
					tasks.removeElementAt(0);
					overtimeCount = 0;
					if (!tasks.isEmpty()) {
						BluetoothLog.debug("current index=" + tasks.elementAt(0).getIndex() + ",run new task! There still have " + tasks.size()
								+ " tasks");
						runTask(tasks.elementAt(0));
					}
				} else {
					BluetoothLog.debug("current index=" + tasks.elementAt(0).getIndex() + ",run new task! There still have " + tasks.size()
							+ " tasks");
					runTask(tasks.elementAt(0));
				}
			}
		} else {
			BluetoothLog.debug("no more task!");
		}
	}

	/** Executes a particular task. */
	private static final void runTask(final GattTask task) {
		BluetoothLog.info("buildRunnable");
		TimerManager.getInstance().schedule(task);
		// Each run, including each further chunk, starts a new thread.
		new Thread(task).start();
	}
	
	static final synchronized void resetTaskMonitor() {
		TimerManager.getInstance().cancel();
	}

	static synchronized boolean isPaused() {
		return paused;
	}

	static synchronized void setPaused(boolean paused) {
		TaskQueue.paused = paused;
	}
}
