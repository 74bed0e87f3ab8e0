// Stand-in of Minecraft's TagKey (not the real game): a named set of registry entries; the host's
// tags are fixed, so each key carries its members.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location, Set<Identifier> members) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location, Set.of());
    }

    /** Host: whether the entry of this id is in the tag. */
    public boolean contains(Identifier id) {
        return members.contains(id);
    }
}
