package com.zerog.ia.api.pub;

/** Stand-in for the installer program's error of an action. */
public class InstallException extends Exception {
    private static final long serialVersionUID = 1L;

    public InstallException(String message) {
        super(message);
    }
}
