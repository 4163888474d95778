/*
 * Exercises file helpers against a temporary folder: directory listing, unique file creation,
 * pruning of empty directories and recursive deletion, then reading gzip, zip and tar.gz content
 * through data-input objects. The archives are built by the tests themselves, with the JDK's gzip
 * and zip streams and with the external tar command. Every entry is then checked by name, size and
 * bytes against one fixed payload.
 */
package com.ixvovia.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The payload is 15 bytes repeated 100 times, giving 1500 bytes, so the compressed size
     * clearly differs from the content size checked below.
     */
    private static final byte[] CONTENT = "hello, archive\n".repeat(100).getBytes(StandardCharsets.UTF_8);

    @Test
    public void listCreateAndDelete() throws Exception {
        File dir = folder.newFolder("dir");
        // The dot-file is absent from the expected names below, so list has to leave it out.
        new File(dir, ".hidden").createNewFile();
        File first = FileUtils.createNewFile(dir, "f-", ".txt");
        File second = FileUtils.createNewFile(dir, "f-", ".txt");
        // Two calls with the same prefix and suffix must still produce distinct files.
        assertNotEquals(first, second);
        List<String> names = new ArrayList<>();
        try (AutoCloseableIterable<File> files = FileUtils.list(dir)) {
            files.forEach(f -> names.add(f.getName()));
        }
        // Sorting makes the check independent of the order in which list returns files.
        names.sort(null);
        assertEquals(List.of(first.getName(), second.getName()), names);
        // Listing a directory that does not exist yields an empty iterable instead of throwing.
        try (AutoCloseableIterable<File> files = FileUtils.list(new File(dir, "missing"))) {
            assertFalse(files.iterator().hasNext());
        }

        File deep = new File(dir, "a/b/c");
        deep.mkdirs();
        // The calls must remove a/b/c, a/b and a. The dir itself still holds the two created
        // files, so it stays in any case.
        FileUtils.deleteIfEmpty(dir, deep);
        assertFalse(new File(dir, "a").exists());
        assertTrue(dir.exists());
        // Unlike deleteIfEmpty, this removes dir together with everything still inside it.
        FileUtils.deleteCompletely(dir);
        assertFalse(dir.exists());
    }

    /**
     * Opens a fresh stream on each call and closes it, so the same input can be read more than
     * once.
     */
    private static byte[] read(DataInput input) throws IOException {
        try (InputStream in = input.open()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void gzipFilesAreReadThroughDataInputs() throws Exception {
        File gz = folder.newFile("content.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write(CONTENT);
        }
        // The decompressed copy is a separate file, which the finally block deletes.
        File unzipped = FileUtils.unzip(gz);
        try {
            assertArrayEquals(CONTENT, Files.readAllBytes(unzipped.toPath()));
        } finally {
            unzipped.delete();
        }
        GzipDataInput input = new GzipDataInput(new FileDataInput(gz), Path.fromString("content.gz", '/'));
        // The size reported is the decompressed length of 1500 bytes, not the length of the .gz
        // file.
        assertEquals(CONTENT.length, input.size());
        assertArrayEquals(CONTENT, read(input));
        File shortFile = folder.newFile("short.gz");
        // Three bytes are not a gzip stream, and the constructor itself must fail with IOException
        // before any read.
        Files.write(shortFile.toPath(), new byte[] {1, 2, 3});
        try {
            new GzipDataInput(new FileDataInput(shortFile), Path.fromString("short.gz", '/'));
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * Renders each entry as "name size", or as "name/" for a directory, checks the bytes of every
     * file entry, and returns the list sorted.
     */
    private static List<String> describe(AutoCloseableIterable<NameDataInput> entries) throws IOException {
        List<String> described = new ArrayList<>();
        // The try closes the archive iterable even when an assertion inside the loop fails.
        try (entries) {
            for (NameDataInput entry : entries) {
                described.add(entry.getName() + (entry.isDirectory() ? "/" : " " + entry.size()));
                if (!entry.isDirectory()) {
                    // Entries ending in b.txt must hold the 1500-byte payload, and all others the
                    // single byte 'a'.
                    assertArrayEquals(entry.getName(), entry.getName().endsWith("b.txt") ? CONTENT : "a".getBytes(StandardCharsets.UTF_8), read(entry));
                }
            }
        }
        described.sort(null);
        return described;
    }

    @Test
    public void zipAndTarGzEntriesAreListedAndOpened() throws Exception {
        File zip = folder.newFile("archive.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write('a');
            // A directory entry has a trailing slash and no data.
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/b.txt"));
            out.write(CONTENT);
        }
        // The same expectations serve zip and tar.gz. A directory is rendered as "dir/" only
        // because describe adds the slash, so getName has to return "dir" for both formats.
        List<String> expected = List.of("a.txt 1", "dir/", "dir/b.txt " + CONTENT.length);
        assertEquals(expected, describe(FileUtils.listZip(zip)));

        File source = folder.newFolder("source");
        Files.writeString(new File(source, "a.txt").toPath(), "a");
        new File(source, "dir").mkdir();
        Files.write(new File(source, "dir/b.txt").toPath(), CONTENT);
        File tarGz = new File(folder.getRoot(), "archive.tar.gz");
        // -C makes tar store the entries relative to source, so the names match the zip's.
        Process tar = new ProcessBuilder("tar", "czf", tarGz.getPath(), "-C", source.getPath(), "a.txt", "dir").start();
        assertEquals(0, tar.waitFor());
        assertEquals(expected, describe(FileUtils.listTarGz(tarGz)));
    }
}
