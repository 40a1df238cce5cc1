/*
 * Robolectric tests of the history list, run in landscape at hdpi. After contents 7 and 25 have
 * been shown, the first test checks the two rows and their titles, date and icon, the favourites
 * filter, reopening an entry, deleting one from its long-press dialog, and that the favourite mark
 * is still set on a newly launched activity. The second test checks that a favourite is refused
 * once thirty are stored. The helpers read rows out of the list's children, treating every other
 * child as a divider.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land-hdpi")
public class DDMLHistoryListViewTest {
	DDMLBaseActivity act;

	/** The history rows shown, dividers left out. */
	ViewGroup row(int n) {
		ViewGroup list = act.findViewById(R.id.HistoryListList);
		// Rows and dividers alternate, so row n sits at child 2n; for example, row 1 is child 2.
		return (ViewGroup)list.getChildAt(2 * n);
	}

	int rows() {
		// With k rows there are 2k-1 children, and (2k-1+1)/2 gives back k; for example, 3
		// children give 2 rows. An empty list gives (0+1)/2, which is 0 in integer division.
		return (((ViewGroup)act.findViewById(R.id.HistoryListList)).getChildCount() + 1) / 2;
	}

	String titles(int n) {
		// Joins the two title views with a slash, in the form checked below as "Chinese/English".
		return ((TextView)row(n).findViewById(R.id.HistoryListTitleC)).getText() + "/" + ((TextView)row(n).findViewById(R.id.HistoryListTitleE)).getText();
	}

	void showAll() {
		// Goes through the favourites filter and back to all, so every entry is shown whichever
		// filter the list opened with.
		act.findViewById(R.id.HistoryListButtonBk).performClick();
		act.findViewById(R.id.HistoryListButtonAll).performClick();
	}

	@Test
	public void historyListsFiltersReopensAndDeletes() throws Exception {
		act = DDMLBaseActivityTest.showContent(7);
		DDMLApp app = (DDMLApp)act.getApplication();
		act.showResult(25, false, 0);
		AppHost.waitFor(() -> DDMLBaseActivityTest.resultView(act).getContentId() == 25);
		// The private image history25.jpg must exist before the test goes on, because deleting the
		// entry later must remove it.
		AppHost.waitFor(() -> app.probeFilePrivate("history25.jpg"));
		act.findViewById(R.id.ResultButtonHistory).performClick();
		showAll();
		// The newest entry comes first: content 25's row is row 0, and it is index 0 of the app's
		// history list below.
		assertEquals(2, rows());
		assertEquals("維多利亞港夜景燈光匯演/Victoria Harbour Light Show", titles(0));
		assertEquals("山頂/The Peak", titles(1));
		// The date reads as hours:minutes, a two-digit day, a three-letter month and a four-digit
		// year.
		assertTrue(((TextView)row(0).findViewById(R.id.HistoryListDate)).getText().toString().matches("\\d\\d:\\d\\d \\d\\d \\w{3} \\d{4}"));
		assertNotNull(((ImageView)row(0).findViewById(R.id.HistoryListItemIcon)).getDrawable());

		View fav = row(1).findViewById(R.id.HistoryListItemFav);
		fav.performClick();
		assertTrue(fav.isSelected());
		// The Bk button filters to favourites, so only the row just starred for content 7 is left.
		act.findViewById(R.id.HistoryListButtonBk).performClick();
		assertEquals(1, rows());
		assertEquals("山頂/The Peak", titles(0));
		act.findViewById(R.id.HistoryListButtonAll).performClick();
		assertEquals(2, rows());

		// Reopening content 7 from the list neither adds an entry nor moves 7 ahead of 25.
		row(1).performClick();
		AppHost.waitFor(() -> DDMLBaseActivityTest.resultView(act).getContentId() == 7);
		assertEquals(2, app.getHistoryList().size());
		assertEquals(25, app.getHistoryList().get(0).get("contentid"));

		act.findViewById(R.id.ResultButtonHistory).performClick();
		row(0).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("View", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Delete", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling lets the deletion finish before the row count and the image file are checked.
		AppHost.idle();
		assertEquals(1, rows());
		assertEquals("山頂/The Peak", titles(0));
		assertFalse(app.probeFilePrivate("history25.jpg"));

		DDMLBaseActivity again = AppHost.launch().get();
		act = again;
		again.showResult(-1, true, 3);
		assertEquals(1, rows());
		assertTrue(row(0).findViewById(R.id.HistoryListItemFav).isSelected());
	}

	@Test
	public void thirtyFirstFavouriteIsRefused() throws Exception {
		act = DDMLBaseActivityTest.showContent(7);
		DDMLApp app = (DDMLApp)act.getApplication();
		// Thirty favourites with ids 100 to 129 are put straight into the app's list, not added
		// through the UI.
		for (int id = 100; id < 130; id++) {
			HashMap<String, Object> item = DDMLAppTest.entry(id);
			item.put("fav", true);
			app.getHistoryList().add(item);
		}
		act.findViewById(R.id.ResultButtonHistory).performClick();
		View fav = row(0).findViewById(R.id.HistoryListItemFav);
		fav.performClick();
		// The star stays unselected and a toast reports that favourites are full.
		assertFalse(fav.isSelected());
		assertEquals("書籤已滿。", ShadowToast.getTextOfLatestToast());
	}
}
