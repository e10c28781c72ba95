package org.torlavan.client;

import static org.junit.Assert.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import java.io.*;
import net.fabricmc.loader.Launcher;
import org.junit.Test;

public class TorlaVanTest {
    @Test
    public void loadsJoinsEachConnectionAndFilters() throws Exception {
        // Bare numbers are pauses in milliseconds, so the filter sees time gaps as well as
        // positions, angles and byte sizes.
        String script = "move 0 64 0 0\n150\nmove 1 64 0 0\nmove 2 64 0 0\n150\nmove 1 70 0 0\n150\nmove 1 70 30 0\n"
                + "150\nmove 30 70 30 0\nmove 1 64 0 0\n150\nmove 31 70 30 -45\n150\nmove 31 70 30 95\n"
                + "swing\nuse\n150\nswing\nuse\nuse\nswing\n150\nswing\n"
                + "bytes 10 1\nbytes 0 0\nbytes 10 ff\nbytes 2000000 1\n";
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(script.getBytes()));
        System.setOut(new PrintStream(printed, true));
        // The finally block restores the standard streams even when the launch throws.
        try {
            Launcher.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertEquals("TorlaVan loaded\nsent move\nsent move\n" + "dropped move\n".repeat(5)
                + "sent move\ndropped move\nsent swing\nsent use\nsent swing\nsent use\ndropped use\ndropped swing\n"
                + "sent swing\nsent bytes\n" + "dropped bytes\n".repeat(3), printed.toString());
        ByteBuf dropped = Unpooled.buffer();
        new EmbeddedChannel(new TorlaVanHandler()).writeOutbound(dropped);
        // A reference count of 0 shows the handler released the buffer it dropped.
        assertEquals(0, dropped.refCnt());
    }
}
