package com.zerog.ia.api.pub;

import java.util.Properties;

/** Stand-in for the installer program's proxy during an uninstall. */
public class UninstallerProxy extends IAProxy {
    public UninstallerProxy(Properties variables) {
        super(variables);
    }
}
