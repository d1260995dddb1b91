/*
 * Runs several small installer actions, one call each, through an InstallerProxy made from
 * alternating names and values. write() and proxy() are shared helpers that the other test classes
 * call too. The delete tests build an install folder of eight entries and check which survive
 * depending on whether an upgrade file exists. The other tests start a launcher script and wait
 * for its output, wait for a file to disappear, and expect an abort with its exit code.
 */
package com.calvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleActionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static InstallerProxy proxy(String... nameValues) {
        Properties variables = new Properties();
        // Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int i = 0; i < nameValues.length; i += 2)
            variables.setProperty(nameValues[i], nameValues[i + 1]);
        return new InstallerProxy(variables);
    }

    static void write(File file, String text) throws IOException {
        // Missing parent folders are created so callers can name nested paths; a bare file name
        // has no parent and would throw NullPointerException here.
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    private File eclipseWithFiles() throws IOException {
        File eclipse = new File(tmp.getRoot(), "eclipse");
        // Each name leaves one top-level entry, eight in all, so eclipse.list() shows exactly what
        // an action kept.
        for (String name : new String[] { "eclipse.ini", "artifacts.xml", "p2/a", "configuration/b",
                                          "features/c", "plugins/d", "dropins/e", "readme.txt" })
            write(new File(eclipse, name), "x");
        return eclipse;
    }

    @Test
    public void deleteEclipseRemovesOnlyTheKnownFilesOnAFreshInstall() throws Exception {
        File eclipse = eclipseWithFiles();
        // The named upgrade file does not exist, so the install counts as fresh and the delete
        // runs.
        new DeleteEclipse().install(proxy("USER_INSTALL_DIR", tmp.getRoot().getPath(),
                "UPGRADE_PROPERTIES_FILE", new File(tmp.getRoot(), "none").getPath()));
        // Only readme.txt survives because it is the one name outside the set the action deletes.
        assertEquals("[readme.txt]", java.util.Arrays.toString(eclipse.list()));
    }

    @Test
    public void deleteEclipseLeavesAnUpgradeAloneUntilTheUpgradePropertiesAreDeleted() throws Exception {
        File eclipse = eclipseWithFiles();
        File upgrade = new File(tmp.getRoot(), "upgrade.properties");
        write(upgrade, "calvonex.upgrade=1\n");
        InstallerProxy ip = proxy("USER_INSTALL_DIR", tmp.getRoot().getPath(),
                                  "UPGRADE_PROPERTIES_FILE", upgrade.getPath());
        new DeleteEclipse().install(ip);
        // All eight entries stay while the upgrade file exists.
        assertEquals(8, eclipse.list().length);
        // Scans this process's open descriptors, a Linux-only view, to show the action closed the
        // upgrade file after reading it.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(upgrade.getCanonicalPath().equals(fd.getCanonicalPath()));

        // Deleting the file ends the upgrade state that EclipseUtils.upgrading reads from it.
        new DeleteUpgradeProperties().install(ip);
        assertFalse(upgrade.exists());
        assertFalse(EclipseUtils.upgrading(ip));
    }

    @Test
    public void exitInstallerAbortsWithCodeOne() throws Exception {
        try {
            new ExitInstaller().install(proxy());
            fail();
        } catch (InstallerProxy.Aborted e) {
            assertEquals(1, e.code);
        }
    }

    @Test
    public void launchEclipseStartsTheLauncherInTheLaunchDirectory() throws Exception {
        File script = new File(tmp.getRoot(), "launcher.sh");
        File dir = tmp.newFolder("launch");
        // The script writes a temporary name and then renames it, so "started" appears only with
        // its full content.
        write(script, "#!/bin/sh\npwd > started.tmp && mv started.tmp started\n");
        script.setExecutable(true);
        new LaunchEclipse().install(proxy("ECLIPSE_LAUNCHER", script.getPath(), "LAUNCH_DIRECTORY", dir.getPath()));
        File started = new File(dir, "started");
        // Up to 100 polls at 100 ms, about ten seconds, because the launcher may still be running
        // when install returns.
        for (int i = 0; i < 100 && !started.exists(); i++)
            Thread.sleep(100);
        // pwd printed the working directory, which shows the launcher ran in LAUNCH_DIRECTORY.
        assertEquals(dir.getCanonicalPath(), new String(Files.readAllBytes(started.toPath())).trim());

        try {
            // A launcher path that does not exist must give a nonfatal error whose message
            // includes that path.
            new LaunchEclipse().install(proxy("ECLIPSE_LAUNCHER", new File(dir, "missing").getPath(),
                                              "LAUNCH_DIRECTORY", dir.getPath()));
            fail();
        } catch (NonfatalInstallException e) {
            assertTrue(e.getMessage().contains("missing"));
        }
    }

    /**
     * Returns "returned" on a normal return and otherwise the exception's message, so one
     * assertEquals can check every outcome.
     */
    private static String waitForFileRemoval(String file, String timeout) {
        try {
            new WaitForFileRemoval().install(proxy("WFFR_FILE", file, "WFFR_TIMEOUT", timeout));
            return "returned";
        } catch (InstallException e) {
            return e.getMessage();
        }
    }

    @Test
    public void waitForFileRemovalReturnsOnRemovalAndFailsOnTimeoutOrABadNumber() throws Exception {
        final File file = tmp.newFile("busy");
        // Deletes the file after 1.5 seconds while the action is still waiting on it, so a normal
        // return is expected.
        new Thread() {
            public void run() {
                try { Thread.sleep(1500); } catch (InterruptedException e) { }
                file.delete();
            }
        }.start();
        assertEquals("returned", waitForFileRemoval(file.getPath(), "5"));
        assertTrue(tmp.newFile("stays").exists());
        // A file that is never removed must run into the timeout of 1.
        assertEquals("Timeout exceeded.", waitForFileRemoval(new File(tmp.getRoot(), "stays").getPath(), "1"));
        // A timeout that is not a number is rejected.
        assertEquals("Invalid timeout specified.", waitForFileRemoval(file.getPath(), "soon"));
    }
}
