/*
 * A search-result text tied to a page, holding its position as a PageInfo copied from the given
 * TextPosition and carrying a list of Labels; the text getters only delegate to the parent.
 */
package jp.co.dalvozo.model;

import java.util.ArrayList;

import jp.co.dalvozo.common.model2.SearchResultText;
import jp.co.dalvozo.common.model2.TextPosition;

public class Book extends SearchResultText {
	
	private PageInfo info;
	/**
	 * Starts empty, so getLabels returns a list until setLabels replaces it.
	 */
	private ArrayList<Label> labels = new ArrayList<Label>();
	
	public Book(TextPosition info, String text, String prefix, String body, String suffix) {
		super(info, text, prefix, body, suffix);
		
		// After the super call the texts are set again, and the position is replaced by a PageInfo
		// keyed by the source position's own page id.
		setResultText(text);
		setResultTextPrefix(prefix);
		setResultTextMain(body);
		setResultTextSuffix(suffix);
		setPosition(new PageInfo(info.getPageId(), info));
	}
	
	@Override
	public TextPosition getPosition() {
		return getInfo();
	}
	
	public void setLabels(ArrayList<Label> labels) {
		this.labels = labels;
	}
	
	public void setPosition(PageInfo info) {
		this.info = info;
	}
	
	@Override
	public String getResultText() {
		return super.getResultText();
	}
	
	@Override
	public String getResultTextPrefix() {
		return super.getResultTextPrefix();
	}
	
	@Override
	public String getResultTextMain() {
		return super.getResultTextMain();
	}
	
	@Override
	public String getResultTextSuffix() {
		return super.getResultTextSuffix();
	}
	
	public ArrayList<Label> getLabels() {
		return labels;
	}
	
	public PageInfo getInfo() {
		return info;
	}
	
}
