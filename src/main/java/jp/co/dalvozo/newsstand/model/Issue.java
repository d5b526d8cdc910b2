/*
 * Holds the metadata of one magazine issue as loose strings and flags, and most getters pass their
 * field through StringUtils.nullToEmpty. The Google Play product id drives pricing: "0" means
 * free, and an id starting with "-" carries a content path after its first "/". That path is
 * looked up in BillingHelper for a purchase token, which then serves as the price label.
 * applyAnnotationStyle styles a list row as owned, free or for sale, and it checks ShelfRepository
 * first. formatDescription and getFormattedDescription build display text from the release date,
 * the page count, the size and the description.
 */
package jp.co.dalvozo.newsstand.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.ParseException;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppTypes.MagazineType;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.service.BillingHelper;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.util.IsoDateUtils;
import jp.co.dalvozo.newsstand.util.StringUtils;
import jp.ractive.newsstandhachimaruhero.R;

public abstract class Issue {
	@SuppressWarnings("unused")
	private static final String TAG = Issue.class.getSimpleName();

	private boolean hasStrings = false;
	private boolean locked = false;
	private boolean bulleted = true;
	/**
	 * getIndex returns this field unchanged, with no null-to-empty step, so setIndex(null) makes
	 * getIndex return null.
	 */
	private String index = "0";
    private int sortOrder = -1;
	private boolean downloaded = false;
	private boolean selected = false;
	private boolean articles = false;
	/**
	 * Unknown here makes getPurchaseType fall back to the account-wide type.
	 */
	private MagazineType purchaseType = MagazineType.Unknown;

	private String id;
	private String title;
	private String pages;
	private String expandSize;
	private String trialType;
	private String categoryId;
	private String productId;
	private String googlePlayProductId;
	private String updated;
	private String enableDate;
	private String disableDate;
	private String released;
	private String archivedUrl;
	private String extractedUrl;
	private String trialUrl;
	private String coverArtUrl;
	private String summary;
	private String description;
    private String note;
    private String accessCode;

	public Issue() {
        this.sortOrder = -1;
	}

	private String getPages() {
        return StringUtils.nullToEmpty(pages);
	}

	private String getExpandSize() {
		// A non-empty value must parse as an int; any other text throws NumberFormatException,
		// which also escapes from formatDescription and toString.
		if (TextUtils.isEmpty(expandSize)) {
			return "";
		}
		return FileUtils.formatFileSize(Integer.parseInt(expandSize));
	}

	public static boolean isZero(String string) {
		// An exact match only, so "00" or " 0" does not count as zero.
		return string.equals("0");
	}

	public static boolean isNegative(String string) {
		return string.startsWith("-");
	}

	public static boolean isFreeProduct(String string) {
		// With package name "a.b" the prefix searched for is "a.b.free", and any id that starts
		// with it counts as a free product.
		String search = String.format("%s%s%s", AppContext.getInstance().getContext().getPackageName(), ".", "free");
		return string.startsWith(search);
	}

	// For ids starting with "-" the path is the part after the first "/".
	static String extractPath(String source) {
		String result = null;

		// An empty id or "0" yields null, and an id not starting with "-" is returned as it is.
		if (TextUtils.isEmpty(source) == false && isZero(source) == false) {
			if (isNegative(source)) {
				// "-1/x.y" yields "x.y", and "-1/" yields "". "-1" has no slash, so indexOf gives
				// -1 and the result stays null.
				int start = source.indexOf("/");
				if (0 <= start && source.length() >= start + 1) {
					result = source.substring(start + 1);
				}
			} else {
				result = source;
			}
		}

		return result;
	}

    public String getAccessCode() {
        return StringUtils.nullToEmpty(accessCode);
    }

	public boolean isFree() {
		// Only an id of exactly "0" is free, and the content path of such an id is null.
		return isZero(getGooglePlayProductId());
	}

	public boolean hasNegativeId() {
		return isNegative(getGooglePlayProductId());
	}

	public boolean isFreeProductType() {
		return isFreeProduct(getGooglePlayProductId());
	}

	public String getContentPath() {
		return extractPath(getGooglePlayProductId());
	}

	/**
	 * Labels are chosen in this order: a non-empty purchase token is used as is; with no token, a
	 * free-product path gets a zero formatted as currency in the default locale; every other case,
	 * including a null path, falls back to the annotation_empty string.
	 */
	public String getPriceLabel() {
		String label = null;
        String contentPath = getContentPath();

		if (TextUtils.isEmpty(contentPath) == false) {
			String state = BillingHelper.getPurchaseToken(contentPath);
			if (TextUtils.isEmpty(state)) {
				if (isFreeProduct(contentPath)) {
					label = NumberFormat.getCurrencyInstance().format(0);
				}
			} else {
				label = state;
			}
		}

		if (label == null) {
			Context context = AppContext.getInstance().getContext();
			label = context.getString(R.string.annotation_empty);
		}

		return label;
	}

	public String getId() {
		return StringUtils.nullToEmpty(id);
	}

	public String formatDescription(Context context) {
		StringBuilder result = new StringBuilder();

		String text = "";

		try {
			// If the date does not parse, text stays empty, but the publish-date line is still
			// rendered with a blank date.
			text = IsoDateUtils.formatIsoDateTime(context, released);
		} catch (ParseException e) {
			/* NOP */
		}

		result.append(context.getString(R.string.issue_format_publish_date, text));
		result.append(System.getProperty("line.separator"));

		result.append(context.getString(R.string.issue_format_page_and_file_size, getPages(), getExpandSize()));

		return result.toString();
	}

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

	public void applyAnnotationStyle(View background, TextView annotation, View series) {
		int seriesColorId = 0;

		// The shelf check runs first, so an issue that is owned and free shows as owned. Only the
		// purchase branch calls getPriceLabel and its billing lookup.
		if (ShelfRepository.hasShelfEntry(getId())) {
			background.setBackgroundResource(R.color.content_shelf_background);
			annotation.setBackgroundResource(R.drawable.annotation_shelf);
			annotation.setText(R.string.annotation_owned);
			seriesColorId = R.color.content_shelf_accent;
		} else if (isFree()) {
			background.setBackgroundResource(R.color.content_free_background);
			annotation.setBackgroundResource(R.drawable.annotation_free);
			annotation.setText(R.string.annotation_free);
			seriesColorId = R.color.content_free_accent;
		} else {
			background.setBackgroundResource(R.color.content_purchase_background);
			annotation.setBackgroundResource(R.drawable.annotation_purchase);
			annotation.setText(getPriceLabel());
			seriesColorId = R.color.content_purchase_accent;
		}

		// Every branch sets seriesColorId, so the accent always matches the chosen style.
		series.setBackgroundResource(seriesColorId);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return StringUtils.nullToEmpty(title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getReleasedFormatted(boolean forMonthly) {
		String result = "";

		// This keeps the first seven or the first four characters of the released value. A shorter
		// value makes substring throw, which is caught here and yields "".
		try {
			if (forMonthly) {
				result = getReleased().substring(0, 7);
			} else {
				result = getReleased().substring(0, 4);
			}
		} catch (StringIndexOutOfBoundsException e) {
			/* NOP */
		}

		return result;
	}

	public void setPages(String pages) {
		this.pages = pages;
	}

	public boolean isDivType() {
		// Only an exact, case-sensitive "div" matches.
		return getTrialType().equals("div");
	}

	public String getTrialType() {
		return StringUtils.nullToEmpty(trialType);
	}

	public void setExpandSize(String expandSize) {
		this.expandSize = expandSize;
	}

	public void setBulleted(boolean bulleted) {
		this.bulleted = bulleted;
	}

	public void setTrialType(String trialType) {
		this.trialType = trialType;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setHasStrings(boolean hasStrings) {
		this.hasStrings = hasStrings;
	}

	public boolean isHasStrings() {
		return hasStrings;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isLocked() {
		return locked;
	}

	public String getCategoryId() {
		return StringUtils.nullToEmpty(categoryId);
	}

	@Deprecated
	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setArticles(boolean articles) {
		this.articles = articles;
	}

	@Deprecated
	public String getProductId() {
		return StringUtils.nullToEmpty(productId);
	}

	public void setGooglePlayProductId(String googlePlayProductId) {
		this.googlePlayProductId = googlePlayProductId;
	}

	public String getGooglePlayProductId() {
		return StringUtils.nullToEmpty(googlePlayProductId);
	}

	public void setPurchaseType(String purchaseType) {
		this.purchaseType = MagazineType.fromCode(purchaseType);
	}

	public MagazineType getPurchaseType() {
		// When no type was set, or fromCode gave Unknown, the answer comes from BookLibrary's
		// account type.
		if (purchaseType.isUnknown()) {
			return BookLibrary.getInstance().getAccountType();
		} else {
			return purchaseType;
		}
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getUpdated() {
		return StringUtils.nullToEmpty(updated);
	}

	public void setEnableDate(String enableDate) {
		this.enableDate = enableDate;
	}

	public String getEnableDate() {
		return StringUtils.nullToEmpty(enableDate);
	}

	public void setDisableDate(String disableDate) {
		this.disableDate = disableDate;
	}

	public String getDisableDate() {
		return StringUtils.nullToEmpty(disableDate);
	}

	public void setReleased(String released) {
		this.released = released;
	}

	public String getReleased() {
		return StringUtils.nullToEmpty(released);
	}

	public void setArchivedUrl(String archivedUrl) {
		this.archivedUrl = archivedUrl;
	}

	public String getArchivedUrl() {
		return StringUtils.nullToEmpty(archivedUrl);
	}

	public void setExtractedUrl(String extractedUrl) {
		this.extractedUrl = extractedUrl;
	}

	public String getExtractedUrl() {
		return StringUtils.nullToEmpty(extractedUrl);
	}

	public void setTrialUrl(String trialUrl) {
		this.trialUrl = trialUrl;
	}

	public String getTrialUrl() {
		return StringUtils.nullToEmpty(trialUrl);
	}

	public void setCoverArtUrl(String coverArtUrl) {
		this.coverArtUrl = coverArtUrl;
	}

	public String getCoverArtUrl() {
		return StringUtils.nullToEmpty(coverArtUrl);
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return StringUtils.nullToEmpty(summary);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFormattedDescription() {
		// This returns null rather than "" when there is no description, so callers must check for
		// null.
		if (TextUtils.isEmpty(description)) {
			return null;
		}

		if (bulleted) {
			StringBuilder builder = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new StringReader(description));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append("\u25a0 ");
					builder.append(line);
					builder.append(System.getProperty("line.separator"));
				}
			} catch (IOException e) {
				/* NOP */
			}
			return builder.toString();
		} else {
			return StringUtils.nullToEmpty(description);
		}
	}

	public void setIndex(String index) {
		this.index = index;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{ ");
		builder.append("id").append("=").append(this.getId());
		builder.append(", ");
		builder.append("title").append("=").append(this.getTitle());
		builder.append(", ");
		builder.append("pages").append("=").append(this.getPages());
		builder.append(", ");
		builder.append("expandSize").append("=").append(this.getExpandSize());
		builder.append(", ");
		builder.append("trialType").append("=").append(this.getTrialType());
		builder.append(", ");
		builder.append("hasStrings").append("=").append(this.isHasStrings());
		builder.append(", ");
		builder.append("categoryId").append("=").append(this.getCategoryId());
		builder.append(", ");
		builder.append("productId").append("=").append(this.getProductId());
		builder.append(", ");
		builder.append("googlePlayProductId").append("=").append(this.getGooglePlayProductId());
		builder.append(", ");
		builder.append("updated").append("=").append(this.getUpdated());
		builder.append(", ");
		builder.append("enableDate").append("=").append(this.getEnableDate());
		builder.append(", ");
		builder.append("disableDate").append("=").append(this.getDisableDate());
		builder.append(", ");
		builder.append("released").append("=").append(this.getReleased());
		builder.append(", ");
		builder.append("archivedUrl").append("=").append(this.getArchivedUrl());
		builder.append(", ");
		builder.append("extractedUrl").append("=").append(this.getExtractedUrl());
		builder.append(", ");
		builder.append("trialUrl").append("=").append(this.getTrialUrl());
		builder.append(", ");
		builder.append("coverArtUrl").append("=").append(this.getCoverArtUrl());
		builder.append(", ");
		builder.append("summary").append("=").append(this.getSummary());
		builder.append(", ");
		builder.append("isArticles").append("=").append(this.isArticles());
		builder.append(", ");
		builder.append("index").append("=").append(this.getIndex());
		builder.append(" }");

		return builder.toString();
	}

	public String getIndex() {
		return index;
	}

	public void setNote(String note) {
		this.note = note;
	}

    public String getNote() {
        return StringUtils.nullToEmpty(note);
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public int getSortOrder() {
        return sortOrder;
    }

	public boolean isDownloaded() {
		return downloaded;
	}

    public boolean isSelected() {
        return selected;
    }

	public boolean isArticles() {
		return articles;
	}
}

// vim: set ts=4 sw=4 sts=0:
