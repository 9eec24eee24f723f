package com.bridator;

/**
 * 通知的类型.
 */
enum NotificationType {
	/**
	 * 执行下一个任务.
	 */
	NOTIFICATION_NEXTTASK,

	/**
	 * 执行等待逻辑.
	 */
	NOTIFICATION_WAITING,
	/**
	 * 停止任务调度.
	 */
	NOTIFICATION_STOPSCHEDULER,

	/**
	 * 开始任务调度.
	 */
	NOTIFICATION_STARTSCHEDULER,

	/**
	 * 未知类型.
	 */
	UNKNOW;
}
