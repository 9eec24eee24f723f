package com.bridator;

/**
 * Adds nothing of its own; all layout behaviour comes from PacketFrame.
 */
final class SimplePacketFrame extends PacketFrame {
    SimplePacketFrame(byte[] data, int[] segmentLengths){
        super(data, segmentLengths);
    }
}
