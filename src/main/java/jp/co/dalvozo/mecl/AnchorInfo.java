/*
 * Immutable holder that pairs an anchor's xhtml with its attribute kind and anchor ID, all set
 * once in the constructor and read through public fields.
 */
package jp.co.dalvozo.mecl;

/**
 * The anchor found at a position on a composed sheet: its xhtml and the two values the engine
 * gives with it, its kind (SheetCharInfo.ANCHOR_ATTR_*) and its anchor ID.
 */
public class AnchorInfo {
	public final String xhtml;
	public final int attribute;
	public final int anchorID;

	public AnchorInfo(String xhtml, int attribute, int anchorID) {
		this.xhtml = xhtml;
		this.attribute = attribute;
		this.anchorID = anchorID;
	}
}
