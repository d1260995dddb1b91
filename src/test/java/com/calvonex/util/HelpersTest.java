/*
 * Runs the helper classes of this package against known input: a shell program whose output, error
 * and exit code are captured, a sleep that must be stopped by its timeout, variable expansion and
 * path encoding with exact expected strings, and a serializer round trip.
 */
package com.calvonex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class HelpersTest {
    @Test
    public void programRunnerCapturesOutputAndExitCode() throws Exception {
        // The shell writes two lines to standard output, one to standard error, and exits 3, so
        // the assertions expect each stream split into lines without their line breaks.
        ProgramRunnerOutput out = ProgramRunner.exec(
            new String[] { "sh", "-c", "echo one; echo two; echo oops >&2; exit 3" }, null, 10, false);
        assertArrayEquals(new String[] { "one", "two" }, out.get_stdout());
        assertArrayEquals(new String[] { "oops" }, out.get_stderr());
        assertEquals(3, out.get_exitcode());
        assertArrayEquals(new String[] { "a b" }, ProgramRunner.outputLines("echo a b", 10));
        try {
            ProgramRunner.outputLines("false", 10);
            fail();
        } catch (Exception e) {
            // The expected message itself begins with a class name.
            assertEquals("java.lang.Exception: Process exited with error 1", e.getMessage());
        }
    }

    /**
     * The 10 second JUnit limit fails the test if a 30 second sleep is not stopped.
     */
    @Test(timeout = 10000)
    public void programRunnerStopsAProgramPastItsTimeout() throws Exception {
        try {
            ProgramRunner.exec(new String[] { "sleep", "30" }, null, 1, false);
            fail();
        } catch (TimeoutException e) {
            // expected
        }
        try {
            // A timeout of 0 must raise TimeoutException too.
            ProgramRunner.exec(new String[] { "sleep", "30" }, null, 0, false);
            fail();
        } catch (TimeoutException e) {
            // expected, also when the run is cancelled before it starts
        }
    }

    @Test
    public void shellSupportExpandsVariablesAndEncodesPaths() throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        values.put("HOME", "/home/u");
        // Traced: ${HOME} becomes /home/u, the unknown ${NONE} becomes empty, and the unclosed
        // ${OPEN stays as written.
        assertEquals("/home/u/bin:/x:${OPEN", ShellSupport.ExpandVars("${HOME}/bin:${NONE}/x:${OPEN", values));
        // The space becomes %20 and the plus becomes %2B, while the scheme colon and the slashes
        // are kept.
        assertEquals("file:/a%20b/c%2Bd", ShellSupport.URLEncodePath("file:/a b/c+d", "UTF-8"));
        // An existing %20 is not encoded a second time.
        assertEquals("file:/a%20b", ShellSupport.URLEncodePath("file:/a%20b", "UTF-8"));
        List<String> env = ShellSupport.getenv();
        assertEquals(System.getenv().size(), env.size());
    }

    @Test
    public void serializedObjectsComeBackFromTheirLetterString() throws Exception {
        String text = new StringSerializer().write(Arrays.asList("x", 42)).write("second").string();
        assertEquals(text.length(), text.replaceAll("[^A-P]", "").length());
        StringDeserializer in = new StringDeserializer(text);
        // Values come back in the order they were written.
        assertEquals(Arrays.asList("x", 42), in.read());
        assertEquals("second", in.read());
    }
}
