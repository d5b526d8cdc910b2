/*
 * Data model for the banner settings built by BannerXmlParser. It holds a list of BannerItem
 * entries and an optional AdConfig that lists ad slots by frame size. Each BannerItem carries a
 * type, links, a display window, a duration and images at several widths. getImageSrc chooses the
 * image to fetch for a given display width. reset starts the model with an empty banner list and
 * no ad, and copy returns a shallow clone that shares both.
 */
package jp.co.dalvozo.newsstand.feature.banner.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * バナー設定のデータモデル
 */
public class BannerConfig implements Cloneable {

    public static class BannerItem {
        /**
         * A raw Comparator that casts both arguments to BannerImage; it is only used to sort the
         * images list.
         */
        public class ImageWidthComparator implements Comparator {
            public int compareWidth(BannerImage a, BannerImage b) {
                // 昇順
                return a.getWidth() - b.getWidth();
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareWidth(((BannerImage) o1), ((BannerImage) o2));
            }
        }

        static class BannerImage {
            private String src;
            private int width;
            private int height;

            public String getSrc() {
                return src;
            }

            public void setSrc(String src) {
                this.src = src;
            }

            public int getWidth() {
                return width;
            }

            public void setWidth(int width) {
                this.width = width;
            }

            public void setHeight(int height) {
                this.height = height;
            }

        }

        /**
         * Stays -1 when the id attribute is absent or not an integer, because the parser ignores
         * the NumberFormatException.
         */
        private int id = -1;
        private String type; // internalかexternal
        private String overrideUrl;
        private List<BannerImage> images = new ArrayList<>();
        private String href;
        private String startDate;
        private String endDate;
        private int duration;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void addImage(BannerImage image) {
            images.add(image);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setOverrideUrl(String overrideUrl) {
            this.overrideUrl = overrideUrl;
        }

        public boolean isInternal() {
            // type must have been set by the parser; with no type attribute it is null and this
            // call throws NullPointerException, as does isExternal.
            return type.equals("internal");
        }

        public String getImageSrc(int targetWidth) {
            // Sorts the item's own list in place, so the stored image order changes after the
            // first call.
            Collections.sort(images, new ImageWidthComparator());

            String imageSrc = null;
            for (BannerImage image : images) {
                // The narrowest image is always taken first, even when it is wider than the
                // target. After that, the loop keeps the widest image that does not exceed the
                // target: for target 200 and widths [300, 680] it returns the 300 source. An empty
                // list returns null.
                if (imageSrc != null && targetWidth < image.getWidth()) {
                    // 画像の幅が必要以上に大きい場合は、途中で処理を終了する
                    // ex. targetWidth: 1000 | widths[ 1224, 300, 680, 980 ]
                    // → ソート後　[ 300, 680, 980, 1224 ]
                    // → src[ 980 ] をリターンする
                    break;
                }
                imageSrc = image.getSrc();
            }
            return imageSrc;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public boolean isExternal() {
            return type.equals("external");
        }

        public String getOverrideUrl() {
            return overrideUrl;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getHref() {
            return href;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public int getDuration() {
            return duration;
        }

    }

    public static class AdConfig {
        public static class AdItem {
            private String id;
            private String frameSize;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getFrameSize() {
                return frameSize;
            }

            public void setFrameSize(String frameSize) {
                this.frameSize = frameSize;
            }

        }

        /**
         * The default makes isAdGeneration false when the Ad element has no type attribute.
         */
        private String provider = "unknown";
        private List<AdItem> items = new ArrayList<>();

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public void addItem(AdItem item) {
            items.add(item);
        }

        public boolean isAdGeneration() {
            return provider.equals("AdGeneration");
        }

        /**
         * Returns the first item with an equal frame size, or null if none matches.
         */
        public AdItem findByFrameSize(String frameSize) {
            for (AdItem item : items) {
                if (item.getFrameSize().equals(frameSize)) {
                    return item;
                }
            }
            return null;
        }

    }

    private List<BannerItem> banners;
    private AdConfig ad;

    public BannerConfig() {
        reset();
    }

    public void reset() {
        // A fresh list replaces the old one, so a list returned earlier by getBanners no longer
        // receives added items.
        banners = new ArrayList<BannerItem>();
        ad = null;
    }

    public void setAd(AdConfig ad) {
        this.ad = ad;
    }

    public void addBanner(BannerItem item) {
        banners.add(item);
    }

    public List<BannerItem> getBanners() {
        return banners;
    }

    public AdConfig getAd() {
        return ad;
    }

    /**
     * Cloneの色々な問題がある場合は使用しない。
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Object.clone copies the fields only, so the copy shares the banners list and the AdConfig
     * with the original. Because the class implements Cloneable the catch is not reached, and the
     * empty config is only a fallback.
     */
    public BannerConfig copy() {
        try {
            return (BannerConfig) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return new BannerConfig();
    }

}
