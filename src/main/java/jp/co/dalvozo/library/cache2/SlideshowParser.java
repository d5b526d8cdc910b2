/*
 * Parses a slideshow XML stream into a SpineInfo holding an ordered list of images. Dispatch uses
 * the current tag name directly, without the inherited startTag and endTag fields. The slideshow
 * start tag sets the shared size and spine value, and each img start tag builds an image that
 * starts from that size. On the img end tag a copy of the image is added, and the working objects
 * are cleared after each parse.
 */
package jp.co.dalvozo.library.cache2;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.common.view.XmlTagParser;
import jp.co.dalvozo.library.document.BaseModel;
import jp.co.dalvozo.library.document.SpineInfo;
import jp.co.dalvozo.library.document.SpineInfo.SpineImage;

final class SlideshowParser extends XmlTagParser {
    @SuppressWarnings("unused")
    private static final String TAG = "h";

    private SpineInfo slideshow = null;
    private SpineImage slideImage = null;

    SlideshowParser() {
    }

    private void readSlideshowAttributes() {
        ((BaseModel) slideshow).setName(parser.getNamespace());

        int numAttributes = parser.getAttributeCount();
        for (int i = 0; i < numAttributes; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("version".equals(name)) {
                ((BaseModel) slideshow).setVersion(value);
            } else if ("type".equals(name)) {
                ((BaseModel) slideshow).setLabel(value);
            } else if ("spine".equals(name)) {
                // Spine is stored as the raw attribute string.
                slideshow.setSpine(value);
            } else if ("width".equals(name)) {
                if (StringUtils.isNumericLiteral(value)) {
                    // Width and height must be integer text; a value that passes isNumericLiteral
                    // but is decimal throws and the parse returns null.
                    slideshow.setWidth(Integer.valueOf(value).intValue());
                }
            } else if ("height".equals(name)) {
                if (StringUtils.isNumericLiteral(value)) {
                    slideshow.setHeight(Integer.valueOf(value).intValue());
                }
            }
        }
    }

    private void readImageAttributes() {
        // Each image starts with the slideshow's size, so an img with no width or height inherits
        // it; this needs the slideshow attributes read first, e.g. slideshow 768x1024 and img
        // width="600" gives 600x1024.
        slideImage = new SpineImage(slideshow.getWidth(), slideshow.getHeight());

        int numAttributes = parser.getAttributeCount();
        for (int i = 0; i < numAttributes; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("id".equals(name)) {
                slideImage.setId(value);
            } else if ("width".equals(name)) {
                if (StringUtils.isNumericLiteral(value)) {
                    slideImage.setWidth(Integer.valueOf(value).intValue());
                }
            } else if ("height".equals(name)) {
                if (StringUtils.isNumericLiteral(value)) {
                    slideImage.setHeight(Integer.valueOf(value).intValue());
                }
            } else if ("src".equals(name)) {
                slideImage.setSrc(value);
            } else if ("type".equals(name)) {
                slideImage.setType(value);
            } else if ("caption".equals(name)) {
                slideImage.setCaption(value);
            }
        }
    }

    private void endImage() {
        // The null check skips an img end tag with no matching start, so no image is added twice.
        if (null != slideImage) {
            slideshow.addImage(slideImage.copy());
            slideImage = null;
        }
    }

    public SpineInfo parseSlideshow(InputStream is) {
        slideshow = new SpineInfo();
        try {
            parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        if ("slideshow".equals(tag)) {
                            readSlideshowAttributes();
                        } else if ("img".equals(tag)) {
                            readImageAttributes();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        break;

                    case XmlPullParser.END_TAG:
                        if ("img".equals(tag)) {
                            endImage();
                        }
                        break;
                }

                eventType = parser.next();
            }

            // Images are added in document order; a copy is returned, or null if any exception was
            // thrown.
            return slideshow.copy();
        } catch (Exception e) {
            return null;
        } finally {
            slideshow = null;
            slideImage = null;
        }
    }
}
