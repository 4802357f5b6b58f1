// Stand-in for NeoForge's IModFile: one mod file and the jar-jar container it was found in.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public class IModFile {
    private final Path filePath;
    private final ModFileDiscoveryAttributes discoveryAttributes;

    /** {@code parent} is the jar-jar container's file, or null for a file found on disk. */
    public IModFile(Path filePath, IModFile parent) {
        this.filePath = filePath;
        this.discoveryAttributes = new ModFileDiscoveryAttributes(parent);
    }

    public Path getFilePath() {
        return filePath;
    }

    public ModFileDiscoveryAttributes getDiscoveryAttributes() {
        return discoveryAttributes;
    }

    public record ModFileDiscoveryAttributes(IModFile parent) {}
}
