/*
 * Defines the kinds of shader conflict, the affected features, and a conflict record, plus
 * translated labels for each feature. The query methods report nothing: an empty list, null, a
 * count of zero, and a diagnostics call that does nothing.
 */
package com.briletro.atmospherics.util;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class ShaderConflictDetector {
    private ShaderConflictDetector() {}

    public enum ConflictType {
        MOD,
        RESOURCE_PACK,
        UNKNOWN
    }

    public enum Feature {
        STORY_CLOUDS,
        CLOUD_SHADER,
        SKY_SHADER,
    }

    public record ShaderConflict(Feature feature, ConflictType type, String name, String source) {}

    public static List<ShaderConflict> getActiveConflicts() {
        return List.of();
    }

    public static ShaderConflict getStoryCloudConflict() {
        return null;
    }

    public static int getConflictCount() {
        return 0;
    }

    public static void logDiagnostics() {}

    /**
     * Maps each of the three features to its translation key; the switch covers every constant,
     * and a null feature throws NullPointerException.
     */
    public static Component featureLabel(Feature feature) {
        return switch (feature) {
            case STORY_CLOUDS -> Component.translatable("screen.ambientfog.conflict.feature.story_clouds");
            case CLOUD_SHADER -> Component.translatable("screen.ambientfog.conflict.feature.cloud_shader");
            case SKY_SHADER -> Component.translatable("screen.ambientfog.conflict.feature.sky_shader");
        };
    }
}
