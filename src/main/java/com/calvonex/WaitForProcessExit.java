/*
 * Installer action that polls about once a second until none of the processes named in WFPE_NAME
 * is running, and reports the outcome in the WFPE_RESULT installer variable. The process lookup is
 * a native method from a library that is extracted from the installer's resources and loaded once,
 * tracked by a static flag. WFPE_RESULT ends as the number of seconds waited, TIMEOUT when
 * WFPE_TIMEOUT waits pass with a process still running, or ERROR when a lookup fails. A failure to
 * load the library or parse the timeout also sets ERROR and then throws a fatal exception.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.customcode.util.fileutils.ExtractToFile;

import java.io.File;
import java.net.URL;

public class WaitForProcessExit extends CustomCodeAction 
{
  private static final String LIBRARY_RESOURCE = "processlist.dll";
  /**
   * Set to 1 after a successful load, so later runs skip the extraction and System.load.
   */
  private static int libraryLoaded = 0;

  public WaitForProcessExit()
  {
  }

  /**
   * As anyInTaskList reads it: a negative result means an error, a positive one means the task is
   * running, and zero means it is not.
   */
  public native static int inTaskList(String taskName);

  public String getInstallStatusMessage() 
  {
      return "Waiting...";
  }

  public String getUninstallStatusMessage() 
  {
      return "";
  }

  /**
   * Checks each colon-separated name in turn. An error returns -1 at once; otherwise the result is
   * 1 if at least one task is running and 0 if none is. For example, "a.exe:b.exe" with only b
   * running gives 1.
   */
  public int anyInTaskList(String wfpe_name)
  {
    boolean any = false;
    String[] wfpe_names = wfpe_name.split(":");
    for (String task: wfpe_names)
    {
	int ret = inTaskList(task);
	if (ret < 0) return (-1);
	if (ret > 0) any = true;
    }
    return (any?(1):(0));
  }

  static final int sleep_1s = 1000;
  public void install(InstallerProxy ip) throws InstallException 
  {
      String wfpe_name = ip.substitute("$WFPE_NAME$");
      String wfpe_timeout = ip.substitute("$WFPE_TIMEOUT$");
      int iterations = 0;
      System.out.println("Process list: " + wfpe_name);

      if (libraryLoaded == 0)
      {
	String source = ip.substitute(LIBRARY_RESOURCE);
	URL sourceURL = ip.getResource(source);
	try
	{
	  File tempDir = ip.getTempDirectory();
	  File libraryLocation = new File(tempDir, source);
	  String destination = libraryLocation.getPath();
	  ExtractToFile.extractResource(sourceURL, destination);
	  System.load(destination);
	  libraryLoaded = 1;
	}
	catch (Exception e)
	{
	  System.out.println(e.getMessage());
	  ip.setVariable("$WFPE_RESULT$", "ERROR");
	  throw new FatalInstallException("loading DLL failed: " + e.getMessage());
	}
      }

      try
      {
        iterations = Integer.parseInt(wfpe_timeout);
      }
      catch (Exception e)
      {
	System.out.println(e.getMessage());
	ip.setVariable("$WFPE_RESULT$", "ERROR");
        throw new FatalInstallException("Converting $WFPE_TIMEOUT$ failed: " + e.getMessage());
      }
      System.out.println("Iterations: " + Integer.toString(iterations));

      int ret = 0;
      int count = 0;

      while ((ret=anyInTaskList(wfpe_name))>0)
      {
	try { Thread.sleep(sleep_1s); }
	catch (Exception e) { System.out.println(e.getMessage()); }
	// Example: with timeout 5 and a process that never exits, the fifth wait sets TIMEOUT and
	// returns without throwing.
	if (++count >= iterations)
	{
	  System.out.println("Timeout exceeded!");
	  ip.setVariable("$WFPE_RESULT$", "TIMEOUT");
	  return;
	}
      }
      System.out.println("Exited with iterations = " + Integer.toString(count));
      // A lookup error ends the loop with ret -1 and reports ERROR. Otherwise count holds the
      // seconds waited, which is 0 if nothing was running at the start.
      if (ret == -1) ip.setVariable("$WFPE_RESULT$", "ERROR");
      else ip.setVariable("$WFPE_RESULT$", Integer.toString(count));
  }

  public void uninstall(UninstallerProxy up) throws InstallException 
  {
  }
}
