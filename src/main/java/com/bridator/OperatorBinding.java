package com.bridator;

/**
 * Pairs a characteristic's uuid with an operator model and the characteristic's bt flag.
 */
final class OperatorBinding {
	/**
	 * 特征值的uuid.
	 */
	String uuid;
	/**
	 * 对应的操作者模型.
	 */
	OperatorModel operator;
	/**
	 * 配置中的bt标志
	 */
	boolean bt;

}
