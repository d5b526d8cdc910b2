/*
 * Holds the descriptive metadata of one issue: language codes, primary and secondary titles,
 * volume and number, publisher, author, keyword, genres, rating, cover date, a description, a
 * cover image, user and trial page ids, and a flag. It also keeps maps of titles and descriptions
 * keyed by language code, plus a free-form map of extra values. String getters pass the stored
 * field through StringUtils.nullToEmpty, while setters store whatever they receive. copy and clone
 * both go through Object.clone, which copies fields shallowly. A copy therefore shares its Title,
 * Description, CoverImage and map objects with the source.
 */
package jp.co.dalvozo.library.document;

import java.util.HashMap;
import java.util.Map;

import jp.co.dalvozo.common.support.StringUtils;

/**
 * Implementing Cloneable is what lets super.clone() in copy succeed. Serializable comes from
 * BaseModel.
 */
public class IssueMetadata extends BaseModel implements Cloneable {
	private String primaryLanguage = null;
	private String languages = null;
	
	private Title title = new Title();
	private Title title2 = new Title();
	private String volume = null;
	private String number = null;
	
	private Title publisher = new Title();
	private Title author = new Title();
	private String keyword = null;
	private String publicationName = null;
	
	private String genre1 = null;
	private String genre2 = null;
	private String rating = null;
	private String coverDate = null;
	
	private Description description = new Description();
	
	private CoverImage cover = new CoverImage();
	
	private String userId = null;
	private String trialPageId = null;
	private boolean mccomicNewsstand = false;
	
	/**
	 * Keyed by language code. Entries are created only through putTitleRuby and putTitleName.
	 */
	private Map<String, Title> titles = new HashMap<String, Title>();
	private Map<String, Description> descriptions = new HashMap<String, Description>();
	/**
	 * Written only through putExtraValue. A repeated key overwrites the earlier value.
	 */
	private Map<String, String> extraValues = new HashMap<String, String>();
	
	/**
	 * The catch exists only for the checked exception. Because this class implements Cloneable,
	 * Object.clone does not throw it here.
	 */
	public IssueMetadata copy() {
        try {
			return (IssueMetadata)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	public void setPrimaryLanguage(String primaryLanguage) {
		this.primaryLanguage = primaryLanguage;
	}
	
	public String getPrimaryLanguage() {
		return StringUtils.nullToEmpty(primaryLanguage);
	}
	
	public void setLanguages(String languages) {
		this.languages = languages;
	}
	
	public String getLanguages() {
		return StringUtils.nullToEmpty(languages);
	}
	
	/**
	 * Returns the stored entry if there is one. Otherwise it returns a new Title that is not
	 * stored, so changes to it are lost unless the caller puts it into the map.
	 */
	public Title getTitleEntry(String languageCode) {
		if( titles.containsKey(languageCode) ) {
			return titles.get(languageCode);
		} else {
			return new Title();
		}
	}
	
	/**
	 * Fetches or creates the language entry, sets only the ruby, and stores it back. For example,
	 * putTitleRuby("ja", "r") followed by putTitleName("ja", "n") leaves one Title holding both
	 * values. Putting an existing entry back just stores the same object again.
	 */
	public void putTitleRuby(String languageCode, String ruby) {
		Title title = getTitleEntry(languageCode);
		title.setRuby(ruby);
		titles.put(languageCode, title);
	}
	
	public void putTitleName(String languageCode, String name) {
		Title title = getTitleEntry(languageCode);
		title.setName(name);
		titles.put(languageCode, title);
	}
	
	/**
	 * Returns the live field object, with no setter. Callers change the primary title by mutating
	 * this instance.
	 */
	public Title getTitle() {
		return title;
	}
	
	public Title getTitle2() {
		return title2;
	}
	
	public void setVolume(String volume) {
		this.volume = volume;
	}
	
	public String getVolume() {
		return StringUtils.nullToEmpty(volume);
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public String getNumber() {
		return StringUtils.nullToEmpty(number);
	}
	
	public Title getPublisher() {
		return publisher;
	}
	
	public Title getAuthor() {
		return author;
	}
	
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	
	public String getKeyword() {
		return StringUtils.nullToEmpty(keyword);
	}
	
	public void setPublicationName(String publicationName) {
		this.publicationName = publicationName;
	}
	
	public String getPublicationName() {
		return StringUtils.nullToEmpty(publicationName);
	}
	
	public void setGenre1(String genre1) {
		this.genre1 = genre1;
	}
	
	public String getGenre1() {
		return StringUtils.nullToEmpty(genre1);
	}
	
	public void setGenre2(String genre2) {
		this.genre2 = genre2;
	}
	
	public String getGenre2() {
		return StringUtils.nullToEmpty(genre2);
	}
	
	public void setRating(String rating) {
		this.rating = rating;
	}
	
	public String getRating() {
		return StringUtils.nullToEmpty(rating);
	}
	
	public void setCoverDate(String coverDate) {
		this.coverDate = coverDate;
	}
	
	public String getCoverDate() {
		return StringUtils.nullToEmpty(coverDate);
	}
	
	/**
	 * Works like getTitleEntry: a missing language gives a new, unstored Description.
	 */
	public Description getDescriptionEntry(String languageCode) {
		if( descriptions.containsKey(languageCode) ) {
			return descriptions.get(languageCode);
		} else {
			return new Description();
		}
	}
	
	/**
	 * Same fetch, modify and store-back pattern as the title methods, so notice and details for
	 * one language end up on a single Description.
	 */
	public void putDescriptionNotice(String languageCode, String notice) {
		Description description = getDescriptionEntry(languageCode);
		description.setNotice(notice);
		descriptions.put(languageCode, description);
	}
	
	public void putDescriptionDetails(String languageCode, String details) {
		Description description = getDescriptionEntry(languageCode);
		description.setDetails(details);
		descriptions.put(languageCode, description);
	}
	
	public Description getDescription() {
		return description;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getUserId() {
		return StringUtils.nullToEmpty(userId);
	}
	
	public void setTrialPageId(String trialPageId) {
		this.trialPageId = trialPageId;
	}
	
	public String getTrialPageId() {
		return StringUtils.nullToEmpty(trialPageId);
	}
	
	public void putExtraValue(String key, String value) {
		extraValues.put(key, value);
	}
	
	public void setMccomicNewsstand(boolean mccomicNewsstand) {
		this.mccomicNewsstand = mccomicNewsstand;
	}
	
	public boolean isMccomicNewsstand() {
		return mccomicNewsstand;
	}
	
	public CoverImage getCover() {
		return cover;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("{ ");
		builder.append("primaryLanguage=");
		builder.append(getPrimaryLanguage());
		builder.append(", languages=");
		builder.append(getLanguages());
		builder.append(", cover=");
		builder.append(getCover());
		
		builder.append(", title=");
		builder.append(getTitle());
		builder.append(", title2=");
		builder.append(getTitle2());
		builder.append(", volume=");
		builder.append(getVolume());
		builder.append(", number=");
		builder.append(getNumber());
		
		builder.append(", publisher=");
		builder.append(getPublisher());
		builder.append(", author=");
		builder.append(getAuthor());
		builder.append(", keyword=");
		builder.append(getKeyword());
		builder.append(", publicationName=");
		builder.append(getPublicationName());
		
		builder.append(", genre1=");
		builder.append(getGenre1());
		builder.append(", genre2=");
		builder.append(getGenre2());
		builder.append(", rating=");
		builder.append(getRating());
		builder.append(", coverDate=");
		builder.append(getCoverDate());
		
		builder.append(", description=");
		builder.append(getDescription());
		
		builder.append(", userId=");
		builder.append(getUserId());
		builder.append(", trialPageId=");
		builder.append(getTrialPageId());
		builder.append(", mccomicNewsstand=");
		builder.append(isMccomicNewsstand());
		builder.append(" }");
		
		return builder.toString();
	}
	
	/**
	 * A non-static inner class, so each Title is tied to the IssueMetadata that created it. Both
	 * fields default to null.
	 */
	public class Title {
		private String name = null;
		private String ruby = null;
		
		public String getName() {
			return StringUtils.nullToEmpty(name);
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getRuby() {
			return StringUtils.nullToEmpty(ruby);
		}
		
		public void setRuby(String ruby) {
			this.ruby = ruby;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("{ ");
			builder.append("name=");
			builder.append(getName());
			builder.append(", ruby=");
			builder.append(getRuby());
			builder.append(" }");
			
			return builder.toString();
		}
	}
	
	/**
	 * A non-static inner class holding a notice and details string. It is used both for the main
	 * description and for the per-language entries.
	 */
	public class Description {
		private String notice = null;
		private String details = null;
		
		public String getNotice() {
			return StringUtils.nullToEmpty(notice);
		}
		
		public void setNotice(String notice) {
			this.notice = notice;
		}
		
		public String getDetails() {
			return StringUtils.nullToEmpty(details);
		}
		
		public void setDetails(String details) {
			this.details = details;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("{ ");
			builder.append("notice=");
			builder.append(getNotice());
			builder.append(", details=");
			builder.append(getDetails());
			builder.append(" }");
			
			return builder.toString();
		}
	}
	
	/**
	 * The cover image source and type. src starts as null and type starts as "unknown".
	 */
	public class CoverImage {
		private String src = null;
		private String type = "unknown";
		
		public String getSrc() {
			return StringUtils.nullToEmpty(src);
		}
		
		public void setSrc(String src) {
			this.src = src;
		}
		
		public String getType() {
			return StringUtils.nullToEmpty(type);
		}
		
		public void setType(String type) {
			this.type = type;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("{ ");
			builder.append("src=");
			builder.append(getSrc());
			builder.append(", type=");
			builder.append(getType());
			builder.append(" }");
			
			return builder.toString();
		}
	}
}
