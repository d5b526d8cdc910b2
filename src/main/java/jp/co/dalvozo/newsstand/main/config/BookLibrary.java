/*
 * Keeps two parsed catalogs in static fields, a primary one and a secondary one, and answers
 * shelf, group, product, translation and flag queries against them. loadFromFile fills either
 * field from a file through CatalogParser; until it has run, queries return null, empty, false or
 * Unknown. Shelf queries start from a copy of the secondary shelf, drop entries by hidden flag,
 * URL kind, enable/disable dates and ShelfRepository entries, then sort with SortComparator. The
 * agreement methods compare the policy version stored in AppPreferences with the catalog
 * translation for the current language.
 */
package jp.co.dalvozo.newsstand.main.config;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.app.AppTypes;
import jp.co.dalvozo.newsstand.base.SortComparator;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.util.IsoDateUtils;
import jp.co.dalvozo.newsstand.util.StringUtils;

public class BookLibrary {
    private static final String TAG = "b";

    /**
     * Primary catalog, set by loadFromFile with localFile false; most accessors read only this
     * one.
     */
    private static Catalog library;
    /**
     * Secondary catalog, set by loadFromFile with localFile true; the shelf copies, the groups and
     * the categories come from here.
     */
    private static Catalog secondaryLibrary;

    /**
     * Private so that the only instance is the one made by InstanceHolder.
     */
    private BookLibrary() {
    }

    // 状態コード ("0"〜"6") を返す
    private String getStateCode() {
        // Returns "" when no primary catalog is loaded, and isStateActive treats "" as inactive.
        return library != null ? library.getMagazine().getPublishCycle() : "";
    }
    private String getCurrentVersion() {
        // Returns "" when no primary catalog is loaded, which makes isUpdateRequired answer true.
        return library != null ? library.getMagazine().getAndroidAppMinVersion() : "";
    }

    public static BookLibrary getInstance() {
        // The holder class is initialized on the first call, so the instance is created lazily and
        // the JVM makes that initialization run only once.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Works on a copy from copyItems, so removing entries never changes the secondary shelf;
     * returns null when no secondary catalog is loaded.
     */
    private LinkedHashMap<String, Catalog.Shelf.ShelfSlot> filterItemsByGroup(String name) {
        LinkedHashMap<String, Catalog.Shelf.ShelfSlot> dict = copyItems();
        if (dict != null) {
            Iterator<Map.Entry<String, Catalog.Shelf.ShelfSlot>> it = dict.entrySet().iterator();
            while (it.hasNext()) {
                Catalog.Shelf.ShelfSlot item = it.next().getValue();
                if (!item.getCategoryId().equals(name)) {
                    // Removal goes through the iterator, because removing from the map directly
                    // while iterating its entry set would throw ConcurrentModificationException.
                    it.remove();
                }
            }
        }
        return dict;
    }

    private Catalog.Groups findGroups(String publisherId) {
        return secondaryLibrary != null ? secondaryLibrary.getGroup(publisherId) : null;
    }

    private Catalog.Translations.Translation findTranslation(String lang) {
        return library != null ? library.getTranslations().getTranslation(lang) : null;
    }

    public void storeAgreementText() {
        // Locale.equals compares language and country, so only a default of exactly ja_JP selects
        // "ja"; a default of plain Japanese without a country falls back to "en".
        String lang = Locale.JAPAN.equals(Locale.getDefault()) ? "ja" : "en";
        Catalog.Translations.Translation item = findTranslation(lang);
        if (item != null) {
            AppPreferences.getInstance().setUserPolicyVersion(lang, item.getUpdated());
        }
        else {
            // With no translation for the language, a fixed marker is stored; needsAgreement still
            // returns true afterwards, because it finds no translation to compare against.
            AppPreferences.getInstance().setUserPolicyVersion(lang, "Agree.");
        }
    }

    public String getPublisherId() {
        return library != null ? library.getId() : null;
    }

    public String getDeviceKey() {
        return library != null ? library.getName() : null;
    }

    public LinkedHashMap<String, Catalog.Categories.Category> getSubscriptions() {
        return secondaryLibrary != null ? secondaryLibrary.getCategories().getCategories() : null;
    }

    public String getFirstSubscriptionId() {
        LinkedHashMap<String, Catalog.Categories.Category> subscriptions = getSubscriptions();
        String id = null;
        // The loop takes the first category in the map's insertion order and stops; null is
        // returned when there is no secondary catalog or the map is empty.
        if (subscriptions != null && 1 <= subscriptions.size()) {
            for (Catalog.Categories.Category category : subscriptions.values()) {
                id = category.getId();
                break;
            }
        }
        return id;
    }

    public Catalog.AdSettings getPlan() {
        return library != null ? library.getAds() : null;
    }

    public Catalog.AppCredentials getCatalog() {
        return library != null ? library.getCredentials() : null;
    }

    public Catalog.Link getAnnouncements() {
        return library != null ? library.getLink() : null;
    }

    public int indexOfArticle(String publisherId, String articleId) {
        Catalog.Groups shelf = findGroups(publisherId);
        if (shelf != null) {
            // Keys are copied into a list so that a position can be read; the index follows the
            // group map's insertion order, and -1 means no groups for publisherId or no matching
            // key.
            List<String> keys = new ArrayList<>(shelf.getGroups().keySet());
            for(int i = 0; i < keys.size(); i++) {
                if (articleId.equals(keys.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public Catalog.Groups.Group getArticleAt(String publisherId, int position) {
        Catalog.Groups shelf = findGroups(publisherId);
        if (shelf != null) {
            List<String> keys = new ArrayList<>(shelf.getGroups().keySet());
            // position must lie between 0 and the number of groups minus one, otherwise
            // ArrayList.get throws IndexOutOfBoundsException.
            return shelf.getGroup(keys.get(position));
        }
        return null;
    }

    public boolean loadLibrary(String filePath) {
        return loadFromFile(filePath, false);
    }

    /**
     * 書籍ライブラリをパースする。
     * @param filePath パース対象のライブラリファイルのパス
     * @param localFile trueをセットした場合、セカンダリライブラリとして保持する
     * @return 正しくパースできた場合、trueを返す
     */
    public synchronized boolean loadFromFile(String filePath, boolean localFile) {
        // Stays false when the file is missing or parsing throws; in both cases the catalog field
        // loaded before is kept.
        boolean ret = false;

        if (FileUtils.fileExists(filePath)) {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(filePath));
                // Only one of the two fields is replaced per call, so the primary and secondary
                // catalogs are loaded by separate calls in either order.
                if (localFile) {
                    secondaryLibrary = new CatalogParser().parse(in);
                }
                else {
                    library = new CatalogParser().parse(in);
                }
                ret = true;
            } catch (Exception ignore) {
            } finally {
                // Runs on success and on failure so the stream opened above is always closed.
                FileUtils.closeQuietly(in);;
            }
        }

        return ret;
    }

    public boolean hasAnyNotice(boolean integrated) {
        LinkedHashMap<String, Catalog.Shelf.ShelfSlot> dict = copyItems();
        if (dict != null) {
            for (Catalog.Shelf.ShelfSlot item : dict.values()) {
                // Any secondary shelf slot with an extracted URL makes the answer true; with
                // integrated set, a trial-only slot also counts.
                if (!TextUtils.isEmpty(item.getExtractedUrl())) {
                    return true;
                }
                else if (integrated && item.isTrialOnly()) {
                    return true;
                }
            }
        }

        return false;
    }

    public String getUserToken() {
        // Falls back to "" rather than null when no primary catalog is loaded.
        String userToken = library != null ? library.getMagazine().getId() : null;
        return StringUtils.nullToEmpty(userToken);
    }

    public ArrayList<Catalog.Shelf.ShelfSlot> getArticles(String name, boolean ghost) {
        ArrayList<Catalog.Shelf.ShelfSlot> items = new ArrayList<>();
        LinkedHashMap<String, Catalog.Shelf.ShelfSlot> dict;
        // An empty or null name takes the whole secondary shelf; otherwise only slots whose
        // category id equals name.
        if (TextUtils.isEmpty(name)) {
            dict = copyItems();
        }
        else {
            dict = filterItemsByGroup(name);
        }

        if (dict != null) {
            Catalog.Shelf.ShelfSlot current = getCurrentItem();

            for (Catalog.Shelf.ShelfSlot item : dict.values()) {
                // Unless ghost is set, the current item is left out; hidden slots are always left
                // out, and slots with no URL are skipped below.
                if ((!ghost && current != null && current.getId().equals(item.getId())) || item.isHidden()) {
                    continue;
                }
                String url = item.getUrl();

                if (!TextUtils.isEmpty(url)) {
                    boolean isEnabled;

                    // HTTP URLs are shown only inside their enable/disable window.
                    if (Catalog.Shelf.ShelfSlot.isHttpUrl(url)) {
                        isEnabled = IsoDateUtils.isPast(item.getEnableDate()) && IsoDateUtils.isFuture(item.getDisableDate());
                    }
                    else if (Catalog.Shelf.ShelfSlot.isFileUrl(url)) {
                        // For file URLs with no shelf entry, a slot inside its window also needs
                        // an extracted URL; with a shelf entry, the extracted URL alone decides.
                        if (!ShelfRepository.hasShelfEntry(item.getId())) {
                            if (IsoDateUtils.isPast(item.getEnableDate()) && IsoDateUtils.isFuture(item.getDisableDate())) {
                                isEnabled = !TextUtils.isEmpty(item.getExtractedUrl());
                            }
                            else {
                                isEnabled = ShelfRepository.hasShelfEntry(item.getId());
                            }
                        }
                        else {
                            isEnabled = !TextUtils.isEmpty(item.getExtractedUrl());
                        }
                    }
                    else {
                        // && binds tighter than ||, so other URLs are shown when inside the window
                        // or when a shelf entry exists for the id.
                        isEnabled = IsoDateUtils.isPast(item.getEnableDate()) && IsoDateUtils.isFuture(item.getDisableDate()) || ShelfRepository.hasShelfEntry(item.getId());
                    }

                    if (isEnabled) {
                        items.add(item);
                    }
                }
            }

            // The filtered list is sorted in place before returning; it is empty, not null, when
            // no secondary catalog is loaded.
            SortComparator comparator = new SortComparator(20, 1);
            Collections.sort(items, comparator);
        }
        return items;
    }

    public boolean isUpdateRequired(String newVersion) {
        String ver = getCurrentVersion();
        if (!TextUtils.isEmpty(ver)) {
            // Versions are split on dots and compared part by part as integers against the minimum
            // version from the primary catalog.
            String[] newVers = newVersion.split("\\.", 0);
            String[] curVers = ver.split("\\.", 0);

            // A version made only of dots splits into no parts, and this case returns true.
            if (curVers.length <= 0) {
                return true;
            }

            // Example: minimum "2.1", newVersion "2.0" compares 2 with 2, then 1 with 0, and
            // returns false; newVersion "2.3" returns true; a shorter newVersion or a non-numeric
            // part also returns true.
            for (int i = 0; i < curVers.length; i++) {
                try {
                    if (newVers.length <= i) {
                        return true;
                    }

                    int curVer = Integer.valueOf(curVers[i]);
                    int srcVer = Integer.valueOf(newVers[i]);
                    if (curVer < srcVer) {
                        return true;
                    }
                    if (srcVer < curVer) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return true;
                }
            }
        } else {
            return true;
        }
        // Reached when every part of the minimum version equals the matching part of newVersion,
        // so equal versions return true.
        return true;
    }

    public String getDeviceId() {
        String deviceId = library != null ? library.getMagazine().getTitle() : null;
        return StringUtils.nullToEmpty(deviceId);
    }

    public boolean isDateReached(String duration) {
        if (library == null) {
            return false;
        }

        boolean ret = false;
        // The discontinuance date must be in yyyy-MM-dd form; if it cannot be parsed, the method
        // returns false.
        String curDate = library.getMagazine().getDiscontinuanceDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = sdf.parse(curDate);
        } catch (ParseException ignore) {
            return ret;
        }

        Calendar targetDate = Calendar.getInstance();
        targetDate.setTime(date);
        Date now = new Date();

        // Codes "0" to "4" move the target back by one month, one year, seven days, three months
        // or six months; any other code keeps the date unchanged.
        switch (duration) {
            case "0":
                targetDate.add(Calendar.MONTH, -1);
                break;
            case "1":
                targetDate.add(Calendar.YEAR, -1);
                break;
            case "2":
                targetDate.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case "3":
                targetDate.add(Calendar.MONTH, -3);
                break;
            case "4":
                targetDate.add(Calendar.MONTH, -6);
                break;
            case "-1":
            default:
                break;
        }
        // True once the shifted date is at or before now; for example, a date three months ahead
        // with code "3" is already reached.
        ret = targetDate.getTime().compareTo(now) <= 0;

        return ret;
    }

    // セカンダリの本棚、グループ、プライマリの本棚の順に検索する。
    public Issue findItem(String publisherId) {
        // The primary shelf is searched only when the secondary catalog yields nothing; null comes
        // back when neither catalog holds the id.
        Issue slot = null;
        if (secondaryLibrary != null) {
            slot = secondaryLibrary.getShelf().getSlot(publisherId);
            if (slot != null)
                return slot;

            LinkedHashMap<String, Catalog.Groups> gshelf = secondaryLibrary.getGroups();
            for (Catalog.Groups sh : gshelf.values()) {
                slot = sh.getGroup(publisherId);
                if (slot != null)
                    return slot;
            }
        }

        if (library != null) {
            slot = library.getShelf().getSlot(publisherId);
        }
        return slot;
    }

    public boolean isOffline() {
        // Reports true when no primary catalog is loaded; getCurrentItem uses this to choose which
        // shelf supplies the current item.
        return library != null ? library.isVisible() : true;
    }

    public String getMediaId() {
        String mediaId = library != null ? library.getMagazine().getPublisher().getName() : null;
        return StringUtils.nullToEmpty(mediaId);
    }

    public AppTypes.MagazineType getItemType(String publisherId) {
        AppTypes.MagazineType type = AppTypes.MagazineType.Unknown;
        // Uses findItem, so the item may come from either catalog's shelf or from a group; Unknown
        // when nothing matches.
        Issue slot = findItem(publisherId);
        if (slot != null) {
            type = slot.getPurchaseType();
        }
        return type;
    }

    public AppTypes.MagazineType getAccountType() {
        AppTypes.MagazineType type = AppTypes.MagazineType.Unknown;
        if (library != null) {
            // The primary catalog's content type wins, and the secondary one is consulted only
            // when the primary gives Unknown or is not loaded.
            type = library.getMagazine().getContentType();
        }
        if (type == AppTypes.MagazineType.Unknown && secondaryLibrary != null) {
            type = secondaryLibrary.getMagazine().getContentType();
        }
        return type;
    }

    public Catalog.Shelf.ShelfSlot getItemInfo(String publisherId) {
        Catalog.Shelf.ShelfSlot slot = null;
        if (secondaryLibrary != null) {
            // Unlike findItem, this looks only at the secondary shelf and never at groups or the
            // primary shelf.
            slot = secondaryLibrary.getShelf().getSlot(publisherId);
        }
        return slot;
    }

    public boolean hasNoSubscriptions() {
        // Delegates to getDownloadableItems, so this is true when no slot or group entry currently
        // passes the download filters.
        return getDownloadableItems().isEmpty();
    }

    public String getItemTitle(String publisherId) {
        String title = null;
        Catalog.Shelf.ShelfSlot slot = getItemInfo(publisherId);
        if (slot != null) {
            // Returns the slot's category id, or null when the secondary shelf has no such slot.
            title = slot.getCategoryId();
        }
        return title;
    }

    public boolean isStateActive() {
        // Only codes "0", "1" and "2" count as active; every other value, including "" when
        // nothing is loaded, returns false.
        switch(getStateCode()) {
            case "0":
            case "1":
            case "2":
                return true;
            case "3":
            case "4":
            case "5":
            case "6":
            default:
                break;
        }
        return false;
    }

    public String getItemUrl(String publisherId) {
        String url = null;
        Catalog.Shelf.ShelfSlot item = getItemInfo(publisherId);
        if (item != null) {
            // Returns null both when the slot is missing and when the slot has no URL set.
            url = item.getUrl();
        }
        return url;
    }

    /**
     * Premium: the catalog sells an unlimited subscription, which gives every issue.
     */
    public boolean isPremium() {
        return hasGlobalNotice();
    }

    public boolean containsItem(String publisherId) {
        // Checks the keys of the secondary shelf only; false when no secondary catalog is loaded.
        LinkedHashMap<String, Catalog.Shelf.ShelfSlot> dict = copyItems();
        return dict != null && dict.containsKey(publisherId);
    }

    public ArrayList<Catalog.Shelf.ShelfSlot> getAllArticles(String name) {
        // Same filtering as getArticles, except that the current item is kept.
        return getArticles(name, true);
    }

    public boolean isFeatureBEnabled() {
        // These flag accessors all return false when no primary catalog is loaded.
        return library != null ? library.getMagazine().getTweetFlag().isEnabled() : false;
    }

    public boolean isMapEnabled() {
        return library != null ? library.getMagazine().getDrawFlag().isEnabled() : false;
    }

    public boolean isTrial() {
        return library != null ? library.getMagazine().isDraw() : false;
    }

    public boolean isCurrentItem(String publisherId) {
        boolean isCurrent = false;
        Catalog.Shelf.ShelfSlot current = getCurrentItem();

        // Compares ids with the item from getCurrentItem, so the answer depends on which shelf
        // isOffline selects; false when there is no current item.
        if (current != null && publisherId.equals(current.getId())) {
            isCurrent = true;
        }

        return isCurrent;
    }

    public boolean isRestricted() {
        return library != null ? library.getMagazine().isTweet() : false;
    }

    public boolean hasArticles(String publisherId) {
        // Counts with the same filters as getVisibleArticles, so hidden, URL-less and disabled
        // group entries do not count.
        return countArticles(publisherId) > 0;
    }

    public boolean isFlagged() {
        return library != null ? library.getMagazine().isTts() : false;
    }

    public int countArticles(String publisherId) {
        return getVisibleArticles(publisherId).size();
    }

    public boolean isOptionEnabled() {
        return library != null ? library.getMagazine().isRecommendPage() : false;
    }

    public ArrayList<Catalog.Groups.Group> getVisibleArticles(String publisherId) {
        ArrayList<Catalog.Groups.Group> items = new ArrayList<>();
        Catalog.Groups shelf = findGroups(publisherId);
        // An empty list comes back when the id has no groups in the secondary catalog.
        if (shelf == null || shelf.getGroups().isEmpty()) {
            return items;
        }

        for (Catalog.Groups.Group item : shelf.getGroups().values()) {
            if (item.isHidden()) {
                continue;
            }
            String url = item.getUrl();

            if (!TextUtils.isEmpty(url)) {
                boolean isEnabled = false;

                if (Catalog.Groups.Group.isHttpUrl(url)) {
                    isEnabled = IsoDateUtils.isPast(item.getEnableDate()) && IsoDateUtils.isFuture(item.getDisableDate());
                }
                else if (Catalog.Groups.Group.isFileUrl(url)) {
                    // A file URL counts when a shelf entry exists, or when inside its window with
                    // an extracted URL present.
                    isEnabled = ShelfRepository.hasShelfEntry(item.getId()) ||
                        (IsoDateUtils.isPast(item.getEnableDate()) && IsoDateUtils.isFuture(item.getDisableDate()) && !TextUtils.isEmpty(item.getExtractedUrl()));

                }
                else {
                    isEnabled = IsoDateUtils.isPast(item.getEnableDate()) && IsoDateUtils.isFuture(item.getDisableDate());
                }

                if (isEnabled) {
                    items.add(item);
                }
            }
        }

        // The result is sorted in place with a different comparator setup than getArticles uses.
        SortComparator comparator = new SortComparator(11, -1);
        Collections.sort(items, comparator);
        return items;
    }

    public boolean hasAccessToken() {
        // True when the primary catalog has a non-empty discontinuance date, the same value
        // isDateReached parses.
        return library != null ? !TextUtils.isEmpty(library.getMagazine().getDiscontinuanceDate()) : false;
    }

    public String getNoticeMessage(String productId) {
        String msg = "";
        LinkedHashMap<String, Catalog.ProductList.Product> dict = getNotices();
        if (dict != null) {
            for (Catalog.ProductList.Product prod : dict.values()) {
                // Matches on each product's own productId, not the map key, and returns its
                // expiration; "" when nothing matches or nothing is loaded.
                if (prod.getProductId().equals(productId)) {
                    msg = prod.getExpiration();
                    break;
                }
            }
        }
        return msg;
    }

    public ArrayList<Issue> getDownloadableItems() {
        ArrayList<Issue> items = new ArrayList<>();
        LinkedHashMap<String, Catalog.Shelf.ShelfSlot> dict = copyItems();
        if (dict != null) {
            for (Catalog.Shelf.ShelfSlot item : dict.values()) {
                // Slots must be enabled and have a URL; both branches also require the date window
                // and no existing shelf entry.
                if (item.isEnabled() && !TextUtils.isEmpty(item.getUrl())) {
                    boolean isEnabled;

                    // Subscription-only slots additionally need a non-empty extracted URL.
                    if (item.isSubscriptionOnly()) {
                        isEnabled = !ShelfRepository.hasShelfEntry(item.getId()) &&
                            IsoDateUtils.isPast(item.getEnableDate()) && IsoDateUtils.isFuture(item.getDisableDate()) && !TextUtils.isEmpty(item.getExtractedUrl());
                    }
                    else {
                        isEnabled = IsoDateUtils.isPast(item.getEnableDate()) && IsoDateUtils.isFuture(item.getDisableDate()) && !ShelfRepository.hasShelfEntry(item.getId());
                    }

                    if (isEnabled) {
                        items.add(item);
                    }
                }

                // Group entries are looked up by this slot's id and checked whether or not the
                // slot itself was added. Their shelf-entry check uses each entry's own id.
                Catalog.Groups shelf = findGroups(item.getId());
                if (shelf != null) {
                    for (Catalog.Groups.Group gitem : shelf.getGroups().values()) {
                        if (!gitem.isEnabled() || TextUtils.isEmpty(gitem.getUrl())) {
                            continue;
                        }

                        boolean isEnabled = IsoDateUtils.isPast(gitem.getEnableDate()) && IsoDateUtils.isFuture(gitem.getDisableDate()) && !ShelfRepository.hasShelfEntry(gitem.getId());

                        if (isEnabled) {
                            items.add(gitem);
                        }
                    }
                }
            }
        }

        // Slots and group entries are mixed in one list and sorted together.
        SortComparator comparator = new SortComparator(11, -1);
        Collections.sort(items, comparator);
        return items;
    }

    public Catalog.ProductList.Product getNotice(String uniqueId) {
        Catalog.ProductList.Product notice = null;
        LinkedHashMap<String, Catalog.ProductList.Product> dict = getNotices();
        if (dict != null) {
            // Looks up by map key, unlike getNoticeMessage, which searches by product id.
            notice = dict.get(uniqueId);
        }
        return notice;
    }

    /**
     * Same walk as getDownloadableItems, but with no enabled, date or shelf-entry checks: anything
     * with a URL is included.
     */
    public ArrayList<Issue> getAllItems() {
        ArrayList<Issue> items = new ArrayList<>();
        LinkedHashMap<String, Catalog.Shelf.ShelfSlot> dict = copyItems();
        if (dict != null) {
            for (Catalog.Shelf.ShelfSlot item : dict.values()) {
                if (!TextUtils.isEmpty(item.getUrl())) {
                    items.add(item);
                }

                Catalog.Groups shelf = findGroups(item.getId());
                if (shelf != null) {
                    for (Catalog.Groups.Group gitem : shelf.getGroups().values()) {
                        if (!TextUtils.isEmpty(gitem.getUrl())) {
                            items.add(gitem);
                        }
                    }
                }
            }
        }

        SortComparator comparator = new SortComparator(11, -1);
        Collections.sort(items, comparator);
        return items;
    }

    public Catalog.Categories.Category getSubscription(String categoryId) {
        LinkedHashMap<String, Catalog.Categories.Category> subscriptions = getSubscriptions();
        Catalog.Categories.Category category = null;
        if (subscriptions != null) {
            // Returns null when no secondary catalog is loaded or the id is absent.
            category = subscriptions.get(categoryId);
        }
        return category;
    }

    public LinkedHashMap<String, Catalog.Shelf.ShelfSlot> getItems() {
        // Returns the primary shelf's own map, not a copy, so callers changing it change the
        // loaded catalog.
        return library != null ? library.getShelf().getSlots() : null;
    }

    public LinkedHashMap<String, Catalog.Shelf.ShelfSlot> copyItems() {
        // LinkedHashMap.clone makes a shallow copy: entries can be removed freely, but the slot
        // objects are shared with the catalog.
        return secondaryLibrary != null ? (LinkedHashMap<String, Catalog.Shelf.ShelfSlot>)secondaryLibrary.getShelf().getSlots().clone() : null;
    }

    public Catalog.Shelf.ShelfSlot getCurrentItem() {
        Catalog.Shelf.ShelfSlot item = null;
        // When isOffline holds, the primary shelf's primary slot is used; otherwise the secondary
        // shelf's secondary slot; null when the chosen catalog is not loaded.
        if (isOffline()) {
            if (library != null) {
                item = library.getShelf().getPrimary();
            }
        } else {
            if (secondaryLibrary != null) {
                item = secondaryLibrary.getShelf().getSecondary();
            }
        }
        return item;
    }

    public boolean isReadOnly() {
        boolean readOnly = false;
        if (library != null) {
            // True when either catalog's shelf has an enabled slot; the secondary shelf is checked
            // only when the primary gives false.
            readOnly = library.getShelf().hasEnabledSlot();
        }

        if (!readOnly && secondaryLibrary != null) {
            readOnly = secondaryLibrary.getShelf().hasEnabledSlot();
        }

        return readOnly;
    }

    public LinkedHashMap<String, Catalog.ProductList.Product> getNotices() {
        return library != null ? library.getProducts().getProducts() : null;
    }

    public boolean hasGlobalNotice() {
        LinkedHashMap<String, Catalog.ProductList.Product> dict = getNotices();
        // A product under the key "-1" makes this true, and isPremium depends on it.
        return dict != null && dict.containsKey("-1");
    }

    public String getAgreementKey() {
        String lang = Locale.JAPAN.equals(Locale.getDefault()) ? "ja" : "en";
        Catalog.Translations.Translation item = findTranslation(lang);
        if (item != null) {
            // Returns the translation URL for the chosen language, or null when no primary catalog
            // or translation exists.
            return item.getTranslationUrl();
        }

        return null;
    }

    public boolean isAgreementOutdated() {
        String lang = Locale.JAPAN.equals(Locale.getDefault()) ? "ja" : "en";
        Catalog.Translations.Translation item = findTranslation(lang);
        if (item != null) {
            String prefVal = AppPreferences.getInstance().getUserPolicyVersion(lang);
            // True only when a translation exists, a version is stored, and the two differ; an
            // empty stored value counts as not outdated.
            if (!TextUtils.isEmpty(prefVal) && !item.getUpdated().equals(prefVal)) {
                return !prefVal.equals(item.getUpdated());
            }
        }
        return false;
    }

    public boolean needsAgreement() {
        String lang = Locale.JAPAN.equals(Locale.getDefault()) ? "ja" : "en";
        String prefVal = AppPreferences.getInstance().getUserPolicyVersion(lang);
        if (!TextUtils.isEmpty(prefVal)) {
            Catalog.Translations.Translation item = findTranslation(lang);
            // Returns false only when a non-empty stored version equals the translation's updated
            // value; a missing translation always means agreement is needed.
            if (item != null && prefVal.equals(item.getUpdated())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holder idiom: the nested class is loaded only when getInstance first reads INSTANCE.
     */
    private static class InstanceHolder {
        static final BookLibrary INSTANCE = new BookLibrary();
    }

}
