/*
 * Static string helpers: empty defaults, prefixing, newline flattening, MD5 hashing to hex, and
 * checks for digit strings and Java-style numeric literals. md5 encodes the text as UTF-8, digests
 * it and formats the digest through toHexString, and both return null instead of throwing. Empty
 * checks use TextUtils.isEmpty, so null and "" are treated alike.
 */
package jp.co.dalvozo.common.support;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils
{
    private static final String TAG = "k";

    private StringUtils() { }

    public static String nullToEmpty(String text)
    {
        return (TextUtils.isEmpty(text) ? "" : text);
    }

    /**
     * The prefix check is case-sensitive: addPrefix("/", "a") gives "/a", while "/a" comes back
     * unchanged; text must not be null.
     */
    public static String addPrefix(String prefix, String text)
    {
        if (!text.startsWith(prefix))
        {
            return prefix + text;
        }

        return text;
    }

    public static String toHexString(byte[] digest) {
        try {
            BigInteger big = new BigInteger(1, digest);
            StringBuilder hex = new StringBuilder();
            // Each byte becomes exactly two lowercase hex digits, with values below 16 padded, so
            // byte 0x0A gives "0a" and an MD5 digest gives 32 characters.
            for (int i = 0; i < digest.length; i++) {
                if ((digest[i] & 0xff) < 16) {
                    hex.append("0");
                }
                hex.append(Integer.toHexString(0xff & digest[i]));
            }

            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String removeNewlines(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        // \r\n is listed first so a Windows line break becomes one space rather than two:
        // "a\r\nb\nc" gives "a b c".
        return text.replaceAll("(\r\n|\r|\n)", " ");
    }

    public static String defaultIfEmpty(String text, String defaultText) {
        return (TextUtils.isEmpty(text) ? defaultText : text);
    }

    public static String md5(String text) {
        String result = null;

        try {
            byte[] bytes = text.getBytes("UTF-8");

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(bytes);
            result = toHexString(digest);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Accepts hex such as "0x1F", strings with a leading zero whose other digits are all 0 to 7
     * ("017" true, "018" false), and decimals with an optional point, exponent and one trailing
     * type suffix, each optionally after a leading minus.
     */
    public static boolean isNumericLiteral(String str)
    {
        if (TextUtils.isEmpty(str))
        {
            return false;
        }

        char[] chars = str.toCharArray();
        int sz = chars.length;
        boolean hasExp = false;
        boolean hasDecPoint = false;
        boolean allowSigns = false;
        boolean foundDigit = false;

        int start = (chars[0] == '-') ? 1 : 0;
        if (sz > start + 1 && chars[start] == '0')
        {
            if (chars[start + 1] == 'x' || chars[start + 1] == 'X')
            {
                int i = start + 2;
                if (i == sz)
                {
                    return false;
                }

                for (; i < chars.length; i++)
                {
                    if ((chars[i] < '0' || chars[i] > '9') && (chars[i] < 'a' || chars[i] > 'f') && (chars[i] < 'A' || chars[i] > 'F'))
                    {
                        return false;
                    }
                }

                return true;
            }

            if (Character.isDigit(chars[start + 1]))
            {
                for (int i = start + 1; i < chars.length; i++)
                {
                    if (chars[i] < '0' || chars[i] > '7')
                    {
                        return false;
                    }
                }

                return true;
            }
        }

        // The loop examines every character except the last, which is judged separately below.
        sz--;
        int i = start;

        while (i < sz || (i < sz + 1 && allowSigns && !foundDigit))
        {
            if (chars[i] >= '0' && chars[i] <= '9')
            {
                foundDigit = true;
                allowSigns = false;
            }
            else if (chars[i] == '.')
            {
                if (hasDecPoint || hasExp)
                {
                    return false;
                }

                hasDecPoint = true;
            }
            else if (chars[i] == 'e' || chars[i] == 'E')
            {
                if (hasExp)
                {
                    return false;
                }

                if (!foundDigit)
                {
                    return false;
                }

                hasExp = true;
                allowSigns = true;
            }
            else if (chars[i] == '+' || chars[i] == '-')
            {
                if (!allowSigns)
                {
                    return false;
                }

                allowSigns = false;
                // Clearing foundDigit makes the exponent need its own digit: "1e-3" passes through
                // the final-digit check, while "1e-" fails there.
                foundDigit = false;
            }
            else
            {
                return false;
            }

            i++;
        }

        // A final digit accepts, as in "1.5e-3". A trailing point needs an earlier digit and no
        // earlier point or exponent ("1." true, "." false). A d or f suffix needs a digit and no
        // pending sign. An l suffix needs a digit, no point and no exponent ("12L" true, "1.5L"
        // false).
        if (i < chars.length)
        {
            if (chars[i] >= '0' && chars[i] <= '9')
            {
                return true;
            }

            if (chars[i] == 'e' || chars[i] == 'E')
            {
                return false;
            }

            if (chars[i] == '.')
            {
                if (hasDecPoint || hasExp)
                {
                    return false;
                }

                return foundDigit;
            }

            if (!allowSigns
                    && (chars[i] == 'd' || chars[i] == 'D' || chars[i] == 'f' || chars[i] == 'F'))
            {
                return foundDigit;
            }

            if (chars[i] == 'l' || chars[i] == 'L')
            {
                return foundDigit && !hasExp && !hasDecPoint;
            }

            return false;
        }

        // Reached when the loop consumed every character, as for the input "-", which returns
        // false.
        return !allowSigns && foundDigit;
    }

    /**
     * Matches one or more ASCII digits with no sign or point, so "" and "-1" give false.
     */
    public static boolean isDigits(String str)
    {
        Pattern p = Pattern.compile("^[0-9]+$");
        Matcher m = p.matcher(str);
        return m.matches();
    }
}
