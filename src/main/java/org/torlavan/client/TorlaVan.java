/*
 * Client entry point whose only work is printing a load message to standard output.
 */
package org.torlavan.client;

import net.fabricmc.api.ClientModInitializer;

public class TorlaVan implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        System.out.println("TorlaVan loaded");
    }
}
