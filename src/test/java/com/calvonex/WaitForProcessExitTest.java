/*
 * Exercises the WaitForProcessExit action, which needs a native library from the project
 * directory, by naming processes in WFPE_NAME and reading the result from WFPE_RESULT. The
 * processes waited on are copies of /bin/sleep under unique names, so no other process shares the
 * name. Results are a poll count, TIMEOUT or ERROR, and a bad setup also throws
 * FatalInstallException.
 */
package com.calvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** The library loads once a JVM, so the test without it runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WaitForProcessExitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Properties variables = new Properties();

    /**
     * The same Properties serves every run, so WFPE_RESULT stays readable even when install
     * throws.
     */
    private String run(String projectDir, String names, String timeout) throws Exception {
        variables.setProperty("IA_PROJECT_DIR", projectDir);
        variables.setProperty("WFPE_NAME", names);
        variables.setProperty("WFPE_TIMEOUT", timeout);
        new WaitForProcessExit().install(new InstallerProxy(variables));
        return variables.getProperty("WFPE_RESULT");
    }

    private String run(String names, String timeout) throws Exception {
        // Points the project directory at target/resources, where the tests that need the library
        // expect it.
        return run(new File("target/resources").getAbsolutePath(), names, timeout);
    }

    /** Starts a copy of sleep under a name of its own. */
    private Process start(String name, String seconds) throws Exception {
        File program = new File(tmp.getRoot(), name);
        // The copy gives the process a file name of its own; it must be executable before it can
        // start.
        Files.copy(new File("/bin/sleep").toPath(), program.toPath());
        program.setExecutable(true);
        return new ProcessBuilder(program.getPath(), seconds).start();
    }

    @Test
    public void a_withoutTheLibraryTheResultIsAnError() throws Exception {
        try {
            // The temporary folder holds no library, so loading fails and the result is ERROR.
            run(tmp.getRoot().getPath(), "x", "5");
            fail();
        } catch (FatalInstallException e) {
            assertTrue(e.getMessage().startsWith("loading DLL failed"));
        }
        assertEquals("ERROR", variables.getProperty("WFPE_RESULT"));
    }

    @Test
    public void b_countsThePollsUntilTheProcessEnds() throws Exception {
        // nanoTime makes the name unique to this run.
        String name = "wfpe-" + System.nanoTime();
        start(name, "2");
        // Names are separated by colons and the first matches nothing; a 2-second sleep under a
        // timeout of 10 gives 2 or 3 polls, depending on when polling begins.
        assertTrue(run("no-such-task-here:" + name, "10").matches("[23]"));
        // Once the process has ended, no poll is counted and the result is 0.
        assertEquals("0", run("no-such-task-here:" + name, "10"));
    }

    @Test
    public void c_reportsATimeoutOrABadTimeout() throws Exception {
        Process p = start("wfpe-" + System.nanoTime(), "30");
        // The folder holds only this one copy, so its single entry gives the name.
        String name = new File(tmp.getRoot().list()[0]).getName();
        try {
            // A 30-second sleep outlives a timeout of 1.
            assertEquals("TIMEOUT", run(name, "1"));
            try {
                // A non-numeric timeout fails, and the message names the variable.
                run(name, "never");
                fail();
            } catch (FatalInstallException e) {
                assertTrue(e.getMessage().contains("$WFPE_TIMEOUT$"));
            }
            assertEquals("ERROR", variables.getProperty("WFPE_RESULT"));
        } finally {
            // destroy keeps the 30-second sleep from outliving the test.
            p.destroy();
        }
    }
}
