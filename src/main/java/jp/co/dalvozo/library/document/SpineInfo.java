/*
 * Describes a spine: a spine string that defaults to "inherit", an overall width and height, and
 * an ordered list of SpineImage entries. Images are appended with addImage and read by position
 * through getImage, which returns null at or past the end. copy and clone return a shallow
 * Object.clone copy, so the copy shares the image list with the source.
 */
package jp.co.dalvozo.library.document;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.StringUtils;

public class SpineInfo extends BaseModel implements Cloneable {
	private String spine = "inherit";
	
	private int width = 0;
	private int height = 0;
	
	private ArrayList<SpineImage> images = new ArrayList<SpineImage>();
	
	public String getSpine() {
		return spine;
	}
	
	public void setSpine(String spine) {
		this.spine = spine;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public ArrayList<SpineImage> getImages() {
		return images;
	}
	
	public void addImage(SpineImage image) {
		images.add(image);
	}
	
	public int getImageCount() {
		return images.size();
	}
	
	/**
	 * Only the upper bound is checked. With 3 images, getImage(3) returns null, but getImage(-1)
	 * still reaches ArrayList.get, which throws IndexOutOfBoundsException.
	 */
	public SpineImage getImage(int index) {
		return index < getImageCount() ? images.get(index) : null;
	}
	
	public SpineInfo copy() {
        try {
			return (SpineInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	/**
	 * Width and height are set by the constructor. id, src and caption start as null, and type
	 * starts as "unknown". getId and getSrc go through nullToEmpty, while getCaption returns the
	 * raw field.
	 */
	public static class SpineImage implements Cloneable {
		private String id = null;
		private int width;
		private int height;
		private String src = null;
		private String type = "unknown";
		private String caption;
		
		public SpineImage(int width, int height) {
			this.width = width;
			this.height = height;
			this.caption = null;
		}
		
		public SpineImage copy() {
	        try {
				return (SpineImage)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}
		
		@Override
		public Object clone() {
			return copy();
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public String getId() {
			return StringUtils.nullToEmpty(id);
		}
		
		public void setWidth(int width) {
			this.width = width;
		}
		
		public void setHeight(int height) {
			this.height = height;
		}
		
		public void setType(String type) {
			this.type = type;
		}
		
		public void setSrc(String src) {
			this.src = src;
		}
		
		public String getSrc() {
			return StringUtils.nullToEmpty(src);
		}
		
		public void setCaption(String caption) {
			this.caption = caption;
		}
		
		public String getCaption() {
			return caption;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("{ ");
			builder.append("id=");
			builder.append(id);
			builder.append(", width=");
			builder.append(width);
			builder.append(", height=");
			builder.append(height);
			builder.append(", src=");
			builder.append(src);
			builder.append(", type=");
			builder.append(type);
			builder.append(", caption=");
			builder.append(caption);
			builder.append(" }");
			
			return builder.toString();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("{ ");
		builder.append("spine=");
		builder.append(spine);
		builder.append(", width=");
		builder.append(width);
		builder.append(", height=");
		builder.append(height);
		builder.append(", imgList");
		builder.append(images);
		builder.append(" }");
		
		return builder.toString();
	}
}
