// Stand-in of Fabric Loader's ModMetadata (not the real Fabric Loader).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();
}
