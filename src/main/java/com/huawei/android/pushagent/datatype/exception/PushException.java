package com.huawei.android.pushagent.datatype.exception;

/**
 * Checked failure of the database setup and of the push connection. The type tells the
 * connection why it failed (256 read error, 258 connect error); -1 when none is given.
 */
public class PushException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int type;

    public PushException(String message) {
        this(message, -1);
    }

    public PushException(String message, int type) {
        super(message);
        this.type = type;
    }

    public PushException(Throwable cause, int type) {
        super(cause);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
