package com.zerog.ia.api.pub;

import java.util.Properties;

/** Stand-in for the installer program's proxy during an install. */
public class InstallerProxy extends IAProxy {
    /** Ends the installation: the runner exits with the code. */
    public static class Aborted extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int code;

        Aborted(int code) {
            super("Installation aborted with code " + code);
            this.code = code;
        }
    }

    public InstallerProxy(Properties variables) {
        super(variables);
    }

    public void abortInstallation(int code) {
        throw new Aborted(code);
    }
}
