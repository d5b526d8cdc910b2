/*
 * Ordered map from id to StringEntry, where each entry holds page, region and text strings whose
 * getters go through StringUtils.nullToEmpty. putEntry replaces an existing id's entry but keeps
 * its first-insertion position, as LinkedHashMap does. copy and clone are shallow, so a copy
 * shares the entries map with the source. toString reports only the entry count.
 */
package jp.co.dalvozo.library.document;

import java.util.LinkedHashMap;

import jp.co.dalvozo.common.support.StringUtils;

public class StringMap extends BaseModel implements Cloneable {
	private LinkedHashMap<String, StringEntry> entries = new LinkedHashMap<String, StringMap.StringEntry>();
	
	public StringMap copy() {
        try {
			return (StringMap)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	/**
	 * Returns the live map, so changes made through it change this StringMap and any shallow copy
	 * of it.
	 */
	public LinkedHashMap<String, StringEntry> getEntries() {
		return entries;
	}
	
	public void putEntry(String id, StringEntry entry) {
		entries.put(id, entry);
	}
	
	public int getSize() {
		return entries.size();
	}
	
	/**
	 * True as soon as one entry exists, which is the same as getSize() > 0.
	 */
	public boolean hasEntries() {
		return !entries.isEmpty();
	}
	
	/**
	 * All three fields are strings, so the clone made by copy is fully independent.
	 */
	public static class StringEntry implements Cloneable {
		private String page = null;
		private String region = null;
		private String text = null;
		
		public StringEntry copy() {
	        try {
				return (StringEntry)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}
		
		@Override
		public Object clone() {
			return copy();
		}
		
		public String getPage() {
			return StringUtils.nullToEmpty(page);
		}
		
		public void setPage(String page) {
			this.page = page;
		}
		
		public String getRegion() {
			return StringUtils.nullToEmpty(region);
		}
		
		public void setRegion(String region) {
			this.region = region;
		}
		
		public String getText() {
			return StringUtils.nullToEmpty(text);
		}
		
		public void setText(String text) {
			this.text = text;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("{ ");
			builder.append("page=");
			builder.append(getPage());
			builder.append(", region=");
			builder.append(getRegion());
			builder.append(", text=");
			builder.append(getText());
			builder.append(" }");
			
			return builder.toString();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("{ ");
		builder.append("stringMap.size=");
		builder.append(getSize());
		builder.append(" }");
		
		return builder.toString();
	}
}
