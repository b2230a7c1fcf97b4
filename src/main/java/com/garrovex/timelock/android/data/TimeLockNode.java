/*
 * Holds one folder's children in memory and flattens them into rows for a grid list. Callers fill
 * getFolders() directly and add items through addContent, which keeps contents sorted by date,
 * newest first. getListViewData then walks both lists to build header and row objects. updatedDate
 * is a change stamp that only touch moves forward.
 */
package com.garrovex.timelock.android.data;

import com.garrovex.timelock.android.TimeLockApplication.ContentViewData;
import com.garrovex.timelock.android.TimeLockApplication.Data;
import com.garrovex.timelock.android.TimeLockApplication.FolderItemViewData2;
import com.garrovex.timelock.android.TimeLockApplication.FoldersViewData;
import com.garrovex.timelock.android.TimeLockApplication.HeaderViewData;
import com.garrovex.timelock.android.TimeLockApplication.ViewData;
import com.garrovex.timelock.android.TimeLockApplication.ViewData.ViewDataType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A folder of the loaded tree: its sub-folders, and its items newest first.
 */
public class TimeLockNode extends TimeLockFolder {

	/**
	 * The number of cells per row, used for folder rows and item rows alike.
	 */
	private static final int ROW = 4;

	public long updatedDate;
	private final ArrayList<TimeLockFolder> folders = new ArrayList<TimeLockFolder>();
	private final ArrayList<Data> contents = new ArrayList<Data>();

	public TimeLockNode(int id, String name, int parent) {
		super(id, name, parent);
	}

	public ArrayList<TimeLockFolder> getFolders() {
		return folders;
	}

	public ArrayList<Data> getContents() {
		return contents;
	}

	public void touch() {
		// The stamp always grows, even if the clock stands still or goes back: with updatedDate
		// 1000 and a clock reading 1000 the result is 1001.
		updatedDate = Math.max(updatedDate + 1, System.currentTimeMillis());
	}

	/** Adds the item before the first one that is not newer. */
	public void addContent(Data data) {
		int i = 0;
		// Example: with dates [30, 20, 10], a new item dated 20 stops at index 1, so it goes ahead
		// of older items with an equal date.
		while (i < contents.size() && contents.get(i).getDataDate() > data.getDataDate()) {
			i++;
		}
		contents.add(i, data);
	}

	/** A folder header and rows of folders, then per day a date header and rows of items. */
	public ArrayList<ViewData> getListViewData() {
		ArrayList<ViewData> list = new ArrayList<ViewData>();
		FoldersViewData folderRow = null;
		for (TimeLockFolder folder : folders) {
			if (folderRow == null || folderRow.getCount() == ROW) {
				// The folder header is added once, before the first folder row, and never when
				// there are no folders.
				if (folderRow == null) {
					list.add(new HeaderViewData(ViewDataType.GroupFolderHeader, null));
				}
				// Example: 6 folders produce a header, a row of 4 and a row of 2.
				folderRow = new FoldersViewData();
				list.add(folderRow);
			}
			folderRow.getFolderItems().add(new FolderItemViewData2(folder.getId(), folder.getName()));
		}
		DateFormat format = DateFormat.getDateInstance();
		String day = null;
		ContentViewData row = null;
		for (Data data : contents) {
			// Days are told apart by the default locale's date string; since contents is sorted by
			// date, items of one day are next to each other and get a single header.
			String time = format.format(new Date(data.getDataDate()));
			if (!time.equals(day)) {
				day = time;
				list.add(new HeaderViewData(ViewDataType.GroupHeader, time));
				// Clearing row makes each day start a new row, even if the previous row is not
				// full.
				row = null;
			}
			if (row == null || row.getCount() == ROW) {
				row = new ContentViewData(ViewDataType.GroupContent);
				list.add(row);
			}
			row.getItems().add(data);
		}
		return list;
	}
}
