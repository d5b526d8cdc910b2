/*
 * Parses a slices XML stream into a TileLayout made of layers, each holding image entries. The
 * slices start tag fills the sheet's size and tile size, a layer start tag creates a working
 * Layer, and an img start tag creates a working LayerImage. The matching end tags then copy the
 * image into the current layer and the layer into the sheet, so img elements must sit inside a
 * layer. Working objects and inherited tag fields are cleared after each parse.
 */
package jp.co.dalvozo.library.cache2;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.common.view.XmlTagParser;
import jp.co.dalvozo.library.document.BaseModel;
import jp.co.dalvozo.library.document.TileLayout;
import jp.co.dalvozo.library.document.TileLayout.Layer;
import jp.co.dalvozo.library.document.TileLayout.Layer.LayerImage;

final class SliceParser extends XmlTagParser {
    @SuppressWarnings("unused")
    private static final String TAG = "g";

    private TileLayout sheet = null;
    private Layer layer = null;
    private LayerImage slice = null;

    SliceParser() {
    }

    /**
     * Sheet name comes from the element namespace URI; version and type go to the BaseModel
     * fields.
     */
    private void readSheetAttributes() {
        ((BaseModel) sheet).setName(parser.getNamespace());

        int numAttributes = parser.getAttributeCount();

        for (int i = 0; i < numAttributes; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("version".equals(name)) {
                ((BaseModel) sheet).setVersion(value);
            } else if ("type".equals(name)) {
                ((BaseModel) sheet).setLabel(value);
            } else if ("width".equals(name)) {
                if (StringUtils.isNumericLiteral(value)) {
                    // Sizes may be written as decimals and are truncated toward zero, e.g.
                    // "1024.7" becomes 1024; values that fail isNumericLiteral leave the field
                    // unchanged.
                    sheet.setWidth((int) Float.valueOf(value).floatValue());
                }
            } else if ("height".equals(name)) {
                if (StringUtils.isNumericLiteral(value)) {
                    sheet.setHeight((int) Float.valueOf(value).floatValue());
                }
            } else if ("tileWidth".equals(name)) {
                if (StringUtils.isNumericLiteral(value)) {
                    sheet.setTileWidth((int) Float.valueOf(value).floatValue());
                }
            } else if ("tileHeight".equals(name)) {
                if (StringUtils.isNumericLiteral(value)) {
                    sheet.setTileHeight((int) Float.valueOf(value).floatValue());
                }
            }
        }
    }

    private void readLayerAttributes() {
        // Each layer start tag replaces the working layer, so layers are not expected to nest.
        layer = new Layer();

        int numAttributes = parser.getAttributeCount();
        for (int i = 0; i < numAttributes; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("level".equals(name)) {
                if (StringUtils.isNumericLiteral(value)) {
                    // Level is parsed as an integer, so a value that passes isNumericLiteral but
                    // is not an integer throws and the whole parse returns null.
                    layer.setLevel(Integer.valueOf(value).intValue());
                }
            } else if ("type".equals(name)) {
                layer.setType(value);
            }
        }
    }

    private void endLayer() {
        // A copy is added, and the working layer is dropped so the next layer starts fresh.
        sheet.addLayer(layer.copy());
        layer = null;
    }

    private void readSliceAttributes() {
        slice = new LayerImage();

        int numAttributes = parser.getAttributeCount();
        for (int i = 0; i < numAttributes; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("src".equals(name)) {
                slice.setSrc(value);
            }
        }
    }

    private void endSlice() {
        // Uses the current layer, so an img end tag with no open layer throws and makes the parse
        // return null.
        layer.addImage(slice.copy());
        slice = null;
    }

    public TileLayout parseSlices(InputStream is) {
        sheet = new TileLayout();
        try {
            parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                // startTag is also set on end events, so on a layer or img end tag it names the
                // element just closing.
                if ("slices".equals(tag) || "layer".equals(tag) || "img".equals(tag)) {
                    startTag = tag;
                }

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        endTag = tag;
                        if ("slices".equals(startTag)) {
                            readSheetAttributes();
                        } else if ("layer".equals(startTag)) {
                            readLayerAttributes();
                        } else if ("img".equals(startTag)) {
                            readSliceAttributes();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // endTag is set on start tags and cleared on text, but no other part of
                        // this parse reads it.
                        endTag = null;
                        break;

                    case XmlPullParser.END_TAG:
                        if ("layer".equals(startTag)) {
                            endLayer();
                        } else if ("img".equals(startTag)) {
                            endSlice();
                        }
                        break;
                }

                eventType = parser.next();
            }

            // On success a copy of the built sheet is returned; any exception returns null.
            return sheet.copy();
        } catch (Exception e) {
            return null;
        } finally {
            sheet = null;
            layer = null;
            slice = null;
            endTag = null;
            startTag = null;
        }
    }
}
