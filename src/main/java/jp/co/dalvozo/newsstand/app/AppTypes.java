/*
 * Enums shared across screens: tab actions, tabs with fixed indexes 0 to 2, and magazine types
 * resolved from a code string.
 */
package jp.co.dalvozo.newsstand.app;

public final class AppTypes {
    public enum TabAction {
        purchase,
        updateTab
    }

	public enum Tab {
		Shelf(0),
		Latest(1),
		BackNumber(2);

		private int index;
		Tab(int i) {
			this.index = i;
		}

		public int getIndex() {
			return this.index;
		}

		public boolean isShelf() {
			return this.equals(Shelf);
		}

		public boolean isBackNumber() {
			return this.equals(BackNumber);
		}
	}

    public enum MagazineType {
        Unknown,
        MCMagazine;

		/**
		 * Only the exact, case-sensitive code "MCM" maps to MCMagazine; any other string gives
		 * Unknown, and a null code throws NullPointerException from the string switch.
		 */
		public static MagazineType fromCode(String code) {
			MagazineType type;

			switch (code) {
				case "MCM":
					type = MCMagazine;
					break;
				default:
					type = Unknown;
					break;
			}

			return type;
		}

		public boolean isUnknown() {
            return this.equals(Unknown);
        }

        public boolean isMagazine() {
            return this.equals(MCMagazine);
        }
    }
}
