package com.zalsara.hours;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * Key listener for unsigned decimals that allows one separator and at most maxDecimals digits
 * after it.
 */
public class InputDecimal extends NumberKeyListener {
    private static char decimalPoint;
    private static final int MAX_DECIMALS = 6;
    private int maxDecimals;
    private static char[] acceptedChars = new char[] {'.', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    /**
     * One cached instance for each limit from 0 to 6.
     */
    private static InputDecimal[] instances = new InputDecimal[MAX_DECIMALS + 1];

    @Override
    protected char[] getAcceptedChars() {
        return acceptedChars;
    }

    public InputDecimal(int maxDecimalPlaces) {
        maxDecimals = maxDecimalPlaces;
    }

    public static InputDecimal getInstance(int maxDec) {
        // Limits outside 0 to 6 are clamped.
        if (maxDec > MAX_DECIMALS) maxDec = MAX_DECIMALS;
        if (maxDec < 0) maxDec = 0;
        if (instances[maxDec] == null) {
            instances[maxDec] = new InputDecimal(maxDec);
        }
        // The separator is static and shared by all instances: each call rewrites slot 0 of
        // acceptedChars with the current Main.decimalPoint.
        decimalPoint = Main.decimalPoint.charAt(0);
        acceptedChars[0] = decimalPoint;
        return instances[maxDec];
    }
        
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
    int dstart, int dend) {
        // Return null for valid inputs.
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);
        // The base filter has already dropped characters that are not accepted, so continue with
        // its result.
        if (out != null) {
            source = out;
            start = 0;
            end = out.length();
        }

        int len = end - start;
        boolean invalid = false;
        int sep = -1;
        int decimals = 0;

        // Make sure the input doesn't exceed the maximum number of decimal places.
        int dlen = dest.length();

        // Counts decimals already in the field around the replaced range dest[dstart, dend).
        for (int i = 0; i < dstart; i++) {
            char c = dest.charAt(i);
            if (c == decimalPoint) {
                sep = i;
            } else if (sep >= 0) {
                decimals++;
            }
        }
        for (int i = dend; i < dlen; i++) {
            char c = dest.charAt(i);
            if (c == decimalPoint) {
                sep = i;
            } else if (sep >= 0 && sep < dend) {
                decimals++;
            }
        }

        SpannableStringBuilder modified = null;
        // Scans forwards, so only digits after a separator count as decimals. A character to
        // delete is found in modified by its distance from the end, which deleting leaves as is.
        for (int i = start; i < end; i++) {
            char lastChar = source.charAt(i);
            if (lastChar == decimalPoint) {
                //Only allow one decimal point and check if we can add decimals later
                if (sep < 0 && maxDecimals != 0) {
                    sep = i;
                } else {
                    invalid = true;
                }
            } else if (sep >= 0) {
                //Check max decimals
                if (decimals < maxDecimals) {
                    decimals++;
                } else {
                    invalid = true;
                }
            }

            if (invalid) {
                // A single rejected keystroke is refused by returning an empty string.
                if (len == 1) {
                    // Error: empty string by removing last char
                    return "";
                } else {
                    // Make a SpannableStringBuilder, if none,
                    // to remove character(s)
                    if (modified == null) {
                        modified =
                            new SpannableStringBuilder(source,
                            start, end);
                    }

                    // Remove invalid character
                    modified.delete(modified.length() - (end - i), modified.length() - (end - i) + 1);
                    invalid = false;
                }
            }
        }
        if (modified != null) {
            return modified;
        } else if (out != null) {
            return out;
        }
        // Returning null keeps the input unchanged.
        return null;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}
