package com.ralnozo.android.DDML;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a content XML into the map that DDMLResultView.setContent takes: each text element under
 * the root by its tag name, each <photo> as a map of its children in the list "photo", and the
 * <video> as a map of its children under "video".
 */
public class DDMLXMLHandler extends DefaultHandler {
	private HashMap<String,Object> hList = new HashMap<String,Object>();
	private HashMap<String,Object> hItem = null;
	private StringBuilder szText = new StringBuilder();
	private int nDepth = 0;

	public HashMap<String,Object> getList()
	{
		return hList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		nDepth++;
		szText.setLength(0);
		if (nDepth != 2) return;
		if (localName.equals("photo"))
		{
			hItem = new HashMap<String,Object>();
			ArrayList<HashMap<String,Object>> aPhotos = (ArrayList<HashMap<String,Object>>)hList.get("photo");
			if (aPhotos == null) hList.put("photo", aPhotos = new ArrayList<HashMap<String,Object>>());
			aPhotos.add(hItem);
		}
		else if (localName.equals("video"))
		{
			hItem = new HashMap<String,Object>();
			hList.put("video", hItem);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		szText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if ((nDepth == 3) && (hItem != null)) hItem.put(localName, szText.toString().trim());
		else if ((nDepth == 2) && (hItem == null)) hList.put(localName, szText.toString().trim());
		else if (nDepth == 2) hItem = null;
		nDepth--;
	}
}
