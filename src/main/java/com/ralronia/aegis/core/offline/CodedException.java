/*
 * Exception that carries a numeric code, a subcode and detail text as public fields, and also
 * joins all three into its message.
 */
package com.ralronia.aegis.core.offline;

public class CodedException extends Exception {
    public final int code;
    public final int subcode;
    public final String detail;

    public CodedException(int code, int subcode, String detail, Throwable cause) {
        super("[" + code + ", " + subcode + ", " + detail + "]", cause);
        this.code = code;
        this.subcode = subcode;
        this.detail = detail;
    }
}
