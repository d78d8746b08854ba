/*
 * Validates recognized code-line text split at '+' or '>' into up to three blocks. Each block must
 * match its pattern and pass the check-digit test in mod10. Matched blocks stay in matchedBlocks
 * across calls until clearMatchedBlocks, and getValidatedString returns them joined with their
 * separators once all three are present.
 */
package com.ixmeria;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtil {
  private String[] matchedBlocks = new String[3];
  private Pattern[] patterns;

  public ValidationUtil() {
    Pattern patternBlk1 =
        Pattern.compile("^(01|21)([0-9]{10})[0-9]{1}|(04)[0-9]{1}$");
    Pattern patternBlk2 = Pattern.compile("^([0-9]{27}|[0-9]{16})$");
    Pattern patternBlk3 = Pattern.compile("^([0-9]{9})$");
    patterns = new Pattern[]{ patternBlk1, patternBlk2, patternBlk3 };
  }

  private boolean mod10(String substring) {
    boolean valid = false;
    int[] nTabelle = { 0, 9, 4, 6, 8, 2, 7, 1, 3, 5 ,};

    int nUebertrag = 0;
    for (int i = 0; i < substring.length() - 1; i++) {
      char nr = substring.charAt(i);
      if (!Character.isDigit(nr)) {
        return valid;
      }
      // nr - 48 turns a digit character into its value, and each digit moves the carry through the
      // table. For "042", '0' gives index 0 and carry 0, then '4' gives index 4 and carry 8, so
      // the expected digit is (10 - 8) % 10 = 2, which matches.
      nUebertrag = nTabelle[(nUebertrag + (nr - 48)) % 10];
    }

    int should = (10 - nUebertrag) % 10;
    int is = substring.charAt(substring.length() - 1) - 48;

    if (should == is) {
      valid = true;
    }
    return valid;
  }

  private void verifyBlock(String input, int blockId) {
    Matcher matcher = patterns[blockId].matcher(input);
    if (matcher.matches() && mod10(input)) {
      // Block 1 is followed by '+', and the other blocks by '>'.
      String separator = blockId == 1 ? "+" : ">";
      matchedBlocks[blockId] = input + separator;
    }
  }

  private void validateEsr(String rawCodeline) {
    String[] splitBlocks = rawCodeline.split("[+>]");
    // A block's position in the split output picks its pattern, and only blocks not yet matched
    // are checked.
    for (int i = 0; i < Math.min(splitBlocks.length, matchedBlocks.length); i++) {
      if (matchedBlocks[i] == null) {
        verifyBlock(splitBlocks[i], i);
      }
    }
  }

  public String getValidatedString(String codeLine) {
    validateEsr(codeLine);
    String result = "";
    for (String block : matchedBlocks) {
      // Any block still missing makes the result null.
      if (block == null) {
        result = null;
        break;
      }
      result += block;
    }
    return result;
  }

  public void clearMatchedBlocks() {
    for (int i=0; i< matchedBlocks.length; i++) {
      matchedBlocks[i] = null;
    }
  }
}
