// Stand-in of Fabric Loader's ClientModInitializer (not the real Fabric Loader): the client entrypoint type.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
