/*
 * Holds a set of pages split into bitmap tiles, together with an overall width and height. PageSet
 * owns an array of Page, and each Page owns an array of Tile. Each Tile holds one Bitmap with its
 * source and target indices, a label and bounds. recycle cascades from the set through every page
 * to every tile, releasing the bitmaps.
 */
package jp.co.dalvozo.common.model.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class PageSet {
	private int width;
	private int height;
	private Page[] pages;

	public PageSet()
	{
		this.width = 0;
		this.height = 0;
		this.pages = null;
	}

	/**
	 * Null pages and null tiles are skipped. The arrays themselves are kept, so the tiles remain
	 * with null bitmaps.
	 */
	public void recycle() {
		if (pages != null) {
			for (Page tiled : pages) {
				if (tiled != null) {
					tiled.recycle();
				}
			}
		}
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return this.width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return this.height;
	}

	public void setPages(Page[] pages) {
		this.pages = pages;
	}
	
	/**
	 * Returns null only when no array is set; an index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Page getPage(int index) {
		return pages != null ? pages[index] : null;
	}
	
	public Page[] getPages() {
		return this.pages;
	}
	
	/**
	 * Once pages is set, the array must not be empty; getFirstPageTiles also needs a non-null
	 * first page.
	 */
	public Page getFirstPage() {
		return pages != null ? pages[0] : null;
	}

	public Tile[] getFirstPageTiles() {
		return pages != null ? pages[0].getTiles() : null;
	}

	public static class Tile {
		private Bitmap bitmap;
		private int sourceIndex;
		private int targetIndex;
		private String label;
		/**
		 * Final and returned directly by getBounds, so setBounds updates this one Rect in place
		 * and any holder of it sees the change.
		 */
		private final Rect bounds = new Rect();

		public Tile() {
			this.bitmap = null;
			this.sourceIndex = 0;
			this.targetIndex = 0;
			this.label = "";
		}

		/**
		 * Recycles the bitmap and drops the reference, so a second call does nothing.
		 */
		public void recycle() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		public void setSourceIndex(int sourceIndex) {
			this.sourceIndex = sourceIndex;
		}

		public void setBounds(int left, int top, int right, int bottom) {
			this.bounds.set(left, top, right, bottom);
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public Bitmap getBitmap() {
			return this.bitmap;
		}

		public void setTargetIndex(int targetIndex) {
			this.targetIndex = targetIndex;
		}

		public int getSourceIndex() {
			return this.sourceIndex;
		}
		
		/**
		 * Shifts the target index by value; for example, 3 advanced by 2 gives 5.
		 */
		public void advanceTargetIndex(int value) {
			targetIndex += value;
		}

		public int getTargetIndex() {
			return this.targetIndex;
		}

		public String getLabel() {
			return this.label;
		}

		public Rect getBounds() {
			return this.bounds;
		}
	}

	public static class Page {
		private int pageIndex;
		private int columnCount;
		private int loadedCount;
		private Tile[] tiles;

		public Page() {
			this.pageIndex = 0;
			this.columnCount = 0;
			this.loadedCount = 0;
			this.tiles = null;
		}

		public void recycle() {
			if (tiles != null) {
				for (Tile tile : tiles) {
					if (tile != null) {
						tile.recycle();
					}
				}
			}
		}

		public void setPageIndex(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		public void setTiles(Tile[] tiles) {
			this.tiles = tiles;
		}

		public int getPageIndex() {
			return this.pageIndex;
		}

		public void setColumnCount(int columnCount) {
			this.columnCount = columnCount;
		}

		public int getColumnCount() {
			return this.columnCount;
		}

		public void setLoadedCount(int loadedCount) {
			this.loadedCount = loadedCount;
		}

		public int getLoadedCount() {
			return this.loadedCount;
		}

		public Tile[] getTiles() {
			return this.tiles;
		}
		
		/**
		 * True when the loaded count equals the tile count, for example 4 of 4 tiles. A page with
		 * no tile array is never complete, while an empty tile array with a count of 0 is
		 * complete.
		 */
		public boolean isComplete() {
			return tiles != null && loadedCount == tiles.length;
		}
	}
}
