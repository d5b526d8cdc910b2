/*
 * Saves and loads a content's annotation sheets as an InputData.xml file in a subdirectory, named
 * by the identifier, of the app's private "xml" directory. Saving serializes an InputDataRoot
 * element and lets each Sheet write its own elements in sheet-id order. Loading pull-parses the
 * file while the shared instance keeps parse state in fields: text of child elements becomes
 * attributes keyed by tag name, the end of each InputData turns them into a typed input, and the
 * end of each InputDataList wraps the inputs in a Sheet. loadAnnotations resets that state before
 * parsing, so the tag callbacks rely on being called only from it. Static helpers convert colours,
 * rectangles and point lists to and from the strings stored in the file.
 */
package jp.co.dalvozo.annotation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.support.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class AnnotationXml
{
    private static final String TAG = AnnotationXml.class.getSimpleName();

    private static AnnotationXml instance = null;

    /**
     * Parse state: inputs of the current list, text values of the current InputData keyed by tag
     * name, the last id and type attributes seen, and the index for the next input.
     */
    private ArrayList<InputData> items = null;
    private Map<String, String> attributes = null;
    private String currentId = null;
    private int annotationType = 0;
    private int entryIndex = 0;

    private AnnotationXml()
    {
    }

    /**
     * Produces #AARRGGBB in lower case with every channel padded to two digits; alpha 255, red 0,
     * green 128, blue 10 gives "#ff00800a".
     */
    protected static String colorToHex(int color)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("#");

        String hex = Integer.toHexString(Color.alpha(color));
        builder.append(hex.length() == 1 ? "0" + hex : hex);

        hex = Integer.toHexString(Color.red(color));
        builder.append(hex.length() == 1 ? "0" + hex : hex);

        hex = Integer.toHexString(Color.green(color));
        builder.append(hex.length() == 1 ? "0" + hex : hex);

        hex = Integer.toHexString(Color.blue(color));
        builder.append(hex.length() == 1 ? "0" + hex : hex);

        return builder.toString();
    }

    /**
     * Writes left,top,width,height; a Rect of 10,20,110,70 gives "10,20,100,50", which parseRect
     * turns back into the same rectangle.
     */
    protected static String rectToString(Rect region)
    {
        return StringUtils.nullToEmpty((region != null ? String.format("%d,%d,%d,%d", region.left, region.top, region.width(), region.height()) : null));
    }

    /**
     * Ampersands are replaced first so the & of entities added by the later replacements is not
     * escaped again; null or empty gives "".
     */
    protected static String escapeXml(String value)
    {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Points are written as x,y pairs separated by single spaces, e.g. (1,2),(3,4) gives "1,2
     * 3,4"; an empty list gives "".
     */
    protected static String pointsToString(ArrayList<Point> points)
    {
        StringBuilder builder = new StringBuilder();
        int size = points.size();
        for (int i = 0; i < size; i++) {
            Point point = points.get(i);
            builder.append(point.x);
            builder.append(",");
            builder.append(point.y);
            if (i < (size - 1)) {
                builder.append(" ");
            }
        }

        return builder.toString();
    }

    /**
     * Any exception from the serializer or a sheet's writeXml makes this return null, in which
     * case saveAnnotations writes nothing and returns false.
     */
    private static String buildXml(SortedMap<String, Sheet> entries)
    {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag(null, "InputDataRoot");
            xmlSerializer.attribute(null, "version", "1.0.1");
            xmlSerializer.attribute(null, "xmlns", "http://www.dalvozo.co.jp/2010/issue/annotation");

            Iterator<Sheet> iterator = entries.values().iterator();
            while (iterator.hasNext()) {
                Sheet entry = iterator.next();
                xmlSerializer = entry.writeXml(xmlSerializer);
            }

            xmlSerializer.endTag(null, "InputDataRoot");
            xmlSerializer.endDocument();
        } catch (Exception e) {
            return null;
        }

        return writer.toString();
    }

    public static synchronized AnnotationXml getInstance()
    {
        if (instance == null) {
            instance = new AnnotationXml();
        }

        return instance;
    }

    /**
     * Deletes the whole private xml directory, removing the saved annotations of every identifier.
     */
    public static void clearAll(Context context)
    {
        File cachePath = context.getDir("xml", Context.MODE_PRIVATE);
        FileUtils.deleteRecursively(cachePath);
    }

    /**
     * Stores an element's text under its tag name for the next input's constructor; text seen
     * before any tag is ignored.
     */
    private void putAttribute(String tagName, String value)
    {
        if (TextUtils.isEmpty(tagName)) {
            return;
        }

        attributes.put(tagName, value);
    }

    /**
     * An id attribute on any element becomes the id of the next sheet built; a type attribute
     * picks the input class. A non-numeric type throws NumberFormatException out of
     * loadAnnotations, which catches only parser and IO exceptions.
     */
    private void handleAttribute(String tagName, String name, String value)
    {
        if (TextUtils.isEmpty(tagName) || TextUtils.isEmpty(name)) {
            return;
        }

        if (name.equals("id")) {
            currentId = value;
        }

        if (name.equals("type")) {
            annotationType = Integer.valueOf(value);
        }
    }

    protected static boolean saveAnnotations(Context context, String identifier, SortedMap<String, Sheet> entries)
    {
        String xml = buildXml(entries);
        if (xml == null) {
            return false;
        }
        File cachePath = context.getDir("xml", Context.MODE_PRIVATE);
        File localPath = new File(cachePath, identifier);
        // The identifier directory is created if absent; writeFile also creates missing parents.
        if (!localPath.exists()) {
            localPath.mkdir();
        }

        String fpath = FileUtils.joinPath(localPath.getPath(), "InputData.xml");

        return writeFile(fpath, xml);
    }

    /**
     * Accepts #RRGGBB and #AARRGGBB, so colorToHex output parses back; unknown formats throw
     * IllegalArgumentException.
     */
    protected static int parseColor(String color)
    {
        return Color.parseColor(color);
    }

    /**
     * Only the file is deleted, the identifier directory stays, and the result of delete is not
     * checked.
     */
    public static void deleteAnnotations(Context context, String identifier)
    {
        File cachePath = context.getDir("xml", Context.MODE_PRIVATE);

        File localPath = new File(FileUtils.joinPath(cachePath.getPath(), identifier));
        File localFile = new File(localPath, "InputData.xml");

        localFile.delete();
    }

    private static boolean writeFile(String filePath, String content)
    {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        PrintWriter pw = null;

        try {
            File file = new File(filePath);
            file.getParentFile().mkdirs();
            // The old file is deleted first, so opening in append mode below starts from an empty
            // file.
            if (file.exists()) {
                file.delete();
            }

            fos = new FileOutputStream(file, true);
            osw = new OutputStreamWriter(fos, "UTF-8");
            pw = new PrintWriter(osw);
            pw.write(content);
        } catch (IOException e) {
            return false;
        } finally {
            // The PrintWriter is closed first so its buffered text is flushed through the encoder
            // to the stream. PrintWriter reports write errors through checkError rather than
            // throwing, so false comes from failures while opening the file or creating the
            // encoder.
            FileUtils.closeQuietly(pw);
            FileUtils.closeQuietly(osw);
            FileUtils.closeQuietly(fos);
        }

        return true;
    }

    /**
     * Reverses pointsToString: "1,2 3,4" gives (1,2) and (3,4); empty input gives an empty list,
     * and a pair without a comma or a non-number throws.
     */
    protected static ArrayList<Point> parsePoints(String data)
    {
        ArrayList<Point> points = new ArrayList<Point>();
        if (TextUtils.isEmpty(data)) {
            return points;
        }

        String[] pointStrings = data.split(" ");
        for (String pointString : pointStrings) {
            String[] args = pointString.split(",");

            int x = Integer.valueOf(args[0]);
            int y = Integer.valueOf(args[1]);

            Point point = new Point(x, y);
            points.add(point);
        }

        return points;
    }

    /**
     * "10,20,100,50" gives a Rect of 10,20,110,70 because the last two values are width and
     * height. Only NullPointerException is caught, so fewer than four values or a non-number
     * throws.
     */
    protected static Rect parseRect(String data)
    {
        Rect region = new Rect();
        if (TextUtils.isEmpty(data)) {
            return region;
        }

        try {
            String[] args = data.split(",");

            int left = Integer.valueOf(args[0]);
            int top = Integer.valueOf(args[1]);
            int right = left + Integer.valueOf(args[2]);
            int bottom = top + Integer.valueOf(args[3]);

            region.set(left, top, right, bottom);
        } catch (NullPointerException npe) {
            // Do nothing...
        }

        return region;
    }

    private void onStartTag(String tagName)
    {
        if (TextUtils.isEmpty(tagName)) {
            return;
        }

        // InputDataRoot restarts input numbering, and each InputData gets a fresh attribute map.
        if (tagName.equals("InputDataRoot")) {
            entryIndex = 0;
        }

        if (tagName.equals("InputData")) {
            attributes = new HashMap<String, String>();
        }
    }

    private Sheet onEndTag(String tagName)
    {
        if (TextUtils.isEmpty(tagName)) {
            return null;
        }

        // Builds the input from the collected attributes with its position in the file, then
        // advances the index and empties the map for the next input.
        if (tagName.equals("InputData")) {
            InputData item = null;
            switch (annotationType) {
                case 1:
                    item = new PenInputData(entryIndex, attributes);
                    break;
                case 2:
                    item = new NoteInputData(entryIndex, attributes);
                    break;
                case 3:
                    item = new LineInputData(entryIndex, attributes);
                    break;
                default:
                    break;
            }
            items.add(item);

            entryIndex++;
            attributes.clear();
        } else if (tagName.equals("InputDataList")) {
            Sheet entry = new Sheet(currentId, items);
            items.clear();

            return entry;
        }

        return null;
    }

    /**
     * A missing file makes FileInputStream throw FileNotFoundException, an IOException, so an
     * empty map is returned; a parse error returns the sheets completed before it. The identifier
     * directory is created even when only reading.
     */
    protected HashMap<String, Sheet> loadAnnotations(Context context, String identifier)
    {
        HashMap<String, Sheet> ret = new HashMap<String, Sheet>();

        String tagName = null;
        FileInputStream fis = null;
        try {
            File cachePath = context.getDir("xml", Context.MODE_PRIVATE);
            File localPath = new File(cachePath, identifier);
            if (!localPath.exists()) {
                localPath.mkdir();
            }

            String fpath = FileUtils.joinPath(localPath.getPath(), "InputData.xml");

            fis = new FileInputStream(fpath);

            // The whole file is read into one buffer sized by available().
            int avail = fis.available();
            byte[] buffer = new byte[avail];
            fis.read(buffer);

            // The BOM and tabs are removed so indentation does not show up as text values; bytes
            // are decoded with the platform default charset.
            String xml = FileUtils.stripBom(new String(buffer)).replace("\t", "");

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();

            xmlPullParser.setInput(new StringReader(xml));

            int eventType = xmlPullParser.getEventType();

            // Fresh parse state for this load, since the fields survive from earlier loads on the
            // shared instance.
            items = new ArrayList<InputData>();
            attributes = new HashMap<String, String>();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();
                        onStartTag(tagName);
                        for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                            handleAttribute(tagName, xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        Sheet entry = onEndTag(xmlPullParser.getName());
                        if (entry != null) {
                            ret.put(currentId, entry);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String value = xmlPullParser.getText();
                        if (value == null) {
                            break;
                        }

                        // Bare newlines between elements are skipped; any other text is stored
                        // under the name of the most recently started tag.
                        if (!value.equals("\n")) {
                            putAttribute(tagName, value);
                        }
                        break;
                }

                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException xppe) {
            // Do nothing...
        } catch (IOException ioe) {
            // Do nothing...
        } finally {
            FileUtils.closeQuietly(fis);
        }

        return ret;
    }
}
