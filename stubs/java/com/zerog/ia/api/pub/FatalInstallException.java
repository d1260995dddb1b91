package com.zerog.ia.api.pub;

/** Stand-in for the installer program's fatal error of an action. */
public class FatalInstallException extends InstallException {
    private static final long serialVersionUID = 1L;

    public FatalInstallException(String message) {
        super(message);
    }
}
