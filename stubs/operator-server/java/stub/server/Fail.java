package stub.server;

/**
 * Part of the plain stand-in for the operator server: thrown by a handler to answer
 * {"error":"code"} with the status.
 */
public final class Fail extends RuntimeException {
    final int status;
    final String code;

    public Fail(int status, String code) {
        super(status + " " + code, null, false, false);
        this.status = status;
        this.code = code;
    }
}
