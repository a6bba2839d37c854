/*
 * Tests the EarPatcher command-line tool end to end by starting it in a child JVM and checking its
 * exit code, its merged output and the files it leaves on disk. Zip archives are built in memory
 * as ISO-8859-1 strings, so a WAR can be placed as an entry's content and whole archives compared
 * with equals. unzip reads such a string back through a file in the JUnit temp folder. Each test
 * writes app.ear into that folder, runs the tool on it, then inspects the rewritten EAR, its .bak
 * backup or the processed file.
 */
package com.bralaro.tools;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarPatcherTest {

    /**
     * Holds the child's exit code from waitFor and its stdout and stderr merged into one string.
     */
    record Result(int code, String out) {}

    @TempDir
    Path dir;

    /**
     * Resolves a tool in the bin folder of the JVM running the tests, so the child uses the same
     * Java.
     */
    static String jdk(String tool) {
        return Path.of(System.getProperty("java.home"), "bin", tool).toString();
    }

    /** Runs the tool as users do, in a child JVM: main calls System.exit. */
    static Result run(List<String> jvmOptions, String... args) throws Exception {
        // The child gets the test class path so that it can find EarPatcher; jvmOptions go before
        // the class name, so an option such as -Dlog.level=debug becomes a system property and is
        // not passed as a program argument.
        List<String> command = new ArrayList<>(List.of(jdk("java"), "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add(EarPatcher.class.getName());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads all output before waitFor, because a child that fills the pipe buffer would block
        // while the test waits for it.
        String out = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), out);
    }

    /** Zip bytes, held as an ISO-8859-1 string so that entries compare by equals; the named entries are stored. */
    static String zip(Map<String, String> entries, String... stored) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                byte[] data = entry.getValue().getBytes(ISO_8859_1);
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                // A stored entry needs its size and CRC set before putNextEntry, since
                // ZipOutputStream writes them into the local header; deflated entries have these
                // computed after their data is written.
                if (List.of(stored).contains(entry.getKey())) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setSize(data.length);
                    zipEntry.setCrc(crc.getValue());
                }
                out.putNextEntry(zipEntry);
                out.write(data);
            }
        }
        // ISO-8859-1 maps each byte 0 to 255 to exactly one char, so the string round-trips the
        // bytes unchanged.
        return bytes.toString(ISO_8859_1);
    }

    Map<String, String> unzip(String zip) throws IOException {
        // ZipFile reads only from a file, so the string is written to a new uniquely named temp
        // file on each call.
        Path file = Files.writeString(Files.createTempFile(dir, "read", ".zip"), zip, ISO_8859_1);
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(file.toFile())) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                entries.put(entry.getName(), new String(zipFile.getInputStream(entry).readAllBytes(), ISO_8859_1));
            }
        }
        return entries;
    }

    Path ear(String zip) throws IOException {
        // The name is always app.ear, so the tool's backup is expected at app.ear.bak beside it.
        return Files.writeString(dir.resolve("app.ear"), zip, ISO_8859_1);
    }

    @Test
    void patchDropsRootAdminPagesFromMatchingWarsOnly() throws Exception {
        // WEB-INF/happyaxis.jsp must survive, which shows that only pages at the WAR root are
        // dropped.
        Map<String, String> kept = Map.of("index.jsp", "index", "WEB-INF/happyaxis.jsp", "inner");
        Map<String, String> warEntries = new HashMap<>(kept);
        warEntries.putAll(Map.of("happyaxis.jsp", "h", "fingerprint.jsp", "f", "AdminInstructions.html", "a"));
        String war = zip(warEntries);
        String otherWar = zip(Map.of("happyaxis.jsp", "h", "index.jsp", "index"));
        String snapshot = "com.efstech.pdm-web-struts-2.3.4-SNAPSHOT.war";
        Map<String, String> entries = Map.of("META-INF/application.xml", "<application/>",
                "web-1.0.0.war", war, snapshot, war, "tools-1.0.0.war", otherWar);
        // Only the snapshot WAR is stored and the others are deflated, so patching is checked for
        // both methods.
        String original = zip(entries, snapshot);
        Path ear = ear(original);

        Result result = run(List.of(), ear.toString());

        assertEquals(0, result.code(), result.out());
        assertTrue(result.out().contains("Completed patching process"), result.out());
        // At the default log level no DEBUG lines may appear.
        assertFalse(result.out().contains("DEBUG"), result.out());
        assertEquals(original, Files.readString(dir.resolve("app.ear.bak"), ISO_8859_1));
        Map<String, String> patched = unzip(Files.readString(ear, ISO_8859_1));
        // The EAR keeps exactly the same entry names: nothing is added or removed at that level.
        assertEquals(entries.keySet(), patched.keySet());
        assertEquals(kept, unzip(patched.get("web-1.0.0.war")));
        assertEquals(kept, unzip(patched.get(snapshot)));
        // tools-1.0.0.war still holds happyaxis.jsp, yet it must come back byte for byte
        // unchanged.
        assertEquals(otherWar, patched.get("tools-1.0.0.war"));
        assertEquals("<application/>", patched.get("META-INF/application.xml"));
    }

    @Test
    void debugLevelShowsEntryLines() throws Exception {
        Path ear = ear(zip(Map.of("web-1.0.0.war", zip(Map.of("index.jsp", "index")))));

        Result result = run(List.of("-Dlog.level=debug"), ear.toString());

        // Log lines are expected in the form LEVEL, class name, a dash, then the message.
        assertTrue(result.out().contains("DEBUG com.bralaro.tools.EarPatcher - Processing Ear File entry: [web-1.0.0.war]"), result.out());
        assertTrue(result.out().contains("Processing War File warFileEntry: [index.jsp]"), result.out());
    }

    @Test
    void usageWithoutArgumentAndErrorForMissingEar() throws Exception {
        // With no argument the tool prints usage and exits 1; a missing EAR gives exit code 2.
        Result usage = run(List.of());
        assertEquals(1, usage.code());
        assertTrue(usage.out().contains("Usage:"), usage.out());

        Result missing = run(List.of(), dir.resolve("none.ear").toString());
        assertEquals(2, missing.code());
        assertTrue(missing.out().contains("ERROR com.bralaro.tools.EarPatcher - Ear file [" + dir.resolve("none.ear")
                + "] either does not exist"), missing.out());
    }

    @Test
    void existingBackupLeavesEarAndNamesProcessedFile() throws Exception {
        String original = zip(Map.of("web-1.0.0.war", zip(Map.of("happyaxis.jsp", "h"))));
        Path ear = ear(original);
        // An existing backup makes the final move fail, which is the case under test.
        Files.writeString(dir.resolve("app.ear.bak"), "older");
        // The temp dir is redirected to an empty folder, so the processed file is the only entry
        // there and findFirst finds it.
        Path tmp = Files.createDirectory(dir.resolve("tmp"));

        Result result = run(List.of("-Djava.io.tmpdir=" + tmp), ear.toString());

        try (var processed = Files.list(tmp)) {
            Path file = processed.findFirst().orElseThrow();
            assertTrue(result.out().contains("Failed to complete move operation"), result.out());
            assertTrue(result.out().contains("processed file [" + file + "] can be moved manually"), result.out());
        }
        // After the failed move, both the EAR and the older backup must be left unchanged.
        assertEquals(original, Files.readString(ear, ISO_8859_1));
        assertEquals("older", Files.readString(dir.resolve("app.ear.bak")));
    }
}
