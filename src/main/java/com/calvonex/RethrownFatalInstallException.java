package com.calvonex;

import com.zerog.ia.api.pub.FatalInstallException;

/**
 * An InstallException which makes it clear that it was caused
 * by another exception.
 */
class RethrownFatalInstallException extends FatalInstallException
{
    private static final long serialVersionUID = 1L;

    public RethrownFatalInstallException (String message, Exception e)
    {
        super (message);
        // The superclass constructor used takes only a message, so the cause is attached here.
        initCause(e);
    }
}
