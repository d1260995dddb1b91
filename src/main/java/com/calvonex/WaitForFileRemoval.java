/*
 * Installer action that blocks until the file named by WFFR_FILE no longer exists, checking about
 * once a second. WFFR_TIMEOUT gives the number of one-second waits allowed. A non-numeric timeout,
 * or running out of waits, raises a non-fatal install exception. Uninstall does nothing.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class WaitForFileRemoval extends CustomCodeAction 
{
   public WaitForFileRemoval()
   {
   }

   public String getInstallStatusMessage() 
   {
      return "Waiting for file to be removed...";
   }

   public String getUninstallStatusMessage() 
   {
      return "";
   }

   /**
    * One polling interval, in milliseconds, for Thread.sleep.
    */
   static final int sleep_1s = 1000;
   public void install(InstallerProxy ip) throws InstallException 
   {
     String wffr_file = ip.substitute("$WFFR_FILE$");
     String wffr_timeout = ip.substitute("$WFFR_TIMEOUT$");
     File watchfile = new File(wffr_file);
     System.out.println("Watching: " + wffr_file);

     int iterations;
     try
     {
       iterations = Integer.parseInt(wffr_timeout);
     }
     catch (Exception e)
     {
       throw new NonfatalInstallException("Invalid timeout specified.");
     }
     System.out.println("Iterations: " + Integer.toString(iterations));

     while (watchfile.exists())
     {
	try { Thread.sleep(sleep_1s); }
	catch (Exception e) { System.out.println("Exception: " + e); }
	// Example: a timeout of 3 allows three waits; if the file still exists after the third, the
	// count reaches 0 and the action fails.
	iterations--;
	if (iterations == 0) throw new NonfatalInstallException("Timeout exceeded.");
     }
     System.out.println("Exited with iterations = " + Integer.toString(iterations));
   }

   public void uninstall(UninstallerProxy up) throws InstallException 
   {
   }
}
