/*
 * Groups the per-issue reader settings into eight sub-objects, each created with defaults when the
 * instance is built. They cover text settings, a chapter index, image and page source maps,
 * text-to-speech settings, viewer flags, and reading and display objects. Only the TTS and viewer
 * settings can be replaced through setters; the rest are reached through getters and changed in
 * place. copy and clone return a shallow Object.clone copy that shares all eight sub-objects with
 * the source. Most nested value types have their own copy methods for duplicating single entries.
 */
package jp.co.dalvozo.library.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.co.dalvozo.common.support.StringUtils;

public class IssueSettings extends BaseModel implements Serializable, Cloneable {
	private TextSettings textSettings = new TextSettings();
	private ChapterIndex chapters = new ChapterIndex();
	private ImageSources images = new ImageSources();
	private PageSources pageSources = new PageSources();
	private TtsSettings ttsSettings = new TtsSettings();
	private ViewerSettings viewerSettings = new ViewerSettings();
	private ContentsData reading = new ContentsData();
	private BookLayout display = new BookLayout();
	
	/**
	 * Object.clone copies references only. Changing chapters or sources through the copy's getters
	 * also changes the original.
	 */
	public IssueSettings copy() {
        try {
			return (IssueSettings)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	public TextSettings getTextSettings() {
		return textSettings;
	}
	
	public ChapterIndex getChapters() {
		return chapters;
	}
	
	public ImageSources getImages() {
		return images;
	}
	
	public PageSources getPageSources() {
		return pageSources;
	}
	
	/**
	 * Replaces the whole object. A reference obtained earlier from getViewerSettings keeps
	 * pointing at the old instance.
	 */
	public void setViewerSettings(ViewerSettings viewerSettings) {
		this.viewerSettings = viewerSettings;
	}
	
	/**
	 * As with the viewer setter, references obtained earlier from getTtsSettings keep the replaced
	 * instance.
	 */
	public void setTtsSettings(TtsSettings ttsSettings) {
		this.ttsSettings = ttsSettings;
	}
	
	public TtsSettings getTtsSettings() {
		return ttsSettings;
	}
	
	public ViewerSettings getViewerSettings() {
		return viewerSettings;
	}
	
	public ContentsData getReading() {
		return reading;
	}
	
	public BookLayout getDisplay() {
		return display;
	}
	
	/**
	 * A single flag that defaults to false.
	 */
	public static class TextSettings implements Serializable {
		private boolean disableTextLightnessAdjustment = false;
		
		public void setDisableTextLightnessAdjustment(boolean disableTextLightnessAdjustment) {
			this.disableTextLightnessAdjustment = disableTextLightnessAdjustment;
		}
		
		public boolean isDisableTextLightnessAdjustment() {
			return disableTextLightnessAdjustment;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("{ ");
			builder.append("disableTextLightnessAdjustment=");
			builder.append(isDisableTextLightnessAdjustment());
			builder.append(" }");
			
			return builder.toString();
		}
	}
	
	/**
	 * Chapters kept in a LinkedHashMap, so iterating getChapters follows the order of the first
	 * putChapter for each key. Putting an existing key again replaces the Chapter but keeps its
	 * original position.
	 */
	public static class ChapterIndex implements Serializable {
		private LinkedHashMap<String, Chapter> chapters = new LinkedHashMap<String, Chapter>();
		
		/**
		 * Returns the live map, so callers can add or remove chapters directly.
		 */
		public LinkedHashMap<String, Chapter> getChapters() {
			return chapters;
		}
		
		/**
		 * Returns null when the key is absent.
		 */
		public Chapter getChapter(String key) {
			return chapters.get(key);
		}
		
		public void putChapter(String key, Chapter chapter) {
			chapters.put(key, chapter);
		}
		
		/**
		 * String fields default to null and their getters go through nullToEmpty. depth is a plain
		 * int that defaults to 0. All fields are immutable strings or a primitive, so a shallow
		 * copy can be changed without affecting the original.
		 */
		public static class Chapter implements Serializable, Cloneable {
			private String id = null;
			private String page = null;
			private int depth = 0;
			
			private String title = null;
			private String color = null;
			private String backgroundColor = null;
			private String parentId = null;
			
			/**
			 * Same clone pattern as the outer class. The copy is independent because no field
			 * holds a mutable object.
			 */
			public Chapter copy() {
		        try {
					return (Chapter)super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}
			
			@Override
			public Object clone() {
				return copy();
			}
			
			public String getId() {
				return StringUtils.nullToEmpty(id);
			}
			
			public String getPage() {
				return StringUtils.nullToEmpty(page);
			}
			
			public void setDepth(int depth) {
				this.depth = depth;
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
			
			public String getColor() {
				return StringUtils.nullToEmpty(color);
			}
			
			public void setColor(String color) {
				this.color = color;
			}
			
			public String getBackgroundColor() {
				return StringUtils.nullToEmpty(backgroundColor);
			}
			
			public void setBackgroundColor(String backgroundColor) {
				this.backgroundColor = backgroundColor;
			}
			
			public void setPage(String page) {
				this.page = page;
			}
			
			public String getParentId() {
				return StringUtils.nullToEmpty(parentId);
			}
			
			public void setParentId(String parentId) {
				this.parentId = parentId;
			}
			
			public int getDepth() {
				return depth;
			}
			
			@Override
			public String toString() {
				StringBuilder builder = new StringBuilder();
				
				builder.append("{ ");
				builder.append("id=");
				builder.append(getId());
				builder.append(", title=");
				builder.append(getTitle());
				builder.append(", color=");
				builder.append(getColor());
				builder.append(", backgroundColor=");
				builder.append(getBackgroundColor());
				builder.append(", page=");
				builder.append(getPage());
				builder.append(", parentId=");
				builder.append(getParentId());
				builder.append(", depth=");
				builder.append(getDepth());
				builder.append(" }");
				
				return builder.toString();
			}
		}
	}
	
	/**
	 * Image sources kept in insertion order, keyed by the id passed to putSource. That key is
	 * separate from the source's own fields.
	 */
	public static class ImageSources implements Serializable {
		private LinkedHashMap<String, ImageSource> sources = new LinkedHashMap<String, ImageSource>();
		
		public LinkedHashMap<String, ImageSource> getSources() {
			return sources;
		}
		
		public void putSource(String id, ImageSource source) {
			sources.put(id, source);
		}
		
		/**
		 * Holds src and alias strings, both defaulting to null. Its copy is fully independent
		 * because both fields are strings.
		 */
		public static class ImageSource implements Serializable, Cloneable {
			private String src = null;
			private String alias = null;
			
			public ImageSource copy() {
		        try {
					return (ImageSource)super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}
			
			@Override
			public Object clone() {
				return copy();
			}
			
			public String getSrc() {
				return StringUtils.nullToEmpty(src);
			}
			
			public void setSrc(String src) {
				this.src = src;
			}
			
			public String getAlias() {
				return StringUtils.nullToEmpty(alias);
			}
			
			public void setAlias(String alias) {
				this.alias = alias;
			}
			
			@Override
			public String toString() {
				StringBuilder builder = new StringBuilder();
				
				builder.append("{ ");
				builder.append("src=");
				builder.append(getSrc());
				builder.append(", alias=");
				builder.append(getAlias());
				builder.append(" }");
				
				return builder.toString();
			}
		}
	}
	
	/**
	 * A plain HashMap, so there is no defined iteration order and no accessor for the whole map;
	 * access is by key only.
	 */
	public static class PageSources implements Serializable {
		private HashMap<String, PageSource> pageSources = new HashMap<String, PageSources.PageSource>();
		
		/**
		 * Returns null for an unknown key.
		 */
		public PageSource getPageSource(String key) {
			return pageSources.get(key);
		}
		
		public void putPageSource(String key, PageSource source) {
			pageSources.put(key, source);
		}
		
		/**
		 * The id field is stored separately from the map key, and putPageSource does not check
		 * that the two match.
		 */
		public static class PageSource implements Serializable, Cloneable {
			private String id = null;
			private String src = null;
			
			public PageSource copy() {
		        try {
					return (PageSource)super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}
			
			@Override
			public Object clone() {
				return copy();
			}
			
			public String getId() {
				return StringUtils.nullToEmpty(id);
			}
			
			public void setId(String id) {
				this.id = id;
			}
			
			public String getSrc() {
				return StringUtils.nullToEmpty(src);
			}
			
			public void setSrc(String src) {
				this.src = src;
			}
			
			@Override
			public String toString() {
				StringBuilder builder = new StringBuilder();
				
				builder.append("{ ");
				builder.append("id=");
				builder.append(getId());
				builder.append(", src=");
				builder.append(getSrc());
				builder.append(" }");
				
				return builder.toString();
			}
		}
	}
	
	/**
	 * Numeric text-to-speech parameters are held as strings. speed, pitch and volume default to
	 * "1.0", the pauses to "300" and "800", and the default speaker to "0". Unlike most getters in
	 * these models, these return the raw fields, so a null passed to a setter comes back as null.
	 */
	public static class TtsSettings implements Serializable, Cloneable {
		private boolean enabled = false;
		private String ttsTextPtr = null;
		private String userDictionary = null;
		
		private String speed = "1.0";
		private String pitch = "1.0";
		private String volume = "1.0";
		private String commaPause = "300";
		private String endPause = "800";
		
		private boolean changeableSpeaker = false;
		private boolean changeableVolume = false;
		private String defaultSpeaker = "0";
		
		/**
		 * Every field is a primitive or a string, so the shallow copy is independent of the
		 * original.
		 */
		public TtsSettings copy() {
	        try {
				return (TtsSettings)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}
		
		@Override
		public Object clone() {
			return copy();
		}
		
		public void setSpeed(String speed) {
			this.speed = speed;
		}
		
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		public String getSpeed() {
			return speed;
		}
		
		public void setPitch(String pitch) {
			this.pitch = pitch;
		}
		
		public void setChangeableSpeaker(boolean changeableSpeaker) {
			this.changeableSpeaker = changeableSpeaker;
		}
		
		public String getPitch() {
			return pitch;
		}
		
		public void setVolume(String volume) {
			this.volume = volume;
		}
		
		public void setChangeableVolume(boolean changeableVolume) {
			this.changeableVolume = changeableVolume;
		}
		
		public String getVolume() {
			return volume;
		}
		
		public void setCommaPause(String commaPause) {
			this.commaPause = commaPause;
		}
		
		public String getCommaPause() {
			return commaPause;
		}
		
		public void setEndPause(String endPause) {
			this.endPause = endPause;
		}
		
		public String getEndPause() {
			return endPause;
		}
		
		public void setUserDictionary(String userDictionary) {
			this.userDictionary = userDictionary;
		}
		
		public String getUserDictionary() {
			return userDictionary;
		}
		
		public void setDefaultSpeaker(String defaultSpeaker) {
			this.defaultSpeaker = defaultSpeaker;
		}
		
		public boolean isChangeableSpeaker() {
			return changeableSpeaker;
		}
		
		public void setTtsTextPtr(String ttsTextPtr) {
			this.ttsTextPtr = ttsTextPtr;
		}
		
		public String getDefaultSpeaker() {
			return defaultSpeaker;
		}
		
		public String getTtsTextPtr() {
			return ttsTextPtr;
		}
		
		public boolean isChangeableVolume() {
			return changeableVolume;
		}
		
		/**
		 * Appends the raw getter values, so a null userDictionary or ttsTextPtr appears as the
		 * text "null".
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("{ ");
			builder.append("enabled=");
			builder.append(isEnabled());
			builder.append(", speed=");
			builder.append(getSpeed());
			builder.append(", pitch=");
			builder.append(getPitch());
			builder.append(", volume=");
			builder.append(getVolume());
			builder.append(", commaPause=");
			builder.append(getCommaPause());
			builder.append(", endPause=");
			builder.append(getEndPause());
			builder.append(", userDictionary=");
			builder.append(getUserDictionary());
			builder.append(", changeableSpeaker=");
			builder.append(isChangeableSpeaker());
			builder.append(", defaultSpeaker=");
			builder.append(getDefaultSpeaker());
			builder.append(", ttsTextPtr=");
			builder.append(getTtsTextPtr());
			builder.append(" }");
			
			return builder.toString();
		}
	}
	
	/**
	 * Four boolean flags, all defaulting to false. The shallow copy is independent because every
	 * field is primitive.
	 */
	public static class ViewerSettings implements Serializable, Cloneable {
		private boolean enabled = false;
		private boolean changeableDirection = false;
		private boolean changeableRubyVisibility = false;
		private boolean changeableSpeed = false;
		
		public ViewerSettings copy() {
	        try {
				return (ViewerSettings)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}
		
		@Override
		public Object clone() {
			return copy();
		}
		
		public void setChangeableSpeed(boolean changeableSpeed) {
			this.changeableSpeed = changeableSpeed;
		}
		
		public boolean isChangeableSpeed() {
			return changeableSpeed;
		}
		
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		public void setChangeableDirection(boolean changeableDirection) {
			this.changeableDirection = changeableDirection;
		}
		
		public boolean isChangeableDirection() {
			return changeableDirection;
		}
		
		public void setChangeableRubyVisibility(boolean changeableRubyVisibility) {
			this.changeableRubyVisibility = changeableRubyVisibility;
		}
		
		public boolean isChangeableRubyVisibility() {
			return changeableRubyVisibility;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("{ ");
			builder.append("enabled=");
			builder.append(isEnabled());
			builder.append(", changeableDirection=");
			builder.append(isChangeableDirection());
			builder.append(", changeableRubyVisibility=");
			builder.append(isChangeableRubyVisibility());
			builder.append(" }");
			
			return builder.toString();
		}
	}
}
