// Stand-in for Minecraft's client: opens one connection and sends the packets typed on standard input.
package net.minecraft.client.main;

import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import net.minecraft.class_2535;
import net.minecraft.class_2828;
import net.minecraft.class_2879;
import net.minecraft.class_2885;

/**
 * Unlike Minecraft's Main, which launches the game, this stub sends packets typed on standard
 * input, and any other first word sleeps that many milliseconds.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        class_2535 connection = new class_2535();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" +");
            Object packet = switch (w[0]) {
                case "move" -> new class_2828(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                        Double.parseDouble(w[3]), Float.parseFloat(w[4]));
                case "swing" -> new class_2879();
                case "use" -> new class_2885();
                case "bytes" -> {
                    byte[] bytes = new byte[Integer.parseInt(w[1])];
                    Arrays.fill(bytes, (byte) Integer.parseInt(w[2], 16));
                    yield Unpooled.wrappedBuffer(bytes);
                }
                default -> null;
            };
            if (packet == null) Thread.sleep(Long.parseLong(w[0]));
            else System.out.println((connection.send(packet) ? "sent " : "dropped ") + w[0]);
        }
    }
}
