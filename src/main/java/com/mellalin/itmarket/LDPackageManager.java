/*
 * Holds the catalog package the app shows and splits its contents into app, document and link
 * lists. In on-premise mode those lists are filtered by a category position; in SaaS mode they are
 * filtered by the current node of a folder tree. SetPackage calls SetApp to fix the mode, then
 * builds the lists and category rows, and SetCurrentContext moves between folders, rebuilding the
 * rows through GetSubFolderList and the lists through SetContent. The GetCurrent*Contents methods
 * filter those lists for the position a view selects, and GetUpdateContents compares stored app
 * versions with the package. All of this state lives in one shared instance.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LDPackageManager {
	private Package m_Package;
	private List<Content> AppContents;
	private List<Content> DocContents;
	private List<Content> LinkContents;
	private List<Content> UpdateContents;
	private ArrayList<HashMap<String, Object>> CategoryList;

	private Activity ItMobileMainapp;
	/**
	 * Created on the first getInstance call and kept afterwards, so every caller shares the lists,
	 * the mode and the folder position below.
	 */
	private static LDPackageManager instance = null;

	// SaaS folder state
	private FolderTree folderTree;
	/**
	 * The folder whose content IDs decide what SaaS mode shows; it stays null until SetPackage
	 * reads or builds a tree, and IsRootNode, IsLeafNode, GetSubFolderList and SetCurrentContext
	 * dereference it.
	 */
	private FolderNode currentNode;
	/**
	 * Set only by SetApp; every getter branches on it, so SetApp or SetPackage must run before the
	 * lists are read.
	 */
	private boolean isSaasMode;

	private LDPackageManager() {
		m_Package = null;
		AppContents = new ArrayList<Content>();
		DocContents = new ArrayList<Content>();
		LinkContents = new ArrayList<Content>();
		UpdateContents = new ArrayList<Content>();
		CategoryList = new ArrayList<HashMap<String, Object>>();
	}

	/**
	 * Returns the single shared instance.
	 */
	public static LDPackageManager getInstance() {
		if (instance == null) {
			instance = new LDPackageManager();
		}
		return instance;
	}

	/**
	 * check if catagory is exist
	 * 
	 * @param currentCheckPosition
	 * @param currentCheckName
	 * @return if exist,return true
	 */
	public boolean isCatagoryExist(int currentCheckPosition,
			String currentCheckName) {
		boolean bCatagoryIsExist = false;
		// Position -1 always counts as existing; any other position must lie inside Categories and
		// match its name ignoring case, e.g. position 2 with "tools" matches a category named
		// "Tools". m_Package must be set.
		if (currentCheckPosition == ViewAll_Index) {
			bCatagoryIsExist = true;
		} else {
			if ((currentCheckPosition < m_Package.Categories.size())
					&& (currentCheckName
							.equalsIgnoreCase(m_Package.Categories
									.get(currentCheckPosition).Name))) {
				bCatagoryIsExist = true;
			}
		}

		return bCatagoryIsExist;
	}

	private final String categories_all = "All";
	/**
	 * Stands for the "All" view in on-premise mode and for the step back to the parent folder in
	 * SetCurrentContext.
	 */
	private final int ViewAll_Index = -1;

	public String GetCurrentCheckName(int currentCheckPosition) {
		String currentCheck = "";
		// In SaaS mode the position is not used as an index: -1 gives the root label, and any
		// other value gives the current node's name, or "" when no node is set.
		if (isSaasMode) {
			if (currentCheckPosition == ViewAll_Index) {
				currentCheck = ItMobileMainapp.getResources().getString(
						R.string.FolderTreeRoot);
			} else {
				currentCheck = currentNode == null ? ""
						: currentNode.getName();
			}
		} else {
			if (currentCheckPosition == ViewAll_Index) {
				currentCheck = categories_all;
			} else {
				currentCheck = m_Package.Categories
						.get(currentCheckPosition).Name;
			}
		}
		return currentCheck;
	}

	/**
	 * Only documents in the current DocContents are flagged; in SaaS mode these are just the
	 * current folder's documents, and the flag stays on those Content objects when the lists are
	 * rebuilt.
	 */
	public void checkAndSetOnlineOnlyDocs() {
		if (DocContents != null) {
			Iterator<Content> contentItor = DocContents.iterator();
			while (contentItor.hasNext()) {
				Content oneContent = contentItor.next();

				oneContent.setOnlineOnly(true);
			}
		}
	}

	/**
	 * Drops the package and empties all lists but leaves folderTree, currentNode and the mode as
	 * they were.
	 */
	public void ClearPackage() {
		m_Package = null;

		AppContents.clear();
		DocContents.clear();
		LinkContents.clear();
		UpdateContents.clear();
		CategoryList.clear();
	}

	public void SetPackage(Activity app, Package pack) {
		SetApp(app);
		m_Package = pack;

		// UpdateContents is not cleared here; GetUpdateContents clears it on each call.
		AppContents.clear();
		DocContents.clear();
		LinkContents.clear();
		CategoryList.clear();
		if (m_Package != null) {
			if (isSaasMode) {
				// In SaaS mode without a folder tree in the package, the lists stay empty and
				// folderTree and currentNode keep their earlier values.
				if (m_Package.folderTree != null) {
					// SaaS mode
					folderTree = FolderTree.read(m_Package.folderTree);
					// When reading gives no tree, a single root named Home is made, and
					// SetContent(true) files every package content under it so the contents still
					// show.
					if (folderTree != null) {
						currentNode = folderTree.getRoot();

						// init category list and content.
						CategoryList = GetSubFolderList();
						SetContent();
					} else {
						// if folder tree is null, there is some contents
						// without
						// related to the tree.
						folderTree = new FolderTree(
								new FolderNode("Home", null));
						currentNode = folderTree.getRoot();

						// init category list.
						CategoryList = GetSubFolderList();
						// add all in root folder.
						SetContent(true);
					}
				}
			} else {// on premise mode
					// generate content lists based on type
				if (m_Package.Contents != null) {
					// Resource types outside the three groups are left out of every list.
					Iterator<Content> itr = m_Package.Contents.iterator();
					while (itr.hasNext()) {
						Content element = itr.next();
						if ((ResourceType.AppStore == element.ResourceType)
								|| (ResourceType.Enterprise == element.ResourceType)) {
							AppContents.add(element);
						} else if ((ResourceType.Document == element.ResourceType)
								|| (ResourceType.Media == element.ResourceType)
								|| (ResourceType.UNCShareDoc == element.ResourceType)) {
							DocContents.add(element);
						} else if ((ResourceType.URLExternal == element.ResourceType)
								|| (ResourceType.URLInternal == element.ResourceType)) {
							LinkContents.add(element);
						}
					}
				}
				if (m_Package.Categories != null) {
					// Create category list
					for (int i = 0; i < m_Package.Categories.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(Category.CATE_NAME, m_Package.Categories.get(i).Name);

						map.put(Category.CATE_ICON, m_Package.Categories.get(i).Icon);
						map.put(Category.CATE_SELECTED_ICON,
								m_Package.Categories.get(i).SelectedIcon);
						CategoryList.add(map);
					}
				}
			}
		}

	}

	/**
	 * Always returns a new list. In on-premise mode, -1 keeps every app; any other position keeps
	 * apps whose ID is in CategoryContents at that position. In SaaS mode the position is ignored,
	 * and an app is kept when its ID, as a string, is among the current node's content IDs.
	 */
	public List<Content> GetCurrentAppContents(int currentCheckPosition) {
		List<Content> list = new ArrayList<Content>();
		Iterator<Content> itr = AppContents.iterator();
		while (itr.hasNext()) {
			Content element = itr.next();
			boolean fAdd = false;
			if (false == isSaasMode) {
				if (currentCheckPosition == ViewAll_Index) {
					fAdd = true;
				} else {
					fAdd = m_Package.CategoryContents != null
							&& m_Package.CategoryContents
							.get(currentCheckPosition).ContentIDs
							.contains(element.ID);
				}
			} else {
				fAdd = (currentNode.getContentId().contains(
						String.valueOf(element.ID)));
			}

			if (fAdd) {
				list.add(element);
			}
		}
		return list;
	}

	/**
	 * Same selection rule as GetCurrentAppContents, applied to the document list.
	 */
	public List<Content> GetCurrentDocContents(int currentCheckPosition) {
		List<Content> list = new ArrayList<Content>();
		Iterator<Content> itr = DocContents.iterator();
		while (itr.hasNext()) {
			Content element = itr.next();
			boolean fAdd = false;
			if (false == isSaasMode) {
				if (currentCheckPosition == ViewAll_Index) {
					fAdd = true;
				} else {
					fAdd = m_Package.CategoryContents != null
							&& m_Package.CategoryContents
							.get(currentCheckPosition).ContentIDs
							.contains(element.ID);
				}
			} else {
				fAdd = (currentNode.getContentId().contains(
						String.valueOf(element.ID)));
			}

			if (fAdd) {
				list.add(element);
			}
		}
		return list;
	}

	/**
	 * Same selection rule as GetCurrentAppContents, applied to the link list.
	 */
	public List<Content> GetCurrentLinkContents(int currentCheckPosition) {
		List<Content> list = new ArrayList<Content>();
		Iterator<Content> itr = LinkContents.iterator();
		while (itr.hasNext()) {
			Content element = itr.next();
			boolean fAdd = false;
			if (false == isSaasMode) {
				if (currentCheckPosition == ViewAll_Index) {
					fAdd = true;
				} else {
					fAdd = m_Package.CategoryContents != null
							&& m_Package.CategoryContents
							.get(currentCheckPosition).ContentIDs
							.contains(element.ID);
				}
			} else {
				fAdd = (currentNode.getContentId().contains(
						String.valueOf(element.ID)));
			}

			if (fAdd) {
				list.add(element);
			}
		}
		return list;
	}

	public List<Content> GetUpdateContents() {
		UpdateContents.clear();

		List<Content> list = new ArrayList<Content>();
		// SaaS mode scans the whole package for apps, not only the current folder; on-premise mode
		// uses AppContents, which already holds every app.
		if (isSaasMode && m_Package != null && m_Package.Contents != null) {
			// find all applications.
			Iterator<Content> itr = m_Package.Contents.iterator();
			while (itr.hasNext()) {
				Content element = itr.next();
				if ((ResourceType.AppStore == element.ResourceType) || (ResourceType.Enterprise == element.ResourceType)) {
					list.add(element);
				}
			}
		}

		Iterator<Content> itr;
		if (isSaasMode) {
			itr = list.iterator();
		} else {
			itr = AppContents.iterator();
		}

		while (itr.hasNext()) {
			Content element = itr.next();
			String oldAppVer = null;
			try {
				// A read failure is logged and leaves oldAppVer null, so the app is treated as
				// seen for the first time.
				oldAppVer = LDSettings.GetAppVersion(element.Name);
			} catch (LDFilePropertiesException e) {
				e.printStackTrace();
			}

			String newAppVersion;

			// Both branches take 13 characters: a 20-character version gives characters 6 through
			// 18, and a 15-character version gives characters 0 through 12. The result is parsed
			// as a long below.
			if (element.Version.length() >= 19) {
				newAppVersion = element.Version.substring(6, 19);
			} else {
				newAppVersion = element.Version.substring(0, 13);
			}

			// On first sight the version is only recorded, so the app is not reported as an update
			// on that call.
			if (oldAppVer == null) {
				try {
					LDSettings.SaveAppVersion(element.Name, newAppVersion);
				} catch (LDFilePropertiesException e) {
					e.printStackTrace();
				}
			} else {
				long oldData = Long.parseLong(oldAppVer);
				long newData = Long.parseLong(newAppVersion);
				// An app is reported only when its stored number is smaller; the stored value is
				// not changed here, so the app stays listed on later calls.
				if (oldData < newData) {
					UpdateContents.add(element);
				}
			}
		}
		return UpdateContents;
	}

	public ArrayList<HashMap<String, Object>> GetCategoryList() {
		return CategoryList;
	}

	public Package GetPackage() {
		return m_Package;
	}

	/**
	 * Builds one row per child of currentNode, in child order; the row index is the index
	 * SetCurrentContext takes, and CATE_FOLDER carries the node itself.
	 */
	public ArrayList<HashMap<String, Object>> GetSubFolderList() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < currentNode.getChildren().size(); i++) {
			FolderNode subNode = currentNode.getChildren().get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(Category.CATE_FOLDER, subNode);
			map.put(Category.CATE_NAME, subNode.getName());
			map.put(Category.CATE_ICON, "");
			map.put(Category.CATE_SELECTED_ICON, "");
			list.add(map);
		}

		return list;
	}

	public void SetContent() {
		SetContent(false);
	}

	/**
	 * With allInRoot every package content is kept, and when the current node is the root each ID
	 * is also added to it. Otherwise only contents whose ID is in the current node are kept.
	 */
	public void SetContent(boolean allInRoot) {
		synchronized (this) {

			AppContents.clear();
			DocContents.clear();
			LinkContents.clear();
			if (m_Package != null && m_Package.Contents != null) {
				// Create content lists
				Iterator<Content> itr = m_Package.Contents.iterator();
				while (itr.hasNext()) {
					Content element = itr.next();
					// skip generating of content if not related to the current
					// folder.
					if (allInRoot
							|| currentNode.getContentId().contains(
									String.valueOf(element.ID))) {
						if (allInRoot && currentNode.getParent() == null) {
							currentNode.addContentId(String
									.valueOf(element.ID));
						}
						if ((ResourceType.AppStore == element.ResourceType)
								|| (ResourceType.Enterprise == element.ResourceType)) {
							AppContents.add(element);
						} else if ((ResourceType.Document == element.ResourceType)
								|| (ResourceType.Media == element.ResourceType)
								|| (ResourceType.UNCShareDoc == element.ResourceType)) {
							DocContents.add(element);
						} else if ((ResourceType.URLExternal == element.ResourceType)
								|| (ResourceType.URLInternal == element.ResourceType)) {
							LinkContents.add(element);
						}
					}
				}

				// Icon filling may download over the network on the calling thread while the lock
				// on this object is held.
				if (isSaasMode) {
					SetContentIcon();
				}

				// no content left at this node, so drop its content ids.
				if (AppContents.size() == 0 && DocContents.size() == 0
						&& LinkContents.size() == 0) {
					currentNode.getContentId().clear();
				}
			}
		}
	}

	/**
	 * Takes an ArrayList of Content as params[0]. For each Document with a URL, it sends a GET
	 * request and relabels the item as Media when the returned Content-Type is one of the listed
	 * video types.
	 */
	private class DetermineDocTypeTask extends
			AsyncTask<Object, Void, Boolean> {
		private final String ContentMediaTypes = "video/mpg;video/mpeg;video/mpeg4;video/mp4;video/3gp;video/3gpp";

		@Override
		protected Boolean doInBackground(Object... params) {
			ArrayList<Content> docs = (ArrayList<Content>) params[0];

			for (Content doc : docs) {
				if (doc.ResourceType == ResourceType.Document
						&& doc.Url != null && doc.Url.length() > 0) {
					try {
						HttpClient httpclient = new DefaultHttpClient();
						HttpGet getRequest = new HttpGet(doc.Url);
						HttpResponse response = httpclient
								.execute(getRequest);

						if (response != null) {
							StatusLine statusLine = response
									.getStatusLine();
							int statusCode = statusLine
									.getStatusCode();
							if (statusCode == HttpStatus.SC_OK) {
								Header dataType = response
										.getFirstHeader("Content-Type");
								String contentType = dataType
										.getValue();

								// indexOf looks for the type as a substring of the list, e.g.
								// "video/mp4" is found and "application/pdf" is not.
								if (contentType != null
										&& contentType.length() > 0
										&& ContentMediaTypes
												.indexOf(contentType) >= 0) {
									doc.ResourceType = ResourceType.Media;
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			return true;
		}
	}

	public void SetApp(Activity app) {
		ItMobileMainapp = app;
		// The mode is read once here from the stored server; GetSaasMode reads it again each time,
		// so the two can differ after the server setting changes.
		isSaasMode = LDSettings.IsSaasMode(app);
	}

	public void SetCurrentContext(int index) {
		// -1 goes to the parent unless already at the root; other values pick a child by its row
		// index from GetSubFolderList. Rows and lists are rebuilt afterwards, even when -1 leaves
		// the root unchanged.
		if (index >= ViewAll_Index && index <= currentNode.getChildren().size()) {
			if (index == ViewAll_Index) { // back
				if (!IsRootNode()) // not root
					currentNode = currentNode.getParent();
			} else {
				currentNode = currentNode.getChildren().get(index);
			}

			CategoryList = GetSubFolderList();
			SetContent();
		}
	}

	public boolean GetSaasMode() {
		return LDSettings.IsSaasMode(ItMobileMainapp);
	}

	public boolean IsRootNode() {
		return (null == currentNode.getParent());
	}

	// check if current node is leaf
	public boolean IsLeafNode() {
		return (currentNode.getChildren().size() == 0);
	}

	public boolean IsLeafNode(FolderNode node) {
		return (node.getChildren().size() == 0);
	}

	public boolean HasNoContentAtNode() {
		return HasNoContentAtNode(currentNode);
	}

	/**
	 * Returns true when the node has no IDs, or when none of its IDs match a package content. In
	 * that second case the IDs are also cleared, e.g. a node holding {"7"} in a package without ID
	 * 7 returns true and ends up empty.
	 */
	public boolean HasNoContentAtNode(FolderNode node) {
		boolean ok = true;

		if (node.getContentId().size() == 0) {
			ok = true;
		} else {
			// look for any package content still referenced by this node.
			if (m_Package != null && m_Package.Contents != null) {
				Iterator<Content> itr = m_Package.Contents.iterator();

				while (itr.hasNext()) {
					Content element = itr.next();

					if (node.getContentId().contains(String.valueOf(element.ID))) {
						ok = false;
						break;
					}
				}

			} else {
				ok = true;
			}
			// if no content of this node, remove node content.
			if (ok) {
				node.getContentId().clear();
			}
		}

		return ok;
	}

	public FolderNode GetCurrentNode() {
		return currentNode;
	}

	public FolderTree GetFolderTree() {
		return folderTree;
	}

	/**
	 * Missing icons get a default by kind: the app drawable for apps, the document drawable for
	 * documents, and the link drawable for links.
	 */
	private void SetContentIcon() {
		// iterate over a copy of the app list.
		List<Content> list = new ArrayList<Content>();

		list.addAll(AppContents);
		Iterator<Content> itr = list.iterator();
		while (itr.hasNext()) {
			Content content = itr.next();
			SetContentIcon(content, R.drawable.defaultapp64);
		}

		itr = DocContents.iterator();
		while (itr.hasNext()) {
			Content content = itr.next();
			SetContentIcon(content, R.drawable.defaultdoc64);
		}

		itr = LinkContents.iterator();
		while (itr.hasNext()) {
			Content content = itr.next();
			SetContentIcon(content, R.drawable.defaultlink64);
		}
	}

	/**
	 * Only empty icons are filled. With an IconURL the icon is downloaded on this thread, and a
	 * failed download leaves it empty with no fallback; without one, the bundled drawable is
	 * stored as PNG Base64 text.
	 */
	private void SetContentIcon(Content content, int resourceId) {
		if (content.Icon == null || content.Icon.length() == 0) { // if has no
																	// icon
			if (content.IconURL != null && content.IconURL.length() > 0) {
				DownloadContentIcon(content);
			} else {
				Bitmap _icon = BitmapFactory.decodeResource(
						ItMobileMainapp.getResources(), resourceId);
				if (_icon != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					_icon.compress(Bitmap.CompressFormat.PNG, 100, baos);

					content.Icon = Base64.encodeToString(baos.toByteArray(),
							Base64.DEFAULT);
				}
			}
		}
	}

	/**
	 * Returns true whenever the request finishes without an exception, even for a non-200 status
	 * or an image that cannot be decoded; the icon is set only for a 200 response with a decodable
	 * bitmap.
	 */
	private boolean DownloadContentIcon(Content content) {
		boolean fExecuted = false;

		// Prepare HTTP request
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(content.IconURL);

			HttpResponse response = httpClient.execute(request);
			if (response != null) {
				int resultCode = -1;
				HttpEntity resultEntity;

				resultCode = response.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK == resultCode) {
					resultEntity = response.getEntity();

					if (resultEntity != null) {
						InputStream inputStream = null;
						try {
							inputStream = resultEntity.getContent();
							Bitmap _icon = BitmapFactory
									.decodeStream(inputStream);
							if (_icon != null) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								_icon.compress(Bitmap.CompressFormat.PNG, 100,
										baos);
								content.Icon = Base64
										.encodeToString(baos.toByteArray(),
												Base64.DEFAULT);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}

							// Releases the entity even if decoding failed, before the connection
							// manager is shut down.
							resultEntity.consumeContent();
						}
					}
				}

			}

			fExecuted = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// its connections, a response left unread among them
			httpClient.getConnectionManager().shutdown();
		}

		return fExecuted;
	}

	/**
	 * Runs DownloadContentIcon off the main thread, with the Content passed as params[0].
	 */
	private class DownloadContentIconTask extends
			AsyncTask<Object, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			Content content = (Content) params[0];
			boolean ok = DownloadContentIcon(content);

			return ok;
		}

		protected void onPostExecute(boolean result) {
			// nothing to do
		}
	}
}
