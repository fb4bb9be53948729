package io.openinstall.api;

/** Stand-in for OpenInstall's SDK, which no registry serves: why a query failed. */
public class OpError {
    private final String message;

    public OpError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "OpError: " + message;
    }
}
