// Stand-in for Fabric Loader's environment type; the real one comes with the loader.
package net.fabricmc.api;

public enum EnvType {
    /**
     * Only CLIENT here; Fabric Loader's EnvType also has SERVER.
     */
    CLIENT
}
