package com.zerog.ia.api.pub;

/** Stand-in for the installer program's nonfatal error of an action. */
public class NonfatalInstallException extends InstallException {
    private static final long serialVersionUID = 1L;

    public NonfatalInstallException(String message) {
        super(message);
    }
}
