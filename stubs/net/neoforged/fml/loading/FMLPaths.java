// Stand-in for NeoForge's FMLPaths: the game's folders, pointed by the host stand-in.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    MODSDIR;

    private volatile Path path;

    public Path get() {
        return path;
    }

    /** The host's part: where this folder is. */
    public void set(Path path) {
        this.path = path;
    }
}
