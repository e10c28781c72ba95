/*
 * Adds a TorlaVanHandler to each new connection once the connection constructor returns. It reads
 * the channel field reflectively and inserts the handler under the name torlavan just before
 * packet_encoder in the pipeline.
 */
package org.torlavan.client.mixins;

import io.netty.channel.Channel;

import java.lang.reflect.Field;

import net.minecraft.class_2535;

import org.torlavan.client.TorlaVanHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public class ClientConnectionMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void torlavan$inject(CallbackInfo ci) {
        try {
            // getDeclaredField finds only a field declared on class_2535 itself and does not
            // search superclasses.
            Field channelField = class_2535.class.getDeclaredField("channel");
            channelField.setAccessible(true);
            Channel ch = (Channel) channelField.get(this);
            // Throws if "packet_encoder" is absent or "torlavan" already exists, and the
            // connection then continues without this handler.
            ch.pipeline().addBefore("packet_encoder", "torlavan", new TorlaVanHandler());
        } catch (Exception e) {
            // Reflection failures are only printed here, which also leaves the connection without
            // the handler.
            e.printStackTrace();
        }
    }
}
