/*
 * Application object holding state shared by every screen: the cached passcode in a static field,
 * the boolean settings with their defaults, and an in-memory tree of folder nodes keyed by id,
 * built from the folder and content data sources. updateData builds the tree once; later calls
 * return at once until a setting change or cleanCache clears the loaded flag. The add, remove and
 * rename methods write the database first, then patch the tree and touch the changed parent. An
 * image downloader serves encrypted photos from memory, and nested view-data classes feed the list
 * screens.
 */
package com.garrovex.timelock.android;

import com.garrovex.timelock.android.data.TimeLockContentsDataSource;
import com.garrovex.timelock.android.data.TimeLockFolder;
import com.garrovex.timelock.android.data.TimeLockFoldersDataSource;
import com.garrovex.timelock.android.data.TimeLockNode;
import com.garrovex.timelock.android.data.TimeLockSettingDataSource;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import meobu.android.base.MeobuApplication;
import meobu.android.base.MeobuFileTools;
import meobu.android.base.MeobuListViewHandler;

/**
 * Holds the cached passcode, the settings and the loaded folder tree, one node per folder id.
 */
public class TimeLockApplication extends MeobuApplication {

	/**
	 * ROOT is 0; the special folders take the ids just below Integer.MAX_VALUE: SECURED is
	 * MAX_VALUE, NOTES one less, VOICES two less, ATTACHMENTS three less, INTRUDER five less.
	 * SafeActivity refuses to rename any id at or above INTRUDER.
	 */
	public static final int ROOT = 0;
	public static final int SECURED = Integer.MAX_VALUE;
	public static final int NOTES = 2147483646;
	public static final int VOICES = 2147483645;
	public static final int ATTACHMENTS = 2147483644;
	public static final int INTRUDER = 2147483642;

	/** An image loader Uri of an encrypted photo: the scheme, then the stored file's path. */
	public static final String ENCRYPTED_SCHEME = "localaeh256://";

	/**
	 * Static, so every activity sees the same passcode; null until set, and null again after
	 * cleanCache.
	 */
	private static String cachePasscode;
	/**
	 * Keyed by folder id and guarded by this object's lock in the synchronized methods.
	 */
	private final Hashtable<Integer, TimeLockNode> nodes = new Hashtable<Integer, TimeLockNode>();
	/**
	 * True once updateData has built the tree; cleared by a setting change or cleanCache.
	 */
	private boolean loaded;

	public static String cachePasscode() {
		return cachePasscode;
	}

	public static void setCachePasscodeFromRestore(String passcode) {
		cachePasscode = passcode;
	}

	public static String buildPasscode(int first, int second) {
		// First 12 and second 345 give "12:345".
		return first + ":" + second;
	}

	public static ContentViewData emptyContentViewData() {
		return new ContentViewData(ViewData.ViewDataType.GroupEmpty);
	}

	@Override
	public boolean supportMeobuImageLoader() {
		return true;
	}

	@Override
	protected BaseImageDownloader createMeobuImageDownloader() {
		return new BaseImageDownloader(this) {
			@Override
			protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
				// Other URIs go to the default downloader.
				if (!imageUri.startsWith(ENCRYPTED_SCHEME)) {
					return super.getStreamFromOtherSource(imageUri, extra);
				}
				// The whole file is passed through MeobuFileTools.decrypt with the cached passcode
				// into memory, then served as a byte stream. A decryption error surfaces as an
				// IOException, and the file stream is closed either way.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream in = new FileInputStream(imageUri.substring(ENCRYPTED_SCHEME.length()));
				try {
					MeobuFileTools.decrypt(in, out, cachePasscode, null, -1);
				} catch (Exception e) {
					throw new IOException(e);
				} finally {
					in.close();
				}
				return new ByteArrayInputStream(out.toByteArray());
			}
		};
	}

	@Override
	protected boolean getMeobuSettingsDefault(String key) {
		// storing on external storage, and asking the passcode before the secured folder, are off until set
		return !key.equals(TimeLockSettingDataSource.keys[3]) && !key.equals(TimeLockSettingDataSource.keys[8]);
	}

	@Override
	public synchronized void setMeobuSettingsBoolean(String key, boolean value) {
		super.setMeobuSettingsBoolean(key, value);
		// the root's folders follow the settings: the tree loads again
		loaded = false;
	}

	public boolean getSoundSafe() {
		return getMeobuSettingsBoolean(TimeLockSettingDataSource.keys[0]);
	}

	public boolean getSoundDeletion() {
		return getMeobuSettingsBoolean(TimeLockSettingDataSource.keys[2]);
	}

	public boolean getExternalStoreEnable() {
		return getMeobuSettingsBoolean(TimeLockSettingDataSource.keys[3]);
	}

	public boolean shouldDisplaySecuredFolder() {
		return getMeobuSettingsBoolean(TimeLockSettingDataSource.keys[4]);
	}

	public boolean shouldDisplayNotesFolder() {
		return getMeobuSettingsBoolean(TimeLockSettingDataSource.keys[5]);
	}

	public boolean shouldDisplayVoicesFolder() {
		return getMeobuSettingsBoolean(TimeLockSettingDataSource.keys[6]);
	}

	public boolean shouldDisplayIntruderFolder() {
		return getMeobuSettingsBoolean(TimeLockSettingDataSource.keys[7]);
	}

	public boolean getSecuredFolderPassword() {
		return getMeobuSettingsBoolean(TimeLockSettingDataSource.keys[8]);
	}

	/** Loads the tree when it is not loaded; true when it did. */
	public synchronized boolean updateData(TimeLockContentsDataSource cds, TimeLockFoldersDataSource fds, int folder) {
		// Returns false at once while the tree is loaded, so screens may call it freely.
		if (loaded) {
			return false;
		}
		nodes.clear();
		// The root has no name and parent -1.
		TimeLockNode root = new TimeLockNode(ROOT, null, -1);
		nodes.put(ROOT, root);
		int[] special = { SECURED, NOTES, VOICES, ATTACHMENTS, INTRUDER };
		// ATTACHMENTS always shows and the other four follow their settings. All five nodes enter
		// the map either way, so their contents load even when hidden.
		boolean[] shown = { shouldDisplaySecuredFolder(), shouldDisplayNotesFolder(), shouldDisplayVoicesFolder(), true,
				shouldDisplayIntruderFolder() };
		for (int i = 0; i < special.length; i++) {
			TimeLockNode node = new TimeLockNode(special[i], null, ROOT);
			nodes.put(special[i], node);
			if (shown[i]) {
				root.getFolders().add(node);
			}
		}
		// All nodes are put first and linked in a second pass, so a child row read before its
		// parent still attaches. A row whose parent id has no node stays in the map but under no
		// parent.
		ArrayList<TimeLockFolder> folders = fds.retrieveAll();
		for (TimeLockFolder row : folders) {
			nodes.put(row.getId(), new TimeLockNode(row.getId(), row.getName(), row.getParent()));
		}
		for (TimeLockFolder row : folders) {
			TimeLockNode parent = nodes.get(row.getParent());
			if (parent != null) {
				parent.getFolders().add(nodes.get(row.getId()));
			}
		}
		// Items whose folder id has no node are left out of the tree.
		for (Data data : cds.retrieveAll()) {
			TimeLockNode node = nodes.get(data.getDataFolder());
			if (node != null) {
				node.addContent(data);
			}
		}
		// Each node is touched once, after all contents are added.
		for (TimeLockNode node : nodes.values()) {
			node.touch();
		}
		loaded = true;
		return true;
	}

	public void loadDataIfAny(TimeLockContentsDataSource cds, TimeLockFoldersDataSource fds) {
		// Always loads from the root, and does nothing if the tree is already loaded.
		updateData(cds, fds, ROOT);
	}

	public synchronized TimeLockNode getNode(int id) {
		return nodes.get(id);
	}

	public TimeLockNode getFolder(int id) {
		return getNode(id);
	}

	/** The folder's items in the order its shelves show them. */
	public synchronized ArrayList<Data> getListData(int id) {
		TimeLockNode node = nodes.get(id);
		// Returns the node's own list, which removeData edits, or a fresh empty list for an
		// unknown id.
		return node == null ? new ArrayList<Data>() : node.getContents();
	}

	/**
	 * Both return the live map itself, without taking the lock.
	 */
	public Hashtable<Integer, TimeLockNode> getHashNodeForSafeActivityFolderName() {
		return nodes;
	}

	public Hashtable<Integer, TimeLockNode> getHashNodeForSafeActivitySavingBackOnly() {
		return nodes;
	}

	public synchronized void addData(String[] paths, int type, TimeLockContentsDataSource cds, TimeLockFoldersDataSource fds,
			long date, int folder) {
		// paths needs at least two entries. The row is inserted before the tree changes, so an
		// item for a folder not in the tree is only stored.
		Data data = cds.insert(type, paths[0], paths[1], date, folder);
		TimeLockNode node = nodes.get(folder);
		if (node != null) {
			node.addContent(data);
			node.touch();
		}
	}

	public synchronized void removeData(Data data, TimeLockContentsDataSource cds, int folder) {
		// The row and files go before the in-memory list, and the node is touched only when the
		// item was in it.
		cds.delete(data.getDataId());
		deleteFiles(data);
		TimeLockNode node = nodes.get(folder);
		if (node != null && node.getContents().remove(data)) {
			node.touch();
		}
	}

	/** Deletes a user folder with its items and sub-folders. */
	public synchronized void removeFolder(int id, TimeLockFoldersDataSource fds, TimeLockContentsDataSource cds) {
		// The node leaves the map before its children are handled, so each child finds no parent
		// in the map and only this top folder is detached from its parent. An unknown id does
		// nothing.
		TimeLockNode node = nodes.remove(id);
		if (node == null) {
			return;
		}
		for (Data data : node.getContents()) {
			cds.delete(data.getDataId());
			deleteFiles(data);
		}
		for (TimeLockFolder child : new ArrayList<TimeLockFolder>(node.getFolders())) {
			removeFolder(child.getId(), fds, cds);
		}
		fds.delete(id);
		TimeLockNode parent = nodes.get(node.getParent());
		if (parent != null) {
			parent.getFolders().remove(node);
			parent.touch();
		}
	}

	public synchronized void addFolder(String name, int parent, TimeLockFoldersDataSource fds) {
		// The database supplies the new id, which keys the node.
		TimeLockFolder folder = fds.insert(name, parent);
		TimeLockNode node = new TimeLockNode(folder.getId(), name, parent);
		nodes.put(folder.getId(), node);
		TimeLockNode parentNode = nodes.get(parent);
		if (parentNode != null) {
			parentNode.getFolders().add(node);
			parentNode.touch();
		}
	}

	public synchronized void renameFolder(int id, String name, TimeLockFoldersDataSource fds) {
		fds.rename(id, name);
		TimeLockNode node = nodes.get(id);
		if (node != null) {
			node.setName(name);
			// Only the parent is touched, not the renamed node itself.
			TimeLockNode parent = nodes.get(node.getParent());
			if (parent != null) {
				parent.touch();
			}
		}
	}

	/** Forgets the loaded tree, the decrypted temporary files and the cached passcode. */
	public synchronized void cleanCache() {
		// Decrypted copies are deleted from disk and their paths cleared before the map is
		// emptied.
		for (TimeLockNode node : nodes.values()) {
			for (Data data : node.getContents()) {
				if (data.getDataPathDecrypted() != null) {
					new File(data.getDataPathDecrypted()).delete();
					data.setDataPathDecrypted(null);
				}
			}
		}
		nodes.clear();
		loaded = false;
		cachePasscode = null;
	}

	/**
	 * Path and thumbnail must be non-null, since new File(null) throws NullPointerException; a
	 * failed delete is ignored.
	 */
	private static void deleteFiles(Data data) {
		new File(data.getDataPath()).delete();
		new File(data.getDataThumbnail()).delete();
		if (data.getDataPathDecrypted() != null) {
			new File(data.getDataPathDecrypted()).delete();
		}
	}

	public static class ViewData implements MeobuListViewHandler.MeobuViewTyped {
		public enum ViewDataType {
			GroupEmpty, GroupHeader, GroupContent, GroupFolderHeader, GroupFolders
		}

		private final ViewDataType type;

		protected ViewData(ViewDataType type) {
			this.type = type;
		}

		@Override
		public int getMeobuViewType() {
			// Ordinal of the type, GroupEmpty 0 through GroupFolders 4, so reordering the enum
			// changes the view type numbers.
			return type.ordinal();
		}

		/**
		 * Base values: HeaderViewData overrides getTime, while ContentViewData and FoldersViewData
		 * override getCount.
		 */
		public String getTime() {
			return null;
		}

		public int getCount() {
			return 0;
		}
	}

	public static class HeaderViewData extends ViewData {
		private final String time;

		public HeaderViewData(ViewDataType type, String time) {
			super(type);
			this.time = time;
		}

		@Override
		public String getTime() {
			return time;
		}
	}

	public static class ContentViewData extends ViewData {
		private final ArrayList<ItemViewData> items = new ArrayList<ItemViewData>();

		public ContentViewData(ViewDataType type) {
			super(type);
		}

		public ArrayList<ItemViewData> getItems() {
			return items;
		}

		@Override
		public int getCount() {
			return items.size();
		}
	}

	public static class FoldersViewData extends ViewData {
		private final ArrayList<FolderItemViewData> folderItems = new ArrayList<FolderItemViewData>();

		public FoldersViewData() {
			super(ViewDataType.GroupFolders);
		}

		public ArrayList<FolderItemViewData> getFolderItems() {
			return folderItems;
		}

		@Override
		public int getCount() {
			return folderItems.size();
		}
	}

	public static class ItemViewData {
		public enum ItemViewDataType {
			Photo, Video
		}

		private final int id;
		private final String thumbnail;

		public ItemViewData(int id, String thumbnail) {
			this.id = id;
			this.thumbnail = thumbnail;
		}

		public int getDataId() {
			return id;
		}

		public String getViewThumbnailPath() {
			return thumbnail;
		}
	}

	/** A stored item: the encrypted media, its plain thumbnail, and a decrypted copy while one is made. */
	public static class Data extends ItemViewData {
		private final int type;
		private final String path;
		private final long date;
		private final int folder;
		/**
		 * Null while no decrypted copy exists; cleanCache and deleteFiles delete the copy it
		 * names.
		 */
		private String pathDecrypted;

		public Data(int id, int type, String path, String thumbnail, long date, int folder) {
			super(id, thumbnail);
			this.type = type;
			this.path = path;
			this.date = date;
			this.folder = folder;
		}

		public int getDataType() {
			return type;
		}

		public String getDataPath() {
			return path;
		}

		public String getDataThumbnail() {
			// The same value as getViewThumbnailPath.
			return getViewThumbnailPath();
		}

		public long getDataDate() {
			return date;
		}

		public int getDataFolder() {
			return folder;
		}

		public String getDataPathDecrypted() {
			return pathDecrypted;
		}

		public void setDataPathDecrypted(String pathDecrypted) {
			this.pathDecrypted = pathDecrypted;
		}
	}

	public static class FolderItemViewData {
		private final int id;

		public FolderItemViewData(int id) {
			this.id = id;
		}

		public int getDataId() {
			return id;
		}

		/** 1 secured, 2 intruder, 3 notes, 4 voices, 5 attachments, 0 a user folder. */
		public int getFolderViewType() {
			switch (id) {
			case SECURED:
				return 1;
			case INTRUDER:
				return 2;
			case NOTES:
				return 3;
			case VOICES:
				return 4;
			case ATTACHMENTS:
				return 5;
			default:
				return 0;
			}
		}
	}

	public static class FolderItemViewData2 extends FolderItemViewData {
		private final String name;

		public FolderItemViewData2(int id, String name) {
			super(id);
			this.name = name;
		}

		public String getFolderName() {
			return name;
		}
	}
}
