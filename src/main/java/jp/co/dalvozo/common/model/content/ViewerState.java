package jp.co.dalvozo.common.model.content;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dalvozo.common.model.CompleteSink;
import jp.co.dalvozo.common.model.IssueLink;
import jp.co.dalvozo.common.model.SimpleTextInfo;
import jp.co.dalvozo.library.R;

/**
 * Per-book viewer state. copy() and clone() are shallow, so the copy shares the candidates list
 * and the share text, tweet info and ad info objects with the original.
 */
public class ViewerState implements Serializable, Cloneable {

    private String bookId = null;
    private boolean loaded = false;
    private boolean loggingEnabled = false;
    private boolean speechEnabled = false;
    private boolean audioControllerEnabled = true;
    private boolean annotationEnabled = false;
    private SimpleTextInfo shareText = null;
    private IssueLink tweetInfo = null;
    private CompleteSink adInfo = null;
    private boolean busy = false;
    private ArrayList<String> candidates = new ArrayList<>();
    private String query = null;
    private String language = "";
    private int initialTextMode = -1;
    private String searchUrl = null;
    private String termsUrl = null;
    /**
     * Integer.MIN_VALUE marks that no theme color is set, and resolveColor then falls back to a
     * resource color.
     */
    private int themeColor = Integer.MIN_VALUE;
    private MediaAsset backgroundImage = null;
    private boolean tablet = false;
    private String userAgent = null;
    private boolean webViewEnabled = true;

    public ViewerState(String bookId) {
        this.bookId = bookId;
    }

    public void setQuery(String str) {
        query = str;
    }

    public String getBookId() {
        return bookId;
    }

    public void setShareText(SimpleTextInfo shareText) {
        this.shareText = shareText;
    }

    public void setAdInfo(CompleteSink adInfo) {
        this.adInfo = adInfo;
    }

    public void setTweetInfo(IssueLink tweetInfo) {
        this.tweetInfo = tweetInfo;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isSpeechEnabled() {
        return speechEnabled;
    }

    public boolean isAudioControllerEnabled() {
        return audioControllerEnabled;
    }

    public boolean isAnnotationEnabled() {
        return annotationEnabled;
    }

    /**
     * Enabled only when a share text is set and it reports itself enabled. A null share text is
     * simply disabled.
     */
    public boolean isShareTextEnabled() {
        return shareText != null && shareText.isEnabled();
    }

    public SimpleTextInfo getShareText() {
        return shareText;
    }

    public boolean isTweetInfoValid() {
        return tweetInfo != null && tweetInfo.isValid();
    }

    public IssueLink getTweetInfo() {
        return tweetInfo;
    }

    public boolean isAdInfoValid() {
        return adInfo != null && adInfo.isValid();
    }

    public CompleteSink getAdInfo() {
        return adInfo;
    }

    public boolean isBusy() {
        return busy;
    }

    public ArrayList<String> getCandidates() {
        return candidates;
    }

    public String getQuery() {
        return query;
    }

    public String getLanguage() {
        return language;
    }

    public int getInitialTextMode() {
        return initialTextMode;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public MediaAsset getBackgroundImage() {
        return backgroundImage;
    }

    public boolean isTablet() {
        return tablet;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isWebViewEnabled() {
        return webViewEnabled;
    }

    // Without an explicit theme color, fall back to the default background of the viewer type
    public int resolveColor(Context context, int magazineType) {
        return themeColor != Integer.MIN_VALUE ? themeColor : ContextCompat.getColor(context, (magazineType == 1) ? R.color.mrsw_background_viewer_mcmagazine : ((magazineType == 3) ? R.color.mrsw_background_viewer_mccatalog : R.color.mrsw_black));
    }

    /**
     * Resolves which language to use and writes it to language. Empty input clears language and
     * the pending query. A non-empty pending query wins and is consumed, so a second call falls
     * through to the candidates.
     */
    public String resolveLanguage(String str) {
        if (TextUtils.isEmpty(str)) {
            this.language = "";
            this.query = null;
            return "";
        }
        // A pending query takes precedence over the candidate list
        String matched = getQuery();
        if (!TextUtils.isEmpty(matched)) {
            this.language = matched;
            this.query = null;
            return matched;
        }
        // Parts are not trimmed, and matching ignores only case. With candidates ["Ja"], "en,ja"
        // matches "Ja", but "en, ja" does not because of the leading space. Candidate order
        // decides which match wins.
        List<String> parts = Arrays.asList(str.split(","));
        for (String candidate : getCandidates()) {
            for (String part : parts) {
                if (candidate.equalsIgnoreCase(part)) {
                    this.language = candidate;
                    return candidate;
                }
            }
        }
        this.language = "";
        this.query = null;
        return "";
    }

    public void setLoggingEnabled(boolean flag) {
        loggingEnabled = flag;
    }

    public void setSpeechEnabled(boolean flag) {
        speechEnabled = flag;
    }

    public void setAudioControllerEnabled(boolean flag) {
        audioControllerEnabled = flag;
    }

    public void setAnnotationEnabled(boolean flag) {
        annotationEnabled = flag;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Clears the share text, tweet info and ad info and clears busy. The boolean flags, candidates
     * and matched value are kept.
     */
    public void reset() {
        setShareText(null);
        setTweetInfo(null);
        setAdInfo(null);
        setBusy(false);
    }

    /**
     * CloneNotSupportedException cannot occur here because the class implements Cloneable.
     */
    public ViewerState copy() {
        try {
            return (ViewerState) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    @Override
    public Object clone() {
        return copy();
    }
}
