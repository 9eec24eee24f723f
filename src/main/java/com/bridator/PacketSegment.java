package com.bridator;

/**
 * 包帧中的单个字段
 */
final class PacketSegment {
    int length; // 段的长度

    /**
     * Leaves name null and length 0; the other constructor sets both.
     */
    PacketSegment(){}

    PacketSegment(String name, int length) {
        this.name = name;
        this.length = length;
    }

    String name; // 段名
}
