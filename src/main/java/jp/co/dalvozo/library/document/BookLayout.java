/*
 * Holds a book's layout: a reading direction, pages keyed by id and images keyed by id, both kept
 * in insertion order so that index lookups follow the order in which entries were added. Each Page
 * carries its pixel size, paper size strings, a Canvas2 whose image list it exposes, and separate
 * collections for zones, media, assets, page links and jumps, which callers fill through its add
 * and put methods and its live getters. Most nested value classes pair nullable string fields with
 * getters that pass through StringUtils.nullToEmpty. Their copy and clone methods rely on
 * Object.clone, so a copy shares any collections with the original.
 */
package jp.co.dalvozo.library.document;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.co.dalvozo.common.support.StringUtils;

@SuppressWarnings("serial")
public class BookLayout implements Serializable {

	/**
	 * Defaults to "left" until setDirection replaces it. setDirection stores null as given, and
	 * getDirection then returns whatever StringUtils.nullToEmpty makes of it.
	 */
	private String direction = "left";
	/**
	 * Keyed by page id, and getPageAt depends on this map's insertion order. Putting an id that is
	 * already present replaces the value but keeps the id's original position.
	 */
	private LinkedHashMap<String, Page> pages = new LinkedHashMap<String, Page>();
	/**
	 * Book-wide image registry keyed by id, kept separately from each Page's own canvas image list
	 * and ordered the same way as pages.
	 */
	private LinkedHashMap<String, Page.Canvas2.Image> images = new LinkedHashMap<String, Page.Canvas2.Image>();

	public String getDirection() {
		return StringUtils.nullToEmpty(direction);
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	/**
	 * Returns the live map, so changes the caller makes alter this layout directly.
	 */
	public LinkedHashMap<String, Page> getPages() {
		return pages;
	}

	public int getPageCount() {
		return pages.size();
	}

	public Page getPage(String id) {
		return pages.get(id);
	}

	/**
	 * Walks the pages in insertion order and counts index down to zero; for example, index 2 skips
	 * two pages and returns the third. Negative or too-large indexes never reach zero, so they
	 * fall through to null. The cost grows linearly with index.
	 */
	public Page getPageAt(int index) {
		for (Page page : pages.values()) {
			if (index == 0) {
				return page;
			}

			--index;
		}

		return null;
	}

	/**
	 * An id that is already present is overwritten in place, so the page count and order stay the
	 * same.
	 */
	public void putPage(String id, Page page) {
		pages.put(id, page);
	}

	public int getImageCount() {
		return images.size();
	}

	public Page.Canvas2.Image getImage(String id) {
		return images.get(id);
	}

	/**
	 * Uses the same countdown walk as getPageAt, over the images map, and returns null for any
	 * index outside 0..count-1.
	 */
	public Page.Canvas2.Image getImageAt(int index) {
		for (Page.Canvas2.Image image : images.values()) {
			if (index == 0) {
				return image;
			}

			--index;
		}

		return null;
	}

	public void putImage(String id, Page.Canvas2.Image image) {
		images.put(id, image);
	}

	/**
	 * Tests key presence only, so an id mapped to a null image still counts as present.
	 */
	public boolean hasImage(String id) {
		return images.containsKey(id);
	}

	/**
	 * One page of the layout. Zones are kept both in an id map, filled by putZone, and in an
	 * ordered list, filled by addZone, and the two are filled independently of each other.
	 */
	public static class Page implements Serializable, Cloneable {
		private String id = null;
		private int width = 0;
		private int height = 0;
		/**
		 * Paper sizes are stored as unit-bearing text defaulting to "0pt", and controlZoom is
		 * stored as the string "false" rather than as a boolean.
		 */
		private String paperWidth = "0pt";
		private String paperHeight = "0pt";
		private String controlZoom = "false";
		private String size = null;
		/**
		 * Page reaches only this canvas's image list; the canvas's own width and height are not
		 * exposed through Page.
		 */
		private BookLayout.Page.Canvas2 canvas = new BookLayout.Page.Canvas2();
		private HashMap<String, Zone> zoneMap = new HashMap<String, Zone>();
		private ArrayList<Media> media = new ArrayList<Media>();
		private ArrayList<Asset> assets = new ArrayList<Asset>();
		private ArrayList<PageLink> pageLinks = new ArrayList<PageLink>();
		private ArrayList<Jump> jumps = new ArrayList<Jump>();

		private ArrayList<Zone> zones = new ArrayList<Zone>();
		/**
		 * Stays -1 until setIndex assigns a position.
		 */
		private int index = -1;
		private boolean hasVideo = false;
		private boolean hasAudio = false;

		public String getId() {
			return StringUtils.nullToEmpty(id);
		}

		public void setId(String id) {
		    this.id = id;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int w) {
		    this.width = w;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int h) {
		    this.height = h;
		}

		public String getPaperWidth() {
			return StringUtils.nullToEmpty(paperWidth);
		}

		public void setPaperWidth(String paperWidth) {
		    this.paperWidth = paperWidth;
		}

		public String getPaperHeight() {
			return StringUtils.nullToEmpty(paperHeight);
		}

		public void setPaperHeight(String paperHeight) {
		    this.paperHeight = paperHeight;
		}

		public String getControlZoom() {
			return StringUtils.nullToEmpty(controlZoom);
		}

		public void setControlZoom(String controlZoom) {
		    this.controlZoom = controlZoom;
		}

		public String getSize() {
			return StringUtils.nullToEmpty(size);
		}

		public void setSize(String size) {
		    this.size = size;
		}

		/**
		 * Returns the canvas's list itself, so additions made through it show up in the list that
		 * addImage fills, and the reverse.
		 */
		public ArrayList<BookLayout.Page.Canvas2.Image> getImages() {
			return canvas.images;
		}

		public HashMap<String, Zone> getZoneMap() {
			return zoneMap;
		}

		public ArrayList<Media> getMedia() {
			return media;
		}

		public ArrayList<Asset> getAssets() {
			return assets;
		}

		public ArrayList<PageLink> getPageLinks() {
			return pageLinks;
		}

		public ArrayList<Jump> getJumps() {
			return jumps;
		}

		public ArrayList<Zone> getZones() {
			return zones;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
		    this.index = index;
		}

		public boolean hasVideo() {
			return hasVideo;
		}

		public void setHasVideo(boolean hasVideo) {
			this.hasVideo = hasVideo;
		}

		public boolean hasAudio() {
			return hasAudio;
		}

		public void setHasAudio(boolean hasAudio) {
			this.hasAudio = hasAudio;
		}

		/**
		 * Builds a new Rect anchored at 0,0 on each call; for example, a 600x800 page gives
		 * (0,0,600,800). Mutating the Rect does not change the page.
		 */
		public Rect getBounds() {
			return new Rect(0, 0, width, height);
		}

        /**
         * Delegates to copy() so that both entry points give the same shallow copy.
         */
        @Override
        public Object clone() {
            return copy();
        }

		/**
		 * @category Page.copy
		 * @return Page
		 */
		public Page copy() {
			// Object.clone copies field values only, so the copy shares the canvas, zoneMap and
			// every list with the original; adding a zone to one shows up in both. The class
			// implements Cloneable, so the catch is not expected to run, and it rethrows as an
			// InternalError instead of a checked exception.
			try {
				return (Page) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		public void putZone(String id, Zone zone) {
			zoneMap.put(id, zone);
		}

		public void addImage(BookLayout.Page.Canvas2.Image image) {
			canvas.images.add(image);
		}

		public void addZone(Zone zone) {
			zones.add(zone);
		}

		/**
		 * Summarises only the scalar fields; the canvas and the collections are left out.
		 */
		@Override
		public String toString() {
			return "{ id=" + getId()
					+ ", width=" + getWidth()
					+ ", height=" + getHeight()
					+ ", paperWidth=" + getPaperWidth()
					+ ", paperHeight=" + getPaperHeight()
					+ ", controlZoom=" + getControlZoom()
					+ ", size=" + getSize()
					+ ", hasVideo=" + hasVideo()
					+ ", hasAudio=" + hasAudio() + " }";
		}

		/**
		 * Pairs a region string with a destination string; both stay null until set.
		 */
		@SuppressWarnings("serial")
		public static class Jump implements Serializable, Cloneable {
			private String region = null;
			private String destination = null;

			public String getRegion() {
				return StringUtils.nullToEmpty(region);
			}

			public void setRegion(String region) {
				this.region = region;
			}

			public String getDestination() {
				return StringUtils.nullToEmpty(destination);
			}

			public void setDestination(String destination) {
				this.destination = destination;
			}

	        @Override
	        public Object clone() {
	            return copy();
	        }

	        /**
	         * @category Jump.copy
	         * @return Jump
	         */
	        public Jump copy() {
	            try {
	                return (Jump) super.clone();
	            } catch (CloneNotSupportedException e) {
	                throw new InternalError(e.toString());
	            }
	        }

	        @Override
			public String toString() {
				return "{ region=" + getRegion() + ", destination=" + getDestination() + " }";
			}
		}

		/**
		 * Pairs a region string with a target page string.
		 */
		@SuppressWarnings("serial")
		public static class PageLink implements Serializable, Cloneable {
			private String region = null;
			private String page = null;

			public String getRegion() {
				return StringUtils.nullToEmpty(region);
			}

			public void setRegion(String region) {
				this.region = region;
			}

			public String getPage() {
				return StringUtils.nullToEmpty(page);
			}

			public void setPage(String page) {
				this.page = page;
			}

            @Override
            public Object clone() {
                return copy();
            }

            /**
             * @category PageLink.copy
             * @return PageLink
             */
            public PageLink copy() {
                try {
                    return (PageLink) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }

			@Override
			public String toString() {
				return "{ region=" + getRegion() + ", page=" + getPage() + " }";
			}
		}

		/**
		 * Holds region, asset, range and page strings, with the same shallow copy behaviour as the
		 * other value classes.
		 */
		@SuppressWarnings("serial")
		public static class Asset implements Serializable, Cloneable {
			private String region = null;
			private String asset = null;
			private String range = null;
			private String page = null;

			public String getRegion() {
				return StringUtils.nullToEmpty(region);
			}

			public void setRegion(String region) {
				this.region = region;
			}

			public String getAsset() {
				return StringUtils.nullToEmpty(asset);
			}

			public void setAsset(String asset) {
				this.asset = asset;
			}

			public String getRange() {
				return StringUtils.nullToEmpty(range);
			}

            @Override
            public Object clone() {
                return copy();
            }

            public String getPage() {
				return StringUtils.nullToEmpty(page);
			}

            /**
             * @category Asset.copy
             * @return Asset
             */
            public Asset copy() {
                try {
                    return (Asset) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }

            @Override
			public String toString() {
				return "{ region=" + getRegion() + ", asset=" + getAsset() + ", range=" + getRange() + ", page=" + getPage() + " }";
			}
		}

		/**
		 * Like Asset, plus a target (default "popup"), a destination, a showAsset flag (default
		 * false) and a transition (default "none").
		 */
		@SuppressWarnings("serial")
		public static class Media implements Serializable, Cloneable {
			private String region = null;
			private String asset = null;
			private String range = null;
			private String page = null;
			private String target = "popup";
			private String destination = null;
			private boolean showAsset = false;
			private String transition = "none";

			public String getRegion() {
				return StringUtils.nullToEmpty(region);
			}

			public void setRegion(String region) {
				this.region = region;
			}

			public String getAsset() {
				return StringUtils.nullToEmpty(asset);
			}

			public void setAsset(String asset) {
				this.asset = asset;
			}

			public String getRange() {
				return StringUtils.nullToEmpty(range);
			}

			public void setRange(String range) {
				this.range = range;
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

			public String getTarget() {
				return StringUtils.nullToEmpty(target);
			}

			public void setTarget(String target) {
				this.target = target;
			}

			public String getDestination() {
				return StringUtils.nullToEmpty(destination);
			}

			public void setDestination(String destination) {
				this.destination = destination;
			}

			public boolean isShowAsset() {
				return showAsset;
			}

			public String getTransition() {
				return StringUtils.nullToEmpty(transition);
			}

            /**
             * @category Media.copy
             * @return Media
             */
			public Media copy() {
                try {
                    return (Media) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }

            @Override
            public String toString() {
                return "{ region=" + getRegion()
                        + ", asset=" + getAsset()
                        + ", range=" + getRange()
                        + ", page=" + getPage()
                        + ", target=" + getTarget()
                        + ", destination=" + getDestination()
                        + ", showAsset=" + isShowAsset()
                        + ", transition=" + getTransition() + " }";
            }
        }

		/**
		 * Rectangular region with float coordinates, a visibility flag and an index. The
		 * constructor gets its field defaults by calling reset().
		 */
		@SuppressWarnings("serial")
		public static class Zone implements Serializable, Cloneable {
			private String id;
			private float x;
			private float y;
			private float width;
			private float height;
			private boolean visible;
			private int index;

			public Zone() {
				reset();
			}

			/**
			 * Restores every field to its default: a null id, zero geometry and index, and visible
			 * set to true. Calling it lets a Zone be reused.
			 */
			public void reset() {
				id = null;
				x = 0f;
				y = 0f;
				width = 0f;
				height = 0f;
				visible = true;
				index = 0;
			}

			public String getId() {
				return StringUtils.nullToEmpty(id);
			}

			public void setId(String id) {
			    this.id = id;
			}

			public float getX() {
				return x;
			}

			public void setX(float x) {
			    this.x = x;
			}

			public float getY() {
				return y;
			}

			public void setY(float y) {
			    this.y = y;
			}

			public float getWidth() {
				return width;
			}

			public void setWidth(float w) {
			    this.width = w;
			}

			public float getHeight() {
				return height;
			}

			public void setHeight(float h) {
			    this.height = h;
			}

			public boolean isVisible() {
				return visible;
			}

			public void setVisible(boolean visible) {
			    this.visible = visible;
			}

			public int getIndex() {
				return index;
			}

			public void setIndex(int index) {
			    this.index = index;
			}

			/**
			 * Each edge is summed in float and then truncated, so the right edge is
			 * (int)(x+width), not (int)x+(int)width. For example, x=10.7 and width=5.6 give left
			 * 10 and right 16, where truncating each part separately would give 15. Negative
			 * values truncate toward zero.
			 */
			public Rect toRect() {
				return new Rect((int)x, (int)y, (int)(x+width), (int)(y+height));
			}

            /**
             * @category Zone.copy
             * @return Zone
             */
            public Zone copy() {
                // The copy is shallow, but every Zone field is a primitive or an immutable String,
                // so the copy can be changed without affecting the original.
                try {
                    return (Zone) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }

            @Override
            public Object clone() {
                return copy();
            }

            @Override
			public String toString() {
				// Shows the geometry through toRect, so fractional coordinates appear truncated.
				return "{ id=" + getId() + ", rect=" + toRect() + " }";
			}
		}

		/**
		 * Drawing surface holding its own width, height and the image list that Page.getImages
		 * exposes. Unlike the classes around it, it does not implement Cloneable.
		 */
		@SuppressWarnings("serial")
		public static class Canvas2 implements Serializable {
			private int width = 0;
			private int height = 0;
			private ArrayList<Image> images = new ArrayList<Image>();

			public int getWidth() {
				return width;
			}

			public void setWidth(int w) {
			    this.width = w;
			}

			public int getHeight() {
				return height;
			}

			public void setHeight(int h) {
			    this.height = h;
			}

			/**
			 * A placed image with source and thumbnail strings, a type defaulting to "unknown", an
			 * integer rectangle, and page and sheet numbers.
			 */
			@SuppressWarnings("serial")
			public static class Image implements Serializable, Cloneable {
				private String id = null;
				private String src = null;
				private String thumbnail = null;
				private String type = "unknown";
				private int x = 0;
				private int y = 0;
				private int width;
				private int height;
				private int pageNumber;
				private int sheetNumber;

				public Image(int w, int h) {
					width = w;
					height = h;

					// Both numbers start at -1 until their setters assign them. x and y start at
					// 0, so a new image sits at the origin.
					sheetNumber = pageNumber = -1;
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

				public String getThumbnail() {
					return StringUtils.nullToEmpty(thumbnail);
				}

				public void setThumbnail(String thumbnail) {
				    this.thumbnail = thumbnail;
				}

				public String getType() {
					return StringUtils.nullToEmpty(type);
				}

				public void setType(String type) {
				    this.type = type;
				}

				public int getX() {
					return x;
				}

				public void setX(int x) {
				    this.x = x;
				}

				public int getY() {
					return y;
				}

				public void setY(int y) {
				    this.y = y;
				}

				public int getWidth() {
					return width;
				}

				public void setWidth(int w) {
				    this.width = w;
				}

				public int getHeight() {
					return height;
				}

				public void setHeight(int h) {
				    this.height = h;
				}

				/**
				 * Builds the Rect from position plus size; for example, x=5, y=10, width=100 and
				 * height=50 give (5,10,105,60).
				 */
				public Rect toRect() {
					return new Rect(x, y, x+width, y+height);
				}

				public int getPageNumber() {
					return pageNumber;
				}

				public void setPageNumber(int pageNumber) {
				    this.pageNumber = pageNumber;
				}

				public int getSheetNumber() {
					return sheetNumber;
				}

				public void setSheetNumber(int sheetNumber) {
				    this.sheetNumber = sheetNumber;
				}

				@Override
				public Object clone() {
					return copy();
				}

				/**
				 * @category Image.copy
				 * @return Image
				 */
				public Image copy() {
					// Every field is a primitive or a String, so the shallow copy can be changed
					// without touching the original.
					try {
						return (Image) super.clone();
					} catch (CloneNotSupportedException e) {
						throw new InternalError(e.toString());
					}
				}

				@Override
				public String toString() {
					return "{ id=" + getId()
							+ ", src=" + getSrc()
							+ ", thumbnail=" + getThumbnail()
							+ ", type=" + getType()
							+ ", rect=" + toRect()
							+ ", pageNumber=" + getPageNumber()
							+ ", sheetNumber=" + getSheetNumber() + " }";
				}
			}

			/**
			 * Reports only the canvas size, not its images.
			 */
			@Override
			public String toString() {
				return "{ width=" + getWidth() + ", height=" + getHeight() + " }";
			}
		}
	}
}
