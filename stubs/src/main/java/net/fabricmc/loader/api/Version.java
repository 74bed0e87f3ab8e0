// Stand-in of Fabric Loader's Version (not the real Fabric Loader): a mod's version as written in its
// fabric.mod.json.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
