/*
 * Holds a magazine catalog's settings as in-memory objects: display mode, magazine details, a
 * shelf of slots, groups nested by type and then by id, categories, products, translations, ad
 * tags, app credentials and a link. Values arrive through setters and put methods. Each keyed
 * collection is a LinkedHashMap, so iteration follows insertion order, and putting an existing key
 * again keeps its first position. Entry joins the Issue model to the catalog flags that shelf
 * slots and groups share. Every copy or clone here is a field-by-field Object.clone copy that
 * shares nested objects and maps with its source.
 */
package jp.co.dalvozo.newsstand.main.config;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Locale;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppTypes;
import jp.co.dalvozo.newsstand.base.AesDecryptor;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.util.DeviceUtils;
import jp.co.dalvozo.newsstand.util.IsoDateUtils;
import jp.co.dalvozo.newsstand.util.StringUtils;

public class Catalog implements Cloneable {

    /**
     * Starts as "single" after reset; isVisible treats only the exact value "none" as hidden.
     */
    private String mode;
    private AdSettings ads;
    private AppCredentials credentials;
    private Link link;
    private Magazine magazine;
    private Shelf shelf;
    /**
     * Keyed by group type; each Groups value holds its own map of Group entries keyed by id.
     */
    private LinkedHashMap<String, Groups> groups;
    private Categories categories;
    private ProductList products;
    private Translations translations;
    private String encodedId;
    private String encodedName;

    public Catalog() {
        // Because reset fills every object field, a new Catalog returns no null from its object
        // getters until a setter stores null.
        reset();
    }

    /**
     * Replaces each collection and settings object with a fresh empty instance and sets mode back
     * to "single". encodedId and encodedName are not touched, so getId and getName keep returning
     * their earlier values after a reset.
     */
    public void reset() {
        mode = "single";
        magazine = new Magazine();
        shelf = new Shelf();
        groups = new LinkedHashMap<>();
        categories = new Categories();
        products = new ProductList();
        translations = new Translations();
        ads = new AdSettings();
        credentials = new AppCredentials();
        link = new Link();
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    void setAds(AdSettings ads) {
        this.ads = ads;
    }

    void setLink(Link link) {
        this.link = link;
    }

    public void setShelf(Shelf shelf) {
        this.shelf = shelf;
    }

    void setCredentials(AppCredentials credentials) {
        this.credentials = credentials;
    }

    public void setMagazine(Magazine magazine) {
        this.magazine = magazine;
    }

    /**
     * Returns null when no Groups was stored under that type.
     */
    public Groups getGroup(String type) {
        return groups.get(type);
    }

    /**
     * Calls equals on mode, so mode must not be null; "single" or any value other than "none"
     * counts as visible.
     */
    public boolean isVisible() {
        return !mode.equals("none");
    }

    public Magazine getMagazine() {
        return magazine;
    }

    void setEncodedId(String encodedId) {
        this.encodedId = encodedId;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public Shelf getShelf() {
        return shelf;
    }

    void setEncodedName(String encodedName) {
        this.encodedName = encodedName;
    }

    public LinkedHashMap<String, Groups> getGroups() {
        return groups;
    }

    public Categories getCategories() {
        return categories;
    }

    ProductList getProducts() {
        return products;
    }

    Translations getTranslations() {
        return translations;
    }

    AdSettings getAds() {
        return ads;
    }

    AppCredentials getCredentials() {
        return credentials;
    }

    String getId() {
        return StringUtils.nullToEmpty(this.encodedId);
    }

    String getName() {
        return StringUtils.nullToEmpty(this.encodedName);
    }

    Link getLink() {
        return link;
    }

    /**
     * Object.clone copies only the field references. The copy and the original share the same
     * Magazine, Shelf, groups map and the other objects, so a putGroup or setter call on a shared
     * object shows through both. Since Catalog implements Cloneable, super.clone does not throw
     * here, and the fallback that returns a fresh reset Catalog is not reached.
     */
    public Catalog copy() {
        try {
            return (Catalog)super.clone();
        } catch (CloneNotSupportedException  e) {
            return new Catalog();
        }
    }

    /**
     * All three fields start null, and getLabel and getUrl return them without the nullToEmpty
     * step that most getters here use.
     */
    public static class Link implements Cloneable  {
        private String alias;
        private String label;
        private String url;

        Link() {
            /* nop */
        }

        public String getLabel() {
            return label;
        }

        void setAlias(String alias) {
            this.alias = alias;
        }

        public String getUrl() {
            return url;
        }

        void setLabel(String label) {
            this.label = label;
        }

        public Link copy() {
            try {
                return (Link)super.clone();
            } catch (CloneNotSupportedException  e) {
                // The class implements Cloneable, so Object.clone does not throw; the
                // InternalError only turns the checked exception into an unchecked one.
                throw new InternalError(e.toString());
            }
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public Object clone() {
            return copy();
        }

        @Override
        public String toString() {
            return "{ label=" + getLabel() + ", url=" + getUrl() + " }";
        }
    }

    public static class AppCredentials implements Cloneable  {
        private int appId;
        private String appKey;

        public int getAppId() {
            return appId;
        }

        public void setAppId(int appId) {
            this.appId = appId;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        /**
         * Returns null for a null or empty stored key. Otherwise the stored value is passed to
         * AesDecryptor.decrypt with a fixed key string, and the decrypted result is returned.
         */
        public String getAppKeyValue() {
            if (TextUtils.isEmpty(appKey)) {
                return null;
            }
            return AesDecryptor.decrypt("YOUR_DECRYPTION_KEY", appKey);
        }

        public AppCredentials copy() {
            try {
                return (AppCredentials)super.clone();
            } catch (CloneNotSupportedException  e) {
                throw new InternalError(e.toString());
            }
        }

        @Override
        public Object clone() {
            return copy();
        }

        @Override
        public String toString() {
            return "{ appId=" + getAppId() + ", appKey=" + getAppKeyValue() + " }";
        }
    }

    /**
     * The adTags map is created in the constructor, so putAdTag and the lookups work at once;
     * displayTime defaults to 0.
     */
    public static class AdSettings implements Cloneable {
        private String enableDate;
        private String disableDate;
    	private int displayTime = 0;
        private LinkedHashMap<String, AdTag> adTags;

    	public AdSettings() {
            adTags = new LinkedHashMap<>();
        }

        private AdTag getAdTag(String type) {
    		// Returns null when no tag is stored under that type.
    		return adTags.get(type);
    	}

        public int getDisplayTime() {
            return displayTime;
        }

        public void setDisplayTime(int displayTime) {
            this.displayTime = displayTime;
        }

        public void setEnableDate(String enableDate) {
            this.enableDate = enableDate;
        }

        public void putAdTag(String type, AdTag adTag) {
            adTags.put(type, adTag);
        }

        public String getEnableDate() {
        return StringUtils.nullToEmpty(this.enableDate);
    }

        public void setDisableDate(String disableDate) {
            this.disableDate = disableDate;
        }

        public String getDisableDate() {
        return StringUtils.nullToEmpty(this.disableDate);
    }

        @Override
        public Object clone() {
            return copy();
        }

        /**
         * Returns the live adTags map itself, so entries put through it change this AdSettings
         * and, after a shallow copy, its copies as well.
         */
        public LinkedHashMap<String, AdTag> getTrialType() {
            return adTags;
        }

        // Large tablets use the 728-wide ad tag, other devices the 320-wide one
    	public AdTag getAdTagForDevice() {
    		AppContext appContext = AppContext.getInstance();
            // Returns null when no tag was stored under the chosen key; a large tablet never falls
            // back to the "320" tag.
            return getAdTag(DeviceUtils.isLargeTablet(appContext.getContext()) ? "728" : "320");
    	}

        /**
         * The copy shares the adTags map with its source, so putAdTag on either one changes both.
         */
        public AdSettings copy() {
            try {
                return (AdSettings)super.clone();
            } catch (CloneNotSupportedException  e) {
                throw new InternalError(e.toString());
            }
        }

        @Override
        public String toString() {
            // Reports only the size of the tag map, not its entries.
            return "{ displayTime=" + getDisplayTime() + ", enableDate=" + getEnableDate() + ", disableDate=" + getDisableDate() + ", adtagMap.size=" + getTrialType().size() + " }";
        }

    	/**
    	 * Sizes default to 0, and the string getters pass their values through
    	 * StringUtils.nullToEmpty.
    	 */
    	public static class AdTag implements Cloneable {
        	private String type;
            private String adUrl;
        	private int width = 0;
            private int height = 0;

            public String getType() {
            	return StringUtils.nullToEmpty(this.type);
            }

        	public void setWidth(int width) {
        		this.width = width;
            }

        	public void setType(String type) {
        		this.type = type;
            }

        	public int getWidth() {
        		return width;
            }

        	public void setHeight(int height) {
        		this.height = height;
            }

            public void setAdUrl(String adUrl) {
        		this.adUrl = adUrl;
            }

        	public int getHeight() {
        		return height;
            }

            @Override
            public Object clone() {
                return copy();
            }

        	public String getAdUrl() {
        		return StringUtils.nullToEmpty(this.adUrl);
            }

            public AdTag copy() {
                try {
                    return (AdTag)super.clone();
                } catch (CloneNotSupportedException  e) {
                    throw new InternalError(e.toString());
                }
            }

            @Override
        	public String toString() {
            	return "{ type=" + getType() +
            			", width=" + getWidth() +
            			", height=" + getHeight() +
            			", url=" + getAdUrl() +
            			" }";
            }
        }
    }

    /**
     * Keyed by language code; putTranslation with an existing key replaces the earlier entry, and
     * getTranslation returns null for a language never put.
     */
    public static class Translations implements Cloneable {
        private LinkedHashMap<String, Translation> entries = null;

        public Translations() {
            entries = new LinkedHashMap<>();
        }

        public Translation getTranslation(String lang) {
            return entries.get(lang);
        }

        public void putTranslation(String lang, Translation translation) {
            this.entries.put(lang, translation);
        }

        public static class Translation implements Cloneable {
            private String lang;
            private String updated;
            private String translationUrl;

            public String getLang() {
                return StringUtils.nullToEmpty(this.lang);
            }

            public void setLang(String lang) {
                this.lang = lang;
            }

            public String getUpdated() {
                return StringUtils.nullToEmpty(this.updated);
            }

            public void setUpdated(String updated) {
                this.updated = updated;
            }

            public String getTranslationUrl() {
                return StringUtils.nullToEmpty(this.translationUrl);
            }

            public void setTranslationUrl(String translationUrl) {
                this.translationUrl = translationUrl;
            }

            @Override
            public Object clone() {
                return copy();
            }

            public Translation copy() {
                try {
                    return (Translation)super.clone();
                } catch (CloneNotSupportedException  e) {
                    throw new InternalError(e.toString());
                }
            }

            @Override
            public String toString() {
                return "{ lang=" + getLang() +
                        ", updated=" + getUpdated() +
                        ", url=" + getTranslationUrl() +
                        " }";
            }
        }
    }

    /**
     * Keyed by whatever id the caller gives putProduct; that key and the Product's own productId
     * are set separately and not checked against each other.
     */
    public static class ProductList implements Cloneable {
        private LinkedHashMap<String, Product> products = null;

        public ProductList() {
            products = new LinkedHashMap<>();
        }

        public LinkedHashMap<String, Product> getProducts() {
            return products;
        }

        public void putProduct(String productId, Product product) {
            products.put(productId, product);
        }

        public static class Product implements Cloneable {
            private String productId;
            private String title;
            private String titleEn;
            private String description;
            private String descriptionEn;
            private String expiration;

            /**
             * Only the exact string "-1" means unlimited: "-1" gives true, while "" and "-1 " give
             * false. A null argument throws NullPointerException, because equals is called on it.
             */
            public static boolean isUnlimited(String expiredDate) {
                return expiredDate.equals("-1");
            }

            private String getJapaneseTitle() {
                return StringUtils.nullToEmpty(title);
            }

            private String getEnglishTitle() {
                return StringUtils.nullToEmpty(titleEn);
            }

            public String getProductId() {
                return StringUtils.nullToEmpty(productId);
            }

            public void setProductId(String productId) {
                this.productId = productId;
            }

            /**
             * Locale.JAPAN is ja_JP, and Locale.equals compares the whole locale. A default of
             * ja_JP therefore returns the Japanese title, while a bare "ja" locale, or ja_JP with
             * a variant, falls through to the English title.
             */
            public String getTitle() {
                if (Locale.JAPAN.equals(Locale.getDefault())) {
                    return getJapaneseTitle();
                }else {
                    return getEnglishTitle();
                }
            }

            public void setTitle(String name) {
                this.title = name;
            }

            /**
             * Uses the same exact ja_JP test as getTitle: that locale reads description, and every
             * other default reads descriptionEn.
             */
            public String getDescription() {
                if (Locale.JAPAN.equals(Locale.getDefault())) {
                    return getDescriptionJa();
                }else {
                    return getDescriptionEn();
                }
            }

            public void setDescription(String description) {
                this.titleEn = description;
            }

            public String getDescriptionJa() {
                return StringUtils.nullToEmpty(description);
            }

            public void setDescriptionJa(String description) {
                this.description = description;
            }

            public String getDescriptionEn() {
                return StringUtils.nullToEmpty(descriptionEn);
            }

            public void setDescriptionEn(String descriptionEn) {
                this.descriptionEn = descriptionEn;
            }

            public String getExpiration() {
                return StringUtils.nullToEmpty(expiration);
            }

            public void setExpiration(String expiration) {
                this.expiration = expiration;
            }

            /**
             * An expiration that was never set goes through StringUtils.nullToEmpty before the
             * "-1" test.
             */
            public boolean isUnlimited() {
                return isUnlimited(getExpiration());
            }

            @Override
            public String toString() {
                // Prints both language versions whatever the current locale.
                return "{ productId=" + getProductId() +
                        ", title=" + getJapaneseTitle() +
                        ", title_EN=" + getEnglishTitle() +
                        ", description=" + getDescriptionJa() +
                        ", description_EN=" + getDescriptionEn() +
                        ", expiration=" + getExpiration() +
                        " }";
            }
        }
    }

    public static class Categories implements Cloneable {
        private LinkedHashMap<String, Category> categories;

        public Categories() {
            categories = new LinkedHashMap<>();
        }

        public LinkedHashMap<String, Category> getCategories() {
            return categories;
        }

        /**
         * Putting an existing id replaces that Category but keeps its place in iteration order.
         */
        public void putCategory(String id, Category category) {
            categories.put(id, category);
        }

        public static class Category implements Cloneable {
            private String id;
            private String name;
            private String nameEn;
            private boolean selected;
            private int order = 0;

            private String getJapaneseName() {
                return StringUtils.nullToEmpty(this.name);
            }

            private String getEnglishName() {
                return StringUtils.nullToEmpty(this.nameEn);
            }

            public int getOrder() {
                return order;
            }

            public void setOrder(int order) {
                this.order = order;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setSelected(boolean selected) {
                this.selected = selected;
            }

            public String getId() {
                return StringUtils.nullToEmpty(this.id);
            }

            public void setName(String name) {
                this.name = name;
            }

            /**
             * Uses the same exact ja_JP locale test as Product.getTitle; any other default locale
             * gives nameEn.
             */
            public String getName() {
                if (Locale.JAPAN.equals(Locale.getDefault())) {
                    return getJapaneseName();
                }else {
                    return getEnglishName();
                }
            }

            public void setNameEn(String nameEn) {
                this.nameEn = nameEn;
            }

            @Override
            public Object clone() {
                return duplicate();
            }

            /**
             * Category holds only Strings, a boolean and an int, so this field copy is independent
             * of its source.
             */
            public Category duplicate() {
                try {
                    return (Category)super.clone();
                } catch (CloneNotSupportedException  e) {
                    throw new InternalError(e.toString());
                }
            }

            @Override
            public String toString() {
                return "{ id=" + getId() +
                    ", name=" + getJapaneseName() +
                    ", name_EN=" + getEnglishName() +
                    " }";
            }
        }
    }

    /**
     * What the catalog holds for an Issue or an Article beside the model's fields, and the flags
     * that the lists derive from them.
     */
    public static abstract class Entry extends Issue implements Cloneable {
        private boolean hasSearchIndex;
        /**
         * Read back only through isHidden.
         */
        private boolean notice;
        private boolean ad;

        void setHasSearchIndex(boolean hasSearchIndex) {
            this.hasSearchIndex = hasSearchIndex;
        }

        void setNotice(boolean notice) {
            this.notice = notice;
        }

        void setAd(boolean ad) {
            this.ad = ad;
        }

        public static boolean isHttpUrl(String url) {
            return url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8);
        }

        public static boolean isFileUrl(String url) {
            return url.regionMatches(true, 0, "file:", 0, 5);
        }

        /**
         * The content's archive URL (McmArchivedUrl).
         */
        public String getUrl() {
            return getArchivedUrl();
        }

        /**
         * A notice entry (Notice="true") carries a message and is kept out of the issue lists.
         */
        public boolean isHidden() {
            return notice;
        }

        /**
         * Only the trial can be read: a trial URL and no extracted content.
         */
        public boolean isTrialOnly() {
            // TextUtils.isEmpty treats null and "" alike. A trial URL "t.zip" with a null
            // extracted URL gives true, and any non-empty extracted URL gives false whatever the
            // trial URL is.
            return !TextUtils.isEmpty(getTrialUrl()) && TextUtils.isEmpty(getExtractedUrl());
        }

        /**
         * The whole content can be downloaded.
         */
        public boolean isEnabled() {
            // Because this is the plain negation of isTrialOnly, an entry with neither a trial nor
            // an extracted URL still counts as enabled.
            return !isTrialOnly();
        }

        /**
         * Delivered only inside subscription periods: the product id is a "-" period id.
         */
        public boolean isSubscriptionOnly() {
            // Decided entirely by the inherited hasNegativeId.
            return hasNegativeId();
        }

        /**
         * Inside the enable/disable window now.
         */
        public boolean isAvailable() {
            // Both IsoDateUtils checks must pass, so if either date check fails the entry is not
            // available.
            return IsoDateUtils.isPast(getEnableDate()) && IsoDateUtils.isFuture(getDisableDate());
        }
    }

    /**
     * Group entries keyed by id; copy shares this map with its source.
     */
    public static class Groups implements Cloneable {
        private LinkedHashMap<String, Group> groups = null;

        public Groups() {
            groups = new LinkedHashMap<>();
        }

        public LinkedHashMap<String, Group> getGroups() {
            return groups;
        }

        public Group getGroup(String id) {
            return groups.get(id);
        }

        /**
         * Putting an existing id replaces that Group but keeps its place in iteration order.
         */
        public void putGroup(String id, Group group) {
            groups.put(id, group);
        }

        /**
         * Shallow copy: putGroup on the copy also changes the original's map.
         */
        public Groups copy() {
            try {
                return (Groups)super.clone();
            } catch (CloneNotSupportedException  e) {
                throw new InternalError(e.toString());
            }
        }

        @Override
        public Object clone() {
            return copy();
        }

        public static class Group extends Entry implements Cloneable {
            private String shelfId;

            public Group() {
                super();
                // Every Group starts with the inherited setArticles(true) already applied.
                setArticles(true);
            }

            /**
             * Id of the issue whose Article list holds this group.
             */
            public String getShelfId() {
                return StringUtils.nullToEmpty(shelfId);
            }

            void setShelfId(String shelfId) {
                this.shelfId = shelfId;
            }

            /**
             * Object.clone copies every field, including those inherited from Entry and Issue as
             * well as shelfId.
             */
            public Group duplicate() {
                try {
                    return (Group)super.clone();
                } catch (CloneNotSupportedException  e) {
                    throw new InternalError(e.toString());
                }
            }

            @Override
            public Object clone() {
                return duplicate();
            }
        }
    }

    /**
     * Slots are keyed by position; primaryKey and secondaryKey each name one of those positions.
     */
    public static class Shelf implements Cloneable {
        private String primaryKey;
        private String secondaryKey;
        private LinkedHashMap<String, ShelfSlot> slots;

        public Shelf() {
            slots = new LinkedHashMap<>();
        }

        /**
         * Returns null when the primary key is unset or names no stored slot. The key and the slot
         * can be set in either order, because the lookup happens at call time.
         */
        public ShelfSlot getPrimary() {
            return slots.get(primaryKey);
        }

        public void setPrimaryKey(String primaryKey) {
            this.primaryKey = primaryKey;
        }

        /**
         * Putting an existing position replaces that slot but keeps its place in iteration order.
         */
        public void putSlot(String position, ShelfSlot issue) {
            slots.put(position, issue);
        }

        public ShelfSlot getSecondary() {
            return slots.get(secondaryKey);
        }

        public void setSecondaryKey(String secondaryKey) {
            this.secondaryKey = secondaryKey;
        }

        public LinkedHashMap<String, ShelfSlot> getSlots() {
            return slots;
        }

        public ShelfSlot getSlot(String position) {
            return slots.get(position);
        }

        /**
         * Returns true at the first slot whose inherited isHasStrings is true; an empty shelf
         * gives false.
         */
        public boolean hasEnabledSlot() {
            for (ShelfSlot slot : slots.values()) {
                if (slot.isHasStrings()) {
                    return true;
                }
            }
            return false;
        }

        public static class ShelfSlot extends Entry implements Cloneable {
            public ShelfSlot() {
                super();
                // Every slot starts with category id "-1" until a later setter replaces it.
                setCategoryId("-1");
            }

            public ShelfSlot duplicate() {
                try {
                    return (ShelfSlot)super.clone();
                } catch (CloneNotSupportedException  e) {
                    throw new InternalError(e.toString());
                }
            }

            @Override
            public Object clone() {
                return duplicate();
            }
        }
    }

    public static class Magazine implements Cloneable {
        private String id;
        private String title;
        private String publishCycle;
        private String discontinuanceDate;
        private String externalUrl;
        private String iosAppMinVersion;
        private String androidAppMinVersion;
        private boolean recommendPage;
        private boolean draw;
        private boolean tweet;
        private boolean tts;
        private Publisher publisher;
        private AppTypes.MagazineType contentType;
        /**
         * drawFlag and tweetFlag are separate objects from the draw and tweet booleans; changing
         * one does not change the other, and toString prints only the booleans.
         */
        private DrawFlag drawFlag;
        private TweetFlag tweetFlag;

        /**
         * By default tts is on; recommendPage, draw and tweet are off; contentType is Unknown; and
         * fresh publisher and flag objects are created, so these getters do not start from null.
         */
        public Magazine() {
            recommendPage = false;
            draw = false;
            tweet = false;
            tts = true;
            publisher = new Publisher();
            contentType = AppTypes.MagazineType.Unknown;
            drawFlag = new DrawFlag();
            tweetFlag = new TweetFlag();
        }

        public String getId() {
            return StringUtils.nullToEmpty(id);
        }

        public void setId(String id) {
            this.id = id;
        }

        void setPublisher(Publisher publisher) {
            this.publisher = publisher;
        }

        void setRecommendPage(boolean recommendPage) {
            this.recommendPage = recommendPage;
        }

        public String getTitle() {
            return StringUtils.nullToEmpty(title);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        void setDraw(boolean draw) {
            this.draw = draw;
        }

        Publisher getPublisher() {
            return publisher;
        }

        void setContentType(String contentType) {
            // The code string is mapped by AppTypes.MagazineType.fromCode when it is set; only the
            // mapped value is kept and returned by getContentType.
            this.contentType = AppTypes.MagazineType.fromCode(contentType);
        }

        void setTweet(boolean tweet) {
            this.tweet = tweet;
        }

        AppTypes.MagazineType getContentType() {
            return contentType;
        }

        void setPublishCycle(String publishCycle) {
            this.publishCycle = publishCycle;
        }

        void setTts(boolean tts) {
            this.tts = tts;
        }

        String getPublishCycle() {
            return StringUtils.nullToEmpty(publishCycle);
        }

        void setDiscontinuanceDate(String discontinuanceDate) {
            this.discontinuanceDate = discontinuanceDate;
        }

        String getDiscontinuanceDate() {
            return StringUtils.nullToEmpty(discontinuanceDate);
        }

        void setAndroidAppMinVersion(String androidAppMinVersion) {
            this.androidAppMinVersion = androidAppMinVersion;
        }

        boolean isRecommendPage() {
            return recommendPage;
        }

        public DrawFlag getDrawFlag() {
            return drawFlag;
        }

        public TweetFlag getTweetFlag() {
            return tweetFlag;
        }

        boolean isDraw() {
            return draw;
        }

        boolean isTweet() {
            return tweet;
        }

        boolean isTts() {
            return tts;
        }

        String getExternalUrl() {
            return StringUtils.nullToEmpty(externalUrl);
        }

        @Deprecated
        String getIosAppMinVersion() {
            return StringUtils.nullToEmpty(iosAppMinVersion);
        }

        String getAndroidAppMinVersion() {
            return StringUtils.nullToEmpty(androidAppMinVersion);
        }

        @Override
        public String toString() {
            return "{ id=" + getId() +
                    ", title=" + getTitle() +
                    ", publisher=" + getPublisher().toString() +
                    ", contentType=" + getContentType() +
                    ", publishCycle=" + getPublishCycle() +
                    ", discontinuanceDate=" + getDiscontinuanceDate() +
                    ", recommendPage=" + isRecommendPage() +
                    ", draw=" + isDraw() +
                    ", tweet=" + isTweet() +
                    ", tts=" + isTts() +
                    ", externalURL=" + getExternalUrl() +
                    ", iosAppMinVersion=" + getIosAppMinVersion() +
                    ", androidAppMinVersion=" + getAndroidAppMinVersion() +
                    " }";
        }

        public static class TweetFlag {
            private boolean enabled;

            public TweetFlag() {
                enabled = false;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public String toString() {
                return "{ enabled=" + isEnabled() +
                        " }";
            }
        }

        public static class DrawFlag {
            private boolean enabled;

            public DrawFlag() {
                enabled = false;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public String toString() {
                return "{ enabled=" + isEnabled() +
                        " }";
            }
        }

        /**
         * getName picks name or nameEn with the same exact ja_JP locale test as Product.getTitle.
         */
        static class Publisher {
            private String id;
            private String name;
            private String nameEn;

            private String getJapaneseName() {
                return StringUtils.nullToEmpty(name);
            }

            private String getEnglishName() {
                return StringUtils.nullToEmpty(nameEn);
            }

            public String getId() {
                return StringUtils.nullToEmpty(id);
            }

            public void setId(String id) {
                this.id = id;
            }

            String getName() {
                if(Locale.JAPAN.equals(Locale.getDefault())) {
                    return getJapaneseName();
                }else {
                    return getEnglishName();
                }
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setNameEn(String nameEn) {
                this.nameEn = nameEn;
            }

            @Override
            public String toString() {
                // Prints both names whatever the current locale.
                return "{ id=" + getId() +
                        ", name=" + getJapaneseName() +
                        ", name_EN=" + getEnglishName() +
                        " }";
            }
        }
    }
}
