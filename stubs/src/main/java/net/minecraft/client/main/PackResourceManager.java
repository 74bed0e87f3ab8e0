// Part of the stand-in host (not the real game): the resource manager over the packs the host was
// given, each a folder or zip holding assets/<namespace>/<path>.
package net.minecraft.client.main;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class PackResourceManager implements ResourceManager {
    private record Pack(String id, Path root) {
    }

    private final List<Pack> packs = new ArrayList<>();

    /** Adds a pack (a folder, or a zip file) on top of the others. */
    public void addPack(String id, Path file) throws IOException {
        Path root = file;
        if (Files.isRegularFile(file)) {
            FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + file.toUri()), Map.of());
            root = zip.getPath("/");
        }
        packs.add(new Pack(id, root));
    }

    /** A new manager over the same packs, as a resource reload makes. */
    public PackResourceManager copy() {
        PackResourceManager copy = new PackResourceManager();
        copy.packs.addAll(packs);
        return copy;
    }

    public List<String> packIds() {
        return packs.stream().map(Pack::id).toList();
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = packs.get(i).root().resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) {
                return Optional.of(new Resource(packs.get(i).id(), file));
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        // Results come in pack and file-walk order here, with a later pack's file replacing an
        // earlier one's under the same identifier; the game's manager returns them sorted by
        // identifier and rejects a folder that ends in a slash, which this stub does not check.
        Map<Identifier, Resource> found = new LinkedHashMap<>();
        for (Pack pack : packs) {
            Path assets = pack.root().resolve("assets");
            if (!Files.isDirectory(assets)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path namespace : namespaces.toList()) {
                    Path base = namespace.resolve(folder);
                    if (!Files.isDirectory(base)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String ns = namespace.getFileName().toString().replace("/", "");
                            Identifier id = Identifier.tryParse(ns + ":" + namespace.relativize(file).toString().replace('\\', '/'));
                            if (id != null && filter.test(id)) {
                                found.put(id, new Resource(pack.id(), file));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A pack that cannot be read lists nothing.
            }
        }
        return found;
    }
}
