/*
 * Gathers services the activities share through the Application object: a native tracker handle
 * behind open, calc and close calls, blocking downloads of files, bitmaps and XML, a generic HTTP
 * request whose outcome comes back as a map, a history list kept in a private file, and a toast
 * helper that posts to the main thread. The history list stays null until loadHistoryFile runs,
 * and HttpGetXml reads the language from the activity passed to setBaseActivity, so both have to
 * happen before those features are used.
 */
package com.ralnozo.android.DDML;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class DDMLApp extends Application{
	/**
	 * Native handle where zero means no tracker is open; trackerCalc passes it on unchecked, so
	 * trackerOpen has to succeed first.
	 */
	int pTracker=0;
	int pTracker2=0;
	public boolean trackerOpen(int sx,int sy,int res)
	{
		// Any earlier handle is closed before the new one replaces it.
		CCHJniMgr.JCCHARDClose(pTracker);
		pTracker = CCHJniMgr.JCCHARDOpen(sx,sy,-1,16);
		Log.d("CC2","Tracker OPEN"); 
		return (pTracker != 0);
	}
	public int trackerCalc(byte[] aData)
	{
		int iResCCH = CCHJniMgr.JCCHARDCalc(pTracker,aData);
		Log.d("CC2","Result: " + iResCCH);
		return iResCCH;
	}
	public void trackerClose()
	{
		Log.d("CC2","Tracker DEL"); 
		if (pTracker!=0) CCHJniMgr.JCCHARDClose(pTracker);
		pTracker=0;
	}
	
	/**
	 * Existence is tested by opening the private file; any exception, not only a missing file,
	 * gives false.
	 */
	public	boolean probeFilePrivate(String szFileName)
	{
		boolean bret = false;
		try
		{
			FileInputStream fis;
			fis = openFileInput(szFileName);
	        fis.close();
	        bret = true;
		} catch (Exception e) {
			bret = false;
		}
		return bret;
	}
	
	public	void getRemoteFilePrivate(String szURL,String szFileName)
	{
		Log.d("CCHDB",szURL+", "+szFileName); 
		byte[] bytes = new byte[1024];
		int readlen;
		try
		{
    		URL aURL = new URL(szURL);
    		URLConnection conn = aURL.openConnection();
    		conn.setConnectTimeout(3000);
    		conn.connect();
	
	    	BufferedInputStream bis;
    		bis = new BufferedInputStream(conn.getInputStream());
    		FileOutputStream fos = openFileOutput(szFileName,MODE_PRIVATE);
    		while((readlen=bis.read(bytes))!=-1)
    			fos.write(bytes,0,readlen);
    		fos.close();
    		bis.close();
    		return;
		}
		catch (Exception e) {
			Log.d("CCHDB",e.getMessage());
		}
		// Reached only after a failure, so a partly written file is deleted, and so is any older
		// copy with that name.
		deleteFile(szFileName);
		return;
	}
	public	String getRemoteFile(String szURL,String szFileName)
	{
		Log.d("CCHDB","AA:"+szFileName);
		byte[] bytes = new byte[1024];
		int readlen;
		String szLocal;
		try
		{
    		URL aURL = new URL(szURL);
    		URLConnection conn = aURL.openConnection();
    		conn.setConnectTimeout(3000);
    		conn.connect();
	
	    	BufferedInputStream bis;
    		bis = new BufferedInputStream(conn.getInputStream());

            // Success returns the absolute external-storage path; any failure deletes the file
            // there and returns an empty string.
            File f = new File(Environment.getExternalStorageDirectory(), szFileName);
            szLocal = f.toString();
            FileOutputStream fos = new FileOutputStream(f);
            
    		while((readlen=bis.read(bytes))!=-1)
    			fos.write(bytes,0,readlen);
    		fos.close();
    		bis.close();
		}
		catch (Exception e) {
			Log.d("CCHDB",e.getMessage());
	        new File(Environment.getExternalStorageDirectory(), szFileName).delete();
	        return "";
		}
        
        Log.d("CCHDB","~~~"+szLocal);

		return szLocal;
	}
	
	public	Bitmap getRemoteImage(String szURL) throws IOException
	{
		URL aURL = new URL(szURL);
		URLConnection conn = aURL.openConnection();
		conn.setConnectTimeout(3000);
		conn.connect();
		InputStream is = conn.getInputStream();

    	BufferedInputStream bis = new BufferedInputStream(is);
		Bitmap bm;
		// BitmapFactory.decodeStream returns null for data it cannot decode, so null can reach the
		// caller; out-of-memory and illegal-argument errors come back as IOException.
		try
		{
			bm = BitmapFactory.decodeStream(bis);
		}
		catch (OutOfMemoryError e)
		{
			throw new IOException();
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException();
		}
		bis.close();
		is.close();
		return bm;
	}

	public	HashMap<String,Object> HttpGet(String szURL)
	{
		return HttpRequest(szURL,"GET",null);
	}
	
	public	HashMap<String,Object> HttpGetXml(String szBaseURL,int xmlid)
	{
		DDMLXMLHandler hXml = new DDMLXMLHandler();
		HashMap<String,Object> result = null;

		try
		{
			// Base ".../xml/" and id 25 give ".../xml/25?lang=<szLang>&t=1"; a null appBase, like
			// any network or parse failure, ends in the catch with a null result.
			URL url = new URL(szBaseURL+xmlid+"?lang="+appBase.szLang+"&t=1");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);

	    	BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
	    	Xml.parse(bis,Xml.Encoding.UTF_8, hXml);
	    	result = hXml.getList();
	    	result.put("xmlid",xmlid);
		}
		catch(Exception e){
			result = null;
		}

		return result;
	}
	
	// szPostData : null for "GET", requires urlencoded postdata for "POST"
	public	HashMap<String,Object> HttpRequest(String szURL,String method,String szPostData)
	{
		// Every key is set even on failure: "error" is 0, -3 for unknown host, -2 for timeout or
		// -1 otherwise; "result" is the HTTP status or -1; "base" is the URL through its last
		// slash, so "a/b/page.php" gives "a/b/"; "content" joins the lines without separators.
		HashMap<String,Object> result = new HashMap<String,Object>();
		
		result.put("error",0);

		String szBaseUrl="";
		String szData = "";
		int iResult = -1;
		int iCountRow=0;
		String[] szDataLine = new String[4];
		int slashindex = szURL.lastIndexOf('/');
		if (slashindex!=-1) szBaseUrl = szURL.substring(0,slashindex+1);
		try
		{
			URL url = new URL(szURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			// Output is enabled only for post data; with it, the connection sends a GET as a POST.
			conn.setDoOutput(szPostData!=null);
			conn.setRequestMethod(method);
			conn.setConnectTimeout(5000);

			if (szPostData!=null)
			{
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(szPostData);
				dos.flush();
			}
			
			// Reading the status first keeps it in the map when getInputStream then throws for an
			// error status, which is recorded as error -1.
			iResult = conn.getResponseCode();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF8"));
			
			String szLine;
			while ((szLine = in.readLine()) != null)
			{
				// Only four lines fit; a fifth throws out of bounds, ending the read with error -1
				// while keeping the content gathered so far.
				szDataLine[iCountRow++]=""+szLine;
				szData = szData + szLine;
			}
		}
		catch (UnknownHostException e) {
			result.put("error",-3);
		} 
		catch (SocketTimeoutException e) {
			result.put("error",-2);
		} 
		catch (Exception e) {
			e.printStackTrace();
			result.put("error",-1);
		}

		result.put("result",iResult);
		result.put("base",szBaseUrl);
		result.put("content",szData);
		result.put("lines",szDataLine);
		
		return result;
	}
	
	//History Buffer
	private ArrayList<HashMap<String,Object>> aHistoryList;
	/**
	 * Before each insert pushHistoryList drops non-favourites from the oldest end while this many
	 * entries remain, so the list stays at or under this size unless favourites fill it.
	 */
	private final int nHistoryListMax = 50;
	/**
	 * setHistoryFav will not mark another favourite once this many are marked.
	 */
	private final int nHistoryFavMax = 30;
	private final String szHistoryFile = "DDMLHist.focus";
	public  String srcDir; 

	@Override
	public void onCreate() 
	{
		super.onCreate();

		try {
			srcDir = getPackageManager().getApplicationInfo("com.ralnozo.android.DDML",0).sourceDir; 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<HashMap<String,Object>> getHistoryList()
	{
		return aHistoryList;
	}
	public void clearHistoryList()
	{
		aHistoryList.clear();
		saveHistoryFile();
	}
	public	void	delHistoryListItem(int nIndex)
	{
		if ((nIndex>=0)&&(nIndex<aHistoryList.size()))
		{
			// Each entry owns a private image named from its id, such as "history42.jpg", which is
			// removed with it.
			deleteFile("history"+(Integer)aHistoryList.get(nIndex).get("contentid")+".jpg");
			aHistoryList.remove(nIndex);
		}
	}
	
	public boolean setHistoryFav(int id,boolean bFav)
	{
		int nCount=0;
		
        HashMap<String,Object> hItem = null;	
        for (HashMap<String,Object> h: aHistoryList)
		{
			// The count covers every favourite, the target included; if several entries share the
			// id, the last one wins.
			if ((Integer)h.get("contentid")==id) hItem = h;
			Boolean bfav = (Boolean)h.get("fav");
			if ((bfav != null) && (bfav)) nCount++;
		}
		if (hItem==null) return false;
		if (bFav && (nCount>=nHistoryFavMax)) return false;
		
		hItem.put("fav",bFav);
		return true;
	}

	public	void	pushHistoryList(HashMap<String,Object> hItem)
	{
		// Older entries with this id are removed and pass their favourite flag on, so the item
		// moves to the front without losing its mark; i-- offsets the shift after each removal.
		int iContentId = (Integer)hItem.get("contentid");
		for (int i=0;i<aHistoryList.size();i++)
		{
			int tContentId = (Integer)aHistoryList.get(i).get("contentid");
			Boolean bContentFav = (Boolean)aHistoryList.get(i).get("fav");

			if (tContentId==iContentId)
			{
				//remove existing
				if (bContentFav != null) hItem.put("fav", bContentFav);
				aHistoryList.remove(i);
				i--;
			}
		}
		
		//clean if too long
		for (int i=aHistoryList.size()-1;(i>=0)&&(aHistoryList.size()>=nHistoryListMax);i--)
		{
			if (!(Boolean)aHistoryList.get(i).get("fav")) aHistoryList.remove(i);
		}
		
		aHistoryList.add(0,hItem);
	}
	
	public	void	loadHistoryFile()
	{
		aHistoryList = new ArrayList<HashMap<String, Object>>();
		
		try{
			DataInputStream dis = new DataInputStream(openFileInput(szHistoryFile));
			try
			{
				// The loop ends only when a read hits end of file; a missing file is caught by the
				// outer handler and leaves the list empty.
				while(true)
				{
					HashMap<String,Object> hItem = new HashMap<String,Object>();
					hItem.put("contentid",dis.readInt());
					hItem.put("titlec",dis.readUTF());
					hItem.put("titlee",dis.readUTF());
					hItem.put("date",dis.readUTF());
					hItem.put("fav",dis.readBoolean());
					// pushHistoryList inserts at the front and saveHistoryFile writes oldest
					// first, so reading back in file order restores newest-first order and merges
					// duplicate ids.
					pushHistoryList(hItem);
					Log.d("CCH","loaded: "+hItem.get("title"));
				}
			}
			catch(EOFException e){}
			dis.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public	void	saveHistoryFile ()
	{
		try
		{
	        // Each record is an int id, three modified-UTF strings and a boolean, the order
	        // loadHistoryFile reads them in.
	        DataOutputStream dos = new DataOutputStream(openFileOutput(szHistoryFile,MODE_PRIVATE));
			
	        for (int i=aHistoryList.size()-1;i>=0;i--)
			{
		        HashMap<String,Object> hItem = aHistoryList.get(i);
		        dos.writeInt((Integer)hItem.get("contentid"));
		        dos.writeUTF((String)hItem.get("titlec"));
		        dos.writeUTF((String)hItem.get("titlee"));
		        dos.writeUTF((String)hItem.get("date"));
		        dos.writeBoolean((Boolean)hItem.get("fav"));
		        Log.d("CCH","saved: "+hItem.get("title"));
			}
	        dos.close();				
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public	void Vibrate(long msec)
	{
		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(msec);
	}


	
	public DDMLBaseActivity appBase = null;
	public	void	setBaseActivity(DDMLBaseActivity base)
	{
		appBase = base;
	}
	

	public Handler handler = new Handler();

	private String ToastMsg = "";
	public	void	ShowToast(String szMsg)
	{
		// The runnable reads this field when it runs, so two calls made before it runs both show
		// the later message.
		ToastMsg = szMsg;
		handler.post(new Runnable(){
			public	void	run()
			{
				Toast.makeText(DDMLApp.this, ToastMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
