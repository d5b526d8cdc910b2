/*
 * Fetches the files of one book into rootDir, either by download or by zip extraction, using up to
 * ten slots that run in parallel. open reads the index through parseIndex into entries,
 * pendingEntries and indexByName, then setupSlots creates the slots. Each slot pulls work through
 * assignEntry, starts it in startLoad, and on success takes the next entry. Every slot that runs
 * out of work or fails sets its bit in doneMask, and when all ten bits are set the load finishes
 * and progress is written through ContentCacheManager. requestFile queues prioritized files and
 * restarts idle slots, while fetchData and loadThumbnail fetch single files outside the slots.
 */
package jp.co.dalvozo.library.cache2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model2.ServerConfig;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.support.NetworkUtils;
import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.common.task.FileDownloadTask;
import jp.co.dalvozo.common.task.HttpUtils;
import jp.co.dalvozo.common.task.ZipFileTask;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.library.database.ContentSetting;
import jp.co.dalvozo.library.document.IssueSettings.ImageSources.ImageSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueCache {

    private static final String TAG = "a";

    /**
     * Both flags are static, so every instance shares them. cancel is the only method that assigns
     * cancelled, setting it to true, and syncStatus then stops raising the stored progress.
     */
    private static Boolean cancelled = false;
    /**
     * Lets one -20222 result through unchanged. A second one before any success is reported as
     * -20223. A success or enableRetry re-arms it.
     */
    private static Boolean retryAllowed = true;

    private final Context context;
    private final String bookId;
    private final String rootDir;
    private final ServerConfig source;
    /**
     * Comes from FileUtils.getUrlType: 1 selects FileDownloadTask and 2 selects ZipFileTask. Any
     * other value, including 0 when source is null, makes loads report -20223.
     */
    private int sourceMode = 0;
    /**
     * Stays 0 with the four-argument constructor and is 2 or 1 with the isInternalPath flag. It is
     * only passed on to insertContentSettings.
     */
    private int storageMode = 0;
    /**
     * Each index entry's listIndex equals its position here, which is what entries.get(listIndex)
     * relies on. indexByName maps a name to that same position.
     */
    private ArrayList<FileEntry> entries = null;
    private HashMap<String, Integer> indexByName = null;
    private int totalCount = 0;
    private int completedCount = 0;
    /**
     * The queue that slots pull from. It is also the lock that assignEntry, setupSlots,
     * requestFile and removeListener synchronize on, and requestFile keeps it ordered by sortKey.
     */
    private ArrayList<FileEntry> pendingEntries = null;
    // 各スロットの完了ビット（10スロットすべて完了で 1023）
    private static final int[] BLOCK_FLAGS = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    /**
     * 0 before loading and after a failed finish, 1 while slots run, 2 after suspend, and 16 after
     * a normal finish. claimSlot stops slots in states 0 and 2, and requestFile restarts slots
     * only from 0 or 16.
     */
    private int state = 0;
    private ArrayList<PageSlot> slots = null;
    /**
     * One transfer buffer per slot index, allocated at 32 KiB on first use in startLoad and
     * dropped by releaseBuffer.
     */
    private byte[][] buffers = new byte[10][];
    /**
     * Bit i is set once slot i has retired. The value 1023 means all ten slots are done.
     */
    private int doneMask = 0;
    private Callbacks.OnPageChangeListener listener = null;
    private String productKey;
    private JSONObject properties = null;
    /**
     * startLoad is always posted here, so slot work starts on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public IssueCache(Context context, String bookId, String rootDir, ServerConfig source) {
        this.context = context;
        this.bookId = bookId;
        this.rootDir = rootDir;
        this.source = source;
        if (source != null) {
            this.sourceMode = FileUtils.getUrlType(source.getUrl());
        }
    }

    public IssueCache(Context context, String bookId, String rootDir, ServerConfig source, boolean isInternalPath) {
        this.context = context;
        this.bookId = bookId;
        this.rootDir = rootDir;
        this.source = source;
        if (source != null) {
            this.sourceMode = FileUtils.getUrlType(source.getUrl());
        }
        // storageMode records the location kind here, where the other constructor leaves it at 0.
        this.storageMode = isInternalPath ? 2 : 1;
    }

    /**
     * Dropping the reference lets the buffer be collected. The slot's next startLoad allocates a
     * fresh one if needed.
     */
    private void releaseBuffer(int slotIndex) {
        if (this.buffers[slotIndex] != null) {
            this.buffers[slotIndex] = null;
        }
    }

    /**
     * Stores the totals together with the index file's modification stamp, so the saved progress
     * is tied to that version of the list.
     */
    private synchronized void reportProgress(int total, int completed, int keyHash) {
        ContentCacheManager.insertContentSettings(this.context, this.bookId, "", 0L, total, completed, issueListStamp(), this.storageMode, keyHash);
    }

    /**
     * The index file itself is never recorded as a cached file.
     */
    private synchronized void reportEvent(String fileName, String hash) {
        if (!"issuelist".equals(fileName)) {
            ContentCacheManager.insertCacheFile(this.context, this.bookId, fileName, hash);
        }
    }

    /**
     * Tries three sources in turn. First it takes the first queued entry that no other active slot
     * is handling, removes it from the queue and schedules it. Failing that, it takes a copy of an
     * unfinished index entry that no other slot holds. Failing both, the slot retires.
     */
    private void assignEntry(final PageSlot slot) {
        boolean assigned = false;
        synchronized (this.pendingEntries) {
            Iterator<FileEntry> it = this.pendingEntries.iterator();
            while (it.hasNext()) {
                FileEntry entry = it.next();
                boolean foundDup = false;
                Iterator<PageSlot> it2 = this.slots.iterator();
                while (it2.hasNext()) {
                    PageSlot s = it2.next();
                    // A name counts as busy only in a different slot whose bit is still clear.
                    // Retired slots keep their last entry but no longer block it.
                    if (s.entry != null && s.index != slot.index && (this.doneMask & BLOCK_FLAGS[s.index]) == 0 && TextUtils.equals(entry.name, s.entry.name)) {
                        foundDup = true;
                        break;
                    }
                }
                if (!foundDup) {
                    slot.entry = entry;
                    this.pendingEntries.remove(slot.entry);
                    // Posting defers startLoad until after the lock is released, instead of
                    // recursing into it from here or from startLoad's own cached-file path.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startLoad(slot.index);
                        }
                    });
                    assigned = true;
                    break;
                }
            }
        }
        if (!assigned) {
            Iterator<FileEntry> it = this.entries.iterator();
            while (it.hasNext()) {
                FileEntry entry = it.next();
                if (!entry.done) {
                    boolean foundDup = false;
                    Iterator<PageSlot> it2 = this.slots.iterator();
                    while (it2.hasNext()) {
                        PageSlot s = it2.next();
                        // Unlike the first pass, this check ignores doneMask, so a name held by
                        // any other slot is skipped even if that slot has retired.
                        if (s.entry != null && s.index != slot.index && TextUtils.equals(entry.name, s.entry.name)) {
                            foundDup = true;
                            break;
                        }
                    }
                    if (!foundDup) {
                        // The copy has no callback and the default sortKey. Its listIndex still
                        // points at the original, so completion marks the index entry done.
                        slot.entry = new FileEntry(entry.name, entry.hash, entry.listIndex);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startLoad(slot.index);
                            }
                        });
                        assigned = true;
                        break;
                    }
                }
            }
        }
        if (!assigned) {
            releaseBuffer(slot.index);
            this.doneMask |= BLOCK_FLAGS[slot.index];
            // Example: the last slot to retire sets the final bit, and the mask reaches 1 + 2 + …
            // + 512 = 1023.
            if (this.doneMask == 1023) {
                this.state = 16;
                finishLoad(0);
                // The zero release notice goes out only when every indexed file has been counted
                // as complete.
                if (this.totalCount == this.completedCount && this.listener != null) {
                    this.listener.onPageReleased(0);
                }
            }
        }
    }

    private String resolvePath(String fileName) {
        return FileUtils.joinPath(this.rootDir, fileName);
    }

    /**
     * Returns true when loading should stop (state 0 or 2). In that case the slot retires on the
     * spot and startLoad returns without scheduling more work.
     */
    private boolean claimSlot(int index) {
        if (this.state == 2 || this.state == 0) {
            releaseBuffer(index);
            this.doneMask |= BLOCK_FLAGS[index];
            return true;
        }
        return false;
    }

    /**
     * Compares the expected hash with the one ContentCacheManager stored for the file. A file on
     * disk with a different or no recorded hash is treated as not cached. expectedHash must not be
     * null.
     */
    private synchronized boolean verifyHash(String fileName, String expectedHash) {
        return expectedHash.equals(ContentCacheManager.getHash(this.context, this.bookId, fileName));
    }
    
    /**
     * Skips the transfer when the file is already on disk with a matching hash. Otherwise it
     * starts a zip extraction for alias-prefixed names, or a download or zip task chosen by
     * sourceMode. The task's callback then updates counters and moves the slot on.
     */
    private void startLoad(final int index) {
        final PageSlot slot = this.slots.get(index);
        final FileEntry entry = slot.entry;
        if (claimSlot(index)) {
            return;
        }
        // A cached hit reports success at once, counts the file, and pulls the next entry without
        // running any task.
        if (FileUtils.exists(resolvePath(entry.name)) && verifyHash(entry.name, entry.hash)) {
            if (entry.callback != null) {
                entry.callback.onTextSelected(entry.name, entry.sortKey, 0);
            }
            if (this.listener != null) {
                this.listener.onPageSelected(this.completedCount);
            }
            // listIndex -1 marks a request that is not in the index. The done check stops one file
            // being counted twice.
            if (entry.listIndex != -1 && !this.entries.get(entry.listIndex).done) {
                this.entries.get(entry.listIndex).done = true;
                this.completedCount++;
            }
            assignEntry(slot);
            return;
        }
        Callbacks.OnResourceListener innerCallback = new Callbacks.OnResourceListener() {
            @Override
            public void onResourceLoaded(int code, String fullPath) {
                if (code == 0) {
                    // On success the slot takes its next entry before the bookkeeping, so the next
                    // load is scheduled first.
                    IssueCache.this.assignEntry(slot);
                    IssueCache.retryAllowed = true;
                    IssueCache.this.reportEvent(entry.name, entry.hash);
                    if (entry.listIndex != -1 && !IssueCache.this.entries.get(entry.listIndex).done) {
                        IssueCache.this.entries.get(entry.listIndex).done = true;
                        IssueCache.this.completedCount++;
                    }
                } else {
                    if (code == -20222) {
                        if (IssueCache.retryAllowed) {
                            IssueCache.retryAllowed = false;
                        } else {
                            code = -20223;
                        }
                    }
                    // A failed slot retires instead of taking more work. When the last slot
                    // retires this way, state returns to 0 and the failure code goes to
                    // finishLoad.
                    IssueCache.this.releaseBuffer(slot.index);
                    IssueCache.this.doneMask |= IssueCache.BLOCK_FLAGS[slot.index];
                    if (IssueCache.this.doneMask == 1023) {
                        IssueCache.this.state = 0;
                        IssueCache.this.finishLoad(code);
                    }
                }
                if (entry.callback != null) {
                    entry.callback.onTextSelected(entry.name, entry.sortKey, code);
                }
                if (IssueCache.this.listener != null) {
                    IssueCache.this.listener.onPageSelected(IssueCache.this.completedCount);
                }
            }
        };

        // A name starting with an image source's alias is extracted from that source's archive
        // under rootDir, whatever sourceMode is. For example, alias "img" and name "img/p1.jpg"
        // give inner path "p1.jpg".
        if (LibraryManager.getInstance() != null && LibraryManager.getInstance().getBookSession() != null) {
            for (ImageSource info : LibraryManager.getInstance().getBookSession().getLookupMap().values()) {
                if (entry.name.startsWith(info.getAlias())) {
                    String zipSrc = FileUtils.joinPath(rootDir, info.getSrc());
                    zipSrc = FileUtils.toFileUrl(zipSrc);
                    String innerPath = entry.name.replace(info.getAlias(), "");
                    innerPath = innerPath.startsWith(File.separator) ? innerPath.substring(1) : innerPath;

                    ZipFileTask task = new ZipFileTask(zipSrc, this.rootDir, innerCallback);
                    HttpUtils.executeParallel(task, innerPath, entry.name);

                    return;
                }
            }
        }
    
        // The reusable buffer is needed only by the download and zip tasks below, not by the alias
        // path above.
        if (this.buffers[index] == null) {
            this.buffers[index] = new byte[32768];
        }

        AsyncTask<Object, String, Integer> task;
        if (this.sourceMode == 1) {
            task = new FileDownloadTask(this.source, this.rootDir, innerCallback, this.buffers[index]);
            HttpUtils.executeParallel(task, entry.name);
            return;
        }
        if (this.sourceMode == 2) {
            task = new ZipFileTask(this.source.getUrl(), this.rootDir, innerCallback, this.buffers[index]);
            HttpUtils.executeParallel(task, entry.name);
            return;
        }
        // With no usable source, no task runs and only the entry's own callback hears of the
        // failure.
        if (entry.callback != null) {
            entry.callback.onTextSelected(entry.name, entry.sortKey, -20223);
        }
    }

    /**
     * Saves progress, then closes the shared zip handle when the source is a zip archive.
     */
    private void finishLoad(int status) {
        syncStatus();
        if (this.sourceMode == 2) {
            ZipFileTask.closeZip();
        }
    }

    /**
     * Resets doneMask and makes one slot per queued entry, up to ten. The unused indices get their
     * bits set up front so the mask can still reach 1023. For example, 3 pending entries create
     * slots 0 to 2 and the mask starts at 1016. Each slot's index equals its position in slots,
     * which startLoad relies on.
     */
    private void setupSlots() {
        this.doneMask = 0;
        synchronized (this.pendingEntries) {
            int limit = this.pendingEntries.size();
            if (this.pendingEntries.size() > 0) {
                // state becomes 1 only when there is work. With an empty queue it keeps its
                // previous value.
                this.state = 1;
            }
            this.slots = new ArrayList<>();
            int i = 0;
            while (i < 10) {
                if (i < limit) {
                    synchronized (this.slots) {
                        PageSlot slot = new PageSlot(i);
                        this.slots.add(slot);
                        assignEntry(slot);
                    }
                } else {
                    this.doneMask |= BLOCK_FLAGS[i];
                }
                i++;
            }
        }
    }

    private String issueListStamp() {
        // File.lastModified gives 0 when the index file does not exist.
        return String.valueOf(new File(resolvePath("issuelist")).lastModified());
    }

    /**
     * Writes the totals when the stored maximum differs. Otherwise it writes only when
     * completedCount exceeds the stored progress and cancel has not been called, so stored
     * progress never moves backwards through this path.
     */
    private synchronized void syncStatus() {
        int keyHash = ContentSetting.stringHashOrZero(this.productKey);
        int saved = ContentCacheManager.getFileCountMax(this.context, this.bookId, keyHash);
        if (this.totalCount != saved) {
            reportProgress(this.totalCount, this.completedCount, keyHash);
        } else {
            int progress = ContentCacheManager.getFileCountProgress(this.context, this.bookId, keyHash);
            if (!cancelled && progress < this.completedCount) {
                reportProgress(this.totalCount, this.completedCount, keyHash);
            }
        }
    }

    /**
     * Returns 0 on success, -20221 when the index file is missing, and -20223 for malformed lines,
     * bad JSON or read errors. lineNum counts only accepted entries, so each entry's listIndex
     * matches its position in entries.
     */
    public int parseIndex(String indexPath, int storeType, String productKey, boolean isTrial, boolean isNoCensored) {
        this.pendingEntries = new ArrayList<>();
        this.entries = new ArrayList<>();
        this.indexByName = new HashMap<>();

        InputStream in = null;
        BufferedReader reader = null;
        String fullPath = resolvePath(indexPath);
        try {
            in = ContentLoader.openStream(fullPath, storeType);
            // A null stream parses nothing and leaves the counts unchanged, yet the method still
            // returns 0.
            if (in != null) {
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                int lineNum;
                if (indexPath.endsWith(".json")) {
                    StringBuilder content = new StringBuilder();
                    while (true) {
                        line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        content.append(line);
                    }
                    lineNum = 0;
                    JSONObject root = new JSONObject(content.toString());
                    // Example: productKey null with isTrial false reads lists.default.standard. An
                    // empty or missing key falls back to "default".
                    JSONArray pages = root.getJSONObject("lists").getJSONObject(StringUtils.defaultIfEmpty(productKey, "default")).getJSONArray(isTrial ? "trial" : "standard");
                    this.properties = root.getJSONObject("properties");
                    for (int i = lineNum; i < pages.length(); i++) {
                        String entryName;
                        String pageName = pages.getString(i);
                        JSONObject property = this.properties.getJSONObject(pageName);
                        if (!property.has("unused") || !property.getBoolean("unused")) {
                            String pageHash = property.getString("hash");
                            // With isNoCensored set and an "uncensored" property present, the
                            // entry is stored under that replacement name but keeps the hash of
                            // the listed page.
                            if (!isNoCensored || !property.has("uncensored")) {
                                entryName = pageName;
                            } else {
                                entryName = property.getString("uncensored");
                            }
                            FileEntry entry = new FileEntry(entryName, pageHash, lineNum);
                            this.pendingEntries.add(entry);
                            this.entries.add(entry);
                            // Keyed by the stored name, so lookups by the original page name miss
                            // when a replacement name was used.
                            this.indexByName.put(entryName, lineNum);
                            lineNum++;
                        }
                    }
                } else {
                    lineNum = 0;
                    while (true) {
                        line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        if (lineNum == 0) {
                            line = FileUtils.stripBom(line);
                        }
                        // The limit of 2 lets a hash contain tabs. Any line without a tab,
                        // including a blank one, aborts the whole parse.
                        String[] fields = line.split("\t", 2);
                        if (fields.length != 2) {
                            FileUtils.closeQuietly(in);
                            FileUtils.closeQuietly(reader);
                            return -20223;
                        }
                        FileEntry entry2 = new FileEntry(fields[0], fields[1], lineNum);
                        // Entries with skippable extensions are dropped, but only in this
                        // tab-separated format.
                        if (!entry2.isSkippable()) {
                            this.pendingEntries.add(entry2);
                            this.entries.add(entry2);
                            this.indexByName.put(fields[0], lineNum);
                            lineNum++;
                        }
                    }
                }
                this.totalCount = this.pendingEntries.size();
                this.completedCount = 0;
                if (this.listener != null) {
                    this.listener.onPageScrolled(this.totalCount);
                }
            }
        } catch (FileNotFoundException e) {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(reader);
            return -20221;
        } catch (IOException | JSONException e) {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(reader);
            return -20223;
        } catch (Throwable th) {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(reader);
            throw th;
        }
        FileUtils.closeQuietly(in);
        FileUtils.closeQuietly(reader);
        // Saves the new totals right after a successful parse, before any slot runs.
        syncStatus();
        return 0;
    }

    /**
     * Only sets the shared flag, which syncStatus reads, and reports -10000 to the listener.
     */
    public void cancel() {
        cancelled = true;
        if (this.listener != null) {
            this.listener.onPageReleased(-10000);
        }
    }

    public void requestThumbnail(String fileName, Callbacks.OnBitmapLoadedListener callback) {
        loadThumbnail(fileName, 0, 0, callback);
    }

    /**
     * If a mimetype file is already in rootDir, its package type is read directly, and the image
     * is fetched and decoded within maxW and maxH. Otherwise checkMimeType fetches that file
     * first, and the image is then decoded unscaled with the detected type.
     */
    public void loadThumbnail(final String fileName, final int maxW, final int maxH, final Callbacks.OnBitmapLoadedListener callback) {
        String mimePath = resolvePath("mimetype");
        if (FileUtils.exists(mimePath)) {
            final int type = ContentLoader.detectPackageType(mimePath);
            fetchData(fileName, new Callbacks.OnResourceListener() {
                @Override
                public void onResourceLoaded(int code, String fullPath) {
                    if (FileUtils.exists(fullPath)) {
                        Bitmap bitmap = ContentLoader.loadScaledBitmap(fullPath, type, maxW, maxH);
                        if (bitmap != null) {
                            callback.onBitmapLoaded(0, bitmap);
                        } else {
                            callback.onBitmapLoaded(-20223, null);
                        }
                    } else {
                        callback.onBitmapLoaded(code, null);
                    }
                }
            });
            return;
        }
        checkMimeType(new Callbacks.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int code, final int size) {
                if (code == 0) {
                    fetchData(fileName, new Callbacks.OnResourceListener() {
                        @Override
                        public void onResourceLoaded(int code, String fullPath) {
                            if (FileUtils.exists(fullPath)) {
                                callback.onBitmapLoaded(0, ContentLoader.loadBitmap(fullPath, size));
                            } else {
                                callback.onBitmapLoaded(code, null);
                            }
                        }
                    });
                } else {
                    callback.onBitmapLoaded(code, null);
                }
            }
        });
    }

    /**
     * listener and productKey must be set before parsing, because parseIndex calls onPageScrolled
     * and syncStatus builds its key from productKey.
     */
    public void open(String indexPath, int storeType, String productKey, boolean isTrial, boolean isNoCensored, Callbacks.OnPageChangeListener listener) {
        this.listener = listener;
        this.productKey = productKey;
        if (parseIndex(indexPath, storeType, productKey, isTrial, isNoCensored) == 0) {
            setupSlots();
        } else if (listener != null) {
            listener.onPageReleased(-20223);
        }
    }

    /**
     * An indexed name that is done, or verified on disk, succeeds immediately. Otherwise a
     * prioritized copy is queued with the caller's callback. An unknown name takes its hash from
     * the JSON properties when there is one.
     */
    public void requestFile(String name, int priority, Callbacks.OnTextSelectedListener callback) {
        FileEntry entry;
        if (this.pendingEntries != null) {
            if (this.indexByName.containsKey(name)) {
                FileEntry existing = this.entries.get(this.indexByName.get(name).intValue());
                if (existing.done) {
                    callback.onTextSelected(name, priority, 0);
                    return;
                } else if (FileUtils.exists(resolvePath(name)) && verifyHash(existing.name, existing.hash)) {
                    existing.done = true;
                    this.completedCount++;
                    callback.onTextSelected(name, priority, 0);
                    if (this.listener != null) {
                        this.listener.onPageSelected(this.completedCount);
                    }
                    return;
                } else {
                    entry = new FileEntry(name, existing.hash, existing.listIndex, priority, callback);
                }
            } else {
                String hash2;
                if (this.properties != null) {
                    try {
                        hash2 = this.properties.getJSONObject(name).getString("hash");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hash2 = null;
                    }
                } else {
                    hash2 = null;
                }
                if (TextUtils.isEmpty(hash2)) {
                    entry = new FileEntry(name, priority, callback);
                } else {
                    entry = new FileEntry(name, hash2, priority, callback);
                }
            }
            synchronized (this.pendingEntries) {
                int limit = this.pendingEntries.size();
                int i = 0;

                // Inserts after every entry with an equal or lower sortKey. For example, with keys
                // [10, 70000] and priority 10, the entry lands at index 1. Index entries default
                // to 70000, so most requests go ahead of them.
                while (i < limit) {
                    if (priority < this.pendingEntries.get(i).sortKey) {
                        break;
                    }
                    i++;
                }
                this.pendingEntries.add(i, entry);
            }
            // While slots are running (state 1), they pick the new entry up through assignEntry.
            // In the suspended state it stays queued.
            if (this.state == 0 || this.state == 16) {
                if (this.sourceMode == 1) {

                    // Alias files are extracted from local archives, so they restart the slots
                    // without a connectivity check. Other downloads need a network and report
                    // -20212 without one.
                    if (LibraryManager.getInstance() != null && LibraryManager.getInstance().getBookSession() != null) {
                        for (ImageSource info : LibraryManager.getInstance().getBookSession().getLookupMap().values()) {
                            if (entry.name.startsWith(info.getAlias())) {
                                setupSlots();
                                return;
                            }
                        }
                    }
                    if (!NetworkUtils.isConnected(this.context)) {
                        callback.onTextSelected(name, priority, -20212);
                        return;
                    }
                } else if (this.sourceMode != 2) {
                    return;
                }
        
                setupSlots();
            }
        }
    }

    /**
     * Unknown names, or calls made before an index is loaded, run a task straight to the caller's
     * callback with no bookkeeping. Indexed names succeed at once when done or verified on disk;
     * otherwise the task's result marks them done and records the file.
     */
    public void fetchData(String name, final Callbacks.OnResourceListener callback) {
        String fullPath = resolvePath(name);
        if (this.entries == null || !this.indexByName.containsKey(name)) {
            AsyncTask<Object, String, Integer> task;
            if (this.sourceMode == 1) {
                task = new FileDownloadTask(this.source, this.rootDir, callback);
                HttpUtils.executeParallel(task, name);
                return;
            }
            if (this.sourceMode == 2) {
                task = new ZipFileTask(this.source.getUrl(), this.rootDir, callback);
                HttpUtils.executeParallel(task, name);
                return;
            }
            callback.onResourceLoaded(-20223, fullPath);
            return;
        }

        final FileEntry entry = this.entries.get(this.indexByName.get(name).intValue());
        if (entry.done) {
            callback.onResourceLoaded(0, fullPath);
        } else if (FileUtils.exists(fullPath) && verifyHash(entry.name, entry.hash)) {
            entry.done = true;
            this.completedCount++;
            callback.onResourceLoaded(0, fullPath);
        } else {
            Callbacks.OnResourceListener innerCallback = new Callbacks.OnResourceListener() {
                @Override
                public void onResourceLoaded(int code, String path) {
                    if (code == 0) {
                        IssueCache.this.reportEvent(entry.name, entry.hash);
                        if (entry.listIndex != -1 && !IssueCache.this.entries.get(entry.listIndex).done) {
                            IssueCache.this.entries.get(entry.listIndex).done = true;
                            IssueCache.this.completedCount++;
                        }
                    }
                    callback.onResourceLoaded(code, path);
                }
            };
            AsyncTask<Object, String, Integer> task;
            if (this.sourceMode == 1) {
                task = new FileDownloadTask(this.source, this.rootDir, innerCallback);
                HttpUtils.executeParallel(task, name);
                return;
            }
            if (this.sourceMode == 2) {
                task = new ZipFileTask(this.source.getUrl(), this.rootDir, innerCallback);
                HttpUtils.executeParallel(task, name);
                return;
            }
            callback.onResourceLoaded(-20223, fullPath);
        }
    }

    /**
     * Removes only queued entries. An entry already assigned to a slot still calls back through
     * its callback.
     */
    public void removeListener(Callbacks.OnTextSelectedListener listener) {
        if (this.pendingEntries != null) {
            synchronized (this.pendingEntries) {
                Iterator<FileEntry> it = this.pendingEntries.iterator();
                while (it.hasNext()) {
                    FileEntry entry = it.next();
                    if (entry.callback != null && entry.callback.equals(listener)) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Fetches the mimetype file. If it arrives, it reports the detected package type, or -20103
     * when detection gives -1. If it is absent but the fetch returned 0 or -20221, it reports
     * success with type 0. Other codes are passed through.
     */
    public void checkMimeType(final Callbacks.OnSizeChangedListener callback) {
        resolvePath("mimetype");
        Callbacks.OnResourceListener innerCallback = new Callbacks.OnResourceListener() {
            @Override
            public void onResourceLoaded(int code, String path) {
                if (FileUtils.exists(path)) {
                    int widthType = ContentLoader.detectPackageType(path);
                    if (widthType != -1) {
                        callback.onSizeChanged(0, widthType);
                    } else {
                        callback.onSizeChanged(-20103, -1);
                    }
                } else if (code == -20221 || code == 0) {
                    callback.onSizeChanged(0, 0);
                } else {
                    callback.onSizeChanged(code, -1);
                }
            }
        };
        AsyncTask<Object, String, Integer> task;
        if (this.sourceMode == 1) {
            task = new FileDownloadTask(this.source, this.rootDir, innerCallback);
            HttpUtils.executeParallel(task, "mimetype");
            return;
        }
        if (this.sourceMode == 2) {
            task = new ZipFileTask(this.source.getUrl(), this.rootDir, innerCallback);
            HttpUtils.executeParallel(task, "mimetype");
            return;
        }
        callback.onSizeChanged(-20223, -1);
    }

    public boolean containsFile(String name) {
        return this.indexByName != null && this.indexByName.containsKey(name);
    }

    /**
     * State 2 makes each slot retire at its next startLoad, and finishLoad saves the current
     * progress right away.
     */
    public void suspend() {
        this.state = 2;
        finishLoad(-10000);
    }

    public void enableRetry() {
        retryAllowed = true;
    }

    /**
     * 1ファイル相当のデータ
     */
    private class FileEntry {
        private Callbacks.OnTextSelectedListener callback;
        /**
         * Set once the file is verified on disk or fetched. Each set happens together with one
         * increment of completedCount.
         */
        private boolean done = false;
        private String hash;
        /**
         * -1 means the entry is not tied to a position in entries.
         */
        private int listIndex = -1;
        private String name;
        /**
         * The default sort key for index-driven entries, which puts them behind most requests in
         * the queue.
         */
        private int sortKey = 70000;

        public FileEntry(String name, String hash, int listIndex) {
            this.name = name;
            this.hash = hash;
            this.listIndex = listIndex;
        }

        public FileEntry(String name, String hash, int sortKey, Callbacks.OnTextSelectedListener callback) {
            this.name = name;
            this.hash = hash;
            this.listIndex = -1;
            this.sortKey = sortKey;
            this.callback = callback;
        }

        public FileEntry(String name, int sortKey, Callbacks.OnTextSelectedListener callback) {
            this.name = name;
            this.hash = "0000000000";
            this.listIndex = -1;
            this.sortKey = sortKey;
            this.callback = callback;
        }

        public FileEntry(String name, String hash, int listIndex, int sortKey, Callbacks.OnTextSelectedListener callback) {
            this.name = name;
            this.hash = hash;
            this.listIndex = listIndex;
            this.sortKey = sortKey;
            this.callback = callback;
        }

        /**
         * Matches by extension only; a true result keeps the line out of the tab-separated index
         * entirely.
         */
        public boolean isSkippable() {
            if (this.name.endsWith(".dat")) {
                return true;
            }
            if (this.name.endsWith(".tmh")) {
                return true;
            }
            if (this.name.endsWith(".tmv")) {
                return true;
            }
            if (this.name.endsWith(".pit")) {
                return true;
            }
            return false;
        }
    }

    /**
     * 同時読み込み用のデータ枠
     */
    private class PageSlot {
        /**
         * Holds the entry currently being loaded. It stays set after the slot retires, and
         * assignEntry then ignores it.
         */
        private FileEntry entry;
        /**
         * A fixed position from 0 to 9, used to pick this slot's buffer and its bit in
         * BLOCK_FLAGS.
         */
        private int index;

        public PageSlot(int index) {
            this.index = index;
        }
    }
}
