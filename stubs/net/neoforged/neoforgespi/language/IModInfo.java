// Stand-in for NeoForge's IModInfo: one mod's id, version and the file that holds it.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * A constructible class here, whereas NeoForge's IModInfo is an interface the loader implements.
 */
public class IModInfo {
    private final String modId;
    private final ArtifactVersion version;
    private final IModFileInfo owningFile;

    public IModInfo(String modId, String version, IModFileInfo owningFile) {
        this.modId = modId;
        this.version = new DefaultArtifactVersion(version);
        this.owningFile = owningFile;
    }

    public String getModId() {
        return modId;
    }

    public ArtifactVersion getVersion() {
        return version;
    }

    public IModFileInfo getOwningFile() {
        return owningFile;
    }
}
