package com.calvonex.portal;

/** 
 * Thrown by {@link PortalConnection} to signal errors executing
 * commands.
 * 
 * <p>
 * This class is just like any other @c Exception like, except it is 
 * possible to initialize it with an error code as given by the 
 * PortalException static variables.
 */
public class PortalException extends Exception 
{
    /**
     * Error code for errors without a more specific code.
     */
    public static final int PORTAL_NO_CODE = 0;

    /**
     * Error code signalling that we were unable to connect to the portal.
     */
    public static final int PORTAL_CONN_FAIL = 1;

    /**
     * Error code signalling that we were unable to login to the portal.
     */
    public static final int PORTAL_LOGIN_FAIL = 2;

    /**
     * Error code signalling that we had an internal error.
     */
    public static final int PORTAL_INT_ERROR = 3;

    /**
     * Same as java.lang.Exception except takes an integer error code.
     * 
     * @see PortalException
     * @param message a plain English message for the user's consumption
     * @param cause the throwable that has caused this exception to be 
     *              thrown
     * @param code an error code between 0 and 3 inclusive
     */
    public PortalException(String message, Throwable cause, int code){
        super(message, cause);
        // The code is stored as given, and no range check is made.
        error_code = code;
    }   
    
    /**
     * Same as java.lang.Exception except takes an integer error code.
     * 
     * @see PortalException
     * @param message a plain English message for the user's consumption
     * @param code an error code between 0 and 3 inclusive
     */
    public PortalException(String message, int code){
        super(message);
        error_code = code;
    }
    
    /**
     * Same as java.lang.Exception except takes an integer error code.
     * 
     * @see PortalException
     * @param cause the throwable that has caused this exception to be 
     *              thrown
     * @param code an error code between 0 and 3 inclusive
     */
    public PortalException(Throwable cause, int code)
    {
        // With only a cause, the message becomes the cause's toString, or null if the cause is
        // null.
        super(cause);
        error_code = code;
    }
 
    /**
     * Return the error code associated with this exception.
     * @return an integer code
     */
    public int getErrorCode() {
        // The code is one of the PORTAL_ constants only if the creator passed one. Callers should
        // handle other values.
        return error_code;
    }
    
    /**
     * Zero equals PORTAL_NO_CODE, but every constructor overwrites it.
     */
    private int error_code = 0;
}
