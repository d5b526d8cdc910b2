/*
 * Reads an XML issue manifest with Android's pull parser and builds an IssueSettings holding page
 * sources, a chapter tree, image bundles, speech and viewer options, reading assets, and the sheet
 * and page layout with its zones and overlays. parse runs one event loop in which startTag holds
 * the last recognised section name seen on an opening or closing tag, and endTag holds the current
 * start tag's name. Each START_TAG, TEXT and END_TAG event goes to a read, start or end method
 * chosen by startTag. Those methods share objects under construction in fields, filling them from
 * attributes and committing copies into the builder either at once or on the matching end tag.
 * When a language is requested, lang attributes on lang-aware tags decide which toc, bundle, tts,
 * composition and asset content is kept.
 */
package jp.co.dalvozo.library.cache2;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.common.view.XmlTagParser;
import jp.co.dalvozo.library.document.BaseModel;
import jp.co.dalvozo.library.document.BookLayout;
import jp.co.dalvozo.library.document.ContentsData;
import jp.co.dalvozo.library.document.IssueSettings;
import jp.co.dalvozo.mecl.MeCLTables;

/**
 * All parse state lives in instance fields, so one instance can serve only one parse call at a
 * time.
 */
final class ManifestParser extends XmlTagParser {
    private static final String TAG = "e";
    /**
     * Result under construction; parse creates it, returns a copy of it and then sets it back to
     * null.
     */
    private IssueSettings builder = null;

    /**
     * Tables read inside an asset source; they are cloned into the source when the tables element
     * closes.
     */
    private MeCLTables meclTables = null;
    /**
     * Asset section being filled between the asset start and end tags; committed by endAsset.
     */
    private ContentsData.Section asset = null;
    /**
     * Source item inside the current asset; stays null when its source tag was filtered out by
     * language, which makes endAsset drop its tables and ranges.
     */
    private ContentsData.Section.Item assetSource = null;
    /**
     * Range for the current source: attributes come from the start tag, the value from the
     * following text event.
     */
    private ContentsData.Attribute assetRange = null;

    /**
     * Maps a heading's parser depth to the id of the last heading seen at that depth, so a child
     * can find its parent at depth minus one. parse's finally block does not clear it, so entries
     * stay visible to a later parse on the same instance.
     */
    private SparseArray<String> headingIds;
    /**
     * Sheet being built between the sheet start and end tags; pages, zones, flags and overlays are
     * all attached to it.
     */
    private BookLayout.Page sheet = null;
    /**
     * Default page width and height read from the pages element and copied into each page it
     * contains.
     */
    private BookLayout.Page.Canvas2 pageSize = null;
    private BookLayout.Page.Canvas2.Image page = null;
    /**
     * One zone object shared by readRegion and readNavigation; only copies go into the sheet.
     */
    private BookLayout.Page.Zone rectangle = null;
    /**
     * Overlay objects created on first use and reused for every later element of the same kind;
     * only copies are stored.
     */
    private BookLayout.Page.Media overlay = null;
    private BookLayout.Page.Asset objectOverlay = null;
    private BookLayout.Page.PageLink linkOverlay = null;
    private BookLayout.Page.Jump zoomOverlay = null;
    /**
     * Starts at -1 so the first pre-increment gives sheet index 0.
     */
    private int sheetIndex = -1;
    /**
     * Starts at -1 and is only reset by parse's finally block, so page numbers keep counting
     * across sheets.
     */
    private int pageIndex = -1;

    /**
     * Handles every start tag while startTag is the root name, reading version and type into the
     * builder.
     */
    private void readRootAttributes() {
        // The builder name is taken from the element's namespace URI, not from an attribute.
        builder.setName(parser.getNamespace());

        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            if ("version".equals(attrName)) {
                ((BaseModel) builder).setVersion(attrValue);
            } else if ("type".equals(attrName)) {
                builder.setLabel(attrValue);
            }
        }
    }

    /**
     * Only these names update startTag; any other element, such as var, heading, page or
     * rectangle, leaves it unchanged so that event is routed to its enclosing section's handler.
     */
    private static boolean isKnownElement(String name) {
        return "morissue".equals(name)
                || "vars".equals(name)
                || "compatibility".equals(name)
                || "toc".equals(name)
                || "bundleDefinitions".equals(name)
                || "tts".equals(name)
                || "customComposition".equals(name)
                || "assets".equals(name)
                || "asset".equals(name)
                || "sheets".equals(name)
                || "sheet".equals(name)
                || "pages".equals(name)
                || "region".equals(name)
                || "navigation".equals(name)
                || "overlay".equals(name);
    }

    /**
     * Turns each var start tag into a page source keyed by its id attribute; other start tags in
     * the section are ignored.
     */
    private void readVar() {
        if ("var".equals(endTag)) {
            IssueSettings.PageSources.PageSource source = new IssueSettings.PageSources.PageSource();

            int attrCount = parser.getAttributeCount();
            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("id".equals(attrName)) {
                    source.setId(attrValue);
                } else if ("src".equals(attrName)) {
                    source.setSrc(attrValue);
                }
            }

            builder.getPageSources().putPageSource(source.getId(), source.copy());
        }
    }

    /**
     * On these start tags parse resets langValue and reads it from the tag's own lang attribute,
     * so a missing attribute leaves langValue null. Other tags, including assets and heading,
     * inherit the value from the latest lang-aware tag.
     */
    private static boolean hasLangAttribute(String tag) {
        return "toc".equals(tag)
                || "bundleDefinitions".equals(tag)
                || "tts".equals(tag)
                || "customComposition".equals(tag)
                || "defaults".equals(tag)
                || "source".equals(tag);
    }

    /**
     * Called on text events, so endTag still names the element only for the first text after its
     * start tag. Boolean.parseBoolean is case-insensitive, so "True" sets the flag, while "false"
     * or any other text leaves the current setting as it is.
     */
    private void readCompatibility() {
        if ("disableTextLightnessAdjustment".equals(endTag)) {
            boolean flag = Boolean.parseBoolean(parser.getText());
            if (flag) {
                builder.getTextSettings().setDisableTextLightnessAdjustment(true);
            }
        }
    }

    /**
     * Builds a chapter from a heading start tag, links it to its parent by depth and stores it
     * keyed by id.
     */
    private void readHeading() {
        if ("heading".equals(endTag)) {
            IssueSettings.ChapterIndex.Chapter header = new IssueSettings.ChapterIndex.Chapter();

            // XmlPullParser gives the root element depth 1, so a heading nested inside a heading
            // always gets a depth one higher than its parent.
            header.setDepth(parser.getDepth());

            int attrCount = parser.getAttributeCount();
            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);

                if ("id".equals(attrName)) {
                    header.setId(parser.getAttributeValue(i));

                    if (headingIds == null) {
                        headingIds = new SparseArray();
                    }

                    // Remember the last id seen at each depth so children can point to their parent
                    headingIds.put(header.getDepth(), header.getId());
                    // Example: heading "a" at depth 3 records headingIds[3]="a" and finds no entry
                    // at depth 2, so its parent is "". A nested heading "b" at depth 4 then gets
                    // parent "a". A heading with no id attribute keeps whatever parent id the
                    // Chapter starts with.
                    header.setParentId(headingIds.get(header.getDepth() - 1, ""));
                } else if ("title".equals(attrName)) {
                    header.setTitle(attrValue);
                } else if ("color".equals(attrName)) {
                    header.setColor(attrValue);
                } else if ("backgroundColor".equals(attrName)) {
                    header.setBackgroundColor(attrValue);
                } else if ("page".equals(attrName)) {
                    header.setPage(attrValue);
                }
            }

            builder.getChapters().putChapter(header.getId(), header.copy());
        }
    }

    /**
     * Records each bundle start tag as an image source keyed by its src attribute.
     */
    private void readBundle() {
        if ("bundle".equals(endTag)) {
            IssueSettings.ImageSources.ImageSource source = new IssueSettings.ImageSources.ImageSource();

            int attrCount = parser.getAttributeCount();
            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);

                if ("src".equals(attrName)) {
                    source.setSrc(attrValue);
                } else if ("alias".equals(attrName)) {
                    source.setAlias(attrValue);
                }
            }

            builder.getImages().putSource(source.getSrc(), source.copy());
        }
    }

    /**
     * Runs on every start tag while startTag is tts, including any child element, and each run
     * replaces the builder's TTS settings with a fresh object built from that tag's attributes.
     */
    private void readTts() {
        IssueSettings.TtsSettings settings = new IssueSettings.TtsSettings();

        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);

            if ("enabled".equals(attrName)) {
                boolean flag = Boolean.parseBoolean(attrValue);
                settings.setEnabled(flag);
            } else if ("speed".equals(attrName)) {
                settings.setSpeed(attrValue);
            } else if ("pitch".equals(attrName)) {
                settings.setPitch(attrValue);
            } else if ("volume".equals(attrName)) {
                settings.setVolume(attrValue);
            } else if ("commaPause".equals(attrName)) {
                settings.setCommaPause(attrValue);
            } else if ("endPause".equals(attrName)) {
                settings.setEndPause(attrValue);
            } else if ("userDictionary".equals(attrName)) {
                settings.setUserDictionary(attrValue);
            } else if ("changeableSpeaker".equals(attrName)) {
                boolean flag = Boolean.parseBoolean(attrValue);
                settings.setChangeableSpeaker(flag);
            } else if ("defaultSpeaker".equals(attrName)) {
                settings.setDefaultSpeaker(attrValue);
            } else if ("ttsTextPtr".equals(attrName)) {
                settings.setTtsTextPtr(attrValue);
            }
        }

        // Attributes not present on the tag keep the values a new TtsSettings starts with.
        builder.setTtsSettings(settings.copy());
    }

    /**
     * Builds viewer settings from the customComposition tag and replaces any earlier settings in
     * the builder.
     */
    private void readCustomComposition() {
        IssueSettings.ViewerSettings settings = new IssueSettings.ViewerSettings();

        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);

            if ("enabled".equals(attrName)) {
                boolean flag = Boolean.parseBoolean(attrValue);
                settings.setEnabled(flag);
                // One enabled attribute drives both the enabled flag and the speed-change
                // permission.
                settings.setChangeableSpeed(flag);
            } else if ("changeableDirection".equals(attrName)) {
                boolean flag = Boolean.parseBoolean(attrValue);
                settings.setChangeableDirection(flag);
            } else if ("changeableRubyVisibility".equals(attrName)) {
                boolean flag = Boolean.parseBoolean(attrValue);
                settings.setChangeableRubyVisibility(flag);
            }
        }

        builder.setViewerSettings(settings.copy());
    }

    /**
     * Handles start tags under assets before the first asset: defaults and tables update the
     * shared reading settings in place, and a copy is then stored back.
     */
    private void readAssets() {
        int attrCount = parser.getAttributeCount();

        if ("defaults".equals(endTag)) {
            ContentsData.Settings defaults = builder.getReading().getSettings();

            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);

                if ("type".equals(attrName)) {
                    defaults.setType(attrValue);
                }
            }

            builder.getReading().setSettings(defaults.copy());
        } else if ("tables".equals(endTag)) {
            ContentsData.Settings defaults = builder.getReading().getSettings();

            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);

                if ("view".equals(attrName)) {
                    defaults.setViewer(attrValue);
                } else if ("form".equals(attrName)) {
                    defaults.setForm(attrValue);
                } else if ("composition".equals(attrName)) {
                    defaults.setComp(attrValue);
                } else if ("paragraphStyle".equals(attrName)) {
                    defaults.setParag(attrValue);
                } else if ("characterStyle".equals(attrName)) {
                    defaults.setCharacter(attrValue);
                } else if ("fonts".equals(attrName)) {
                    defaults.setFont(attrValue);
                }
            }

            builder.getReading().setSettings(defaults.copy());
        }
    }

    /**
     * Handles start tags while startTag is asset. Each branch creates a new working object for
     * endAsset to commit, so the asset, source, tables and range tags must nest in that order.
     */
    private void readAsset() {
        int attrCount = parser.getAttributeCount();
        if ("asset".equals(endTag)) {
            asset = new ContentsData.Section();

            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("id".equals(attrName)) {
                    asset.setId(attrValue);
                }
            }
        } else if ("tables".equals(endTag)) {
            meclTables = new MeCLTables();

            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("view".equals(attrName)) {
                    meclTables.setViewerSetting(attrValue);
                } else if ("form".equals(attrName)) {
                    meclTables.setFormSetting(attrValue);
                } else if ("composition".equals(attrName)) {
                    meclTables.setCompSetting(attrValue);
                } else if ("paragraphStyle".equals(attrName)) {
                    meclTables.setParagStyle(attrValue);
                } else if ("characterStyle".equals(attrName)) {
                    meclTables.setCharStyle(attrValue);
                } else if ("fonts".equals(attrName)) {
                    meclTables.setFont(attrValue);
                }
            }
        } else if ("source".equals(endTag)) {
            assetSource = new ContentsData.Section.Item();

            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("src".equals(attrName)) {
                    assetSource.setId(attrValue);
                } else if ("type".equals(attrName)) {
                    // The MIME type string is turned into an element code by
                    // ElementInfo.codeForMime.
                    assetSource.setType(ElementInfo.codeForMime(attrValue));
                }
            }
        } else if ("range".equals(endTag)) {
            assetRange = new ContentsData.Attribute();

            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("id".equals(attrName)) {
                    assetRange.setId(attrValue);
                } else if ("type".equals(attrName)) {
                    assetRange.setType(attrValue);
                }
            }
        }
    }

    /**
     * Runs on text events under an asset, but acts only on the first text after a range start tag,
     * because parse clears endTag after every text event.
     */
    private void readRangeText() {
        if ("range".equals(endTag)) {
            String value = parser.getText();

            // Either "start-end" or a single value
            if (value.contains("-")) {
                // Example: "10-20" gives value "10" and end "20", while "7" gives value "7" and no
                // end.
                String[] values = value.split("-");
                assetRange.setValue(values[0]);
                assetRange.setValueEnd(values[1]);
            } else {
                assetRange.setValue(parser.getText());
            }
        }
    }

    /**
     * The endTag field holds start-tag names, so the closing element's name is read here into a
     * local that shadows it.
     */
    private void endAsset() {
        String endTag = parser.getName();

        if ("asset".equals(endTag)) {
            // Commits a copy of the section keyed by its id, then clears the field so the next
            // asset starts fresh.
            builder.getReading().getSections().put(asset.getId(), asset.copy());
            asset = null;
        } else if ("tables".equals(endTag)) {
            if (assetSource != null) {
                // The tables are cloned before being attached, because the field is cleared right
                // after.
                assetSource.readTables((MeCLTables) meclTables.clone());
            }

            meclTables = null;
        } else if ("source".equals(endTag)) {
            // A source skipped by language leaves assetSource null, so nothing is added and its
            // tables and ranges were already dropped.
            if (assetSource != null) {
                asset.addItem(assetSource.copy());
                assetSource = null;
            }
        } else if ("range".equals(endTag)) {
            if (assetSource != null) {
                // A range only reaches its source if that source was accepted; the working range
                // is cleared either way.
                assetSource.addRange(assetRange.copy());
            }

            assetRange = null;
        }
    }

    /**
     * Runs for start tags while startTag is sheets and reads the spine attribute as the display
     * direction.
     */
    private void readSheets() {
        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            if ("spine".equals(attrName)) {
                builder.getDisplay().setDirection(attrValue);
            }
        }
    }

    /**
     * Opens a new sheet with the next index and reads its id, pixel size, paper size, zoom control
     * and size attributes.
     */
    private void startSheet() {
        sheet = new BookLayout.Page();
        sheet.setIndex(++sheetIndex);

        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            if ("id".equals(attrName)) {
                sheet.setId(attrValue);
            } else if ("width".equals(attrName)) {
                // Width and height are parsed only when StringUtils.isNumericLiteral accepts them;
                // otherwise they are left unset.
                if (StringUtils.isNumericLiteral(attrValue)) {
                    sheet.setWidth(Integer.valueOf(attrValue));
                }
            } else if ("height".equals(attrName)) {
                if (StringUtils.isNumericLiteral(attrValue)) {
                    sheet.setHeight(Integer.valueOf(attrValue));
                }
            } else if ("paperWidth".equals(attrName)) {
                sheet.setPaperWidth(attrValue);
            } else if ("paperHeight".equals(attrName)) {
                sheet.setPaperHeight(attrValue);
            } else if ("controlZoom".equals(attrName)) {
                sheet.setControlZoom(attrValue);
            } else if ("size".equals(attrName)) {
                sheet.setSize(attrValue);
            }
        }
    }

    /**
     * Runs on the end tag while startTag is sheet. After child sections close, startTag names the
     * child, so in practice this fires on the sheet's own end tag.
     */
    private void endSheet() {
        if (TextUtils.isEmpty(sheet.getId())) {
            // A sheet without an id is named by its one-based position; for example the third
            // sheet, at index 2, gets id "3".
            sheet.setId(String.valueOf(sheet.getIndex() + 1));
        }

        // The sheet itself is stored rather than a copy, and the field is cleared so no later
        // event writes into it.
        builder.getDisplay().putPage(sheet.getId(), sheet);
        sheet = null;
    }

    /**
     * Handles start tags under pages: the pages element sets the default page size, and each page
     * element becomes an image attached to the current sheet.
     */
    private void readPages() {
        int attrCount = parser.getAttributeCount();
        if ("pages".equals(endTag)) {
            pageSize = new BookLayout.Page.Canvas2();

            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("width".equals(attrName)) {
                    if (StringUtils.isNumericLiteral(attrValue)) {
                        pageSize.setWidth(Integer.valueOf(attrValue));
                    }
                } else if ("height".equals(attrName)) {
                    if (StringUtils.isNumericLiteral(attrValue)) {
                        pageSize.setHeight(Integer.valueOf(attrValue));
                    }
                }
            }
        } else if ("page".equals(endTag)) {
            // Each page starts with the pages element's width and height, so pages must be read
            // first; numeric attributes on the page then override them.
            page = new BookLayout.Page.Canvas2.Image(pageSize.getWidth(), pageSize.getHeight());
            // Pages are numbered from 0 across the whole manifest. For example, a second sheet's
            // first page follows the first sheet's last page and carries sheet number 1.
            page.setPageNumber(++pageIndex);
            page.setSheetNumber(sheetIndex);

            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("id".equals(attrName)) {
                    page.setId(attrValue);
                } else if ("src".equals(attrName)) {
                    page.setSrc(attrValue);
                } else if ("thumbnail".equals(attrName)) {
                    page.setThumbnail(attrValue);
                } else if ("type".equals(attrName)) {
                    page.setType(attrValue);
                } else if ("x".equals(attrName)) {
                    if (StringUtils.isNumericLiteral(attrValue)) {
                        page.setX(Integer.valueOf(attrValue));
                    }
                } else if ("y".equals(attrName)) {
                    if (StringUtils.isNumericLiteral(attrValue)) {
                        page.setY(Integer.valueOf(attrValue));
                    }
                } else if ("width".equals(attrName)) {
                    if (StringUtils.isNumericLiteral(attrValue)) {
                        page.setWidth(Integer.valueOf(attrValue));
                    }
                } else if ("height".equals(attrName)) {
                    if (StringUtils.isNumericLiteral(attrValue)) {
                        page.setHeight(Integer.valueOf(attrValue));
                    }
                }
            }
        }
    }

    /**
     * Reads the hasVideo and hasAudio text under pages into the current sheet; only a true value
     * sets a flag and nothing clears one.
     */
    private void readPageFlags() {
        if ("hasVideo".equals(endTag)) {
            boolean flag = Boolean.parseBoolean(parser.getText());
            if (flag) {
                sheet.setHasVideo(true);
            }
        } else if ("hasAudio".equals(endTag)) {
            boolean flag = Boolean.parseBoolean(parser.getText());
            if (flag) {
                sheet.setHasAudio(true);
            }
        }
    }

    /**
     * On a page end tag, stores one copy of the page in the sheet and a separate copy in the
     * display, keyed by page id.
     */
    private void endPage() {
        String endTag = parser.getName();
        if ("page".equals(endTag)) {
            sheet.addImage(page.copy());
            builder.getDisplay().putImage(page.getId(), page.copy());
            page = null;
        }
    }

    /**
     * Builds a zone from each rectangle inside a region and stores it in the sheet keyed by its
     * id.
     */
    private void readRegion() {
        int attrCount = parser.getAttributeCount();

        if ("rectangle".equals(endTag)) {
            if (rectangle == null) {
                rectangle = new BookLayout.Page.Zone();
            } else {
                // Resetting the shared zone keeps values from an earlier rectangle out of this
                // one.
                rectangle.reset();
            }

            // Only percentage values ("...%") mark the zone with index 1
            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("id".equals(attrName)) {
                    rectangle.setId(attrValue);
                } else if ("x".equals(attrName)) {
                    // A trailing "%" is stripped before parsing and marks the zone with index 1;
                    // for example, "25%" becomes 25.0 with index 1, while "25" becomes 25.0 and
                    // leaves the index alone. A value that Float.valueOf cannot parse throws,
                    // which makes parse return null.
                    if (!attrValue.endsWith("%")) {
                        rectangle.setX(Float.valueOf(attrValue));
                    } else {
                        attrValue = attrValue.substring(0, attrValue.length() - 1);
                        rectangle.setX(Float.valueOf(attrValue));
                        rectangle.setIndex(1);
                    }
                } else if ("y".equals(attrName)) {
                    if (!attrValue.endsWith("%")) {
                        rectangle.setY(Float.valueOf(attrValue));
                    } else {
                        attrValue = attrValue.substring(0, attrValue.length() - 1);
                        rectangle.setY(Float.valueOf(attrValue));
                        rectangle.setIndex(1);
                    }
                } else if ("width".equals(attrName)) {
                    if (!attrValue.endsWith("%")) {
                        rectangle.setWidth(Float.valueOf(attrValue));
                    } else {
                        attrValue = attrValue.substring(0, attrValue.length() - 1);
                        rectangle.setWidth(Float.valueOf(attrValue));
                        rectangle.setIndex(1);
                    }
                } else if ("height".equals(attrName)) {
                    if (!attrValue.endsWith("%")) {
                        rectangle.setHeight(Float.valueOf(attrValue));
                    } else {
                        attrValue = attrValue.substring(0, attrValue.length() - 1);
                        rectangle.setHeight(Float.valueOf(attrValue));
                        rectangle.setIndex(1);
                    }
                } else if ("autozoom".equals(attrName)) {
                    // Zoom is visible unless the attribute is exactly "no".
                    rectangle.setVisible(!parser.getAttributeValue(i).equals("no"));
                }
            }

            sheet.putZone(rectangle.getId(), rectangle.copy());
        }
    }

    /**
     * Builds a zone from each rectangle inside navigation and appends it to the sheet's zone list.
     */
    private void readNavigation() {
        int attrCount = parser.getAttributeCount();

        if ("rectangle".equals(endTag)) {
            // The shared zone is not reset here, so any attribute that is missing or not numeric
            // keeps the value left by the previous rectangle, whether from a region or from
            // navigation.
            if (rectangle == null) {
                rectangle = new BookLayout.Page.Zone();
            }

            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("id".equals(attrName)) {
                    rectangle.setId(attrValue);
                } else if ("x".equals(attrName)) {
                    // Values are checked with isNumericLiteral before parsing, so a percentage or
                    // other non-numeric value is skipped instead of failing the parse.
                    if (StringUtils.isNumericLiteral(attrValue)) {
                        rectangle.setX(Float.valueOf(attrValue));
                    }
                } else if ("y".equals(attrName)) {
                    if (StringUtils.isNumericLiteral(attrValue)) {
                        rectangle.setY(Float.valueOf(attrValue));
                    }
                } else if ("width".equals(attrName)) {
                    if (StringUtils.isNumericLiteral(attrValue)) {
                        rectangle.setWidth(Float.valueOf(attrValue));
                    }
                } else if ("height".equals(attrName)) {
                    if (StringUtils.isNumericLiteral(attrValue)) {
                        rectangle.setHeight(Float.valueOf(attrValue));
                    }
                }
            }

            // Appended as a copy rather than keyed by id, so rectangles with the same id are all
            // kept.
            sheet.addZone(rectangle.copy());
        }
    }

    /**
     * Turns a, object, link and zoom elements into media, asset, page-link and jump entries
     * appended to the current sheet.
     */
    private void readOverlay() {
        int attrCount = parser.getAttributeCount();

        if ("a".equals(endTag)) {
            // The overlay object is reused without a reset, so an attribute missing from this
            // element keeps the previous element's value.
            if (overlay == null) {
                overlay = new BookLayout.Page.Media();
            }

            ArrayList container;
            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("asset".equals(attrName)) {
                    overlay.setAsset(attrValue);
                } else if ("range".equals(attrName)) {
                    overlay.setRange(attrValue);
                } else if ("page".equals(attrName)) {
                    overlay.setPage(attrValue);
                } else if ("region".equals(attrName)) {
                    overlay.setRegion(attrValue);
                } else if ("destination".equals(attrName)) {
                    overlay.setDestination(attrValue);
                } else if ("target".equals(attrName)) {
                    overlay.setTarget(attrValue);
                }
            }

            container = sheet.getMedia();
            container.add(overlay.copy());
        } else if ("object".equals(endTag)) {
            if (objectOverlay == null) {
                objectOverlay = new BookLayout.Page.Asset();
            }

            ArrayList container;
            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("asset".equals(attrName)) {
                    objectOverlay.setAsset(attrValue);
                } else if ("region".equals(attrName)) {
                    objectOverlay.setRegion(attrValue);
                }
            }

            container = sheet.getAssets();
            container.add(objectOverlay.copy());
        } else if ("link".equals(endTag)) {
            if (linkOverlay == null) {
                linkOverlay = new BookLayout.Page.PageLink();
            }

            ArrayList container;
            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("page".equals(attrName)) {
                    linkOverlay.setPage(attrValue);
                } else if ("region".equals(attrName)) {
                    linkOverlay.setRegion(attrValue);
                }
            }

            container = sheet.getPageLinks();
            container.add(linkOverlay.copy());
        } else if ("zoom".equals(endTag)) {
            if (zoomOverlay == null) {
                zoomOverlay = new BookLayout.Page.Jump();
            }

            ArrayList container;
            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if ("region".equals(attrName)) {
                    zoomOverlay.setRegion(attrValue);
                } else if ("destination".equals(attrName)) {
                    zoomOverlay.setDestination(attrValue);
                }
            }

            container = sheet.getJumps();
            container.add(zoomOverlay.copy());
        }
    }

    /**
     * Parses the stream and returns a copy of the built settings, or null when an exception is
     * thrown. lang selects language-specific content; an empty or null lang turns off language
     * filtering.
     */
    public IssueSettings parse(String lang, InputStream stream) {
        builder = new IssueSettings();

        try {
            parser = Xml.newPullParser();
            // The stream is always decoded as UTF-8, whatever the XML declaration says.
            parser.setInput(stream, "UTF-8");

            int event = parser.getEventType();
            // Kept across events: the last lang seen on a lang-aware start tag
            String langValue = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                // For text events getName returns null, which isKnownElement rejects, so startTag
                // keeps its value.
                String tag = parser.getName();
                if (isKnownElement(tag)) {
                    // Updated on end tags too: after a region closes, startTag stays region until
                    // the next known element opens or closes.
                    startTag = tag;
                }

                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Set before any handler runs, so each read method can test the current
                        // element's name through endTag.
                        endTag = parser.getName();

                        if (hasLangAttribute(endTag)) {
                            langValue = null;
                            int attrCount = parser.getAttributeCount();
                            for (int i = 0; i < attrCount; i++) {
                                String attrName = parser.getAttributeName(i);

                                if ("lang".equals(attrName)) {
                                    langValue = parser.getAttributeValue(i);
                                    break;
                                }
                            }
                        }

                        if ("morissue".equals(startTag)) {
                            readRootAttributes();
                        } else if ("vars".equals(startTag)) {
                            readVar();
                        } else if ("toc".equals(startTag)) {
                            // Strict filter: with a lang requested, toc content is read only when
                            // langValue equals it, so a toc with no lang attribute is skipped.
                            if (!TextUtils.isEmpty(lang)) {
                                if (!lang.equals(langValue)) {
                                    // This break leaves only the switch; the loop still advances
                                    // with parser.next.
                                    break;
                                }
                            }

                            readHeading();
                        } else if ("bundleDefinitions".equals(startTag)) {
                            // Lenient filter: content is skipped only when both sides name a
                            // language and they differ, so untagged bundles apply to every
                            // request.
                            if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(langValue)) {
                                if (!lang.equals(langValue)) {
                                    break;
                                }
                            }

                            readBundle();
                        } else if ("tts".equals(startTag)) {
                            if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(langValue)) {
                                if (!lang.equals(langValue)) {
                                    break;
                                }
                            }

                            readTts();
                        } else if ("customComposition".equals(startTag)) {
                            if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(langValue)) {
                                if (!lang.equals(langValue)) {
                                    break;
                                }
                            }

                            readCustomComposition();
                        } else if ("assets".equals(startTag)) {
                            // Same strict rule as toc, so reading defaults need a matching lang
                            // attribute when a lang is requested.
                            if (!TextUtils.isEmpty(lang)) {
                                if (!lang.equals(langValue)) {
                                    break;
                                }
                            }

                            readAssets();
                        } else if ("asset".equals(startTag)) {
                            // The asset tag itself is always read so a section exists for
                            // endAsset. Sources and their children are read only when no lang is
                            // requested or the source's lang matches.
                            if ("asset".equals(endTag) || TextUtils.isEmpty(lang) ||
                                    lang.equals(langValue)) {
                                readAsset();
                            }
                        } else if ("sheets".equals(startTag)) {
                            readSheets();
                        } else if ("sheet".equals(startTag)) {
                            startSheet();
                        } else if ("pages".equals(startTag)) {
                            readPages();
                        } else if ("region".equals(startTag)) {
                            readRegion();
                        } else if ("navigation".equals(startTag)) {
                            readNavigation();
                        } else if ("overlay".equals(startTag)) {
                            readOverlay();
                        }
                        break;
                    // End tags commit what the start tags built; other sections need no end
                    // handling.
                    case XmlPullParser.END_TAG:
                        if ("asset".equals(startTag)) {
                            endAsset();
                        } else if ("sheet".equals(startTag)) {
                            endSheet();
                        } else if ("pages".equals(startTag)) {
                            endPage();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if ("compatibility".equals(startTag)) {
                            readCompatibility();
                        } else if ("asset".equals(startTag)) {
                            // Range text is filtered by the same lang rule as the source it
                            // belongs to, since range inherits langValue from that source.
                            if (TextUtils.isEmpty(lang) || lang.equals(langValue)) {
                                readRangeText();
                            }
                        } else if ("pages".equals(startTag)) {
                            readPageFlags();
                        }
                        // Clearing endTag after any text, whitespace included, limits text
                        // handlers to the first text event after a start tag.
                        endTag = "";
                        break;
                }

                event = parser.next();
            }

            // The copy is taken before the finally block clears builder.
            return builder.copy();
        } catch (Exception e) {
            // Any parse or conversion error, such as a bad float in a region, discards all partial
            // results.
            return null;
        } finally {
            // Clears the working state so the instance can run parse again; headingIds is not
            // among the cleared fields.
            builder = null;
            meclTables = null;

            asset = null;
            assetSource = null;
            assetRange = null;

            sheet = null;
            pageSize = null;
            page = null;
            rectangle = null;
            overlay = null;
            objectOverlay = null;
            linkOverlay = null;
            zoomOverlay = null;

            endTag = null;
            startTag = null;
            parser = null;
            // Restores the -1 starting values so the next parse numbers sheets and pages from 0
            // again.
            sheetIndex = -1;
            pageIndex = -1;
        }
    }
}
