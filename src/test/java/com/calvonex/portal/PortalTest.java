/*
 * Exercises the portal client, SGXXPortalConnection, against an HTTPS portal that serves a
 * temporary folder for the whole class. Most tests use its command-line entry with System.out
 * swapped for a buffer, so printed results can be compared, and a PortalException is turned into
 * an "error: " string. The client takes its host from a system property that @BeforeClass sets to
 * localhost, and trusts the portal through the JSSE trust store properties, which point at the
 * portal's own key store. These settings are global to the process, so a test that changes them
 * sets them back.
 */
package com.calvonex.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.portal.Portal;

/** The client against the stand-in portal on this machine. */
public class PortalTest {
    /**
     * A class rule, so one folder lasts for all tests and the served files stay in place.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The system property the client reads to choose the portal host.
     */
    static final String HOST = "com.calvonex.portal.PortalConnection.host";
    static HttpsServer server;

    static File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    @BeforeClass
    public static void startPortal() throws Exception {
        write("files/notes/hello.txt", "hello\nportal\n");
        server = Portal.start(write("users.properties", "alice=secret\n"), new File(tmp.getRoot(), "files"),
                              new File("target/portal.p12"), "changeit");
        // JSSE reads the trust store properties when it first builds its default context, so they
        // are set before any connection.
        System.setProperty(HOST, "localhost");
        System.setProperty("javax.net.ssl.trustStore", "target/portal.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopPortal() {
        server.stop(0);
    }

    /** Runs a command line as alice; returns what it printed, or "error: " and the message. */
    static String run(String... command) {
        // Four slots for the fixed login options, followed by the command.
        String[] args = new String[command.length + 4];
        System.arraycopy(new String[] { "-u", "alice", "-p", "secret" }, 0, args, 0, 4);
        System.arraycopy(command, 0, args, 4, command.length);
        return runArgs(args);
    }

    static String runArgs(String... args) {
        // The real stream is kept and restored in finally, even when the command throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new SGXXPortalConnection().executeCommandLine(args);
            // trim drops the trailing newline, so a command that prints nothing compares equal to
            // "".
            return printed.toString().trim();
        } catch (PortalException e) {
            return "error: " + e.getMessage();
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        // A successful login prints nothing.
        assertEquals("", run("login"));
        try {
            new SGXXPortalConnection().executeCommandLine(new String[] { "-u", "alice", "-p", "wrong", "login" });
            fail();
        } catch (PortalException e) {
            assertEquals("Could not log in: LoginError: Invalid login", e.getMessage());
            assertEquals(PortalException.PORTAL_LOGIN_FAIL, e.getErrorCode());
        }
    }

    @Test
    public void licenceRequestsAreRefusedWithStatusOne() throws Exception {
        String classpath = "target/classes" + File.pathSeparator
            + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
        // A child JVM lets the test check the command's exit status and error stream.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-D" + HOST + "=localhost",
            "-cp", classpath, "com.calvonex.portal.SGXXPortalConnection", "-u", "alice", "-p", "secret",
            "request-license", "-h", "linux", "-a", "arm", "-o", "eabi", "-i", "0123").start();
        Scanner err = new Scanner(p.getErrorStream()).useDelimiter("\\A");
        assertEquals("error: Licences are refused by this stand-in portal.", err.next().trim());
        assertEquals(1, p.waitFor());

        // In-process, the other licence commands also report refusal in what run returns.
        assertTrue(run("mips-get-license", "-x", "2027-01-01", "-i", "1", "2").contains("refused"));
        assertTrue(run("reseller-get-license", "-s", "1", "-h", "1").contains("refused"));
    }

    @Test
    public void aResellerCreatesACustomerAndItsSubscription() {
        // Creating a customer prints its numeric id, which the subscription below uses.
        String customer = run("reseller-create-user", "-n", "Bob", "-a", "bob@example.org",
                              "--street-address1", "1 Road", "--city", "Town", "--country", "UK");
        assertTrue(customer.matches("[0-9]+"));
        String[] subscription = { "reseller-create-subscription", "-c", customer, "-h", "linux", "-a", "arm",
                                  "-o", "eabi", "-e", "pro", "-s", "3", "-i", "order-1" };
        assertTrue(run(subscription).matches("[0-9]+"));
        // Index 2 holds the customer id after -c, so this swaps in an unknown one.
        subscription[2] = "999";
        assertEquals("error: Unknown customer: 999", run(subscription));
    }

    @Test
    public void releasesAndTheirDocsAreUploaded() throws Exception {
        assertEquals("", run("upload-release", "-a", "arm", "-o", "eabi", "-v", "1.0", "-t", "release",
                             "-e", "pro", "lite", "--package", "a.tar", "b.tar"));
        String manifest = write("manifest", "release 1.0\n").getPath();
        assertEquals("", run("upload-release-by-manifest", manifest));
        assertEquals("", run("upload-release-by-manifest", "--delay", manifest));
        assertEquals("", run("upload-release-docs", "-a", "arm", "-o", "eabi", "-v", "1.0", "-e", "pro", "--doc", "g.pdf"));
        // With required options missing, the result names MissingOptionException.
        assertTrue(run("upload-release", "-a", "arm").contains("MissingOptionException"));
    }

    @Test
    public void badCommandLinesAreErrors() {
        assertEquals("error: Unknown Sourcery G++ Portal command: frobnicate", run("frobnicate"));
        // Without -u the command line cannot run.
        assertEquals("error: Unable to execute Sourcery G++ Portal command-line.", runArgs("-p", "secret", "login"));
    }

    @Test
    public void aKeyStoreGivesTheKeyAndTrust() {
        // The key store option uses one file for the client key and the trust; a wrong key
        // password gives an error.
        assertEquals("", run("--key-store", "target/portal.p12", "--key-password", "changeit", "login"));
        assertTrue(run("--key-store", "target/portal.p12", "--key-password", "wrong", "login").startsWith("error:"));
    }

    /** A server at 127.0.0.2:443 whose every answer breaks off in the body. */
    static ServerSocket brokenBodies() throws Exception {
        final ServerSocket server = Portal.context(new File("target/portal.p12"), "changeit").getServerSocketFactory().createServerSocket(443, 0, InetAddress.getByName("127.0.0.2"));
        new Thread(() -> {
            while (true) {
                // One connection at a time; try-with-resources closes each socket after its
                // answer.
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads request headers up to the blank line; a closed stream makes readLine
                    // return null, which throws and ends the thread.
                    while (!in.readLine().isEmpty()) { }
                    // The chunk size zz is not hexadecimal, so the client fails while reading the
                    // body.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n".getBytes());
                } catch (Exception e) {
                    // Closing the server socket makes accept throw, which ends the loop here.
                    return;
                }
            }
        }).start();
        return server;
    }

    @Test(timeout = 20000)
    public void theLibraryFetchesFilesAfterLogin() throws Exception {
        SGXXPortalConnection portal = new SGXXPortalConnection();
        portal.login("alice", "secret");
        assertEquals("hello\nportal\n", portal.doGet("notes/hello.txt"));
        // The URL names another host, yet the content comes from this portal.
        InputStream in = portal.doGetRaw(new URL("https://elsewhere/GNUToolchain/notes/hello.txt"));
        assertEquals("hello\nportal\n", new Scanner(in).useDelimiter("\\A").next());
        in.close();

        // A body that breaks off gives its error and frees the connection for the next request.
        ServerSocket broken = brokenBodies();
        System.setProperty(HOST, "127.0.0.2");
        try {
            // Three attempts: if a failed body kept its connection busy, a later request would
            // hang and the 20-second timeout would end the test.
            for (int i = 0; i < 3; i++) {
                try {
                    portal.doGet("notes/hello.txt");
                    fail();
                } catch (IOException e) {
                    // expected
                }
            }
        } finally {
            // Restored even on failure so that later tests reach the portal on localhost.
            System.setProperty(HOST, "localhost");
            broken.close();
        }
    }
}
