/*
 * Turns an issue id and the hits of a ResourceInfo into an XML string, using Android's pull
 * serializer writing into a StringWriter. The root bookmarks element carries a fixed version, the
 * issue id and a namespace attribute. Each hit becomes one page element with enabled, agent, date,
 * description, pageNumber and img children. If anything inside the try block throws, the method
 * returns null instead of a partial document.
 */
package jp.co.dalvozo.library.cache2;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import java.io.StringWriter;

import jp.co.dalvozo.common.model2.ResourceInfo;
import jp.co.dalvozo.common.support.StringUtils;

import org.xmlpull.v1.XmlSerializer;

public class BookmarkXmlWriter {
	private static final String TAG = "j";
	
	public static String toXml(String issueId, ResourceInfo resourceInfo) {
		// Set to false only by the catch, so the return value is either a complete document or
		// null.
		boolean result = true;
		XmlSerializer serializer = Xml.newSerializer();
		
		StringWriter writer = new StringWriter();
		
		try {
			serializer.setOutput(writer);
		    serializer.startDocument("UTF-8", null);
		    
		    serializer.startTag("", "bookmarks");// bookmarks
		    serializer.attribute("", "version", "1.0.0");
		    serializer.attribute("", "id", issueId);
		    serializer.attribute("", "xmlns", "http://www.vendor.example/2010/issue/bookmarks");
		    
		    // A null hits array still produces a valid document: a bookmarks root with no page
		    // children.
		    if( resourceInfo.getHits() != null ) {
		    	// The array size is read once, but getHits() is called again for every field of
		    	// each hit.
		    	for( int i = 0, size = resourceInfo.getHits().length; i < size; ++i) {
		    		serializer.startTag("", "page");// page
		    		serializer.attribute("", "id", resourceInfo.getHits()[i].getPosition().getPageId());
		    		
		    		serializer.startTag("", "enabled");// enabled
		    		// isPrimary true is written as "yes"; false is written as "no".
		    		serializer.text((resourceInfo.getHits()[i].isPrimary() ? "yes" : "no"));
		    		serializer.endTag("", "enabled");// enabled
		    		
		    		serializer.startTag("", "agent");// agent
		    		serializer.text((resourceInfo.getHits()[i].getContext()));
		    		serializer.endTag("", "agent");// agent
		    		
		    		serializer.startTag("", "date");// date
		    		serializer.text((resourceInfo.getHits()[i].getSummary()));
		    		serializer.endTag("", "date");// date
		    		
		    		serializer.startTag("", "description");// description
		    		serializer.text((resourceInfo.getHits()[i].getSuffix()));
		    		serializer.endTag("", "description");// description
		    		
		    		serializer.startTag("", "pageNumber");// pageNumber
		    		// The page number is written through String.valueOf, so a page number of 12
		    		// becomes the text "12".
		    		serializer.text(String.valueOf((resourceInfo.getHits()[i].getPosition().getPageNumber())));
		    		serializer.endTag("", "pageNumber");// pageNumber
		    		
		    		serializer.startTag("", "img");// img
		    		
		    		String src = resourceInfo.getHits()[i].getTitle();
		    		String mimeType = null;
		    		
		    		String extension = null;
		    		// The extension is the text after the last dot: for "cover.jpg" the index is 5
		    		// and the extension is "jpg". A title with no dot leaves the extension null
		    		// for the lookup below.
		    		int index = src.lastIndexOf(".");
		    		if( index >= 0 ) {
		    			extension = src.substring(index + 1);
		    		}
		    		mimeType = StringUtils.nullToEmpty(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		    		
		    		// Both attributes are written right after startTag("img"), because
		    		// XmlSerializer accepts attributes only before any content or closing of that
		    		// element.
		    		serializer.attribute("", "src", src);// src
		    		serializer.attribute("", "type", mimeType);// type
		    		
		    		serializer.endTag("", "img");// img
		    		
		    		serializer.endTag("", "page");// page
		    	}
		    }
		    
		    serializer.endTag("", "bookmarks");// bookmarks
		    serializer.endDocument();
		} catch( Exception e ) {
			result = false;
		}
		
		// The writer's contents are returned only when serialization reached endDocument without
		// an exception.
		return result ? writer.toString() : null;
	}
}
