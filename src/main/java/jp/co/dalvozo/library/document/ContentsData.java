/*
 * Holds a content document's settings and its sections, keyed by id in insertion order. Each
 * Section owns an ordered list of Items, and each Item owns a list of Attribute ranges. Both Item
 * and Settings turn their six style strings into a new MeCLTables on demand, and Item can also
 * read them back from one. As in the other value classes, copy and clone use Object.clone, so a
 * copy shares its lists with the original.
 */
package jp.co.dalvozo.library.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.mecl.MeCLTables;

@SuppressWarnings("serial")
public class ContentsData implements Serializable {

	/**
	 * Starts as a fresh Settings, so getSettings returns an object until setSettings stores
	 * something else.
	 */
	private Settings settings = new Settings();
	/**
	 * Ordered by insertion and keyed by id; getSections returns the live map for callers to fill.
	 */
	private LinkedHashMap<String, Section> sections = new LinkedHashMap<String, Section>();

	public Settings getSettings() {
		return settings;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	public LinkedHashMap<String, Section> getSections() {
		return sections;
	}

	/**
	 * Holds id, value and valueEnd strings plus a type that defaults to "unknown"; each getter
	 * passes its field through StringUtils.nullToEmpty.
	 */
	@SuppressWarnings("serial")
	public static class Attribute implements Serializable, Cloneable {
		private String id = null;
		private String type = "unknown";
		private String value = null;
		private String valueEnd = null;

		public String getId() {
			return StringUtils.nullToEmpty(id);
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getType() {
			return StringUtils.nullToEmpty(type);
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getValue() {
			return StringUtils.nullToEmpty(value);
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getValueEnd() {
			return StringUtils.nullToEmpty(valueEnd);
		}

		public void setValueEnd(String valueEnd) {
			this.valueEnd = valueEnd;
		}

		@Override
		public Object clone() {
			return copy();
		}

		/**
		 * @category Attribute.copy
		 * @return Attribute
		 */
		public Attribute copy() {
			try {
				return (Attribute) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		@Override
		public String toString() {
			return "{ id=" + getId() + ", type=" + getType() + ", value=" + getValue() + ", valueEnd=" + getValueEnd() + " }";
		}
	}

	@SuppressWarnings("serial")
	public static class Section implements Serializable, Cloneable {
		private String id = null;
		private ArrayList<Item> items = new ArrayList<Item>();

		public String getId() {
			return StringUtils.nullToEmpty(id);
		}

		public void setId(String id) {
			this.id = id;
		}

		public ArrayList<Item> getItems() {
			return items;
		}

		/**
		 * Builds a new list of the items whose type equals the argument, keeping their order. The
		 * list is empty, not null, when nothing matches, and changing it does not change the
		 * section.
		 */
		public ArrayList<Item> getItemsByType(int type) {
			ArrayList<Item> list = new ArrayList<Item>();

			for (int i = 0, len = items.size(); i < len; i++) {
				Item item = items.get(i);
				if (item.getType() == type) {
					list.add(item);
				}
			}

			return list;
		}

		public void addItem(Item item) {
			items.add(item);
		}

		/**
		 * Stops at the first item whose type is 1282, and returns false for an empty section.
		 */
		public boolean hasSpecialItem() {
			for (Item item : items) {
				if (item.getType() == 1282) return true;
			}
			return false;
		}

		@Override
		public Object clone() {
			return copy();
		}

		/**
		 * @category Section.copy
		 * @return Section
		 */
		public Section copy() {
			// The copy is shallow and shares the items list, so adding an item to either section
			// adds it to both.
			try {
				return (Section) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}

		@SuppressWarnings("serial")
		public static class Item implements Serializable, Cloneable {
			private String id = null;
			private int type = 0;
			/**
			 * The six table strings start empty and are replaced together by readTables.
			 */
			private String viewerSetting = "";
			private String formSetting = "";
			private String compSetting = "";
			private String paragStyle = "";
			private String charStyle = "";
			private String font = "";
			private ArrayList<Attribute> ranges = new ArrayList<Attribute>();

			public String getId() {
				return StringUtils.nullToEmpty(id);
			}

			public void setId(String id) {
				this.id = id;
			}

			public int getType() {
				return type;
			}

			public void setType(int type) {
				this.type = type;
			}

			public ArrayList<Attribute> getRanges() {
				return ranges;
			}

			public void addRange(Attribute range) {
				ranges.add(range);
			}

			/**
			 * Copies the six strings into a new MeCLTables on each call. readTables is its
			 * inverse, so calling toMeclTables after readTables(t) gives t's values.
			 */
			public MeCLTables toMeclTables() {
				MeCLTables meclTables = new MeCLTables();
				meclTables.setViewerSetting(viewerSetting);
				meclTables.setFormSetting(formSetting);
				meclTables.setCompSetting(compSetting);
				meclTables.setParagStyle(paragStyle);
				meclTables.setCharStyle(charStyle);
				meclTables.setFont(font);
				return meclTables;
			}

			public void readTables(MeCLTables meclTables) {
				viewerSetting = meclTables.getViewerSetting();
				formSetting = meclTables.getFormSetting();
				compSetting = meclTables.getCompSetting();
				paragStyle = meclTables.getParagStyle();
				charStyle = meclTables.getCharStyle();
				font = meclTables.getFont();
			}

			/**
			 * Uses String.startsWith on the id field, which is case-sensitive, so an id starting
			 * with "TEL:" does not match; isMailLink matches "mailto:" the same way.
			 */
			public boolean isTelLink() {
				return id.startsWith("tel:");
			}

			public boolean isMailLink() {
				return id.startsWith("mailto:");
			}

			@Override
			public Object clone() {
				return copy();
			}

			/**
			 * @category Item.copy
			 * @return Item
			 */
			public Item copy() {
				// The copy is shallow: its ranges list is shared with the original.
				try {
					return (Item) super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}

			@Override
			public String toString() {
				return "{ id=" + getId() + ", type=" + getType() + ", rangeList.size=" + getRanges().size() + " }";
			}
		}
	}

    /**
     * Document-wide style strings plus a type. Only type has a getter; the other strings are read
     * out only through the MeCLTables conversions.
     */
    public static class Settings implements Serializable, Cloneable {

        private String type = "unknown";
        private String viewer = "";
        private String form = "";
        private String comp = "";
        private String parag = "";
        private String character = "";
        private String font = "";

        public String getType() {
            return StringUtils.nullToEmpty(type);
        }

        public void setType(String type) {
            this.type = type;
        }

        public MeCLTables toMeclTables() {
            MeCLTables meclTables = new MeCLTables();
            meclTables.setViewerSetting(viewer);
            meclTables.setFormSetting(form);
            meclTables.setCompSetting(comp);
            meclTables.setParagStyle(parag);
            meclTables.setCharStyle(character);
            meclTables.setFont(font);
            return meclTables;
        }

        /**
         * Matches toMeclTables except that it never calls setFont, so the font stays at whatever a
         * new MeCLTables holds.
         */
        public MeCLTables toMeclTablesWithoutFont() {
            MeCLTables meclTables = new MeCLTables();
            meclTables.setViewerSetting(viewer);
            meclTables.setFormSetting(form);
            meclTables.setCompSetting(comp);
            meclTables.setParagStyle(parag);
            meclTables.setCharStyle(character);
            return meclTables;
        }

        public void setViewer(String viewer) {
            this.viewer = viewer;
        }

        public void setForm(String form) {
            this.form = form;
        }

        public void setComp(String comp) {
            this.comp = comp;
        }

        public void setParag(String parag) {
            this.parag = parag;
        }

        public void setCharacter(String character) {
            this.character = character;
        }

        public void setFont(String font) {
            this.font = font;
        }

        @Override
        public Object clone() {
            return copy();
        }

        /**
         * @return Settings
         * @category Settings.copy
         */
        public Settings copy() {
            try {
                return (Settings) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        @Override
        public String toString() {
            // Builds a new MeCLTables on each call and prints it using that object's own toString.
            return "{ type=" + getType() + ", meclTables=" + toMeclTables() + " }";
        }
    }
}
