package com.bridator;

/**
 * 对 DataType 的 switch 查找表由编译器生成
 */
final class DataTypeSwitchMap {
}
