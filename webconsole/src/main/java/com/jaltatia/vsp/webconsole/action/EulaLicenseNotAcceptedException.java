package com.jaltatia.vsp.webconsole.action;

/**
 * Exception thrown when the EULA License has not been accepted.
 */
public class EulaLicenseNotAcceptedException extends Exception {

    /**
     * Kept fixed so serialized instances stay compatible when the class changes. This is a checked
     * exception, so callers must catch or declare it.
     */
    private static final long serialVersionUID = 6641307966247022507L;

    /**
     * Constructs a new EulaLicenseNotAcceptedException
     */
    public EulaLicenseNotAcceptedException() {
        super();
    }

    /**
     * Constructs a new EulaLicenseNotAcceptedException, with a detailed message.
     * 
     * @param message A detailed message describing the exception is passed.
     */
    public EulaLicenseNotAcceptedException(String message) {
        super(message);
    }

    /**
     * Constructs a new EulaLicenseNotAcceptedException, with a detailed message and
     * cause.
     * 
     * @param message A detailed message describing the exception is passed.
     * @param cause The cause of exception is passed.
     */
    public EulaLicenseNotAcceptedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new EulaLicenseNotAcceptedException, with a detailed cause.
     * 
     * @param cause The cause the exception is passed.
     */
    public EulaLicenseNotAcceptedException(Throwable cause) {
        super(cause);
    }

}
