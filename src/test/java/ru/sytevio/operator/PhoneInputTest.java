/*
 * Checks PhoneInput, the EditText helper built on the phone rules. attach reformats text that is
 * already valid and flags invalid text with an error as it is typed; on focus loss only valid
 * input is reformatted. validate and the complete checks follow a required flag, so an empty field
 * passes unless a number is required.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneInputTest {
    @Test
    public void attachFormatsValidInputAndFlagsInvalidInput() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setText("89123456789");
        PhoneInput.attach(field);
        assertEquals("+7 (912) 345-67-89", field.getText().toString());
        // After reformatting, the cursor is placed at the end so typing continues after the last
        // digit.
        assertEquals(field.length(), field.getSelectionStart());

        field.setText("912 345");
        assertEquals("Введите 10 цифр без кода страны или 11 цифр с +7/8.", String.valueOf(field.getError()));
        // Losing focus leaves invalid text exactly as typed so the user can correct it.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        assertEquals("912 345", field.getText().toString());

        field.setText("9123456789");
        field.getOnFocusChangeListener().onFocusChange(field, false);
        assertNull(field.getError());
        assertEquals("+7 (912) 345-67-89", field.getText().toString());
        // Clearing the field also clears the error, as an empty optional field is valid.
        field.setText("");
        assertNull(field.getError());
    }

    @Test
    public void validateAndCompleteFollowTheRequiredFlag() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        assertTrue(PhoneInput.validate(field, false));
        assertFalse(PhoneInput.validate(field, true));
        assertEquals("Введите номер телефона.", String.valueOf(field.getError()));
        assertTrue(PhoneInput.completeOrEmpty(""));
        assertFalse(PhoneInput.complete(""));
        assertTrue(PhoneInput.complete("8 (912) 345-67-89"));
    }
}
