/*
 * Checks PlateInput. normalize maps Latin look-alike letters to Cyrillic, uppercases, drops
 * characters that do not fit the plate pattern (a letter, three digits, two letters, up to three
 * region digits) and turns null into an empty string. complete needs a two- or three-digit region
 * other than 00.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlateInputTest {
    @Test
    public void normalizeMapsLatinLettersAndKeepsOnlyThePlateShape() {
        assertEquals("А123ВС77", PlateInput.normalize("a123bc77"));
        assertEquals("Х777УЕ154", PlateInput.normalize("х 777 уе-154"));
        // The leading digit and the Z, which matches no plate letter, are dropped, and no region
        // digits remain.
        assertEquals("М001ОР", PlateInput.normalize("1M001ZOP"));
        // Region digits beyond three are cut off.
        assertEquals("В123АА777", PlateInput.normalize("В123АА77799"));
        assertEquals("", PlateInput.normalize(null));
    }

    @Test
    public void completeNeedsTwoOrThreeRegionDigitsAboveZero() {
        assertTrue(PlateInput.complete("a123bc77"));
        assertTrue(PlateInput.complete("А123ВС154"));
        assertFalse(PlateInput.complete("А123ВС7"));
        assertFalse(PlateInput.complete("А123ВС00"));
        assertFalse(PlateInput.complete(""));
    }
}
