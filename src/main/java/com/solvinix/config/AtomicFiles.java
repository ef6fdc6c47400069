/*
 * Saves text so that a reader sees either the old or the new content of a file, never a
 * half-written one, and keeps a bounded set of timestamped copies of a file. write puts the whole
 * text into a ".tmp" sibling and then moves it onto the target. backup copies the current file
 * into a folder and prunes older copies of the same name. A caller that wants the previous content
 * preserved calls backup before write, because write replaces the file.
 */
package com.solvinix.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Writes a file through a temporary sibling and an atomic move, so a crash mid-write leaves the
 * previous file intact, and keeps dated copies of a file in a backup folder.
 */
public final class AtomicFiles {

    private AtomicFiles() {
    }

    /** The stamp put into backup names; sorting the names sorts the copies by age. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    /**
     * Writes {@code content} (UTF-8) to {@code file}: first into {@code <file>.tmp}, then moved over
     * the target. Parent folders are created. Falls back to a plain replace where the file system
     * cannot rename atomically.
     */
    public static void write(Path file, String content) throws IOException {
        // The absolute path is taken so that a bare relative name such as "ranks.json" still
        // yields a parent folder to create.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, content == null ? "" : content, StandardCharsets.UTF_8);
        try {
            // The tmp file sits in the same folder as the target, so this is a rename that shows
            // the target either unchanged or fully replaced.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies {@code file} into {@code backupDir} as {@code <name>.<stamp>.bak}, then deletes the
     * oldest copies of that same file so that only the newest {@code keep} remain. A file that does
     * not exist has nothing to back up.
     */
    public static void backup(Path file, Path backupDir, int keep) throws IOException {
        // A null path, a missing file or a directory returns before the backup folder is even
        // created.
        if (file == null || !Files.isRegularFile(file)) return;
        Files.createDirectories(backupDir);
        String name = file.getFileName().toString();
        String stamp = LocalDateTime.now().format(STAMP);
        Path target = backupDir.resolve(name + "." + stamp + ".bak");
        // Two backups within the same millisecond get a counter rather than overwriting each other.
        for (int i = 1; Files.exists(target); i++) {
            // The counter rises until a free name is found, so two same-stamp backups get "-1",
            // then "-2".
            target = backupDir.resolve(name + "." + stamp + "-" + i + ".bak");
        }
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);

        List<Path> copies = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(backupDir, name + ".*.bak")) {
            for (Path p : ds) copies.add(p);
        }
        // keep is raised to at least 1, so a zero or negative keep still leaves the newest copy.
        // Example: keep 3 with 5 copies gives drop 2, deleting the two names that sort first.
        if (copies.size() <= Math.max(1, keep)) return;
        copies.sort(Comparator.comparing(p -> p.getFileName().toString()));
        int drop = copies.size() - Math.max(1, keep);
        for (int i = 0; i < drop; i++) {
            Files.deleteIfExists(copies.get(i));
        }
    }
}
