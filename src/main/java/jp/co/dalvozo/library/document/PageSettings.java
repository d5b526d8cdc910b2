/*
 * Page record that pairs an id with an ordered list of image strings. getImages returns the same
 * live list that addImage appends to.
 */
package jp.co.dalvozo.library.document;

import java.util.ArrayList;

public class PageSettings {
	private String id;
	private ArrayList<String> images = new ArrayList<String>();
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public ArrayList<String> getImages() {
		return images;
	}
	
	public void addImage(String image) {
		images.add(image);
	}
}
