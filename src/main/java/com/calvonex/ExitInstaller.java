/*
 * Installer action that ends the installation when it runs: install calls abortInstallation with
 * status 1. Uninstall does nothing and shows an empty status message.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class ExitInstaller extends CustomCodeAction {

	@Override
	public String getInstallStatusMessage() {
		return "Exiting installer...";
	}

	@Override
	public String getUninstallStatusMessage() {
		return "";
	}

	@Override
	public void install(InstallerProxy ip) throws InstallException {
		ip.abortInstallation(1);
	}

	@Override
	public void uninstall(UninstallerProxy up) throws InstallException {
	}
}
