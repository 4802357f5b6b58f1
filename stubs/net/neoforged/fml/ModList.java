// Stand-in for NeoForge's ModList: the host's list of loaded mods, filled by the host stand-in.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private volatile List<IModInfo> mods = List.of();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    /** The host's part: the mods that the loader found. */
    public static void setMods(List<IModInfo> mods) {
        INSTANCE.mods = List.copyOf(mods);
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst().map(ModContainer::new);
    }
}
