/*
 * Keeps local, encrypted copies of documents described by Content objects and decides for each
 * view whether to open the kept copy, ask the user about a newer version, or fetch the document
 * again. It then decrypts the file to a temporary file and launches a viewer. Per-document
 * bookkeeping lives in the STOREDDOCS preferences: the bare content ID maps to the stored file
 * name, and ID-plus-suffix keys hold last-modified time, content length and ETag, all written only
 * after a download succeeds. Plain URLs are fetched by DownloadTask through download(); UNC-share
 * documents go through GetUNCFile and are versioned with LDSettings and askforUpdate. Automatic
 * downloads form a chain over a shared iterator: each item goes to viewOffLineDoc with
 * autoDownloadHandler, and a message to that handler removes the item and starts the next.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DocsManager {

	/**
	 * Response header "UNCFile-Last-Modified-TimeUTC", last updated timestamp from server
	 */
	static final String LASTMODIFIED = "UNCFile-Last-Modified-TimeUTC";	
	/**
	 * Suffixes appended to the content ID to form preference keys, e.g. ID 7 gives
	 * "7_lastmodifiedTime", "7_etag" and "7_lastContentLength", while "7" alone holds the file
	 * name.
	 */
	private static final String Surfix_LASTMODIFIED_TIME="_lastmodifiedTime";
	private static final String SURFIX_ETAG="_etag";
	private static final String Surfix_LAST_CONTENT_LENGTH = "_lastContentLength";
	/**
	 * Suffix of the file a download writes into before it is renamed over the stored name.
	 */
	private static final String PARTIAL = ".part";
	
	private static final String OFFLINEDOCS = "STOREDDOCS";// preferences file of stored documents
	/**
	 * Formatted with the content ID and appended to the server address in GetUNCFile when not in
	 * SaaS mode.
	 */
	static final String WEB_SERVICE_GETUNCDOCUMENT_URL = "/client.svc/GetUNCDocument/%d";
	/**
	 * Static, so it is shared by all instances; each downloadFileWithoutOpen replaces it, and it
	 * is passed to HttpHelper and SymEncrypt to report progress. It stays null until the first
	 * automatic download.
	 */
	private static DownloadNotification notification;
	
	private Activity context;
	SharedPreferences sharedPer;
	
	/**
	 * The Activity is used for dialogs, private file storage and starting the viewer, so all UI
	 * calls below need it alive.
	 */
	public DocsManager(Activity context){
		this.context=context;	
		sharedPer = context.getSharedPreferences(OFFLINEDOCS, Context.MODE_PRIVATE);
	}
	
	/**
	 * Writes all four keys in one commit; the bare ID key holding the file name is the one
	 * getStoreFileIds and deleteDocument rely on.
	 */
	private void updateDocFinished(int contentID,String filename,long updateTime,int lastContentLength, String etag ){
		String strContentID = String.valueOf(contentID);
		
		SharedPreferences.Editor editor = sharedPer.edit();		
	    editor.putLong(strContentID+Surfix_LASTMODIFIED_TIME, updateTime);	    
	    editor.putString(strContentID, filename);	   
	    editor.putInt(strContentID+Surfix_LAST_CONTENT_LENGTH, lastContentLength);
	    editor.putString(strContentID+SURFIX_ETAG, etag);
	    
		// commit() writes synchronously, so the record exists before the caller continues.
		editor.commit();
	}	
		
	/**
	 * Null when no download of this content has been recorded.
	 */
	private String getLastEtag(int contentID){
		return sharedPer.getString(String.valueOf(contentID)+SURFIX_ETAG, null);
	}
	
	/**
	 * -1 when no download of this content has been recorded.
	 */
	private int getLastContentLength(int contentID){
		return sharedPer.getInt(String.valueOf(contentID)+Surfix_LAST_CONTENT_LENGTH, -1);
	}
	
	private String generateDocumentFilePath(Content content){
		String newStoredFileName;
		if (content.ResourceType == ResourceType.UNCShareDoc){
			// as GetUNCFile saves it: in SaaS mode the Url is a web address
			char separator = LDSettings.IsSaasMode(context) ? '/' : '\\';
			String filenameWithoutPath = content.Url.substring((content.Url.lastIndexOf(separator) + 1),content.Url.length());
			newStoredFileName = content.ID +"_" + filenameWithoutPath;
		} else {
			// Same decode-then-encodeUrl sequence as the download paths, so the name computed here
			// matches the one download() writes.
			Uri uri = Uri.parse(Utilities.encodeUrl(URLDecoder.decode(content.Url)));
			URL url;
			try {
				url = new URL(uri.toString());
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.v(DocsManager.class.getName(), e.getMessage());
				return null;
			}
			
			String filenameWithoutPath = url.getFile();
			filenameWithoutPath = filenameWithoutPath.substring((filenameWithoutPath.lastIndexOf('/') + 1),filenameWithoutPath.length());
			newStoredFileName = content.ID +"_" + filenameWithoutPath;
	    }
		return newStoredFileName;
	}
	
	/**
	 * this method will evaluate whether to open the stored offline copy
	 * of the doc or to download and open it
	 * @param doc
	 */
	public void viewDoc(Content doc ) {					
		// Outside SaaS mode an audit call goes to the server first; any failure is only printed
		// and viewing continues.
		if (!LDSettings.IsSaasMode(context)) {
			try {
				String userName = LDSettings.GetUserName(context);
				String password = LDSettings.GetPassword(context);
				String Server = LDSettings.GetServer(context);
				itmarketClient client = itmarketClient.createClient(Server);
				client.audit(userName, password, doc);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Documents that must be stored take the offline route with its version checks; others are
		// always fetched anew.
		if (doc.DocumentNeedStore()) {
			viewOffLineDoc(doc, null);
		} else {
			viewStreamDoc(doc);
		}
	}

	/**
	 * No handler, so the interactive path with progress dialog and viewer is used.
	 */
	private void viewStreamDoc(Content content) {
		onDownloadFileAndOpen(content, null);
	}
	
	/**
	 * -1 when nothing is stored for this content.
	 */
	private long getLastModifiedTime(int contentID){
		return sharedPer.getLong(String.valueOf(contentID)+Surfix_LASTMODIFIED_TIME, -1);
	}
	
	/**
	 * Set by detectRemoteUpdate when the server answered 404 or 401, then read and cleared by
	 * viewOffLineDoc right after the call; because it is instance state, nothing may run between
	 * the check and the read.
	 */
	private boolean needIndicateRemoteError = false;
	
	/**
	 * Returns true only if the server reports neither 304 nor the stored ETag, the status is not
	 * 404 or 401, and the Last-Modified value differs from the stored one. Example: stored ETag
	 * "abc" and a 200 with ETag "abc" gives false; a 200 with ETag "def" and a new Last-Modified
	 * gives true. Any exception gives false, so the stored copy is kept.
	 */
	private boolean detectRemoteUpdate(Content content, long lastModifiedTime,
			int lastContentLen,String etag) {
		boolean askNewVersion = false;
		// this check's own answer: an earlier one, such as an automatic download's, is dropped
		needIndicateRemoteError = false;
		URLConnection conection = null;
		try {
			Uri uri = Uri.parse(Utilities.encodeUrl(URLDecoder
					.decode(content.Url)));
			URL url = new URL(uri.toString());
			conection = url.openConnection();
			final String userName = LDSettings.GetUserName(context);
			final String password = LDSettings.GetPassword(context);

			// Installs a process-wide default Authenticator with the current credentials; it
			// answers challenges on this and any later connection.
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userName, password
							.toCharArray());
				}
			});
			// Sends If-Modified-Since with the stored time, letting the server reply 304 when
			// nothing changed.
			conection.setIfModifiedSince(lastModifiedTime);
			conection.setUseCaches(false);
			// One-second read timeout; a slow server ends in the catch below, which returns false
			// and so opens the stored copy.
			conection.setReadTimeout(1000);
		
			conection.connect();
			// The cast assumes an HTTP or HTTPS URL; any other scheme throws, which is caught and
			// counts as no update.
			int responseCode = ((HttpURLConnection) conection)
					.getResponseCode();
			String newetag = conection.getHeaderField("ETag");

			Log.d(DocsManager.class.getName(), "detectRemoteUpdate--response code=" + responseCode + " etag="+newetag + " oldetag" + etag);
			
			// A changed or missing ETag marks a candidate update unless the server said 304.
			if (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED && 
					((newetag == null) || !newetag.equals(etag))){				
				askNewVersion = true;				
			} else {
				askNewVersion = false;
			}

			if (askNewVersion) {
				// Missing or forbidden resources are not new versions; the flag lets the caller
				// warn the user instead.
				if (responseCode == HttpURLConnection.HTTP_NOT_FOUND ||responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					askNewVersion = false;
					needIndicateRemoteError = true;
				} else {
							
						HttpURLConnection httpConn = (HttpURLConnection) conection;
						Log.d(DocsManager.class.getName(),"detectRemoteUpdate-lastModified"+ httpConn.getLastModified()+"old lastModified="+lastModifiedTime);
						
						// An unchanged Last-Modified overrides a differing or absent ETag, so the
						// copy counts as current.
						if (httpConn.getLastModified() == lastModifiedTime) {
							askNewVersion = false;
						}
				}
			}
		} catch (Exception e) {
		} finally {
			// conection stays null if building the URL failed, and the instanceof test also
			// rejects null.
			if (conection instanceof HttpURLConnection) {
				((HttpURLConnection) conection).disconnect();
			}
		}

		return askNewVersion;
	}
	
	/**
	 * A non-null handler means an automatic download without UI; null means a user view. Three
	 * cases: stored under a different name (re-download or ask), stored under the same name (ask
	 * the server), or nothing stored (download). With a handler, paths that only find the copy
	 * current send message 0 so the automatic chain continues.
	 */
	private void viewOffLineDoc(final Content content,final Handler handler) {		
		String currentStoredPath = sharedPer.getString(String.valueOf(content.ID), null);
		String storedPath = generateDocumentFilePath(content);		
		// The stored name no longer matches the current URL, e.g. "7_old.pdf" stored while the URL
		// now yields "7_new.pdf".
		if (currentStoredPath != null && !storedPath.equalsIgnoreCase(currentStoredPath)){			
			if (handler != null)
				onDownloadFileAndOpen(content, handler);
			else
				onNeedUpdated(content,currentStoredPath);
		} else {
			if (currentStoredPath != null){	
				long lasttime = getLastModifiedTime(content.ID);
				
				if (detectRemoteUpdate(content, lasttime, getLastContentLength(content.ID), getLastEtag(content.ID))){					
					if (handler != null)
						onDownloadFileAndOpen(content, handler);
					else
						onNeedUpdated(content,currentStoredPath);
				} else {
					// Names matched case-insensitively above, so the generated name points at the
					// stored file.
					File file = context.getFileStreamPath(storedPath);
					
					// Read right after detectRemoteUpdate set it and cleared here, so it does not
					// leak into a later check.
					if (needIndicateRemoteError){
						if (handler == null)
							showRemoteErrorIndicator(file,content);
						needIndicateRemoteError = false;
					} else {
						if (handler == null)
							onOpenURLWithType(content, file);
					}
					// Sent whether or not the server reported an error, letting the automatic
					// chain move to the next item.
					if (handler != null)
						handler.sendEmptyMessage(0);
				}
			}
			else
				onDownloadFileAndOpen(content, handler);
		}
		
	}
	
	/**
	 * Deletes every stored document whose ID is not among the package's contents that still need
	 * storage; stored IDs come from the numeric preference keys.
	 */
	public void deleteMissedDocument(Package pack){
		if (pack != null){
			List<Integer> docIDs = getAllDocumentIds(pack);
			List<Integer> fileIDs = getStoreFileIds();
			for(int i=0; i<fileIDs.size(); i++){
				// contains compares boxed Integers by equals, so matching is by value.
				if (!docIDs.contains(fileIDs.get(i))){ // delete this document
					deleteDocument(fileIDs.get(i));
				}
			}
		}
	}
	
	/**
	 * Only contents needing storage are collected, so a content still in the package but no longer
	 * stored is deleted too.
	 */
	private List<Integer> getAllDocumentIds(Package pack ){
		List<Integer> docIDs = new ArrayList<Integer>();
		List<Content> documents = pack.Contents;
		for(int i=0; i<documents.size(); i++){
			Content content = documents.get(i);
			if( content.DocumentNeedStore() ){
				docIDs.add(content.ID);
			}
		}
		return docIDs;
	}
	
	/**
	 * Only keys that parse as integers are document IDs; suffixed keys such as "7_etag" throw
	 * NumberFormatException and are skipped.
	 */
	private List<Integer> getStoreFileIds(){
		Set<String> keys = sharedPer.getAll().keySet();
		Iterator<String> iterator = keys.iterator();
		List<Integer> fileIDs = new ArrayList<Integer>();
		while( iterator.hasNext() ){
			String key = iterator.next();
			try{
				int fileID = Integer.valueOf(key);
				fileIDs.add(fileID);
			} catch (Exception e ){}
		}
		return fileIDs;
	}
	
	/**
	 * The name entry is removed only if deleting the file succeeded, so a failed delete keeps the
	 * ID listed and it is tried again next time. The suffixed keys stay, and a later download
	 * overwrites them.
	 */
	private void deleteDocument(int fileID){
		String fileName = sharedPer.getString(String.valueOf(fileID), null);
		File file = context.getFileStreamPath(fileName);
		boolean deleteOK = file.delete();
		if ( deleteOK ){
			SharedPreferences.Editor editor = sharedPer.edit();
			editor.remove(String.valueOf(fileID));
			editor.commit();
		}
	}
	
	/**
	 * Tells the user the remote resource is unavailable; the positive button opens the local copy
	 * anyway, the negative one only closes the dialog.
	 */
	private void showRemoteErrorIndicator(final File file,final Content content){		 
		if(context!=null)
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.Remote_Resource_Unavailable))
		       .setCancelable(false)
		       .setPositiveButton(context.getString(R.string.Ask_update_doc_ok_btn), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   onOpenURLWithType(content, file);
		           }
		       })
		       .setNegativeButton(R.string.Ask_update_doc_cancel_btn, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {		        	 		        	   
		                dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		}
	}
	
	/**
	 * this method will automatically download contents without prompting 
	 * and opening for user
	 * @param contents the list of contents to be automatically downloaded by the application
	 */
	public void downloadFileWithoutOpen(List<Content> contents){
		// getAutoDownloadList runs on the calling thread and performs network checks for each
		// content.
		List<Content> fileList = getAutoDownloadList(contents);
		
		// Replaces the shared iterator that startAutoDownload and autoDownloadHandler walk.
		this.contents = fileList.iterator();
		
		// Total size is the number of items selected, e.g. 3 contents needing updates gives 3.
		notification = new DownloadNotification(context);
		notification.setTotalSize(fileList.size());
		
		// The first step runs on this new thread; later steps run on the Looper thread of
		// autoDownloadHandler.
		new Thread(new Runnable(){		
			@Override
			public void run() {
				startAutoDownload();
			}
		}).start();
		
	}
	
	/**
	 * gets a list of all contents to be automatically downloaded
	 * contents to be downloaded must be marked as auto push 
	 * and need an update
	 */
	private List<Content> getAutoDownloadList(List<Content> contents){
		Iterator<Content> iterator = contents.iterator();
		List<Content> fileList = new ArrayList<Content>();
		while(iterator.hasNext()){
			Content content = iterator.next();
			if(content.isAutoPush() && isNeedAutoUpdate(content)){
				fileList.add(content);
			}
		}
		return fileList;
	}

	/**
	 * For Documents, the same three cases as viewOffLineDoc decide, and a stored copy is
	 * re-downloaded only when detectRemoteUpdate says so. For UNC shares, a failed version lookup
	 * means download, an empty or null version means no download, and a stored version needs a 200
	 * from askforUpdate. Other resource types always give false.
	 */
	private boolean isNeedAutoUpdate(Content content) {
		boolean ifAutoUpdate = false; 	
		String currentStoredPath = sharedPer.getString(String.valueOf(content.ID), null);
		String storedPath = generateDocumentFilePath(content);
		if (content.ResourceType == ResourceType.Document){
			if (currentStoredPath != null && !storedPath.equalsIgnoreCase(currentStoredPath)){			
				ifAutoUpdate = true;
			} else if (currentStoredPath != null){
				long lasttime = getLastModifiedTime(content.ID);				
				if (detectRemoteUpdate(content, lasttime, getLastContentLength(content.ID), getLastEtag(content.ID))){									
					ifAutoUpdate = true;
				}
			} else if (currentStoredPath == null){
				ifAutoUpdate = true;
			}
		}
		if (content.ResourceType == ResourceType.UNCShareDoc){
			String version;
			try {
				version = LDSettings.GetContentVersion(String.valueOf(content.ID));
			} catch (LDFilePropertiesException e) {
				// A failed version lookup is treated as a document needing its first download.
				return true;
			}
			// No stored version leaves ifAutoUpdate false for UNC documents.
			if (version != null && version.length() > 0) {
				try {
					if (askforUpdate(content, version)== HttpURLConnection.HTTP_OK)
						ifAutoUpdate = true;
				} catch (LDFilePropertiesException e) {
					e.printStackTrace();
				}
			}
		}				
		return ifAutoUpdate;
	}
	
	/**
	 * Swallows LDFilePropertiesException after printing it, so callers in dialog listeners need no
	 * handling.
	 */
	private void onDownloadFileAndOpen(Content content, Handler handler) {	
		try {
			downloadFileAndOpen(content, handler);
		} catch (LDFilePropertiesException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first branch covers interactive views of contents that ask about updates. When a version
	 * is stored, auto-push contents open the local copy directly; otherwise askforUpdate decides:
	 * 200 asks the user, 304 opens the local copy, 404 or 401 warns, and anything else opens the
	 * local copy if it exists. With no stored version the document is fetched as new. The second
	 * branch fetches directly and serves automatic downloads.
	 */
	private void downloadFileAndOpen(final Content content, final Handler handler) throws LDFilePropertiesException {			
		
		Log.d("TTTTTTT", "++++downloadFileAndOpen+++");
		if (content.isNeedAskUpdate() && handler == null) {
			// Stays empty if the lookup throws, which routes to the fetch-as-new branch below.
			String version = "";
			File file;
			try {
				version = LDSettings.GetContentVersion(String.valueOf(content.ID));
			} catch (LDFilePropertiesException e1) {
				// No version is kept yet: the document is fetched below as a new one.
			}

			if (version != null && version.length() > 0) {	
				// The stored copy is opened without contacting the server.
				if (content.isAutoPush()){
					//auto push update directly
					file = context.getFileStreamPath(generateDocumentFilePath(content));
					if(!file.exists()){
						Log.d(DocsManager.class.getName(),  "no file found");
						return;
					}
					onOpenURLWithType(content, file);
				} else {
					// askforUpdate returns HTTP_GONE when the request fails, which lands in the
					// final else.
					int returnCode = askforUpdate(content, version);
					
					if (returnCode == HttpURLConnection.HTTP_OK) {				
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setMessage(
								context.getString(R.string.Ask_update_doc))
								.setCancelable(false).setPositiveButton(
										context.getString(R.string.Ask_update_doc_ok_btn),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {												
												try {
													// GetUNCFile returns the saved name on 200, the
													// status code as text otherwise (e.g. "404"), or ""
													// on failure. Only an existing file with that name
													// counts as success.
													String filename = GetUNCFile(content, handler);
													File file = context.getFileStreamPath(generateDocumentFilePath(content));
													if (filename.length() != 0
															&& context
																	.getFileStreamPath(
																			filename)
																	.exists())
														onOpenURLWithType(
																content, file);
													else
														showRemoteErrorIndicator(file, content);
												} catch (LDFilePropertiesException e) {
													e.printStackTrace();
												}
											}
										})
										.setNegativeButton(R.string.Ask_update_doc_cancel_btn,new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int which) {
														dialog.dismiss();
														File file = context.getFileStreamPath(generateDocumentFilePath(content));
														// Declining opens the copy already stored.
														openURLWithType(
																file);														
													}
												});																						
						AlertDialog alert = builder.create();
						alert.show();
					} else if ( returnCode== HttpURLConnection.HTTP_NOT_MODIFIED){
						File f = context.getFileStreamPath(generateDocumentFilePath(content));									
						openURLWithType(f);
					} else if ( returnCode == HttpURLConnection.HTTP_NOT_FOUND || returnCode == HttpURLConnection.HTTP_UNAUTHORIZED){
						File f = context.getFileStreamPath(generateDocumentFilePath(content));
						showRemoteErrorIndicator(f,content);
					} 
					else{
						file = context.getFileStreamPath(generateDocumentFilePath(content));
						if (!file.exists()) {
							Log.d(DocsManager.class.getName(), "no file found");
							return;
						}
						onOpenURLWithType(content, file);
					}
				}
			} else {
				// UNC documents are fetched synchronously through GetUNCFile; web documents go
				// through DownloadTask.
				if (content.ResourceType == ResourceType.UNCShareDoc) {
					try {
						String filename = GetUNCFile(content, handler);
						file = context.getFileStreamPath(generateDocumentFilePath(content));

						if (filename.length() != 0
								&& context.getFileStreamPath(filename).exists())
							onOpenURLWithType(content, file);
						else
							ShowOpenDocumetError();
					} catch (LDFilePropertiesException e) {
						e.printStackTrace();
					}				
				} else {				
					Uri uri = Uri.parse(Utilities.encodeUrl(URLDecoder
							.decode(content.Url)));
					if (uri != null) {
						// Dismissed by DownloadTask.onPostExecute when the download ends.
						ProgressDialog dlg = ProgressDialog
								.show(
										context,
										context.getResources().getString(
												R.string.Load),
										context.getResources().getString(
												R.string.Load_message));
						// Arguments become path[0] (name) and path[1] (URL) in doInBackground; the
						// handler is null since this branch is interactive only.
						new DownloadTask(dlg, content, null)
								.execute(new String[] { content.Name,
										uri.toString() });
					}
				}				
			}
		} else {
										
			// Reached by automatic downloads and by contents that need no update prompt.
			if (content.ResourceType == ResourceType.UNCShareDoc) {
				try {
					String filename = GetUNCFile(content, handler);
					File file = context.getFileStreamPath(generateDocumentFilePath(content));
					if (filename.length() != 0
							&& context.getFileStreamPath(filename).exists()) {
						// With a handler nothing is opened; on failure message 0 is sent so the
						// automatic chain moves on.
						if (handler == null)
							onOpenURLWithType(content, file);
					} else if (handler == null) {
						ShowOpenDocumetError();
					} else {
						handler.sendEmptyMessage(0);
					}
				} catch (LDFilePropertiesException e) {
					e.printStackTrace();
				}
			} else {					
				Uri uri = Uri.parse(Utilities.encodeUrl(URLDecoder
						.decode(content.Url)));
				if (uri != null) {
					// Automatic downloads show no progress dialog.
					ProgressDialog dlg = null;
					if (handler == null)
						dlg = ProgressDialog.show(context, context
								.getResources().getString(R.string.Load),
								context.getResources().getString(
										R.string.Load_message));
					new DownloadTask(dlg, content, handler)
							.execute(new String[] { content.Name,
									uri.toString() });
				}
			}			
		}
	}

	/**
	 * Only acknowledges the failure; unlike showRemoteErrorIndicator it offers no local copy.
	 */
	private void ShowOpenDocumetError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setMessage(
				context.getString(R.string.Remote_Resource_Unavailable))
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(context.getString(R.string.MyMellalin))
				.setPositiveButton(
						context.getString(
								R.string.Ask_update_doc_ok_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}	
		
	/**
	 * Formatted with the content ID and the stored version string; callers treat 200 as a newer
	 * version and 304 as unchanged.
	 */
	static final String WEB_SERVICE_CHECKUNCUPDATED_URL ="/client.svc/checkUNCUpdated?contentID=%d&ifSince=%s";
	
	/**
	 * In SaaS mode the content URL is requested directly; otherwise the server's GetUNCDocument
	 * endpoint is called with the ID. The file name is the ID, "_" and the text after the last '/'
	 * or '\\', e.g. 7 and "\\srv\share\plan.docx" give "7_plan.docx". Returns that name, the
	 * status code as text, or "".
	 */
	private String GetUNCFile(Content content,  Handler handler) throws LDFilePropertiesException{
		itmarketClient client = itmarketClient
				.createClient(LDSettings.GetServer(context));
		itmarketClient.Credential cred = itmarketClient.Credential
				.createCredntial(LDSettings.GetUserName(context),
						LDSettings.GetPassword(context));
		String requestString; 
		String fileName;
		
		if (LDSettings.IsSaasMode(context)) {
			Uri uri = Uri.parse(Utilities.encodeUrl(URLDecoder
					.decode(content.Url)));
			requestString= uri.toString();
			fileName = content.ID+"_"+content.Url.substring(
					(content.Url.lastIndexOf('/') + 1),
					content.Url.length());			
		} else {
			requestString= client.GetServerAddress()
			+ WEB_SERVICE_GETUNCDOCUMENT_URL;
			
			requestString = String.format(requestString,
					content.ID);
			fileName = content.ID+"_"+content.Url.substring(
					(content.Url.lastIndexOf('\\') + 1),
					content.Url.length());
		}		

		HttpGet request = new HttpGet(requestString);
		Log.d("DocsManager", "requestString =" + requestString);
		// Credentials travel in the request header here, not through the Authenticator used by
		// download().
		cred.fillHttpCredentialHeader(request);
				
		try {		
			HttpResponse response = client.GetHttpClient().execute(request);
			
			if(response!=null)
			{
				int returnCode = response
						.getStatusLine().getStatusCode();
				if (returnCode == HttpURLConnection.HTTP_OK) {
					Header head = response.getFirstHeader(LASTMODIFIED);
					
					// The LASTMODIFIED header value becomes the content's version, which
					// askforUpdate later sends as ifSince.
					if (LDSettings.GetApp() != null && head !=null){
						LDSettings.SaveContentVersion(String.valueOf(content.ID), head.getValue());
					}		
					if (content.isAutoPush()) {
						// Only auto-push contents report progress through the handler and the
						// shared notification.
						HttpHelper.requestFile(response, fileName, this.context, handler, notification);						
					} else {
						HttpHelper.requestFile(response, fileName,this.context, null, null);
					}					
					
					Log.d("DocsManager", "logged getUNCFile " + fileName);
				} else {
					Log.d("DocsManager", response.getStatusLine()
							.toString());
					// Non-200 answers return the code as text, which callers treat as failure
					// because no file has that name.
					fileName = String.valueOf(returnCode);
				}
			}
			else
			{								
				Log.d("DocsManager", "server did not respond");
				fileName="";
			}
			
		}catch (Exception ex) {
			Log.d("DocsManager", "Failed! " + ex.getMessage());
			fileName="";
		} 
		return fileName;
	}
	
	/**
	 * Returns the HTTP status of the update check, or HTTP_GONE when the request throws or yields
	 * no response.
	 */
	private int askforUpdate(Content content, String version) throws LDFilePropertiesException{
		int returnCode = HttpURLConnection.HTTP_GONE;
		itmarketClient client = itmarketClient
				.createClient(LDSettings.GetServer(context));
		itmarketClient.Credential cred = itmarketClient.Credential
				.createCredntial(LDSettings.GetUserName(context),
						LDSettings.GetPassword(context));
		String requestString = String.format(client.GetServerAddress()
				+ WEB_SERVICE_CHECKUNCUPDATED_URL, content.ID,version);
		requestString = String.format(requestString,
				content.ID);

		HttpGet request = new HttpGet(requestString);
		Log.d("DocsManager", "requestString =" + requestString);
		cred.fillHttpCredentialHeader(request);
		try {
			HttpResponse response = client.GetHttpClient().execute(request);
			if(response!=null) {
				returnCode = response.getStatusLine().getStatusCode(); 
			}
		}
		catch (Exception e){			
		}
		return returnCode;
	}	
	
	/**
	 * The content argument is not used; only the file is opened.
	 */
	private void onOpenURLWithType(Content content, File file){
		openURLWithType(file);
	}
	
	/**
	 * Latest decrypted temporary file and its deletion timer; each open overwrites both, and
	 * DeleteTimerTask copies them when created.
	 */
	private File decFile;
	private Timer timer;
	
	/**
	 * An "apk" extension is installed through ApplicationManager. A known MIME type leads to
	 * decrypting into "temp" plus the file name in private storage, e.g. "temp7_report.pdf",
	 * exposing it through DocumentProvider and starting ACTION_VIEW. Unknown extensions show a
	 * toast naming the extension.
	 */
	private void openURLWithType(File file) throws ActivityNotFoundException{
		String filepath=file.getAbsolutePath();
		String extension = Utilities.getExtension(filepath);	
		MimeTypeMap map=MimeTypeMap.getSingleton();
		// MimeTypeMap keys are lower case, so "PDF" becomes "pdf" before the lookup.
		String mimetype=map.getMimeTypeFromExtension(extension.toLowerCase());
		FileInputStream inds = null;
		FileOutputStream out = null;
		// This comparison uses the extension as found, so "APK" takes the MIME path instead.
		if(extension.compareTo("apk")==0){
			ApplicationManager appmanager=new ApplicationManager(context);
			appmanager.InstallApplication(filepath);
		} else if (mimetype!=null){	
			try {								
				String decName="temp"+file.getName();
				inds = new FileInputStream(file);								
				// MODE_PRIVATE overwrites any earlier temporary file of the same name.
				out =context.openFileOutput(decName, Context.MODE_PRIVATE);   
				SymEncrypt.decrypt(out,inds);			
				decFile=context.getFileStreamPath(decName);			
				Log.i("TAG"," decFile path="+decFile.getAbsolutePath());
				Uri uri = DocumentProvider.getUri(decFile);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setDataAndType(uri, mimetype);			
				// FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the file through the
				// provider URI.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
				// delete the decrypted copy after 5 minutes, retrying every 30 minutes
				timer=new Timer();
				DeleteTimerTask deletetask=new DeleteTimerTask();
				timer.schedule(deletetask, 5*60*1000,30*60*1000 );
			} catch (Exception e) {								
				// Any failure while decrypting, building the URI or starting the viewer, including
				// no matching activity, ends here with an error dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				builder
				.setMessage(
						context.getString(R.string.Detail_OPEN_DOCUMENT_ERROR))
				.setCancelable(false)
				.setPositiveButton(
						context.getString(R.string.Detail_GET_DOCUMENT_ERROR_OK_BTN),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder
						.create();
				alert.show();	
			} finally {
				if (out != null) {
		            try {
		                out.close();
		            }
		            catch (IOException e) {
		                e.printStackTrace();
		            }
		        }
	
				if (inds != null) {
					try {
						inds.close();						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Toast.makeText(context, context.getString(R.string.Detail_Open_URL_With_Type_Error)+ extension, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Runs on the timer's thread. When the delete fails it stays scheduled and tries again at each
	 * period.
	 */
	private class DeleteTimerTask extends TimerTask{
		// a later opening takes the fields over: this task keeps those of its own
		private final File file = decFile;
		private final Timer ownTimer = timer;

		@Override
		public void run() {
			boolean deleted=file.delete();
			if(deleted)
			{
				// Cancelling its own timer stops further runs once the file is gone.
				ownTimer.cancel();					
				this.cancel();
				timer=null;
			}
		}
		
	}			
	
	/**
	 * Writes the encrypted body into the name plus ".part", renames it over the stored name, then
	 * records its metadata for stored documents. Returns the stored file name, or null after any
	 * Throwable.
	 */
	private String download(Activity context, String urlStr, final Content content, Handler handler) {	
		InputStream is = null;
		FileOutputStream fos = null;
		String filenameWithoutPath="";

		try {
			URL url = new URL(urlStr);
			URLConnection conection = url.openConnection();
			final String userName = LDSettings.GetUserName(context);
			final String password = LDSettings.GetPassword(context);

			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userName, password
							.toCharArray());
				}
			});

			
			conection.setUseCaches(false);
			// Thirty-second read timeout for the body transfer.
			conection.setReadTimeout(30000);

			conection.connect();			
		
			filenameWithoutPath = generateDocumentFilePath(content);
			// written beside the stored copy, which a failed update leaves as it was
			fos = context.openFileOutput(filenameWithoutPath + PARTIAL,					
					Context.MODE_WORLD_READABLE);
			is = conection.getInputStream();
			// The content length may be -1 when the server sends none; SymEncrypt receives it for
			// progress along with the handler and notification.
			SymEncrypt.encrypt(fos, is, handler, notification, conection.getContentLength());
			// Closed before the rename so the whole body is on disk; the second close in finally
			// has no further effect.
			fos.close();
			// A failed rename becomes an IOException, so the method returns null and the stored
			// copy is kept.
			if (!context.getFileStreamPath(filenameWithoutPath + PARTIAL).renameTo(context.getFileStreamPath(filenameWithoutPath))) {
				throw new IOException("cannot store " + filenameWithoutPath);
			}
			// Metadata is recorded only for documents that must be stored; streamed documents
			// leave no preference entry.
			if (content.DocumentNeedStore()) {							
				long lastModify = ((HttpURLConnection) conection).getLastModified();
				// getLastModified gives 0 when the header is missing, so the download time is
				// stored instead and sent later as If-Modified-Since.
				if (lastModify == 0){
					lastModify = System.currentTimeMillis();
				}
				
				int lastContentlength = ((HttpURLConnection) conection).getContentLength();
				String etag = ((HttpURLConnection) conection).getHeaderField("ETag");					
				updateDocFinished(content.ID, filenameWithoutPath, lastModify, lastContentlength, etag);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Log.d(DocsManager.class.getName(), e.toString());
		    
			filenameWithoutPath = null;
		} finally {
			if (fos != null) {
				try {
					// We have to explicitly close FileOutputStream and
					// FileInputStream
					// when we are finished in order to free up the allocated
					// resources.
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return filenameWithoutPath;
	}
	
	/**
	 * Accepting re-downloads through the interactive path; declining opens the copy under the old
	 * stored name.
	 */
	private void onNeedUpdated(final Content content,final String currentStoredPath){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.Ask_update_doc))
		       .setCancelable(false)
		       .setPositiveButton(context.getString(R.string.Ask_update_doc_ok_btn), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   onDownloadFileAndOpen(content, null);
		           }
		       })
		       .setNegativeButton(R.string.Ask_update_doc_cancel_btn, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {		        	 		        	   
		                dialog.dismiss();
		                File file = context.getFileStreamPath(currentStoredPath);
		                openURLWithType(file);
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();				
	}
		
	/**
	 * remove() in autoDownloadHandler drops the element last returned by next(), so each message
	 * must follow exactly one startAutoDownload step.
	 */
	private Iterator<Content> contents;
	
	/**
	 * download() runs off the UI thread in doInBackground; the result is [name, stored file name]
	 * or null on failure.
	 */
	private class DownloadTask extends AsyncTask<String, Void, ArrayList<String>> {

		ProgressDialog dlg;
		Content content;
		Handler handler;

		public DownloadTask(ProgressDialog dlg, Content content, Handler handler) {
			this.dlg = dlg;
			this.content = content;
			this.handler = handler;
		}

		@Override
		protected void onPostExecute(ArrayList<String> location) {

			if (dlg != null) {
				dlg.dismiss();
			}

			// doInBackground returns either null or a two-element list, so index 1 is present
			// whenever the list is non-empty.
			if (location != null && !location.isEmpty() && location.get(1) != null) {
				// An empty stored name is reported as an installed application.
				if (location.get(1).compareTo("") == 0) {
					Toast
							.makeText(
									context,
									context
										.getString(R.string.Detail_Application_Installed),
									Toast.LENGTH_LONG)
						.show();
				} else {
					File file = context.getFileStreamPath(location.get(1));
					if(!file.exists()){
						Log.d(DocsManager.class.getName(),  "no file found");
						return;
					}
					// With a handler the file is only kept, not opened.
					if (handler == null)
						onOpenURLWithType(content,file);
				}
			} else {				
				Toast.makeText(context,context.getString(R.string.Detail_GET_DOCUMENT_ERROR), Toast.LENGTH_LONG)
						.show();
				// On failure the automatic chain is told to move on.
				if (handler != null)
					handler.sendEmptyMessage(0);
			}
		}

		@Override
		protected ArrayList<String> doInBackground(String... path) {
			ArrayList<String> returnPath = new ArrayList<String>();
			// path[0] is the content name; only index 1 is used by onPostExecute.
			returnPath.add(path[0]);
			String localStorePath = download(context, path[1], content, handler);

			if (localStorePath == null) {
				returnPath = null;
			} else {
				returnPath.add(localStorePath);
			}
			return returnPath;
		}
	}
	
	/**
	 * Takes the next item and processes it without UI; when the iterator is exhausted the chain
	 * stops.
	 */
	private void startAutoDownload(){
		if(contents.hasNext()){
			Content content = contents.next();						
			// Progress text is reset for each item.
			notification.prepareProgressInfo(context.getString(R.string.Downloading_files));
			viewOffLineDoc(content, autoDownloadHandler );
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this DocsManager,
	 * so chain steps after the first run there.
	 */
	public Handler autoDownloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The finished item is removed before the next one is taken.
			contents.remove();
			startAutoDownload();
		}
	};
	
}
