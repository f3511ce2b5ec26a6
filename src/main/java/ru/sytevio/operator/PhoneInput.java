/*
 * Wraps PhoneRules for formatting and validating phone numbers and wires an EditText to it: a live
 * error on every edit, and reformatting when focus leaves with a valid value.
 */
package ru.sytevio.operator;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

public final class PhoneInput {
    private PhoneInput() {}

    public static String format(CharSequence input) {
        return PhoneRules.format(input);
    }

    // Пустое значение допустимо; заполненное должно быть полным номером.
    public static boolean completeOrEmpty(CharSequence input) {
        return PhoneRules.error(input, false) == null;
    }

    public static boolean complete(CharSequence input) {
        return PhoneRules.error(input, true) == null;
    }

    public static String canonical(CharSequence input) {
        return PhoneRules.canonical(input, true);
    }

    public static void attach(EditText field) {
        attach(field, false);
    }

    /**
     * Existing text is formatted at once and the cursor moved to its end. The reformat on focus
     * loss runs only when error is null, so an invalid entry stays as typed; its setText fires
     * onTextChanged again, which re-checks the formatted text.
     */
    public static void attach(EditText field, boolean required) {
        field.setHint("+7 (999) 123-45-67");
        field.setInputType(InputType.TYPE_CLASS_PHONE);
        field.setSingleLine(true);
        field.setText(format(field.getText()));
        field.setSelection(field.length());
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(
                    CharSequence s, int start, int before, int count) {
                field.setError(PhoneRules.error(s, required));
            }
            @Override public void afterTextChanged(Editable e) {}
        });
        field.setOnFocusChangeListener((view, focused) -> {
            if (!focused) {
                String error = PhoneRules.error(field.getText(), required);
                field.setError(error);
                if (error == null) {
                    field.setText(format(field.getText()));
                }
            }
        });
    }

    /**
     * On failure the error is shown and focus moves to the field; returns true only when
     * PhoneRules reports no error.
     */
    public static boolean validate(EditText field, boolean required) {
        String error = PhoneRules.error(field.getText(), required);
        field.setError(error);
        if (error != null) field.requestFocus();
        return error == null;
    }
}
