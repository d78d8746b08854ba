package com.ixmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ValidationUtilTest {

    @Test
    public void blocksMatchTheirPatternAndMod10CheckDigitAndAreKeptAcrossFrames() {
        ValidationUtil v = new ValidationUtil();
        assertEquals("0100003949753>120000000000234478943216899+010001628>",
                v.getValidatedString("0100003949753>120000000000234478943216899+010001628>"));

        // a wrong check digit (last block ...8 -> ...7) leaves that block open
        v.clearMatchedBlocks();
        assertNull(v.getValidatedString("0100003949753>120000000000234478943216899+010001627>"));
        // a later frame fills it in, even with the other blocks misread this time
        assertEquals("0100003949753>120000000000234478943216899+010001628>",
                v.getValidatedString("01000039497S3>12O000+010001628>"));

        // the short forms: "04" with its check digit, and a 16-digit reference
        v.clearMatchedBlocks();
        assertEquals("042>1234567890123456+123456786>", v.getValidatedString("042>1234567890123456+123456786>"));

        // a wrong prefix or length does not match, even with a right check digit; nor a missing block
        String[] wrong = {
            "1100000000000>120000000000234478943216899+010001628>",
            "0100003949753>12345678901234560+010001628>",
            "0100003949753>120000000000234478943216899+12345676>",
            "0100003949753>120000000000234478943216899+"};
        for (String line : wrong) {
            v.clearMatchedBlocks();
            assertNull(line, v.getValidatedString(line));
        }
    }
}
