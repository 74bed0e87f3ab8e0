// Stand-in of Minecraft's Registry (not the real game): identifiers to values, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // A repeated id replaces its entry here, whereas the game's registry rejects duplicate
        // ids.
        registry.entries.put(id, new Holder.Reference<>(ResourceKey.create(registry.key, id), value));
        return value;
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return Optional.ofNullable(entries.get(key.identifier()));
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(entries.get(id));
    }

    /** The older name of get(ResourceKey). */
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return get(key);
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> holder = entries.get(id);
        return holder == null ? null : holder.value();
    }

    public Identifier getKey(T value) {
        for (Map.Entry<Identifier, Holder.Reference<T>> entry : entries.entrySet()) {
            if (entry.getValue().value() == value) {
                return entry.getKey();
            }
        }
        return null;
    }

    public Set<Identifier> keySet() {
        return entries.keySet();
    }
}
