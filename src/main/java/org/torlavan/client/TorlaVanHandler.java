/*
 * Outbound Netty handler that can drop a write instead of passing it on. Raw buffers are checked
 * for size and for a well-formed leading VarInt. Movement packets are throttled, then compared
 * with the last reported position and checked for pitch. Two other packet types are rate-limited
 * per class. Only writes that pass every check reach super.write.
 */
package org.torlavan.client;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2828;
import net.minecraft.class_2879;
import net.minecraft.class_2885;

public class TorlaVanHandler extends ChannelDuplexHandler {

    private static final int MAX_PACKET_SIZE = 8 * 1024 * 1024;
    private static final int MAX_PAYLOAD = 1024 * 1024;
    /**
     * 21 bits allow at most three VarInt bytes of seven value bits each.
     */
    private static final int MAX_VARINT_BITS = 21;

    private static final double MAX_MOVE_DISTANCE = 10.0;
    private static final double MAX_JUMP_DISTANCE = 5.0;
    private static final float MAX_PITCH = 90.0f;

    /**
     * NaN marks that no position has been seen yet.
     */
    private double lastX = Double.NaN;
    private double lastY = Double.NaN;
    private double lastZ = Double.NaN;
    /**
     * Time of the last movement packet that passed the 50 ms throttle, including ones the range
     * checks later drop.
     */
    private long lastMoveTime = 0;

    /**
     * Time of the last accepted write for each packet class, held per handler instance.
     */
    private final Map<Class<?>, Long> lastPacketTime = new HashMap<>();

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {

        long now = System.currentTimeMillis();

        if (msg instanceof ByteBuf buf) {
            int size = buf.readableBytes();
            // Since && binds tighter than ||, the 1 MiB payload limit applies only when
            // isCustomPayload also holds. Any failing check releases the buffer and ends the write
            // without forwarding it.
            if (size > MAX_PACKET_SIZE || size > MAX_PAYLOAD && isCustomPayload(buf) || !validateVarInt(buf)
                || isBadCompression(buf)) {
                buf.release();
                return;
            }
        }

        if (msg instanceof class_2828 move) {
            // A movement packet arriving within 50 ms of the last one that passed is discarded.
            if (now - lastMoveTime < 50) return;
            lastMoveTime = now;

            if (move.method_36171()) {
                double x = move.method_12269(0.0);
                double y = move.method_12268(0.0);
                double z = move.method_12274(0.0);
                double oldX = lastX, oldY = lastY, oldZ = lastZ;
                // Stored even when dropped below, so the next packet is compared with this one.
                lastX = x; lastY = y; lastZ = z;

                // Stored coordinates stay NaN until the first position, so that packet is
                // never range-checked.
                if (!Double.isNaN(oldY) && Math.abs(y - oldY) > MAX_JUMP_DISTANCE) return;
                if (!Double.isNaN(oldX) && !Double.isNaN(oldZ)) {
                    // If the last x was 100 and the new x is 111, the change of 11 exceeds 10, so
                    // the packet is dropped.
                    if (Math.abs(x - oldX) > MAX_MOVE_DISTANCE ||
                        Math.abs(z - oldZ) > MAX_MOVE_DISTANCE) return;
                }
            }

            if (move.method_36172()) {
                float pitch = move.method_12270(0.0f);
                // A pitch beyond plus or minus 90 drops the packet.
                if (Math.abs(pitch) > MAX_PITCH) return;
            }
        }

        // Rate-limits these packet types to one per 100 ms each
        if (msg instanceof class_2885 || msg instanceof class_2879) {
            // A class not seen before defaults to 0, so its first packet passes.
            long lastTime = lastPacketTime.getOrDefault(msg.getClass(), 0L);
            if (now - lastTime < 100) return;
            lastPacketTime.put(msg.getClass(), now);
        }

        // Writes that survived every check are forwarded with their original promise.
        super.write(ctx, msg, promise);
    }

    // Checks that the buffer starts with a complete VarInt of at most MAX_VARINT_BITS bits,
    // leaving the reader index unchanged on success
    private boolean validateVarInt(ByteBuf buf) {
        int reader = buf.readerIndex();
        int bits = 0;
        int b;
        do {
            if (!buf.isReadable()) return false;
            b = buf.readByte();
            bits += 7;
            // Bytes 0x80 0x80 0x01 reach 21 bits and pass, while a fourth continuation byte would
            // reach 28 bits and fail.
            if (bits > MAX_VARINT_BITS) return false;
        } while ((b & 0x80) != 0);
        buf.readerIndex(reader);
        return true;
    }

    private boolean isCustomPayload(ByteBuf buf) {
        // Decides by readable byte count alone, without inspecting the buffer's contents.
        return buf.readableBytes() > 32767;
    }

    /**
     * Flags any buffer over 4 MiB by size alone.
     */
    private boolean isBadCompression(ByteBuf buf) {
        return buf.readableBytes() > 4 * 1024 * 1024;
    }
}
