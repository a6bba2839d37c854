/*
 * Tests the URL check mode of EarPatcher. Each test writes pages under dm/ in the temp folder,
 * then starts stubs/PageServer.java as a separate process that serves that folder on a free local
 * port. The tool is then run against the base URL through EarPatcherTest.run, and the test checks
 * its report lines or its failure message. The server process is kept in a field so that stop can
 * destroy it after each test.
 */
package com.bralaro.tools;

import static com.bralaro.tools.EarPatcherTest.jdk;
import static com.bralaro.tools.EarPatcherTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UrlCheckTest {

    @TempDir
    Path dir;

    Process server;

    static int freePort() throws Exception {
        // Binding port 0 lets the OS choose a free port, which is read and then released when the
        // socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the stand-in on the folder and returns its base URL once it listens. */
    String serve(String scheme, String... keyStore) throws Exception {
        int port = freePort();
        // Starts the server with the single-file source launcher; the path is relative, so the
        // tests must run from the project root. Key store arguments are appended only for HTTPS.
        List<String> command = new ArrayList<>(List.of(jdk("java"), "stubs/PageServer.java", dir.toString(), "" + port));
        command.addAll(List.of(keyStore));
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which comes after start, so no request is
        // sent before it listens; if the server dies, readLine returns null and the assertion
        // fails.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("Serving"), line);
        return scheme + "://127.0.0.1:" + port;
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.destroy();
        }
    }

    static void assertReport(String verdict, EarPatcherTest.Result result) {
        assertEquals(0, result.code(), result.out());
        // Both the Frontend UI and the WSv1 report lines must show the same verdict, each ending
        // with a newline.
        assertTrue(result.out().contains("  * Frontend UI: " + verdict + "\n"), result.out());
        assertTrue(result.out().contains("  * WSv1       : " + verdict + "\n"), result.out());
    }

    void page(String name) throws Exception {
        Files.createDirectories(dir.resolve("dm"));
        Files.writeString(dir.resolve("dm").resolve(name), name);
    }

    @Test
    void httpReportsPagesFoundThenOkay() throws Exception {
        page("dm.do");
        page("happyaxis.jsp");
        String base = serve("http");

        // With both dm.do and happyaxis.jsp served, the verdict is vulnerable.
        assertReport("[VULNERABLE PAGES FOUND!]", run(List.of(), base));

        Files.delete(dir.resolve("dm/happyaxis.jsp"));
        // A base URL ending in /dm/ must also work, since the server collapses repeated slashes.
        assertReport("[OKAY]", run(List.of(), base + "/dm/"));
    }

    @Test
    void httpsAcceptsSelfSignedCertificate() throws Exception {
        page("dm.do");
        page("happyaxis.jsp");
        Path keyStore = dir.resolve("keys.p12");
        // Creates a self-signed RSA key pair in a PKCS12 store; the tool runs with no trust store
        // option, so it has to accept this certificate.
        Process keytool = new ProcessBuilder(jdk("keytool"), "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                "-dname", "CN=stand-in", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        assertReport("[VULNERABLE PAGES FOUND!]", run(List.of(), serve("https", keyStore.toString(), "changeit")));
    }

    @Test
    void failsWithoutEntryPageOrListener() throws Exception {
        page("happyaxis.jsp");
        // Without dm.do the tool exits 1, saying the URL does not look like the application.
        EarPatcherTest.Result notTheApp = run(List.of(), serve("http"));
        assertEquals(1, notTheApp.code());
        assertTrue(notTheApp.out().contains("] does not appear to be"), notTheApp.out());

        // The port is released before use, so the tool gets a refused connection; the message
        // shows the probed URL built as base plus //dm/dm.do.
        String nobody = "http://127.0.0.1:" + freePort();
        EarPatcherTest.Result refused = run(List.of(), nobody);
        assertNotEquals(0, refused.code());
        assertTrue(refused.out().contains("Failed to open connection to: [" + nobody + "//dm/dm.do]"), refused.out());
    }
}
