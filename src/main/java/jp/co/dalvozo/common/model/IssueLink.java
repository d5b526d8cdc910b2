/*
 * Serializable value holding an issue id, a scheme and an authority, set once through the
 * constructor with no setters. Each getter passes its field through StringUtils.nullToEmpty, and
 * toString formats all three through those getters as { issueId=..., scheme=..., authority=... }.
 */
package jp.co.dalvozo.common.model;

import java.io.Serializable;

import jp.co.dalvozo.common.support.StringUtils;

public class IssueLink implements Serializable {
	private boolean valid;
	
	private String issueId;
	private String scheme;
	private String authority;
	
	public IssueLink(String issueId, String scheme, String authority) {
		// valid is set true here and has no setter.
		this.valid = true;
		this.issueId = issueId;
		this.scheme = scheme;
		this.authority = authority;
	}
	
	public boolean isValid() {
		return this.valid;
	}
	
	public String getIssueId() {
		return StringUtils.nullToEmpty(this.issueId);
	}
	
	public String getScheme() {
		return StringUtils.nullToEmpty(this.scheme);
	}
	
	public String getAuthority() {
		return StringUtils.nullToEmpty(this.authority);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("{ ");
		sb.append("issueId=").append(getIssueId());
		sb.append(", ");
		sb.append("scheme=").append(getScheme());
		sb.append(", ");
		sb.append("authority=").append(getAuthority());
		sb.append(" }");
		
		return sb.toString();
	}
}
