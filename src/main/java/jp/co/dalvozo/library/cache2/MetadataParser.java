/*
 * Builds an IssueMetadata from a metadata XML stream with a pull parser, one event at a time.
 * startTag holds the most recent recognized metadata element and endTag holds the tag just opened,
 * cleared after the first non-empty-tag text event, so only the first text after a start tag is
 * stored. Each read method checks endTag to decide which field of the current element gets the
 * text, e.g. ruby or name under author. Once a languages element has been read, title, keyword and
 * description text is stored per language, keyed by the lang attribute. All working fields are
 * cleared when parseMetadata finishes or fails.
 */
package jp.co.dalvozo.library.cache2;

import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.common.view.XmlTagParser;
import jp.co.dalvozo.library.document.BaseModel;
import jp.co.dalvozo.library.document.IssueMetadata;

final class MetadataParser extends XmlTagParser {
    @SuppressWarnings("unused")
    private static final String TAG = "f";

    private IssueMetadata mMetadata = null;
    /**
     * Set by readDescriptionType on a description start tag and reset to null once that
     * description's text is stored, so one type attribute applies to one text.
     */
    private String mDescriptionType = null;

    MetadataParser() {
    }

    private void readRootAttributes() {
        // The name comes from the element's namespace URI, not from an attribute.
        mMetadata.setName(parser.getNamespace());

        int numAttributes = parser.getAttributeCount();
        for (int i = 0; i < numAttributes; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("version".equals(name)) {
                ((BaseModel) mMetadata).setVersion(value);
            } else if ("type".equals(name)) {
                mMetadata.setLabel(value);
            }
        }
    }

    private boolean isMetadataTag(String tag) {
        // Only these names update startTag; child tags such as ruby and name leave it pointing at
        // their parent element.
        return "metadata".equals(tag) || "primaryLanguage".equals(tag) || "languages".equals(tag) ||
                "cover".equals(tag) || "title".equals(tag) || "title2".equals(tag) ||
                "volume".equals(tag) || "number".equals(tag) || "author".equals(tag) ||
                "publisher".equals(tag) || "keyword".equals(tag) || "publicationName".equals(tag) ||
                "genre1".equals(tag) || "genre2".equals(tag) || "rating".equals(tag) ||
                "coverDate".equals(tag) || "description".equals(tag) || "uid".equals(tag) ||
                "trialPageId".equals(tag) || "mccomicNewsstand".equals(tag);
    }

    /**
     * On cover, src sets the cover path and type its mime type.
     */
    private void readCoverAttributes() {
        int numAttributes = parser.getAttributeCount();
        for (int i = 0; i < numAttributes; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("src".equals(name)) {
                mMetadata.getCover().setSrc(value);
            } else if ("type".equals(name)) {
                mMetadata.getCover().setType(value);
            }
        }
    }

    /**
     * Only these four elements take a lang attribute and are stored per language once localized
     * mode is on.
     */
    private boolean isLocalizedTag(String tag) {
        return "title".equals(tag) || "keyword".equals(tag) ||
                "publicationName".equals(tag) || "description".equals(tag);
    }

    private void readPrimaryLanguage() {
        if ("primaryLanguage".equals(endTag)) {
            mMetadata.setPrimaryLanguage(parser.getText());
        }
    }

    private void readLocalizedTitle(String lang) {
        if ("ruby".equals(endTag)) {
            // A null lang becomes the empty-string key, so untagged entries still get stored under
            // one key.
            mMetadata.putTitleRuby(StringUtils.nullToEmpty(lang), parser.getText());
        } else if ("name".equals(endTag)) {
            mMetadata.putTitleName(StringUtils.nullToEmpty(lang), parser.getText());
        }
    }

    private void readLanguages() {
        if ("languages".equals(endTag)) {
            mMetadata.setLanguages(parser.getText());
        }
    }

    private void readKeyword(String lang) {
        if ("keyword".equals(endTag)) {
            // In localized mode keyword text goes to the per-language extra values instead of
            // setKeyword.
            mMetadata.putExtraValue(StringUtils.nullToEmpty(lang), parser.getText());
        }
    }

    private void readTitleName() {
        if ("ruby".equals(endTag)) {
            mMetadata.getTitle().setRuby(parser.getText());
        } else if ("name".equals(endTag)) {
            mMetadata.getTitle().setName(parser.getText());
        }
    }

    private void readDescription(String lang) {
        if ("notice".equals(mDescriptionType)) {
            mMetadata.putDescriptionNotice(StringUtils.nullToEmpty(lang), parser.getText());
        } else if ("details".equals(mDescriptionType)) {
            mMetadata.putDescriptionDetails(StringUtils.nullToEmpty(lang), parser.getText());
        }
        mDescriptionType = null;
    }

    private void readTitle2() {
        if ("ruby".equals(endTag)) {
            mMetadata.getTitle2().setRuby(parser.getText());
        } else if ("name".equals(endTag)) {
            mMetadata.getTitle2().setName(parser.getText());
        }
    }

    private void readVolume() {
        if ("volume".equals(endTag)) {
            mMetadata.setVolume(parser.getText());
        }
    }

    private void readNumber() {
        if ("number".equals(endTag)) {
            mMetadata.setNumber(parser.getText());
        }
    }

    private void readAuthor() {
        if ("ruby".equals(endTag)) {
            mMetadata.getAuthor().setRuby(parser.getText());
        } else if ("name".equals(endTag)) {
            mMetadata.getAuthor().setName(parser.getText());
        }
    }

    private void readPublisher() {
        if ("ruby".equals(endTag)) {
            mMetadata.getPublisher().setRuby(parser.getText());
        } else if ("name".equals(endTag)) {
            mMetadata.getPublisher().setName(parser.getText());
        }
    }

    private void readKeywordText() {
        if ("keyword".equals(endTag)) {
            mMetadata.setKeyword(parser.getText());
        }
    }

    private void readPublicationName() {
        if ("publicationName".equals(endTag)) {
            mMetadata.setPublicationName(parser.getText());
        }
    }

    private void readGenre1() {
        if ("genre1".equals(endTag)) {
            mMetadata.setGenre1(parser.getText());
        }
    }

    private void readGenre2() {
        if ("genre2".equals(endTag)) {
            mMetadata.setGenre2(parser.getText());
        }
    }

    private void readRating() {
        if ("rating".equals(endTag)) {
            mMetadata.setRating(parser.getText());
        }
    }

    private void readCoverDate() {
        if ("coverDate".equals(endTag)) {
            mMetadata.setCoverDate(parser.getText());
        }
    }

    /**
     * When the type attribute is missing or empty, "notice" is used, so an untyped description is
     * stored as the notice.
     */
    private void readDescriptionType() {
        int numAttributes = parser.getAttributeCount();
        for (int i = 0; i < numAttributes; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("type".equals(name)) {
                mDescriptionType = value;
            }
        }
        // Values other than notice and details are kept here, but the description readers then
        // store nothing for them.
        if (TextUtils.isEmpty(mDescriptionType)) {
            mDescriptionType = "notice";
        }
    }

    /**
     * Text is stored only for notice or details; the type is then cleared either way.
     */
    private void readDescriptionText() {
        if ("notice".equals(mDescriptionType)) {
            mMetadata.getDescription().setNotice(parser.getText());
        } else if ("details".equals(mDescriptionType)) {
            mMetadata.getDescription().setDetails(parser.getText());
        }
        mDescriptionType = null;
    }

    private void readUid() {
        if ("uid".equals(endTag)) {
            mMetadata.setUserId(parser.getText());
        }
    }

    private void readTrialPageId() {
        if ("trialPageId".equals(endTag)) {
            mMetadata.setTrialPageId(parser.getText());
        }
    }

    private void readMccomicNewsstand() {
        if ("mccomicNewsstand".equals(endTag)) {
            // parseBoolean gives true only for "true" in any letter case; any other text,
            // including surrounding whitespace, gives false.
            mMetadata.setMccomicNewsstand(Boolean.parseBoolean(parser.getText()));
        }
    }

    public IssueMetadata parseMetadata(InputStream is) {
        mMetadata = new IssueMetadata();
        try {
            parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            String lang = null;
            // Once set, localized stays true for the rest of the document, so it only affects
            // elements that come after languages.
            boolean localized = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, so those never change startTag; end tags of
                // recognized elements do set it again.
                String tag = parser.getName();
                if (isMetadataTag(tag)) {
                    startTag = tag;
                }

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        // endTag takes every opened tag, recognized or not, so child tags like
                        // ruby or name become the key the read methods test.
                        endTag = tag;
                        if (localized && isLocalizedTag(endTag)) {
                            int numAttributes = parser.getAttributeCount();
                            for (int i = 0; i < numAttributes; i++) {
                                String name = parser.getAttributeName(i);
                                String value = parser.getAttributeValue(i);
                                // Only the first lang attribute is used; the loop stops there.
                                if ("lang".equals(name)) {
                                    lang = value;
                                    break;
                                }
                            }
                        }

                        // Attribute readers depend on startTag, so they run for the recognized
                        // element itself and also for unrecognized child start tags beneath it.
                        if ("metadata".equals(startTag)) {
                            readRootAttributes();
                        } else if ("cover".equals(startTag)) {
                            readCoverAttributes();
                        } else if ("description".equals(startTag)) {
                            readDescriptionType();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Only the first text event after a start tag is handled; whitespace
                        // between tags is handled as well and usually matches no field, e.g. the
                        // newline after a title start tag sees endTag "title" and readTitleName
                        // stores nothing.
                        if (!TextUtils.isEmpty(endTag)) {
                            if ("primaryLanguage".equals(startTag)) {
                                readPrimaryLanguage();
                            } else if ("languages".equals(startTag)) {
                                readLanguages();
                                localized = true;
                            } else if ("title".equals(startTag)) {
                                if (localized) {
                                    readLocalizedTitle(lang);
                                } else {
                                    readTitleName();
                                }
                            } else if ("title2".equals(startTag)) {
                                readTitle2();
                            } else if ("volume".equals(startTag)) {
                                readVolume();
                            } else if ("number".equals(startTag)) {
                                readNumber();
                            } else if ("author".equals(startTag)) {
                                readAuthor();
                            } else if ("publisher".equals(startTag)) {
                                readPublisher();
                            } else if ("keyword".equals(startTag)) {
                                if (localized) {
                                    readKeyword(lang);
                                } else {
                                    readKeywordText();
                                }
                            } else if ("publicationName".equals(startTag)) {
                                readPublicationName();
                            } else if ("genre1".equals(startTag)) {
                                readGenre1();
                            } else if ("genre2".equals(startTag)) {
                                readGenre2();
                            } else if ("rating".equals(startTag)) {
                                readRating();
                            } else if ("coverDate".equals(startTag)) {
                                readCoverDate();
                            } else if ("description".equals(startTag)) {
                                if (localized) {
                                    readDescription(lang);
                                } else {
                                    readDescriptionText();
                                }
                            } else if ("uid".equals(startTag)) {
                                readUid();
                            } else if ("trialPageId".equals(startTag)) {
                                readTrialPageId();
                            } else if ("mccomicNewsstand".equals(startTag)) {
                                readMccomicNewsstand();
                            }
                            // Clearing here stops later text, such as whitespace after a closing
                            // tag, from being stored again.
                            endTag = null;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (localized && isLocalizedTag(tag)) {
                            // The language ends with its element, so a following element without
                            // lang gets the empty-string key.
                            lang = null;
                        }
                        break;
                }

                eventType = parser.next();
            }

            // On success a copy of the working model is returned; the working reference is dropped
            // in finally.
            return mMetadata.copy();
        } catch (Exception e) {
            // Any parse or I/O exception gives null rather than a partly filled model.
            return null;
        } finally {
            mMetadata = null;
            mDescriptionType = null;
            endTag = null;
            startTag = null;
        }
    }
}
