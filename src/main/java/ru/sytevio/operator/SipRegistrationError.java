package ru.sytevio.operator;

/**
 * Turns a "registering failed: …" event into the registration text the operator reads. The text
 * starts with "Ошибка", which SipManager.watchdog retries on.
 */
final class SipRegistrationError {
    private SipRegistrationError() {}

    static String describe(String event) {
        String reason = event == null ? "" : event.replaceFirst("^registering failed:?", "").trim();
        return reason.isEmpty() ? "Ошибка SIP: регистрация не удалась" : "Ошибка SIP: " + reason;
    }
}
