package com.bridator;

/**
 * 数据类型列表
 */
public enum DataType { // 字段数据类型
    /**
     * Comments give the byte width; the 12-bit types take one and a half bytes. Unsigned types
     * stop at 40 bits.
     */
    UINT8, // 无符号 1 byte
    UINT12, // 无符号 1+1/2 bytes
    UINT16, // 无符号 2 byte
    UINT24, // 无符号 3 byte
    UINT32, // 无符号 4 byte
    UINT40, // 无符号 5 byte

    SINT8, // 有符号 1 byte
    SINT12, // 有符号 1+1/2 bytes
    SINT16, // 有符号 2 byte
    SINT24, // 有符号 3 byte
    SINT32, // 有符号 4 byte
    SINT40, // 有符号 5 byte
    SINT48, // 有符号 6 byte
    SINT56, // 有符号 7 byte
    SINT64, // 有符号 8 byte

    FLOAT32, // 32位浮点数
    FLOAT64, // 64位浮点数

    UTF8S, // UTF-8字串

    BIT8, // 8位二进制描述
    BIT16, // 16位二进制描述
    BIT24, // 24位二进制描述
    BIT32, // 32位二进制描述
}
