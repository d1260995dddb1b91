/*
 * Installer action that starts the program named by the ECLIPSE_LAUNCHER variable, with
 * LAUNCH_DIRECTORY as its working directory, and returns without waiting for it.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;

public class LaunchEclipse extends CustomCodeAction {
    private static final String PROP_EXECUTABLE = "$ECLIPSE_LAUNCHER$";
    private static final String PROP_LAUNCH_DIRECTORY = "$LAUNCH_DIRECTORY$";
    
    @Override
    public String getInstallStatusMessage() {
        return "Starting the Sourcery G++ IDE...";
    }

    @Override
    public String getUninstallStatusMessage() {
        return "";
    }

    @Override
    public void install(InstallerProxy ip) throws InstallException {
        String cmd[] = new String[]
                                  {
                                    ip.substitute(PROP_EXECUTABLE)
                                  };
        String dir =
            ip.substitute(PROP_LAUNCH_DIRECTORY);
        try
        {
            // A null environment makes the child inherit the installer's environment. The process
            // is neither awaited nor read, so only failures to start it surface here.
            Runtime.getRuntime().exec(cmd, null, new File(dir));
        } catch (IOException e)
        {
            // A launch failure is raised as nonfatal rather than fatal, carrying the IOException
            // text.
            throw new NonfatalInstallException(e.toString());
        }
       
    }

    @Override
    public void uninstall(UninstallerProxy up) throws InstallException {
    }
}
