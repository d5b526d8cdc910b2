/*
 * Shows a book's readable text items page by page in a list, with controls that step through items
 * and pages and drive speech playback through a SpeechListener. load creates one PageLoader per
 * page. Each loader gathers the page's linked elements from the book session, requests the source
 * files of its range-1 items, and reports back when all of its requests have answered. Once every
 * loader has reported, pageLoadCallback picks a starting page and item and shows the list. Row
 * text is built lazily per page from a static MeCL engine that all instances share. selectItem is
 * the single place that changes page or item: it refreshes the list, scroll position, controls and
 * listener, and the playing flag decides whether the new item starts playing. load must run before
 * any navigation, and release cancels the loaders and frees the shared engine.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.document.BookLayout;
import jp.co.dalvozo.library.document.ContentsData;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.dialog.PlaybackRateDialog;
import jp.co.dalvozo.speech.engine.SpeechController;

/**
 * The SpeechView shows the readable items of the book's pages, with controls
 * for playback and for moving between items and pages.
 */
public class SpeechView extends LinearLayout implements View.OnClickListener {

    // ---- Interface SpeechListener ----------------------------------------------------------------
    public interface SpeechListener
    {
        // Called when the selected page or item has changed
        void onStateChanged( SpeechView sender );

        // Called to play the given element
        void onPlayItem( SpeechView sender, ElementInfo elem );

        // Called to change the playback state
        void onSetPlaying( SpeechView sender, boolean resetItems );

        // Called to resume playback
        void onPlay( SpeechView sender );

        // Called to pause the item that is playing
        void onPause( SpeechView sender );

        // Called to determine whether the current item can play or not
        boolean canPlay( SpeechView sender );

        // Called to determine whether the current item is currently playing or not
        boolean isPlayingItem( SpeechView sender );
    }

    // ---- SpeechItem ------------------------------------------------------------------------------
    public static class SpeechItem {
        /**
         * The element is sent to the listener by startPlayback, and its asset id is what
         * getCurrentAssetId returns and what the highlight search in pageLoadCallback matches.
         */
        public final ElementInfo element;

        /**
         * Null when the source entry is missing, the engine could not be opened or reading threw;
         * empty when the range start equals its end.
         */
        public final String text;

        public SpeechItem(ElementInfo element, String text ) {
            this.element = element;
            this.text = text;
        }
    }


    // ---- Keys ------------------------------------------------------------------------------------

    static private final String TAG = "aa";

    // --------------------------------------------------------------------------------
    // SpeechList

    private final ListView speechList;

    /**
     * Set by load. When non-empty, the first item on the load page whose asset id equals it
     * becomes the initial selection; otherwise the first item is chosen.
     */
    private String highlightAssetId = null;

    /**
     * A tap keeps the current page, selects the tapped row and plays it. selectItem only reloads
     * the page when items is null, and startPlayback then hands that row's element to the
     * listener.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listener != null) {
                selectItem(currentPageIndex, position);
                startPlayback();
            }
        }
    };


    /**
     * The adapter reads items and currentItemIndex directly, so each change to either must be
     * followed by notifyDataSetChanged, as selectItem and the stop paths of playNext and
     * playPrevious do.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return (items==null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return (items==null) ? null : items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (!(convertView instanceof LinearLayout)) {  //LinearLayoutを使うので
                convertView = inflate(getContext(), R.layout.mrsw_speech_list_item, null);
            }
            // The selected row is drawn in the accent color and all others in black, so the
            // highlight only moves when the list is notified.
            final View v = convertView.findViewById(R.id.mrsw_speech_list_item_text);
            if (v instanceof TextView) {
                final TextView tv = (TextView) v;
                tv.setText(items.get(i).text);
                tv.setTextColor(ContextCompat.getColor(i == currentItemIndex ?
                        getContext() : getContext(), i == currentItemIndex ? R.color.mrsw_colorAccent : R.color.mrsw_black));
            }
            return convertView;
        }
    };


    // --------------------------------------------------------------------------------
    // Controls

    private final TextView pageText;

    /**
     * Every button starts disabled and is enabled only through updateControls, which first runs
     * once every page loader has reported.
     */
    private final ImageButton playPauseButton;
    private final ImageButton nextItemButton;
    private final ImageButton previousItemButton;
    private final ImageButton bookmarkButton;
    private final ImageButton nextPageButton;
    private final ImageButton previousPageButton;
    private final ImageButton settingsButton;

    /**
     * Made visible by load and hidden only by the posted step of pageLoadCallback, which also
     * reveals the list.
     */
    private final ProgressBar progressBar;
    // ---- Internal Variables ----------------------------------------------------------------------

    private LibraryManager library;

    /**
     * Set once from the constructor argument; it receives state changes and all playback requests.
     */
    private final SpeechListener listener;

    // Number of pages
    private int pageCount;

    /**
     * One loader per page index, created by load and cleared by release. While it is null,
     * getItemsForPage returns null, page searches find nothing and pageLoadCallback returns early.
     */
    private PageLoader[] pageLoaders = null;

    // Whether the book is in spread mode or not
    private boolean spreadMode = false;

    // Current page being shown
    private int currentPageIndex = -1;

    // Currently selected speech item index
    private int currentItemIndex = -1;

    // Currently loaded speech items
    private List<SpeechItem> items = null;

    // Whether speech is playing
    private boolean playing = false;

    /**
     * Toggled by the bookmark button; within this class it only changes that button's icon and
     * tint.
     */
    boolean bookmarked = false;

    // Shared MeCL instance
    private static MeCL sharedEngine;


    // ---- Constructor -----------------------------------------------------------------------------
    public SpeechView(Context context, SpeechListener speechListener) {
        super(context);
        // The layout is inflated into this view itself, which is why the findViewById calls below
        // find its children.
        inflate(context, R.layout.mrsw_activity_speech, this);

        listener = speechListener;

        // Speech list setup
        speechList = (ListView) findViewById(R.id.mrsw_speech_list);
        speechList.setAdapter(adapter);
        speechList.setOnItemClickListener(itemClickListener);
        speechList.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); // アクセシビリティ無効　無視領域

        // Controls setup
        pageText = (TextView) findViewById(R.id.mrsw_speech_page_text);

        playPauseButton = (ImageButton) findViewById(R.id.mrsw_speech_play_pause_button);
        playPauseButton.setEnabled(false);
        playPauseButton.setOnClickListener(this);
        // Item controls use the accent state list and the page, bookmark and settings buttons use
        // the black one, so each tint follows its button's state.
        ImageViewCompat.setImageTintList(playPauseButton, ResourcesCompat.getColorStateList(getResources(), R.color.mrsw_accent_state_list, null));

        nextItemButton = (ImageButton) findViewById(R.id.mrsw_speech_next_button);
        nextItemButton.setEnabled(false);
        nextItemButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(nextItemButton, ResourcesCompat.getColorStateList(getResources(), R.color.mrsw_accent_state_list, null));


        previousItemButton = (ImageButton) findViewById(R.id.mrsw_speech_previous_button);
        previousItemButton.setEnabled(false);
        previousItemButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(previousItemButton, ResourcesCompat.getColorStateList(getResources(), R.color.mrsw_accent_state_list, null));

        bookmarkButton = (ImageButton) findViewById(R.id.mrsw_speech_bookmark_button);
        bookmarkButton.setEnabled(false);
        bookmarkButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(bookmarkButton, ResourcesCompat.getColorStateList(getResources(), R.color.mrsw_black_state_list, null));

        nextPageButton = (ImageButton) findViewById(R.id.mrsw_speech_next_page_button);
        nextPageButton.setEnabled(false);
        nextPageButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(nextPageButton, ResourcesCompat.getColorStateList(getResources(), R.color.mrsw_black_state_list, null));

        previousPageButton = (ImageButton) findViewById(R.id.mrsw_speech_previous_page_button);
        previousPageButton.setEnabled(false);
        previousPageButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(previousPageButton, ResourcesCompat.getColorStateList(getResources(), R.color.mrsw_black_state_list, null));

        settingsButton = (ImageButton) findViewById(R.id.mrsw_speech_settings_button);
        settingsButton.setEnabled(false);
        settingsButton.setOnClickListener(this);
        ImageViewCompat.setImageTintList(settingsButton, ResourcesCompat.getColorStateList(getResources(), R.color.mrsw_black_state_list, null));

        progressBar = (ProgressBar) findViewById(R.id.mrsw_speech_list_progress);
    }


    // ---- PageLoader ------------------------------------------------------------------------------

    private static class PageLoader {

        // ---- LoadCallback

        public interface LoadCallback {
            /**
             * Runs on the loader's handler thread after the last outstanding download for this
             * loader has reported.
             */
            void onPageLoaded(PageLoader sender);
        }

        // ---- PageInfo ----------------------------------------------------------------------------

        private class PageInfo {
            // Page index in the book of this page
            private int pageIndex = -1;

            // True for spread view
            private boolean spreadPage = false;

            // Size of this page or spread
            private Rect bounds = new Rect();

            // Images on the page
            private ArrayList<BookLayout.Page.Canvas2.Image> pageItems = null;

            // Pixel offsets for non-spread pages
            private int offsetX = 0;
            private int offsetY = 0;
        }


        // ---- PageText ----------------------------------------------------------------------------

        private class PageText {
            // Index of the text page in the book for this page
            private int index = -1;

            // Text asset path
            private String assetId = null;

            // Text location and size
            private Rect area = null;
        }

        // ---- PageState ---------------------------------------------------------------------------
        private class PageState {
            /**
             * init replaces all three together; the annotation list inside is only filled
             * afterwards, by the PageLoader constructor.
             */
            public PageInfo info = null;
            public PageText text = null;
            public Annotations annotations = null;

            /**
             * A spread takes the whole page rect and all of its entries. A single page uses one
             * entry's rect and keeps that entry's x and y as the offset used by toRect. The text
             * page number comes from the index and spread flag; assetId and area stay null when
             * the session has no such page.
             */
            private void init(int index, boolean spread) {
                // Initialize state when the pageIndex changes
                PageInfo pageInfo = new PageInfo();
                PageText pageText = new PageText();
                Annotations pageAnnotations = new Annotations();
                // Page information
                pageInfo.pageIndex = index;
                pageInfo.spreadPage = spread;

                if (spread) {
                    // Spread information
                    pageInfo.bounds = library.getBookSession().getPageRect(index);
                    pageInfo.pageItems = library.getBookSession().getEntriesOf(index);
                } else {
                    // Single page information
                    pageInfo.bounds = library.getBookSession().getEntryRect(index);
                    pageInfo.pageItems = new ArrayList<>();
                    BookLayout.Page.Canvas2.Image image = library.getBookSession().getEntry(index);
                    if (image != null) {
                        pageInfo.pageItems.add(image);
                        pageInfo.offsetX = image.getX();
                        pageInfo.offsetY = image.getY();
                    }
                }

                // Text information
                pageText.index = library.getBookSession().getPageNumberFor(index, spread);
                BookLayout.Page page = library.getBookSession().getPage(pageText.index);
                if (page != null) {
                    pageText.assetId = page.getId();
                    pageText.area = page.getBounds();
                }

                // Assigned only at the end, so readers never see a mix of old and new page parts.
                info = pageInfo;
                text = pageText;
                annotations = pageAnnotations;
            }

            // ---- Annotations -------------------------------------------------------------------------

            private class Annotations {
                /**
                 * Null until buildAnnotations runs, and the guard below makes later calls no-ops.
                 * Once built, unused visible zones come first, followed by media, asset, page-link
                 * and jump elements in that order.
                 */
                private ArrayList<ElementInfo> annotationList = null;

                /**
                 * Returns null for an empty id or an unknown zone name. A zone whose index is not
                 * 1 is converted with its own toRect; a zone with index 1 is scaled against the
                 * text area. In single-page mode both results are shifted by the entry offset.
                 */
                private Rect toRect(String regionId) {
                    if (TextUtils.isEmpty(regionId)) {
                        return null;
                    }
                    BookLayout.Page.Zone zone = library.getBookSession().getAttributeByName(pageState.text.index, regionId);
                    if (zone != null) {
                        Rect dst = null;
                        if (zone.getIndex() != 1) {
                            dst = zone.toRect();
                            // If this is a single page, offset the region
                            if (!pageState.info.spreadPage) {
                                dst.offset(-pageState.info.offsetX, -pageState.info.offsetY);
                            }
                        } else {
                            // Zone values are percentages of the text area
                            float w = pageState.text.area.width();
                            float h = pageState.text.area.height();
                            dst = new Rect(
                                    Math.round(zone.getX() * w / 100.0f),
                                    Math.round(zone.getY() * h / 100.0f),
                                    Math.round((zone.getX() + zone.getWidth()) * w / 100.0f),
                                    Math.round((zone.getY() + zone.getHeight()) * h / 100.0f));
                            // If this is a single page, offset the region
                            if (!pageState.info.spreadPage) {
                                dst.offset(-pageState.info.offsetX, -pageState.info.offsetY);
                            }
                        }
                        return dst;
                    }
                    return null;
                }

                private void buildAnnotations()
                {
                    // Only build the list of annotations once
                    if (annotationList != null)
                        return;

                    annotationList = new ArrayList<>();

                    // Zones of the page; those not used by another annotation remain at the end
                    HashMap<String, BookLayout.Page.Zone> hiddenZone = new HashMap<>();
                    HashMap<String, BookLayout.Page.Zone> tmp = library.getBookSession().getAttributeMap(pageState.text.index);
                    if ( tmp != null )
                    {
                        Set<String> keys = tmp.keySet();
                        for (String k : keys)
                        {
                            hiddenZone.put(k, null);
                        }
                    }

                    // Only keep annotations that intersect the page
                    Rect pageRect = new Rect(0, 0, pageState.info.bounds.width(), pageState.info.bounds.height());

                    ArrayList<BookLayout.Page.Media> mediaList = library.getBookSession().getLinks(pageState.text.index);
                    if ( mediaList != null )
                    {
                        for (BookLayout.Page.Media media : mediaList)
                        {
                            ContentsData.Section section = library.getBookSession().getTableByName(media.getAsset());
                            if (section != null)
                            {
                                // Only media with a known section get here. The region name is
                                // removed from hiddenZone further down even when the region is off
                                // the page, so that zone is not also listed as an unused zone.
                                Rect region = toRect(media.getRegion());
                                if (DisplayUtils.intersects(pageRect, region))
                                {
                                    ElementInfo elem = new ElementInfo();
                                    elem.setType(1);
                                    elem.setAssetId(media.getAsset());
                                    elem.setRangeId(media.getRange());
                                    elem.setRegionId(media.getRegion());
                                    elem.setRegionRect(region);
                                    elem.setDestinationRect(toRect(media.getDestination()));
                                    elem.setTarget(media.getTarget());
                                    ArrayList<ContentsData.Section.Item> itemList = section.getItems();
                                    if ( itemList != null )
                                    {
                                        // Each item's source type is tried in order. A MeCL source
                                        // counts only while the library is authenticated, and a
                                        // none source never counts. The element is added once,
                                        // with the first source that counts; if no source counts,
                                        // it is dropped.
                                        for (ContentsData.Section.Item item : itemList)
                                        {
                                            elem.setSourceType(item.getType());
                                            if (elem.isMecl())
                                            {
                                                if (!library.isAuthenticated())
                                                    continue;
                                            }
                                            else if (elem.isNone())
                                            {
                                                continue;
                                            }
                                            // Add the element with the first usable source
                                            annotationList.add(elem);
                                            break;
                                        }
                                    }
                                }
                                if ( hiddenZone.containsKey(media.getRegion()) )
                                {
                                    hiddenZone.remove(media.getRegion());
                                }
                            }
                        }
                    }

                    ArrayList<BookLayout.Page.Asset> assetList = library.getBookSession().getLinkList(pageState.text.index);
                    if ( assetList != null )
                    {
                        // Same as the media loop, except there is no range, no destination and no
                        // authentication check.
                        for (BookLayout.Page.Asset asset : assetList)
                        {
                            ContentsData.Section section = library.getBookSession().getTableByName(asset.getAsset());
                            if (section != null)
                            {
                                Rect region = toRect(asset.getRegion());
                                if (DisplayUtils.intersects(pageRect, region))
                                {
                                    ElementInfo elem = new ElementInfo();
                                    elem.setType(2);
                                    elem.setAssetId(asset.getAsset());
                                    elem.setRegionId(asset.getRegion());
                                    elem.setRegionRect(region);
                                    ArrayList<ContentsData.Section.Item> itemList = section.getItems();
                                    if ( itemList != null )
                                    {
                                        for (ContentsData.Section.Item item : itemList)
                                        {
                                            elem.setSourceType(item.getType());
                                            if (elem.isNone())
                                                continue;
                                            // Add the element with the first usable source
                                            annotationList.add(elem);
                                            break;
                                        }
                                    }
                                }
                                if ( hiddenZone.containsKey(asset.getRegion()) )
                                {
                                    hiddenZone.remove(asset.getRegion());
                                }
                            }
                        }
                    }

                    ArrayList<BookLayout.Page.PageLink> pageLinkList = library.getBookSession().getAnnotations(pageState.text.index);
                    if ( pageLinkList != null )
                    {
                        // Page links need no section lookup. The region is converted once for the
                        // test and again for the stored rect.
                        for (BookLayout.Page.PageLink pageLink : pageLinkList)
                        {
                            if (DisplayUtils.intersects(pageRect, toRect(pageLink.getRegion())))
                            {
                                ElementInfo elem = new ElementInfo();
                                elem.setType(3);
                                elem.setPageId(pageLink.getPage());
                                elem.setRegionId(pageLink.getRegion());
                                elem.setRegionRect(toRect(pageLink.getRegion()));
                                annotationList.add(elem);
                            }
                            if (hiddenZone.containsKey(pageLink.getRegion()))
                            {
                                hiddenZone.remove(pageLink.getRegion());
                            }
                        }
                    }

                    ArrayList<BookLayout.Page.Jump> jumpLinkList = library.getBookSession().getSections(pageState.text.index);
                    if ( jumpLinkList != null )
                    {
                        // Jump links also carry the converted destination region, which is null
                        // when the destination name is empty or unknown.
                        for (BookLayout.Page.Jump jumpLink : jumpLinkList)
                        {
                            if (DisplayUtils.intersects(pageRect, toRect(jumpLink.getRegion())))
                            {
                                ElementInfo elem = new ElementInfo();
                                elem.setType(4);
                                elem.setRegionId(jumpLink.getRegion());
                                elem.setRegionRect(toRect(jumpLink.getRegion()));
                                elem.setDestinationRect(toRect(jumpLink.getDestination()));
                                annotationList.add(elem);
                            }
                            if (hiddenZone.containsKey(jumpLink.getRegion()))
                            {
                                hiddenZone.remove(jumpLink.getRegion());
                            }
                        }
                    }

                    // Insert the remaining visible zones at the front
                    if ( tmp != null )
                    {
                        // i counts the insertions, so unused zones keep the HashMap's iteration
                        // order (which is unspecified) but all sit ahead of every link element.
                        int i = 0;
                        Set<String> keys = hiddenZone.keySet();
                        for (String k : keys)
                        {
                            // The lookup cannot miss, since every key in hiddenZone was copied
                            // from tmp.
                            BookLayout.Page.Zone zone = tmp.get(k);
                            if (zone.isVisible())
                            {
                                ElementInfo elem = new ElementInfo();
                                elem.setType(4);
                                elem.setRegionId(k);
                                elem.setRegionRect(toRect(k));
                                annotationList.add(i++, elem);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Created while the loader is constructed, so download reports are handled on the thread
         * that called load.
         */
        final private Handler handler = new Handler();

        final private LibraryManager library = LibraryManager.getInstance();

        /**
         * Built once by getItems and never rebuilt, so a page keeps whatever text was readable at
         * its first request.
         */
        private List<SpeechItem> loadedItems = null;

        /**
         * Maps each source item id to whether its download has reported. It stays null until
         * loadPages runs.
         */
        private Map<String, Boolean> loadedFlags = null;

        final private PageState pageState = new PageState();

        final private LoadCallback callback;

        public PageLoader(int pageIndex, boolean spread, LoadCallback load) {
            // init must come first, because buildAnnotations and toRect read pageState.info and
            // pageState.text. Both steps run synchronously here; no download starts until
            // loadPages.
            pageState.init(pageIndex, spread);
            pageState.annotations.buildAnnotations();

            callback = load;
        }

        /**
         * Null flags mean loadPages has not run, so the result is false. An empty map gives true.
         * Example: {a=true, b=false} gives false.
         */
        private boolean allLoaded() {
            if (loadedFlags == null) {
                return false;
            }

            for (Map.Entry<String, Boolean> entry : loadedFlags.entrySet()) {
                if (!entry.getValue()) {
                    return false;
                }
            }

            return true;
        }

        /**
         * The first call reads each item's text through the shared engine. Later calls return the
         * cached list, even an empty one.
         */
        public List<SpeechItem> getItems() {
            if (loadedItems == null) {
                loadedItems = buildItems(pageState.annotations.annotationList);
            }

            return loadedItems;
        }

        /**
         * Keeps only range-1 elements, in annotation order, so list rows line up with this order;
         * all other elements are skipped.
         */
        public List<SpeechItem> buildItems( List<ElementInfo> elemList ) {
            List<SpeechItem> itemList = new ArrayList<>();

            LibraryManager libMgr = LibraryManager.getInstance();

            for (ElementInfo elem : elemList) {
                if (elem == null)
                    continue;
                if (isRange1Item(elem))
                {
                    ContentsData.Section.Item item = libMgr.getBookSession().getDefaultEntry(elem.getAssetId());
                    String text = null;
                    if ( item != null )
                    {
                        // Start and end positions of the element's range within the asset. When
                        // they are equal, the text is empty and the engine is not asked.
                        int pos0 = libMgr.getBookSession().getIntValue(elem.getAssetId(), elem.getRangeId());
                        int pos1 = libMgr.getBookSession().getIntValueForName(elem.getAssetId(), elem.getRangeId());

                        // Pull the text of the range from the shared engine
                        MeCL engine = openEngine(320);
                        if ( engine != null )
                        {
                            // The engine is static and shared, so switching its data source and
                            // reading from it must happen together, without another caller
                            // switching the source in between.
                            synchronized(engine)
                            {
                                try
                                {
                                    engine.setDataSourceMag(item.getId());
                                    if ( pos0 == pos1 )
                                        text = "";
                                    else
                                        text = engine.getReadableText(pos0+2, pos1+2, false, null);
                                }
                                catch(Exception e)
                                {
                                }
                            }
                        }
                    }

                    // The item is added whatever happened above, so one row exists for every
                    // range-1 element.
                    itemList.add(new SpeechItem(elem, text));
                }
            }

            return itemList;
        }

        public void loadPages() {
            if ((pageState.annotations != null) && (pageState.annotations.annotationList != null)) {
                // One flag per distinct source id of the range-1 elements; elements that share a
                // source collapse into one key and one request. Pages with no range-1 elements
                // keep an empty map and count as loaded at once.
                loadedFlags = new HashMap<>();
                for (ElementInfo elem : pageState.annotations.annotationList) {
                    if (elem == null)
                        continue;
                    if (isRange1Item(elem)) {
                        ContentsData.Section.Item item = library.getBookSession().getDefaultEntry(elem.getAssetId());
                        if (item != null) {
                            loadedFlags.put(item.getId(), false);
                        }
                    }
                }

                Set<Map.Entry<String, Boolean>> items = loadedFlags.entrySet();

                for (Map.Entry<String, Boolean> entry : items) {
                    // All flags exist before the first request starts, so allLoaded cannot turn
                    // true while later ids are still missing from the map.
                    library.downloadFile(entry.getKey(), 30000, loadListener );
                }
            }
        }

        /**
         * Called once per finished request. Posting to the handler moves the flag update onto the
         * loader's thread, where allLoaded and the callback also run.
         */
        private final Callbacks.OnTextSelectedListener loadListener = new Callbacks.OnTextSelectedListener() {
            @Override
            public void onTextSelected(final String book, int status, final int speechStatus) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any speech status marks the download finished, so a failed download
                        // does not keep this loader from reporting loaded.
                        if (loadedFlags != null)
                        {
                            // Update the loaded status of this item
                            if ( allLoaded() )
                            {
                                // Everything was already loaded, so just return
                                return;
                            }
                            // The id reported by the download is marked done; whether the download
                            // succeeded is not checked.
                            loadedFlags.put(book, true);
                            if ( allLoaded() )
                            {
                                if ( callback != null )
                                {
                                    callback.onPageLoaded(PageLoader.this);
                                }
                            }
                        }
                    }
                });
            }
        };

        /**
         * Called by release for each loader. pageLoaders is set to null there too, so a report
         * arriving after this still finds pageLoadCallback returning early.
         */
        public void cancelLoad() {
            library.unregisterListener(loadListener);
        }
    }


    // ---- publics ----------------------------------------------------------------------------

    public static boolean isRange1Item(ElementInfo elem)
    {
        // Only these elements get list rows, text and source downloads: type 1, a MeCL source and
        // the range id "range1".
        return ((elem.getType() == 1) && elem.isMecl() && elem.getRangeId().equals("range1"));
    }

    /**
     * Searches forward only, then wraps from the start if asked, and never returns pageIndex
     * itself. Example: with 5 pages and pageIndex 3, the order checked is 4, then 0, 1, 2; -1
     * means none has items.
     */
    private int findNextPage(int pageIndex, boolean doWrap) {
        // Find the next page with items
        for (int i = pageIndex + 1; i < pageCount; i++) {
            if (pageHasItems(i)) {
                return i;
            }
        }

        // If wrapping is enabled, start from the first page
        if (doWrap) {
            for (int i = 0, n = pageIndex; i < n; i++) {
                if (pageHasItems(i)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * The one method that changes the selection. An item index of -1 selects a page without an
     * item, which skips scrolling and playback.
     */
    private void selectItem(int pageIndex, int itemIndex) {
        boolean pageChanged = false;
        boolean itemChanged = false;

        // Check for a page change
        if ((currentPageIndex != pageIndex) || (items == null)) {
            if ((pageIndex >= 0) && (pageIndex < pageCount)) {
                // New page
                currentPageIndex = pageIndex;
                // The item is reset so the item check below always counts as a change when the
                // requested item is not -1.
                currentItemIndex = -1;
                pageChanged = true;

                // Get the item list for the new page
                items = getItemsForPage(currentPageIndex);

                // Update the page label
                pageText.setText(library.getBookSession().getPageLabel(getContext(), currentPageIndex, spreadMode, " - "));
            }
        }

        // Check for an item change
        if (currentItemIndex != itemIndex) {
            currentItemIndex = itemIndex;
            itemChanged = true;
        }

        // Update settings
        if (pageChanged || itemChanged) {
            adapter.notifyDataSetChanged();

            if (currentItemIndex != -1) {
                // An item at or above the first visible row is pinned to the top. One at or below
                // the last visible row is placed one row height above the bottom; for example, a
                // 600px list with 60px rows puts its top at 540.
                if (currentItemIndex <= speechList.getFirstVisiblePosition()) {
                    speechList.setSelectionFromTop(currentItemIndex, 0);
                } else if (currentItemIndex >= speechList.getLastVisiblePosition()) {
                    int offset = 0;
                    if (speechList.getChildCount() > 0) {
                        View view = speechList.getChildAt(0);
                        if (view != null) {
                            offset = view.getHeight();
                        }
                    }
                    speechList.setSelectionFromTop(currentItemIndex, speechList.getHeight() - offset);
                }

                // While playing, the newly selected item is played at once; otherwise the speech
                // controller is stopped.
                if (playing) {
                    startPlayback();
                } else {
                    SpeechController.stopPlayback();
                }
            }

            updateControls();

            // The listener is told only when the page or item actually changed.
            listener.onStateChanged(this);
        }
    }

    /**
     * The mirror of findNextPage. Example: with 5 pages and pageIndex 1, the order checked is 0,
     * then, when wrapping, 4, 3, 2.
     */
    private int findPreviousPage(int pageIndex, boolean doWrap) {
        // Find the previous page with items
        for (int i = pageIndex - 1; i >= 0; i--) {
            if (pageHasItems(i)) {
                return i;
            }
        }

        // If wrapping is enabled, start from the last page
        if (doWrap) {
            for (int i = pageCount - 1, n = pageIndex; i > n; i--) {
                if (pageHasItems(i)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Null before load, after release or for an out-of-range index. Otherwise the call may build
     * the page's items on demand.
     */
    private List<SpeechItem> getItemsForPage(int pageIndex) {
        // Get the items for the target page
        if (pageLoaders != null) {
            if ((pageIndex >= 0) && (pageIndex < pageCount)) {
                return pageLoaders[pageIndex].getItems();
            }
        }

        return null;
    }

    /**
     * The first call for a page builds its items through the engine, so page searches in
     * updateControls can be costly until every page has been visited once.
     */
    private boolean pageHasItems(int pageIndex) {
        List<SpeechItem> items = getItemsForPage(pageIndex);
        boolean test;
        test = (items != null) && (items.size() > 0);
        return test;
    }

    /**
     * Creates the static engine on first use and returns it. contentMode is only used at creation;
     * later callers get the existing engine, whatever mode they pass.
     */
    private static MeCL openEngine(int contentMode) {
        // Get and update the shared MeCL instance
        if (sharedEngine == null) {
            try {
                String basePath = LibraryManager.getInstance().getBasePath();
                int bookType = LibraryManager.getInstance().getBookType();
                int displayMode = LibraryManager.getInstance().getDisplayMode();

                MeCLTables mecl = LibraryManager.getInstance().getBookSession().getTables();
                sharedEngine = new MeCL(basePath, contentMode, bookType, displayMode, mecl);
                sharedEngine.initializeDoc();

                // Get the bookform
                Bookform bookform = new Bookform(sharedEngine.loadMccBookform());
                sharedEngine.updateBookform(bookform);
            } catch (Exception e) {
                if (sharedEngine != null) {
                    sharedEngine.release();
                    sharedEngine = null;
                }
            }
        }

        return sharedEngine;
    }

    /**
     * The engine is static, so this frees it for every SpeechView; the next openEngine builds a
     * new one.
     */
    public static void releaseEngine() {
        // Release the shared MeCL engine
        if (sharedEngine != null) {
            sharedEngine.release();
            sharedEngine = null;
        }
    }

    /**
     * Example: with 3 items, index 2 is true only if a later page has items (no wrapping), index 0
     * is true, and no selection is false.
     */
    private boolean hasNextItem() {
        // Check whether there is another item
        if ((currentItemIndex < 0) || (items == null)) {
            return false;
        } else if (currentItemIndex == items.size() - 1) {
            return findNextPage(currentPageIndex, false) != -1;
        } else {
            return true;
        }
    }

    /**
     * Example: index 0 is true only if an earlier page has items, without wrapping; any higher
     * index is true.
     */
    private boolean hasPreviousItem() {
        // Check whether there is another item
        if ((currentItemIndex < 0) || (items == null)) {
            return false;
        } else if (currentItemIndex == 0) {
            return findPreviousPage(currentPageIndex, false) != -1;
        } else {
            return true;
        }
    }


    // ---- Public Methods --------------------------------------------------------------------------

    public void release() {
        // Clean up resources
        releaseEngine();

        // Each loader is cancelled and dropped. A null array makes a pending pageLoadCallback
        // return early and empties every page search.
        if (pageLoaders != null) {
            for (int i = 0; i < pageLoaders.length; i++) {
                if (pageLoaders[i] != null) {
                    pageLoaders[i].cancelLoad();
                    pageLoaders[i] = null;
                }
            }

            pageLoaders = null;
        }
    }


    /**
     * Must run before any navigation, since library, pageCount and the loaders are set only here.
     * Every loader builds its annotations synchronously in this loop. pageIndex is stored, but
     * nothing is selected until all loaders have reported.
     */
    public void load(int pageIndex, boolean isSpreadMode, String hexa ) {
        library = LibraryManager.getInstance();

        spreadMode = isSpreadMode;
        highlightAssetId = hexa;

        // The page count depends on spread mode, so loaders and page indices are spread indices
        // when spreadMode is true.
        pageCount = library.getBookSession().getCount(spreadMode);

        pageLoaders = new PageLoader[pageCount];
        boolean nothingToLoad = true;
        for (int i = 0; i < pageCount; i++) {
            pageLoaders[i] = new PageLoader(i, spreadMode, pageLoadCallback);
            pageLoaders[i].loadPages();
            // nothingToLoad stays true only when every page's flag map is empty, meaning no
            // request was started at all.
            if (!pageLoaders[i].allLoaded()) {
                nothingToLoad = false;
            }
        }

        currentPageIndex = pageIndex;

        progressBar.setVisibility(View.VISIBLE);

        // With nothing to download no loader calls back, so completion is reported here once.
        if (nothingToLoad) {
            // Posted so the callback runs after load returns. The null sender is fine because
            // onPageLoaded never reads it.
            post(new Runnable() {
                public void run() {
                    pageLoadCallback.onPageLoaded(null);
                }
            });
        }
    }


    /**
     * This is called each time one loader finishes. It proceeds only when every loader reports
     * loaded. If no page has any range-1 items, no loader ever calls this, and load calls it once
     * instead.
     */
    private final PageLoader.LoadCallback pageLoadCallback = new PageLoader.LoadCallback() {
        @Override
        public void onPageLoaded( PageLoader sender ) {
            // Set to null by release, so a report arriving after release is ignored.
            if (pageLoaders == null) {
                return;
            }

            // Continue only when all pages have been loaded
            boolean allLoaded = true;
            for (int i = 0; i < pageCount; i++) {
                if (!pageLoaders[i].allLoaded()) {
                    allLoaded = false;
                    break;
                }
            }
            if ( allLoaded )
            {
                // If the load page has no items, the search goes forward with wrapping; if no page
                // has items, it falls back to the load page.
                int nextIndex = currentPageIndex;
                if (!pageHasItems(currentPageIndex)) {
                    nextIndex = findNextPage(currentPageIndex, true);
                    if (nextIndex == -1)
                        nextIndex = currentPageIndex;
                }

                int itemIndex = 0;
                // The highlight id is looked up among the items of the page passed to load;
                // without a match, the first item is used.
                if ( !TextUtils.isEmpty(highlightAssetId) )
                {
                    List<SpeechItem> items = getItemsForPage(currentPageIndex);
                    if ( items != null )
                    {
                        int n = items.size();
                        for ( int i = 0; i < n; i++ )
                        {
                            SpeechItem speechItem = items.get(i);
                            if ( highlightAssetId.equals(speechItem.element.getAssetId()) )
                            {
                                itemIndex = i;
                                break;
                            }
                        }
                    }
                }

                updateControls();
                // This first step switches to the page with nothing selected, which fills the list
                // without scrolling or playing.
                selectItem(nextIndex, -1);

                final int toPage = nextIndex;
                final int toItem = itemIndex;

                // Select the item and resume playback if enabled
                post( new Runnable() {
                    public void run()
                    {
                        // The posted step selects the actual item on a later pass of the message
                        // queue, after the list has been given the new page's data.
                        selectItem(toPage, toItem);
                        // Playback resumes only when the auto-play preference is on and the speech
                        // controller reports that it is playing.
                        if (library.getViewerPreferences().isSpeechViewerAutoPlayEnabled() && SpeechController.isPlaying())
                        {
                            startPlayback();
                        }
                        speechList.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    };

    public boolean isPlaying() {
        return playing;
    }

    /**
     * The flag is set before the listener call so later selections keep playing. Nothing happens
     * without a listener or a valid current item.
     */
    public void startPlayback() {
        if (listener != null) {
            if ((items != null) && (currentItemIndex >= 0) && (currentItemIndex < items.size())) {
                playing = true;
                SpeechItem item = items.get(currentItemIndex);
                listener.onPlayItem(this, item.element);
                updateControls();
            }
        }
    }

    /**
     * Moves to the next item on the page, else to the first item of the next page with items,
     * without wrapping. selectItem plays the new item only if playing is already true.
     */
    public void playNext() {
        if ((currentPageIndex != -1) && (currentItemIndex != -1)) {
            if (items != null) {
                if (currentItemIndex + 1 < items.size()) {
                    selectItem(currentPageIndex, currentItemIndex + 1);
                } else {
                    int nextPageIndex = findNextPage(currentPageIndex, false);
                    if (nextPageIndex != -1) {
                        selectItem(nextPageIndex, 0);
                    } else {
                        // Stop at the last page
                        playing = false;
                        listener.onSetPlaying(this, false);
                        adapter.notifyDataSetChanged();
                        updateControls();
                    }
                }
            }
        }
    }

    /**
     * The previous page was found through pageHasItems, so its list is non-empty and the last
     * index is valid.
     */
    public void playPrevious() {
        if ((currentPageIndex != -1) && (currentItemIndex != -1)) {
            if (items != null) {
                if (currentItemIndex - 1 >= 0) {
                    selectItem(currentPageIndex, currentItemIndex - 1);
                } else {
                    int nextPageIndex = findPreviousPage(currentPageIndex, false);
                    if (nextPageIndex != -1) {
                        List<SpeechItem> nextItems = getItemsForPage(nextPageIndex);
                        if (nextItems != null) {
                            selectItem(nextPageIndex, nextItems.size() - 1);
                        }
                    } else {
                        // Stop at the first page
                        playing = false;
                        listener.onSetPlaying(this, false);
                        adapter.notifyDataSetChanged();
                        updateControls();
                    }
                }
            }
        }
    }


    /**
     * Play/pause is always enabled once this runs, and its icon and spoken description show the
     * action a press would take. Page buttons follow the page searches without wrapping.
     */
    public void updateControls()
    {
        playPauseButton.setEnabled(true);
        if (playing) {
            playPauseButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.mrsw_ic_speech_pause));
            playPauseButton.setContentDescription(getResources().getString(R.string.mrsw_content_description_pause));
        } else {
            playPauseButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.mrsw_ic_speech_play));
            playPauseButton.setContentDescription(getResources().getString(R.string.mrsw_content_description_play));
        }

        nextItemButton.setEnabled(hasNextItem());
        previousItemButton.setEnabled(hasPreviousItem());
        bookmarkButton.setEnabled(true);
        nextPageButton.setEnabled(findNextPage(currentPageIndex, false) != -1);
        previousPageButton.setEnabled(findPreviousPage(currentPageIndex, false) != -1);
        settingsButton.setEnabled(true);
    }

    /**
     * Null when nothing is selected or no items are loaded.
     */
    public String getCurrentAssetId()
    {
        String assetId = null;
        if ( (items != null) && (currentItemIndex != -1) )
        {
            SpeechItem item = items.get(currentItemIndex);
            if ( item != null )
            {
                assetId = item.element.getAssetId();
            }
        }
        return assetId;
    }

    public int getCurrentPageIndex()
    {
        return currentPageIndex;
    }

    public boolean getSpreadMode() { return spreadMode; }

    // ---- View.OnClickListener Interface ----------------------------------------------------------

    @Override
    public void onClick( View view )
    {
        int id = view.getId();

        if ( id == R.id.mrsw_speech_play_pause_button )
        {
            if (listener != null) {
                if (currentItemIndex != -1) {
                    // When playing: pause if the listener reports the item is playing, else ask it
                    // to stop playback with a reset. When stopped: resume if the listener can,
                    // else start the current item from scratch.
                    if ( playing )
                    {
                        playing = false;
                        if (listener.isPlayingItem(this)) {
                            listener.onPause(this);
                        } else {
                            listener.onSetPlaying(this, true);
                        }
                    }
                    else
                    {
                        if (listener.canPlay(this)) {
                            playing = true;
                            listener.onPlay(this);
                        } else {
                            // Play the current item
                            startPlayback();
                        }
                    }
                } else {
                    // Play from the first item on the current page
                    selectItem(currentPageIndex, 0);
                    // Plays only if the current page has a first item, because startPlayback
                    // checks the index against the list.
                    startPlayback();
                }

                updateControls();
            }
        }
        else if ( id == R.id.mrsw_speech_previous_button )
        {
            playPrevious();
        }
        else if ( id == R.id.mrsw_speech_next_button )
        {
            playNext();
        }
        else if ( id == R.id.mrsw_speech_bookmark_button )
        {
            // Only the button's icon and tint follow this flag; nothing else reads it here.
            bookmarked = !bookmarked;

            ColorStateList stateList;
            if (bookmarked) {
                bookmarkButton.setImageResource(R.drawable.mrsw_ic_speech_bookmark_fill);
                stateList = AppCompatResources.getColorStateList(getContext(), R.color.mrsw_accent_state_list);
            } else {
                bookmarkButton.setImageResource(R.drawable.mrsw_ic_speech_bookmark);
                stateList = AppCompatResources.getColorStateList(getContext(), R.color.mrsw_black_state_list);
            }
            ImageViewCompat.setImageTintList(bookmarkButton, stateList);
        }
        else if ( id == R.id.mrsw_speech_previous_page_button ||
                  id == R.id.mrsw_speech_next_page_button )
        {
            int pagePosition = -1;

            // No wrapping: at either end the page search returns -1 and the selection stays as it
            // is.
            if ( id == R.id.mrsw_speech_next_page_button )
                pagePosition = findNextPage(currentPageIndex, false);
            else
                pagePosition = findPreviousPage(currentPageIndex, false);

            if (pagePosition != -1)
            {
                selectItem(pagePosition, 0);
            }
        }
        else if ( id == R.id.mrsw_speech_settings_button )
        {
            Context context = getContext();
            // The dialog needs a support fragment manager, so it is only shown when the view lives
            // in an AppCompatActivity.
            if ( context instanceof AppCompatActivity)
            {
                PlaybackRateDialog dialog = new PlaybackRateDialog();
                dialog.setListener(new PlaybackRateDialog.PlaybackRateListener() {

                });
                dialog.show(((AppCompatActivity)context).getSupportFragmentManager(), "SpeechViewerSettings");
            }
        }
    }
}
