/*
 * Installer action whose install step deletes the upgrade properties file, if it exists, through
 * EclipseUtils.removeUpgradeProperties. After that, EclipseUtils.upgrading returns false for the
 * rest of the run. Both status messages share one text, and uninstall does nothing.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Removes the upgrade properties file.
 */
public class DeleteUpgradeProperties extends CustomCodeAction{

    @Override
    public String getInstallStatusMessage() {
        return "Finishing removal of previous Sourcery G++...";
    }

    @Override
    public String getUninstallStatusMessage() {
        return "Finishing removal of previous Sourcery G++...";
    }

    @Override
    public void install(InstallerProxy ip) throws InstallException {
        EclipseUtils.removeUpgradeProperties(ip);
    }

    @Override
    public void uninstall(UninstallerProxy up) throws InstallException {
        // Nothing to do
    }
}
