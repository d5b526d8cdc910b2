// Stand-in: the name under which the app's newsstand screens use the expandable layout
// library's listener (see com.github.chuross.library.ExpandableLayout).
package com.widget.expandable.listener;

import com.github.chuross.library.OnExpandListener;

public interface ExpandListener extends OnExpandListener {
}
