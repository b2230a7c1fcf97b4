/*
 * Shows one safe folder as a list of shelf rows, each holding up to four thumbnail or folder
 * cells, and drives importing, deleting and exporting of its items. The rows come from the
 * application's node for the folder named in the intent; refreshListData pads them and the list
 * handler binds them. Tapping a cell opens an item or a subfolder. A long press on an item starts
 * a multiple selection mode, and its shared id table feeds the delete and save back actions.
 * Imports from files, content URIs or gallery items run in progress tasks that store each medium,
 * record it and report failures, and the list is refreshed afterwards.
 */
package com.garrovex.timelock.android;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrovex.timelock.android.TimeLockApplication.ContentViewData;
import com.garrovex.timelock.android.TimeLockApplication.Data;
import com.garrovex.timelock.android.TimeLockApplication.FolderItemViewData;
import com.garrovex.timelock.android.TimeLockApplication.FolderItemViewData2;
import com.garrovex.timelock.android.TimeLockApplication.FoldersViewData;
import com.garrovex.timelock.android.TimeLockApplication.HeaderViewData;
import com.garrovex.timelock.android.TimeLockApplication.ItemViewData;
import com.garrovex.timelock.android.TimeLockApplication.ItemViewData.ItemViewDataType;
import com.garrovex.timelock.android.TimeLockApplication.ViewData;
import com.garrovex.timelock.android.TimeLockApplication.ViewData.ViewDataType;
import com.garrovex.timelock.android.data.TimeLockContentsDataSource;
import com.garrovex.timelock.android.data.TimeLockFoldersDataSource;
import com.garrovex.timelock.android.data.TimeLockMediaFileLayer;
import com.garrovex.timelock.android.data.TimeLockNode;
import com.garrovex.timelock.android.data.TimeLockSettingDataSource;

import common.view.FullWidthImageView;
import common.view.OneByOnePercentAsyncTask;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import meobu.android.base.MeobuFileTools;
import meobu.android.base.MeobuGalleryHandler;
import meobu.android.base.MeobuGalleryHandler.MeobuGalleryItem;
import meobu.android.base.MeobuListViewHandler;
import meobu.android.base.MeobuSQLiteDataSource;

/**
 * Basic functionality in Safe activity.
 *
 * @see SafeActivity
 *
 */
public class SafeActivity_Full extends TimeLockActivity
{
	/**
	 * Cell views of one shelf row, matched by index: entry i of each of these three arrays belongs
	 * to the same cell. A row therefore shows at most four items, and the three arrays must keep
	 * the same length.
	 */
	static final int[] imgid =
		{ R.id.img1, R.id.img2, R.id.img3, R.id.img4 };
	static final int[] txtid =
		{ R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4 };
	static final int[] imgcontainerid =
		{ R.id.img1container, R.id.img2container, R.id.img3container, R.id.img4container };

	/**
	 * Row layouts handed to the list handler. The view type seen by createMeobuView and
	 * updateMeobuView is compared with ViewDataType ordinals, and two entries reuse the header
	 * layout.
	 */
	static final int listChildrenLayoutIds[] =
		{ R.layout.activity_safe_empty, R.layout.activity_safe_header, R.layout.activity_safe_content,
			R.layout.activity_safe_header, R.layout.activity_safe_contentf };

	TimeLockContentsDataSource datasource;
	TimeLockFoldersDataSource datasourceFolder;

	/**
	 * Folder and placeholder icons. Each getter decodes its icon from resources on first use and
	 * then reuses it for every cell.
	 */
	Bitmap defaultFolder;
	Bitmap notesFolder;
	Bitmap securedFolder;
	Bitmap spyFolder;
	Bitmap voicesFolder;
	Bitmap defaultBackground;
	/**
	 * Rows currently shown by the list handler. refreshListData replaces the whole list rather
	 * than editing it in place.
	 */
	ArrayList<ViewData> useList;

	private AlertDialog loadingDelete;
	private AlertDialog loading;
	/**
	 * The node's updatedDate as of the last refresh; when the node reports a different value, the
	 * whole list is redrawn.
	 */
	private long useListVersion;
	private AlertDialog loadingSaveBack;
	/**
	 * True from onCreate until the first refresh or a state restore. While it is set, the refresh
	 * on resume always redraws the whole list.
	 */
	boolean fromCreate = false;

	/**
	 * Binds useList to the ListView. Content rows and folder rows share one binding path, in which
	 * each cell's tag carries the item id, or the folder id negated, for the click listeners.
	 */
	final MeobuListViewHandler<ViewData> listHandler =
		new MeobuListViewHandler<ViewData>(listChildrenLayoutIds) {
			@Override
			public ArrayList<ViewData> getMeobuListData() {
				return useList;
			}

			@Override
			public View createMeobuView(int position, int type, ViewGroup parent) {
				View view = super.createMeobuView(position, type, parent);
				if (type == ViewDataType.GroupContent.ordinal()
					|| type == ViewDataType.GroupFolders.ordinal()) {
					DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
					// Bottom shelf padding grows with the screen width in inches. For example, a
					// 1080 px wide screen at 480 dpi is 2.25 inches wide, which gives 9 px.
					float inch = displaymetrics.widthPixels * 1f / displaymetrics.densityDpi;
					int bottom = (int) (inch * 4);
					view.findViewById(R.id.shelfContainer).setPadding(0, 0, 0, bottom);
					// Listeners are attached once, when the row view is created. updateMeobuView
					// only changes tags, colours and images, so recycled rows keep their
					// listeners.
					for (int i = 0; i < imgid.length; i++) {
						View pv = view.findViewById(imgcontainerid[i]);
						pv.setOnClickListener(click);
						pv.setOnLongClickListener(longClick);
					}
				}
				// Folder header rows get their fixed title here, because updateMeobuView leaves
				// them untouched.
				if (type == ViewDataType.GroupFolderHeader.ordinal()) {
					((TextView)view.findViewById(R.id.title))
						.setText(R.string.safe_folder_title);
				}
				return view;
			}

			@Override
			public void updateMeobuView(
				int position, int type, View view) {
				final ViewData data = getMeobuItem(position);
				// The type is an ordinal, so the ViewDataType order must match the types the
				// handler reports.
				switch (ViewDataType.values()[type]) {
					case GroupHeader:
						TextView title = (TextView) view.findViewById(R.id.title);
						if (data != null && title != null) {
							title.setText(data.getTime());
						}
						break;
					case GroupEmpty:
					case GroupFolderHeader:
						break;
					default:
						if (data == null) {
							// clean image views
							for (int i = 0; i < imgcontainerid.length; i++) {
								view.findViewById(imgcontainerid[i]).setBackgroundColor(0xff545454);
							}
						}
						// One pass per filled cell, indexing the row's item list and the cell
						// arrays together.
						for (int i = 0; i < data.getCount(); i++) {
							Object dataItem = null;
							if (data instanceof ContentViewData) {
								dataItem =
									((ContentViewData) data).getItems().get(i);
							} else if (data instanceof FoldersViewData) {
								dataItem =
									((FoldersViewData) data).getFolderItems().get(i);
							}
							if (dataItem != null) {
								// folders are tagged with negative ids
								int id = 0;
								if (dataItem instanceof ItemViewData) {
									id = ((ItemViewData) dataItem).getDataId();
								} else if (dataItem instanceof FolderItemViewData) {
									id = -((FolderItemViewData) dataItem).getDataId();
								}
								View container = view.findViewById(imgcontainerid[i]);
								container.setVisibility(View.VISIBLE);
								container.setTag(id);
								// A selected cell is white. Otherwise folders are transparent and
								// items are gray, the same gray that clearMultiple restores.
								if (getSelectedList().containsKey(id)) {
									container.setBackgroundColor(0xffffffff);
								} else {
									if (id < 0) {
										container.setBackgroundColor(Color.TRANSPARENT);
									} else {
										container.setBackgroundColor(0xff545454);
									}
								}
								FullWidthImageView imgview =
									(FullWidthImageView) view.findViewById(imgid[i]);
								if (dataItem instanceof ItemViewData) {
									// The launcher icon is set first so that a recycled cell does
									// not keep the previous thumbnail while displayMeobuImage
									// loads the one at the thumbnail path.
									imgview.setImageBitmap(getDefaultBackground());
									displayMeobuImage(((ItemViewData) dataItem)
											.getViewThumbnailPath(),
										imgview);
								} else if (dataItem instanceof FolderItemViewData) {
									// Folder view types 1 to 4 select the secured, intruder, notes
									// and voices icons. Any other value gets the plain folder
									// icon.
									switch (((FolderItemViewData) dataItem).getFolderViewType()) {
										case 1:
											imgview.setImageBitmap(getSecuredFolder());
											break;
										case 2:
											imgview.setImageBitmap(getSpyFolder());
											break;
										case 3:
											imgview.setImageBitmap(getNotesFolder());
											break;
										case 4:
											imgview.setImageBitmap(getVoicesFolder());
											break;
										default:
											imgview.setImageBitmap(getDefaultFolder());
											break;
									}
								}
								View txt = view.findViewById(txtid[i]);

								// Labels are set only for FolderItemViewData2 cells. The four
								// special folder types hide the label, and other folders show
								// their name.
								if (txt != null
									&& txt instanceof TextView
									&& dataItem instanceof FolderItemViewData2) {
									switch (((FolderItemViewData) dataItem).getFolderViewType()) {
										case 1:
										case 2:
										case 3:
										case 4:
											txt.setVisibility(View.INVISIBLE);
											break;
										default:
											txt.setVisibility(View.VISIBLE);
											((TextView) txt).setText(((FolderItemViewData2) dataItem).getFolderName());
											break;
									}
								}
							}
						}
						// Hides the unused cells of a partly filled row; for example, a row of 3
						// items hides cell index 3. INVISIBLE keeps their space, so the filled
						// cells keep their width.
						for (int i = data.getCount(); i < imgid.length; i++) {
							view.findViewById(imgcontainerid[i]).setVisibility(View.INVISIBLE);
						}
						break;
				}
			}
		};
	/**
	 * Multiple selection state. selectedList maps a cell tag (an item id, or a negated folder id)
	 * to the cell view, so the view's background can be reset when the mode ends.
	 */
	private boolean isMultiple = false;
	private Hashtable<Integer, View> selectedList = null;

	private final OnLongClickListener longClick = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// When selection mode is already on, the long press is not consumed.
			if (isMultiple) {
				return false;
			} else {
				int id = getViewTag(v);
				// A long press on a folder goes to editFolder with the positive folder id, and its
				// return value decides whether the press is consumed.
				if (id < 0) {
					return editFolder(-id);
				} else {
					// A long press on an item selects that item and turns on multiple selection
					// mode.
					getSelectedList().put(id, v);
					onChangeMultipleMode(true);
					v.setBackgroundColor(0xffffffff);
				}
			}
			return true;
		}
	};
	private final OnClickListener click = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Only visible cells react, so the hidden spare cells of a row do nothing.
			if (view != null && view.getVisibility() == View.VISIBLE) {
				int id = getViewTag(view);
				if (isMultiple) {
					// In selection mode, folders go to onSelectFolderInMultipleMode. Items toggle
					// in the table, and removing the last one leaves selection mode.
					if (id < 0) {
						onSelectFolderInMultipleMode(-id);
					} else {
						if (!getSelectedList().containsKey(id)) {
							getSelectedList().put(id, view);
							view.setBackgroundColor(0xffffffff);
						} else {
							getSelectedList().remove(id);
							view.setBackgroundColor(0xff545454);
							if (getSelectedList().isEmpty()) {
								onChangeMultipleMode(false);
							}
						}
					}
				} else {
					// Outside selection mode, the tag goes to onClick(int), which opens the item
					// or the folder.
					SafeActivity_Full.this.onClick(id);
				}
			}
		}
	};
	private final OnClickListener folderClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onFolderClick();
		}
	};

	private final OnClickListener addClick = new OnClickListener() {

		public void onClick(View arg0) {
			onAddClick();
		}
	};

	private final OnClickListener deleteClick = new OnClickListener() {

		public void onClick(View arg0) {
			onDeleteClick();
		}
	};
	private final OnClickListener saveClick = new OnClickListener() {

		public void onClick(View arg0) {
			onSaveClick();
		}
	};

	private final OnClickListener settingClick =
		new OnClickListener() {
			@Override public void onClick(View view) {
				onSettingClick();
			}
		};


	/**
	 * Opens settings and passes the cached passcode along in the intent.
	 */
	private void goSetting() {
		Intent intent = new Intent(this, SettingActivity.class);
		intent.putExtra("intent_cache_passcode", getCachePasscode());
		startActivity(intent);
		overridePendingTransition(R.anim.hold_fade_in, R.anim.slide_out_to_right);
	}

	/**
	 * Returns the application's cached passcode when it is non-empty, otherwise the one carried in
	 * this activity's intent, otherwise an empty string. It never returns null.
	 */
	@Override
	public String getCachePasscode() {
		String cachePasscode;
		if (TimeLockApplication.cachePasscode() != null && TimeLockApplication.cachePasscode().length() > 0) {
			cachePasscode = TimeLockApplication.cachePasscode();
		} else {
			cachePasscode = getIntent().getStringExtra("intent_cache_passcode");
			if (cachePasscode == null || cachePasscode.length() <= 0) {
				cachePasscode = "";
			}
		}
		return cachePasscode;
	}

	/**
	 * Notes and voices folders open their own activities, and every other folder opens another
	 * SafeActivity. The folder id travels in the "folder" extra, which getFolder reads.
	 */
	private void goFolder(int folder) {
		Intent intent;
		if (folder == TimeLockApplication.NOTES){
			intent = new Intent(this, NotesActivity.class);
		}
		else if (folder == TimeLockApplication.VOICES){
			intent = new Intent(this, VoicesActivity.class);
		}
		else {
			intent = new Intent(this, SafeActivity.class);
		}
		intent.putExtra("folder", folder);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	/**
	 * Leaving the root folder closes the safe: the application cache is cleared, and sound 6 plays
	 * when the safe sound setting is on. Subfolders just finish and slide back.
	 */
	private void goBack() {
		if (getFolder() == TimeLockApplication.ROOT) {
			((TimeLockApplication) getApplication()).cleanCache();
			finish();
			overridePendingTransition(R.anim.slide_in_from_top, R.anim.hold_fade_out);
			// play soundsafe when exiting the safe
			if (((TimeLockApplication) getApplication()).getSoundSafe()) {
				playMeobuSoundPool(6);
			}
		} else {
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
	}

	/**
	 * index is the item's position in the application's list data for this folder, as found by
	 * onClick(int).
	 */
	private void goView(int index) {
		Intent intent = new Intent(this, ViewActivity.class);
		intent.putExtra(ViewActivity.PARAM_INDEX_KEY, index);
		intent.putExtra("folder", getFolder());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold_fade_out);
	}

	/**
	 * The folder shown by this activity; an intent without the extra shows the root.
	 */
	protected int getFolder() {
		return getIntent().getIntExtra("folder", TimeLockApplication.ROOT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Marks a fresh creation for doRefreshOnResume; onRestoreInstanceState clears it again
		// when the activity is rebuilt from saved state.
		fromCreate = true;
		super.onCreate(savedInstanceState);
		// The root uses its own layout. The intruder folder gets a fixed title and no add button,
		// the secured folder gets a fixed title, and any other folder gets its name from the
		// application's folder table.
		if (getFolder() == TimeLockApplication.ROOT) {
			setContentView(R.layout.activity_safe);
		} else if (getFolder() == TimeLockApplication.INTRUDER) {
			setContentView(R.layout.activity_safe_folder);
			((TextView)findViewById(R.id.title)).setText(R.string.safe_folder_spy_title);
			findViewById(R.id.add).setVisibility(View.GONE);
		} else if (getFolder() == TimeLockApplication.SECURED) {
			setContentView(R.layout.activity_safe_folder);
			((TextView)findViewById(R.id.title)).setText(R.string.safe_folder_secured_title);
		} else {
			setContentView(R.layout.activity_safe_folder);
			String name =
				getString(R.string.safe_folder_title);
			// Any failure of the lookup, such as a missing entry for this folder, keeps the
			// generic folder title.
			try {
				name =
					((TimeLockApplication) getApplication())
						.getHashNodeForSafeActivityFolderName()
						.get(getFolder())
						.getName();
			} catch (Exception e) {

			}
			((TextView)findViewById(R.id.title)).setText(name);
		}
		// These calls look up views by id, so they must run after setContentView.
		setupList();
		setupButton();

		setupSetting();

	}

	@Override protected void onRestoreInstanceState(Bundle state) {
		// Restoring from saved state is not treated as a fresh creation, so the first refresh may
		// only rebind a header row when the data did not change.
		if (fromCreate == true) {
			fromCreate = false;
		}
		super.onRestoreInstanceState(state);
		// The saved passcode is put back only when the application has none, so a passcode already
		// in memory takes precedence.
		if (state.containsKey("cachePasscode")) {
			String cachepasscode = state.getString("cachePasscode");
			if (cachepasscode != null
				&& (TimeLockApplication.cachePasscode() == null
				|| TimeLockApplication.cachePasscode().length() <= 0)) {
				TimeLockApplication.setCachePasscodeFromRestore(cachepasscode);
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// Every resume starts outside selection mode, with the add, save and delete buttons reset.
		onChangeMultipleMode(false);

		doResume();
	}

	/**
	 * Override this method to change the way to resume.
	 */
	protected void doResume() {
		doRefreshOnResume();
	}

	/**
	 * Basic function to refresh data on resume.
	 */
	protected void doRefreshOnResume() {
		// Reloads the folder's data off the main thread, then redraws the list on the main thread.
		AsyncTask<Void, Void, Boolean> task =
			new AsyncTask<Void, Void, Boolean>() {

				@Override protected Boolean doInBackground(Void... params) {
					boolean result =
						((TimeLockApplication) getApplication()).updateData(
							getDataSource(), getDataSourceFolder(),
							getFolder());
					// The thumbnail size is 22.5% of the screen width; a 1080 px wide screen gives
					// 243 px. It is a static field, so later thumbnails use the latest value.
					TimeLockMediaFileLayer.THUMBNAIL_SIZE = (int) (225f * getResources().getDisplayMetrics().widthPixels / 1000f);
					return result;
				}

				@Override protected void onPostExecute(Boolean result) {
					// A false result after a non-fresh start tries a light refresh. A true result,
					// or the first refresh after onCreate, redraws everything and clears
					// fromCreate.
					if (result == false && fromCreate == false) {
						refreshListData(false);
					} else {
						fromCreate = false;
						refreshListData();
					}
					// Hook for subclasses, called after every refresh on resume.
					onPostUpdateData();
				}
			};
		executeVoidVoidBoolean(task);
	}

	/**
	 * Hides every loading dialog and leaves selection mode, so nothing stays shown or selected
	 * while the activity is paused.
	 */
	@Override protected void onPause() {
		super.onPause();
		onHideLoading();
		hideAddingLoading();
		onChangeMultipleMode(false);
		if (getLoadingDelete().isShowing()) {
			getLoadingDelete().dismiss();
		}
		if (getLoadingSaveBack().isShowing()) {
			getLoadingSaveBack().dismiss();
		}
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Saves the cached passcode so that onRestoreInstanceState can put it back into the
		// application after a restore.
		state.putString("cachePasscode", TimeLockApplication.cachePasscode());
	}

	/**
	 * The first back press only leaves selection mode; the folder is left on a press made outside
	 * selection mode.
	 */
	@Override public void onBackPressed() {
		if (isMultiple) {
			onChangeMultipleMode(false);
		} else {
			goBack();
		}
	}

	protected void onPostUpdateData() {

	}

	protected void refreshListData() {
		refreshListData(true);
	}

	/**
	 * Rebuilds useList from the folder node. forceRefresh is turned on when the node's updatedDate
	 * or the row count has changed; otherwise only the first visible header row is rebound, for
	 * example to update its time text.
	 */
	private void refreshListData(boolean forceRefresh) {
		TimeLockNode node =
			((TimeLockApplication) getApplication()).getNode(getFolder());
		if (node.updatedDate != useListVersion) {
			forceRefresh = true;
		}
		useListVersion = node.updatedDate;
		ArrayList<ViewData> orgList =
			node.getListViewData();
		ArrayList<ViewData> useList =
			new ArrayList<ViewData>(orgList);
		// A single row is treated as empty, and the list is then padded with empty rows up to
		// five. A node with 3 rows gets 2 empty rows, and one with 1 row becomes 5 empty rows.
		if (useList.size() == 1) {
			useList.clear();
		}
		for (int i = useList.size(); i < 5; i++) {
			useList.add(TimeLockApplication.emptyContentViewData());
		}
		// A change in row count needs a full refresh, because the partial path below only rebinds
		// child views that already exist.
		if (this.useList != null && this.useList.size() != useList.size()) {
			forceRefresh = true;
		}
		this.useList = useList;
		if (forceRefresh == false) {
			// only redraw the first visible header row
			ListView list = (ListView) findViewById(R.id.list);
			int i = list.getFirstVisiblePosition();
			int j = list.getLastVisiblePosition();
			// Rebinds by calling the adapter's getView with the existing child, whose index is the
			// position minus the first visible position. It returns after the first header it
			// finds.
			for (; i <= j; i++) {
				if (this.useList.get(i) instanceof HeaderViewData) {
					View view = list.getChildAt(i - list.getFirstVisiblePosition());
					list.getAdapter().getView(i, view, list);
					return;
				}
			}
		} else {
			listHandler.refresh();
			return;
		}
	}

	/**
	 * Resets every selected cell to the gray item colour, empties the table and turns the mode
	 * flag off. doChangeMultipleMode calls it when the mode ends.
	 */
	private void clearMultiple() {
		for (View view : getSelectedList().values()) {
			view.setBackgroundColor(0xff545454);
		}
		getSelectedList().clear();
		isMultiple = false;
	}

	private void setupList() {
		listHandler.setListView(this, R.id.list);
	}

	Bitmap getDefaultFolder() {
		if (defaultFolder == null) {
			defaultFolder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_normal);
		}
		return defaultFolder;
	}

	Bitmap getSecuredFolder() {
		if (securedFolder == null) {
			securedFolder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_secured);
		}
		return securedFolder;
	}
	Bitmap getSpyFolder() {
		if (spyFolder == null) {
			spyFolder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_intruder);
		}
		return spyFolder;
	}
	Bitmap getNotesFolder() {
		if (notesFolder == null) {
			notesFolder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_notes);
		}
		return notesFolder;
	}
	Bitmap getVoicesFolder() {
		if (voicesFolder == null) {
			voicesFolder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_voice);
		}
		return voicesFolder;
	}

	Bitmap getDefaultBackground() {
		if (defaultBackground == null) {
			defaultBackground =
				BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		}
		return defaultBackground;
	}

	/**
	 * Created on first use. All selection code goes through this getter, so the field itself may
	 * still be null.
	 */
	private Hashtable<Integer, View> getSelectedList() {
		if (selectedList == null) {
			selectedList = new Hashtable<Integer, View>();
		}
		return selectedList;
	}

	/**
	 * The toast and the clearing run only on a real change, but the buttons are set on every call.
	 * Selection mode shows save and delete and hides add; normal mode does the reverse. The
	 * intruder folder's add button is never touched, so it stays hidden from onCreate.
	 */
	private void onChangeMultipleMode(boolean isMultiple) {
		if (this.isMultiple != isMultiple) {
			doChangeMultipleMode(isMultiple);
			this.isMultiple = isMultiple;
		}
		if (isMultiple == false) {
			if (getFolder() != TimeLockApplication.INTRUDER) {
				findViewById(R.id.add).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.save).setVisibility(View.GONE);
			findViewById(R.id.delete).setVisibility(View.GONE);
		} else {
			if (getFolder() != TimeLockApplication.INTRUDER) {
				findViewById(R.id.add).setVisibility(View.GONE);
			}
			findViewById(R.id.save).setVisibility(View.VISIBLE);
			findViewById(R.id.delete).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows an on or off toast on each change. Leaving the mode clears the selection and resets
	 * the cell colours.
	 */
	private void doChangeMultipleMode(boolean isMultiple) {
		Toast.makeText(
			this,
			"Multiple Selection Mode: "
				+ (isMultiple ? "ON" : "OFF"),
			Toast.LENGTH_SHORT).show();
		if (isMultiple == false) {
			clearMultiple();
		}
	}

	/**
	 * Override this method to change the way to click.
	 *
	 * @param id
	 *            the clicked item id, negative for folders.
	 */

	protected void onClick(int id) {
		// For an item id, the position is found by a linear search of the folder's list data, and
		// an id with no match does nothing. A negative id opens folder -id, so -7 opens folder 7.
		Log.d("meobudebug", "clicked on id: " + id);
		if (id >= 0) {
			ArrayList<Data> data =
				((TimeLockApplication) getApplication())
					.getListData(
						getFolder());
			int pos = -1;
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).getDataId() == id) {
					pos = i;
					break;
				}
			}
			if (pos >= 0) {
				goView(pos);
			}
		} else {
			goFolder(-id);
		}
	}

	/**
	 * Turns shake detection on for this screen.
	 */
	protected boolean supportMeobuShakeDetection() {
		return true;
	}

	/**
	 * A shake calls goBack directly, so unlike the back key it does not first leave selection
	 * mode.
	 */
	protected void onMeobuShakeDetected() {
		goBack();
	}

	/**
	 * Hooks up the four toolbar buttons. Save and delete stay hidden until selection mode shows
	 * them.
	 */
	private void setupButton() {
		findViewById(R.id.add).setOnClickListener(addClick);
		findViewById(R.id.folder).setOnClickListener(folderClick);
		findViewById(R.id.delete).setOnClickListener(deleteClick);
		findViewById(R.id.save).setOnClickListener(saveClick);
	}

	/**
	 * The folder button goes straight to createFolder, which does nothing unless a subclass
	 * overrides it.
	 */
	private void onFolderClick() {
		createFolder();
	}

	private void onAddClick() {
		String[] texts =
			getResources().getStringArray(R.array.safe_add_options);
		// In the intruder folder, or when setting keys[1] is off, the last option is dropped by
		// copying all but the final entry.
		if (getFolder() == TimeLockApplication.INTRUDER || ((TimeLockApplication)getApplication()).getMeobuSettingsBoolean(TimeLockSettingDataSource.keys[1]) == false ) {
			String[] temp = texts;
			texts = new String[temp.length - 1];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = temp[i];
			}
		}
		// Icon i belongs to option i. getView indexes this array by position, so the option list
		// must not have more than five entries.
		final int[] icons =
			{ R.drawable.icon_import_photo, R.drawable.icon_import_video,
				R.drawable.icon_import_capture, R.drawable.icon_import_record,
				R.drawable.icon_import_folder };

		ArrayAdapter<String> adapter =
			new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				texts) {

				@Override
				public View getView(int position, View convertView,
									ViewGroup parent) {
					View v = super.getView(position, convertView,
						parent);
					TextView tv = (TextView) v
						.findViewById(android.R.id.text1);
					tv.setBackgroundColor(0xff545454);
					tv.setTextColor(0xfff7f7f7);
					tv.setCompoundDrawablesWithIntrinsicBounds(
						icons[position], 0, 0, 0);
					// Converts 10 dp to pixels with rounding; at density 3.0 that is 30 px.
					int dp10 = (int) (10f * getResources()
						.getDisplayMetrics().density + 0.5f);
					tv.setCompoundDrawablePadding(dp10);
					return v;
				}
			};
		Builder builder =
			new AlertDialog.Builder(this)
				.setTitle(R.string.safe_add_message)
				.setAdapter(adapter,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
											int which) {
							dialog.dismiss();
							onHideLoading();
							// Options are chosen by position: 0 picks photos, 1 picks videos, 2
							// captures a photo, 3 captures a video, and anything else creates a
							// folder.
							if (which == 0) {
								startMeobuGalleryPhotosPick();
							} else if (which == 1) {
								startMeobuGalleryVideosPick();
							} else if (which == 2) {
								startMeobuCameraPhotoCapture();
							} else if (which == 3) {
								startMeobuCameraVideoCapture();
							} else {
								createFolder();
							}
						}
					});
		// onShowLoading is called when the dialog opens, and onHideLoading when an option is
		// chosen.
		builder.create().show();
		onShowLoading();
	}

	@Override public boolean supportMeobuGalleryDeleteAfterPicking() {
		return true;
	}

	@Override
	protected void onMeobuGalleryPhotosPicked(Uri[] uri) {
		startAddItem(uri, ItemViewDataType.Photo.ordinal());
	}

	@Override
	protected void onMeobuGalleryPhotosPicked(File[] file) {
		startAddItem(file, ItemViewDataType.Photo.ordinal());
	}

	@Override
	protected void onMeobuGalleryPhotosPicked(MeobuGalleryItem[] item) {
		startAddItem(item, ItemViewDataType.Photo.ordinal(), false);
	}

	@Override
	protected void onMeobuGalleryVideosPicked(Uri[] uri) {
		startAddItem(uri, ItemViewDataType.Video.ordinal());
	}

	@Override
	protected void onMeobuGalleryVideosPicked(File[] file) {
		startAddItem(file, ItemViewDataType.Video.ordinal());
	}

	/**
	 * Captured media is imported with delete set, so the capture file or URI is removed once it
	 * has been stored.
	 */
	@Override
	protected void onMeobuCameraPhotoCaptured(File file) {
		File[] files = { file };
		startAddItem(files, ItemViewDataType.Photo.ordinal(), true);
	}

	@Override
	protected void onMeobuCameraVideoCaptured(File file) {
		File[] files = { file };
		startAddItem(files, ItemViewDataType.Video.ordinal(), true);
	}

	@Override
	protected void onMeobuCameraVideoCaptured(Uri uri) {
		Uri[] uris = { uri };
		startAddItem(uris, ItemViewDataType.Video.ordinal(), true);
	}

	/**
	 * One non-cancelable progress dialog shared by all import tasks. Each progress update rewrites
	 * its message.
	 */
	protected AlertDialog getLoading() {
		if (loading == null) {
			loading =
				new AlertDialog.Builder(this)
					.setMessage(R.string.safe_add_processing)
					.setCancelable(false).create();
		}
		return loading;
	}

	/**
	 * Resets the message so the progress text of a previous import is not shown.
	 */
	protected void showAddingLoading() {
		getLoading().setMessage(
			getString(R.string.safe_add_processing));
		getLoading().show();
		onShowLoading();
	}

	/**
	 * Does nothing when the dialog is not showing, so onPause can call it at any time.
	 */
	protected void hideAddingLoading() {
		if (getLoading().isShowing()) {
			getLoading().dismiss();
			onHideLoading();
		}
	}

	private void startAddItem(final File[] mediaFiles, final int type) {
		startAddItem(mediaFiles, type, false);
	}

	private void startAddItem(final File[] mediaFiles, final int type,
							  final boolean delete) {
		startAddItem(mediaFiles, type, delete, getFolder());
	}

	/**
	 * Basic function to add item (after choosing/picking/capturing). If the
	 * mediaFile is too large and needs more time to process, override this
	 * method and add more steps to start.
	 *
	 * @param mediaFiles
	 *            media file to add.
	 * @param type
	 *            type of the media.
	 * @param delete
	 *            whether or not to delete media file after finish adding.
	 * @param folder
	 *            target folder to insert.
	 */
	protected void startAddItem(final File[] mediaFiles, final int type,
								final boolean delete, final int folder) {
		// Shows the dialog on the main thread before the task starts; onPostExecute hides it.
		showAddingLoading();
		OneByOnePercentAsyncTask<Void, Integer> task =
			new OneByOnePercentAsyncTask<Void, Integer>() {

				@Override
				protected Integer doInBackground(
					Void... arg0) {
					if (mediaFiles != null) {
						int errorCount = 0;
						// total and index are the task's progress counters. index is set for each
						// file and counted from 1.
						total = mediaFiles.length;
						// Read once, before the loop, so every file in a batch goes to the same
						// storage.
						final boolean external =
							((TimeLockApplication) getApplication())
								.getExternalStoreEnable();
						for (int i = 0; i < mediaFiles.length; i++) {
							index = i + 1;
							doPublishProgressFull(-1, -1);
							final File file = mediaFiles[i];
							// Each file gets fresh secret paths. Entries 0 and 1 are the ones
							// deleted again if storing fails.
							String[] paths =
								TimeLockMediaFileLayer
									.generateSecretPaths(
										SafeActivity_Full.this,
										external);
							// The media is stored before addData records it. A failure in either
							// step leaves no record, counts one error and deletes both paths.
							try {
								TimeLockMediaFileLayer
									.storeMediaFromFile(file, type,
										paths,
										this); // 1st option.
								((TimeLockApplication) getApplication())
									.addData(
										paths,
										type,
										getDataSource(),
										getDataSourceFolder(),
										file.lastModified(),
										folder);
								// The source file is removed only after it has been stored and
								// recorded.
								if (delete) {
									try {
										file.delete();
									} catch (Exception e) {

									}
								}
							} catch (Exception e) {
								Log.w("meobuwarning",
									"Create file fail: "
										+ e.getMessage());
								e.printStackTrace();
								errorCount++;
								try {
									new File(paths[0])
										.delete();
								} catch (Exception e1) {

								}
								try {
									new File(paths[1])
										.delete();
								} catch (Exception e1) {

								}
							}
						}
						// The number of failed files; 0 means every file was imported.
						return errorCount;
					}
					return 0;
				}

				@Override
				protected void onProgressUpdate(
					Integer... values) {
					super.onProgressUpdate(values);
					// Values above 8888 are not shown here. The rest fill the message from
					// values[1] and values[2], plus values[3] and values[4] as megabytes (for
					// example, 5242880 shows as 5.00), or "?" when negative.
					if (values[0] <= 8888) {
						if (getLoading().isShowing()) {
							String message =
								String
									.format(getString(R.string.safe_add_percentage_processing),
										values[1],
										values[2]);
							if (values[3] >= 0
								|| values[4] >= 0) {
								String size =
									String.format("%.2f",
										values[3] / 1048576f);
								String total =
									String.format("%.2f",
										values[4] / 1048576f);
								message +=
									("\n"
										+ (values[3] < 0 ? "?"
									: size)
										+ "/" + (values[4] < 0 ? "?"
										: total));
							}
							getLoading().setMessage(message);
						}
					}
				}

				@Override protected void onPostExecute(Integer result) {
					hideAddingLoading();
					// One failure shows the plain message; more show the count. The items that
					// were added are shown either way.
					if (result > 0) {
						refreshListData();
						if (result == 1) {
							Toast.makeText(
								SafeActivity_Full.this,
								R.string.safe_add_notsupport,
								Toast.LENGTH_SHORT).show();
						} else {
							String message =
								String.format(
									getString(R.string.safe_add_notsupport_count),
									result);
							Toast.makeText(
								SafeActivity_Full.this,
								message,
								Toast.LENGTH_SHORT).show();
						}
					} else {
						refreshListData();
						// When nothing failed and the sources were kept, versions below KitKat
						// also offer to delete the source files.
						if (delete == false
							&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							DialogInterface.OnClickListener delete =
								new DialogInterface.OnClickListener() {

									public void onClick(
										DialogInterface dialog,
										int which) {
										// Deletes every source file; an error on one file does not
										// stop the rest.
										for (int i = 0; i < mediaFiles.length; i++) {
											try {
												mediaFiles[i]
													.delete();
											} catch (Exception e) {

											}
										}
									}
								};
							Builder builder =
								new AlertDialog.Builder(
									SafeActivity_Full.this)
									.setMessage(
										R.string.safe_import_delete_source)
									.setPositiveButton(
										R.string.safe_delete_confirm_yes,
										delete)
									.setNegativeButton(
										R.string.safe_delete_confirm_no,
										null);
							builder.create().show();
						}
					}
				}
			};
		executeVoid(task);
	}

	private void startAddItem(final Uri[] mediaUris, final int type) {
		startAddItem(mediaUris, type, false);
	}

	private void startAddItem(final Uri[] mediaUris, final int type,
							  final boolean delete) {
		startAddItem(mediaUris, type, delete, getFolder());
	}



	/**
	 * Basic way to add item. If the mediaUri is too large and needs more time
	 * to process, override this method and add more steps in start.
	 *
	 * @param mediaUris
	 *            the uris of media item to add.
	 * @param type
	 *            the type of media.
	 * @param delete
	 *            whether or not to delete the media item after adding.
	 * @param folder
	 *            the folder to import to.
	 */
	protected void startAddItem(final Uri[] mediaUris, final int type,
								final boolean delete, final int folder) {
		showAddingLoading();
		OneByOnePercentAsyncTask<Void, Integer> task =
			new OneByOnePercentAsyncTask<Void, Integer>() {
				// Per-task log of every attempt. It is kept after the task so it can be attached
				// to a support email when imports fail.
				File logTemp = null;
				PrintStream logPS = null;

				@Override
				protected Integer doInBackground(
					Void... arg0) {
					if (mediaUris != null) {
						// special failures are encoded as offsets (multiples of 0x9CC) added to the error count
						int errorCount = 0;
						boolean errorGoogleOffline = false;
						boolean errorFileNotFound = false;
						total = mediaUris.length;
						// If the log cannot be created, logPS stays null and every log write below
						// is skipped.
						try {
							logTemp = MeobuFileTools.tempLog(SafeActivity_Full.this);
							logPS = new PrintStream(logTemp);
						} catch (Exception ex) {

						}
						final boolean external =
							((TimeLockApplication) getApplication())
								.getExternalStoreEnable();
						for (int i = 0; i < mediaUris.length; i++) {
							index = i + 1;
							doPublishProgressFull(-1, -1);
							// Each item starts a new section in the log.
							if (logPS != null) {
								logPS.println("##########Item." + i + "##########" + mediaUris[i]);
							}
							String[] paths =
								TimeLockMediaFileLayer
									.generateSecretPaths(
										SafeActivity_Full.this,
										external);
							boolean success = false;
							ParcelFileDescriptor pfd = null;
							AssetFileDescriptor assetPfd = null;
							FileInputStream fis = null;
							InputStream is = null;
							// Counts the tries that fail with FileNotFoundException (the 1st, 3rd
							// and 4th), so it reaches at most 3.
							int countFileNotFound = 0;
							// Set only by the 2nd try; 0 means the date is looked up after
							// storing.
							long date = 0;
							try {
								// 1st try: read through the file descriptor that the content
								// resolver opens for the URI.
								pfd =
									getContentResolver()
										.openFileDescriptor(
											mediaUris[i],
											"r");
								FileDescriptor fd =
									pfd.getFileDescriptor();
								fis =
									new FileInputStream(
										fd);
								TimeLockMediaFileLayer
									.storeMediaFromDescriptor(
										fd,
										fis,
										type,
										paths,
										this);
								success = true;
								Log.d("meobudebug", "import at 1st try");
							} catch (FileNotFoundException fnfE) {
								countFileNotFound++;
								if (logPS != null) {
									try {
										logPS.println("###1st try###");
										fnfE.printStackTrace(logPS);
									} catch (Exception ex) {

									}
								}
							} catch (Exception e) {
								if (logPS != null) {
									try {
										logPS.println("###1st try###");
										e.printStackTrace(logPS);
									} catch (Exception ex) {

									}
								}
							} finally {
								// The stream and the descriptor are closed whether or not the try
								// worked.
								if (fis != null) {
									try {
										fis.close();
									} catch (Exception e1) {

									}
								}
								if (pfd != null) {
									try {
										pfd.close();
									} catch (Exception e1) {

									}
								}
							}

							// A failed try deletes both secret paths, so the next try starts
							// without leftovers. Each later try does the same.
							if (success == false) {
								try {
									new File(paths[0]).delete();
								} catch (Exception e1) {

								}
								try {
									new File(paths[1]).delete();
								} catch (Exception e1) {

								}
							}

							// 2nd option.
							if (!success
								&& mediaUris[i].getScheme()
								.contains("file")) {
								// 2nd try, only for file URIs: store straight from the file at the
								// URI's path and keep its modification time as the item date. A
								// missing file leaves success false without throwing.
								try {
									final File pFile =
										new File(
											mediaUris[i]
												.getPath());
									if (pFile.exists()) {
										TimeLockMediaFileLayer
											.storeMediaFromFile(
												pFile,
												type,
												paths,
												this);
										date = pFile.lastModified();
										success = true;
										Log.d("meobudebug", "import at 2nd try");
									}
								} catch (Exception e) {
									if (logPS != null) {
										try {
											logPS.println("###2nd try###");
											e.printStackTrace(logPS);
										} catch (Exception ex) {

										}
									}
								}
								if (success == false) {
									try {
										new File(
											paths[0])
											.delete();
									} catch (Exception e1) {

									}
									try {
										new File(
											paths[1])
											.delete();
									} catch (Exception e1) {

									}
								}
							}

							// 3rd option.
							if (success == false) {
								// 3rd try: the same as the 1st, but through an asset file
								// descriptor.
								fis = null;
								try {
									assetPfd =
										getContentResolver()
											.openAssetFileDescriptor(
												mediaUris[i],
												"r");
									FileDescriptor fd =
										assetPfd.getFileDescriptor();
									fis =
										new FileInputStream(
											fd);
									TimeLockMediaFileLayer
										.storeMediaFromDescriptor(fd,
											fis,
											type,
											paths,
											this);
									success = true;
									Log.d("meobudebug", "import at 3rd try");
								} catch (FileNotFoundException fnfE) {
									countFileNotFound++;
									if (logPS != null) {
										try {
											logPS.println("###3rd try###");
											fnfE.printStackTrace(logPS);
										} catch (Exception ex) {

										}
									}
								} catch (Exception e) {
									if (logPS != null) {
										try {
											logPS.println("###3rd try###");
											e.printStackTrace(logPS);
										} catch (Exception ex) {

										}
									}
								} finally {
									if (fis != null) {
										try {
											fis.close();
										} catch (Exception e1) {

										}
									}
									if (assetPfd != null) {
										try {
											assetPfd.close();
										} catch (Exception e1) {

										}
									}
								}

								if (success == false) {
									try {
										new File(
											paths[0])
											.delete();
									} catch (Exception e1) {

									}
									try {
										new File(
											paths[1])
											.delete();
									} catch (Exception e1) {

									}
								}
							}

							// 4th option.
							if (success == false) {
								// 4th option: copy the content stream into a temp file and store
								// from that file, then delete the copy.
								File file = null;
								try {
									is =
										getContentResolver()
											.openInputStream(
												mediaUris[i]);
									file =
										File.createTempFile(
											"mbu",
											null);
									MeobuFileTools
										.copy(is,
											file);
									TimeLockMediaFileLayer
										.storeMediaFromFile(file,
											type,
											paths,
											this); // copy
									success = true;
									Log.d("meobudebug", "import at 4th try");
								} catch (FileNotFoundException fnfE) {
									countFileNotFound++;
									if (logPS != null) {
										try {
											logPS.println("###4th try###");
											fnfE.printStackTrace(logPS);
										} catch (Exception ex) {

										}
									}
								} catch (Exception e) {
									if (logPS != null) {
										try {
											logPS.println("###4th try###");
											e.printStackTrace(logPS);
										} catch (Exception ex) {

										}
									}
								} finally {
									if (is != null) {
										try {
											is.close();
										} catch (Exception e1) {

										}
									}
									if (file != null) {
										file.delete();
									}
								}

								if (success == false) {
									try {
										new File(
											paths[0])
											.delete();
									} catch (Exception e1) {

									}
									try {
										new File(
											paths[1])
											.delete();
									} catch (Exception e1) {

									}
								}
							}

							// 5th option.
							if (success == false
								&& countFileNotFound < 3) {
								is = null;
								// 5th try, skipped once all three counted tries failed with
								// FileNotFoundException. It opens the content as a stream, first
								// through a file descriptor and otherwise through an asset file
								// descriptor, copies it to a temp file and stores from the copy.
								pfd = null;
								assetPfd = null;
								try {
									pfd =
										getContentResolver()
											.openFileDescriptor(
												mediaUris[i],
												"r");
									is =
										new FileInputStream(
											pfd.getFileDescriptor());
								} catch (Exception e) {
									if (logPS != null) {
										try {
											logPS.println("###5th.1 try###");
											e.printStackTrace(logPS);
										} catch (Exception ex) {

										}
									}
									// A half-opened descriptor or stream is closed, and is set
									// back to null so the asset route below is tried.
									if (pfd != null) {
										try {
											pfd.close();
										} catch (Exception e1) {

										}
									}
									if (is != null) {
										try {
											is.close();
										} catch (Exception e1) {

										}
									}
									is = null;
								}
								if (is == null) {
									try {
										assetPfd =
											getContentResolver()
												.openAssetFileDescriptor(
													mediaUris[i],
													"r");
										is =
											new FileInputStream(
												assetPfd.getFileDescriptor());
									} catch (Exception e) {
										if (logPS != null) {
											try {
												logPS.println("###5th.2 try###");
												e.printStackTrace(logPS);
											} catch (Exception ex) {

											}
										}
										if (assetPfd != null) {
											try {
												assetPfd.close();
											} catch (Exception e1) {

											}
										}
										if (is != null) {
											try {
												is.close();
											} catch (Exception e1) {

											}
										}
										is = null;
									}
								}
								// Runs only when one of the two routes opened a stream; the temp
								// copy is removed in finally.
								if (is != null) {
									File file = null;
									try {
										file =
											File.createTempFile(
												"mbu",
												null);
										MeobuFileTools
											.copy(is,
												file);
										TimeLockMediaFileLayer
											.storeMediaFromFile(
												file,
												type,
												paths,
												this); // copy
										success = true;
										Log.d("meobudebug", "import at 5th try");
									} catch (Exception e) {
										if (logPS != null) {
											try {
												logPS.println("###5th.3 try###");
												e.printStackTrace(logPS);
											} catch (Exception ex) {

											}
										}
									} finally {
										if (file != null) {
											file.delete();
										}
									}

									if (success == false) {
										try {
											new File(
												paths[0])
												.delete();
										} catch (Exception e1) {

										}
										try {
											new File(
												paths[1])
												.delete();
										} catch (Exception e1) {

										}
									}
								}
								// Whatever the outcome, the stream and both descriptors of this
								// try are closed.
								if (is != null) {
									try {
										is.close();
									} catch (Exception e1) {

									}
								}
								if (pfd != null) {
									try {
										pfd.close();
									} catch (Exception e1) {

									}
								}
								if (assetPfd != null) {
									try {
										assetPfd.close();
									} catch (Exception e1) {

									}
								}
							}

							// Date order: the file's modification time from the 2nd try, otherwise
							// the media store date for the URI, otherwise the current time when
							// the query throws or returns 0.
							if (success == true) {
								if (date == 0) {
									try {
										date =
											MeobuGalleryHandler
												.queryMediaDate(
													SafeActivity_Full.this,
													mediaUris[i]);
									} catch (Exception e) {
										date =
											System.currentTimeMillis();
									}
								}
								if (date == 0) {
									date =
										System.currentTimeMillis();
								}
								// The item is recorded only after storing worked; a failure here
								// still counts as one error.
								try {
									((TimeLockApplication) getApplication())
										.addData(
											paths,
											type,
											getDataSource(),
											getDataSourceFolder(),
											date,
											folder); // add data done
								} catch (Exception e) {
									errorCount++;
									if (logPS != null) {
										try {
											logPS.println("###New problem###");
											e.printStackTrace(logPS);
										} catch (Exception ex) {

										}
									}
								}
							} else {
								// A failed item counts one error. The first failure from a URI
								// containing com.google.android.apps adds 0x9CC once. Otherwise,
								// the first item with two or more FileNotFound tries adds 0x9CC *
								// 2 once. Each offset is added only after its own item's error, so
								// the total always exceeds the offsets by at least one.
								errorCount++;
								if (mediaUris[i].toString().contains("com.google.android.apps")) {
									if (errorGoogleOffline == false) {
										errorGoogleOffline = true;
										errorCount += 0x9CC;
									}
								} else if (countFileNotFound > 1) {
									if (errorFileNotFound == false) {
										errorFileNotFound = true;
										errorCount += 0x9CC * 2;
									}
								}
							}

							// delete source here.
							try {
								// The source is deleted only once it is stored; any exception
								// here is ignored.
								if (delete && success) {
									if (mediaUris[i]
										.getScheme()
										.contains("file")) {
										new File(
											mediaUris[i]
												.getPath())
											.delete();
									} else {
										// For URIs that are not file URIs: without a numeric id at
										// the end, the URI itself is deleted; with one, the entry
										// with that id is deleted from the external images or
										// videos collection, chosen by type.
										long id = -1;
										try {
											id = ContentUris
												.parseId(mediaUris[i]);
										} catch (Exception e) {

										}
										if (id < 0) {
											getContentResolver()
												.delete(mediaUris[i],
													null,
													null);
										} else {
											Uri uri = null;
											if (type == ItemViewDataType.Photo
												.ordinal()) {
												uri =
													ContentUris
														.withAppendedId(
															Images.Media.EXTERNAL_CONTENT_URI,
															id);
											} else {
												uri =
													ContentUris
														.withAppendedId(
															Video.Media.EXTERNAL_CONTENT_URI,
															id);
											}
											getContentResolver()
												.delete(
													uri,
													null,
													null);
										}
									}
								}
							} catch (Exception e) {

							}
						}
						// The log is flushed and closed before returning, but logTemp stays set
						// for the result dialog.
						if (logPS != null) {
							try {
								logPS.flush();
							} catch (Exception ex) {

							}
							try {
								logPS.close();
							} catch (Exception ex) {

							}
							logPS = null;
						}
						return errorCount;
					}
					return 0;
				}

				@Override
				protected void onProgressUpdate(
					Integer... values) {
					super.onProgressUpdate(values);
					// Values above 8888 go to the log as "[values[1]]" instead of to the dialog.
					if (values[0] > 8888) {
						if (logPS != null) {
							try {
								logPS.println("[" + values[1] + "]");
							} catch (Exception e) {

							}
						}
					} else if (getLoading().isShowing()) {
						String message =
							String
								.format(getString(R.string.safe_add_percentage_processing),
									values[1],
									values[2]);
						if (values[3] >= 0
							|| values[4] >= 0) {
							String size =
								String.format("%.2f",
									values[3] / 1048576f);
							String total =
								String.format("%.2f",
									values[4] / 1048576f);
							message +=
								("\n"
									+ (values[3] < 0 ? "?"
								: size)
									+ "/" + (values[4] < 0 ? "?"
									: total));
						}
						getLoading().setMessage(message);
					}
				}

				@Override protected void onPostExecute(Integer result) {
					hideAddingLoading();
					if (result > 0) {
						boolean isFilebrowse = false;
						// Decodes the offsets from the largest down. Example: 3 items, two of them
						// failing with FileNotFound twice each on non-Google URIs, give 2 + 0x9CC
						// * 2. That is above 0x9CC * 2 but not above 0x9CC * 3, so the file
						// browser toast shows and result becomes 2.
						if (result > (0x9CC*3)) {
							new AlertDialog.Builder(
								SafeActivity_Full.this)
								.setMessage(R.string.safe_add_google_offline)
								.setNeutralButton(
									R.string.btn_ok1,
									null).create()
								.show();
							// Both offsets were set, so only the Google offline dialog is shown
							// and the combined 0x9CC * 3 is removed.
							result = result - (0x9CC*3);
						} else if (result > (0x9CC*2)) {
							Toast.makeText(
								SafeActivity_Full.this,
								R.string.safe_add_notsupport_filebrowse,
								Toast.LENGTH_SHORT).show();
							result = result - (0x9CC*2);
						} else if (result > 0x9CC) {
							new AlertDialog.Builder(
								SafeActivity_Full.this)
								.setMessage(R.string.safe_add_google_offline)
								.setNeutralButton(
									R.string.btn_ok1,
									null).create()
								.show();
							result = result - 0x9CC;
						} else {
							// Only plain failures, with neither offset set, lead to the support
							// dialog with the log.
							isFilebrowse = true;
						}
						// The list is refreshed only when fewer items failed than were given, that
						// is, when at least one was imported.
						if (result < mediaUris.length) {
							refreshListData();
						}
						if (isFilebrowse) {
							messageImpportSupport(logTemp, result);
						}
					} else {
						refreshListData();
						// With no failures and the sources kept, versions below KitKat offer to
						// delete the sources, using the same file, URI and media store rules as
						// the loop above.
						if (delete == false
							&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							DialogInterface.OnClickListener delete =
								new DialogInterface.OnClickListener() {

									public void onClick(
										DialogInterface dialog,
										int which) {
										for (int i = 0; i < mediaUris.length; i++) {
											try {
												if (mediaUris[i]
													.getScheme()
													.contains("file")) {
													new File(
														mediaUris[i]
															.getPath())
														.delete();
												} else {
													long id = -1;
													try {
														id = ContentUris
															.parseId(mediaUris[i]);
													} catch (Exception e) {

													}
													if (id < 0) {
														getContentResolver()
															.delete(mediaUris[i],
																null,
																null);
													} else {
														Uri uri = null;
														if (type == ItemViewDataType.Photo
															.ordinal()) {
															uri =
																ContentUris
																	.withAppendedId(
																		Images.Media.EXTERNAL_CONTENT_URI,
																		id);
														} else {
															uri =
																ContentUris
																	.withAppendedId(
																		Video.Media.EXTERNAL_CONTENT_URI,
																		id);
														}
														getContentResolver()
															.delete(
																uri,
																null,
																null);
													}
												}
											} catch (Exception e) {

											}
										}
									}
								};
							Builder builder =
								new AlertDialog.Builder(
									SafeActivity_Full.this)
									.setMessage(
										R.string.safe_import_delete_source)
									.setPositiveButton(
										R.string.safe_delete_confirm_yes,
										delete)
									.setNegativeButton(
										R.string.safe_delete_confirm_no,
										null);
							builder.create().show();
						}
					}
				}
			};
		executeVoidVoidInteger(task);
	}

	protected void messageImpportSupport(final File logTemp, int result) {
		String message = null;
		// A count of 1 uses the plain message and larger counts use the formatted one. The
		// positive button opens an email chooser prefilled with the support address, the device
		// model, the Android release and the log as an attachment.
		if (result == 1) {
			message = getString(R.string.safe_add_notsupport);
		} else {
			message =
				String.format(getString(R.string.safe_add_notsupport_count), result);
		}
		final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
								int which) {
				final String emailAddress = getString(R.string.settingSupportEmailTo);
				String content = "";
				content += getString(R.string.settingSupportEmailContent1);
				content += Build.MODEL;
				content += getString(R.string.settingSupportEmailContent3);
				content += Build.VERSION.RELEASE;
				content += getString(R.string.settingSupportEmailContent4);
				String subject = getString(R.string.settingSupportEmailSubject);
				subject += " / " + getString(R.string.safe_import_faile_support_title);
				final Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { emailAddress });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, content);
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logTemp));
				startActivity(Intent.createChooser(emailIntent, "Send email"));
			}
		};
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setNegativeButton(R.string.btn_ok1, null)
			.setPositiveButton(R.string.safe_import_faile_support, click)
			.create().show();
	}

	protected void startAddItem(final MeobuGalleryItem[] mediaItems,
								final int type, final boolean delete) {
		showAddingLoading();
		OneByOnePercentAsyncTask<Void, Integer> task =
			new OneByOnePercentAsyncTask<Void, Integer>() {

				@Override
				protected Integer doInBackground(
					Void... arg0) {
					if (mediaItems != null) {
						int errorCount = 0;
						total = mediaItems.length;
						final boolean external =
							((TimeLockApplication) getApplication())
								.getExternalStoreEnable();
						for (int i = 0; i < mediaItems.length; i++) {
							// Null entries are skipped and do not count as errors.
							if (mediaItems[i] != null) {
								index = i + 1;
								doPublishProgressFull(-1, -1);
								String[] paths =
									TimeLockMediaFileLayer
										.generateSecretPaths(
											SafeActivity_Full.this,
											external);
								// Stores from the item's file path and records the item with its
								// own date, always in this activity's folder.
								try {
									final File file =
										new File(
											mediaItems[i].path);
									TimeLockMediaFileLayer
										.storeMediaFromFile(
											file,
											type,
											paths,
											this); // 1st option.
									((TimeLockApplication) getApplication())
										.addData(
											paths,
											type,
											getDataSource(),
											getDataSourceFolder(),
											mediaItems[i].date,
											getFolder());
									// Deletion removes the media store image entry with the item's
									// id and then the file; each step may fail without affecting
									// the other.
									if (delete) {
										try {
											Uri uri =
												ContentUris
													.withAppendedId(
														Images.Media.EXTERNAL_CONTENT_URI,
														mediaItems[i].id);
											getContentResolver()
												.delete(
													uri,
													null,
													null);
										} catch (Exception e) {

										}
										try {
											file.delete();
										} catch (Exception e) {

										}
									}
								} catch (Exception e) {
									Log.w("meobuwarning",
										"Create file fail: "
											+ e.getMessage());
									e.printStackTrace();
									errorCount++;
									try {
										new File(
											paths[0])
											.delete();
									} catch (Exception e2) {

									}
									try {
										new File(
											paths[1])
											.delete();
									} catch (Exception e2) {

									}
								}
							}
						}
						return errorCount;
					}
					return 0;
				}

				@Override
				protected void onProgressUpdate(
					Integer... values) {
					super.onProgressUpdate(values);
					if (values[0] <= 8888) {
						if (getLoading().isShowing()) {
							String message =
								String
									.format(getString(R.string.safe_add_percentage_processing),
										values[1],
										values[2]);
							if (values[3] >= 0
								|| values[4] >= 0) {
								String size =
									String.format("%.2f",
										values[3] / 1048576f);
								String total =
									String.format("%.2f",
										values[4] / 1048576f);
								message +=
									("\n"
										+ (values[3] < 0 ? "?"
									: size)
										+ "/" + (values[4] < 0 ? "?"
										: total));
							}
							getLoading().setMessage(message);
						}
					}
				}

				@Override protected void onPostExecute(Integer result) {
					hideAddingLoading();
					if (result > 0) {
						refreshListData();
						if (result == 1) {
							Toast.makeText(
								SafeActivity_Full.this,
								R.string.safe_add_notsupport,
								Toast.LENGTH_SHORT).show();
						} else {
							String message =
								String.format(
									getString(R.string.safe_add_notsupport_count),
									result);
							Toast.makeText(
								SafeActivity_Full.this,
								message,
								Toast.LENGTH_SHORT).show();
						}
					} else {
						// The delete offer is made only for batches without failures on versions
						// below KitKat. refreshListData runs after the dialog is shown.
						if (delete == false
							&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							DialogInterface.OnClickListener delete =
								new DialogInterface.OnClickListener() {

									public void onClick(
										DialogInterface dialog,
										int which) {
										for (int i = 0; i < mediaItems.length; i++) {
											try {
												Uri uri =
													ContentUris
														.withAppendedId(
															Images.Media.EXTERNAL_CONTENT_URI,
															mediaItems[i].id);
												getContentResolver()
													.delete(
														uri,
														null,
														null);
											} catch (Exception e) {

											}
											try {
												new File(
													mediaItems[i].path)
													.delete();
											} catch (Exception e) {

											}
										}
									}
								};
							Builder builder =
								new AlertDialog.Builder(
									SafeActivity_Full.this)
									.setMessage(
										R.string.safe_import_delete_source)
									.setPositiveButton(
										R.string.safe_delete_confirm_yes,
										delete)
									.setNegativeButton(
										R.string.safe_delete_confirm_no,
										null);
							builder.create().show();
						}
						refreshListData();
					}
				}
			};
		executeVoid(task);
	}

	private void onDeleteClick() {
		// With nothing selected, the button does nothing.
		if (getSelectedList().isEmpty() == false) {
			DialogInterface.OnClickListener delete =
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
						onHideLoading();
						// index gets one slot per selection: items become their position in the
						// folder's list data, and folders keep their negative id, which delete
						// reads as a folder. The order follows the table's key set.
						final int[] index =
							new int[getSelectedList().size()];
						int i = 0;
						ArrayList<Data> list =
							((TimeLockApplication) getApplication())
								.getListData(
									getFolder());
						for (int idvalue : getSelectedList()
							.keySet()) {
							try {
								if (idvalue > 0) {
									for (int j = 0; j < list
										.size(); j++) {
										if (list.get(j)
											.getDataId() == idvalue) {
											index[i] = j;
											break;
										}
									}
								} else {
									index[i] = idvalue;
								}
							} catch (Exception e) {

							}
							i++;
						}
						delete(index); //delete and refresh list data
						onChangeMultipleMode(false);
					}
				};
			// The confirmation text is formatted with the number of selected cells, folders
			// included.
			String message =
				String
					.format(getString(R.string.safe_delete_confirm),
						getSelectedList().size());
			Builder builder =
				new AlertDialog.Builder(this)
					.setNegativeButton(
						R.string.safe_delete_confirm_no, null)
					.setPositiveButton(
						R.string.safe_delete_confirm_yes, delete)
					.setMessage(message);
			builder.create().show();
			onShowLoading();
		}
	}

	private AlertDialog getLoadingDelete() {
		if (loadingDelete == null) {
			loadingDelete =
				new AlertDialog.Builder(this)
					.setMessage(R.string.view_share_delete_processing)
					.setCancelable(false).create();
		}
		return loadingDelete;
	}

	protected void delete(final int[] index) {
		if (index != null) {
			getLoadingDelete().show();
			onShowLoading();
			AsyncTask<Void, Void, Integer> task =
				new AsyncTask<Void, Void, Integer>() {

					protected Integer doInBackground(Void... arg0) {
						// Positions are resolved against this copy, so removals made during the
						// loop do not shift the entries that later positions refer to.
						ArrayList<Data> list =
							new ArrayList<Data>(
								((TimeLockApplication) getApplication())
									.getListData(
										getFolder()));
						for (int i = 0; i < index.length; i++) {
							Log.d("meobudebug", "delete: "
								+ index[i]);
							// Non-negative entries remove items by position, and negative ones
							// remove folder -index using both data sources. A failure on one entry
							// is printed and the rest still run.
							if (index[i] >= 0) {
								try {
									final Data data =
										list.get(index[i]);
									((TimeLockApplication) getApplication())
										.removeData(
											data,
											getDataSource(),
											getFolder());
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								try {
									((TimeLockApplication) getApplication())
										.removeFolder(
											-index[i],
											getDataSourceFolder(),
											getDataSource());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// Always 1, so the list is refreshed whenever the dialog was still
						// showing.
						return 1;
					}

					@Override
					protected void onPostExecute(Integer result) {
						// If the dialog was already dismissed, for example by onPause, neither the
						// sound nor the refresh happens here.
						if (getLoadingDelete().isShowing()) {
							getLoadingDelete().dismiss();
							onHideLoading();
							if (((TimeLockApplication) getApplication())
								.getSoundDeletion()) {
								playMeobuSoundPool(5);
							}
							if (result > 0) {
								refreshListData(true);
							}
						}
					}
				};
			executeVoidVoidInteger(task);
		}
	}

	private void onSaveClick() {
		if (getSelectedList().isEmpty() == false) {
			ArrayList<Data> selectedData =
				new ArrayList<Data>();
			ArrayList<Integer> selectedFolder =
				new ArrayList<Integer>();
			ArrayList<Data> list =
				((TimeLockApplication) getApplication())
					.getListData(
						getFolder());
			for (Enumeration<Integer> keys = getSelectedList()
				.keys(); keys.hasMoreElements();) {
				try {
					Integer id = keys.nextElement();
					// Positive keys are item ids, matched against the folder's list data; other
					// keys are negated into folder ids.
					if (id > 0) {
						for (Data data : list) {
							if (data.getDataId() == id) {
								selectedData.add(data);
								break;
							}
						}
					} else {
						selectedFolder.add(-id);
					}
				} catch (Exception e) {

				}
			}
			Hashtable<Integer, TimeLockNode> nodes =
				((TimeLockApplication) getApplication())
					.getHashNodeForSafeActivitySavingBackOnly();
			// Walks the selected folders breadth first. The list grows while it is iterated: each
			// folder adds its items and appends subfolders not yet listed, so every nested folder
			// is exported once. Selecting folder 3, whose child 8 holds folder 9, gives [3], then
			// [3, 8], then [3, 8, 9].
			for (int i = 0; i < selectedFolder.size(); i++) {
				try {
					TimeLockNode node =
						nodes.get(selectedFolder.get(i));
					// A folder missing from the node table throws here, and the catch skips it.
					selectedData.addAll(node.getContents());
					for (int j = 0; j < node.getFolders().size(); j++) {
						int id =
							node.getFolders().get(j).getId();
						boolean already = false;
						for (int k = 0; k < selectedFolder.size(); k++) {
							if (selectedFolder.get(k) == id) {
								already = true;
								break;
							}
						}
						if (already == false) {
							selectedFolder.add(id);
						}
					}
				} catch (Exception e) {

				}
			}
			// Copied into an array for saveBackGallery.
			Data[] selected = new Data[selectedData.size()];
			for (int i = 0; i < selectedData.size(); i++) {
				selected[i] = selectedData.get(i);
			}
			saveBackGallery(selected);
			onChangeMultipleMode(false);
		}
	}

	private AlertDialog getLoadingSaveBack() {
		if (loadingSaveBack == null) {
			loadingSaveBack =
				new AlertDialog.Builder(this)
					.setMessage(R.string.view_save_back_processing)
					.setCancelable(false).create();
		}
		return loadingSaveBack;
	}

	private void saveBackGallery(final Data[] itemData) {
		if (itemData != null) {
			// Exporting needs mounted external storage; otherwise only a message is shown.
			if (Environment.getExternalStorageState() == null ||
				!Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
				Builder builder =
					new AlertDialog.Builder(this)
						.setNeutralButton(R.string.btn_ok1,
							null)
						.setMessage(
							R.string.view_saveback_sdcard);
				builder.create().show();
				return;
			}
			getLoadingSaveBack().setMessage(
				getString(R.string.view_save_back_processing));
			getLoadingSaveBack().show();
			onShowLoading();
			OneByOnePercentAsyncTask<Void, Integer> task =
				new OneByOnePercentAsyncTask<Void, Integer>() {

					@Override
					protected Integer doInBackground(
						Void... arg0) {
						total = itemData.length;
						for (int i = 0; i < itemData.length; i++) {
							index = i + 1;
							if (itemData[i] != null) {
								doPublishProgressFull(-1, -1);
								// File names come from the current time in milliseconds and the
								// item's place in the batch: photos get ".png" and everything else
								// gets ".mp4".
								String filePath =
									"timelock"
										+ System
										.currentTimeMillis() + "_" + i;
								// Photos go to the public pictures directory, and every other type
								// to the public movies directory.
								File targetFile = null;
								if (itemData[i].getDataType() == ItemViewDataType.Photo
									.ordinal()) {
									filePath += ".png";
									targetFile =
										new File(
											Environment
												.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
											filePath);
								} else {
									filePath += ".mp4";
									targetFile =
										new File(
											Environment
												.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
											filePath);
								}
								// If a file with the name already exists, it is deleted and
								// created again. Any error is ignored, and the copy below still
								// writes to targetFile.
								try {
									boolean created =
										targetFile.createNewFile();
									if (created == false) {
										targetFile.delete();
										created =
											targetFile.createNewFile();
										if (!created) {
											deleteFile(targetFile
												.getAbsolutePath());
											targetFile
												.createNewFile();
										}
									}
								} catch (Exception e) {

								}
								File file =
									new File(
										itemData[i]
											.getDataPath());
								// Decrypts the stored file into the public file with the cached
								// passcode, passing this task along.
								MeobuFileTools
									.copyDecrypt(
										file,
										targetFile,
										TimeLockApplication.cachePasscode(),
										this);
								// A media scan broadcast makes the new file appear in gallery
								// apps.
								Intent mediaScanIntent =
									new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								Uri contentUri =
									Uri.fromFile(targetFile);
								mediaScanIntent.setData(contentUri);
								sendBroadcast(mediaScanIntent);
							}
						}
						// The result is always 1; onPostExecute ignores it.
						return 1;
					}

					@Override
					protected void onProgressUpdate(
						Integer... values) {
						super.onProgressUpdate(values);
						// Same progress text rules as the import tasks, but with the save back
						// message and dialog.
						if (values[0] <= 8888) {
							if (getLoadingSaveBack()
								.isShowing()) {
								String message =
									String.format(
										getString(R.string.view_save_back_processing_many),
										values[1],
										values[2]);
								if (values[3] >= 0
									|| values[4] >= 0) {
									String size =
										String
											.format(
												"%.2f",
												values[3] / 1048576f);
									String total =
										String
											.format(
												"%.2f",
												values[4] / 1048576f);
									message +=
										("\n"
											+ (values[3] < 0 ? "?"
										: size)
											+ "/" + (values[4] < 0 ? "?"
											: total));
								}
								getLoadingSaveBack()
									.setMessage(
										message);
							}
						}
					}

					@Override
					protected void onPostExecute(
						Integer result) {
						Log.d("meobudebug",
							"saveBackGallery finish.");
						if (getLoadingSaveBack()
							.isShowing()) {
							getLoadingSaveBack()
								.dismiss();
							onHideLoading();
						}
					}
				};
			executeVoidVoidInteger(task);
		}
	}

	@Override
	protected boolean supportMeobuSQLite() {
		return true;
	}

	/**
	 * Both data sources are created on first use and kept for the life of the activity.
	 */
	private TimeLockContentsDataSource getDataSource() {
		if (datasource == null) {
			datasource = new TimeLockContentsDataSource(this);
		}
		return datasource;
	}
	@Override
	protected MeobuSQLiteDataSource getMeobuDataSource() {
		return getDataSource();
	}

	protected TimeLockFoldersDataSource getDataSourceFolder() {
		if (datasourceFolder == null) {
			datasourceFolder =
				new TimeLockFoldersDataSource(this);
		}
		return datasourceFolder;
	}

	/**
	 * The base class handles the contents source it gets from getMeobuDataSource; these overrides
	 * open and close the folder source alongside it.
	 */
	@Override
	protected void resumeMeobuSQLite() {
		super.resumeMeobuSQLite();
		if (supportMeobuSQLite()) {
			getDataSourceFolder().open();
		}
	}

	@Override
	protected void pauseMeobuSQLite() {
		super.pauseMeobuSQLite();
		if (supportMeobuSQLite()) {
			getDataSourceFolder().close();
		}
	}

	/**
	 * The settings button opens SettingActivity through goSetting.
	 */
	private void setupSetting() {
		findViewById(R.id.setting).setOnClickListener(settingClick);
	}
	private void onSettingClick() {
		goSetting();
	}

	/**
	 * Override this method to perform create folder.
	 */
	protected void createFolder() {
	}

	/**
	 * Override this method to perform edit folder.
	 *
	 * @param folderid
	 *            the id of folder to edit.
	 * @return whether or not edit folder success.
	 */
	protected boolean editFolder(int folderid) {
		// By default no folder is edited, so a long press on a folder is not consumed.
		return false;
	}

	/**
	 * Override this method to change the folder selected state in multiple
	 * mode.
	 *
	 * @param folderid
	 *            the folder id to change selected state.
	 */
	protected void onSelectFolderInMultipleMode(int folderid) {
	}
}
