/*
 * Base for the main screen's list fragments. Subclasses implement reloadContent, and ListItem
 * pairs a row's ItemType with the one payload that row needs.
 */
package jp.co.dalvozo.newsstand.main;

import android.support.v4.app.Fragment;

import jp.co.dalvozo.newsstand.main.config.Catalog.Categories.Category;
import jp.co.dalvozo.newsstand.main.config.Catalog.Groups.Group;
import jp.co.dalvozo.newsstand.main.config.Catalog.Shelf.ShelfSlot;

abstract public class ContentFragment extends Fragment  {
	
	// リスト項目の種類
	static public enum ItemType {
		/**
		 * The values act as int view types, and the is-helpers compare an int against them; for
		 * example, isSection(1) is true.
		 */
		IssueDetails(0),
		Section(1),
		FeaturedItems(2),
        Footer(3);

		private int value;
		
		private ItemType(int value) {
			this.value = value;
		}
		
		static public boolean isIssueDetails(int value) {
			return value == ItemType.IssueDetails.getValue();
		}
		
		static public boolean isSection(int value) {
			return value == ItemType.Section.getValue();
		}

		static public boolean isFeaturedItems(int value) {
			return value == ItemType.FeaturedItems.getValue();
		}
		
		public int getValue() {
			return this.value;
		}
	}
	
	/**
	 * An inner class, so each instance needs an enclosing ContentFragment. Each constructor sets
	 * the type plus its own payload. The other payloads stay null and index stays 0, so getters
	 * for fields that were not set return those defaults.
	 */
	public class ListItem {
		private ItemType type;
		private int index;
		private Group section;
		private Category featured;
		private ShelfSlot issue;
		
		public ListItem(ItemType type, int index) {
			this.type = type;
			this.index = index;
		}
		
		public ListItem(ItemType type, Group section) {
			this.type = type;
			this.section = section;
		}


		public ListItem(ItemType type, Category featured) {
			this.type = type;
			this.featured = featured;
		}
		
		public ListItem(ItemType type, ShelfSlot issue) {
			this.type = type;
			this.issue = issue;
		}
		
		public ListItem(ItemType type, ShelfSlot issue, Category featured) {
			this.type = type;
			this.issue = issue;
			this.featured = featured;
		}
		
		public ItemType getType() {
			return this.type;
		}
		
		public ShelfSlot getIssue() {
			return this.issue;
		}
		
		public Group getSection() {
			return this.section;
		}


		public Category getFeatured() {
			return this.featured;
		}

		public int getIndex() {
			return this.index;
		}
	}
	
	abstract public void reloadContent();
}
