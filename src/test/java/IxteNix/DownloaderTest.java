/*
 * Tests the updater end to end: each test gets a fresh application folder holding lib/old.jar and
 * a settings.properties that points at an HttpServer on localhost, which serves files out of a
 * sibling release folder. The release helper fills that folder with files and a matching
 * version.properties, then Downloader.main runs once. The log handler collects every message so
 * the tests can check the update and the final "Launching" line. The last test calls
 * Downloader.normalisedVersion directly, with no server traffic.
 */
package IxteNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Downloader.main in a temporary application folder against a release served on localhost.
 */
class DownloaderTest {

    @TempDir
    Path root;
    private Path app;
    private Path release;
    private HttpServer server;
    /**
     * Formatted log messages in arrival order; each test starts with an empty list because JUnit
     * makes a new instance per test.
     */
    private final List<String> log = new ArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // formatMessage fills in the record's parameters, so the tests can match whole
            // sentences.
            log.add(String.valueOf(new SimpleFormatter().formatMessage(record)));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void setUp() throws IOException {
        app = Files.createDirectories(root.resolve("app"));
        release = Files.createDirectories(root.resolve("release"));
        Files.createDirectories(app.resolve("lib"));
        Files.writeString(app.resolve("lib/old.jar"), "old");
        // Settings.getCurrentDir reads user.dir, and getTempDirectory puts its Downloader folder
        // under java.io.tmpdir, so both now resolve inside the JUnit temp folder.
        System.setProperty("user.dir", app.toString());
        System.setProperty("java.io.tmpdir", root.toString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // substring(1) drops the leading slash, so a request for /lib/new.jar maps to
            // release/lib/new.jar.
            Path file = release.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 with no body, which makes a missing release file
                // look like a failed download.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        Files.writeString(app.resolve("settings.properties"),
                "update.server=http://127.0.0.1:" + server.getAddress().getPort() + "/\nexecutable=App.exe\n");
        // Attached for the run and removed in tearDown, so the Downloader's logger does not keep
        // adding messages to this test's list.
        Downloader.getLogger().addHandler(handler);
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        Downloader.getLogger().removeHandler(handler);
    }

    /** Serves each name with content "content of name" and a version.properties listing them with their SHA-256. */
    private void release(String javaVersion, String... names) throws Exception {
        StringBuilder version = new StringBuilder("VERSION=2\nBUILD=5\nBUILD_DATE=2026-12-01\njava.version=" + javaVersion
                + "\nfilecount=" + names.length + "\n");
        for (int i = 0; i < names.length; i++) {
            byte[] content = ("content of " + names[i]).getBytes();
            Files.createDirectories(release.resolve(names[i]).getParent());
            Files.write(release.resolve(names[i]), content);
            // Lower-case hex, the same form that Globals.getHexString produces.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
            // For i = 0 and name lib/new.jar this appends file0=lib/new.jar and then hash0=
            // followed by the 64 hex digits.
            version.append("file").append(i).append('=').append(names[i]).append("\nhash").append(i).append('=').append(hash).append('\n');
        }
        Files.writeString(release.resolve("version.properties"), version);
    }

    private String launched() {
        // Returns "" when nothing was launched, so the assertion fails with a readable message
        // instead of throwing.
        return log.stream().filter(line -> line.startsWith("Launching")).findFirst().orElse("");
    }

    @Test
    void updatesTheApplicationAndStartsIt() throws Exception {
        release("1.8.0_151", "lib/new.jar", "App.exe", "App.jar", "notes.txt");
        Downloader.main(new String[0]);

        assertEquals("content of lib/new.jar", Files.readString(app.resolve("lib/new.jar")));
        assertEquals("content of notes.txt", Files.readString(app.resolve("notes.txt")));
        assertFalse(Files.exists(app.resolve("lib/old.jar")));
        assertFalse(Files.exists(app.resolve("App.exe")));
        assertTrue(Files.isExecutable(app.resolve("App.jar")));
        assertFalse(log.contains("Hash error."));
        assertFalse(Files.exists(root.resolve("Downloader")));
        // VERSION=2 and BUILD=5 from the release helper show up as "version 2.5", followed by
        // BUILD_DATE in parentheses.
        assertTrue(launched().endsWith(app.resolve("App.jar") + ", executable, success, System updated to version 2.5 (2026-12-01)]"), launched());
    }

    @Test
    void refusesWhenTheRequiredJavaIsNewer() throws Exception {
        // The required Java version is set above any real one, so the update is refused and the
        // old files stay in place.
        release("99.0", "notes.txt");
        Downloader.main(new String[0]);

        assertTrue(Files.exists(app.resolve("lib/old.jar")));
        assertFalse(Files.exists(app.resolve("notes.txt")));
        assertTrue(launched().contains("executable, error, Couldn't update the program to version 2.5 (2026-12-01). It requeres at least java version 99.0"), launched());
    }

    @Test
    void reportsAnUnreachableServer() throws Exception {
        // Stopping the server before the run makes every request fail.
        server.stop(0);
        Downloader.main(new String[0]);

        assertTrue(Files.exists(app.resolve("lib/old.jar")));
        assertTrue(launched().endsWith("executable, error, Couldn't update the system.]"), launched());
    }

    @Test
    void keepsTheInstalledProgramWhenADownloadFails() throws Exception {
        release("1.8", "lib/new.jar", "notes.txt");
        // One listed file now answers 404 and the other no longer matches its listed hash.
        Files.delete(release.resolve("lib/new.jar"));
        Files.writeString(release.resolve("notes.txt"), "tampered");
        Downloader.main(new String[0]);

        assertEquals(10, log.stream().filter("Hash error."::equals).count());
        assertTrue(Files.exists(app.resolve("lib/old.jar")));
        assertFalse(Files.exists(app.resolve("notes.txt")));
        assertTrue(launched().endsWith("executable, error, Couldn't update the system.]"), launched());
    }

    @Test
    void skipsNamesThatLeaveTheFolder() throws Exception {
        // The name climbs out of the application folder; the test expects it to be logged as
        // invalid and the valid file to be installed anyway.
        release("1.8", "../outside.txt", "notes.txt");
        Downloader.main(new String[0]);

        assertTrue(log.contains("Invalid file name ../outside.txt"), log.toString());
        assertTrue(log.stream().noneMatch(line -> line.endsWith("/../outside.txt")), log.toString());
        assertEquals("content of notes.txt", Files.readString(app.resolve("notes.txt")));
    }

    @Test
    void ordersVersionsByTheirNumbers() {
        assertTrue(Downloader.normalisedVersion("1.8.0.151", ".", 4).compareTo(Downloader.normalisedVersion("17.0.15", ".", 4)) < 0);
        // A plain string comparison would put "10" before "9"; the expected order is the numeric
        // one.
        assertTrue(Downloader.normalisedVersion("9", ".", 4).compareTo(Downloader.normalisedVersion("10", ".", 4)) < 0);
        assertTrue(Downloader.normalisedVersion("17.0.15", ".", 4).compareTo(Downloader.normalisedVersion("17.0.9", ".", 4)) > 0);
    }
}
