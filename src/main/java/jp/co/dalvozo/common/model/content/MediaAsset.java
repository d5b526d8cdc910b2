/*
 * Serializable holder of a media type, an item id and a path, which the constructor starts at 0, 0
 * and null. getItemId reads imageId, getPath passes clm through StringUtils.nullToEmpty, and
 * toString prints the three values as mType, id and path.
 */
package jp.co.dalvozo.common.model.content;

import java.io.Serializable;

import jp.co.dalvozo.common.support.StringUtils;

public class MediaAsset implements Serializable {
	private int mediaType;
	private int imageId;
	private String clm;
	
	public MediaAsset() {
		this.mediaType = 0;
		this.imageId = 0;
		this.clm = null;
	}
	
	public int getMediaType() {
		return this.mediaType;
	}
	
	public int getItemId() {
		return this.imageId;
	}
	
	public String getPath() {
		return StringUtils.nullToEmpty(this.clm);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("{ ");
		sb.append("mType=").append(getMediaType());
		sb.append(", ");
		sb.append("id=").append(getItemId());
		sb.append(", ");
		sb.append("path=").append(getPath());
		sb.append(" }");
		
		return sb.toString();
	}
}
