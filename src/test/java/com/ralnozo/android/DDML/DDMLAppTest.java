/*
 * Tests DDMLApp's network helpers against the content server that AppHost.prepare starts, and then
 * its history list. HttpGet returns a map with the entries error, result, base, content and lines.
 * HttpGetXml needs a base activity to be set first. The history holds at most fifty entries,
 * newest first, limits how many can be favourites, and must survive a save followed by a load.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DDMLAppTest {
	static final String SERVER = "http://localhost:8725/";
	DDMLApp app;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		app = (DDMLApp)RuntimeEnvironment.getApplication();
	}

	@Test
	public void httpGetReadsUpToFourLines() {
		HashMap<String, Object> short7 = app.HttpGet(SERVER + "main/7.html");
		assertEquals(0, short7.get("error"));
		assertEquals(200, short7.get("result"));
		assertEquals(SERVER + "main/", short7.get("base"));
		assertEquals("<html><body><h1>The Peak</h1></body></html>", short7.get("content"));
		// lines always has four slots, so a three-line page leaves the last one null. content is
		// the lines read, joined without separators.
		assertArrayEquals(new String[] {"<html>", "<body><h1>The Peak</h1></body>", "</html>", null}, (String[])short7.get("lines"));

		HashMap<String, Object> long25 = app.HttpGet(SERVER + "main/25.html");
		// A page longer than four lines reports error -1 but still result 200. Its content stops
		// after the lines that were read, here ending at the heading.
		assertEquals(-1, long25.get("error"));
		assertEquals(200, long25.get("result"));
		assertTrue(((String)long25.get("content")).endsWith("<body><h1>Victoria Harbour Light Show</h1>"));

		HashMap<String, Object> unknown = app.HttpGet("http://nosuchhost.invalid/a.html");
		// The .invalid domain never resolves, so no status arrives: the test expects error -3 and
		// result -1.
		assertEquals(-3, unknown.get("error"));
		assertEquals(-1, unknown.get("result"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void httpGetXmlGivesTheContentMap() {
		String base = app.getString(R.string.ddmlxml);
		// With no base activity set, HttpGetXml returns null, so the app is given a
		// DDMLBaseActivity that was built but not launched.
		assertNull(app.HttpGetXml(base, 25));
		app.setBaseActivity(Robolectric.buildActivity(DDMLBaseActivity.class).get());

		HashMap<String, Object> xml = app.HttpGetXml(base, 25);
		assertEquals(25, xml.get("xmlid"));
		assertEquals("Victoria Harbour Light Show", xml.get("titleen"));
		assertEquals("#6B2D5C", xml.get("bgcolor"));
		ArrayList<HashMap<String, Object>> photos = (ArrayList<HashMap<String, Object>>)xml.get("photo");
		assertEquals(3, photos.size());
		assertEquals("p1.png", photos.get(0).get("pimage"));
		// An empty element is stored as the empty string rather than being left out.
		assertEquals("", photos.get(1).get("pcaption"));
		assertEquals(SERVER + "video/25.html", ((HashMap<String, Object>)xml.get("video")).get("vlink"));
		// The children of a photo go only into that photo's map and never reach the top-level map.
		assertFalse(xml.containsKey("pimage"));

		assertNull(app.HttpGetXml(base, 99));
	}

	@Test
	public void remoteImagesAndFiles() throws Exception {
		assertEquals(32, app.getRemoteImage(SERVER + "thumbs/p1.png").getWidth());
		// For p3.png, getRemoteImage is expected to throw IOException instead of returning a
		// bitmap.
		assertThrows(IOException.class, () -> app.getRemoteImage(SERVER + "thumbs/p3.png"));

		app.getRemoteFilePrivate(SERVER + "history/25.png", "history25.jpg");
		assertTrue(app.probeFilePrivate("history25.jpg"));
		app.getRemoteFilePrivate(SERVER + "history/99.png", "history99.jpg");
		// A download that fails leaves no private file under that name.
		assertFalse(app.probeFilePrivate("history99.jpg"));
	}

	/**
	 * Builds a history entry whose ids and titles come from id, with an empty date and not marked
	 * as a favourite.
	 */
	static HashMap<String, Object> entry(int id) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("contentid", id);
		item.put("titlec", "c" + id);
		item.put("titlee", "e" + id);
		item.put("date", "");
		item.put("fav", false);
		return item;
	}

	@Test
	public void historyKeepsFiftyNewestFirstWithFavourites() {
		app.loadHistoryFile();
		app.pushHistoryList(entry(1));
		assertTrue(app.setHistoryFav(1, true));
		assertFalse(app.setHistoryFav(99, true));
		for (int id = 2; id <= 60; id++) app.pushHistoryList(entry(id));
		ArrayList<HashMap<String, Object>> list = app.getHistoryList();
		assertEquals(50, list.size());
		// Pushing 60 entries into a 50-entry list drops the oldest entries that are not
		// favourites, so 2 to 11 go. Entry 1 is a favourite and stays at the end, leaving 60 down
		// to 12 followed by 1.
		assertEquals(60, list.get(0).get("contentid"));
		assertEquals(1, list.get(49).get("contentid"));
		assertEquals(12, list.get(48).get("contentid"));

		// Pushing an id that is already present moves it to the front and keeps both its favourite
		// flag and the list size. This holds even though the new entry says fav false.
		app.pushHistoryList(entry(1));
		assertEquals(1, list.get(0).get("contentid"));
		assertEquals(true, list.get(0).get("fav"));
		assertEquals(50, list.size());

		// Favourites are capped. With 1 and 31 to 59 marked, that is 30 favourites, so marking 60
		// fails; clearing 31 frees a slot.
		for (int id = 31; id <= 59; id++) assertTrue(app.setHistoryFav(id, true));
		assertFalse(app.setHistoryFav(60, true));
		assertTrue(app.setHistoryFav(31, false));
		app.saveHistoryFile();
		app.loadHistoryFile();
		assertEquals(50, app.getHistoryList().size());
		assertEquals(1, app.getHistoryList().get(0).get("contentid"));
		// After the reload the order is 1, 60, 59 and so on. So index 30 holds 31, now not a
		// favourite, and index 29 holds 32, still a favourite.
		assertEquals(31, app.getHistoryList().get(30).get("contentid"));
		assertEquals(false, app.getHistoryList().get(30).get("fav"));
		assertEquals(true, app.getHistoryList().get(29).get("fav"));
	}
}
