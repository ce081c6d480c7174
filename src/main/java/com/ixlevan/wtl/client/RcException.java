/*
 * Checked exception with an optional message; both constructors pass straight through to
 * Exception.
 */
package com.ixlevan.wtl.client;

public class RcException extends Exception {
    private static final long serialVersionUID = -6856248938320490944L;

    public RcException() {
        super();
    }

    public RcException(String string) {
        super(string);
    }

}
