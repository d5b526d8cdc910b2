/*
 * Wraps the issue settings loaded once in the constructor and answers viewer queries about them.
 * It covers display pages, the images placed on pages, their media links, zones and assets, the
 * chapter index, reading sections with their attribute ranges, and page-source templates. Two int
 * index spaces run through the methods: a sheet index bounded by getPageCount and an item (image)
 * index bounded by getItemCount, and many methods take a boolean that says which space an int
 * belongs to. Sheet and item indexes are range-checked through getPage and getEntry before the
 * display is asked, while name lookups go straight to the display or section maps.
 */
package jp.co.dalvozo.library.cache2;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.document.IssueSettings;
import jp.co.dalvozo.library.document.ContentsData.Attribute;
import jp.co.dalvozo.library.document.ContentsData.Section;
import jp.co.dalvozo.library.document.ContentsData.Settings;
import jp.co.dalvozo.library.document.BookLayout.Page;
import jp.co.dalvozo.mecl.MeCLTables;

public class PageInfo {
    @SuppressWarnings("unused")
    private static final String TAG = "d";
    /**
     * The only state, built once by the constructor; setViewerSettings and setOption change
     * settings held inside it, so later getters see those changes.
     */
    private final IssueSettings book;

    /**
     * Loads the package info eagerly through ContentLoader from the two URIs and the viewer width;
     * every other method dereferences the result.
     */
    public PageInfo(String contentUri, String entityUri, int viewerWidth) {
        book = ContentLoader.loadPackageInfo(contentUri, entityUri, viewerWidth);
    }

    private IssueSettings.PageSources getTemplates() {
        return book.getPageSources();
    }

    /**
     * getIndex is called twice, once for the null check and once for the lookup, so a missing
     * chapter index gives null instead of a lookup.
     */
    public IssueSettings.ChapterIndex.Chapter getIndexEntry(String id) {
        return getIndex() != null ? getIndex().getChapter(id) : null;
    }

    private IssueSettings.ChapterIndex getIndex() {
        return book.getChapters();
    }

    /**
     * Exact key lookup in the reading section map; an unknown id gives null.
     */
    public Section getTableByName(String id) {
        return getTableMap().get(id);
    }

    /**
     * Type 0 means no type filter in getEntries, so this is the first item of the whole section.
     */
    public Section.Item getDefaultEntry(String id) {
        return getFirstEntry(id, 0);
    }

    /**
     * An unknown section makes getEntries return null, which is passed on as null.
     */
    public Section.Item getFirstEntry(String id, int type) {
        ArrayList<Section.Item> entryArr = getEntries(id, type);
        return entryArr != null ? entryArr.get(0) : null;
    }

    /**
     * entryType 0 selects every item of the section; any other value is handed to getItemsByType
     * as a filter. An unknown tableId leaves entries null.
     */
    private ArrayList<Section.Item> getEntries(String tableId, int entryType) {
        ArrayList<Section.Item> entries = null;
        Section table = getTableByName(tableId);
        if (table != null) {
            if (entryType != 0) {
                entries = table.getItemsByType(entryType);
            } else {
                entries = table.getItems();
            }
        }
        return entries;
    }

    private IssueSettings.PageSources.PageSource findTemplate(String id) {
        return getTemplates().getPageSource(id);
    }

    private LinkedHashMap<String, IssueSettings.ChapterIndex.Chapter> getIndexEntries() {
        return getIndex().getChapters();
    }

    private Settings getTableSet() {
        return book.getReading().getSettings();
    }

    /**
     * Valid sheet indexes run from 0 to getPageCount() - 1; with zero pages every index fails,
     * e.g. index 0 against count 0 gives false.
     */
    private boolean isValidPageIndex(int index) {
        return index >= 0 && index < getPageCount();
    }

    /**
     * Same bounds rule for the item index space, using getItemCount.
     */
    private boolean isValidItemIndex(int index) {
        return index >= 0 && index < getItemCount();
    }

    /**
     * Hit-tests a point against the sheet's image rectangles in list order and returns the page
     * number of the first image containing it, so overlapping images resolve to the earlier one.
     * Rect.contains includes the left and top edges but not the right and bottom, e.g. rect
     * (0,0,100,200) contains (0,0) but not (100,50). An invalid sheet or no hit gives -1.
     */
    public int toPageIndex(int sheet, int x, int y) {
        int index = -1;
        if (isValidPageIndex(sheet)) {
            Page page = getPage(sheet);
            if (page != null) {
                for (Page.Canvas2.Image item : page.getImages()) {
                    if (item.toRect().contains(x, y)) {
                        index = item.getPageNumber();
                        break;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Every sheet-taking method below goes through here, so they all get null for an out-of-range
     * index.
     */
    public Page getPage(int index) {
        return isValidPageIndex(index) ? book.getDisplay().getPageAt(index) : null;
    }

    public boolean isViewportPage(int sheet) {
        Page page = getPage(sheet);
        // Compares the page size attribute with the literal "viewport"; a missing page gives
        // false.
        return page != null ? page.getSize().equals("viewport") : false;
    }

    /**
     * Always returns a new Rect; an invalid sheet leaves it at 0,0,0,0 rather than null, so a
     * missing page and an empty one look the same here.
     */
    public Rect getPageRect(int sheet) {
        Rect rect = new Rect();
        Page page = getPage(sheet);
        if (page != null) {
            rect.set(page.getBounds());
        }
        return rect;
    }

    /**
     * Item-index counterpart of getPageRect with the same empty-Rect result for an invalid index.
     */
    public Rect getEntryRect(int index) {
        Rect rect = new Rect();
        Page.Canvas2.Image item = getEntry(index);
        if (item != null) {
            rect.set(item.toRect());
        }
        return rect;
    }

    /**
     * With page true the int is a sheet index and is returned as is once it passes the bounds
     * check; with page false it is an item index and the image's sheet number is returned.
     * Example: page false, index 5 whose image sits on sheet 2 gives 2. -1 marks an invalid index
     * in both modes.
     */
    public int getPageNumberFor(int index, boolean page) {
        int sheet = -1;
        if (page) {
            if (isValidPageIndex(index)) {
                sheet = index;
            }
        } else {
            Page.Canvas2.Image item = getEntry(index);
            if (item != null) {
                sheet = item.getSheetNumber();
            }
        }
        return sheet;
    }

    /**
     * With page true the named image's sheet number is returned via getPageIndexOf, otherwise its
     * page number via getPageOrder; both give 0, not -1, for an unknown name.
     */
    public int getPageNumberFor(String index, boolean page) {
        return page ? getPageIndexOf(index) : getPageOrder(index);
    }

    /**
     * Returns the id of the first item of the given type in the section; an unknown section gives
     * null.
     */
    public String getFirstValue(String id, int entryType) {
        ArrayList<Section.Item> entryArr = getEntries(id, entryType);
        return entryArr != null ? entryArr.get(0).getId() : null;
    }

    /**
     * true counts sheets, false counts images.
     */
    public int getCount(boolean flag) {
        return flag ? getPageCount() : getItemCount();
    }

    public String getDefaultValue(String id) {
        return getFirstValue(id, 0);
    }

    /**
     * Copies the chapters into a new list in the map's insertion order, so adding to or removing
     * from the result leaves the index map unchanged.
     */
    public ArrayList<IssueSettings.ChapterIndex.Chapter> getIndexList() {
        ArrayList<IssueSettings.ChapterIndex.Chapter> chapters = new ArrayList<>();
        for (IssueSettings.ChapterIndex.Chapter item : getIndexEntries().values()) {
            chapters.add(item);
        }
        return chapters;
    }

    public IssueSettings.ViewerSettings getConfig() {
        return book.getViewerSettings();
    }

    public void setViewerSettings(IssueSettings.ViewerSettings viewerSettings) {
        book.setViewerSettings(viewerSettings);
    }

    public IssueSettings.TextSettings getSettings() {
        return book.getTextSettings();
    }

    public IssueSettings.TtsSettings getOptions() {
        return book.getTtsSettings();
    }

    /**
     * Sets only the changeable-volume flag, on the TTS settings object held by book.
     */
    public void setOption(boolean changeable) {
        book.getTtsSettings().setChangeableVolume(changeable);
    }

    public boolean hasPage(String name) {
        return book.getDisplay().hasImage(name);
    }

    /**
     * Item-index counterpart of getPage: range-checked, null when out of bounds.
     */
    public Page.Canvas2.Image getEntry(int index) {
        return isValidItemIndex(index) ? book.getDisplay().getImageAt(index) : null;
    }

    /**
     * Id of the first image on the named page; null when the page is unknown or has no images.
     */
    public String getFirstValueByName(String name) {
        ArrayList<Page.Canvas2.Image> items = getEntriesByName(name);
        return items != null && items.size() > 0 ? items.get(0).getId() : null;
    }

    /**
     * Looks the page up by name with no index check; an unknown name gives null.
     */
    public ArrayList<Page.Canvas2.Image> getEntriesByName(String name) {
        Page page = getPageByName(name);
        if (page != null) {
            return page.getImages();
        }
        return null;
    }

    public Page getPageByName(String name) {
        return book.getDisplay().getPage(name);
    }

    /**
     * Images of a sheet by index; null for an invalid sheet.
     */
    public ArrayList<Page.Canvas2.Image> getEntriesOf(int sheet) {
        Page page = getPage(sheet);
        if (page != null) {
            return page.getImages();
        }
        return null;
    }

    /**
     * page true gives all images of the sheet; page false gives a new one-element list with the
     * image at that item index. Both modes give null for an invalid index.
     */
    public ArrayList<Page.Canvas2.Image> getPageEntries(int index, boolean page) {
        ArrayList<Page.Canvas2.Image> items = null;
        if (page) {
            items = getEntriesOf(index);
        } else {
            Page.Canvas2.Image item = getEntry(index);
            if (item != null) {
                items = new ArrayList<>();
                items.add(item);
            }
        }
        return items;
    }

    public String getNameAt(int index) {
        Page.Canvas2.Image item = getEntry(index);
        return item != null ? item.getId() : null;
    }

    /**
     * Returns the thumbnail value of the image whose id is given, or null when no image has that
     * id.
     */
    public String getEntryName(String id) {
        Page.Canvas2.Image item = getEntryByName(id);
        return item != null ? item.getThumbnail() : null;
    }

    /**
     * Id of the first image on a sheet, or the id of the image at an item index; null when neither
     * exists.
     */
    public String getFirstText(int index, boolean page) {
        String text = null;
        if (page) {
            ArrayList<Page.Canvas2.Image> items = getEntriesOf(index);
            if (items != null && items.size() > 0) {
                text = items.get(0).getId();
            }
        } else {
            Page.Canvas2.Image item = getEntry(index);
            if (item != null) {
                text = item.getId();
            }
        }
        return text;
    }

    /**
     * Reads an int from the first item of the named section: the first range whose id equals field
     * is parsed from getValue if its type is "byte" or "identifier". Example: a range with id
     * "start", type "byte" and value "12" returns 12 for field "start". Any other case returns 0,
     * so 0 also means not found.
     */
    public int getIntValue(String name, String field) {
        int value = 0;
        Section table = getTableByName(name);
        if (table != null) {
            // Looks the section up again by its own id so the type-0 path of getDefaultEntry picks
            // the first item.
            Section.Item entry = getDefaultEntry(table.getId());
            if (entry != null) {
                Attribute attribute = null;
                ArrayList<Attribute> attributes = entry.getRanges();
                int count = attributes.size();
                for (int i = 0; i < count; ++i) {
                    if (field.equals(attributes.get(i).getId())) {
                        attribute = attributes.get(i);
                        break;
                    }
                }
                if (attribute != null && (
                        attribute.getType().equals("byte") ||
                        attribute.getType().equals("identifier"))) {
                    // Integer.valueOf throws NumberFormatException for a non-numeric value, and
                    // nothing here catches it.
                    value = Integer.valueOf(attribute.getValue());
                }
            }
        }
        return value;
    }

    /**
     * Like getIntValue but takes the end of the range (getValueEnd) and accepts only "byte"
     * ranges. With a null field and ranges a, b, c, the end value of c is returned.
     */
    public int getIntValueForName(String name, String field) {
        int value = 0;
        Section table = getTableByName(name);
        if (table != null) {
            Section.Item entry = getDefaultEntry(table.getId());
            if (entry != null) {
                Attribute attribute = null;
                ArrayList<Attribute> attributes = entry.getRanges();
                int count = attributes.size();
                if (field != null) {
                    for (int i = 0; i < count; ++i) {
                        if (field.equals(attributes.get(i).getId())) {
                            attribute = attributes.get(i);
                            break;
                        }
                    }
                } else if (count > 0) {
                    // Without a field name, the last range is used
                    attribute = attributes.get(count - 1);
                }
                if (attribute != null && attribute.getType().equals("byte")) {
                    value = Integer.valueOf(attribute.getValueEnd());
                }
            }
        }
        return value;
    }

    /**
     * Reverse lookup over identifier ranges: returns the id of the first one whose value, parsed
     * to an int and printed back, equals value. The round trip drops leading zeros, so a stored
     * "007" matches "7" but not "007". No match returns null.
     */
    public String findIdentifierValue(String name, String value) {
        Section table = getTableByName(name);
        if (table != null) {
            Section.Item entry = getDefaultEntry(table.getId());
            if (entry != null) {
                ArrayList<Attribute> attributes = entry.getRanges();
                int count = attributes.size();
                for (int i = 0; i < count; ++i) {
                    Attribute attribute = attributes.get(i);
                    if (attribute.getType().equals("identifier") && TextUtils.equals(value, String.valueOf(
                            Integer.valueOf(attribute.getValue()).intValue()))) {
                        return attribute.getId();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans the media of every page in map order for entries whose asset equals pageName and range
     * equals zoneName, and collects the image named by each match's page. contains skips repeats,
     * so the list keeps first-seen order. No match returns null, not an empty list.
     */
    public ArrayList<Page.Canvas2.Image> findEntries(String pageName, String zoneName) {
        ArrayList<Page.Canvas2.Image> items = null;
        for (Page page : getPageMap().values()) {
            ArrayList<Page.Media> links = page.getMedia();
            if (links != null) {
                for (Page.Media item : links) {
                    if (item.getAsset().equals(pageName) && item.getRange().equals(zoneName)) {
                        Page.Canvas2.Image entry = getEntryByName(item.getPage());
                        if (items == null) {
                            items = new ArrayList<>();
                        }
                        if (!items.contains(entry)) {
                            items.add(entry);
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Same hit test as toPageIndex, but returns the image id instead of its page number; null for
     * no hit.
     */
    public String findNameAt(int sheet, int x, int y) {
        String name = null;
        if (isValidPageIndex(sheet)) {
            Page page = getPage(sheet);
            if (page != null) {
                for (Page.Canvas2.Image item : page.getImages()) {
                    if (item.toRect().contains(x, y)) {
                        name = item.getId();
                        break;
                    }
                }
            }
        }
        return name;
    }

    /**
     * Finds the sheet holding the image named pageName, then returns the range of the first media
     * entry on it whose page and region match. Empty or null names give null at once. An unknown
     * pageName makes getPageIndexOf return 0, so sheet 0's media are searched.
     */
    public String findValueForName(String pageName, String zoneName) {
        String range = null;
        if (!TextUtils.isEmpty(pageName) && !TextUtils.isEmpty(zoneName)) {
            ArrayList<Page.Media> links = getLinks(getPageIndexOf(pageName));
            if (links != null) {
                for (Page.Media item : links) {
                    if (pageName.equals(item.getPage()) && zoneName.equals(item.getRegion())) {
                        range = item.getRange();
                        break;
                    }
                }
            }
        }
        return range;
    }

    /**
     * Same search as findValueForName, but returns the matching media entry's asset.
     */
    public String findNameByName(String pageName, String zoneName) {
        String asset = null;
        if (!TextUtils.isEmpty(pageName) && !TextUtils.isEmpty(zoneName)) {
            ArrayList<Page.Media> links = getLinks(getPageIndexOf(pageName));
            if (links != null) {
                for (Page.Media item : links) {
                    if (pageName.equals(item.getPage()) && zoneName.equals(item.getRegion())) {
                        asset = item.getAsset();
                        break;
                    }
                }
            }
        }
        return asset;
    }

    // Fills the template's @@(name)@@ placeholders from the URL query and @@(date:...)@@ ones from the current time
    public String expandTemplate(URL url) {
        String src = null;
        // The URL authority is used as the page-source id; an unmatched authority returns null
        // without reading the query.
        IssueSettings.PageSources.PageSource template = findTemplate(url.getAuthority());
        if (template != null) {
            src = template.getSrc();
            // The query is split on "&" and each pair on "=". A URL without a query substitutes
            // nothing, and a pair with no value after "=" substitutes an empty string.
            // A value that itself contains "=" is cut at that sign. Example: "issue=12&page=3"
            // turns "@@(issue)@@" into "12" and "@@(page)@@" into "3".
            String query = url.getQuery();
            String[] kv = query != null ? query.split("&") : new String[0];
            for (int i = 0; i < kv.length; ++i) {
                // Limit -1 keeps a trailing empty value. A pair without any "=", such as "flag",
                // yields one element and also replaces @@(flag)@@ with an empty string.
                // Placeholders not named in the query stay in the text.
                String[] params = kv[i].split("=", -1);
                src = src.replace(String.format("@@(%s)@@", params[0]),
                        params.length > 1 ? params[1] : "");
            }

            // One Date feeds every pattern, so all fields come from the same instant, formatted in
            // the default time zone. Each placeholder is matched whole, including ")@@", so
            // "@@(date:M)@@" never matches inside "@@(date:MM)@@". Example: at 09:05,
            // "@@(date:H)@@" becomes "9" and "@@(date:HH)@@" becomes "09".
            Date date = new Date();
            src = src.replace("@@(date:yyyy)@@",
                    new SimpleDateFormat("yyyy", Locale.ENGLISH).format(date)).replace(
                    "@@(date:yy)@@", new SimpleDateFormat("yy", Locale.ENGLISH).format(date))
                    .replace("@@(date:MM)@@", new SimpleDateFormat("MM", Locale.ENGLISH).format(
                            date)).replace("@@(date:M)@@",
                    new SimpleDateFormat("M", Locale.ENGLISH).format(date)).replace(
                    "@@(date:dd)@@", new SimpleDateFormat("dd", Locale.ENGLISH).format(date))
                    .replace("@@(date:d)@@", new SimpleDateFormat("d", Locale.ENGLISH).format(
                            date)).replace("@@(date:HH)@@",
                    new SimpleDateFormat("HH", Locale.ENGLISH).format(date)).replace(
                    "@@(date:H)@@", new SimpleDateFormat("H", Locale.ENGLISH).format(date))
                    .replace("@@(date:mm)@@", new SimpleDateFormat("mm", Locale.ENGLISH).format(
                            date)).replace("@@(date:m)@@",
                    new SimpleDateFormat("m", Locale.ENGLISH).format(date)).replace(
                    "@@(date:ss)@@", new SimpleDateFormat("ss", Locale.ENGLISH).format(date))
                    .replace("@@(date:s)@@", new SimpleDateFormat("s", Locale.ENGLISH).format(
                            date)).replace("@@(date:SSS)@@",
                    new SimpleDateFormat("SSS", Locale.ENGLISH).format(date)).replace(
                    "@@(date:SS)@@", new SimpleDateFormat("SS", Locale.ENGLISH).format(date))
                    .replace("@@(date:S)@@",
                            new SimpleDateFormat("S", Locale.ENGLISH).format(date));
        }
        return src;
    }

    /**
     * Collects the ids of "byte" ranges of the section's first item that overlap [start, end],
     * with both ends inclusive. Example: range 10-20 is kept for start 20, end 30, since 20 <= 20
     * and 30 >= 10, but dropped for start 21. The result is empty, never null.
     */
    public ArrayList<String> getFieldNamesInRange(String name, int start, int end) {
        int first,
                last;
        ArrayList<String> ranges = new ArrayList<>();
        Section.Item item = getDefaultEntry(name);
        if (item != null) {
            ArrayList<Attribute> attributes = item.getRanges();
            int size = attributes.size();
            for (int i = 0; i < size; ++i) {
                Attribute attribute = attributes.get(i);
                if (attribute.getType().equals("byte")) {
                    first = Integer.valueOf(attribute.getValue());
                    last = Integer.valueOf(attribute.getValueEnd());
                    if (start <= last && end >= first) {
                        ranges.add(attribute.getId());
                    }
                }
            }
        }
        return ranges;
    }

    /**
     * Builds the same image list as getPageEntries and maps it to src values through
     * getEntryValues; an invalid index or a sheet without images gives null.
     */
    public String[] getEntryNamesAt(int index, boolean page) {
        ArrayList<Page.Canvas2.Image> items = null;
        if (page) {
            items = getEntriesOf(index);
        } else {
            Page.Canvas2.Image item = getEntry(index);
            if (item != null) {
                items = new ArrayList<>();
                items.add(item);
            }
        }
        return getEntryValues(items);
    }

    /**
     * Sheet number of the named image; an unknown name gives 0, the same as sheet 0.
     */
    public int getPageIndexOf(String id) {
        Page.Canvas2.Image entry = getEntryByName(id);
        return entry != null ? entry.getSheetNumber() : 0;
    }

    public Page.Canvas2.Image getEntryByName(String id) {
        return book.getDisplay().getImage(id);
    }

    public LinkedHashMap<String, IssueSettings.ImageSources.ImageSource> getLookupMap() {
        return book.getImages().getSources();
    }

    /**
     * Same conversion as getTables but through the variant that leaves out font data.
     */
    public MeCLTables getMeclTables() {
        return getTableSet().toMeclTablesWithoutFont();
    }

    /**
     * Page number of the named image; an unknown name gives 0.
     */
    public int getPageOrder(String page) {
        Page.Canvas2.Image entry = getEntryByName(page);
        return entry != null ? entry.getPageNumber() : 0;
    }

    /**
     * Maps images to their thumbnail values; a null or empty list gives null rather than an empty
     * array.
     */
    public String[] getEntryNames(ArrayList<Page.Canvas2.Image> list) {
        String[] names = null;
        if (list != null && list.size() > 0) {
            int size = list.size();
            names = new String[size];
            for (int i = 0; i < size; ++i) {
                names[i] = list.get(i).getThumbnail();
            }
        }
        return names;
    }

    public ArrayList<Page.Media> getLinks(int sheet) {
        Page page = getPage(sheet);
        return page != null ? page.getMedia() : null;
    }

    public LinkedHashMap<String, Section> getTableMap() {
        return book.getReading().getSections();
    }

    public ArrayList<Page.Zone> getOverlays(int sheet) {
        Page page = getPage(sheet);
        return page != null ? page.getZones() : null;
    }

    public MeCLTables getTables() {
        return getTableSet().toMeclTables();
    }

    /**
     * Maps the display direction string to an int code: "left" 0, "right" 1, "top" 2, "bottom" 3.
     * Any other string also gives 0, the same as "left".
     */
    public int getBindingSide() {
        String direction = book.getDisplay().getDirection();
        int side = 0;
        if (direction.equals("left")) side = 0;
        else if (direction.equals("top")) side = 2;
        else if (direction.equals("right")) side = 1;
        else if (direction.equals("bottom")) side = 3;
        return side;
    }

    public int getPageCount() {
        return book.getDisplay().getPageCount();
    }

    public ArrayList<Page.PageLink> getAnnotations(int sheet) {
        Page page = getPage(sheet);
        return page != null ? page.getPageLinks() : null;
    }

    public int getItemCount() {
        return book.getDisplay().getImageCount();
    }

    public ArrayList<Page.Jump> getSections(int sheet) {
        Page page = getPage(sheet);
        return page != null ? page.getJumps() : null;
    }

    /**
     * For an item index, the image's sheet is found by looking its id up again through
     * getPageIndexOf, and that sheet's page id is returned.
     */
    public String getPageText(int index, boolean page) {
        String name = null;
        if (page) {
            if (isValidPageIndex(index)) {
                name = getPage(index).getId();
            }
        } else {
            Page.Canvas2.Image item = getEntry(index);
            if (item != null) {
                name = getPage(getPageIndexOf(item.getId())).getId();
            }
        }
        return name;
    }

    /**
     * Joins the sheet's image ids with delim between them and none at the end, e.g. ids a, b, c
     * with "," give "a,b,c". Invalid input gives an empty string, not null.
     */
    public String getLabel(int index, boolean page, String delim) {
        StringBuilder builder = new StringBuilder();
        if (page) {
            ArrayList<Page.Canvas2.Image> items = getEntriesOf(index);
            if (items != null) {
                int size = items.size();
                for (int i = 0; i < size; ++i) {
                    builder.append(items.get(i).getId());
                    if (i != size - 1) {
                        builder.append(delim);
                    }
                }
            }
        } else {
            Page.Canvas2.Image item = getEntry(index);
            if (item != null) {
                builder.append(item.getId());
            }
        }
        return builder.toString();
    }

    /**
     * Image page numbers are 0-based, so 1 is added for display. One image uses the singular
     * format and two or more the plural, e.g. page numbers 3 and 4 with "-" give "4-5" in the
     * plural format. An invalid sheet returns null, but an invalid item index still formats an
     * empty number string.
     */
    public String getPageLabel(Context context, int index, boolean page, String delim) {
        StringBuilder builder = new StringBuilder();
        String template = null;
        if (page) {
            ArrayList<Page.Canvas2.Image> items = getEntriesOf(index);
            if (items != null) {
                int size = items.size();
                for (int i = 0; i < size; ++i) {
                    builder.append(items.get(i).getPageNumber() + 1);
                    if (i != size - 1) {
                        builder.append(delim);
                    }
                }
                template = size < 2 ? context.getString(R.string.mrsw_menu_page_format_number,
                        builder.toString()) : context.getString(R.string.mrsw_menu_page_format_numbers,
                        builder.toString());
            }
        } else {
            Page.Canvas2.Image item = getEntry(index);
            if (item != null) {
                builder.append(item.getPageNumber() + 1);
            }
            template = context.getString(R.string.mrsw_menu_page_format_number, builder.toString());
        }
        return template;
    }

    public String getPageName(int index) {
        return isValidPageIndex(index) ? getPage(index).getId() : null;
    }

    /**
     * List form of the ids that getLabel joins; invalid input gives null instead of an empty list.
     */
    public ArrayList<String> getNameList(int index, boolean page) {
        ArrayList<String> names = null;
        if (page) {
            ArrayList<Page.Canvas2.Image> items = getEntriesOf(index);
            if (items != null) {
                names = new ArrayList<>();
                for (Page.Canvas2.Image item : items) {
                    names.add(item.getId());
                }
            }
        } else {
            Page.Canvas2.Image item = getEntry(index);
            if (item != null) {
                names = new ArrayList<>();
                names.add(item.getId());
            }
        }
        return names;
    }

    /**
     * Maps images to their src values; a null or empty list gives null.
     */
    public String[] getEntryValues(ArrayList<Page.Canvas2.Image> list) {
        String[] values = null;
        if (list != null && list.size() > 0) {
            int size = list.size();
            values = new String[size];
            for (int i = 0; i < size; ++i) {
                values[i] = list.get(i).getSrc();
            }
        }
        return values;
    }

    /**
     * Returns the region of the first media entry on the sheet whose asset is name and range is
     * attr; getAttributeByKeys uses that region as a zone key.
     */
    private String findValue(int sheet, String name, String attr) {
        String value = null;
        ArrayList<Page.Media> links = getLinks(sheet);
        if (links != null) {
            int count = links.size();
            for (int i = 0; i < count; ++i) {
                if (name.equals(links.get(i).getAsset()) && attr.equals(links.get(i).getRange())) {
                    value = links.get(i).getRegion();
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Walks the chapters in index order, keeping the title of the last chapter whose start page is
     * not after href, and stops at the first chapter that starts later. Example: chapters starting
     * at 1, 10 and 20 with href "12" give the second title. An href before the first chapter gives
     * "". Both href and the chapter pages must parse as ints, or parseInt throws.
     */
    public String getTitleAt(String href) {
        String title = "";
        LinkedHashMap<String, IssueSettings.ChapterIndex.Chapter> chapters = getIndexEntries();

        for (IssueSettings.ChapterIndex.Chapter chapter : chapters.values()) {
            if (Integer.parseInt(href) < Integer.parseInt(chapter.getPage())) {
                break;
            }
            title = chapter.getTitle();
        }

        return title;
    }

    public HashMap<String, Page.Zone> getAttributeMap(int sheet) {
        Page page = getPage(sheet);
        return page != null ? page.getZoneMap() : null;
    }

    public LinkedHashMap<String, Page> getPageMap() {
        return book.getDisplay().getPages();
    }

    public Page.Zone getAttributeByName(int sheet, String name) {
        Page page = getPage(sheet);
        return page != null ? page.getZoneMap().get(name) : null;
    }

    /**
     * Two-step lookup: the matching media entry's region names the zone. With no match, findValue
     * returns null and the zone map is queried with a null key.
     */
    public Page.Zone getAttributeByKeys(int sheet, String name, String region) {
        return getAttributeByName(sheet, findValue(sheet, name, region));
    }

    /**
     * True as soon as any asset of the sheet names a section holding an item that
     * ElementInfo.isAudioType accepts; an invalid sheet or no assets gives false.
     */
    public boolean hasEnabledItem(int sheet) {
        Page page = getPage(sheet);
        if (page != null) {
            ArrayList<Page.Asset> links = page.getAssets();
            if (links != null) {
                for (Page.Asset item : links) {
                    Section table = getTableByName(item.getAsset());
                    if (table != null) {
                        ArrayList<Section.Item> items = table.getItems();
                        if (items != null) {
                            for (Section.Item entry : items) {
                                if (ElementInfo.isAudioType(entry.getType())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same walk as hasEnabledItem, but tests items with ElementInfo.isMp4Type.
     */
    public boolean hasFlaggedItem(int sheet) {
        Page page = getPage(sheet);
        if (page != null) {
            ArrayList<Page.Asset> links = page.getAssets();
            if (links != null) {
                for (Page.Asset item : links) {
                    Section table = getTableByName(item.getAsset());
                    if (table != null) {
                        ArrayList<Section.Item> items = table.getItems();
                        if (items != null) {
                            for (Section.Item entry : items) {
                                if (ElementInfo.isMp4Type(entry.getType())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Exact string match of each image type on the sheet against a fixed MIME-type string; stops
     * at the first hit.
     */
    public boolean hasSlices(int sheet) {
        ArrayList<Page.Canvas2.Image> items = getEntriesOf(sheet);
        if (items != null) {
            for (Page.Canvas2.Image item : items) {
                if (item.getType().equals("application/x-vnd.dalvozo.morissue.slices")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any section reports hasSpecialItem; an empty section map gives false.
     */
    public boolean hasAnyTable() {
        boolean flag = false;
        for (Map.Entry<String, Section> entry : getTableMap().entrySet()) {
            if (entry.getValue().hasSpecialItem()) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * When the page's control-zoom attribute parses as true, returns true with the paper size
     * after the "pt" suffix is stripped, e.g. "595pt" and "842pt" give PointF(595, 842).
     * Boolean.parseBoolean is true only for "true" ignoring case, so null or any other value gives
     * (false, null), as does an invalid sheet.
     */
    public Pair<Boolean, PointF> getPageSize(int sheet) {
        Page page = getPage(sheet);
        if (page != null) {
            boolean isTag = Boolean.parseBoolean(page.getControlZoom());
            if (isTag) {
                float width = Float.parseFloat(page.getPaperWidth().replace("pt", ""));
                float height = Float.parseFloat(page.getPaperHeight().replace("pt", ""));
                return new Pair<>(isTag, new PointF(width, height));
            }
        }
        return new Pair<>(false, null);
    }

    /**
     * Assets of the sheet; null for an invalid index.
     */
    public ArrayList<Page.Asset> getLinkList(int index) {
        Page page = getPage(index);
        return page != null ? page.getAssets() : null;
    }
}
