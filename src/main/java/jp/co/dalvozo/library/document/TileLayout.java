/*
 * Describes a tiled image: an overall width and height, a tile width and height, and an ordered
 * list of Layer objects. Each layer has a level, a type string defaulting to "unknown", and its
 * own list of LayerImage entries. Layers and images keep the order in which they were added, and
 * their lists are returned live. copy and clone on TileLayout and Layer use Object.clone, so
 * copies share their lists with the source. The toString methods print list sizes rather than
 * contents.
 */
package jp.co.dalvozo.library.document;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.StringUtils;

public class TileLayout extends BaseModel implements Cloneable {
	/**
	 * All four dimensions default to 0 and are only stored here, with no arithmetic between them.
	 */
	private int width = 0;
	private int height = 0;
	
	private int tileWidth = 0;
	private int tileHeight = 0;
	
	private ArrayList<Layer> layers = new ArrayList<TileLayout.Layer>();
	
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
	
	public int getTileWidth() {
		return tileWidth;
	}
	
	public void setTileWidth(int tileWidth) {
		this.tileWidth = tileWidth;
	}
	
	public int getTileHeight() {
		return tileHeight;
	}
	
	public void setTileHeight(int tileHeight) {
		this.tileHeight = tileHeight;
	}
	
	/**
	 * Returns the live list, in addLayer order. Nothing here sorts layers by level.
	 */
	public ArrayList<Layer> getLayers() {
		return layers;
	}
	
	public void addLayer(Layer layer) {
		layers.add(layer);
	}
	
	public int getLayerCount() {
		return layers.size();
	}
	
	/**
	 * Shallow copy: adding a layer through the copy's getLayers also adds it to the original.
	 */
	public TileLayout copy() {
        try {
			return (TileLayout)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	/**
	 * level defaults to 0 and is only stored; its relation to the list position is up to the
	 * callers.
	 */
	public static class Layer implements Cloneable {
		private int level = 0;
		private String type = "unknown";
		private ArrayList<LayerImage> images = new ArrayList<LayerImage>();
		
		/**
		 * The copy shares the images list, so addImage on either object is visible through both.
		 */
		public Layer copy() {
	        try {
				return (Layer)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}
		
		@Override
		public Object clone() {
			return copy();
		}
		
		public int getLevel() {
			return level;
		}
		
		public void setLevel(int level) {
			this.level = level;
		}
		
		public String getType() {
			return StringUtils.nullToEmpty(type);
		}
		
		public void setType(String type) {
			this.type = type;
		}
		
		public ArrayList<LayerImage> getImages() {
			return images;
		}
		
		public void addImage(LayerImage image) {
			this.images.add(image);
		}
		
		public int getImageCount() {
			return images.size();
		}
		
		/**
		 * Prints the image count, not the images. For example, a level 1 layer of type "unknown"
		 * with two images prints "{ level=1, type=unknown, imgList.size=2 }".
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("{ ");
			builder.append("level=");
			builder.append(getLevel());
			builder.append(", type=");
			builder.append(getType());
			builder.append(", imgList.size=");
			builder.append(getImageCount());
			builder.append(" }");
			
			return builder.toString();
		}
		
		/**
		 * Holds only a src string, so the clone made by copy is independent of the original.
		 */
		public static class LayerImage implements Cloneable {
			private String src = null;
			
			public LayerImage copy() {
		        try {
					return (LayerImage)super.clone();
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
			
			@Override
			public String toString() {
				StringBuilder builder = new StringBuilder();
				
				builder.append("{ ");
				builder.append("src=");
				builder.append(getSrc());
				builder.append(" }");
				
				return builder.toString();
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("{ ");
		builder.append("width=");
		builder.append(getWidth());
		builder.append(", height=");
		builder.append(getHeight());
		builder.append(", tileWidth=");
		builder.append(getTileWidth());
		builder.append(", tileHeight=");
		builder.append(getTileHeight());
		builder.append(", layerList.size=");
		builder.append(getLayerCount());
		builder.append(" }");
		
		return builder.toString();
	}
}
