/*
 * Builds the sectioned side-drawer menu of the viewer and wraps the DrawerLayout that hosts it.
 * The constructor reads section titles from a string array, keeps each section only when its
 * LibraryManager feature flag allows it, and fills parallel lists of titles and DrawerItems.
 * SectionAdapter flattens those lists into one row list of headers and items for the ListView.
 * Clicks go straight to the listener passed in, which can tell items apart by the view id each
 * item row carries. The remaining methods open, close and lock the right-hand drawer through the
 * shared drawerLayout field.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;

public class DrawerMenu {

    /**
     * drawerLayout is assigned before the menu list lookup, so the drawer methods work even when
     * no menu list is present.
     */
    public DrawerMenu(View contentView, AdapterView.OnItemClickListener listener) {
        LibraryManager manager = LibraryManager.getInstance();
        drawerLayout = (DrawerLayout) contentView.findViewById(R.id.mrsw_widget_drawerlayout);
        ListView menuList = (ListView) contentView.findViewById(R.id.mrsw_menu_drawer);
        // Without the list view no adapter or click listener is installed.
        if (null != menuList) {
            List<String> sections = new ArrayList<>();
            List<List<DrawerItem>> items = new ArrayList<>();
            Context context = contentView.getContext();
            Resources res = context.getResources();
            String[] data = res.getStringArray(R.array.mrsw_drawer_sections);
            // Each array index is tied to a fixed case below; cases 0 to 3 depend on a
            // LibraryManager flag, while cases 4 to 6 are always shown.
            for (int i = 0; i < data.length; i++) {
                List<DrawerItem> row = new ArrayList<>();
                // A disabled section is skipped entirely so that sections and items stay aligned
                switch (i)
                {
                    case 0:
                        if (manager.isAnnotationEnabled()) {
                            sections.add(data[i]);
                            row.add(new DrawerItem(201, R.drawable.mrsw_drawer_pen,
                                                   context.getString(R.string.mrsw_drawer_item_pen)));
                            row.add(new DrawerItem(202, R.drawable.mrsw_drawer_note,
                                                   context.getString(R.string.mrsw_drawer_item_note)));
                            row.add(new DrawerItem(203, R.drawable.mrsw_drawer_highlight,
                                                   context.getString(R.string.mrsw_drawer_item_highlight)));
                            break;
                        }
                        // This continue restarts the for loop, so items.add below is skipped
                        // together with the section title.
                        continue;
                    case 1:
                        if (manager.isCropEnabled()) {
                            sections.add(data[i]);
                            row.add(new DrawerItem(301, R.drawable.mrsw_drawer_crop,
                                                   context.getString(R.string.mrsw_drawer_item_crop)));
                            break;
                        }
                        continue;
                    case 2:
                        if (manager.isTweetAvailable()) {
                            sections.add(data[i]);
                            row.add(new DrawerItem(401, R.drawable.mrsw_drawer_tweet,
                                                   context.getString(R.string.mrsw_drawer_item_tweet_settings)));
                            break;
                        }
                        continue;
                    case 3:
                        if (manager.isBookAvailable()) {
                            sections.add(data[i]);
                            row.add(new DrawerItem(101, R.drawable.mrsw_drawer_search,
                                                   context.getString(R.string.mrsw_drawer_item_search)));
                            break;
                        }
                        continue;
                    case 4:
                        sections.add(data[i]);
                        row.add(new DrawerItem(501, R.drawable.mrsw_drawer_thumbnails,
                                               context.getString(R.string.mrsw_drawer_item_thumbnails)));
                        row.add(new DrawerItem(502, R.drawable.mrsw_drawer_chapters,
                                               context.getString(R.string.mrsw_drawer_item_chapters)));
                        row.add(new DrawerItem(503, R.drawable.mrsw_drawer_bookmarks,
                                               context.getString(R.string.mrsw_drawer_item_bookmarks)));
                        // The section always appears, but it holds three or four items depending
                        // on the annotation flag.
                        if (manager.isAnnotationEnabled()) {
                            row.add(new DrawerItem(504, R.drawable.mrsw_drawer_notes,
                                                   context.getString(R.string.mrsw_drawer_item_notes)));
                        }
                        break;
                    case 5:
                        sections.add(data[i]);
                        row.add(new DrawerItem(601, R.drawable.mrsw_drawer_settings,
                                               context.getString(R.string.mrsw_drawer_item_viewer_settings)));
                        break;
                    case 6:
                        sections.add(data[i]);
                        row.add(new DrawerItem(701, R.drawable.mrsw_drawer_help,
                                               context.getString(R.string.mrsw_drawer_item_help)));
                        row.add(new DrawerItem(702, R.drawable.mrsw_drawer_about,
                                               context.getString(R.string.mrsw_drawer_item_about)));
                        break;
                }
                items.add(row);
            }
            // sections and items must have equal length, because index i of one is read with index
            // i of the other.
            SectionAdapter adapter = new SectionAdapter(context, sections, items);
            menuList.setAdapter(adapter);

            // Header rows report isEnabled false, so the listener fires for item rows.
            menuList.setOnItemClickListener(listener);
        }
    }
    public void setLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }
	
	/**
	 * Only the drawer on the right edge is checked.
	 */
	public boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(Gravity.RIGHT);
	}
	
	public void openDrawer() {
		drawerLayout.openDrawer(Gravity.RIGHT);
	}

	public void closeDrawer() {
		// closeDrawers closes every drawer of the layout, not only the right one.
		drawerLayout.closeDrawers();
	}

	/**
	 * Freezes the drawer in its current state: open gives LOCK_MODE_LOCKED_OPEN, closed gives
	 * LOCK_MODE_LOCKED_CLOSED.
	 */
	public void toggleDrawerLock() {
		drawerLayout.setDrawerLockMode(isDrawerOpen() ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Presents sections and their items as one flat list, each section title placed as a
     * non-clickable header row before its items.
     */
    private static class SectionAdapter extends BaseAdapter {

		private static class HeaderHolder {
			private TextView headerTitleView;
		}

		private static class ItemHolder {
			private ImageView iconView;
			private TextView titleView;
		}
    	
        /**
         * For sections [A, B] with items [[x, y], [z]], rows becomes (0,-1), (0,0), (0,1), (1,-1),
         * (1,0), so getCount returns 5.
         */
        SectionAdapter(Context context, List<String> sections, List<List<DrawerItem>> items) {
            inflater = LayoutInflater.from(context);
            this.sections = sections;
            this.items = items;
            
            rows =  new ArrayList<Pair<Integer, Integer>>();
            for (int i = 0; i < sections.size(); i++) {
                rows.add(new Pair<Integer, Integer>(i, -1));
                for (int j = 0 ; j < items.get(i).size(); j++) {
                    rows.add(new Pair<Integer, Integer>(i, j));
                }
            }
        }
		
		private View getHeaderView(int position, View convertView, ViewGroup parent) {
			final HeaderHolder holder;
			View view = convertView;
			// A recycled view may come from the item layout, so its tag type is checked before
			// reuse and a new header view is inflated otherwise.
			if (null == view || !(view.getTag() instanceof HeaderHolder)) {
				view = inflater.inflate(R.layout.mrsw_drawerlayout_section_header, parent, false);
                holder = new HeaderHolder();
                holder.headerTitleView = (TextView) view.findViewById(R.id.mrsw_text_section_header);
                view.setTag(holder);
            }
			else {
				holder = (HeaderHolder) view.getTag();
			}
            
			// At a header position getItem yields the section title String.
			final String item = (String) getItem(position);
			holder.headerTitleView.setText(item);
            
            return view;
		}
		
		private boolean isHeaderPosition(final int position) {

            return isHeaderRow(rows.get(position));
		}
		
		private boolean isHeaderRow(final Pair<Integer, Integer> row) {
			
			// -1 in the second slot marks a section header; item rows hold their index inside the
			// section.
			return -1 == row.second;
		}
		
	    private View getItemView(int position, View convertView, ViewGroup parent) {
			final ItemHolder holder;
            View view = convertView;
            if (null == view || !(view.getTag() instanceof ItemHolder)) {
                view = inflater.inflate(R.layout.mrsw_drawerlayout_section_item, parent, false);
				holder = new ItemHolder();
				holder.iconView = (ImageView) view.findViewById(R.id.mrsw_menu_drawer_section_item_icon);
				holder.titleView = (TextView) view.findViewById(R.id.mrsw_menu_drawer_section_item_title);
                view.setTag(holder);
            }
			else {
				holder = (ItemHolder) view.getTag();
			}
			
            DrawerItem item = (DrawerItem) getItem(position);
            holder.iconView.setImageResource(item.iconResId);
            holder.titleView.setText(item.title);
            // The menu id is stored on the row view because getItemId returns only the flat
            // position.
            view.setId(item.itemId);

            return view;
        }
        
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            Pair<Integer, Integer> row = rows.get(position);
            // With the rows above, position 3 gives "B" and position 4 gives z.
            return isHeaderRow(row) ? sections.get(row.first) : items.get(row.first).get(row.second);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // 0 marks a header row and 1 an item row.
            return isHeaderPosition(position) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return isHeaderRow(rows.get(position)) ? getHeaderView(position, convertView, parent)
            										: getItemView(position, convertView, parent);
        }
        
        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled so they cannot be selected or clicked.
            return isHeaderPosition(position) ? false : super.isEnabled(position);
        }
        

        private final LayoutInflater inflater;         // Layout inflater
        /**
         * Section titles, in display order.
         */
        private final List<String> sections;
        /**
         * Items of each section, at the same index as its title.
         */
        private final List<List<DrawerItem>> items;
        private final List<Pair<Integer, Integer>> rows;   // Holds all rows (section rows + item rows)
    	
    }
    
    /**
     * Immutable menu entry holding an id, an icon resource and a display title.
     */
    private static class DrawerItem {

    	DrawerItem(int itemId, int iconResId, String title) {
            this.itemId = itemId;
            this.iconResId = iconResId;
            this.title = title;
        }
        
        /**
         * Ids are distinct across the menu, and items of one section share the hundreds digit.
         */
        private final int itemId;
        private final int iconResId;
        private final String title;
    }
	
    /**
     * Used by every open, close and lock method and set once in the constructor.
     */
    private final DrawerLayout drawerLayout;
}
