package games.brennan.dtmodverify;

import com.mojang.logging.LogUtils;

import games.brennan.dtmodverify.api.ModVerify;

import net.neoforged.fml.common.Mod;

/** The class NeoForge constructs. The calling mod starts the scan. */
@Mod("dtmodverify")
public final class DtModVerify {
    public DtModVerify() {
        LogUtils.getLogger().info("[DtModVerify] version {}", ModVerify.version());
    }
}
