/*
 * Checks and normalizes phone numbers that must end up as +7 followed by ten digits. error applies
 * the rules in order and returns the first failing message, or null. canonical and format both
 * call error first, so canonical throws only on input that error rejects, and format never reaches
 * canonical with invalid text. The class holds no state.
 */
package ru.sytevio.operator;

/**
 * Нормализация телефонных номеров. Принятые форматы: +7XXXXXXXXXX,
 * 7XXXXXXXXXX, 8XXXXXXXXXX или 10-значный номер без кода страны.
 */
public final class PhoneRules {
    private PhoneRules() {
    }

    /** Возвращает текст ошибки или null, если номер допустим; required=true — пустое поле считается ошибкой. */
    public static String error(CharSequence raw, boolean required) {
        // A null value is treated like an empty string, and surrounding spaces are trimmed before
        // any length or character check.
        String s = raw == null ? "" : raw.toString().trim();
        if (s.isEmpty()) return required ? "Введите номер телефона." : null;
        if (s.length() > 64) return "Слишком длинный номер телефона.";
        if (!s.matches("[0-9+() \\-]+")) return "Разрешены цифры, +, пробелы, скобки и дефисы.";
        // A positive index means the plus is not first, and a first index that differs from the
        // last index means there is more than one plus.
        if (s.indexOf('+') > 0 || s.indexOf('+') != s.lastIndexOf('+')) {
            return "Знак + допустим только один раз в начале.";
        }
        // Rejects a closing bracket before its opening one, as in ")12(", while scanning. After
        // the loop at most one matched pair is allowed, so "(12)(34)" fails.
        int open = 0, close = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '(') open++;
            if (s.charAt(i) == ')') close++;
            if (close > open) return "Проверьте скобки в номере телефона.";
        }
        if (open != close || open > 1) return "Проверьте скобки в номере телефона.";
        String digits = s.replaceAll("[^0-9]", "");
        // Ten digits without a leading plus are accepted whatever the first digit is.
        // "+9123456789" has a plus, so it falls through to the 11-digit check and fails.
        if (digits.length() == 10 && !s.startsWith("+")) return null;
        if (digits.length() != 11) {
            return "Введите 10 цифр без кода страны или 11 цифр с +7/8.";
        }
        // Input such as "+8 912 ..." has 11 digits but is rejected here.
        if (s.startsWith("+") && !s.startsWith("+7")) return "Номер должен начинаться с +7.";
        char first = digits.charAt(0);
        if (first != '7' && first != '8') return "Номер должен начинаться с +7, 7 или 8.";
        return null;
    }

    /** Нормализованный +7..: <code>+71234567890</code>. Бросает IllegalArgumentException при ошибке. */
    public static String canonical(CharSequence raw, boolean required) {
        String err = error(raw, required);
        if (err != null) throw new IllegalArgumentException(err);
        String s = raw == null ? "" : raw.toString().trim();
        if (s.isEmpty()) return "";
        String digits = s.replaceAll("[^0-9]", "");
        // The leading 7 or 8 is dropped from an 11-digit number. For "8 (912) 345-67-89" the
        // digits are 89123456789, giving 9123456789 and the result +79123456789.
        String last10 = digits.length() == 11 ? digits.substring(1) : digits;
        return "+7" + last10;
    }

    /** Для отображения: <code>+71234567890 → +7 (123) 456-78-90</code>. */
    public static String format(CharSequence raw) {
        String e = error(raw, false);
        // Invalid text is returned untrimmed, exactly as given.
        if (e != null) return raw == null ? "" : raw.toString();
        String c = canonical(raw, false);
        if (c.isEmpty()) return "";
        // n is the ten national digits, split 3-3-2-2 for display.
        String n = c.substring(2);
        return "+7 (" + n.substring(0, 3) + ") " + n.substring(3, 6) + "-" + n.substring(6, 8) + "-" + n.substring(8);
    }
}
