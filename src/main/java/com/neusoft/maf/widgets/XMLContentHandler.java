/*
 * Turns a widget configuration XML document into one JSON object while a SAX parser walks it.
 * startElement reads attributes into the root object or into four side objects, and characters
 * collects element text. endDocument then nests the side objects into the root. Icon paths are
 * joined onto widgetPath. Read getwidget only after parsing has finished, since the nested objects
 * are attached only at the end of the document. A JSON error is printed and that element is
 * skipped.
 */
package com.neusoft.maf.widgets;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLContentHandler extends DefaultHandler {
	
	/**
	 * Root object that getwidget returns; it holds id, version, content, name and desc directly.
	 */
	private org.json.JSONObject widget = new org.json.JSONObject();
	
	/**
	 * These four objects fill up during the parse and are attached to widget only in endDocument.
	 */
	private org.json.JSONObject icon = new org.json.JSONObject();
	
	private org.json.JSONObject author = new org.json.JSONObject();
	
	private org.json.JSONObject update = new org.json.JSONObject();
	
	private org.json.JSONObject preferences = new org.json.JSONObject();
	
	/**
	 * Name of the element whose start tag was seen last. It is null after any end tag, so text
	 * between a closing tag and the next opening tag is ignored.
	 */
	private String tagName = null;
	
	private StringBuilder text = new StringBuilder(); // the element's text so far: the parser may hand it over in several pieces
	
	private String widgetPath = null;	
	
	/**
	 * The path is the directory that icon src values are joined onto.
	 */
	XMLContentHandler(String path){
		this.widgetPath = path;
	}
	
	public org.json.JSONObject getwidget(){
		return this.widget;
	}
	
	@Override  
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {    
		tagName = localName.length() > 0 ? localName : qName; // a parser that is not namespace aware gives the name in qName only
		// Reset so that text from the previous element does not carry into this one.
		text.setLength(0);
		try {
			if(tagName.equals("widget")){
				widget.put("id", atts.getValue("id"));
				widget.put("version", atts.getValue("version"));
			}else if(tagName.equals("author")){
				author.put("email", atts.getValue("email"));
				author.put("href", atts.getValue("href"));
			}else if(tagName.equals("icon")){	
				String iconStr = atts.getValue("src");
				// ICON_1_SIZE is tested first, so a src matching both goes to icon1 and a src
				// matching neither is dropped; with widgetPath "/w" and a matching src
				// "img/a.png", icon1 becomes "/w/img/a.png" on a "/" separator.
				if(iconStr.contains(Constants.Config.ICON_1_SIZE)){
					icon.put("icon1", this.widgetPath+File.separator+iconStr);
				}else if(iconStr.contains(Constants.Config.ICON_2_SIZE)){
					icon.put("icon2", this.widgetPath+File.separator+iconStr);
				}
			}else if(tagName.equals("content")){
				widget.put("content", atts.getValue("src"));
			}else if(tagName.equals("update")){
				update.put("href", atts.getValue("href"));
				update.put("period", atts.getValue("period"));
			}else if(tagName.equals("preference")){
				// Only these six names are copied; any other preference is ignored, and a repeated
				// name overwrites the earlier value.
				String preferenceName = atts.getValue("name");
				String preferenceValue = atts.getValue("value");
				if(preferenceName.equals("menu")){
					preferences.put("menu", preferenceValue);
				}else if(preferenceName.equals("splashscreen")){
					preferences.put("splashscreen", preferenceValue);
				}else if(preferenceName.equals("timeout")){
					preferences.put("timeout", preferenceValue);
				}else if(preferenceName.equals("loadingDialog")){
					preferences.put("loadingDialog", preferenceValue);
				}else if(preferenceName.equals("loadingPageDialog")){
					preferences.put("loadingPageDialog", preferenceValue);
				}else if(preferenceName.equals("isNative")){
					preferences.put("isNative", preferenceValue);
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}	    
	}    
	
	
	@Override  
	public void endElement(String uri, String localName, String qName) throws SAXException {
		tagName = null;
	}    
	
	@Override  
	public void characters(char[] ch, int start, int length) throws SAXException {        
		if (tagName != null){
			// Every chunk re-puts the whole text so far, so the final value is complete: chunks
			// "Hel" then "lo" store "Hel" and then "Hello".
			String data = text.append(ch, start, length).toString();
			try {
				if(tagName.equals("name")){
					widget.put("name", data);
				}else if(tagName.equals("description")){
					widget.put("desc", data);
				}else if(tagName.equals("author")){
					author.put("name", data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	}
	
	@Override
	public void endDocument() throws SAXException {
		try {
			// The nested keys are added even when empty, so after a parse they are always present
			// unless put fails.
			widget.put("icon",icon);
			widget.put("author",author);
			widget.put("update_info",update);
			widget.put("preferences",preferences);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
