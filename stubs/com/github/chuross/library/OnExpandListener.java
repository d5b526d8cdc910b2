// Stand-in for the expandable layout library's listener (see ExpandableLayout).
package com.github.chuross.library;

import com.widget.expandable.listener.ExpandEvent;

public interface OnExpandListener {
	void onExpand(ExpandEvent event);

	void onCollapse(ExpandEvent event);
}
