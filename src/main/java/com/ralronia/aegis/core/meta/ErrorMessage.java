package com.ralronia.aegis.core.meta;

/**
 * Simple container for an {@link ErrorMessages#getErrorMessage(int) error message}
 */
public class ErrorMessage {
    /**
     * The only stored field; getMessage returns it exactly as given, null included.
     */
    public final String message;

    /**
     * Constructor
     *
     * @param errorCode  error code
     * @param errorDescription  error description
     * @param message  error message
     */
    public ErrorMessage(int errorCode, String errorDescription, String message) {
        this.message = message;
    }

    /**
     * Return the message field
     *
     * @return message
     */
    public String getMessage() {
        return message;
    }
}
