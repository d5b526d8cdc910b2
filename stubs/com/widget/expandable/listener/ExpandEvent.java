// Stand-in: what the expandable layout stand-in (com.github.chuross.library.ExpandableLayout)
// hands its listener when it has expanded or collapsed.
package com.widget.expandable.listener;

public class ExpandEvent {
}
