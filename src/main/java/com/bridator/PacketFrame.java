package com.bridator;

import java.util.ArrayList;
import java.util.List;

class PacketFrame implements PacketLayout { // 包帧类
    private byte[] data = null;
    private final List<PacketSegment> segments = new ArrayList<PacketSegment>(5);
    // *********************************************
    // |HEADER |TAIL |FUNCTION |CHECK |DATALENGTH |
    // |0 |1 |2 |3 |4 |
    // *********************************************

    protected PacketFrame(byte[] data, int[] segmentLengths) {
        // With null input the frame keeps no data and adds no segments.
        if (data == null || segmentLengths == null) {
            return;
        }

        // Copied so later changes to the caller's array don't reach the frame.
        this.data = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            this.data[i] = data[i];
        }

        int length = 0;

        // segmentLengths needs at least five entries, indexed as in the table above. Segments are
        // added as HEADER, FUNCTION, DATALENGTH, CHECK, TAIL, and offsets follow that order.
        // Zero-length segments are left out.
        if ((length = segmentLengths[0]) > 0) { // 处理头部
            segments.add(new PacketSegment("HEADER", length));
        }
        if ((length = segmentLengths[2]) > 0) { // 处理功能码
            segments.add(new PacketSegment("FUNCTION", length));
        }
        if ((length = segmentLengths[4]) > 0) {
            segments.add(new PacketSegment("DATALENGTH", length));
        }
        if ((length = segmentLengths[3]) > 0) {
            segments.add(new PacketSegment("CHECK", length));
        }
        if ((length = segmentLengths[1]) > 0) {
            segments.add(new PacketSegment("TAIL", length));
        }
    }

    /** {@inheritDoc} */
    @Override
    public final int getTotalLength() {
        int totalLength = 0;
        for (PacketSegment segment : segments) {
            totalLength += segment.length;
        }
        return totalLength;
    }

    /** {@inheritDoc} */
    @Override
    public final int getLength(String segmentName) {
        for (PacketSegment segment : segments) {
            if (segment.name.equals(segmentName))
                return segment.length;
        }
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public final int getOffset(String segmentName) {
        // Starts at -1 so the first segment gets offset 0. With lengths {2,1,1,1,1}, HEADER is at
        // 0, FUNCTION 2, DATALENGTH 3, CHECK 4 and TAIL 5, for a total of 6.
        int offset = -1;
        for (PacketSegment segment : segments) {
            if (segment.name.equals(segmentName)) {
                return offset + 1;
            }
            offset += segment.length;
        }
        return 0;
    }
}
