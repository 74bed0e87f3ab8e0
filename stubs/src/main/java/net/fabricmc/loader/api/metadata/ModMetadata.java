// Stand-in of Fabric Loader's ModMetadata (not the real Fabric Loader).
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();

    String getName();

    String getVersion();
}
