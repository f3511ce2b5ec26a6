package stub.server;

/** Thrown by a handler to answer with {"error":"code"} and the given status. */
public final class Fail extends RuntimeException {
    final int status;
    final String code;

    public Fail(int status, String code) {
        super(status + " " + code, null, false, false);
        this.status = status;
        this.code = code;
    }
}
