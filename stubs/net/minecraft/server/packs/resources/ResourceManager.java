// Stand-in for Minecraft's ResourceManager (not the real class): the files of the loaded packs, by id.
// forClassPath gives one over the class path, under assets/ (client) or data/ (server).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public interface ResourceManager extends ResourceProvider {
    /** Every resource under each namespace's folder whose id passes the filter. */
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);

    /**
     * Minecraft's ResourceManager has no such factory; every resource it gives reports the pack id
     * classpath, whatever jar or folder it came from.
     */
    static ResourceManager forClassPath(PackType type) {
        ClassLoader cl = ResourceManager.class.getClassLoader();
        String root = type.getDirectory();
        return new ResourceManager() {
            @Override public Optional<Resource> getResource(ResourceLocation id) {
                String name = root + "/" + id.getNamespace() + "/" + id.getPath();
                URL url = cl.getResource(name);
                return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
            }

            // Reads each matching file fully into memory while listing; when two class-path roots
            // hold the same id, the later root's copy replaces the earlier one, and any failure
            // ends the listing with what was gathered so far.
            @Override public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
                Map<ResourceLocation, Resource> out = new TreeMap<>();
                try {
                    Enumeration<URL> roots = cl.getResources(root);
                    while (roots.hasMoreElements()) {
                        URL u = roots.nextElement();
                        FileSystem fs = null;
                        Path base;
                        if ("jar".equals(u.getProtocol())) {
                            fs = FileSystems.newFileSystem(u.toURI(), Collections.emptyMap());
                            base = fs.getPath(root);
                        } else {
                            base = Path.of(u.toURI());
                        }
                        try (Stream<Path> nss = Files.list(base)) {
                            for (Path ns : (Iterable<Path>) nss::iterator) {
                                Path dir = ns.resolve(folder);
                                if (!Files.isDirectory(dir)) continue;
                                String nsName = ns.getFileName().toString().replace("/", "");
                                try (Stream<Path> files = Files.walk(dir)) {
                                    for (Path f : (Iterable<Path>) files::iterator) {
                                        if (!Files.isRegularFile(f)) continue;
                                        String rel = ns.relativize(f).toString().replace('\\', '/');
                                        ResourceLocation id = ResourceLocation.tryParse(nsName + ":" + rel);
                                        if (id == null || !filter.test(id)) continue;
                                        byte[] data = Files.readAllBytes(f);
                                        out.put(id, new Resource("classpath", () -> new java.io.ByteArrayInputStream(data)));
                                    }
                                }
                            }
                        } finally {
                            if (fs != null) fs.close();
                        }
                    }
                } catch (IOException | URISyntaxException | RuntimeException ignored) {
                    // an unreadable class path entry lists nothing
                }
                return out;
            }
        };
    }
}
