/*
 * Checks PhoneRules: five spellings of one mobile number give no error, the canonical form
 * +79123456789 and a single display form, and blank input is valid when no number is required.
 * Every rejected shape has its own message. canonical throws IllegalArgumentException carrying
 * exactly the message that error returns, so both methods apply one set of rules.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PhoneRulesTest {
    @Test
    public void acceptedFormsGiveOneCanonicalAndDisplayForm() {
        // Ten digits are read as the number without a country code; eleven need a leading 7 or 8,
        // with or without a +.
        for (String raw : new String[] {"+7 (912) 345-67-89", " 8 912 345 67 89 ", "79123456789", "9123456789", "(912) 345-67-89"}) {
            assertNull(raw, PhoneRules.error(raw, true));
            assertEquals(raw, "+79123456789", PhoneRules.canonical(raw, true));
            assertEquals(raw, "+7 (912) 345-67-89", PhoneRules.format(raw));
        }
        assertNull(PhoneRules.error("  ", false));
        assertEquals("", PhoneRules.canonical(null, false));
        assertEquals("", PhoneRules.format(""));
    }

    @Test
    public void eachErrorIsNamedAndCanonicalRefusesIt() {
        // Each case pairs an input with its expected message: 65 ones fail on length rather than
        // digit count, and +8 and 5 get different messages because a + prefix allows only 7.
        String[][] cases = {
                {"", "Введите номер телефона."},
                {"1".repeat(65), "Слишком длинный номер телефона."},
                {"912-abc-67-89", "Разрешены цифры, +, пробелы, скобки и дефисы."},
                {"7+9123456789", "Знак + допустим только один раз в начале."},
                {"++79123456789", "Знак + допустим только один раз в начале."},
                {")912( 3456789", "Проверьте скобки в номере телефона."},
                {"(912 3456789", "Проверьте скобки в номере телефона."},
                {"(8)(912)3456789", "Проверьте скобки в номере телефона."},
                {"912345678", "Введите 10 цифр без кода страны или 11 цифр с +7/8."},
                {"+9123456789", "Введите 10 цифр без кода страны или 11 цифр с +7/8."},
                {"+8 912 345 67 89", "Номер должен начинаться с +7."},
                {"5 912 345 67 89", "Номер должен начинаться с +7, 7 или 8."},
        };
        for (String[] one : cases) {
            assertEquals(one[0], one[1], PhoneRules.error(one[0], true));
            try {
                PhoneRules.canonical(one[0], true);
                fail(one[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(one[1], e.getMessage());
            }
        }
        // Invalid input is shown as typed.
        assertEquals("912345678", PhoneRules.format("912345678"));
    }
}
