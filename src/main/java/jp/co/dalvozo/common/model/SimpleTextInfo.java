package jp.co.dalvozo.common.model;

import java.io.Serializable;

import jp.co.dalvozo.common.support.StringUtils;

public class SimpleTextInfo implements Serializable
{
	private boolean enabled;
	private String text;

	/**
	 * The text that the viewer's crop shares (CropActivity puts the page for @@(page)@@); a built
	 * instance is enabled.
	 */
	public SimpleTextInfo(String text) {
		this.enabled = true;
		this.text = text;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Never returns null; text that was never set reads as empty, and toString shows it that way
	 * too.
	 */
	public String getText() {
		return StringUtils.nullToEmpty(this.text);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("{ ");
		sb.append("enabled=").append(isEnabled());
		sb.append(", ").append("text=").append(getText());
		sb.append(" }");

		return sb.toString();
	}
}
