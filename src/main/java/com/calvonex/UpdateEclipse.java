/*
 * Runs as an installer custom action that carries Eclipse add-on features across an update in
 * numbered steps: count the recorded add-ons, check the portal login and the update site, back up
 * and remove the add-ons, then reinstall them from the site. Every run first calls init_variables,
 * which reads the installer variables, opens the log in append mode, finds the JVM and launcher,
 * builds the registry file paths and picks p2 mode when the eclipse/p2 directory exists. doInstall
 * then dispatches on UPDATE_ECLIPSE_STEP. Steps share state only through installer variables and
 * the registry files on disk. Step 2 writes the backup registry that step 3 reads, so it must run
 * first.
 */
package com.calvonex;

import com.calvonex.portal.PortalException;
import com.calvonex.portal.SGXXPortalConnection;
import com.calvonex.util.ProgramRunnerOutput;
import com.calvonex.util.ShellSupport;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Results go back to the installer as variables, not return values: UPDATE_ECLIPSE_ERROR and
 * UPDATE_ECLIPSE_EMSG on every normal path, plus UPDATE_ECLIPSE_ADD_ONS, UPDATE_ECLIPSE_VALIDATE,
 * UPDATE_ECLIPSE_SEARCH or UPDATE_ECLIPSE_SUMMARY depending on the step.
 */
public class UpdateEclipse extends CustomCodeAction
{

  /**
   * Charset passed to ShellSupport.URLEncodePath when a file: site URL is encoded.
   */
  private static final String ENC = "UTF-8";
  /**
   * These parts build USER_INSTALL_DIR/uninstall/registry-<ECLIPSE_TARGET>.properties and its
   * backup registry-<ECLIPSE_TARGET>-backup.properties; for example, target foo gives
   * registry-foo.properties and registry-foo-backup.properties.
   */
  private static final String REG_PREFIX = "registry-";
  private static final String REG_BACKUP = "-backup";
  private static final String REG_POSTFIX = ".properties";
  private static final String REG_DIR = "uninstall";

  // Location of the eclipse p2 directory; its presence selects p2 mode.
  private static final String P2_PATH =
    "$USER_INSTALL_DIR$$/$eclipse$/$p2";

  // Error table values
  private static int E_COL = 0;
  /**
   * Column indexes into errors: the code string sits at E_COL and its message at EM_COL.
   */
  private static int EM_COL = 1;

  // Parsed site search values
  private static int SITE_FNAME = 0;
  /**
   * Slots in the two-element value that parse_search stores for each feature id: the display name,
   * then the version.
   */
  private static int SITE_FVER = 1;

  /**
   * set_error matches codes as strings against the first column. A code with no row here makes
   * set_error throw FatalInstallException instead of setting the variables.
   */
  private static String[][] errors = {
    {"0", "Success"},
    {"1", "Failed to load properties file."},
    {"2", "Failed to search update site."},
    {"3", "Empty username or password."},
    {"4", "Input IA variable invalid."},
    {"6", "Failed to remove Sourcery G++ add-ons."},
    {"7","Uninstalled more features than originally present."},
    {"8","Failed to locate IDE startup jar."},
    {"9","Failed to authenticate user."},
    {"10","Invalid step number."},
    {"11","Failed to backup properties file."}
  };

  /**
   * Raw values of the installer variables with the same names, filled by init_variables through
   * ip.substitute. Each step run is a fresh action call, so these hold only what that call read.
   */
  private String USER_INSTALL_DIR;
  private String ECLIPSE_TARGET;
  private String UPDATE_ECLIPSE_STEP;
  private String UPDATE_ECLIPSE_SITE_URL;
  private String UPDATE_ECLIPSE_LOG;
  private String UPDATE_ECLIPSE_VERSION;
  private String UPDATE_ECLIPSE_SEARCH;
  private String UPDATE_ECLIPSE_JAR;
  private String PORTAL_USERNAME;
  private String PORTAL_PASSWORD;

  /**
   * Derived in init_variables: the eclipse directory under the install dir, the launcher jar, the
   * Java executable, and the live and backup registry paths.
   */
  private String eclipse_dir;
  private String eclipse_jar;
  private String eclipse_jvm;
  private String eclipse_regfile;
  private String eclipse_regfile_backup;

  /**
   * Set from utils.debugEclipse; when true, Log also echoes to standard output and the launcher
   * path is logged.
   */
  private boolean enable_debug = false;

  /**
   * Stays null until init_variables opens the file, so Log and LogClose check for null.
   */
  private PrintStream update_eclipse_log;

  /**
   * Site URL after the portal: and file: rewriting in init_variables; every site command uses this
   * value.
   */
  private String update_eclipse_site_url;

  /**
   * True when the eclipse/p2 directory exists. It routes install and uninstall to the p2 director
   * paths rather than the standalone update application.
   */
  private boolean useP2;

  private EclipseUtils utils;
  
  
  public String getInstallStatusMessage ()
  {
    return "Updating Sourcery G++ Add-Ons...";
  }

  public String getUninstallStatusMessage ()
  {
    return "Updating Sourcery G++ Add-Ons...";
  }

  /**
   * Looks up err in the table and publishes the code and message. A non-empty msg is appended
   * after a space, so set_error(ip, 4, "X") sets UPDATE_ECLIPSE_EMSG to "Input IA variable
   * invalid. X" and logs "Return 4: ..." with that text. It returns normally, so callers signal
   * failure by returning false themselves.
   */
  private void
  set_error(IAProxy ip,
            int   err,
            String msg)
  throws InstallException
  {
    // figure out which entry it is
    for (int index = 0; index < errors.length; index++)
    {
      if (errors[index][E_COL].equals(String.valueOf(err)))
      {
        ip.setVariable("UPDATE_ECLIPSE_ERROR", errors[index][E_COL]);
        String emsg = errors[index][EM_COL];
        if (!msg.equals("")) emsg = emsg + " " + msg;
        ip.setVariable("UPDATE_ECLIPSE_EMSG", emsg);
        Log("Return " + errors[index][E_COL] + ": " + emsg);
        return;
      }
    }
      
    // We should never get here because we are setting our errors
    // so if this exception is reached, the errors needs to be added
    throw new FatalInstallException("Invalid error number.");
  }

  private void
  set_error(IAProxy ip,
            int err)
  throws InstallException
  {
    set_error(ip, err, "");
  }

  /**
   * Flushes after each message so the file stays current even when a later step throws or the
   * process ends.
   */
  private void
  Log(String message)
  {
    // Without a log (an empty UPDATE_ECLIPSE_LOG) there is nothing to write to.
    if (update_eclipse_log == null) return;
    update_eclipse_log.println(message);
    if (enable_debug == true) System.out.println(message);
    update_eclipse_log.flush();
  }

  private void
  LogTime()
  {
    // Stamps the start of each run, since successive steps append to the same log.
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Log(sdf.format(cal.getTime()));
  }

  private void
  LogClose()
  {
    if (update_eclipse_log != null) update_eclipse_log.close();
  }

  /**
   * Returns false after setting error 4 or 8 on bad input. It throws only when the log file cannot
   * be opened. Callers must stop on false, because later fields may be unset.
   */
  private boolean
  init_variables(IAProxy ip)
    throws InstallException
  {
    
    // Ensure temp directory is set before calling
    // any child java processes.
    RunDirector.setTempDir(ip);
    // utils supplies the extra environment entries logged below and the debugEclipse flag, so it
    // must be initialised before those are read.
    utils = new EclipseUtils();
    utils.initVariables(ip);

    String sep = File.separator;
    
    USER_INSTALL_DIR = ip.substitute("$USER_INSTALL_DIR$");
    ECLIPSE_TARGET = ip.substitute("$ECLIPSE_TARGET$");
    UPDATE_ECLIPSE_STEP = ip.substitute("$UPDATE_ECLIPSE_STEP$");
    UPDATE_ECLIPSE_SITE_URL = ip.substitute("$UPDATE_ECLIPSE_SITE_URL$");
    UPDATE_ECLIPSE_JAR = ip.substitute("$UPDATE_ECLIPSE_JAR$");
    UPDATE_ECLIPSE_LOG = ip.substitute("$UPDATE_ECLIPSE_LOG$");
    UPDATE_ECLIPSE_VERSION = ip.substitute("$UPDATE_ECLIPSE_VERSION$");
    UPDATE_ECLIPSE_SEARCH = ip.substitute("$UPDATE_ECLIPSE_SEARCH$");
    PORTAL_USERNAME = ip.substitute("$PORTAL_USERNAME$");
    PORTAL_PASSWORD = ip.substitute("$PORTAL_PASSWORD$");

    // This check runs before the log is opened, so the error is set but the Log call inside
    // set_error writes nothing.
    if (UPDATE_ECLIPSE_LOG.equals(""))
    {
      set_error(ip, 4, "UPDATE_ECLIPSE_LOG=" + UPDATE_ECLIPSE_LOG);
      return false;
    }

    try
    {
      File log = new File(UPDATE_ECLIPSE_LOG);
      // Append mode lets the separate step runs add to one log instead of overwriting it.
      OutputStream out = new FileOutputStream(log, true);
      update_eclipse_log = new PrintStream(out);
    }
    catch(Exception e)
    {
      throw new FatalInstallException (
          "Creating log file: " + UPDATE_ECLIPSE_LOG + ":" + e.getMessage());
    }

    // Any successful return values we log, at this point
    // we can start writing to the log file.
    LogTime();
    Log("*Initialize Variables*");
    for (String env : utils.extraEnv)
    {
      Log("UPDATE_ECLIPSE_ENV: " + env);
    }
    
    if (USER_INSTALL_DIR.equals("") || ECLIPSE_TARGET.equals(""))
    {
      set_error(ip, 4, "USER_INSTALL_DIR=" + USER_INSTALL_DIR +
                ", ECLIPSE_TARGET=" + ECLIPSE_TARGET);
      return false;
    }
    
    if (utils.debugEclipse) 
      enable_debug = true;

    // findJava returning null means no usable JVM; that is reported as invalid input, code 4.
    eclipse_jvm = EclipseUtils.findJava(ip);
    if ( eclipse_jvm == null )
    {
      set_error(ip, 4, "JVM does not exist.");
      return false;
    }

    eclipse_dir = USER_INSTALL_DIR + sep + "eclipse";
    // A non-empty UPDATE_ECLIPSE_JAR overrides the search for a launcher under the eclipse
    // directory.
    if (!UPDATE_ECLIPSE_JAR.equals("")) 
    {
      eclipse_jar = UPDATE_ECLIPSE_JAR;      
    }
    else
    {
      eclipse_jar = EclipseUtils.findEclipseLauncher(eclipse_dir);
      if (eclipse_jar == null)
      {
        set_error(ip, 8, "No launchers found in " + eclipse_dir + ".");
        return false;
      }
    }
    
    if (enable_debug == true) Log("Launcher = " + eclipse_jar);    

    // get the registry properties filename
    eclipse_regfile = USER_INSTALL_DIR + sep + REG_DIR + sep +
                      REG_PREFIX + ECLIPSE_TARGET + REG_POSTFIX;
    // The backup path differs only by the -backup suffix. record_add_ons writes it, and both
    // install paths read it as the list of add-ons to restore.
    eclipse_regfile_backup = USER_INSTALL_DIR + sep + REG_DIR + sep +
                             REG_PREFIX + ECLIPSE_TARGET +
                             REG_BACKUP + REG_POSTFIX;

    try
    {
      // A portal: URL has its seven-character prefix stripped and the rest appended to the
      // portal's base URI, so base B and "portal:/x" give B followed by "/x".
      if (UPDATE_ECLIPSE_SITE_URL.startsWith("portal:"))
      {
        SGXXPortalConnection connection = new SGXXPortalConnection();
        String portal = connection.getURIAsString();
        String path = UPDATE_ECLIPSE_SITE_URL.substring(7);
        update_eclipse_site_url = portal + path;
      }
      else if (UPDATE_ECLIPSE_SITE_URL.startsWith("file:"))
      {
        // A file: URL has its path encoded with ENC so characters such as spaces are escaped
        // before it is passed on the command line.
        update_eclipse_site_url = ShellSupport.URLEncodePath(UPDATE_ECLIPSE_SITE_URL, ENC);
      }
      else
      {
        update_eclipse_site_url = UPDATE_ECLIPSE_SITE_URL;
      }    
    }
    catch (Exception e)
    {
      // Any failure while building the URL, including creating the portal connection, is reported
      // as input error 4 and stops the step.
      set_error(ip, 4, "Error converting \"" + UPDATE_ECLIPSE_SITE_URL + "\" into a URL.");
      e.printStackTrace(update_eclipse_log);
      return false;
    }
    
    // Substitution turns P2_PATH into the eclipse/p2 path under the install directory with the
    // platform separator. The directory's existence alone decides useP2.
    String p2Path = ip.substitute(P2_PATH);
    if (new File(p2Path).exists()) 
    		useP2 = true;
    else 
    		useP2 = false;
    
    return true;
  }  
  
  /**
   * A missing file yields an empty Properties, so callers treat a missing registry as zero
   * add-ons. Any read failure becomes RethrownFatalInstallException carrying the cause, which
   * install() passes to RunDirector.logException. The stream is closed in finally even if load
   * fails.
   */
  private static
  Properties load_regfile(String regfile)
    throws InstallException
  {
    File registry = new File(regfile);
    if (!registry.exists())
    {
      return new Properties();
    }
    
    try {
      FileInputStream fis = new FileInputStream(regfile);
      Properties prop = new Properties();
      try {
        prop.load(fis);
      } finally {
        fis.close();
      }
      return prop;
    } catch (Exception exc) {
      throw new RethrownFatalInstallException(
          "Properties.load(" + regfile + ")", exc);
    }
  }

  /**
   * Returns a fresh vector on each call: the utils base Eclipse command plus the standaloneUpdate
   * application. Callers append their own -command and arguments.
   */
  private Vector<String>
  standalone_update_command()
  {
    Vector<String> cmd = utils.eclipseCommand(eclipse_jvm, eclipse_jar);
    cmd.add("-application");
    cmd.add("org.eclipse.update.core.standaloneUpdate");
    return cmd; 
  }
  
  /**
   * Turns registry keys into a comma-joined list of p2 unit ids. A trailing ".patch1" (seven
   * characters) is cut and ".feature.group" appended, so keys a.b and c.d.patch1 give
   * "a.b.feature.group,c.d.feature.group" in enumeration order. Version values are ignored. An
   * empty registry returns "".
   */
  public static String p2AddOnNames(IAProxy ip, String regFile) throws InstallException
  {
    String allAddOns = null;
    Properties prop = load_regfile(regFile);
    int num_features = prop.size();
    if (num_features == 0)
      return "";
    
    Enumeration<?> en = prop.propertyNames();
    while (en.hasMoreElements())
    {
      String feature_id = (String)en.nextElement();
      if (feature_id.endsWith(".patch1"))
        feature_id = feature_id.substring(0, feature_id.length() - 7);

      if (allAddOns == null)
        allAddOns = feature_id + ".feature.group";
      else
        allAddOns = allAddOns + "," + feature_id + ".feature.group";  
    }
    return allAddOns;
  }
  
  
  /**
   * Removes all recorded add-ons with one director call. An empty registry counts as success. A
   * null result, a thrown exception or a non-zero exit sets error 6, with stdout, stderr and the
   * exit code appended so the message can be shown to the user.
   */
  private boolean
  p2_uninstall_add_ons(IAProxy ip)  
      throws InstallException
  {
    String allAddOns =  p2AddOnNames(ip, eclipse_regfile);
    if (allAddOns.length() == 0)
    {
      set_error(ip, 0);
      return true;
    }
      
    Log("Uninstalling: " + allAddOns);   
   
    Vector<String> cmd = RunDirector.uninstallCommand(utils,eclipse_jvm, eclipse_jar, allAddOns);
    Log("cmd = " + Arrays.deepToString(cmd.toArray(new String[0])));
    
    ProgramRunnerOutput output = utils.runEclipse(cmd.toArray(new String[0]), RunDirector.DIRECTOR_TIMEOUT);
    Log("output = " + output.toString());
   
    if (output == null || output.threw() || output.get_exitcode() != 0)
    {
      StringBuilder panel = new StringBuilder();
      if (output != null)
      {
        panel.append("\n");
        for (String line : output.get_stdout())
          panel.append(line + "\n");
        for (String line : output.get_stderr())
          panel.append(line + "\n");
        panel.append("*** EXITCODE = " + output.get_exitcode() + "\n");
      }
      set_error(ip, 6, panel.toString());
      return false;
    }
    
    set_error(ip, 0);
    return true;
  }
  
  /**
   * Without p2, each feature is disabled and then uninstalled in separate runs. The registry is
   * reloaded on every pass. The loop ends when the registry is empty, or when a pass's failure
   * counts reach the number of features still listed.
   */
  private boolean
  uninstall_add_ons(IAProxy ip)
    throws InstallException
  {  
    if(useP2)
      return p2_uninstall_add_ons(ip);
    
    Properties prop_orig = load_regfile(eclipse_regfile);
    int num_orig_features = prop_orig.size();

    int num_features = num_orig_features;
    int num_uninstalled = 0;

    while (num_features != 0)
    {
      Properties prop = load_regfile(eclipse_regfile);
      num_features = prop.size();
      
      if (num_features == 0) break;

      int num_failed_uninstall = 0;
      int num_failed_disable = 0;
      Enumeration<?> en = prop.propertyNames();
      while (en.hasMoreElements())
      {
        String feature_id = (String)en.nextElement();
        String feature_ver = prop.getProperty(feature_id);

        // Both commands are built from one argument list. The uninstall copy has its "disable"
        // element replaced in place, so the two differ only in that word.
        String command = "disable";
        Vector<String> cmd = standalone_update_command();
        cmd.add("-command");
        cmd.add(command);
        cmd.add("-featureId");
        cmd.add(feature_id);
        cmd.add("-version");
        cmd.add(feature_ver);
        Vector<String> disable_cmd = new Vector<String>(cmd);
        Vector<String> uninstall_cmd = new Vector<String>(cmd); 

        int index = uninstall_cmd.indexOf(command);
        command = "uninstall";
        uninstall_cmd.setElementAt(command, index);
        
        String[] str = new String[0];
        Log("disable_cmd = " +
            Arrays.deepToString(disable_cmd.toArray(str)));
        Log("uninstall_cmd = " +
            Arrays.deepToString(uninstall_cmd.toArray(str)));
        ProgramRunnerOutput disable_output = null;
        ProgramRunnerOutput uninstall_output = null;
        try
        {
          disable_output = utils.runEclipse(disable_cmd.toArray(str), 600);

          Log("Disabling feature:");
          Log(disable_output.toString());

          if (disable_output.threw() || disable_output.get_exitcode() != 0)
          {
            if (disable_output.threw())
              Log("Exceptions during disable (no throw): " +
                  Arrays.deepToString(disable_output.get_exceptions()));
            num_failed_disable++;
          }

          // Uninstall is attempted only when disable exited with 0. Disable output with a thrown
          // exception but exit code 0 still goes on to uninstall.
          if (disable_output.get_exitcode() == 0)
          {
            try
            {
              uninstall_output = utils.runEclipse(uninstall_cmd.toArray(str), 600);

              Log("Uninstalling feature:");
              Log(uninstall_output.toString());

              if (uninstall_output.threw() || uninstall_output.get_exitcode() != 0)
              {
                if (uninstall_output.threw())
                  Log("Exceptions during uninstall (no throw): " +
                      Arrays.deepToString(uninstall_output.get_exceptions()));
                num_failed_uninstall++;
              }

              if (uninstall_output.get_exitcode() == 0)
              {
                ++num_uninstalled;
                Log("Uninstalled " + num_uninstalled + "/" + 
                    num_orig_features + " add-ons");
              }
            }
            catch (Exception e)
            {
              Log("Exception duing uninstall: " + e.getMessage());
              e.printStackTrace(update_eclipse_log);
              num_failed_uninstall++;
            }
          }
        }
        catch (Exception e)
        {
          Log("Exception during disable: " + e.getMessage());
          e.printStackTrace(update_eclipse_log);
          num_failed_disable++;
        }
      }
      
      // Failure counts are per pass. For example, with three features left, two failed disables
      // and one failed uninstall sum to three and stop the loop, while any success keeps it going.
      if (num_failed_uninstall >= num_features)
      {
        Log("Failed to uninstall any features. Stopping.");
        break;
      }

      if (num_failed_disable >= num_features)
      {
        Log("Failed to disable any features. Stopping.");
        break;
      }

      if (num_failed_disable + num_failed_uninstall >= num_features)
      {
        Log("Failed to remove any features. Stopping.");
        break;
      }

      // this should never happen but in the case an add-on
      // is installed as part of the uninstall, this will
      // trigger a fail at cleanup...
      if (num_uninstalled > num_orig_features)
      {
        set_error(ip, 7);
        return false;
      }
    }

    set_error(ip, 0);
    return true;
  }

  /**
   * Publishes "1" in UPDATE_ECLIPSE_ADD_ONS when the live registry lists any feature and "0"
   * otherwise, including when no registry file exists.
   */
  private void
  check_for_add_ons(IAProxy ip)
    throws InstallException
  {
    String ret = "UPDATE_ECLIPSE_ADD_ONS";

    Properties prop = load_regfile(eclipse_regfile);
    if (prop.size() > 0)
    {
      ip.setVariable(ret, "1");
    }
    else
    {
      ip.setVariable(ret, "0");
    }
    set_error(ip, 0);
  }

  // Returns the site search output as a single newline-joined string.
  private String
  search_site(String site)
  throws Exception
  {
    // Only an exception flag on the run output fails the search; the exit code is not checked.
    // Errors are logged here and rethrown so the caller decides how to handle them.
    String command = "search";

    Vector<String> cmd = standalone_update_command();
    cmd.add("-command");
    cmd.add(command);
    cmd.add("-from");
    cmd.add(site);

    ProgramRunnerOutput pro;    
    String[] str = new String[0];
    String[] lines;

    try
    {
      Log("cmd = " + Arrays.deepToString(cmd.toArray(str)));

      pro = utils.runEclipse(cmd.toArray(str), 600);
      
      Log("Executed.");
      lines = pro.get_stdout();
      Log("Searching site:");
      Log(pro.toString());
      
      if (pro.threw()) {
        throw new Exception("Exception during site search.");
      }
    }
    catch (Exception e)
    {
      Log("Exception during site search: " + e.getMessage());
      e.printStackTrace(update_eclipse_log);
      throw e;
    }
        
    StringBuilder search = new StringBuilder();
    for (int i = 0; i < lines.length; i++)
    {
      search.append(lines[i] + "\n");
    }
    return search.toString();
  }

  private HashSet<String>
  p2_list_site(String site)
  {
  
    // The director list output is read as lines, keeping the text before any '='. Only ids ending
    // in ".feature.group" are kept, so "x.feature.group=1.0" yields "x.feature.group".
    Vector<String> cmd = RunDirector.listCommand(utils,eclipse_jvm, eclipse_jar, site);
    Log("cmd = " + Arrays.deepToString(cmd.toArray(new String[0])));

    ProgramRunnerOutput output = utils.runEclipse(cmd.toArray(new String[0]), RunDirector.DIRECTOR_TIMEOUT);
    Log("output = " + output.toString());

    // A failed run and a site with no feature groups both return null, and the caller reports both
    // as search failure, code 2.
    if (output.threw() || output.get_exitcode() != 0)
      return null;

    String[] lines = output.get_stdout();

    HashSet<String> search = new HashSet<String>();
    for (int i = 0; i < lines.length; i++)
    {
      String iu = lines[i];
      int idx = iu.indexOf('=');
      if (idx != -1)
        iu = iu.substring(0, idx);
      if (iu.endsWith(".feature.group"))
        search.add(iu);
    }
    if (search.isEmpty())
      return null;

    return search;
  }

  /**
   * A PortalException from login is not an action error. Its message goes to
   * UPDATE_ECLIPSE_VALIDATE with code 0, so the installer can show it to the user. Any other
   * exception sets error 9. After a successful login the old-style site search runs, and its raw
   * output is saved for step 3's summary names.
   */
  public void
  validate_input(IAProxy ip)
    throws InstallException
  {
    SGXXPortalConnection connection;

    try
    {      
      connection = new SGXXPortalConnection();
      connection.login(PORTAL_USERNAME, PORTAL_PASSWORD);
    }
    catch (Exception e)
    {
      if (e instanceof PortalException)
      {
        Log("Login(" + PORTAL_USERNAME + ") returned: " + e.getMessage());
        e.printStackTrace(update_eclipse_log);
        ip.setVariable("UPDATE_ECLIPSE_VALIDATE", e.getMessage());
        set_error(ip, 0);
        return;
      }
      else
      {
        set_error(ip, 9, e.getMessage());
        return;
      }
    }

    // authorization succeeded
    // make sure there are add-ons to search
    boolean ok = true;

    // A non-empty ECLIPSE_OS skips the search entirely, so ok stays true and validation succeeds
    // on the login alone.
    boolean futureP2 = !ip.substitute("$ECLIPSE_OS$").equals("");
    if (!futureP2) // the site search is skipped when ECLIPSE_OS is set
    {
      String search = null;
      try
      {
        search = search_site(update_eclipse_site_url);
      }
      catch(Exception e)
      {
        Log("Exception during authorization: " + e.getMessage());
        e.printStackTrace(update_eclipse_log);
        ok = false;
      }
      // search remains null when the search threw, and the variable is set from it regardless.
      ip.setVariable("UPDATE_ECLIPSE_SEARCH", search);
    }

    if (ok == false)
    {
      ip.setVariable("UPDATE_ECLIPSE_VALIDATE",
                     "Sourcery G++ Portal authorization failed.");
      set_error(ip, 0);
      return;
    }

    else
    {
      ip.setVariable("UPDATE_ECLIPSE_VALIDATE", 1);
      set_error(ip, 0);
      return;
    }
  }

  /**
   * Copies the live registry byte for byte over the backup, which step 3 reads. A missing registry
   * makes FileInputStream throw, and that becomes error 11. Step 2 then stops before any
   * uninstall.
   */
  public boolean
  record_add_ons(IAProxy ip)
    throws InstallException
  {
    // backup the registry values by copying the file
    try {
      File orig = new File(eclipse_regfile);
      File backup = new File(eclipse_regfile_backup);
      InputStream in = new FileInputStream(orig);
      OutputStream out = null;
      try
      {
        out = new FileOutputStream(backup);
        byte[] buf = new byte[2048];
        int count;
        while ((count = in.read(buf)) > 0)
        {
          out.write(buf, 0, count);
        }
      }
      finally
      {
        in.close();
        if (out != null) out.close();
      }
    }
    catch (Exception e)
    {
      Log("Error while recording add-ons: " + e.getMessage());
      e.printStackTrace(update_eclipse_log);
      set_error(ip, 11, e.getMessage());
      return false;
    }
 
    set_error(ip, 0);
    return true;
  }
  
  /**
   * Feature ids from the backup are normalised as in p2AddOnNames, then split: those the site
   * lists go into one comma-joined install request, and the rest are counted as removed. The
   * outcome goes into UPDATE_ECLIPSE_SUMMARY, and the code is always 0 once the site listing
   * succeeds.
   */
  private void
  p2_install_add_ons(IAProxy ip) 
      throws InstallException
  {
    Properties prop = load_regfile(eclipse_regfile_backup);    
    String allAddOns = null;
    int num_features = prop.size();
    if (num_features == 0)
    {
      set_error(ip, 0);
      return;
    }
    
    HashSet<String> availableAddOns = p2_list_site(update_eclipse_site_url);   
    if (availableAddOns == null)
    {
      set_error(ip, 2);
      return;
    }

    HashSet<String> removedAddOns = new HashSet<String>();
    Enumeration<?> en = prop.propertyNames();
    while (en.hasMoreElements())
    {
      String feature_id = (String)en.nextElement();
      if (feature_id.endsWith(".patch1"))
        feature_id = feature_id.substring(0, feature_id.length() - 7);
      feature_id += ".feature.group";

      if (availableAddOns.contains(feature_id))
      {
        if (allAddOns == null)
          allAddOns = feature_id;
        else
          allAddOns = allAddOns + "," + feature_id;  
      }
      else
      {
        removedAddOns.add(feature_id);
      }
    }
    
    Log("Installing from " + update_eclipse_site_url + ": " + allAddOns);   
   
    // When the site offers none of them, there is nothing to install.
    ProgramRunnerOutput output = null;
    if (allAddOns != null)
    {
      Vector<String> cmd = RunDirector.installCommand(utils,eclipse_jvm, eclipse_jar, allAddOns, update_eclipse_site_url);
      Log("cmd = " + Arrays.deepToString(cmd.toArray(new String[0])));
    
      output = utils.runEclipse(cmd.toArray(new String[0]), RunDirector.DIRECTOR_TIMEOUT);
      Log("output = " + output.toString());
    }

    StringBuilder panel = new StringBuilder(); 
    // When the site offers none of the recorded add-ons, allAddOns stays null and this falls to
    // the success message, followed by the removed count.
    if (allAddOns != null && (output == null || output.threw() || output.get_exitcode() != 0))
    {
      panel.append("An error occurred while updating your Sourcery G++ add-ons.\n");
      panel.append("You will need to re-install your add-ons manually.\n");      
      if (output != null)
      {
        panel.append("---\n");
        for (String line : output.get_stdout())
          panel.append(line + "\n");
        for (String line : output.get_stderr())
          panel.append(line + "\n");
        panel.append("*** EXITCODE = " + output.get_exitcode() + "\n");
      }
    }
    else
    {
      panel.append("Your Sourcery G++ add-ons were successfully updated.\n");
    }
    
    if (!removedAddOns.isEmpty())
    {
      int numRemoved = removedAddOns.size();
      panel.append("\n");
      panel.append("Sourcery G++ could not re-install " + numRemoved + " add-ons.  ");
      panel.append("They have been removed (for example, they may have been replaced by other add-ons).\n");
    }
    
    Log("UPDATE_ECLIPSE_SUMMARY = " + panel.toString());
    ip.setVariable("UPDATE_ECLIPSE_SUMMARY", panel.toString());
    set_error(ip, 0);
  }
  
  /**
   * Reads quoted name lines: the name lies between the first and last quote, and the remainder
   * splits on the first whitespace run into id and version. The line "My Tool" com.x.tool 1.2 maps
   * com.x.tool to {My Tool, 1.2}. A later line with the same id replaces the earlier one.
   */
  private HashMap<String,String[]>
  parse_search(String search)
  {
    Log("Parsing search data:");
    HashMap<String,String[]> map = new HashMap<String,String[]>();
    try
    {
      String quote = "\"";
      String fline, name, rest, id_ver, feature_id, feature_ver;
      StringReader sr = new StringReader(search);
      BufferedReader br = new BufferedReader(sr);
      while ((fline = br.readLine()) != null)
      {
        // check for name lines
        if (fline.trim().startsWith(quote))
        {
          int first = fline.indexOf(quote);
          int last = fline.lastIndexOf(quote);

          if (first == -1 || last == -1) continue;

          name = fline.substring(first + 1, last);
          rest = fline.substring(last +1);
          id_ver = rest.trim();
          // Limit 2 keeps everything after the id as the version. A line with no text after the id
          // leaves tokens with one element, and the resulting exception ends parsing through the
          // catch below, which keeps the entries already mapped.
          String[] tokens = id_ver.split("[\\s]+", 2);
          feature_id = tokens[0];
          feature_ver = tokens[1];
          Log("Name = " + name);
          Log("Feature ID = " + feature_id);
          Log("Feature version = " + feature_ver);
          
          String[] value = new String[2];
          value[SITE_FNAME] = name;
          value[SITE_FVER] = feature_ver;

          map.put(feature_id, value);
        }
      }
    }
    catch (Exception e)
    {
      Log("Error while parsing site search: " + e.getMessage());
      e.printStackTrace(update_eclipse_log);
    }
    Log("Done parsing search data.");
    return map;
  }

  /**
   * Without p2, each backed-up feature is installed one at a time. The version comes from a fresh
   * site search, or from UPDATE_ECLIPSE_VERSION when the site lists no match. The summary then
   * lists add-ons upgraded, not upgraded, and left unremoved by step 2, and the code is always 0.
   */
  public void
  install_add_ons(IAProxy ip)
    throws InstallException
  {
    if (useP2)
    {
      p2_install_add_ons(ip);
      return;
    }
      
    HashMap<String, String[]> search_done = null;
    try
    {
      String search = search_site(update_eclipse_site_url);
      search_done = parse_search(search);
    }
    catch (Exception e)
    {
      Log("Warning: Failed to parse the site search.");
      e.printStackTrace(update_eclipse_log);
      // A failed search falls back to an empty map, so every feature uses the default version and
      // the summary shows raw ids.
      search_done = new HashMap<String,String[]>();
    }

    Properties prop_orig = load_regfile(eclipse_regfile_backup);
    // The live registry as step 3 starts holds the features step 2 could not remove.
    Properties prop_unrem = load_regfile(eclipse_regfile);
    Properties prop_done = new Properties();
    Properties prop;

    int num_orig_features = prop_orig.size();
    int num_installed;
    int num_features = 0;

    // Passes repeat while the live registry lists fewer features than the backup, skipping
    // features already done. For example, with three originals, two installs succeeding and a
    // registry count of two, the next pass retries only the third. A pass that installs nothing
    // ends the loop.
    while (num_features < num_orig_features)
    {
      num_installed = 0;
      Enumeration<?> en = prop_orig.propertyNames();
      while (en.hasMoreElements())
      {
        String feature_id = (String)en.nextElement();
        if (prop_done.getProperty(feature_id) != null) continue;

        String[] values = search_done.get(feature_id);        
        String feature_ver;

        if (values != null)
        {
          feature_ver = values[SITE_FVER];
          Log("Using parsed version: " + feature_ver);
        }
        else
        {
          feature_ver = UPDATE_ECLIPSE_VERSION;
          Log("Using default version: " + feature_ver);
        }

        String command = "install";
        Vector<String> cmd = standalone_update_command();
        cmd.add("-command");
        cmd.add(command);
        cmd.add("-featureId");
        cmd.add(feature_id);
        cmd.add("-version");
        cmd.add(feature_ver);
        cmd.add("-from");
        cmd.add(update_eclipse_site_url);

        String[] str = new String[0];
        Log("cmd = " + Arrays.deepToString(cmd.toArray(str)));

        try
        {
          ProgramRunnerOutput install_output = utils.runEclipse(cmd.toArray(str), 600);
          Log("Installing feature:");
          Log(install_output.toString());
          if (install_output.threw())
            Log("ProgramRunner Exceptions: " +
                Arrays.deepToString(install_output.get_exceptions()));

          // Only exit code 0 counts as installed. A run that also reported exceptions but exited
          // with 0 is still recorded as done.
          if (install_output.get_exitcode() == 0)
          {
            prop_done.setProperty(feature_id, feature_ver);
            num_installed++;
            Log("Installed " + (num_installed + num_features) + "/" +
                num_orig_features + " add-ons");
          }
        }
        catch (Exception e)
        {
          Log("Exception during install: " + e.getMessage());
          e.printStackTrace(update_eclipse_log);
        }
      }
      if (num_installed == 0) break;

      prop = load_regfile(eclipse_regfile);
      num_features = prop.size();
    }

    // Features not done keep their original recorded versions from the backup, so the summary
    // shows the versions the user had.
    Properties prop_not = new Properties();

    Enumeration<?> en = prop_orig.propertyNames();
    while (en.hasMoreElements())
    {
      String feature_id = (String)en.nextElement();
      if (prop_done.getProperty(feature_id) != null) continue;

      String feature_ver = prop_orig.getProperty(feature_id);
      prop_not.setProperty(feature_id, feature_ver);
    }

    int index;
    StringBuilder panel = new StringBuilder();
    panel.append("Your Sourcery G++ add-ons were successfully updated.\n");

    if (prop_done.size() > 0)
    {
      panel.append("---\n");
      panel.append("The following add-ons were upgraded:\n");
      index = 1;
      Enumeration<?> en1 = prop_done.propertyNames();
      while (en1.hasMoreElements())
      {
        String feature_id = (String)en1.nextElement();
        String feature_ver = prop_done.getProperty(feature_id);
        
        String[] values = search_done.get(feature_id); 
        if (values != null)
        {
          panel.append(index + ". " + values[SITE_FNAME] +
                       " (" + feature_ver + ")\n");
        }
        else
        {
          panel.append(index + ". " + feature_id +
                       " (" + feature_ver + ")\n");
        }
        index++;
      }
    }

    // UPDATE_ECLIPSE_SEARCH holds the output saved by validate_input in step 1. It supplies
    // display names for the features that were not upgraded or not removed, since they lack
    // entries from this step's search.
    HashMap<String, String[]> search_not = parse_search(UPDATE_ECLIPSE_SEARCH);
    if (prop_not.size() > 0)
    {
      panel.append("---\n");
      panel.append("The following add-ons were not upgraded:\n");
      index = 1;
      Enumeration<?> en1 = prop_not.propertyNames();
      while (en1.hasMoreElements())
      {
        String feature_id = (String)en1.nextElement();
        String feature_ver = prop_not.getProperty(feature_id);
        String[] values = search_not.get(feature_id); 
        if (values != null)
        {
          panel.append(index + ". " + values[SITE_FNAME] +
                       " (" + feature_ver + ")\n");
        }
        else
        {
          panel.append(index + ". " + feature_id +
                       " (" + feature_ver + ")\n");
        }
        index++;
      }
      panel.append("You will need to re-install these add-ons manually.\n");
    }

    if (prop_unrem.size() > 0)
    {
      panel.append("---\n");
      panel.append("The following add-ons failed to be removed:\n");
      index = 1;
      Enumeration<?> en1 = prop_unrem.propertyNames();
      while (en1.hasMoreElements())
      {
        String feature_id = (String)en1.nextElement();
        String feature_ver = prop_unrem.getProperty(feature_id);
        
        String[] values = search_not.get(feature_id); 
        if (values != null)
        {
          panel.append(index + ". " + values[SITE_FNAME] +
                       " (" + feature_ver + ")\n");
        }
        else
        {
          panel.append(index + ". " + feature_id +
                       " (" + feature_ver + ")\n");
        }
        index++;
      }
      panel.append("You will need to remove these add-ons manually.\n");
    }

    Log("UPDATE_ECLIPSE_SUMMARY = " + panel.toString());
    ip.setVariable("UPDATE_ECLIPSE_SUMMARY", panel.toString());
    set_error(ip, 0);
  }

  /**
   * init_variables failures have already set an error variable, so an early return leaves the
   * installer to read it. A non-numeric step and an unknown step both set code 10.
   */
  public void
  doInstall(InstallerProxy ip)
      throws InstallException
  {
    if (init_variables(ip) == false)
    {
      return;
    }
    
    Log("*Install*");

    // grab the step number first
    int step;
    try
    {
      step = Integer.parseInt(UPDATE_ECLIPSE_STEP);
    }
    catch (NumberFormatException e)
    {
      set_error(ip, 10, "UPDATE_ECLIPSE_STEP=" + UPDATE_ECLIPSE_STEP);
      e.printStackTrace(update_eclipse_log);    
      return;
    }

    switch (step)
    {
      // check if there are registered add-ons
      case 0:
      Log("Step 0:");
      check_for_add_ons(ip);
      break;

      // validate input
      case 1:
      Log("Step 1:");
      validate_input(ip);
      break;

      // step 2 records and removes the add-ons 
      case 2:
      // Recording must come first, because uninstalling empties the live registry. If the backup
      // fails, nothing is removed.
      Log("Step 2:");
      if (record_add_ons(ip) == false)                                         
      {
        return;
      }
      if (uninstall_add_ons(ip) == false)
      {
        return;
      }
      break;

      // reinstall the add-ons
      case 3:
      Log("Step 3:");
      install_add_ons(ip);
      break;

      default:
      // Invalid step number
      set_error(ip, 10, "UPDATE_ECLIPSE_STEP=" + UPDATE_ECLIPSE_STEP);
      break;
    }
  }

  /**
   * Wraps doInstall so that every failure is logged, to the file when it is open and through
   * RunDirector.logException. The wrapped cause of a rethrown registry error is logged.
   * InstallExceptions propagate unchanged, and any other Throwable becomes a generic
   * FatalInstallException. The log is closed in every case.
   */
  public void
  install(InstallerProxy ip)
  throws InstallException
  {
    try {
      doInstall(ip);
    } catch (RethrownFatalInstallException e) {
      if (update_eclipse_log != null) e.printStackTrace(update_eclipse_log);
      RunDirector.logException(ip, e.getCause());
      throw e;
    } catch (InstallException e) {
      // The log may not be open: the log file itself could not be created.
      if (update_eclipse_log != null) e.printStackTrace(update_eclipse_log);
      RunDirector.logException(ip, e);
      throw e;
    } catch (Throwable e) {
      if (update_eclipse_log != null) e.printStackTrace(update_eclipse_log);
      RunDirector.logException(ip, e);
      throw new FatalInstallException("An unexpected exception occurred.");
    } finally {
      LogClose();
    }    
  }
  
  /**
   * Runs initialisation and add-on removal only. The boolean result is dropped, since the outcome
   * is already in the error variables. finally closes the log even when init_variables returns
   * early or throws.
   */
  public void
  uninstall(UninstallerProxy up)
      throws InstallException
  {
    try {
      if (init_variables(up) == false)
      {
        return;
      }
    
      Log("*Uninstall*");
  
      uninstall_add_ons(up);
    } finally {
      LogClose();    
    }
  }
}
