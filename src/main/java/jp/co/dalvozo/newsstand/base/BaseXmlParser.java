/*
 * Gives XML parser subclasses a pull parser plus slots for the current element name and text,
 * along with isNumeric, a character-by-character test of whether a string reads as a Java-style
 * number literal. The test first handles hex and octal forms after an optional minus sign.
 * Otherwise it walks the decimal digits while tracking dot, exponent and sign flags. It then
 * judges the final character separately, which may be a digit or a d, f or l suffix.
 */
package jp.co.dalvozo.newsstand.base;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public abstract class BaseXmlParser {
    protected XmlPullParser parser;
    protected String name = null;
    protected String text = null;

    /**
     * Null or empty input gives false. For example "0x1F" and "-017" are true while "0x" and "019"
     * are false; "1e+5" and "12L" are true, but "1e" is false, and "1.5L" is false because the
     * long suffix allows no dot or exponent.
     */
    protected static boolean isNumeric(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        char[] chars = value.toCharArray();
        int length = chars.length;
        int i = 0;
        if (chars[i] == '-') {
            i = 1;
        }
        // A leading zero followed by x or X switches to hex; followed by another digit, every
        // remaining character must be 0-7. A lone "0" skips both branches because this test needs
        // a second character.
        if (length > i + 1 && chars[i] == '0') {
            if (chars[i + 1] == 'x' || chars[i + 1] == 'X') {
                i += 2;
                if (i == length) {
                    return false;
                }
                int j = 0;
                for (j = i; j < chars.length; j++) {
                    if (!(chars[j] >= '0' && chars[j] <= '9'
                            || chars[j] >= 'a' && chars[j] <= 'f'
                            || chars[j] >= 'A' && chars[j] <= 'F'))
                        return false;
                }

                return true;
            } else if (Character.isDigit(chars[i + 1])) {
                // check octal
                i++;
                int j = 0;
                for (j = i; j < chars.length; j++) {
                    if (!(chars[j] >= '0' && chars[j] <= '7'))
                        return false;
                }

                return true;
            }
        }

        // The last character is held back from the loop and judged afterwards, since only it may
        // be a type suffix.
        length -= 1;
        boolean bExponential = false;
        boolean bExtReal = false;
        boolean bEneSign = false;
        boolean bDotInReal = false;

        // a trailing sign after an exponent needs one more digit, so loop one step further
        for (; i < length || (i < length + 1 && (bEneSign && !bExtReal)); i++) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                bEneSign = false;
                bExtReal = true;
            } else if (chars[i] == '.') {
                if (bDotInReal || bExponential) {
                    return false;
                }
                bDotInReal = true;
            } else if (chars[i] == 'e' || chars[i] == 'E') {
                if (bExponential) {
                    return false;
                }
                if (!bExtReal) {
                    return false;
                }
                bExponential = true;
                bEneSign = true; // next may be sign(+-)
            } else if (chars[i] == '+' || chars[i] == '-') {
                if (!bEneSign) {
                    return false;
                }
                bEneSign = false;
                bExtReal = false;// need to be [0-9]
            } else {
                return false;
            }
        }

        // Here i points at the final character; a trailing dot, as in "1.", passes only if a digit
        // came before it and no dot or exponent was seen.
        if (i < chars.length) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                return true;
            } else if (chars[i] == 'e' || chars[i] == 'E') {
                return false;
            } else if (chars[i] == '.') {
                if (bDotInReal || bExponential) {
                    return false;
                }
                return bExtReal;
            } else if (!bEneSign
                    && (chars[i] == 'd' || chars[i] == 'D' || chars[i] == 'f' || chars[i] == 'F')) {
                // d, f
                return bExtReal;
            } else if (chars[i] == 'l' || chars[i] == 'L') {
                // long
                return bExtReal && !bExponential && !bDotInReal;
            } else {
                return false;
            }
        } else {
            // Reached when the loop consumed every character, for example with "-": no digit was
            // seen, so the result is false.
            return !bEneSign && bExtReal;
        }
    }
}
