/*
 * Sorts biome ids into a fixed sequence of categories by matching keywords in the text after the
 * namespace colon, then flattens the groups into rows for a list screen. group fills one bucket
 * per category in ORDER through category and returns only non-empty buckets in that order. rows
 * and singleSection each emit a header row carrying its group's ids, followed by one row per
 * biome.
 */
package com.briletro.atmospherics.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Section headers for biome lists, grouped by biome category. */
final class BiomeSections {
    /**
     * Sets the display order of sections, and every value category can return is listed here.
     */
    private static final List<String> ORDER = List.of(
        "sandy", "snowy", "plains", "forests", "jungle", "savanna",
        "swamps", "mountains", "shores", "waters", "caves", "mushroom", "other"
    );

    record Section(String key, List<String> biomes) {}

    private BiomeSections() {}

    static List<Section> group(List<String> biomeIds) {
        Map<String, List<String>> grouped = new LinkedHashMap<>();
        // Pre-seeding every key keeps the get below from returning null and keeps sections in
        // ORDER rather than in first-seen order.
        for (String key : ORDER) grouped.put(key, new ArrayList<>());
        for (String id : biomeIds) {
            // Input order is kept within a section, and duplicate ids are added twice.
            grouped.get(category(id)).add(id);
        }
        List<Section> result = new ArrayList<>();
        for (String key : ORDER) {
            // Categories with no biomes produce no section.
            if (!grouped.get(key).isEmpty()) {
                result.add(new Section(key, List.copyOf(grouped.get(key))));
            }
        }
        return result;
    }

    private static String category(String biome) {
        // Without a colon, indexOf gives -1, so the whole id is matched.
        String path = biome.substring(biome.indexOf(':') + 1);
        // The first match wins, so test order decides overlaps: "frozen_river" hits the river test
        // and lands in waters before the snowy test is reached.
        if (path.contains("mushroom")) return "mushroom";
        if (path.contains("badlands") || path.contains("desert")) return "sandy";
        // These exact names are checked before the broader "grove" and "windswept" keyword tests,
        // which would send them to snowy and mountains.
        if (path.equals("cherry_grove") || path.equals("pale_garden") || path.equals("windswept_forest")) return "forests";
        if (path.contains("swamp") || path.contains("mangrove")) return "swamps";
        if (path.contains("ocean") || path.contains("river")) return "waters";
        if (path.contains("snow") || path.contains("frozen") || path.contains("ice_spike") || path.contains("grove"))
            return "snowy";
        if (path.contains("jungle") || path.contains("bamboo")) return "jungle";
        if (path.contains("savanna")) return "savanna";
        if (path.contains("mountain") || path.contains("peak") || path.contains("windswept")
            || path.equals("meadow") || path.contains("stony_peaks")) return "mountains";
        if (path.contains("forest") || path.contains("taiga") || path.contains("wooded")) return "forests";
        if (path.contains("beach") || path.contains("shore")) return "shores";
        if (path.contains("cave") || path.contains("dripstone") || path.contains("deep_dark")) return "caves";
        if (path.contains("plains")) return "plains";
        return "other";
    }

    static List<Row> rows(List<String> biomeIds, int buttonsPerRow) {
        List<Row> rows = new ArrayList<>();
        for (Section section : group(biomeIds)) {
            // The header row also carries its section's full biome list.
            rows.add(new Row(section.key(), section.biomes()));
            for (String biome : section.biomes()) {
                rows.add(new Row(null, List.of(biome)));
            }
        }
        return rows;
    }

    static List<Row> singleSection(String key, List<String> biomeIds) {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(key, List.copyOf(biomeIds)));
        for (String biome : biomeIds) {
            rows.add(new Row(null, List.of(biome)));
        }
        return rows;
    }

    /** A flat list row: either a section header or a single biome entry. */
    record Row(String header, List<String> biomes) {
        boolean isHeader() { return header != null; }
    }
}
