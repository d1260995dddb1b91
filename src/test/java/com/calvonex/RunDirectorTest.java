/*
 * Drives RunDirector's install and uninstall through installer proxies built over one shared
 * Properties object of installer variables, against resources that Sites builds in a temporary
 * folder. The @Before method fills the variables every test needs, and install() adds a project
 * directory of fresh resources before running the action. Results are read back from the files
 * under the install folder, mainly the profile file the director keeps, and from variables the
 * action writes back into the same Properties.
 */
package com.calvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunDirectorTest {
    /**
     * Ids get .feature.group appended to name the unit the profile records, as in IDE +
     * ".feature.group" below.
     */
    static final String IDE = "com.calvonex.arm.sourcerygxx";
    static final String ADDON = "com.calvonex.profiler";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each proxy a test makes wraps this object, so values an action writes back can be read here
     * after it returns.
     */
    private Properties variables = new Properties();
    private File eclipse;

    @Before
    public void variables() {
        // The install root; the IDE lands in its eclipse folder, which the eclipse field names.
        variables.setProperty("USER_INSTALL_DIR", tmp.getRoot().getPath());
        variables.setProperty("ECLIPSE_TARGET", "arm");
        // Only the profiler add-on is requested; the resources built in install() offer it at
        // version 2.0.
        variables.setProperty("ECLIPSE_ADDON_IUS", ADDON + ".feature.group");
        variables.setProperty("JAVA_HOME", System.getProperty("java.home"));
        eclipse = new File(tmp.getRoot(), "eclipse");
    }

    private void install(String ideId, String ini) throws Exception {
        // Sites.resources copies files without replacing, so this helper can run only once per
        // test; later installs in a test call RunDirector directly and reuse the project directory
        // set here.
        variables.setProperty("IA_PROJECT_DIR", Sites.resources(tmp.getRoot(), ideId, ini, ADDON, "2.0", "Profiler").getPath());
        new RunDirector().install(new InstallerProxy(variables));
    }

    private Properties profile() throws Exception {
        Properties profile = new Properties();
        // Read fresh on every call because each install and uninstall rewrites the file.
        profile.load(new FileInputStream(new File(eclipse, "p2/profile.properties")));
        return profile;
    }

    @Test
    public void installsTheIdeAndTheAddOnsThenUninstallsThem() throws Exception {
        // The IDE site holds version 1.0 and the add-on site 2.0, which the profile checks below
        // expect.
        install(IDE, "-vmargs\n-Xmx256m\n");
        assertTrue(new File(eclipse, "eclipse.ini").exists());
        assertTrue(new File(eclipse, "plugins/" + ADDON + ".jar").exists());
        assertEquals("1.0", profile().getProperty(IDE + ".feature.group"));
        assertEquals("2.0", profile().getProperty(ADDON + ".feature.group"));

        new RunDirector().uninstall(new UninstallerProxy(variables));
        // Uninstall removes both units from the profile but leaves the file in place.
        assertTrue(profile().isEmpty());
        try {
            // With nothing left to remove, a second uninstall must report a nonfatal error instead
            // of succeeding quietly.
            new RunDirector().uninstall(new UninstallerProxy(variables));
            fail();
        } catch (NonfatalInstallException e) {
            assertTrue(e.getMessage().contains("is not installed"));
        }
    }

    @Test
    public void aSiteWithoutTheIdeFailsWithTheDirectorsOutput() throws Exception {
        try {
            // A site built under another id lacks the requested IDE unit; the director's message
            // must reach the exception, and no install folder may be left behind.
            install("com.calvonex.mips.sourcerygxx", "");
            fail();
        } catch (FatalInstallException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(IDE + ".feature.group is not available"));
        }
        assertFalse(eclipse.exists());
    }

    @Test
    public void anEclipseIniPathOutsideTheInstallFails() throws Exception {
        try {
            // The second ini line, a relative path that climbs out of the install folder, makes
            // the install fail with a general message.
            install(IDE, "-vmargs\n../plugins\n");
            fail();
        } catch (FatalInstallException e) {
            assertEquals("Eclipse installation was unsuccessful.", e.getMessage());
        }
    }

    @Test
    public void verifyChecksTheUpgradeAgainstTheInstalledIus() throws Exception {
        // With verify set to 1 the action only checks: it writes RUN_DIRECTOR_VERIFY_OUTPUT, where
        // empty means no problem, and installs nothing.
        variables.setProperty("RUN_DIRECTOR_VERIFY", "1");
        install(IDE, "");
        assertEquals("", variables.getProperty("RUN_DIRECTOR_VERIFY_OUTPUT"));
        assertFalse(eclipse.exists());

        variables.setProperty("RUN_DIRECTOR_VERIFY", "0");
        // A real install comes first, so the next checks run against installed units.
        new RunDirector().install(new InstallerProxy(variables));
        variables.setProperty("RUN_DIRECTOR_VERIFY", "1");
        File uninstall = new File(tmp.getRoot(), "uninstall.properties");
        variables.setProperty("UNINSTALL_PROPERTIES", uninstall.getPath());
        // The uninstall properties name the installed add-on, so verify reports nothing;
        // presetting x proves the output is overwritten and not left over.
        SimpleActionsTest.write(uninstall, "ECLIPSE_ADDON_IUS=" + ADDON + ".feature.group\n");
        variables.setProperty("RUN_DIRECTOR_VERIFY_OUTPUT", "x");
        new RunDirector().install(new InstallerProxy(variables));
        assertEquals("", variables.getProperty("RUN_DIRECTOR_VERIFY_OUTPUT"));

        // A registry entry under the tracer's id, which was never installed, makes verify report
        // its feature group missing, while the installed IDE stays at 1.0.
        SimpleActionsTest.write(new File(tmp.getRoot(), "uninstall/registry-arm.properties"), "com.calvonex.tracer.patch1=3.0\n");
        new RunDirector().install(new InstallerProxy(variables));
        assertTrue(variables.getProperty("RUN_DIRECTOR_VERIFY_OUTPUT").contains(
            "com.calvonex.tracer.feature.group is not installed"));
        assertEquals("1.0", profile().getProperty(IDE + ".feature.group"));
    }
}
