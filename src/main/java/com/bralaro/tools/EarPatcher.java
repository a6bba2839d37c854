/*
 * Either probes a running server over HTTP(S) for the Axis pages or rewrites an EAR file without
 * them, depending on whether the single argument starts with "http". For a file, processEarFile
 * streams every EAR entry into a temporary zip. WAR entries whose names match warFilePattern are
 * rewritten by processWarFile, which drops nested entries matching badFilePattern. main then
 * renames the original to a ".bak" file and moves the temporary file into its place. Checked
 * exceptions raised inside the lambdas are turned into RuntimeExceptions by wrapErrorsAsRuntime.
 */
package com.bralaro.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * PURPOSE:
 *
 *     A tool that removes the Axis pages from the War files inside
 *     an Ear file, or checks a running DM instance for their presence.
 *
 * USAGE:
 *
 * <code>java -jar . '${path_to_dm_app_module.ear_or_url}</code>
 *
 * LOG LEVEL:
 *
 * Set log level by passing <code>-Dlog.level=debug</code> before the
 * <code>-jar</code> option.
 */
public final class EarPatcher {

    static {
        /*
         * Configure logging to System.out. The level can be set via
         * the system property -Dlog.level=<debug|info|warn|error>
         */
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // Static initializers run in textual order, so this block sets the simple logger's
        // properties before the logger field below is created; with no -Dlog.level the level is
        // info.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", System.getProperty("log.level","info"));
    }

    private final static Logger log = LoggerFactory.getLogger(EarPatcher.class);

    /**
     * Anchored at both ends and applied to the full entry name, so only WARs at the EAR root
     * match; "web-2.1.0.war" matches, while "lib/web-2.1.0.war" does not.
     */
    private final static Pattern warFilePattern = Pattern.compile("^(?:com.efstech.pdm-)?(?:web|web-struts|websvc-v1)-\\d+.\\d+.\\d+(?:-SNAPSHOT)?.war$");
    /**
     * Also matched against the full entry name, so only these three names at the WAR root are
     * dropped; "axis/happyaxis.jsp" would be copied unchanged.
     */
    private final static Pattern badFilePattern = Pattern.compile("^(?:happyaxis.jsp|fingerprint.jsp|AdminInstructions.html)$");
    private static final int DEFAULT_BUFFER_SIZE = 8192;



    /**
     * Reports true only for status 200. Any failure to build, open or read the connection becomes
     * a RuntimeException, which main does not catch, so it ends the run. The connection is
     * disconnected on every path.
     */
    private static boolean pageExists(String url) {

        HttpURLConnection con = null;

        try {

            if (url.startsWith("https")) {
                // Accept any certificate and host name
                final TrustManager[] trustAllCerts = new TrustManager[]{
                        new X509TrustManager() {
                            public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                            }

                            public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                            }

                            public X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }
                        }
                };

                final SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

                final HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
                https.setHostnameVerifier((hostname,sslSession) -> true);
                con = https;
            } else {
                con = (HttpURLConnection) new URL(url).openConnection();
            }
            // Without this, a redirect, for example to a login page, would be followed and a 200
            // from its target would count as the page existing.
            con.setInstanceFollowRedirects(false);
            con.connect();

            return con.getResponseCode() == HttpURLConnection.HTTP_OK;
        }catch (Exception e){
            throw new RuntimeException("Failed to open connection to: [" + url + "]. " + e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }


    /**
     * Exit code 1 means wrong usage or not a DM instance; 2 means an unreadable input or an
     * unwritable directory.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            printUsageAndExit();
        }

        String argVal = args[0];

        // Covers both "http" and "https"; every other argument is treated as a file path.
        if (argVal.startsWith("http")) {

            final String dmUrl = (argVal.endsWith("/") ? argVal : argVal + "/").replace("/dm/","/");

            // The first probe checks that the server is a DM instance at all; a non-200 answer
            // stops here with exit code 1.
            if (!pageExists(dmUrl + "/dm/dm.do")){
                log.error("Provided URL [{}] does not appear to be a DM instance, please specify the 'base URL', for example 'https://my-server:8080'", argVal);
                System.exit(1);
            }

            log.info("CHECKING [{}] FOR PRESENCE OF AXIS PAGES ...", dmUrl);

            log.info("  * Frontend UI: " + (pageExists(dmUrl + "/dm/happyaxis.jsp") ? "[VULNERABLE PAGES FOUND!]" : "[OKAY]"));
            log.info("  * WSv1       : " + (pageExists(dmUrl + "/dm/happyaxis.jsp") ? "[VULNERABLE PAGES FOUND!]" : "[OKAY]"));
        }
        else {
            File earPath = new File(argVal);

            // canRead is false for a missing file, so this one test also covers a path that does
            // not exist.
            if (!earPath.canRead() || !earPath.isFile()) {
                log.error("Ear file [{}] either does not exist, is not readable, or is not a file.", earPath);
                System.exit(2);
            }

            // The backup and the replacement are both created next to the EAR. getAbsoluteFile
            // gives a bare file name a parent directory, resolved against the working directory.
            if (!earPath.getAbsoluteFile().getParentFile().canWrite()) {
                log.error("Unable to write to Ear file location: [{}]", earPath.getAbsoluteFile().getParent());
                System.exit(2);
            }


            // The original file is not touched until the temporary copy has been fully written.
            File processedFilePath = new EarPatcher().processEarFile(earPath);

            try {
                final File backupLocation = new File(earPath.getAbsolutePath().concat(".bak"));
                log.info("Moving existing file to: [{}]", backupLocation);
                // Files.move without options fails if the target exists, so a leftover ".bak"
                // stops the run here. The original then stays in place, and the processed file is
                // left for a manual move.
                Files.move(earPath.toPath(), backupLocation.toPath());

                log.info("Moving processed file to: [{}]", earPath);
                // If this move fails, the original already sits at the ".bak" path, and the log
                // names the temporary file to move by hand.
                Files.move(processedFilePath.toPath(), earPath.toPath());
                log.info("Completed patching process");
            } catch (Exception e) {
                log.error("Failed to complete move operation ({}), processed file [{}] can be moved manually.", e.getMessage(), processedFilePath);
            }
        }
    }

    private static void printUsageAndExit() {

        // The jar name comes from the code source location, so the usage text shows whatever name
        // the jar was launched under.
        String jarName = new File(EarPatcher.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();

        System.out.printf("Examplesoft DM IDV Security Patch tool.\n" +
                "Version 1.0\n" +
                "For further assistance please contact the Examplesoft support desk.\n" +
                "\n" +
                "Usage:\n" +
                "  %s [DM URL]                     : Test for the presence of the vulnerable pages\n" +
                "  %s [path/to/pdm_app_module.ear] : Modify the EAR file to remove the vulnerable pages\n",
                jarName, jarName ) ;
        System.exit(1);
    }

    /**
     * Writes to a new temporary ".zip" file in the default temp directory and returns it. If
     * anything fails, the temporary file is deleted and the exception is rethrown.
     */
    private File processEarFile(File earPath) throws IOException {

        final Path earTempPath = Files.createTempFile("pdm_ear",".zip");

        try (final ZipOutputStream earTempZipFile = new ZipOutputStream(Files.newOutputStream(earTempPath))) {
            try (final ZipFile pdmEarFile = new ZipFile(earPath)) {

                earTempZipFile.setComment(pdmEarFile.getComment());

                pdmEarFile.stream().forEach(pdmEarFileEntry -> {

                    log.debug("Processing Ear File entry: [{}]", pdmEarFileEntry.getName());

                    // Directories and non-matching entries keep their original ZipEntry, so their
                    // metadata is copied unchanged.
                    if (pdmEarFileEntry.isDirectory() || !warFilePattern.matcher(pdmEarFileEntry.getName()).matches()){
                        copyZipEntry(pdmEarFileEntry, pdmEarFile, earTempZipFile);
                    } else {
                        // A fresh entry is used because the rewritten WAR's size and CRC differ
                        // from those recorded for the original.
                        final ZipEntry newWarFileEntry = entryFromExisting(pdmEarFileEntry);
                        wrapErrorsAsRuntime("Failed to insert zip entry", () -> earTempZipFile.putNextEntry(newWarFileEntry));
                        // A second ZipOutputStream writes the nested WAR into the current EAR
                        // entry. processWarFile calls finish rather than close on it, so the outer
                        // EAR stream stays open for the following entries.
                        processWarFile(pdmEarFileEntry, pdmEarFile, new ZipOutputStream(earTempZipFile));
                    }
                });
            }
        } catch (Exception e){
            if (!earTempPath.toFile().delete()){
                log.warn("Failed to clean up temporary ear file: [{}]", earTempPath);
            }
            throw e;
        }

        return earTempPath.toFile();
    }

    private void processWarFile(ZipEntry earFileWarEntry, ZipFile parent, ZipOutputStream warFileOutputStream) {
        log.info("Found and processing target War file: [{}]", earFileWarEntry.getName());

        // getNextEntry places the stream at each nested entry's data, and a read then stops at
        // that entry's end.
        try (ZipInputStream warFileEntryStream = new ZipInputStream(parent.getInputStream(earFileWarEntry))) {

            ZipEntry warFileEntry;
            while ((warFileEntry = warFileEntryStream.getNextEntry()) != null) {

                log.debug("Processing War File warFileEntry: [{}]", warFileEntry.getName());

                if (badFilePattern.matcher(warFileEntry.getName()).matches()){
                    log.info("Found and removing problematic file [{}]", warFileEntry.getName());
                    // Leave the entry out of the rewritten War
                    continue;
                }

                copyZipEntry(warFileEntry, warFileEntryStream, warFileOutputStream);
            }

        } catch (Exception e) {
            throw new RuntimeException("Failed to process War File: [" + earFileWarEntry.getName() + "]", e);
        } finally {
            try {
                // Completes the nested War archive within the current Ear entry
                warFileOutputStream.finish();
            } catch (IOException e) {
                log.error("Failed to finish writing zip file entry for: [{}]", earFileWarEntry.getName());
            }
        }
    }

    /**
     * No time is copied, so ZipOutputStream stamps the new WAR entry with the current time.
     */
    private ZipEntry entryFromExisting(ZipEntry originalEntry) {

        // Copy metadata entry from the original
        ZipEntry newZipEntry = new ZipEntry(originalEntry.getName());
        newZipEntry.setComment(originalEntry.getComment());
        // A STORED entry needs its size and CRC before the rewritten War is written, so that one is deflated
        newZipEntry.setMethod(originalEntry.getMethod() == ZipEntry.STORED ? ZipEntry.DEFLATED : originalEntry.getMethod());

        return newZipEntry;
    }

    /**
     * Opens the entry's data from the archive and adds the archive name to the error message.
     */
    private void copyZipEntry(ZipEntry entry, ZipFile parent, ZipOutputStream zipOut) {
        wrapErrorsAsRuntime("Zip entry copy failed for [" + entry.getName() + "] to [" + parent.getName() + "]", () -> copyZipEntry(entry, parent.getInputStream(entry), zipOut));
    }

    private void copyZipEntry(ZipEntry entry, InputStream contentStream, ZipOutputStream zipOut) {

        wrapErrorsAsRuntime("Zip entry copy failed for [" + entry.getName() + "]", () -> {
            zipOut.putNextEntry(entry);

            // The buffered wrapper is not closed. Closing it would also close a ZipInputStream
            // source and end the loop over the WAR's remaining entries.
            transferTo(new BufferedInputStream(contentStream), zipOut);
        });
    }

    /*
     * Copies all remaining bytes from in to out and returns the
     * number of bytes copied.
     */
    private long transferTo(InputStream in, OutputStream out) throws IOException {
        Objects.requireNonNull(out, "out");
        long transferred = 0L;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int read;
        // The loop runs until read returns -1; for an entry read through ZipInputStream, that
        // means the end of the current entry, not of the whole WAR.
        while ((read = in.read(buffer, 0, DEFAULT_BUFFER_SIZE)) >= 0) {
            out.write(buffer, 0, read);
            transferred += read;
        }
        return transferred;
    }

    /**
     * RuntimeExceptions pass through unchanged, so nested calls keep the innermost message. For
     * example, the ZipFile overload of copyZipEntry wraps the stream overload, and a failure
     * inside it keeps the inner "Zip entry copy failed for [name]" message rather than getting a
     * second wrapper.
     */
    private void wrapErrorsAsRuntime(String msg, ThrowingAction action){
        try {
            action.performAction();
        } catch (Exception e) {
            if (e instanceof RuntimeException){
                throw (RuntimeException)e;
            }
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Unlike Runnable, this lets the lambdas throw checked exceptions such as the IOException from
     * putNextEntry.
     */
    @FunctionalInterface
    private interface ThrowingAction {
        void performAction() throws Exception;
    }

}
