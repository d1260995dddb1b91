package com.calvonex;

import com.calvonex.util.ProgramRunner;
import com.calvonex.util.ProgramRunnerOutput;
import com.calvonex.util.ShellSupport;
import com.zerog.ia.api.pub.IAProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

class EclipseUtils {
    private final static String E33_STARTUP_JAR = "org.eclipse.equinox.launcher"; 
    private final static String E32_STARTUP_JAR = "startup.jar"; 
    private final static String UPGRADE_PROPERTIES_FILE="$UPGRADE_PROPERTIES_FILE$";
    private final static String UPGRADE_PROPERTY="calvonex.upgrade";
	private final static String ECLIPSE_MANGLE_URIS = "$ECLIPSE_MANGLE_URIS$";
	private boolean fMangleURIs;

	
	/**
	 * Candidates in order: bundled jre (javaw, then java), JAVA_DOT_HOME, JAVA_HOME,
	 * JAVA_EXECUTABLE, JDK_HOME. Only the bundled jre tries javaw.
	 */
	public static String findJava(IAProxy ip) {
		// Search for the java executable in each possible java home
		// directory. Return the first one that we find, or else the
		// last candidate tried.

		String sep = File.separator;
		String USER_INSTALL_DIR = ip.substitute("$USER_INSTALL_DIR$");
		String HOST_EXE = ip.substitute("$HOST_EXE$");
		String[] java_home = { 
			   USER_INSTALL_DIR + sep + "jre",
			   ip.substitute("$JAVA_DOT_HOME$"),
			   ip.substitute("$JAVA_HOME$"), 
			   ip.substitute("$JAVA_EXECUTABLE$"),
			   ip.substitute("$JDK_HOME$") 
		};

		String java_cmd = "javaw";
		String eclipse_jvm = java_home[0] + sep + "bin" + sep + java_cmd + HOST_EXE;
		File jvm = new File(eclipse_jvm);

		if (!jvm.exists()) {
			java_cmd = "java";
			eclipse_jvm = java_home[0] + sep + "bin" + sep + java_cmd + HOST_EXE;
			jvm = new File(eclipse_jvm);
		}
		
		if (!jvm.exists()) {
			java_cmd = "java";
			eclipse_jvm = java_home[1] + sep + "bin" + sep + java_cmd + HOST_EXE;
			jvm = new File(eclipse_jvm);

			if (!jvm.exists()) {
				eclipse_jvm = java_home[2] + sep + "bin" + sep + java_cmd + HOST_EXE;
				jvm = new File(eclipse_jvm);
			}

			if (!jvm.exists()) {
				// This variable names the executable itself, so no bin/java suffix is added.
				eclipse_jvm = java_home[3];
				jvm = new File(eclipse_jvm);
			}

			if (!jvm.exists()) {
				eclipse_jvm = java_home[4] + sep + "bin" + sep + java_cmd + HOST_EXE;
				jvm = new File(eclipse_jvm);
			}
		}

		// The path is returned even when no candidate exists; it is then the JDK_HOME guess, so
		// callers must check it exists.
		return jvm.getAbsolutePath();
	}

    public static String findEclipseLauncher(String eclipse_dir) {
        String sep = File.separator;
        
        File plugins = new File(eclipse_dir + sep + "plugins");
        File[] files = plugins.listFiles();
        Vector<String> launchers = new Vector<String>();
        // files is null when the plugins directory is missing, which gives an empty list.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && 
                files[i].getName().startsWith(E33_STARTUP_JAR))
                launchers.add(files[i].getName());
        }

        String eclipse_jar;
        
        // Without a launcher, fall back to the 3.2 startup.jar
        if (launchers.size() == 0)
        {
            eclipse_jar = eclipse_dir + sep + E32_STARTUP_JAR;
            File startup = new File(eclipse_jar);
            // null tells the caller that neither a launcher jar nor startup.jar was found.
            if (!startup.exists())
                return null;
        }
        // Prefer the most recent version of the launcher 
        else
        {
            // After the sort, lastElement is the greatest file name in case-insensitive text
            // order.
            Collections.sort(launchers, String.CASE_INSENSITIVE_ORDER);
            eclipse_jar = eclipse_dir + sep + "plugins" + sep + launchers.lastElement();
        }
        return eclipse_jar;
    }

    /**
     * Determine whether or not we are upgrading by checking for
     * a temporary uninstaller properties file.
     */
    static public boolean upgrading (IAProxy ip)
    {
        // True only when the file exists, loads, and holds calvonex.upgrade, with any value. A
        // read error counts as not upgrading.
        File propFile = new File(ip.substitute(UPGRADE_PROPERTIES_FILE));   
        
        if (!propFile.exists())
            return false;
        
        Properties props = new Properties();
        try {
            FileInputStream in = new FileInputStream(propFile);
            try {
                props.load(in);
            } finally {
                in.close();
            }
          
            // If we are upgrading, not only should there be a properties file
            // with the right name, but the properties file should contain
            // our values.
            if (props.getProperty(UPGRADE_PROPERTY) == null)
                return false;
            
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    static public void removeUpgradeProperties (IAProxy ip)
    {
        File propFile = new File(ip.substitute(UPGRADE_PROPERTIES_FILE));   
        if (propFile.exists())
            propFile.delete();
    }

	
	public boolean debugEclipse = false;
	/**
	 * Reads variables 0 through 9. Empty ones are skipped, so a gap does not stop later ones from
	 * being read.
	 */
	private final static int MAX_VM_ARG = 10;
	private LinkedList<String> extraVMArgs; 
	private final static int MAX_ENV = 10;
	public LinkedList<String> extraEnv;
	private LinkedList<String> extraEclipseArgs; 

	// Initialize variables used by installer and uninstaller
	public void initVariables (IAProxy ip) {
		debugEclipse = ip.substitute("$UPDATE_ECLIPSE_DEBUG$").equals("1");

		extraVMArgs = new LinkedList<String>();
		for (int i = 0; i < MAX_VM_ARG; i++) {
			String arg = ip.substitute("$UPDATE_ECLIPSE_VM_ARG" + i + "$");
			if (arg.length() > 0) {
				extraVMArgs.add(arg);

				// Look for a property setting and add it to the
				// current system properties.
				int equalsIdx = arg.indexOf('=');
				// Only "-Dname=value" with a non-empty value is set here; "-Dname=" or "-Dname"
				// still goes to Eclipse.
				if (arg.startsWith("-D") && equalsIdx != -1 && equalsIdx < arg.length() - 1) {
					String prop = arg.substring(2, equalsIdx);
					String val  = arg.substring(equalsIdx+1);
					// This sets the property locally in the updater VM -- but is
					// not reflected in the environment
					System.setProperty(prop, val);
				}
			}
		}

		// Query for extra environment variables that the user wants to set.
		// Add these environment variable settings, with variables expanded,
		// to the environment before launching eclipse.
		extraEnv = new LinkedList<String>();
		for (int i = 0; i < MAX_ENV; i++) {
			String env = ip.substitute("$UPDATE_ECLIPSE_ENV" + i + "$");
			if (env.length() > 0) {
				// Variables are expanded against this installer's environment when initVariables
				// runs.
				String expanded = ShellSupport.ExpandVars(env, System.getenv());
				extraEnv.add(expanded);
			}
		}

		extraEclipseArgs = new LinkedList<String>();
		if (debugEclipse) {
			// Log output to the console and run in debug mode
			extraEclipseArgs.add("-consoleLog");
			extraEclipseArgs.add("-debug");
		}
		
		// Only the exact value "1" turns mangling on.
		fMangleURIs = ip.substitute(ECLIPSE_MANGLE_URIS).equals("1");
	}
	
	/**
	 * initVariables must run first, or extraVMArgs is null. User VM args must come before -jar,
	 * since java hands everything after the jar to Eclipse.
	 */
	public Vector<String> eclipseCommand (String eclipse_jvm, String eclipse_jar) {

		Vector<String> cmd = new Vector<String>();

		cmd.add(eclipse_jvm);
		cmd.add("-Xms40m");
		cmd.add("-Xmx256m");

		for (String arg : extraVMArgs) {
			cmd.add(arg);
		}

		cmd.add("-jar");
		cmd.add(eclipse_jar);
		cmd.add("-noSplash");
		
		for (String arg : extraEclipseArgs) {
			cmd.add(arg);		
		}

		return cmd;
	}
	
	/**
	 * Requires initVariables, which fills extraEnv. User settings are added after the inherited
	 * entries.
	 */
	public ProgramRunnerOutput runEclipse(String[] args, int timeout) {

		// Set environment for eclipse (if specified by user)
		List<String> cs_env = ShellSupport.getenv();
		for (String env : extraEnv) {
			cs_env.add(env);
		}

		// Run eclipse and wait for it to finish
		ProgramRunnerOutput output;
		try {
			output = ProgramRunner.exec(args, cs_env.toArray(new String[] { }), timeout, false);
		} catch (Exception e) {

			// Any launch failure becomes empty output with exit code -1 and the exception, so
			// callers only need to check the exit status.
			LinkedList<String> stdout = new LinkedList<String>();
			LinkedList<String> stderr = new LinkedList<String>();
			LinkedList<Exception> exceptions = new LinkedList<Exception>();
			exceptions.add(e);

			// Fake an execution failure
			output = new ProgramRunnerOutput(stdout, stderr, exceptions, -1);
		}
		return output;
	}
	
	public boolean shouldMangleURIs() {
		return fMangleURIs;
	}
}
