package ru.sytevio.operator;

final class WorkspaceCallScope {
    // Unrestricted scope allows every point; otherwise the extensions must be non-empty and equal.
    static boolean allowsPoint(boolean openedForCall, String pointExtension, String callExtension) {
        // A null callExtension never matches, so a restricted scope then rejects everything.
        return !openedForCall || (pointExtension != null && !pointExtension.isEmpty() && pointExtension.equals(callExtension));
    }
}
