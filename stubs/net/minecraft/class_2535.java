// Stand-in for Minecraft's ClientConnection, on an in-memory Netty channel.
package net.minecraft;

import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

public class class_2535 {
    private final EmbeddedChannel channel = new EmbeddedChannel();

    public class_2535() {
        channel.pipeline().addLast("packet_encoder", new ChannelOutboundHandlerAdapter());
    }

    /** Sends a packet and tells whether it reached the wire. */
    public boolean send(Object packet) {
        channel.writeOutbound(packet);
        return channel.readOutbound() != null;
    }
}
