// Stand-in of Fabric API's ResourcePackActivationType (not the real Fabric API).
package net.fabricmc.fabric.api.resource;

public enum ResourcePackActivationType {
    NORMAL,
    DEFAULT_ENABLED,
    ALWAYS_ENABLED
}
