/*
 * Process-wide holder for the banner configuration parsed from a file on disk. load parses the
 * file with a new BannerXmlParser and replaces the stored config. getBanners returns a filtered
 * copy of the banners whose display window covers the current time, and getAdConfig passes through
 * the ad settings. Until load has run, getBanners returns an empty list and getAdConfig returns
 * null.
 */
package jp.co.dalvozo.newsstand.feature.banner.model;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.util.IsoDateUtils;
import jp.co.dalvozo.newsstand.feature.banner.model.BannerConfig.AdConfig;
import jp.co.dalvozo.newsstand.feature.banner.model.BannerConfig.BannerItem;

/**
 * バナー設定ファイルをロードして、変換したりする
 */
public class BannerRepository {

    private static final String TAG = "b";

    private static class InstanceHolder {
        /**
         * The nested holder class creates the instance on the first getInstance call, and the
         * JVM's class initialization runs that creation once.
         */
        static final BannerRepository INSTANCE = new BannerRepository();
    }

    public static BannerRepository getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private BannerConfig config = null;

    public synchronized boolean load(String filePath) {
        boolean isSucceeded = false;
        // If the file is missing, the previously loaded config stays in place and false is
        // returned.
        if (FileUtils.fileExists(filePath)) {
            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(
                        filePath));
                BannerXmlParser parser = new BannerXmlParser();
                // parseConfig returns an empty config instead of throwing on bad XML, so the
                // result is true whenever the file can be opened, and the stored config may then
                // hold no banners.
                config = parser.parseConfig(inputStream);
                isSucceeded = true;
            } catch (Exception e) {
            } finally {
                FileUtils.closeQuietly(inputStream);
            }
        }
        return isSucceeded;
    }

    /**
     * @return 掲載期間中のバナーのリスト。設定ファイル自体がない場合はnullではなく、空のリストを返す。
     */
    public List<BannerItem> getBanners() {
        List<BannerItem> banners = new ArrayList<BannerItem>();
        if (config != null) {
            banners = new ArrayList<BannerItem>(config.getBanners());
            // Removing through the iterator edits only this copy, so the loaded config's own list
            // keeps every banner for later calls.
            for (Iterator<BannerItem> it = banners.iterator(); it.hasNext(); ) {
                BannerItem item = it.next();
                // A banner is kept only if its start time has passed and its end time is still
                // ahead.
                if (!IsoDateUtils.isPast(item.getStartDate()) ||
                        !IsoDateUtils.isFuture(item.getEndDate())) {
                    it.remove();
                }
            }
        }
        return banners;
    }

    public AdConfig getAdConfig() {
        return config != null ? config.getAd() : null;
    }
}
