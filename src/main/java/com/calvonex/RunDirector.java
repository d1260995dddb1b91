/*
 * Installs the IDE by running the Eclipse p2 director as a separate Java program from an installer
 * custom action, and removes it the same way on uninstall. On install, extractResources unpacks
 * the director into the installer's temporary directory, copies out the update-site archives, and
 * finds a JVM and the director's launcher. doInstall then builds a director command line from
 * installer variables, runs it with a timeout, and checks the installed tree for eclipse.ini, a
 * launcher executable and a launcher JAR. When the verify variable is 1, the same command runs
 * with -verifyOnly, and its output is stored in an installer variable instead of failing the
 * install. The static command builders place the director workspace under the shared tempDir, so
 * setTempDir must run before them.
 */
package com.calvonex;

import com.calvonex.util.ProgramRunnerOutput;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.customcode.util.fileutils.ExtractToFile;
import com.zerog.ia.customcode.util.fileutils.OtherUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// RunDirector
//
// Set UPDATE_SITE_RESOURCE and ADDON_SITE_RESOURCE to packages
// containing the main and add-on update sites.
//
// ECLIPSE_OS, ECLIPSE_WS, and ECLIPSE_ARCH specify the operating
// system, window system, and architecture of the installation target.
// They are used to specify the p2.os, p2.ws, and p2.arch properties.
// These properties are used by p2 to determine which IUs in the
// repository will be installed.

public class RunDirector extends CustomCodeAction 
{
    public String getInstallStatusMessage() 
    {
	return "Installing the Sourcery G++ IDE...";
    }

    public String getUninstallStatusMessage() 
    {
	return "Uninstalling the Sourcery G++ IDE...";
    }

    // The resource names of the update site archives and of the
    // director archive.
    private static final String UPDATE_SITE_RESOURCE 
	= "sourcerygxx-ide-site.zip";
    /**
     * Optional: when the installer has no such resource, extractResources sets addonSiteZip to
     * null and only the main site is offered as a repository.
     */
    private static final String ADDON_SITE_RESOURCE
	= "sourcerygxx-addons.zip";
    private static final String DIRECTOR_ZIP_RESOURCE = "p2-director.zip";
    
    /**
     * Prepended to each resource name passed to ip.getResource.
     */
    private static final String RESOURCE_PREFIX = "$IA_PROJECT_DIR$/";

    // The name of the directory under the temporary directory in which
    // the director is extracted.
    private static final String DIRECTOR_DIR = "p2-director";

    // The variable containing the installation location of the IDE.
    private static final String DESTINATION = "$USER_INSTALL_DIR$$/$eclipse";

    /**
     * Installer variable references; ip.substitute turns each into its current value when the
     * director command is built.
     */
    private static final String ECLIPSE_OS = "$ECLIPSE_OS$";
    private static final String ECLIPSE_WS = "$ECLIPSE_WS$";
    private static final String ECLIPSE_ARCH = "$ECLIPSE_ARCH$";
    /**
     * Names the properties file read by allUpgradeIUs; its ECLIPSE_ADDON_IUS entry lists the
     * add-on IUs of the existing installation.
     */
    private static final String UNINSTALL_PROPERTIES = "$UNINSTALL_PROPERTIES$"; 

    /**
     * Per-target registry file passed to UpdateEclipse.p2AddOnNames to collect add-on IUs that
     * were installed separately.
     */
    private static final String ADDON_REGISTRY 
	= "$USER_INSTALL_DIR$$/$uninstall$/$registry-$ECLIPSE_TARGET$.properties"; 

    // The complete target includes this feature IU.
    private static final String IDE_FEATURE 
    = "com.calvonex.$ECLIPSE_TARGET$.sourcerygxx.feature.group";

    /**
     * Extra add-on IUs; allIUs appends them after a comma only when this substitutes to a
     * non-empty string.
     */
    private static final String ECLIPSE_ADDON_IUS = "$ECLIPSE_ADDON_IUS$";

    // How many seconds the director is allowed to run.
    final static int DIRECTOR_TIMEOUT = 3600;
    
    /**
     * Verify mode is on only when this substitutes to exactly "1"; any other value means a real
     * install.
     */
    private static final String RUN_DIRECTOR_VERIFY 
	= "$RUN_DIRECTOR_VERIFY$";

    /**
     * A bare variable name, because it is passed to ip.setVariable. It is set to empty on a clean
     * verify or a skipped verify, and otherwise to the formatted director output.
     */
    private static final String RUN_DIRECTOR_VERIFY_OUTPUT
    	= "RUN_DIRECTOR_VERIFY_OUTPUT";

    /**
     * Shared by all instances and by the static command builders; because setTempDir keeps the
     * first value, the director's -data workspace is always tempDir/workspace.
     */
    private static File tempDir = null;
    private String updateSiteZip;
    private String directorLauncher;
    private String jvmPath;
    private String addonSiteZip;
    /**
     * Non-null once extractResources or uninstallResources has run; extractResources treats it as
     * the marker that extraction already happened.
     */
    private EclipseUtils utils;

    /**
     * Only the first call asks the proxy for a directory. An IOException becomes a
     * RethrownFatalInstallException carrying the cause, which install unwraps for logging.
     */
    public static 
    void setTempDir(IAProxy ip) throws InstallException {
	if (tempDir != null) 
	    return;

        try {
            tempDir = ip.getTempDirectory();
        } catch (IOException e) {
            throw new RethrownFatalInstallException
		("Could not create a temporary directory.", e);
        }
    }

    /**
     * Fills updateSiteZip, addonSiteZip, jvmPath and directorLauncher for doInstall; a second call
     * on the same instance returns early because utils is already set. Every failure is fatal
     * except a missing add-on site, which only clears addonSiteZip.
     */
    private 
    void extractResources(InstallerProxy ip) throws InstallException 
    {
        // Set first, so that tempDir is valid for the early-return log message and for all the
        // paths built below.
        setTempDir(ip);
        if (utils != null) {
	    logString(ip, "Resources already extracted to " + tempDir.getPath());
            return;
	}

        utils = new EclipseUtils();
        utils.initVariables(ip);

        String sep = File.separator;
	String directorZip = tempDir.getAbsolutePath() + sep 
	    + DIRECTOR_ZIP_RESOURCE;
        String directorPath 
        = tempDir.getAbsolutePath() + sep + DIRECTOR_DIR;

        // A missing director archive is fatal, because without it there is no launcher to run.
        URL sourceURL = ip.getResource(RESOURCE_PREFIX + DIRECTOR_ZIP_RESOURCE);
        if (sourceURL == null) {
            throw new FatalInstallException
		("Could not locate resource: " + RESOURCE_PREFIX + DIRECTOR_ZIP_RESOURCE);
        }

        ZipFile zip = null;
        try {
	    // The archive is written to a real file first, because ZipFile opens a file path rather
	    // than a URL stream.
	    ExtractToFile.extractResource(sourceURL, directorZip);
	    zip = new ZipFile(directorZip);	    
	    Enumeration<? extends ZipEntry> entries = zip.entries();
	    
	    while (entries.hasMoreElements()) {
		ZipEntry entry = entries.nextElement();
		// Entry names resolve against tempDir, so the archive's own folder layout decides whether
		// the launcher ends up under tempDir/p2-director, where it is searched for later.
		File dest = new File(tempDir, entry.getName());

		if (entry.isDirectory()) {
		    dest.mkdirs();
		} else {
		    // File entries can arrive without, or before, an entry for their directory, so parent
		    // folders are created here as needed.
		    if (!dest.getParentFile().exists())
			dest.getParentFile().mkdirs();
		    
		    InputStream is = zip.getInputStream(entry);
		    FileOutputStream os = new FileOutputStream(dest);
		    
		    OtherUtils.bufStreamCopy(is, os);
		    // Keeps the archive's timestamps on the extracted files.
		    dest.setLastModified(entry.getTime());
		}
            }
        } catch (IOException e) {
            throw new RethrownFatalInstallException
		("Could not extract " + DIRECTOR_ZIP_RESOURCE + ".", e);
        } finally {
            // Errors on close are ignored: either the entries are already written, or an exception
            // is already propagating.
            try { if (zip != null) zip.close(); } catch (IOException e) { }
        }

	// The main site archive is copied out as a single file, not unpacked; doInstall points the
	// director into it through a jar: URL.
	this.updateSiteZip = tempDir.getAbsolutePath() + sep + UPDATE_SITE_RESOURCE;
	
	sourceURL = ip.getResource(RESOURCE_PREFIX + UPDATE_SITE_RESOURCE);
	try {
	    ExtractToFile.extractResource(sourceURL, this.updateSiteZip);
	} catch (IOException e) {
	    throw new RethrownFatalInstallException
		("Could not extract " + UPDATE_SITE_RESOURCE + ".", e);
	}

	this.addonSiteZip = tempDir.getAbsolutePath() + sep + ADDON_SITE_RESOURCE;
	
	sourceURL = ip.getResource(RESOURCE_PREFIX + ADDON_SITE_RESOURCE);
	try {
	    if (sourceURL != null)
		ExtractToFile.extractResource(sourceURL, this.addonSiteZip);
	    else
		this.addonSiteZip = null;
	} catch (IOException e) {
	    throw new RethrownFatalInstallException
		("Could not extract " + ADDON_SITE_RESOURCE + ".", e);
	}

	// The director is started as a separate Java program through utils.eclipseCommand, which takes
	// this JVM path.
	this.jvmPath = EclipseUtils.findJava(ip);
	if (jvmPath == null)
	    throw new FatalInstallException("Could not locate a JVM.");

        // Looked up where the director archive was unpacked.
        this.directorLauncher = EclipseUtils.findEclipseLauncher(directorPath);
        if (directorLauncher == null) {
            throw new FatalInstallException
                ("No launchers found in " + directorPath + ".");
	}
    }

    /**
     * Builds the comma-separated IU list: the target feature IU, followed by the add-on list when
     * that is non-empty. For example, feature F with add-ons "A,B" gives "F,A,B", and an empty
     * add-on list gives just "F". doInstall uses this list for -installIU and doUninstall uses it
     * for -uninstallIU.
     */
    public String allIUs(IAProxy ip)
    {
	String targetIU = ip.substitute(IDE_FEATURE);
	String addonIUs = ip.substitute(ECLIPSE_ADDON_IUS);

	if (addonIUs.length() > 0) 
	    return targetIU + ',' + addonIUs;
	return targetIU;
    }

    /**
     * Lists the IUs of the existing installation for a verify run: the feature IU, the add-ons
     * recorded in the uninstall properties, and the add-ons named by the registry. It returns null
     * when the properties file is missing or has no ECLIPSE_ADDON_IUS key, and doInstall then adds
     * no -uninstallIU flag. Any other read error is fatal.
     */
    public 
    String allUpgradeIUs(IAProxy ip)
	throws InstallException
    {
	String targetIU = ip.substitute(IDE_FEATURE);
	String result = targetIU;

        // Read the properties file and add the additional IUs listed there.
	String uninstallPropertiesFile = ip.substitute(UNINSTALL_PROPERTIES);
	Properties uninstallProperties = new Properties();
	try {
	    FileInputStream in = new FileInputStream(uninstallPropertiesFile);
	    try {
		uninstallProperties.load(in);
	    } finally {
		in.close();
	    }
	} catch (FileNotFoundException e) {
	    return null;
	} catch (IOException e) {
	    throw new RethrownFatalInstallException
	    	("Could not read " + uninstallPropertiesFile, e);
	}
	
	String initialAddonIUs 
		= uninstallProperties.getProperty("ECLIPSE_ADDON_IUS");
	if (initialAddonIUs == null)
	    return null;

	// The comma is added only for a non-empty recorded list: feature F with "" yields "F", and
	// with "A" yields "F,A".
	if (initialAddonIUs.length() != 0)
	    result += ",";
	    
	result += initialAddonIUs;

	String regFile = ip.substitute(ADDON_REGISTRY);
	String separateAddonIUs = UpdateEclipse.p2AddOnNames(ip, regFile);
	    
	// Separately installed add-ons are appended after another comma; an empty registry result adds
	// nothing.
	if (separateAddonIUs.length() != 0)
	    result += "," + separateAddonIUs;

	return result;
    }

    /**
     * Builds a director install command for targetIU; unlike doInstall, it passes no -destination,
     * -profile or p2 platform flags, and it sends the repository through mangleURI.
     */
    public static 
    Vector<String> installCommand(EclipseUtils utils, String jvmPath, 
			          String directorLauncher, 
			          String targetIU, String repository)
    {
        String[] args = {"-application", "org.eclipse.equinox.p2.director",
			"-repository", mangleURI(utils, repository),
                        "-data", new File(tempDir, "workspace").getAbsolutePath(),
                        "-installIU", targetIU};

	Vector<String> cmd = utils.eclipseCommand(jvmPath, directorLauncher);

        for (String arg : args)
	    cmd.add(arg);

	return cmd;
    }

    /**
     * Same prefix as installCommand, but with -list, which asks the director to list the
     * repository's IUs instead of installing them.
     */
    public static 
    Vector<String> listCommand(EclipseUtils utils, String jvmPath, 
			       String directorLauncher, String repository)
    {
        String[] args = {"-application", "org.eclipse.equinox.p2.director",
			 "-repository", mangleURI(utils, repository),
                         "-data", new File(tempDir, "workspace").getAbsolutePath(),
                         "-list"};

	Vector<String> cmd = utils.eclipseCommand(jvmPath, directorLauncher);

        for (String arg: args)
	    cmd.add(arg);
	
	return cmd;
    }

    /**
     * When utils asks for it, rebuilds the URI from its scheme, decoded scheme-specific part and
     * decoded fragment, which turns percent-escapes back into literal characters. For example,
     * "file:/C:/My%20Dir/site" becomes "file:/C:/My Dir/site". Unparsable strings and strings
     * without a scheme come back unchanged.
     */
    public static
    String mangleURI(EclipseUtils utils, String urlString)
    {
	if (!utils.shouldMangleURIs())
	    return urlString;

	URI uri;
	try {
	    uri = new URI(urlString);
	} catch (URISyntaxException e) {
	    return urlString;
	}
	
	String scheme = uri.getScheme();
	String ssp = uri.getSchemeSpecificPart();
	String fragment = uri.getFragment();
	
	if (scheme == null)
	    return urlString;

	String result = scheme + ":" + ssp;

	if (fragment != null)
	    result += "#" + fragment;

	return result;
    }
    
    
    /**
     * Writes one entry under "Director Status: " to the installer log; used for the diagnostics
     * written around the director run.
     */
    private void logString(InstallerProxy ip, String str) {
	CustomError error
		= (CustomError) ip.getService(CustomError.class);
	error.setLogDescription("Director Status: ");
	error.appendMessage(str);
	error.log();
    }

    /**
     * Runs the director against the extracted sites. In normal mode, a non-zero exit code is
     * fatal, and the result is then checked on disk. In verify mode, the exit code never fails the
     * install; the outcome goes into RUN_DIRECTOR_VERIFY_OUTPUT instead.
     */
    public
    void doInstall(InstallerProxy ip) throws InstallException 
    {
        extractResources(ip);

	boolean verify = ip.substitute(RUN_DIRECTOR_VERIFY).equals("1");
	// Only a real install removes the upgrade properties; verify mode leaves them untouched.
	if (!verify)
	    EclipseUtils.removeUpgradeProperties(ip);

	String ideRepo = null;
	// Two forms of the same jar: URL. With mangling, the decoded path from toURI().getPath()
	// follows "jar:file:", so a space stays a space. Without mangling, the encoded file URI is
	// used, so that space becomes %20. The "!/" suffix addresses the archive's root, and a second
	// repository is joined with a comma.
	if (utils.shouldMangleURIs()) {
	    URI ideSite = new File(updateSiteZip).toURI();
	    ideRepo = "jar:file:" + ideSite.getPath() + "!/";

	    if (addonSiteZip != null) {
		URI addonSite = new File(addonSiteZip).toURI();
		ideRepo += ",jar:file:" + addonSite.getPath() + "!/";
	    }
	} else {
	    URI ideSite = new File(updateSiteZip).toURI();
	    ideRepo = "jar:" + ideSite.toString() + "!/";

	    if (addonSiteZip != null) {
		URI addonSite = new File(addonSiteZip).toURI();
		ideRepo += ",jar:" + addonSite.toString() + "!/";
	    }	    
	}

	// The ini, p2 and launcher checks below are all relative to this folder.
	String destination = ip.substitute(DESTINATION);
	File destFile = new File(destination);
	String targetIU = allIUs(ip);

	String eclipseOs = ip.substitute(ECLIPSE_OS);
	String eclipseWs = ip.substitute(ECLIPSE_WS);
	String eclipseArch = ip.substitute(ECLIPSE_ARCH);

        // Unlike installCommand, this adds the destination, profile and platform flags, and it
        // uses the repository string exactly as built above.
        String[] args = {"-application", "org.eclipse.equinox.p2.director",
			 "-repository", ideRepo, 
                         "-data", new File(tempDir, "workspace").getAbsolutePath(),
                         "-installIU", targetIU,
			 "-destination", destination,
                         "-profile", "SGXXProfile",
                         "-profileProperties", "org.eclipse.update.install.features=true",
                         "-roaming",
                         "-p2.os", eclipseOs,
                         "-p2.ws", eclipseWs,
			 "-p2.arch", eclipseArch};
	
	Vector<String> cmd = utils.eclipseCommand(jvmPath, directorLauncher);

	for (String arg : args)
	    cmd.add(arg);

	if (verify) {
	    // With no p2 folder there is no earlier installation to check, so the verify is skipped
	    // and reported as clean through an empty output variable.
	    if (!(new File(destFile, "p2")).exists()) {
		logString(ip, "Skipping verify; no p2 directory.");
		ip.setVariable(RUN_DIRECTOR_VERIFY_OUTPUT, "");
		return;
	    }

	    // Add a -verifyOnly flag and -uninstallIU flags.
	    cmd.add("-verifyOnly");

	    // The existing installation's IUs are passed with -uninstallIU; a null result adds no such
	    // flag.
	    String upgradeIUs = allUpgradeIUs(ip);
	    if (upgradeIUs != null) {
		cmd.add("-uninstallIU");
		cmd.add(upgradeIUs);
	    }
	}

	File iniFile = destFile;

	// On MacOSX, check in eclipse installation.
	String lcOSName	= System.getProperty("os.name").toLowerCase();
	// On Mac OS X the ini file is looked for in Eclipse.app/Contents/MacOS; on other systems it is
	// looked for directly in destination.
	boolean MAC_OS_X = lcOSName.startsWith("mac os x");                

	if (MAC_OS_X) {
	    iniFile = new File(destFile, "Eclipse.app");
	    iniFile = new File(iniFile, "Contents");
	    iniFile = new File(iniFile, "MacOS");
	}

	// Pre-run diagnostics: logs whether the ini file and the p2 folder already exist, and logs the
	// current ini contents. Read errors are ignored because this only feeds the log.
	iniFile = new File(iniFile, "eclipse.ini");
	if (iniFile.exists()) {
		logString(ip, "File " + iniFile.getPath() + " does exist!");
		try {
			String contents = "";
			FileReader fr = new FileReader(iniFile);
			BufferedReader br = new BufferedReader(fr);
			while (true) {
				String line = br.readLine();
				if (line == null) break;
				contents += line + "\n";
			}
			br.close();
			logString(ip, "Contents: " + contents);
		}
		catch (Exception e) {}
	}
	else {
		logString(ip, "File " + iniFile.getPath() + " does not exist");
	}
	File p2File = new File(destFile, "p2");
	if (p2File.exists()) {
		logString(ip, "File " + p2File.getPath() + " does exist!");
	}
	else {
		logString(ip, "File " + p2File.getPath() + " does not exist");
	}

        ProgramRunnerOutput output = utils.runEclipse(cmd.toArray(new String[0]), DIRECTOR_TIMEOUT);
        
	// The director's own log in the -data workspace is copied to the installer log when it exists.
	File ws = new File(tempDir, "workspace");
	File md = new File(ws, ".metadata");
	File logFile = new File(md, ".log");
	if (logFile.exists()) {
		logString(ip, "File " + logFile.getPath() + " does exist.");
		try {
			FileReader fr = new FileReader(logFile);
			BufferedReader br = new BufferedReader(fr);
			String contents = "";
			while (true) {
				String line = br.readLine();
				if (line == null) break;
				contents += line + "\n";
			}
			br.close();
			logString(ip, "Contents: " + contents);
		}
		catch (Exception e) {}         
	} 

	// Formatted before the exit-code check, so the same text goes into the exception, the
	// installer log and the verify variable.
	String outputString = formatProgramOutput(output);

        // A failed director run is fatal only on a real install; in verify mode the output is
        // recorded below instead.
        if (output.get_exitcode() != 0 && !verify) {
            throw new FatalInstallException("Director invocation failed:\n" + outputString);
        }

        CustomError error = (CustomError) ip.getService(CustomError.class);
        error.setLogDescription("Invoke Director: ");
        error.appendMessage(outputString);
        error.log();

	// Verify mode stops here: an empty variable means exit code 0; otherwise the variable holds
	// the director's output.
	if (verify) {
            if (output.get_exitcode() == 0) {
		ip.setVariable(RUN_DIRECTOR_VERIFY_OUTPUT, "");
	    } else {
		ip.setVariable(RUN_DIRECTOR_VERIFY_OUTPUT, outputString);
	    }
	    return;
	}

	// Collects every failed post-install check, so that all problems are logged before a single
	// fatal exception.
	boolean bad = false;

	if (!iniFile.exists()) {
	    // A missing ini file means the installation failed; report it.
	    String msg = "File " + iniFile.getPath() + " was not installed.";
	    logString(ip, msg);
	    bad = true;
	} else {
	    try {
		FileReader fr = new FileReader(iniFile);
		BufferedReader br = new BufferedReader(fr);
		String contents = "";
		while (true) {
		    String line = br.readLine();
		    if (line == null)
			break;
		    // A line starting with ".." is a relative path and marks the install bad. For example,
		    // "../foo" fails on every system, while "../../../plugins/x" passes only on Mac OS X.
		    if (line.startsWith("..")) {
			// On MacOS X, don't check for plugins path.
			if (!MAC_OS_X || !line.startsWith("../../../plugins")) {
			    String msg
			    	= "eclipse.ini contains invalid path: " + line;
			    logString(ip, msg);
			    bad = true;
			}
		    }
			
		    contents += line + "\n";
		}
		br.close();
		logString(ip, "Final eclipse.ini contents: " + contents);
	    } catch (Exception e) {}
	}
     
	// Check for the Eclipse launcher executable.
	File eclipseFile = new File(destFile, "eclipse");
	// Either the plain or the .exe launcher name satisfies the check.
	File eclipseExeFile = new File(destFile, "eclipse.exe");

	if (!eclipseFile.exists() && !eclipseExeFile.exists()) {
	    String msg = "Eclipse launcher executable was not installed.";
	    logString(ip, msg);
	    bad = true;
	}

	// Uses the same lookup that found the director launcher; it must also find a launcher JAR in
	// the new installation.
	String launcherJar = EclipseUtils.findEclipseLauncher(destination);
	if (launcherJar == null) {
	    String msg = "Eclipse launcher JAR was not installed.";
	    logString(ip, msg);
	    bad = true;
	}

	if (bad) {
	    throw new FatalInstallException("Eclipse installation was unsuccessful.");
	}
    }

    /**
     * Joins the captured output into one text: a STDOUT section and a STDERR section, each only
     * when non-empty, then an exit-code line in every case. For example, no stdout, stderr "x" and
     * exit code 13 give "*** STDERR ***\nx\n*** EXITCODE = 13 ***\n".
     */
    private String formatProgramOutput (ProgramRunnerOutput output)
    {
	StringWriter writer = new StringWriter();

	String[] stdout = output.get_stdout();
	if (stdout.length > 0) {
	    writer.write("*** STDOUT ***\n");
	    for (String line: stdout) {
		writer.write(line);
		writer.append('\n');
	    }
	}

	String[] stderr = output.get_stderr();
	if (stderr.length > 0) {
	    writer.write("*** STDERR ***\n");
	    for (String line: stderr) {
		writer.write(line);
		writer.append('\n');
	    }
	}

	
	writer.write("*** EXITCODE = "
		     + Integer.toString(output.get_exitcode())
		     + " ***\n");

	return writer.toString();
    }

    /**
     * Uninstall counterpart of extractResources: nothing is extracted, and the launcher found
     * inside the installed IDE at DESTINATION is the one that runs the director.
     */
    private 
    void uninstallResources(UninstallerProxy ip) throws InstallException {
        setTempDir(ip);
        utils = new EclipseUtils();
        utils.initVariables(ip);
	
	this.jvmPath = EclipseUtils.findJava(ip);
	if (jvmPath == null)
	    throw new FatalInstallException("Could not locate a JVM.");

	String directorPath = ip.substitute(DESTINATION);

        this.directorLauncher = EclipseUtils.findEclipseLauncher(directorPath);
        if (directorLauncher == null) {
            throw new FatalInstallException
                ("No launchers found in " + directorPath + ".");
	}
    }

    /**
     * Unlike the install command, it passes no repository, destination or profile; tempDir must
     * already be set, which uninstallResources does.
     */
    public static 
    Vector<String> uninstallCommand(EclipseUtils utils, String jvmPath, String directorLauncher,
		    String targetIU)
    {
        String[] args = {"-application", "org.eclipse.equinox.p2.director",
                    "-data", new File(tempDir, "workspace").getAbsolutePath(),
                    "-uninstallIU", targetIU};

	Vector<String> cmd = utils.eclipseCommand(jvmPath, directorLauncher);

        for (String arg: args)
	    cmd.add(arg);
	
	return cmd;
    }

    /**
     * Removes the same IU list that allIUs gives for install. A non-zero exit is reported as a
     * NonfatalInstallException rather than a fatal one.
     */
    public 
    void doUninstall(UninstallerProxy ip) throws InstallException 
    {
        uninstallResources(ip);

        String targetIU = allIUs(ip);

	Vector<String> cmd
		= uninstallCommand(utils, jvmPath, directorLauncher, targetIU);

        ProgramRunnerOutput output = utils.runEclipse(cmd.toArray(new String[0]), DIRECTOR_TIMEOUT);

        if (output.get_exitcode() != 0) {
            throw new NonfatalInstallException("Director invocation failed: "
                                               + output.toString());
        }
    }

    /**
     * Logs the exception text as an error and its full stack trace as the message; install calls
     * it before each rethrow.
     */
    public static
    void logException(IAProxy ip, Throwable e)
    {
	CustomError error = (CustomError) ip.getService(CustomError.class);
        error.setLogDescription("RunDirector: ");
        error.appendError(e.toString(), 96);

	StringWriter stringWriter = new StringWriter();
	PrintWriter printWriter = new PrintWriter(stringWriter);
	e.printStackTrace(printWriter);

	error.appendMessage(stringWriter.toString());

        error.log();
    }

    /**
     * Every failure is logged before it propagates. A RethrownFatalInstallException is logged
     * through its cause, so the underlying trace is kept, and other install exceptions are logged
     * as they are. Any other throwable is replaced by a generic FatalInstallException after
     * logging.
     */
    public 
    void install(InstallerProxy ip) throws InstallException 
    {
	try {
	    doInstall(ip);
	} catch (RethrownFatalInstallException e) {
	    logException(ip, e.getCause());
	    throw e;
	} catch (InstallException e) {
	    logException(ip, e);
	    throw e;
	} catch (Throwable e) {
	    // Catch run-time exceptions
	    logException(ip, e);
	    throw new FatalInstallException("An unexpected exception occurred.");
	}
    }

    /**
     * Unlike install, failures are not logged here; they propagate straight from doUninstall.
     */
    public 
    void uninstall(UninstallerProxy up) throws InstallException 
    {
	doUninstall(up);
    }
}
