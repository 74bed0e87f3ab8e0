/*
 * Round-trips one biome's fog colour and distances through Polytone biome modifier files. The
 * export writes a generated pack under resourcepacks. The same file, copied into the "ambient fog
 * beta" pack folder, is then read back by the importer. The loader is pointed at the temporary
 * folder first, so both calls resolve their paths there.
 */
package com.briletro.atmospherics.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Polytone biome modifiers: the generated pack that is exported, and the beta pack that is imported. */
class PolytonePackIOTest {
    private static final Path MODIFIERS = Path.of("assets", "minecraft", "polytone", "biome_modifiers");

    @TempDir
    Path gameDir;

    @Test
    void exportedModifiersImportBackAndAMissingPackImportsNothing() throws Exception {
        FabricLoaderImpl.INSTANCE.setup(gameDir, List.of());
        // Before any beta pack exists the importer finds nothing and returns 0.
        assertEquals(0, PolytonePackIO.importFromAmbientFogBeta(new FogConfig()));

        FogConfig exported = new FogConfig();
        BiomeFogSettings desert = new BiomeFogSettings();
        desert.fogColor = 0x336699;
        desert.startDistance = 12.5F;
        desert.endDistance = 150.0F;
        exported.biomes.put("minecraft:desert", desert);
        Path pack = PolytonePackIO.exportGeneratedPack(exported);
        assertEquals(gameDir.resolve("resourcepacks/ambient-fog-polytone-generated"), pack);
        // Each biome id becomes one file, with the colon replaced by an underscore:
        // minecraft:desert becomes minecraft_desert.json.
        Path file = pack.resolve(MODIFIERS).resolve("minecraft_desert.json");
        assertTrue(Files.isRegularFile(file));

        // The importer reads the pack folder named with spaces, so the file is copied there by
        // hand.
        Path beta = gameDir.resolve("resourcepacks/ambient fog beta").resolve(MODIFIERS);
        Files.createDirectories(beta);
        Files.copy(file, beta.resolve("minecraft_desert.json"));
        FogConfig imported = new FogConfig();
        // The return value counts imported biomes, here the single desert file. The colour and
        // both distances come back equal to the exported values.
        assertEquals(1, PolytonePackIO.importFromAmbientFogBeta(imported));
        BiomeFogSettings back = imported.biomes.get("minecraft:desert");
        assertEquals(0x336699, back.fogColor);
        assertEquals(12.5F, back.startDistance);
        assertEquals(150.0F, back.endDistance);
    }
}
