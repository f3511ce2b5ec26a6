/*
 * Keeps a vehicle plate input in the shape letter, three digits, two letters, then a region of two
 * or three digits, at most 9 characters. ru uppercases each character and maps lookalike Latin
 * letters to Cyrillic. normalize then keeps only characters that fit their position. attach
 * applies normalize to an EditText on every edit. complete checks the length and the region.
 */
package ru.sytevio.operator;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Подготовка ввода автомобильного номера к формату:
 * буква, три цифры, две буквы, регион из двух или трех цифр.
 */
public final class PlateInput {
    /** Буквы, допустимые в позициях 0, 4 и 5. */
    private static final String LETTERS = "АВЕКМНОРСТУХ";

    private PlateInput() {
    }

    /**
     * Characters with no mapping are only uppercased, and normalize then drops them if they are
     * not in LETTERS.
     */
    private static char ru(char c) {
        switch (Character.toUpperCase(c)) {
            case 'A': return 'А';
            case 'B': return 'В';
            case 'C': return 'С';
            case 'E': return 'Е';
            case 'H': return 'Н';
            case 'K': return 'К';
            case 'M': return 'М';
            case 'O': return 'О';
            case 'P': return 'Р';
            case 'T': return 'Т';
            case 'X': return 'Х';
            case 'Y': return 'У';
            default: return Character.toUpperCase(c);
        }
    }

    public static String normalize(CharSequence input) {
        StringBuilder out = new StringBuilder();
        if (input == null) return "";
        // A character that does not fit the current slot is dropped, not moved. For example,
        // "a12b" gives "А12", because 'В' arrives at position 3, which is a digit slot.
        for (int i = 0; i < input.length() && out.length() < 9; i++) {
            char c = ru(input.charAt(i));
            int p = out.length();
            boolean letter = p == 0 || p == 4 || p == 5;
            if (letter && LETTERS.indexOf(c) >= 0) out.append(c);
            else if (!letter && c >= '0' && c <= '9') out.append(c);
        }
        return out.toString();
    }

    /** Подключает переформатирование ввода к полю. */
    public static void attach(final EditText edit) {
        edit.setHint("А123ВС77 / А123ВС154");
        edit.setAllCaps(true);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // The 9-character limit matches the cap in normalize.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        // Text already in the field is normalized once, before the watcher exists.
        edit.setText(normalize(edit.getText()));
        edit.setSelection(edit.length());
        edit.addTextChangedListener(new TextWatcher() {
            // s.replace fires afterTextChanged again, and busy stops that nested call.
            private boolean busy;
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (busy) return;
                String fixed = normalize(s);
                // No edit is made when the text is already normalized.
                if (fixed.contentEquals(s)) return;
                busy = true;
                s.replace(0, s.length(), fixed);
                busy = false;
            }
        });
    }

    public static boolean complete(CharSequence raw) {
        String s = normalize(raw);
        if (s.length() != 8 && s.length() != 9) return false;
        // The region starts at index 6. "А123ВС00" parses to 0 and is incomplete, while
        // "А123ВС154" gives 154.
        try { return Integer.parseInt(s.substring(6)) > 0; } catch (Exception e) { return false; }
    }
}
