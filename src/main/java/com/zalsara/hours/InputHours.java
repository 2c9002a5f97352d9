package com.zalsara.hours;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * Key listener for hours as "H:MM" or decimal hours: one separator, either ':' or the decimal
 * point, with at most two digits after it.
 */
public class InputHours extends NumberKeyListener {
    private static char decimalPoint;
    private static final int MAX_DECIMALS = 2;
    private static char[] acceptedChars = new char[] {'.', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':'};
    
    private static InputHours instance;
    
    @Override
    protected char[] getAcceptedChars() {
        return acceptedChars;
    }
    
    public static InputHours getInstance() {
        if (instance == null) {
            instance = new InputHours();
        }
        // The separator is static and shared; each call rewrites slot 0 of acceptedChars with the
        // current Main.decimalPoint.
        decimalPoint = Main.decimalPoint.charAt(0);
        acceptedChars[0] = decimalPoint;
        return instance;
    }
    
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
    int dstart, int dend) {
        // Return null for valid inputs.
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);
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

        for (int i = 0; i < dstart; i++) {
            char c = dest.charAt(i);
            // ':' and the decimal point count alike as the one separator.
            if (c == ':' || c == decimalPoint) {
                sep = i;
            } else if (sep >= 0) {
                decimals++;
            }
        }
        for (int i = dend; i < dlen; i++) {
            char c = dest.charAt(i);
            if (c == ':' || c == decimalPoint) {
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
            if (lastChar == ':') {
                //Only allow one sep and check if we can add decimals later
                if (sep < 0) {
                    sep = i;
                } else {
                    invalid = true;
                }
            } else if (lastChar == decimalPoint) {
                //Only allow one decimal point and check if we can add decimals later
                if (sep < 0) {
                    sep = i;
                } else {
                    invalid = true;
                }
            } else if (sep >= 0) {
                //Check max decimals
                if (decimals < MAX_DECIMALS) {
                    decimals++;
                } else {
                    invalid = true;
                }
            }
            if (invalid) {
                // A single rejected keystroke is refused with an empty string; longer input loses
                // only the bad characters.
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
        return null;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}
