/*
 * Builds a BannerConfig from banner XML with a pull parser. The loop records the most recent
 * section element name among RecommendPage, BannerImage, Ad and Banner. On each start tag it calls
 * that section's reader, which copies the attributes into a new BannerItem, BannerImage, AdConfig
 * or AdItem. A RecommendPage end tag adds the current item to the config, and an Ad end tag stores
 * the current ad. An instance can parse only once, because parseConfig clears parser and config
 * when it finishes.
 */
package jp.co.dalvozo.newsstand.feature.banner.model;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import jp.co.dalvozo.newsstand.base.BaseXmlParser;
import jp.co.dalvozo.newsstand.feature.banner.model.BannerConfig.AdConfig;
import jp.co.dalvozo.newsstand.feature.banner.model.BannerConfig.BannerItem;

/**
 * Xmlを解析して、BannerConfigのモデルインスタンスを作成する。
 */
class BannerXmlParser extends BaseXmlParser {
    private static final String TAG = "c";
    /**
     * The banner being built: created by readItem, given images by readImage, and handed to the
     * config by finishItem.
     */
    private BannerItem currentItem = null;
    private AdConfig currentAd = null;
    private BannerConfig config;

    BannerXmlParser() {
        parser = Xml.newPullParser();
        config = new BannerConfig();
    }

	/*
     * 読み込み関数群
	 */

    private void readItem() {
        currentItem = new BannerItem();
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attributeName = parser.getAttributeName(i);
            if ("id".equals(attributeName)) {
                try {
                    // A non-numeric id is skipped, leaving the default -1.
                    currentItem.setId(Integer.valueOf(parser.getAttributeValue(i)));
                } catch (NumberFormatException e) {
                }
            } else if ("type".equals(attributeName)) {
                currentItem.setType(parser.getAttributeValue(i));
            } else if ("overrideurl".equals(attributeName)) {
                currentItem.setOverrideUrl(parser.getAttributeValue(i));
            } else if ("href".equals(attributeName)) {
                currentItem.setHref(parser.getAttributeValue(i));
            } else if ("start".equals(attributeName)) {
                currentItem.setStartDate(parser.getAttributeValue(i));
            } else if ("end".equals(attributeName)) {
                currentItem.setEndDate(parser.getAttributeValue(i));
            } else if ("duration".equals(attributeName)) {
                try {
                    // A non-numeric duration is skipped, leaving 0.
                    currentItem.setDuration(Integer.valueOf(parser.getAttributeValue(i)));
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    private void readImage() {
        BannerItem.BannerImage current = new BannerItem.BannerImage();
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attributeName = parser.getAttributeName(i);
            if ("src".equals(attributeName)) {
                current.setSrc(parser.getAttributeValue(i));
            } else if ("width".equals(attributeName)) {
                // These conversions are not guarded, so a non-numeric width or height reaches
                // parseConfig's catch and the whole parse yields an empty config.
                current.setWidth(Integer.valueOf(parser.getAttributeValue(i)));
            } else if ("height".equals(attributeName)) {
                current.setHeight(Integer.valueOf(parser.getAttributeValue(i)));
            }
        }
        // An image read with no current item throws NullPointerException here, which also ends the
        // parse with an empty config.
        currentItem.addImage(current);
    }

    private void finishItem() {
        // The item is added even if it has no images; getImageSrc then returns null for it.
        config.addBanner(currentItem);
        currentItem = null;
    }

    private void readAd() {
        currentAd = new AdConfig();
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attributeName = parser.getAttributeName(i);
            if ("type".equals(attributeName)) {
                currentAd.setProvider(parser.getAttributeValue(i));
            }
        }
    }

    private void readAdItem() {
        AdConfig.AdItem current = new AdConfig.AdItem();
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attributeName = parser.getAttributeName(i);
            if ("id".equals(attributeName)) {
                current.setId(parser.getAttributeValue(i));
            } else if ("adFrameSize".equals(attributeName)) {
                current.setFrameSize(parser.getAttributeValue(i));
            }
        }
        // Ad items are attached to the AdConfig opened by readAd, which must come first.
        currentAd.addItem(current);
    }

    private void finishAd() {
        // A later Ad element replaces the earlier one, so only the last Ad is kept.
        config.setAd(currentAd);
        currentAd = null;
    }

    public BannerConfig parseConfig(InputStream stream) {
        String tag = null;
        try {
            parser.setInput(stream, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The name is null for text events. name changes on both start and end
                // tags of the four names below. Every later start tag is handled by the reader for
                // the last such name.
                tag = parser.getName();

                if ("RecommendPage".equals(tag)
                        || "BannerImage".equals(tag)
                        || "Ad".equals(tag)
                        || "Banner".equals(tag)) {
                    name = tag;
                }

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // text becomes the tag name on each start tag and an empty string on text
                        // events; this method does not read it.
                        text = tag;
                        if ("RecommendPage".equals(name)) {
                            // Every start tag while name is "RecommendPage" begins a
                            // fresh item, replacing any unfinished one.
                            readItem();
                        } else if ("BannerImage".equals(name)) {
                            readImage();
                        } else if ("Ad".equals(name)) {
                            readAd();
                        } else if ("Banner".equals(name)) {
                            readAdItem();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // End tags are matched on the element just closed, not on the remembered
                        // section name.
                        if ("RecommendPage".equals(tag)) {
                            finishItem();
                        } else if ("Ad".equals(tag)) {
                            finishAd();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = "";
                        break;
                }

                eventType = parser.next();
            }

            // A copy is returned because the finally block clears this.config; nothing in the
            // parser refers to it afterwards.
            return this.config.copy();
        } catch (Exception e) {
            // Any failure, including parser errors and the unguarded conversions and null item
            // above, gives an empty config rather than an exception.
            return new BannerConfig();
        } finally {
            // Once parser and config are null, a second parseConfig call on this instance fails
            // and returns an empty config, so each parse needs a new parser.
            parser = null;
            this.config = null;
            name = null;
        }
    }
}
