/*
 * Runs the UpdateEclipse action one step at a time against an install folder that the @Before
 * method prepares, then reads results back from the shared variables and the files the action
 * rewrites. UPDATE_ECLIPSE_STEP picks the step and UPDATE_ECLIPSE_ERROR returns its code, "0" for
 * success. Steps 2 and 3 run in that order because step 3 reinstalls what step 2 removed. Add-ons
 * are recorded either in the registry file alone or also in a profile file that the action edits.
 * Login and search go to an HTTPS portal started in the test, and one check runs the action in a
 * child JVM.
 */
package com.calvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.portal.Portal;

public class UpdateEclipseTest {
    /**
     * Lists installed add-ons as id=version; the action reads and rewrites it.
     */
    static final String REGISTRY = "install/uninstall/registry-arm.properties";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Properties variables = new Properties();
    private File root;

    @Before
    public void installedEclipseWithTwoAddOns() throws Exception {
        root = tmp.getRoot();
        File plugins = new File(root, "install/eclipse/plugins");
        plugins.mkdirs();
        Files.copy(Sites.LAUNCHER.toPath(), new File(plugins, Sites.LAUNCHER.getName()).toPath());
        // Two add-ons at 1.0, while the site below offers only the profiler at 2.0, so one can be
        // upgraded and one cannot.
        SimpleActionsTest.write(new File(root, REGISTRY), "com.calvonex.profiler=1.0\ncom.calvonex.tracer=1.0\n");
        Sites.site(new File(root, "site"), "com.calvonex.profiler", "2.0", "Profiler");
        // Pairs of name and value; the portal credentials are used only by step 1.
        String[] values = { "USER_INSTALL_DIR", root + "/install", "ECLIPSE_TARGET", "arm",
            "UPDATE_ECLIPSE_SITE_URL", new File(root, "site").toURI().toString(),
            "UPDATE_ECLIPSE_LOG", root + "/update.log", "UPDATE_ECLIPSE_VERSION", "1.0",
            "PORTAL_USERNAME", "alice", "PORTAL_PASSWORD", "secret", "JAVA_HOME", System.getProperty("java.home") };
        for (int i = 0; i < values.length; i += 2)
            variables.setProperty(values[i], values[i + 1]);
    }

    /**
     * Every call makes a new UpdateEclipse over the same variables, so anything carried between
     * steps lives in the variables and the files.
     */
    private String step(String step) throws Exception {
        variables.setProperty("UPDATE_ECLIPSE_STEP", step);
        new UpdateEclipse().install(new InstallerProxy(variables));
        return variables.getProperty("UPDATE_ECLIPSE_ERROR");
    }

    private String uninstall() throws Exception {
        new UpdateEclipse().uninstall(new UninstallerProxy(variables));
        return variables.getProperty("UPDATE_ECLIPSE_ERROR");
    }

    private Properties load(String name) throws Exception {
        Properties properties = new Properties();
        properties.load(new FileInputStream(new File(root, name)));
        return properties;
    }

    @Test
    public void stepZeroTellsWhetherAddOnsAreRegistered() throws Exception {
        // Step 0 succeeds and sets the add-on flag to 1 while the registry has entries; an empty
        // registry sets it to 0.
        assertEquals("0", step("0"));
        assertEquals("1", variables.getProperty("UPDATE_ECLIPSE_ADD_ONS"));
        SimpleActionsTest.write(new File(root, REGISTRY), "");
        step("0");
        assertEquals("0", variables.getProperty("UPDATE_ECLIPSE_ADD_ONS"));
        // Every step appends a heading such as "Step 0:" to the log.
        assertTrue(new String(Files.readAllBytes(new File(root, "update.log").toPath())).contains("Step 0:"));
    }

    @Test
    public void stepOneLogsInAndSearchesThePortalsSite() throws Exception {
        // The portal serves the files folder, so portal:sites/addons names this site.
        Sites.site(new File(root, "files/sites/addons"), "com.calvonex.profiler", "2.0", "Profiler");
        SimpleActionsTest.write(new File(root, "users.properties"), "alice=secret\n");
        // Users file, folder of served files, then the key store and its password for the server's
        // TLS.
        HttpsServer portal = Portal.start(new File(root, "users.properties"), new File(root, "files"),
                                          new File("target/portal.p12"), "changeit");
        try {
            variables.setProperty("UPDATE_ECLIPSE_SITE_URL", "portal:sites/addons");
            // These -D options carry the portal host and trust store settings as variables instead
            // of setting them on this JVM.
            variables.setProperty("UPDATE_ECLIPSE_VM_ARG0", "-Dcom.calvonex.portal.PortalConnection.host=localhost");
            variables.setProperty("UPDATE_ECLIPSE_VM_ARG1", "-Djavax.net.ssl.trustStore=" + new File("target/portal.p12").getAbsolutePath());
            variables.setProperty("UPDATE_ECLIPSE_VM_ARG2", "-Djavax.net.ssl.trustStorePassword=changeit");
            // After a good login VALIDATE is 1, and SEARCH gives each found feature as its quoted
            // label, id and version.
            assertEquals("0", step("1"));
            assertEquals("1", variables.getProperty("UPDATE_ECLIPSE_VALIDATE"));
            assertEquals("\"Profiler\" com.calvonex.profiler 2.0\n", variables.getProperty("UPDATE_ECLIPSE_SEARCH"));

            // A wrong password leaves the login error text in VALIDATE instead of 1.
            variables.setProperty("PORTAL_PASSWORD", "wrong");
            step("1");
            assertEquals("Could not log in: LoginError: Invalid login", variables.getProperty("UPDATE_ECLIPSE_VALIDATE"));
        } finally {
            portal.stop(0);
        }
    }

    @Test
    public void theUpdateManagerRemovesAndReinstallsTheAddOns() throws Exception {
        // Step 2 empties the registry after saving both entries to the backup file.
        assertEquals("0", step("2"));
        assertTrue(load(REGISTRY).isEmpty());
        assertEquals(2, load("install/uninstall/registry-arm-backup.properties").size());

        // Only the profiler is on the site, so step 3 brings it back at 2.0 and lists the tracer
        // as not upgraded, dropping it from the registry.
        assertEquals("0", step("3"));
        assertEquals("{com.calvonex.profiler=2.0}", load(REGISTRY).toString());
        String summary = variables.getProperty("UPDATE_ECLIPSE_SUMMARY");
        assertTrue(summary, summary.contains("upgraded:\n1. Profiler (2.0)\n---\nThe following add-ons were not upgraded:\n"
                                             + "1. com.calvonex.tracer (1.0)\n"));

        // Uninstall removes the reinstalled add-on, which leaves the registry empty.
        assertEquals("0", uninstall());
        assertTrue(load(REGISTRY).isEmpty());
    }

    @Test
    public void p2RemovesAndReinstallsTheAddOns() throws Exception {
        // Listing both feature groups in the profile makes the action work through the profile
        // too.
        SimpleActionsTest.write(new File(root, "install/eclipse/p2/profile.properties"),
            "com.calvonex.profiler.feature.group=1.0\ncom.calvonex.tracer.feature.group=1.0\n");
        SimpleActionsTest.write(new File(root, REGISTRY), "com.calvonex.profiler=1.0\ncom.calvonex.tracer.patch1=1.0\n");
        assertEquals("0", step("2"));
        assertTrue(load("install/eclipse/p2/profile.properties").isEmpty());

        assertEquals("0", step("3"));
        // Only the profiler's group comes back, so the summary counts one add-on not reinstalled.
        assertEquals("{com.calvonex.profiler.feature.group=2.0}", load("install/eclipse/p2/profile.properties").toString());
        assertTrue(variables.getProperty("UPDATE_ECLIPSE_SUMMARY").contains("successfully updated.\n\n"
                                                                          + "Sourcery G++ could not re-install 1 add-ons."));

        // Uninstall fails with code 6 and puts the message in EMSG; rewriting the registry to name
        // only the reinstalled profiler lets the next uninstall succeed.
        assertEquals("6", uninstall());
        assertTrue(variables.getProperty("UPDATE_ECLIPSE_EMSG").contains("com.calvonex.tracer.feature.group is not installed"));
        SimpleActionsTest.write(new File(root, REGISTRY), "com.calvonex.profiler=2.0\n");
        assertEquals("0", uninstall());
        assertTrue(load("install/eclipse/p2/profile.properties").isEmpty());
    }

    @Test
    public void aBadStepOrLogIsAnError() throws Exception {
        // Step 4 is unknown and gives 10; an empty log path then gives 4 for steps and uninstall
        // alike, and a log in a missing folder throws instead.
        assertEquals("10", step("4"));
        variables.setProperty("UPDATE_ECLIPSE_LOG", "");
        assertEquals("4", step("0"));
        assertEquals("4", uninstall());
        variables.setProperty("UPDATE_ECLIPSE_LOG", root + "/missing/update.log");
        try {
            step("0");
            org.junit.Assert.fail();
        } catch (com.zerog.ia.api.pub.FatalInstallException e) {
            assertTrue(e.getMessage().startsWith("Creating log file: "));
        }

        // Without a temporary folder, before the log is open: its own fatal error.
        variables.store(new java.io.FileOutputStream(new File(root, "vars.properties")), null);
        // The child's classpath is this build's classes plus the dependency list in
        // target/classpath.txt.
        String classpath = "target/classes" + File.pathSeparator
            + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
        // java.io.tmpdir names a folder that does not exist, so creating a temporary directory
        // fails before any log opens; errors are merged into the output stream read below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + root + "/missing",
            "-cp", classpath, "standin.RunAction", "com.calvonex.UpdateEclipse", "install", root + "/vars.properties")
            .redirectErrorStream(true).start();
        // With \\A as delimiter, next() returns the whole output up to end of stream.
        String printed = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A").next();
        assertTrue(printed, printed.contains("install: RethrownFatalInstallException: Could not create a temporary directory."));
    }
}
