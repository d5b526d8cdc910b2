/*
 * Mutable set of six path strings, each starting as an empty string rather than null, read and
 * written through paired accessors.
 */
package jp.co.dalvozo.mecl;

/**
 * The six table files a content names in its manifest (viewer, form, composition, paragraph style,
 * character style and fonts). Each value is a path; MeCL hands all six to the engine in this order.
 */
public class MeCLTables implements Cloneable {
	private String viewerSetting = "";
	private String formSetting = "";
	private String compSetting = "";
	private String paragStyle = "";
	private String charStyle = "";
	private String font = "";

	public String getViewerSetting() {
		return viewerSetting;
	}

	public void setViewerSetting(String viewerSetting) {
		this.viewerSetting = viewerSetting;
	}

	public String getFormSetting() {
		return formSetting;
	}

	public void setFormSetting(String formSetting) {
		this.formSetting = formSetting;
	}

	public String getCompSetting() {
		return compSetting;
	}

	public void setCompSetting(String compSetting) {
		this.compSetting = compSetting;
	}

	public String getParagStyle() {
		return paragStyle;
	}

	public void setParagStyle(String paragStyle) {
		this.paragStyle = paragStyle;
	}

	public String getCharStyle() {
		return charStyle;
	}

	public void setCharStyle(String charStyle) {
		this.charStyle = charStyle;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	/**
	 * super.clone gives a shallow copy; Strings are immutable, so the copy and the original can be
	 * changed independently through their setters.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot be reached, since the class implements Cloneable; the checked exception is
			// turned into an error so clone needs no throws clause.
			throw new InternalError(e.toString());
		}
	}
}
