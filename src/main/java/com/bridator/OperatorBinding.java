package com.bridator;

/**
 * Pairs an operator name with its model and an enabled flag.
 */
final class OperatorBinding {
	/**
	 * 操作者的名称.
	 */
	String name;
	/**
	 * 对应的操作者模型.
	 */
	OperatorModel operator;
	/**
	 * 是否启用
	 */
	boolean enabled;

}
