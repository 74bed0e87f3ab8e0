/*
 * Reports which of three atmosphere features (story clouds, cloud shader, sky shader) get their
 * shader files from something other than this mod. getActiveConflicts looks up each shader
 * resource in the client's resource manager and turns the resource into a source string, which is
 * either its pack id or its text. It treats any source not containing the mod id as a conflict and
 * classes it as a mod, a resource pack or unknown. The other public methods rebuild that list on
 * every call, so they always follow the current resources.
 */
package com.briletro.atmospherics.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

public final class ShaderConflictDetector {
    private static final String MOD_ID = "atmospherics";
    private static final ResourceLocation CLOUD_SHADER_ID = new ResourceLocation("minecraft", "shaders/core/clouds.vsh");
    private static final ResourceLocation CLOUD_INCLUDE_ID = new ResourceLocation("minecraft", "shaders/include/mcsm.glsl");
    private static final ResourceLocation SKY_VERTEX_ID = new ResourceLocation("minecraft", "shaders/core/sky.vsh");
    private static final ResourceLocation SKY_FRAGMENT_ID = new ResourceLocation("minecraft", "shaders/core/sky.fsh");
    private static final String[] KNOWN_STORY_CLOUD_CONFLICT_MODS = new String[]{"bedrockify"};

    private ShaderConflictDetector() {
    }

    /**
     * Returns an empty immutable list until a client and resource manager exist. Otherwise it
     * returns a new list with at most one entry per Feature, in STORY_CLOUDS, CLOUD_SHADER,
     * SKY_SHADER order.
     */
    public static List<ShaderConflict> getActiveConflicts() {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.m_91098_() == null) {
            return List.of();
        }

        ResourceManager manager = client.m_91098_();
        List<ShaderConflict> conflicts = new ArrayList<>();

        // Listed mods are checked first so that a known clash is reported under that mod's name.
        // The generic check runs only when none matches, which keeps STORY_CLOUDS to a single
        // entry.
        String knownStoryConflict = getKnownConflictMod(manager, KNOWN_STORY_CLOUD_CONFLICT_MODS, CLOUD_SHADER_ID, CLOUD_INCLUDE_ID);
        if (knownStoryConflict != null) {
            conflicts.add(toKnownModConflict(Feature.STORY_CLOUDS, knownStoryConflict));
        } else {
            addConflictIfPresent(conflicts, Feature.STORY_CLOUDS, manager, CLOUD_SHADER_ID, CLOUD_INCLUDE_ID);
        }
        // CLOUD_SHADER checks only the clouds vertex shader, while STORY_CLOUDS also checks the
        // include file, so one clouds override can yield entries for both features.
        addConflictIfPresent(conflicts, Feature.CLOUD_SHADER, manager, CLOUD_SHADER_ID);
        addConflictIfPresent(conflicts, Feature.SKY_SHADER, manager, SKY_VERTEX_ID, SKY_FRAGMENT_ID);
        return conflicts;
    }

    /**
     * Scans a freshly built conflict list and returns null when story clouds are unaffected.
     */
    public static ShaderConflict getStoryCloudConflict() {
        for (ShaderConflict conflict : getActiveConflicts()) {
            if (conflict.feature == Feature.STORY_CLOUDS) {
                return conflict;
            }
        }
        return null;
    }

    public static int getConflictCount() {
        return getActiveConflicts().size();
    }

    /**
     * The switch expression has no default, so adding a Feature constant without a case here fails
     * to compile.
     */
    public static Component featureLabel(Feature feature) {
        return switch (feature) {
            case STORY_CLOUDS -> Component.m_237115_("screen.ambientfog.conflict.feature.story_clouds");
            case CLOUD_SHADER -> Component.m_237115_("screen.ambientfog.conflict.feature.cloud_shader");
            case SKY_SHADER -> Component.m_237115_("screen.ambientfog.conflict.feature.sky_shader");
        };
    }

    /**
     * Only the first id whose source is not this mod's is examined, and later ids are skipped. The
     * name is found in three steps: a mod whose id appears in the source, then a source that looks
     * like a resource pack, else the raw source. An absent resource has the source "missing",
     * which ends as an UNKNOWN entry named "missing" unless some mod id is a substring of it.
     */
    private static void addConflictIfPresent(List<ShaderConflict> conflicts, Feature feature, ResourceManager manager, ResourceLocation... ids) {
        String offendingSource = null;
        for (ResourceLocation id : ids) {
            String source = getResourceSource(manager, id);
            if (!isAtmosphericsSource(source)) {
                offendingSource = source;
                break;
            }
        }

        if (offendingSource == null) {
            return;
        }

        String modName = resolveModNameBySource(offendingSource);
        if (modName != null) {
            conflicts.add(new ShaderConflict(feature, ConflictType.MOD, modName, offendingSource));
        } else if (isResourcePackSource(offendingSource)) {
            conflicts.add(new ShaderConflict(feature, ConflictType.RESOURCE_PACK, extractResourcePackName(offendingSource), offendingSource));
        } else {
            conflicts.add(new ShaderConflict(feature, ConflictType.UNKNOWN, offendingSource, offendingSource));
        }
    }

    /**
     * Takes the display name from the mod container when one exists and falls back to the bare id;
     * source stores the id.
     */
    private static ShaderConflict toKnownModConflict(Feature feature, String modId) {
        return new ShaderConflict(
            feature,
            ConflictType.MOD,
            ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getDisplayName())
                .orElse(modId),
            modId
        );
    }

    /**
     * Tests case-insensitively whether each resource's source contains the id, for loaded mods
     * only, and the first hit in array order wins.
     */
    private static String getKnownConflictMod(ResourceManager manager, String[] modIds, ResourceLocation... ids) {
        for (String modId : modIds) {
            if (!ModList.get().isLoaded(modId)) {
                continue;
            }

            for (ResourceLocation id : ids) {
                String source = getResourceSource(manager, id);
                if (source != null && source.toLowerCase().contains(modId.toLowerCase())) {
                    return modId;
                }
            }
        }
        return null;
    }

    /**
     * Absent resources map to the literal "missing", so callers never get null from here.
     */
    private static String getResourceSource(ResourceManager manager, ResourceLocation id) {
        return manager.m_213713_(id)
            .map(ShaderConflictDetector::describeResourceSource)
            .orElse("missing");
    }

    /**
     * A null or blank pack id, or any Throwable from the lookup, falls back to the resource's
     * toString.
     */
    private static String describeResourceSource(Resource resource) {
        try {
            String packId = resource.m_215506_();
            if (packId != null && !packId.isBlank()) {
                return packId;
            }
        } catch (Throwable ignored) {
        }
        return resource.toString();
    }

    /**
     * Because this is a substring test, any source containing "atmospherics" counts as this mod's
     * own.
     */
    private static boolean isAtmosphericsSource(String source) {
        if (source == null || source.isBlank()) {
            return false;
        }
        return source.equals(MOD_ID) || source.contains(MOD_ID);
    }

    /**
     * When several mod ids occur in the source, ModList order decides the winner, and the display
     * name is returned, not the id.
     */
    private static String resolveModNameBySource(String source) {
        if (source == null || source.isBlank()) {
            return null;
        }

        String normalized = source.toLowerCase();
        for (IModInfo mod : ModList.get().getMods()) {
            String modId = mod.getModId();
            if (modId == null || modId.isBlank()) {
                continue;
            }
            String idLower = modId.toLowerCase();
            if (normalized.equals(idLower) || normalized.contains(idLower)) {
                return mod.getDisplayName();
            }
        }
        return null;
    }

    /**
     * A heuristic on lowercase text: file/, file\ or server/ prefixes, or a .zip or resourcepack
     * fragment anywhere.
     */
    private static boolean isResourcePackSource(String source) {
        if (source == null || source.isBlank()) {
            return false;
        }
        String s = source.toLowerCase();
        return s.startsWith("file/")
            || s.startsWith("file\\")
            || s.contains(".zip")
            || s.contains("resourcepack")
            || s.startsWith("server/");
    }

    /**
     * Keeps the part after the last slash and drops a .zip suffix, so "file/My Pack.zip" gives "My
     * Pack". A trailing slash keeps the whole text, so "file/" stays "file/".
     */
    private static String extractResourcePackName(String source) {
        if (source == null || source.isBlank()) {
            return "unknown";
        }

        String normalized = source.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String tail = (slash >= 0 && slash + 1 < normalized.length()) ? normalized.substring(slash + 1) : normalized;
        if (tail.endsWith(".zip") && tail.length() > 4) {
            tail = tail.substring(0, tail.length() - 4);
        }
        return tail.isBlank() ? source : tail;
    }

    public enum Feature {
        STORY_CLOUDS,
        CLOUD_SHADER,
        SKY_SHADER
    }

    public enum ConflictType {
        MOD,
        RESOURCE_PACK,
        UNKNOWN
    }

    /**
     * name is the label shown for the conflict, and source keeps the raw string it was detected
     * from.
     */
    public record ShaderConflict(Feature feature, ConflictType type, String name, String source) {
    }
}
