/*
 * Works out which resource source supplies the vanilla cloud and sky shader files, and reports a
 * conflict for each feature whose files come from a source other than this mod. getActiveConflicts
 * checks three features in turn. Story clouds are checked first against a fixed list of known mods
 * and then against any foreign source, followed by the cloud shader and the sky shader pair. A
 * foreign source is named as a loaded mod if its text contains that mod's id, otherwise as a
 * resource pack if it looks like a pack path, otherwise as unknown. Nothing is cached, so each
 * public query reads the resource manager again.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.AtmosphericsClient;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ShaderConflictDetector {
    /**
     * Matched as a case-sensitive substring of a resource's source text, so any pack id that
     * contains it counts as this mod's own.
     */
    private static final String MOD_ID = "atmospherics";
    private static final Identifier CLOUD_SHADER_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/clouds.vsh");
    private static final Identifier CLOUD_INCLUDE_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/include/mcsm.glsl");
    private static final Identifier SKY_VERTEX_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/sky.vsh");
    private static final Identifier SKY_FRAGMENT_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/sky.fsh");
    /**
     * If a mod in this list is loaded and its id appears in a cloud shader source, the story-cloud
     * conflict names that mod, and the generic check is skipped.
     */
    private static final String[] KNOWN_STORY_CLOUD_CONFLICT_MODS = new String[]{
        "bedrockify"
    };

    private ShaderConflictDetector() {
    }

    /**
     * Each call builds a new list; a missing client or resource manager gives an empty immutable
     * list. Story clouds add at most one entry on either branch.
     */
    public static List<ShaderConflict> getActiveConflicts() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getResourceManager() == null) {
            return List.of();
        }

        ResourceManager manager = client.getResourceManager();
        List<ShaderConflict> conflicts = new ArrayList<>();

        String knownStoryConflict = getKnownConflictMod(manager, KNOWN_STORY_CLOUD_CONFLICT_MODS, CLOUD_SHADER_ID, CLOUD_INCLUDE_ID);
        if (knownStoryConflict != null) {
            conflicts.add(toKnownModConflict(Feature.STORY_CLOUDS, knownStoryConflict));
        } else {
            addConflictIfPresent(conflicts, Feature.STORY_CLOUDS, manager, CLOUD_SHADER_ID, CLOUD_INCLUDE_ID);
        }

        addConflictIfPresent(conflicts, Feature.CLOUD_SHADER, manager, CLOUD_SHADER_ID);
        addConflictIfPresent(conflicts, Feature.SKY_SHADER, manager, SKY_VERTEX_ID, SKY_FRAGMENT_ID);
        return conflicts;
    }

    /**
     * Runs the full detection and returns the first story-cloud conflict, or null when there is
     * none.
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
     * Logs the source of all four shader files, with "missing" for absent ones, whether or not
     * they conflict.
     */
    public static void logDiagnostics() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getResourceManager() == null) {
            return;
        }

        ResourceManager manager = client.getResourceManager();
        AtmosphericsClient.logShaderDiagnostic(CLOUD_SHADER_ID, getResourceSource(manager, CLOUD_SHADER_ID));
        AtmosphericsClient.logShaderDiagnostic(CLOUD_INCLUDE_ID, getResourceSource(manager, CLOUD_INCLUDE_ID));
        AtmosphericsClient.logShaderDiagnostic(SKY_VERTEX_ID, getResourceSource(manager, SKY_VERTEX_ID));
        AtmosphericsClient.logShaderDiagnostic(SKY_FRAGMENT_ID, getResourceSource(manager, SKY_FRAGMENT_ID));
    }

    public static Component featureLabel(Feature feature) {
        return switch (feature) {
            case STORY_CLOUDS -> Component.translatable("screen.ambientfog.conflict.feature.story_clouds");
            case CLOUD_SHADER -> Component.translatable("screen.ambientfog.conflict.feature.cloud_shader");
            case SKY_SHADER -> Component.translatable("screen.ambientfog.conflict.feature.sky_shader");
        };
    }

    /**
     * Only the first file whose source is not this mod is examined, and an absent file's "missing"
     * also counts as foreign. Mod matching runs before the pack check, so a path such as
     * file/examplemod_clouds.zip, with a mod whose id is examplemod loaded, is reported as that
     * mod.
     */
    private static void addConflictIfPresent(List<ShaderConflict> conflicts, Feature feature, ResourceManager manager, Identifier... ids) {
        String offendingSource = null;
        for (Identifier id : ids) {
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
            return;
        }

        if (isResourcePackSource(offendingSource)) {
            conflicts.add(new ShaderConflict(feature, ConflictType.RESOURCE_PACK, extractResourcePackName(offendingSource), offendingSource));
            return;
        }

        // Neither a mod nor a pack matched, so the raw source string is used as the name.
        conflicts.add(new ShaderConflict(feature, ConflictType.UNKNOWN, offendingSource, offendingSource));
    }

    /**
     * The name is the mod's metadata display name when its container is found, otherwise the id;
     * the source field holds the mod id, not a pack id.
     */
    private static ShaderConflict toKnownModConflict(Feature feature, String modId) {
        return new ShaderConflict(
            feature,
            ConflictType.MOD,
            FabricLoader.getInstance().getModContainer(modId)
                .map(container -> container.getMetadata().getName())
                .orElse(modId),
            modId
        );
    }

    /**
     * Returns the first listed mod that is loaded and whose id appears, ignoring case, in the
     * source of any given file; otherwise returns null.
     */
    private static String getKnownConflictMod(ResourceManager manager, String[] modIds, Identifier... ids) {
        for (String modId : modIds) {
            if (!FabricLoader.getInstance().isModLoaded(modId)) {
                continue;
            }

            for (Identifier id : ids) {
                String source = getResourceSource(manager, id);
                if (source != null && source.toLowerCase().contains(modId.toLowerCase())) {
                    return modId;
                }
            }
        }
        return null;
    }

    /**
     * An absent resource maps to the text "missing" instead of null, so the string checks below
     * can still run on it.
     */
    private static String getResourceSource(ResourceManager manager, Identifier id) {
        return manager.getResource(id)
            .map(ShaderConflictDetector::describeResourceSource)
            .orElse("missing");
    }

    /**
     * Uses the source pack id, and falls back to the resource's toString when the id is null or
     * blank or reading it throws anything.
     */
    private static String describeResourceSource(Resource resource) {
        try {
            String packId = resource.sourcePackId();
            if (packId == null || packId.isBlank()) {
                return resource.toString();
            }
            return packId;
        } catch (Throwable ignored) {
            return resource.toString();
        }
    }

    private static boolean isAtmosphericsSource(String source) {
        if (source == null || source.isBlank()) {
            return false;
        }

        return source.equals(MOD_ID) || source.contains(MOD_ID);
    }

    /**
     * Compares the lowercased source with each loaded mod's lowercased id and returns the display
     * name of the first mod whose id it contains; getAllMods' iteration order decides which mod
     * wins when several match.
     */
    private static String resolveModNameBySource(String source) {
        if (source == null || source.isBlank()) {
            return null;
        }

        String normalized = source.toLowerCase();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            String modId = mod.getMetadata().getId();
            if (modId == null || modId.isBlank()) {
                continue;
            }

            String idLower = modId.toLowerCase();
            if (normalized.equals(idLower) || normalized.contains(idLower)) {
                return mod.getMetadata().getName();
            }
        }

        return null;
    }

    /**
     * Treats as a pack any source beginning with file/, file\ or server/, or containing .zip or
     * resourcepack anywhere, ignoring case.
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
     * Keeps the text after the last slash or backslash and drops a trailing .zip, e.g.
     * file/MyClouds.zip gives MyClouds. A trailing slash keeps the whole normalized string, a bare
     * .zip stays .zip, and a blank tail falls back to the original source.
     */
    private static String extractResourcePackName(String source) {
        if (source == null || source.isBlank()) {
            return "unknown";
        }

        String normalized = source.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String tail = slash >= 0 && slash + 1 < normalized.length()
            ? normalized.substring(slash + 1)
            : normalized;
        if (tail.endsWith(".zip") && tail.length() > 4) {
            tail = tail.substring(0, tail.length() - 4);
        }

        return tail.isBlank() ? source : tail;
    }

    /**
     * One value per check in getActiveConflicts; featureLabel maps each to a translation key.
     */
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
     * name holds a mod display name, a pack name or the raw source depending on type; source is
     * the raw source, or the mod id for known mods.
     */
    public record ShaderConflict(Feature feature, ConflictType type, String name, String source) {
    }
}
