/*
 * Shows history records as a list of rows, each with two titles, a date, a favourite star and an
 * optional saved image, optionally filtered to favourites. setArray supplies the records and
 * redrawArrays rebuilds every row from them; the All and favourite buttons switch the filter
 * through setFavOnly. Row taps and long presses look records up again by index in
 * appinst.getHistoryList(), so that list must match the one given to setArray. Favourite changes
 * and deletions go through appinst and are saved to the history file at once.
 */
package com.ralnozo.android.DDML;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

//History List View
public class DDMLHistoryListView extends FrameLayout {
	DDMLApp appinst;
	Context context;
	
	boolean mbFavOnly;
	
	// The overall layout
	ViewGroup mLayout;

	// Handles the display of history and favorite list
	ViewGroup mList;

	ArrayList<HashMap<String, Object>> aDataList;
	ArrayList<View> aViewList = new ArrayList<View>();

	public DDMLHistoryListView(Context context) {
		super(context);
		Init(context);
	}
	
	public void Init(Context nCtx) {
		context = nCtx;
		// Inflating with this as root attaches the layout directly to this frame.
		mLayout = (ViewGroup)View.inflate(context, R.layout.resulthistorylist, this);
		mLayout.findViewById(R.id.HistoryListButtonAll).setOnClickListener(onClick);
		mLayout.findViewById(R.id.HistoryListButtonBk).setOnClickListener(onClick);
		mList = (ViewGroup)mLayout.findViewById(R.id.HistoryListList);
		mLayout.findViewById(R.id.HistoryListButtonAll).setSelected(true);
		mLayout.findViewById(R.id.HistoryListButtonBk).setSelected(false);
		mbFavOnly = false;
	}
	
	public void setFavOnly(boolean bFavOnly) {
		// Setting the current state again does nothing and skips the redraw.
		if (bFavOnly != mbFavOnly) {
			if (bFavOnly) {
				mLayout.findViewById(R.id.HistoryListButtonAll).setSelected(false);
				mLayout.findViewById(R.id.HistoryListButtonBk).setSelected(true);
			} else {
				mLayout.findViewById(R.id.HistoryListButtonAll).setSelected(true);
				mLayout.findViewById(R.id.HistoryListButtonBk).setSelected(false);
			}
			mbFavOnly = bFavOnly;
			redrawArrays();
		}
	}
	
	//Pass in the Array list for HistoryListView
	public void setArray(ArrayList<HashMap<String, Object>> aHistory) {
		// Keeps the given list; call redrawArrays to show it.
		aDataList = aHistory;
	}
	
	public void setAppinst (DDMLApp nApp) {
		appinst = nApp;
	}
	
	/**
	 * Removes all rows and rebuilds them from aDataList; a null list leaves the view empty.
	 * setAppinst must come first, since each row probes for its image through appinst.
	 */
	public void redrawArrays() {
		mList.removeAllViews();
		aViewList.clear();
		
		if (aDataList == null) return;
		
		for (int i = 0; i < aDataList.size(); i++) {
			HashMap<String, Object> h = aDataList.get(i);
			
			Boolean bFav = (Boolean)h.get("fav");
			// Each record needs non-null "fav" and "contentid" values, as both are unboxed; in
			// favourites-only mode the others are skipped.
			if (!bFav) {
				if (mbFavOnly) continue;
			}
			int nId = (Integer)h.get("contentid");
			String szTitleC = (String)h.get("titlec"); 
			String szTitleE = (String)h.get("titlee"); 
			String szDate = (String)h.get("date"); 
			
			// Construct a record to be added to the ListView
			ViewGroup vg;
			vg = (ViewGroup)View.inflate(context, R.layout.resulthistorylistitem, null);
			vg.setId(R.id.HistoryListItem);
			// The tag is the position in aDataList, not among shown rows, so filtered rows keep
			// their record index.
			vg.setTag(i);
			vg.setOnClickListener(onClick);
			
			vg.setOnLongClickListener(onLongClick);

			vg.findViewById(R.id.HistoryListItemFav).setSelected(bFav);
			// The star carries the content id, which onToggleFav passes to setHistoryFav.
			vg.findViewById(R.id.HistoryListItemFav).setTag(nId);
			vg.findViewById(R.id.HistoryListItemFav).setOnClickListener(onClick);
			((TextView)vg.findViewById(R.id.HistoryListTitleC)).setText(szTitleC);
			((TextView)vg.findViewById(R.id.HistoryListTitleE)).setText(szTitleE);
			((TextView)vg.findViewById(R.id.HistoryListDate)).setText(szDate);
			
			//Attempt to load the assumed filename into Image View
			String szFileName = "history"+nId+".jpg";
			// The image is looked up in the app's private files as history<id>.jpg, for example
			// history12.jpg for id 12; without it the row keeps its layout default.
			if (appinst.probeFilePrivate(szFileName)) {
				((ImageView)vg.findViewById(R.id.HistoryListItemIcon)).
					setImageURI(Uri.parse("file://"+appinst.getFilesDir()+"/"+szFileName));
			}
			
			// aViewList counts rows added so far, so n rows get n-1 dividers and none precedes the
			// first.
			if (aViewList.size() > 0) {
				// If this is not the first one being added, create a divider line first
				mList.addView(View.inflate(context, R.layout.resulthistorylistdiv, null)); 
			}
			aViewList.add(vg);
			mList.addView(vg);
		}
	}
	
	OnClickListener onClick = new OnClickListener() {	
		public void onClick(View view) {
			int nId;
			switch (view.getId()){
			case R.id.HistoryListButtonAll:
				setFavOnly(false);
				break;
			case R.id.HistoryListButtonBk:
				setFavOnly(true);
				break;
			case R.id.HistoryListItem:
				// The row tag indexes appinst.getHistoryList(), and that record's content id is
				// shown.
				nId = (Integer)appinst.getHistoryList().get((Integer)view.getTag()).get("contentid");
				appinst.appBase.showResult(nId, true, 0);
				break;
			case R.id.HistoryListItemFav:
				onToggleFav(view, (Integer)view.getTag());
				break;
			}
		}
	};

	OnLongClickListener onLongClick = new OnLongClickListener() {
		public boolean onLongClick(View v) {
            final int onHistoryItemDelEntryId = (Integer)v.getTag();
			String szTitle = (String)appinst.getHistoryList().get(onHistoryItemDelEntryId).get("titlec");
			szTitle += "\n" + 
		               appinst.getHistoryList().get(onHistoryItemDelEntryId).get("titlee");
			new AlertDialog.Builder(appinst.appBase)
			.setTitle("History")
			.setMessage(szTitle)
			.setPositiveButton(appinst.getString(R.string.historyview), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int ContentId = (Integer)appinst.getHistoryList().get(onHistoryItemDelEntryId).get("contentid");
					appinst.appBase.showResult(ContentId, true, 0);
				}
			})
			.setNeutralButton(appinst.getString(R.string.historydelete), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Deletes by index, redraws so every row tag is renumbered, then saves.
					appinst.delHistoryListItem(onHistoryItemDelEntryId);
					redrawArrays();
					appinst.saveHistoryFile();
				}
			}).setNegativeButton(appinst.getString(R.string.historycancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
			
			return true;
		}
	};
	
	private void onToggleFav(View v, int id) {
		// The next state inverts the star's current selection, not the stored record.
		Boolean bNextState = !v.isSelected();
        // A false return leaves the star unchanged and shows a short toast instead.
        if (appinst.setHistoryFav(id, bNextState)) {
        	v.setSelected(bNextState);
			// In favourites-only mode an unstarred row disappears by rebuilding the list.
			if (mbFavOnly && !bNextState) redrawArrays();
        } else {
			Toast.makeText(context, "書籤已滿。", Toast.LENGTH_SHORT).show();
        }
		// Saved whether or not the change was accepted.
		appinst.saveHistoryFile();
	}
}
