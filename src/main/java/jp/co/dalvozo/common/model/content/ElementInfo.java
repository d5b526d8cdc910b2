/*
 * Describes one element of a page: ids for its page, asset, range and region, two Android Rects, a
 * target string, a type, and a source type code. codeForMime maps a MIME string to the source type
 * code. The is* predicates classify an element by comparing that code against the constants below.
 * The static MIME table is built lazily by ensureTypeCodes and shared by codeForMime and mimeOf;
 * toString uses mimeOf to print the source type as a MIME string.
 */
package jp.co.dalvozo.common.model.content;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

import jp.co.dalvozo.common.support.StringUtils;

public class ElementInfo {
	private static final int CONTENT_TYPE_NONE = 0;
	
	private static final int AS_TYPE_NONE = 0;
	private static final int AS_TYPE_TEXT_URL = 257;
	private static final int AS_TYPE_IMAGE_BMP = 513;
	private static final int AS_TYPE_IMAGE_JPEG = 514;
	private static final int AS_TYPE_IMAGE_PNG = 515;
	private static final int AS_TYPE_VIDEO_M4V = 769;
	private static final int AS_TYPE_VIDEO_MP4 = 770;
	private static final int AS_TYPE_VIDEO_HLS = 771;
	private static final int AS_TYPE_AUDIO_3GP = 1025;
	private static final int AS_TYPE_AUDIO_M4A = 1026;
	private static final int AS_TYPE_AUDIO_MP3 = 1027;
	private static final int AS_TYPE_AUDIO_WAV = 1028;
	private static final int AS_TYPE_MISSUE_HTMLPACKAGE = 1281;
	private static final int AS_TYPE_MISSUE_MECL = 1282;
	private static final int AS_TYPE_MISSUE_SLIDESHOW = 1283;
	
	/**
	 * Maps each MIME string to its source type code. It is null until ensureTypeCodes first runs,
	 * and every method that reads it calls ensureTypeCodes first.
	 */
	private static HashMap<String, Integer> typeCodes;
	
	private int type;
	private String pageId;
	private String assetId;
	private String rangeId;
	private String regionId;
	private Rect regionRect;
	private Rect destinationRect;
	private String target;
	private int sourceType;
	
	/**
	 * A new element has type and source type 0, so isNone is true until setSourceType is called,
	 * and every id, Rect and target is null.
	 */
	public ElementInfo() {
		this.type = CONTENT_TYPE_NONE;
		this.pageId = null;
		this.assetId = null;
		this.rangeId = null;
		this.regionId = null;
		this.regionRect = null;
		this.destinationRect = null;
		this.target = null;
		this.sourceType = AS_TYPE_NONE;
	}
	
	public static boolean isMp4Type(int code) {
		return code == AS_TYPE_VIDEO_MP4;
	}
	
	public static boolean isHlsType(int code) {
		return code == AS_TYPE_VIDEO_HLS;
	}
	
	/**
	 * Accepts only the four audio codes, 1025 to 1028; every other code gives false.
	 */
	public static boolean isAudioType(int code) {
		boolean result;
		
		switch (code) {
		case AS_TYPE_AUDIO_3GP:
		case AS_TYPE_AUDIO_M4A:
		case AS_TYPE_AUDIO_MP3:
		case AS_TYPE_AUDIO_WAV:
			result = true;
			break;
		default:
			result = false;
			break;
		}
		
		return result;
	}
	
	/**
	 * MIME strings missing from the table give AS_TYPE_NONE. Example: video/mp4 returns 770, and
	 * isMp4Type(770) is true. A null mime also misses the table and gives AS_TYPE_NONE.
	 */
	public static int codeForMime(String mime) {
		ensureTypeCodes();
		
		Integer code;
		if ((code = typeCodes.get(mime)) != null) {
			return code.intValue();
		}
		
		return AS_TYPE_NONE;
	}
	
	public static boolean isSlideshowType(int code) {
		return code == AS_TYPE_MISSUE_SLIDESHOW;
	}
	
	/**
	 * Reverse lookup by a linear search over the table; each Integer value is unboxed for the int
	 * comparison. Codes absent from the table, including AS_TYPE_NONE, give unknown.
	 */
	private static String mimeOf(int code) {
		ensureTypeCodes();
		
		for (Map.Entry<String, Integer> entry : typeCodes.entrySet()) {
			if (entry.getValue() == code) {
				return entry.getKey();
			}
		}
		
		return "unknown";
	}
	
	/**
	 * Fills the table on the first call only; later calls see a non-null map and return at once.
	 */
	private static void ensureTypeCodes() {
		if (typeCodes == null) {
			typeCodes = new HashMap<String, Integer>();
			
			typeCodes.put("text/url", AS_TYPE_TEXT_URL);
			typeCodes.put("image/bmp", AS_TYPE_IMAGE_BMP);
			typeCodes.put("image/jpeg", AS_TYPE_IMAGE_JPEG);
			typeCodes.put("image/png", AS_TYPE_IMAGE_PNG);
			typeCodes.put("video/m4v", AS_TYPE_VIDEO_M4V);
			typeCodes.put("video/mp4", AS_TYPE_VIDEO_MP4);
			typeCodes.put("video/hls", AS_TYPE_VIDEO_HLS);
			typeCodes.put("audio/3gp", AS_TYPE_AUDIO_3GP);
			typeCodes.put("audio/m4a", AS_TYPE_AUDIO_M4A);
			typeCodes.put("audio/mp3", AS_TYPE_AUDIO_MP3);
			typeCodes.put("audio/wav", AS_TYPE_AUDIO_WAV);
			typeCodes.put("application/x-vnd.dalvozo.morissue.htmlpackage", AS_TYPE_MISSUE_HTMLPACKAGE);
			typeCodes.put("application/x-vnd.dalvozo.morissue.mecl.text", AS_TYPE_MISSUE_MECL);
			typeCodes.put("application/x-vnd.dalvozo.morissue.slideshow", AS_TYPE_MISSUE_SLIDESHOW);
		}
	}
	
	public int getType() {
		return this.type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	
	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}
	
	public void setRangeId(String rangeId) {
		this.rangeId = rangeId;
	}
	
	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}
	
	public void setTarget(String target) {
		this.target = target;
	}
	
	public void setRegionRect(Rect regionRect) {
		this.regionRect = regionRect;
	}
	
	public void setDestinationRect(Rect destinationRect) {
		this.destinationRect = destinationRect;
	}
	
	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}
	
	/**
	 * The String getters pass their fields through StringUtils.nullToEmpty. The Rect getters
	 * return the stored objects, so changing a returned Rect changes this element.
	 */
	public String getPageId() {
		return StringUtils.nullToEmpty(this.pageId);
	}
	
	public String getAssetId() {
		return StringUtils.nullToEmpty(this.assetId);
	}
	
	public String getRangeId() {
		return StringUtils.nullToEmpty(this.rangeId);
	}
	
	public String getRegionId() {
		return StringUtils.nullToEmpty(this.regionId);
	}
	
	public Rect getRegionRect() {
		return this.regionRect;
	}
	
	public Rect getDestinationRect() {
		return this.destinationRect;
	}
	
	public String getTarget() {
		return StringUtils.nullToEmpty(this.target);
	}
	
	public int getSourceType() {
		return this.sourceType;
	}
	
	public boolean isNone() {
		return this.sourceType == AS_TYPE_NONE;
	}
	
	public boolean isTextUrl() {
		return this.sourceType == AS_TYPE_TEXT_URL;
	}
	
	public boolean isImage() {
		boolean result;
		
		switch (this.sourceType) {
		case AS_TYPE_IMAGE_BMP:
		case AS_TYPE_IMAGE_JPEG:
		case AS_TYPE_IMAGE_PNG:
			result = true;
			break;
		default:
			result = false;
			break;
		}
		
		return result;
	}
	
	public boolean isMp4() {
		return isMp4Type(this.sourceType);
	}
	
	/**
	 * True only for the M4V and HLS codes; the MP4 code is tested separately by isMp4.
	 */
	public boolean isVideo() {
		return this.sourceType == AS_TYPE_VIDEO_M4V
			|| this.sourceType == AS_TYPE_VIDEO_HLS;
	}
	
	public boolean isAudio() {
		return isAudioType(this.sourceType);
	}
	
	public boolean isMecl() {
		return this.sourceType == AS_TYPE_MISSUE_MECL;
	}
	
	public boolean isSlideshow() {
		return isSlideshowType(this.sourceType);
	}
	
	public boolean isHtmlPackage() {
		return this.sourceType == AS_TYPE_MISSUE_HTMLPACKAGE;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("{ ");
		sb.append("type=").append(getType());
		sb.append(", ");
		sb.append("pageId=").append(getPageId());
		sb.append(", ");
		sb.append("assetId=").append(getAssetId());
		sb.append(", ");
		sb.append("rangeId=").append(getRangeId());
		sb.append(", ");
		sb.append("regionId=").append(getRegionId());
		sb.append(", ");
		sb.append("regionRect=").append(getRegionRect());
		sb.append(", ");
		sb.append("destinationRect=").append(getDestinationRect());
		sb.append(", ");
		sb.append("target=").append(getTarget());
		sb.append(", ");
		// Prints the source type as its MIME string through mimeOf rather than as the raw code,
		// for example image/png for 515.
		sb.append("sourceType=").append(mimeOf(getSourceType()));
		sb.append(" }");
		
		return sb.toString();
	}
}
