package ru.sytevio.operator;

final class WorkspaceCallScope {
    // Unrestricted scope allows every point; otherwise the ids must be non-empty and equal.
    static boolean allowsPoint(boolean pushKnown, String accountId, String expectedId) {
        // A null expectedId never matches, so a restricted scope then rejects everything.
        return !pushKnown || (accountId != null && !accountId.isEmpty() && accountId.equals(expectedId));
    }
}
