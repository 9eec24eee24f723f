package com.bridator;

interface PacketLayout { // 数据帧结构

    /**
     * 获取帧结构包含所有字段的总长度
     * 
     * @return int 帧结构包含所有字段的总长度
     */
    public int getTotalLength();

    /**
     * 获取帧结构中字段的长度
     * 
     * @param segmentName 字段名
     * @return int 对应字段名的长度
     */
    public int getLength(String segmentName);

    /**
     * 获取帧结构中字段名对应的索引
     * 
     * @param segmentName 字段名
     * @return int 对应字段名的索引
     */
    public int getOffset(String segmentName);
    
}
