package com.zerog.ia.api.pub;

/** Stand-in for the installer program's custom action type: the installer creates one by class name and calls it. */
public abstract class CustomCodeAction {
    public abstract void install(InstallerProxy ip) throws InstallException;

    public abstract void uninstall(UninstallerProxy up) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
