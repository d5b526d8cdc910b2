/*
 * Parses a strings XML stream into a StringMap of text entries keyed by page and region. A string
 * start tag creates a working StringEntry from its attributes, the first text event after it
 * becomes the entry's text, and the string end tag stores a copy under "page_region". The strings
 * start tag supplies the table version, and all working fields are cleared after each parse.
 */
package jp.co.dalvozo.library.cache2;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

import jp.co.dalvozo.common.view.XmlTagParser;
import jp.co.dalvozo.library.document.StringMap;
import jp.co.dalvozo.library.document.StringMap.StringEntry;

final class StringsParser extends XmlTagParser {
    @SuppressWarnings("unused")
    private static final String TAG = "i";

    private StringMap stringTable = null;
    private StringEntry entry = null;

    StringsParser() {
    }

    private void readStringsAttributes() {
        int numAttributes = parser.getAttributeCount();
        for (int i = 0; i < numAttributes; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("version".equals(name)) {
                // Only version is read from the root element; other attributes are ignored.
                stringTable.setVersion(value);
            }
        }
    }

    private void readStringAttributes() {
        entry = new StringEntry();

        int numAttributes = parser.getAttributeCount();
        for (int i = 0; i < numAttributes; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("page".equals(name)) {
                entry.setPage(value);
            } else if ("region".equals(name)) {
                entry.setRegion(value);
            }
        }
    }

    private void endString() {
        // Key is page and region joined by an underscore, e.g. page "12" and region "a" give
        // "12_a"; String.format writes a missing value as "null", e.g. "12_null".
        String key = String.format("%s_%s", entry.getPage(), entry.getRegion());
        stringTable.putEntry(key, entry.copy());
        entry = null;
    }

    private void readStringText() {
        // Text is taken as the parser gives it, without trimming.
        entry.setText(parser.getText());
    }

    public StringMap parseStrings(InputStream is) {
        stringTable = new StringMap();
        try {
            parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                // On a string end tag startTag is set to "string" again, which is what routes that
                // event to endString.
                if ("strings".equals(tag) || "string".equals(tag)) {
                    startTag = tag;
                }

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        endTag = tag;
                        if ("strings".equals(startTag)) {
                            readStringsAttributes();
                        } else if ("string".equals(startTag)) {
                            readStringAttributes();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // endTag is cleared after any text event, so only the first text after a
                        // string start tag is stored.
                        if ("string".equals(endTag)) {
                            readStringText();
                        }
                        endTag = null;
                        break;

                    case XmlPullParser.END_TAG:
                        if ("string".equals(startTag)) {
                            endString();
                        }
                        break;
                }

                eventType = parser.next();
            }

            // A copy of the table is returned on success; any exception, including a string end
            // tag with no entry open, gives null.
            return stringTable.copy();
        } catch (Exception e) {
            return null;
        } finally {
            stringTable = null;
            entry = null;
            endTag = null;
            startTag = null;
        }
    }
}
