/*
 * Shows one vault folder as a shelf list of thumbnails and subfolders, and runs the import, delete
 * and export of its items. The folder id comes from the launching intent, and each resume reloads
 * the application's data for that folder on a background task, then rebuilds useList and redraws
 * through listHandler. Grid cells carry a tag that is an item's data id or a folder's negated id,
 * and the click, long-click, delete and save paths all decode that sign. Imports from files, URIs
 * or gallery items store each medium under new secret paths, add it to the application's data and
 * refresh the list; selected items can be deleted or decrypted back to public storage.
 */
package com.garrovex.timelock.android.activity;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrovex.timelock.android.NotesActivity;
import com.garrovex.timelock.android.R;
import com.garrovex.timelock.android.SafeActivity;
import com.garrovex.timelock.android.SettingActivity;
import com.garrovex.timelock.android.TimeLockActivity;
import com.garrovex.timelock.android.TimeLockApplication;
import com.garrovex.timelock.android.TimeLockApplication.ContentViewData;
import com.garrovex.timelock.android.TimeLockApplication.Data;
import com.garrovex.timelock.android.TimeLockApplication.FolderItemViewData;
import com.garrovex.timelock.android.TimeLockApplication.FolderItemViewData2;
import com.garrovex.timelock.android.TimeLockApplication.FoldersViewData;
import com.garrovex.timelock.android.TimeLockApplication.HeaderViewData;
import com.garrovex.timelock.android.TimeLockApplication.ItemViewData;
import com.garrovex.timelock.android.TimeLockApplication.ViewData;
import com.garrovex.timelock.android.ViewActivity;
import com.garrovex.timelock.android.VoicesActivity;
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

public class SafeActivity0_Full extends TimeLockActivity {

	/**
	 * Passes the cached passcode to the settings screen as an extra; the exit animation slides
	 * this screen out to the right.
	 */
	protected void goSetting() {
		Intent intent = new Intent(this, SettingActivity.class);
		intent.putExtra("intent_cache_passcode",
				getCachePasscode());

		startActivity(intent);
		overridePendingTransition(R.anim.hold_fade_in, R.anim.slide_out_to_right);
	}

	/**
	 * NOTES and VOICES open their own activities; every other folder id, user folders included,
	 * opens a new SafeActivity. The id travels in the folder extra, which getFolder reads back in
	 * the new screen.
	 */
	private void goFolder(int folder) {
		Intent intent;
		if( folder == TimeLockApplication.NOTES ) {
			intent = new Intent(this, NotesActivity.class);
		}else if( folder == TimeLockApplication.VOICES ) {
			intent = new Intent(this, VoicesActivity.class);
		}else {
			intent = new Intent(this, SafeActivity.class);
		}
		intent.putExtra("folder", folder);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}
	
	/**
	 * From ROOT, leaving clears the application's cache before finishing and plays sound pool
	 * entry 6 when the safe sound setting is on. From any other folder it only finishes, with a
	 * sideways animation.
	 */
	private void goBack() {
		if( getFolder() == TimeLockApplication.ROOT ) {
			((TimeLockApplication)getApplication()).cleanCache();
			finish();
			overridePendingTransition(R.anim.slide_in_from_top, R.anim.hold_fade_out);
			if( ((TimeLockApplication)getApplication()).getSoundSafe() ) {
				playMeobuSoundPool(6);
			}
		}else {
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
	}
	
	/**
	 * index is the item's position in getListData for this folder, as found by onClick, not its
	 * data id. The folder is passed too so the viewer can look up that same list.
	 */
	private void goView(int index) {
		Intent intent = new Intent(this, ViewActivity.class);
		intent.putExtra(ViewActivity.PARAM_INDEX_KEY, index);
		intent.putExtra("folder", getFolder());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold_fade_out);
	}

	/**
	 * The three arrays are parallel: slot i of a shelf row uses imgid[i], txtid[i] and
	 * imgcontainerid[i]. A row therefore holds at most four cells, and all three arrays must keep
	 * the same length and order.
	 */
	static final int imgid[] = new int[] {
		R.id.img1,
		R.id.img2,
		R.id.img3,
		R.id.img4
	};
	static final int txtid[] = new int[] {
		R.id.txt1,
		R.id.txt2,
		R.id.txt3,
		R.id.txt4
	};
	static final int imgcontainerid[] = new int[] {
		R.id.img1container,
		R.id.img2container,
		R.id.img3container,
		R.id.img4container
	};

	/**
	 * ROOT is the default when the intent has no folder extra.
	 */
	protected int getFolder() {
		return getIntent().getIntExtra("folder", TimeLockApplication.ROOT);
	}

	/**
	 * fromCreate is true from onCreate until the first refresh finishes. It forces that refresh to
	 * rebuild the whole list even if updateData reports no change.
	 */
	boolean fromCreate = false;
	/**
	 * The layout and title depend on the folder. ROOT uses its own layout, INTRUDER hides the add
	 * button, and SECURED and ATTACHMENTS use fixed titles. Any other id takes its name from the
	 * application's folder-name table and keeps the generic title if the lookup throws, for
	 * example when the id has no entry and getName is called on null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		fromCreate = true;
		super.onCreate(savedInstanceState);
		if( getFolder() == TimeLockApplication.ROOT ) {
			setContentView(R.layout.activity_safe);
		}else if( getFolder() == TimeLockApplication.INTRUDER ) {
			setContentView(R.layout.activity_safe_folder);
			((TextView)findViewById(R.id.title)).setText(R.string.safe_folder_spy_title);
			findViewById(R.id.add).setVisibility(View.GONE);
		}else if( getFolder() == TimeLockApplication.SECURED ) {
			setContentView(R.layout.activity_safe_folder);
			((TextView)findViewById(R.id.title)).setText(R.string.safe_folder_secured_title);
		}else if( getFolder() == TimeLockApplication.ATTACHMENTS ) {
			setContentView(R.layout.activity_safe_folder);
			((TextView)findViewById(R.id.title)).setText(R.string.attachment_folder);
		}else {
			setContentView(R.layout.activity_safe_folder);
			String name = getString(R.string.safe_folder_title);
			try {
				name = ((TimeLockApplication)getApplication()).getHashNodeForSafeActivityFolderName().get(getFolder()).getName();
			}catch(Exception e){}
			((TextView)findViewById(R.id.title)).setText(name);
		}
		
		// Listeners are wired once here; the list contents arrive later, from the refresh started
		// in onResume.
		setupList();
		setupButton();
		
		setupSetting();
	}
	
	/**
	 * This runs after onCreate and before onResume when state is restored. Clearing fromCreate
	 * here means the first refresh after a restore rebuilds the whole list only when updateData or
	 * refreshListData finds a change.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if( fromCreate ) {
			fromCreate = false;
		}
		super.onRestoreInstanceState(savedInstanceState);
		// The saved passcode only fills a cache that is null or empty; a passcode the application
		// already holds is kept.
		if( savedInstanceState.containsKey("cachePasscode") ) {
			String passcode = savedInstanceState.getString("cachePasscode");
			if( passcode != null ) {
				if( TimeLockApplication.cachePasscode() == null || TimeLockApplication.cachePasscode().length() <= 0 ) {
					TimeLockApplication.setCachePasscodeFromRestore(passcode);
				}
			}
		}
	}
	
	/**
	 * Multiple mode is ended before the refresh, so a resumed screen starts with no selection and
	 * with save and delete hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		onChangeMultipleMode(false);
		doResume();
	}
	
	/**
	 * Subclasses can override doResume to add work before the refresh or to replace it.
	 */
	protected void doResume() {
		doRefreshOnResume();
	}
	
	protected void doRefreshOnResume() {
		// updateData runs off the main thread and returns whether the folder data changed. That
		// Boolean chooses between a full list rebuild and the lighter header-only update.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result = ((TimeLockApplication)getApplication()).updateData(getDataSource(), getDataSourceFolder(), getFolder());
				// Thumbnails are 22.5 percent of the screen width: for 1080 pixels, 225 * 1080 /
				// 1000 = 243.
				TimeLockMediaFileLayer.THUMBNAIL_SIZE = (int) (225f * getResources().getDisplayMetrics().widthPixels / 1000);
				
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				
				// A change reported by updateData, or the first refresh after onCreate, rebuilds
				// the whole list. Otherwise refreshListData(false) may still rebuild if the node's
				// version or the row count changed.
				if( result || fromCreate ) {
					fromCreate = false;
					refreshListData();
				}else {
					refreshListData(false);
				}
				onPostUpdateData();
			}
		};
		// The helper comes from the base activity and starts the task; the result is handled on
		// the main thread in onPostExecute.
		executeVoidVoidBoolean(task);
	}
	
	/**
	 * Dismissing the delete and save dialogs here makes those tasks' onPostExecute skip its work,
	 * because each first checks whether its dialog is showing. onResume then refreshes the list
	 * anyway.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		onHideLoading();
		hideAddingLoading();
		onChangeMultipleMode(false);
		if( isLoadingDeleteShowing() ) {
			getLoadingDelete().dismiss();
		}
		if( isLoadingSaveBackShowing() ) {
			getLoadingSaveBack().dismiss();
		}
	}
	
	/**
	 * The cached passcode is saved so that onRestoreInstanceState can refill an empty cache when
	 * this activity is restored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cachePasscode", getCachePasscode());
	}
	
	/**
	 * Back first leaves multiple mode; only a second back leaves the folder.
	 */
	@Override
	public void onBackPressed() {
		if( isMultiple ) {
			onChangeMultipleMode(false);
		}else {
			goBack();
		}
	}
	
	/**
	 * Hook called after each resume refresh; it is empty here.
	 */
	protected void onPostUpdateData() {}
	
	protected void refreshListData() {
		refreshListData(true);
	}
	
	/**
	 * useListVersion holds the node's updatedDate from the last refresh; a different value means
	 * the folder changed and forces a full rebuild. It is 0 when the folder has no node.
	 */
	private long useListVersion;
	/**
	 * The adapter's data, read by listHandler.getMeobuListData. Each refresh replaces it rather
	 * than editing it.
	 */
	ArrayList<ViewData> useList;
	/**
	 * Copies the node's view data into a new list, so later changes to the node's list do not
	 * reach the adapter until the next refresh.
	 */
	private void refreshListData(boolean refreshList) {
		boolean refresh = refreshList;
		TimeLockNode node = ((TimeLockApplication)getApplication()).getNode(getFolder());
		ArrayList<ViewData> orgList = null;
		if( node != null ) {
			if( node.updatedDate != useListVersion ) {
				refresh = true;
			}
			useListVersion = node.updatedDate;
			orgList = node.getListViewData();
		}else {
			// With no node, the folder shows only the five padding rows built below.
			useListVersion = 0;
		}
		ArrayList<ViewData> useList;
		if( orgList == null ) {
			useList = new ArrayList<ViewData>();
		}else {
			useList = new ArrayList<ViewData>(orgList);
		}
		// A list of exactly one entry is dropped, and any list is then padded with empty rows up
		// to five. An empty folder or one with a single entry shows five empty rows; a folder with
		// three entries shows those three plus two empty rows.
		if( useList.size() == 1 ) {
			useList.clear();
		}
		for( int i = useList.size(); i < 5; i++ ) {
			useList.add(TimeLockApplication.emptyContentViewData());
		}
		// A change in row count forces a full rebuild, because the partial path below only rebinds
		// views that already exist.
		if( this.useList != null && this.useList.size() != useList.size() ) {
			refresh = true;
		}
		this.useList = useList;
		// Partial path: among the visible rows, only the first HeaderViewData row is rebound in
		// place, by handing its current child view to the adapter's getView; other visible rows
		// keep their content. getChildAt counts from the first visible position, so row 7 with row
		// 5 first visible is child 2.
		if( refresh == false ) {
			ListView list = (ListView)findViewById(R.id.list);
			int start = list.getFirstVisiblePosition();
			int end = list.getLastVisiblePosition();
			for( int i = start; i <= end; i++ ) {
				if( this.useList.get(i) instanceof HeaderViewData ) {
					View view = list.getChildAt(i - start);
					list.getAdapter().getView(i, view, list);
					break;
				}
			}
		}else {
			listHandler.refresh();
		}
	}
	
	/**
	 * Five row layouts handed to MeobuListViewHandler, with the header layout listed twice. The
	 * view type passed to createMeobuView and updateMeobuView is compared with ViewDataType
	 * ordinals.
	 */
	final static int listChildrenLayoutIds [] = new int[]{
		R.layout.activity_safe_empty,
		R.layout.activity_safe_header,
		R.layout.activity_safe_content, 
		R.layout.activity_safe_header,
		R.layout.activity_safe_contentf
		};
	final MeobuListViewHandler<ViewData> listHandler = new MeobuListViewHandler<ViewData>(listChildrenLayoutIds) {
		@SuppressWarnings("unchecked")
		@Override
		public ArrayList<ViewData> getMeobuListData() {
			return useList;
		}
		
		// Runs once for each new row view. For content and folder shelf rows it sets a bottom
		// padding of 4 * widthPixels / densityDpi (1080 / 480 = 2.25 gives 9 pixels). It also
		// attaches the shared click and long-click listeners to all four cells, which then act on
		// the tag set in updateMeobuView.
		@Override
		public View createMeobuView(int position, int type, ViewGroup parent) {
			View view = super.createMeobuView(position, type, parent);
						
			if( type == ViewData.ViewDataType.GroupContent.ordinal()
			|| type == ViewData.ViewDataType.GroupFolders.ordinal() ) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				float realDensity = (float)metrics.widthPixels * 1f / (float)metrics.densityDpi;
				int padding = (int) (4f * realDensity);
				view.findViewById(R.id.shelfContainer).setPadding(0, 0, 0, padding);
				for( int i = 0; i < imgid.length; i++ ) {
					View pv = view.findViewById(imgcontainerid[i]);
					pv.setOnClickListener(click);
					pv.setOnLongClickListener(longClick);
				}
			}
			// The folder header text never changes, so it is set on creation and updateMeobuView
			// leaves it alone.
			if( type == ViewData.ViewDataType.GroupFolderHeader.ordinal() ) {
				((TextView)view.findViewById(R.id.title)).setText(R.string.safe_folder_title);
			}
			
			return view;
		}


		// Rebinds a row, which may be recycled. Header rows show the entry's time; shelf rows fill
		// one cell for each item or folder in the entry and hide the rest.
		@Override
		public void updateMeobuView(int position, int type, View view) {
			ViewData viewData = getMeobuItem(position);
			switch (ViewData.ViewDataType.values()[type]) {
				case GroupEmpty:
				case GroupFolderHeader:
					break;
				case GroupHeader:
					TextView title = (TextView) view
							.findViewById(R.id.title);
					if (viewData != null && title != null) {
						title.setText(viewData.getTime());
					}
					break;
				default:
					if( viewData == null ) {
						for( int i = 0; i < imgcontainerid.length; i++ ) {
							view.findViewById(imgcontainerid[i]).setBackgroundColor(0xff545454);
						}
					}
					for( int i = 0; i < viewData.getCount(); i++ ) {
						Object obj = null;
						if( viewData instanceof ContentViewData ) {
							obj = ((ContentViewData)viewData).getItems().get(i);
						}else if( viewData instanceof FoldersViewData ) {
							obj = ((FoldersViewData)viewData).getFolderItems().get(i);
						}
						if( obj != null ) {
							// The tag is the data id for an item and the negated data id for a
							// folder, so folder 12 is tagged -12. click, longClick, onDeleteClick
							// and onSaveClick all depend on this sign.
							int id = 0;
							if( obj instanceof ItemViewData ) {
								id = ((ItemViewData) obj).getDataId();
							}else if( obj instanceof FolderItemViewData ) {
								id = -((FolderItemViewData) obj).getDataId();
							}
							View container = view.findViewById(imgcontainerid[i]);
							container.setVisibility(View.VISIBLE);
							container.setTag(id);
							// Background order: a selected cell is white, an unselected folder
							// transparent, an unselected item grey 0xff545454. Every bind sets one
							// of these, so a recycled view never keeps a stale selection colour.
							if( getSelectedList().containsKey(id) ) {
								container.setBackgroundColor(0xffffffff);
							}else if( id < 0 ) {//folder
								container.setBackgroundColor(Color.TRANSPARENT);
							}else {
								container.setBackgroundColor(0xff545454);
							}
							
							FullWidthImageView imgview = (FullWidthImageView) view.findViewById(imgid[i]);
							// The launcher icon is set first as a placeholder, so a recycled cell
							// does not show the previous thumbnail while displayMeobuImage loads
							// the new one.
							if( obj instanceof ItemViewData ) {
								imgview.setImageBitmap(getDefaultBackground());
								displayMeobuImage(((ItemViewData) obj).getViewThumbnailPath(),
										imgview);
							}else if( obj instanceof FolderItemViewData ) {
								// Folder view types 1 to 5 pick a built-in icon (secured,
								// intruder, notes, voices, attachments); any other type uses the
								// generic folder icon.
								switch (((FolderItemViewData) obj).getFolderViewType()) {
								case 2:
									imgview.setImageBitmap(getSpyFolder());
									break;
								case 3:
									imgview.setImageBitmap(getNotesFolder());
									break;
								case 4:
									imgview.setImageBitmap(getVoicesFolder());
									break;
								case 1:
									imgview.setImageBitmap(getSecuredFolder());
									break;
								case 5:
									imgview.setImageBitmap(getAttachmentsFolder());
									break;
								default:
									imgview.setImageBitmap(getDefaultFolder());
									break;
								}
								
							}
							View txt = view.findViewById(txtid[i]);
							if( txt!=null && txt instanceof TextView ) {
								// Only FolderItemViewData2 shows a name, and only for types
								// outside 1 to 5. Built-in folders hide the label with INVISIBLE,
								// so the cell keeps its layout space.
								if( obj instanceof FolderItemViewData2 ) {
									switch (((FolderItemViewData) obj).getFolderViewType()) {
									case 2:
									case 3:
									case 4:
									case 1:
									case 5:
										txt.setVisibility(View.INVISIBLE);
										break;
									default:
										txt.setVisibility(View.VISIBLE);
										((TextView)txt).setText(((FolderItemViewData2)obj).getFolderName());
										break;
									}
								}
							}
						}
					}
					// Cells past the entry's count are hidden; a row with 3 entries hides the
					// fourth cell. click ignores cells that are not VISIBLE.
					for( int i = viewData.getCount(); i < imgid.length; i++ ) {
						view.findViewById(imgcontainerid[i]).setVisibility(View.INVISIBLE);
					}
					break;
			}
		}
	};
	
	/**
	 * Resets each selected cell to the item grey and empties the selection. It is reached only
	 * through doChangeMultipleMode when the mode turns off.
	 */
	private void clearMultiple() {
		for( View view : getSelectedList().values() ) {
			view.setBackgroundColor(0xff545454);
		}
		getSelectedList().clear();
		isMultiple = false;
	}
	
	private void setupList() {
		listHandler.setListView(this, R.id.list);
	}
	
	/**
	 * Each icon is decoded from resources on first use and then kept, so rebinding rows does not
	 * decode it again.
	 */
	Bitmap defaultBackground;
	Bitmap defaultFolder;
	Bitmap securedFolder;
	Bitmap spyFolder;
	Bitmap notesFolder;
	Bitmap voicesFolder;
	Bitmap attachmentsFolder;
	
	Bitmap getDefaultFolder() {
		if( defaultFolder == null ) {
			defaultFolder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_normal);
		}
		return defaultFolder;
	}
	
	Bitmap getSecuredFolder() {
		if( securedFolder == null ) {
			securedFolder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_secured);
		}
		return securedFolder;
	}
	
	
	Bitmap getSpyFolder() {
		if( spyFolder == null ) {
			spyFolder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_intruder);
		}
		return spyFolder;
	}
	
	Bitmap getNotesFolder() {
		if( notesFolder == null ) {
			notesFolder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_notes);
		}
		return notesFolder;
	}
	
	Bitmap getVoicesFolder() {
		if( voicesFolder == null ) {
			voicesFolder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_voice);
		}
		return voicesFolder;
	}

	Bitmap getAttachmentsFolder() {
		if( attachmentsFolder == null ) {
			attachmentsFolder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_attachment);
		}
		return attachmentsFolder;
	}
	
	Bitmap getDefaultBackground() {
		if( defaultBackground == null ) {
			defaultBackground = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		}
		return defaultBackground;
	}
	
	/**
	 * isMultiple is the selection-mode flag. selectedList maps a tag id to the cell view showing
	 * it and is created lazily; in this class only non-negative item tags are added, because
	 * folder taps go to the folder hooks.
	 */
	private boolean isMultiple = false;
	private Hashtable<Integer, View> selectedList = null;
	private Hashtable<Integer, View> getSelectedList() {
		if( selectedList == null ) {
			selectedList = new Hashtable<Integer, View>();
		}
		return selectedList;
	}

	/**
	 * Ignored in multiple mode, returning false so the press is not consumed. A folder cell goes
	 * to editFolder with the positive folder id and returns its result. An item cell is put in the
	 * selection before the mode turns on, and it stays selected because clearing happens only when
	 * the mode turns off.
	 */
	private final View.OnLongClickListener longClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if( isMultiple ) {
				return false;
			}
			int id = getViewTag(v);
			if( id < 0 ) {
				return editFolder(-id);
			}else {
				getSelectedList().put(id, v);
				onChangeMultipleMode(true);
				v.setBackgroundColor(0xffffffff);//Not Transparent
			}
			return true;
		}
	};
	
	/**
	 * Hidden cells are ignored. In multiple mode an item tap toggles its selection, and removing
	 * the last selected item ends the mode; a folder tap goes to onSelectFolderInMultipleMode.
	 * Outside multiple mode the tag goes to onClick(int).
	 */
	private final View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View view) {
			if( view == null ) {
				return;
			}
			if( view.getVisibility() != View.VISIBLE ) {
				return;
			}
			int id = getViewTag(view);
			
			if( isMultiple ) {
				if( id < 0 ) {
					onSelectFolderInMultipleMode(-id);
				}else if( getSelectedList().containsKey(id) == false ) {
					getSelectedList().put(id, view);
					view.setBackgroundColor(0xffffffff);//Not Transparent
				}else {
					getSelectedList().remove(id);
					view.setBackgroundColor(0xff545454);
					if( getSelectedList().isEmpty() ) {
						onChangeMultipleMode(false);
					}
				}
			}else {
				SafeActivity0_Full.this.onClick(id);
			}
		}
	};
	
	/**
	 * Hooks for subclasses. Here a folder tap in multiple mode does nothing, and editFolder
	 * returns false, so a long press on a folder is not consumed.
	 */
	protected void onSelectFolderInMultipleMode(int folderid) {}
	
	protected boolean editFolder(int folderid) {
		return false;
	}
	
	/**
	 * The toast and the clearing of the selection run only on a real change, but button visibility
	 * is applied on every call. Turning the mode off shows add and hides save and delete; turning
	 * it on swaps them. In INTRUDER the add button is never touched, since onCreate already hid
	 * it.
	 */
	private void onChangeMultipleMode(boolean isMultiple) {
		if( this.isMultiple != isMultiple ) {
			doChangeMultipleMode(isMultiple);
			this.isMultiple = isMultiple;
		}
		
		if( !isMultiple ) {
			if( getFolder() != TimeLockApplication.INTRUDER ) {
				findViewById(R.id.add).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.save).setVisibility(View.GONE);
			findViewById(R.id.delete).setVisibility(View.GONE);
		}else {
			if( getFolder() != TimeLockApplication.INTRUDER ) {
				findViewById(R.id.add).setVisibility(View.GONE);
			}
			findViewById(R.id.save).setVisibility(View.VISIBLE);
			findViewById(R.id.delete).setVisibility(View.VISIBLE);
		}
	}
	
	private void doChangeMultipleMode(boolean isMultiple) {
		Toast.makeText(this, "Multiple Selection Mode: " + (isMultiple ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
		if( !isMultiple ) {
			clearMultiple();
		}
	}
	
	/**
	 * A non-negative id is an item: a linear search finds its position in the folder's list data,
	 * and that position goes to goView. An id that is not in the list is ignored. A negative id
	 * opens folder -id.
	 */
	protected void onClick(int id) {
		Log.d("meobudebug", "clicked on id: " + id);
		if( id >= 0 ) {
			ArrayList<Data> data = ((TimeLockApplication)getApplication()).getListData(getFolder());
			int index = -1;
			for( int i = 0; i < data.size(); i++ ) {
				if( data.get(i).getDataId() == id ) {
					index = i;
					break;
				}
			}
			if( index >= 0 ) {
				goView(index);
			}
		}else {
			goFolder(-id);
		}
	}
	
	/**
	 * Shake detection is enabled, and a detected shake acts like back, without the multiple-mode
	 * step.
	 */
	@Override
	protected boolean supportMeobuShakeDetection() {
		return true;
	}

	@Override
	protected void onMeobuShakeDetected() {
		goBack();
	}

	private void setupButton() {
		findViewById(R.id.add).setOnClickListener(addClick);
		findViewById(R.id.folder).setOnClickListener(folderClick);
		findViewById(R.id.delete).setOnClickListener(deleteClick);
		findViewById(R.id.save).setOnClickListener(saveClick);
	}
	
	private final View.OnClickListener folderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onFolderClick();
		}
	};

	/**
	 * createFolder is an empty hook here; both the folder button and the last add option call it.
	 */
	protected void createFolder() {}
	
	private void onFolderClick() {
		createFolder();
	}
	
	private final View.OnClickListener addClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			onAddClick();
		}
	};
	
	/**
	 * The last option is dropped in INTRUDER or when setting keys[1] is off, so of five options
	 * only the first four appear. Icons are picked by the same position, so the option strings and
	 * the icons must stay in the same order.
	 */
	protected void onAddClick() {
		String[] texts = getResources().getStringArray(R.array.safe_add_options);
		if( getFolder() == TimeLockApplication.INTRUDER 
		|| !((TimeLockApplication)getApplication()).getMeobuSettingsBoolean(TimeLockSettingDataSource.keys[1]) ) {
			String[] temp = texts;
			texts = new String[temp.length - 1];
			for( int i = 0; i < texts.length; i++ ) {
				texts[i] = temp[i];
			}
		}
		final int[] icons = {
			R.drawable.icon_import_photo,
			R.drawable.icon_import_video,
			R.drawable.icon_import_capture,
			R.drawable.icon_import_record,
			R.drawable.icon_import_folder,
		};
		ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, android.R.id.text1, texts) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setBackgroundColor(0xff545454);
				tv.setTextColor(0xfff7f7f7);
				tv.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
				// Converts 10 dp to pixels with rounding: at density 3.0, 30 + 0.5 truncates to
				// 30.
				int dp10 = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp10);
				return v;
			}
		};
		// Choices 0 to 3 start photo pick, video pick, photo capture and video capture; any higher
		// choice creates a folder. onShowLoading runs once the dialog is shown, and onHideLoading
		// runs when a choice is made.
		new AlertDialog.Builder(this)
			.setTitle(R.string.safe_add_message)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onHideLoading();
					if( which == 0 ) {
						startMeobuGalleryPhotosPick();
					}else if( which == 1 ) {
						startMeobuGalleryVideosPick();
					}else if( which == 2 ) {
						startMeobuCameraPhotoCapture();
					}else if( which == 3 ) {
						startMeobuCameraVideoCapture();
					}else{
						createFolder();
					}
				}
			})
			.create().show();
		onShowLoading();
	}
	
	/**
	 * The failure values are offsets added to the URI import's error count. COUNT_GOOGLE_OFFLINE
	 * equals COUNT_FAIL_GOOGLE_OFFLINE plus COUNT_FAIL_FILEBROWSE (2508 + 5016 = 7524), so
	 * onPostExecute can tell which offsets were added by range. COUNT_FILE_NOT_FOUND gates the
	 * fifth URI try.
	 */
	private static final int COUNT_FILE_NOT_FOUND = 3;
	private static final int COUNT_GOOGLE_OFFLINE = 7524;
	
	private static final int COUNT_FAIL_GOOGLE_OFFLINE = 2508;
	private static final int COUNT_FAIL_FILEBROWSE = 5016;
	
	/**
	 * Picker and camera callbacks route by media type. Captured files and captured URIs are
	 * deleted after import; picked files, URIs and gallery items are not.
	 */
	@Override
	public boolean supportMeobuGalleryDeleteAfterPicking() {
		return true;
	}

	@Override
	protected void onMeobuGalleryPhotosPicked(Uri[] uri) {
		startAddItem(uri, ItemViewData.ItemViewDataType.Photo.ordinal());
	}

	@Override
	protected void onMeobuGalleryPhotosPicked(File[] file) {
		startAddItem(file, ItemViewData.ItemViewDataType.Photo.ordinal());
	}

	@Override
	protected void onMeobuGalleryPhotosPicked(MeobuGalleryItem[] item) {
		startAddItem(item, ItemViewData.ItemViewDataType.Photo.ordinal(), false);
	}
	
	@Override
	protected void onMeobuGalleryVideosPicked(Uri[] uri) {
		startAddItem(uri, ItemViewData.ItemViewDataType.Video.ordinal());
	}

	@Override
	protected void onMeobuGalleryVideosPicked(File[] file) {
		startAddItem(file, ItemViewData.ItemViewDataType.Video.ordinal());
	}

	@Override
	protected void onMeobuCameraPhotoCaptured(File file) {
		File[] files = new File[]{file};
		startAddItem(files, ItemViewData.ItemViewDataType.Photo.ordinal(), true);
	}

	@Override
	protected void onMeobuCameraVideoCaptured(File file) {
		File[] files = new File[]{file};
		startAddItem(files, ItemViewData.ItemViewDataType.Video.ordinal(), true);
	}

	@Override
	protected void onMeobuCameraVideoCaptured(Uri uri) {
		Uri[] uris = new Uri[]{uri};
		startAddItem(uris, ItemViewData.ItemViewDataType.Video.ordinal(), true);
	}
	
	/**
	 * One non-cancellable progress dialog, created lazily and shared by the three import paths;
	 * progress updates rewrite its message.
	 */
	private AlertDialog loading;
	protected boolean isLoadingShowing() {
		return loading!=null && loading.isShowing();
	}

	protected AlertDialog getLoading() {
		if( loading == null ) {
			loading = new AlertDialog.Builder(this)
			.setMessage(R.string.safe_add_processing)
			.setCancelable(false)
			.create();
		}
		return loading;
	}
	
	protected void showAddingLoading() {
		if( !isFinishing() ) {
			getLoading().setMessage(getString(R.string.safe_add_processing));
			getLoading().show();
			onShowLoading();
		}
	}
	
	/**
	 * Exceptions from dismiss are swallowed, so onPause and each onPostExecute can call this at
	 * any time. onHideLoading runs only if the dialog was actually showing.
	 */
	protected void hideAddingLoading() {
		try {
			if( isLoadingShowing() ) {
				getLoading().dismiss();
				onHideLoading();
			}
		}catch(Exception e){}
	}

	private void startAddItem(final File[] mediaFiles, final int type) {
		startAddItem(mediaFiles, type, false);
	}
	
	private void startAddItem(final File[] mediaFiles, final int type, final boolean delete) {
		startAddItem(mediaFiles, type, delete, getFolder());
	}
	
	/**
	 * Each file gets a new pair of secret paths. storeMediaFromFile writes the media there, and
	 * addData records it in the given folder with the file's last-modified time. On any exception
	 * both paths are deleted and the error count grows, so a failed file leaves no partial output
	 * and the loop moves on. The task returns the number of failed files.
	 */
	protected void startAddItem(final File[] mediaFiles, final int type, final boolean delete, final int folder) {
		showAddingLoading();
		OneByOnePercentAsyncTask<Void, Integer> task = new OneByOnePercentAsyncTask<Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... arg0) {
				if( mediaFiles == null ) {
					return 0;
				}
				int error = 0;
				total = mediaFiles.length;
				boolean useExternal = ((TimeLockApplication)getApplication()).getExternalStoreEnable();
				for( int i = 0; i < mediaFiles.length; i++ ) {
					// index is set 1-based before each file and progress is published. The task
					// itself is passed to storeMediaFromFile as its last argument.
					index = i+1;
					doPublishProgressFull(-1, -1);
					File file = mediaFiles[i];
					String paths[] = TimeLockMediaFileLayer.generateSecretPaths(SafeActivity0_Full.this, useExternal);
					try {
						TimeLockMediaFileLayer.storeMediaFromFile(file, type, paths, this);
						((TimeLockApplication)getApplication()).addData(paths, type, getDataSource(), getDataSourceFolder(), file.lastModified(), folder);
						// The source is deleted only after it has been stored and recorded; a
						// failed file is kept.
						if( delete ) {
							try {
								file.delete();
							}catch(Exception e){}
						}
					} catch (Exception e) {
						Log.w("meobuwarning", "Create file fail: " + e.getMessage());
						e.printStackTrace();
						error ++;
						try {
							new File(paths[0]).delete();
						}catch(Exception e2) {}
						try {
							new File(paths[1]).delete();
						}catch(Exception e2) {}
					}
				}
				return error;
			}
			
			// When values[0] is at most 8888 and the dialog is showing, the dialog message is
			// rebuilt. values[1] and values[2] fill the progress string. values[3] and values[4]
			// are divided by 1048576 and printed with two decimals, so 5242880 becomes 5.00, and a
			// negative value prints as ?. The size line is added when either of them is
			// non-negative.
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if( values[0] <= 8888 && isLoadingShowing() ) {
					String message;
					message = String.format(getString(R.string.safe_add_percentage_processing), values[1], values[2]);
					if( values[3] >= 0 || values[4] >= 0 ) {
					
						String size = String.format("%.2f", (float)values[3] / (1024*1024));
						String total = String.format("%.2f", (float)values[4] / (1024*1024));
						message += "\n" + (values[3] < 0 ? "?" : size)
								+ "/" + (values[4] < 0 ? "?" : total);
					}
					getLoading().setMessage(message);
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				hideAddingLoading();
				// A single failure shows a plain toast; several failures show the count. The items
				// that were added are shown either way.
				if( result > 0 ) {
					refreshListData();
					if( result == 1 ) {
						Toast.makeText(SafeActivity0_Full.this, R.string.safe_add_notsupport, Toast.LENGTH_SHORT).show();
					}else {
						String message = String.format(getString(R.string.safe_add_notsupport_count), result);
						Toast.makeText(SafeActivity0_Full.this, message, Toast.LENGTH_SHORT).show();
					}
				}else {
					// When nothing failed, the sources were not deleted and the platform is older
					// than KitKat, the user is offered deletion of the source files.
					refreshListData();
					if( !delete && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
						DialogInterface.OnClickListener delete = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for( int i = 0; i < mediaFiles.length; i++ ) {
									try {
										mediaFiles[i].delete();
									}catch(Exception e){}
								}
							}
						};
						new AlertDialog.Builder(SafeActivity0_Full.this)
						.setMessage(R.string.safe_import_delete_source)
						.setPositiveButton(R.string.safe_delete_confirm_yes, delete)
						.setNegativeButton(R.string.safe_delete_confirm_no, null)
						.create()
						.show();
					}
				}
			}
		};
		executeVoid(task);
	}

	private void startAddItem(final Uri[] mediaUris, final int type) {
		startAddItem(mediaUris, type, false);
	}
	
	private void startAddItem(final Uri[] mediaUris, final int type, final boolean delete) {
		startAddItem(mediaUris, type, delete, getFolder());
	}
	
	/**
	 * Each URI is tried up to five ways, stopping at the first that stores the media: a
	 * ParcelFileDescriptor, the file path for file URIs, an AssetFileDescriptor, a stream copied
	 * to a temp file, and a last stream copy gated by the not-found count. After each failed try
	 * both secret paths are deleted, so the next try starts clean. Failures go to a temporary log
	 * file that messageImpportSupport can attach to a support mail.
	 */
	protected void startAddItem(final Uri[] mediaUris, final int type, final boolean delete, final int folder) {
		showAddingLoading();
		OneByOnePercentAsyncTask<Void, Integer> task = new OneByOnePercentAsyncTask<Void, Integer>() {
			// logTemp and logPS live on the task so doInBackground, onProgressUpdate and
			// onPostExecute share one log. If the log cannot be created, logPS stays null and all
			// logging is skipped.
			File logTemp = null;
			PrintStream logPS = null;
			@Override
			protected Integer doInBackground(Void... arg0) {
				if( mediaUris == null ) {
					return 0;
				}
				
				// error counts failed URIs; the two flags make sure each offset is added at most
				// once per run.
				int error = 0;
				boolean errorGoogleOffline = false;
				boolean errorFileNotFound = false;
				total = mediaUris.length;
				
				try {
					logTemp = MeobuFileTools.tempLog(SafeActivity0_Full.this);
					logPS = new PrintStream(logTemp);
				}catch(Exception e){}
				
				boolean useExternal = ((TimeLockApplication)getApplication()).getExternalStoreEnable();
				for( int i = 0; i < mediaUris.length; i++ ) {
					index = i+1;
					doPublishProgressFull(-1, -1);
					if( logPS != null ) {
						logPS.println("##########Item." + i + "##########" + String.valueOf(mediaUris[i]));
					}
					String paths[] = TimeLockMediaFileLayer.generateSecretPaths(SafeActivity0_Full.this, useExternal);
					long date = 0;
					boolean done = false;
					// fileNotFoundCount counts the tries for this URI (1, 3 and 4) that threw
					// FileNotFoundException.
					int fileNotFoundCount = 0;
					
					/*FileDescriptor 1st try*/
					{
						// First try: the content resolver opens a descriptor and the media is
						// stored from it; the stream and the descriptor are closed in finally
						// whether or not the store worked.
						ParcelFileDescriptor pfd = null;
						FileInputStream fis = null;
						try {
							pfd = getContentResolver().openFileDescriptor(mediaUris[i], "r"); 
							FileDescriptor fd = pfd.getFileDescriptor();
							fis = new FileInputStream(fd);
							TimeLockMediaFileLayer.storeMediaFromDescriptor(fd, fis, type, paths, this);
							done = true;
							Log.d("meobudebug", "import at 1st try");
						} catch (FileNotFoundException e) {
							++fileNotFoundCount;
							if( logPS != null ) {
								try {
									logPS.println("###1st try###");
									e.printStackTrace(logPS);
								}catch(Exception e2){}
							}
						} catch (Exception e) {
							if( logPS != null ) {
								try {
									logPS.println("###1st try###");
									e.printStackTrace(logPS);
								}catch(Exception e2){}
							}
						}finally {
							if( fis != null ) {
								try {
									fis.close();
								}catch(Exception e){}
								fis = null;
							}
							if( pfd != null ) {
								try {
									pfd.close();
								}catch(Exception e){}
								pfd = null;
							}
						}
					}
					/*FileDescriptor 1st end*/
					if( !done ) {
						try {
							new File(paths[0]).delete();
						}catch(Exception e2) {}
						try {
							new File(paths[1]).delete();
						}catch(Exception e2) {}
					}
					
					/*file Path 2nd try*/
					if( !done && mediaUris[i].getScheme().contains("file") ) {
						try {
							File file = new File(mediaUris[i].getPath());
							if( file.exists() ) {
								TimeLockMediaFileLayer.storeMediaFromFile(file, type, paths, this);
								done = true;
								date = file.lastModified();
								Log.d("meobudebug", "import at 2nd try");
							}
						}catch(Exception e) {
							if( logPS != null ) {
								try {
									logPS.println("###2nd try###");
									e.printStackTrace(logPS);
								}catch(Exception e2){}
							}
						}
						if( !done ) {
							try {
								new File(paths[0]).delete();
							}catch(Exception e2) {}
							try {
								new File(paths[1]).delete();
							}catch(Exception e2) {}
						}
					}
					/*file Path 2nd try end*/
					
					
					/*AssetFileDescriptor 3rd try*/
					if( !done ) {
						// Third try: the same steps as the first, through an AssetFileDescriptor.
						AssetFileDescriptor pfd = null;
						FileInputStream fis = null;
						try {
							pfd = getContentResolver().openAssetFileDescriptor(mediaUris[i], "r"); 
							FileDescriptor fd = pfd.getFileDescriptor();
							fis = new FileInputStream(fd);
							TimeLockMediaFileLayer.storeMediaFromDescriptor(fd, fis, type, paths, this);
							done = true;
							Log.d("meobudebug", "import at 3rd try");
						} catch (FileNotFoundException e) {
							++fileNotFoundCount;
							if( logPS != null ) {
								try {
									logPS.println("###3rd try###");
									e.printStackTrace(logPS);
								}catch(Exception e2){}
							}
						} catch (Exception e) {
							if( logPS != null ) {
								try {
									logPS.println("###3rd try###");
									e.printStackTrace(logPS);
								}catch(Exception e2){}
							}
						}finally {
							if( fis != null ) {
								try {
									fis.close();
								}catch(Exception e){}
								fis = null;
							}
							if( pfd != null ) {
								try {
									pfd.close();
								}catch(Exception e){}
								pfd = null;
							}
						}
						if( !done ) {
							try {
								new File(paths[0]).delete();
							}catch(Exception e2) {}
							try {
								new File(paths[1]).delete();
							}catch(Exception e2) {}
						}
					}
					/*AssetFileDescriptor 3rd try end*/
					
					
					
					/*inputStream 4th try*/
					if( !done ) {
						InputStream is = null;
						File tempFile = null;
						try {
							is = getContentResolver().openInputStream(mediaUris[i]);
							// Try 4 copies the stream to a temp file first, because storeMediaFromFile
							// takes a File; the copy is deleted afterwards.
							tempFile = File.createTempFile("mbu", null);
							MeobuFileTools.copy(is, tempFile);
							TimeLockMediaFileLayer.storeMediaFromFile(tempFile, type, paths, this);
							done = true;
							Log.d("meobudebug", "import at 4th try");
						}catch(FileNotFoundException e) {
							++fileNotFoundCount;
							if( logPS != null ) {
								try {
									logPS.println("###4th try###");
									e.printStackTrace(logPS);
								}catch(Exception e2){}
							}
						}catch(Exception e) {
							if( logPS != null ) {
								try {
									logPS.println("###4th try###");
									e.printStackTrace(logPS);
								}catch(Exception e2){}
							}
						}finally {
							if( is != null ) {
								try {
									is.close();
								}catch(Exception e) {}
								is = null;
							}
							if( tempFile != null ) {
								tempFile.delete();
							}
						}
						if( !done ) {
							try {
								new File(paths[0]).delete();
							}catch(Exception e2) {}
							try {
								new File(paths[1]).delete();
							}catch(Exception e2) {}
						}
					}
					/*inputStream 4th try end*/
					
					
					/*New FileDescriptor 5th try*/
					if( !done && fileNotFoundCount < COUNT_FILE_NOT_FOUND ) {
						ParcelFileDescriptor pfd = null;
						AssetFileDescriptor afd = null;
						InputStream is = null;
						try {
							pfd = getContentResolver().openFileDescriptor(mediaUris[i], "r");
							is = new FileInputStream(pfd.getFileDescriptor());
						}catch(Exception e) {
							if( logPS != null ) {
								try {
									logPS.println("###5th.1 try###");
									e.printStackTrace(logPS);
								}catch(Exception e2){}
							}
							if( pfd != null ) {
								try {
									pfd.close();
								}catch(Exception e2) {}
								pfd = null;
							}
							if( is != null ) {
								try {
									is.close();
								}catch(Exception e2) {}
								is = null;
							}
						}
						if( is == null ) {
							try {
								afd = getContentResolver().openAssetFileDescriptor(mediaUris[i], "r");
								is = new FileInputStream(afd.getFileDescriptor());
							}catch(Exception e) {
								if( logPS != null ) {
									try {
										logPS.println("###5th.2 try###");
										e.printStackTrace(logPS);
									}catch(Exception e2){}
								}
								if( afd != null ) {
									try {
										afd.close();
									}catch(Exception e2) {}
									afd = null;
								}
								if( is != null ) {
									try {
										is.close();
									}catch(Exception e2) {}
									is = null;
								}
							}
						}
						if( is != null ) {
							File tempFile = null;
							try {
								tempFile = File.createTempFile("mbu", null);
								MeobuFileTools.copy(is, tempFile);
								TimeLockMediaFileLayer.storeMediaFromFile(tempFile, type, paths, this);
								done = true;
								Log.d("meobudebug", "import at 5th try");
							}catch(Exception e) {
								if( logPS != null ) {
									try {
										logPS.println("###5th.3 try###");
										e.printStackTrace(logPS);
									}catch(Exception e2){}
								}
							}finally {
								if( tempFile != null ) {
									tempFile.delete();
								}
							}
							if( !done ) {
								try {
									new File(paths[0]).delete();
								}catch(Exception e2) {}
								try {
									new File(paths[1]).delete();
								}catch(Exception e2) {}
							}
						}
						if( is != null ) {
							try {
								is.close();
							}catch(Exception e) {}
							is = null;
						}
						if( pfd != null ) {
							try {
								pfd.close();
							}catch(Exception e2) {}
							pfd = null;
						}
						if( afd != null ) {
							try {
								afd.close();
							}catch(Exception e2) {}
							afd = null;
						}
					}
					/*New FileDescriptor 5th try end*/
					if( done ) {
						if( date == 0 ) {
							try{
								date = MeobuGalleryHandler.queryMediaDate(SafeActivity0_Full.this, mediaUris[i]);
							}catch(Exception e){date = System.currentTimeMillis();}
						}
						if( date == 0 ) {
							date = System.currentTimeMillis();
						}
						try {
							((TimeLockApplication)getApplication()).addData(paths, type, getDataSource(), getDataSourceFolder(), date, folder);
						}catch(Exception e) {
							++error;
							if( logPS != null ) {
								try {
									logPS.println("###New problem###");
									e.printStackTrace(logPS);
								}catch(Exception e2){}
							}
						}
					}else {
						// A failed URI adds 1. The first failure of a URI containing
						// com.google.android.apps also adds 2508, and the first other failure with
						// at least two not-found tries adds 5016. Three failures, one of them with
						// two not-found tries, give 3 + 5016 = 5019.
						++error;
						if( mediaUris[i].toString().contains("com.google.android.apps") ) {//Google Drive
							if( !errorGoogleOffline ) {
								errorGoogleOffline = true;
								error += COUNT_FAIL_GOOGLE_OFFLINE;
							}
						}
						else if( fileNotFoundCount > 1 && !errorFileNotFound ) {
							errorFileNotFound = true;
							error += COUNT_FAIL_FILEBROWSE;
						}
					}
					// Deleting a source after a successful import: file URIs delete the file. A
					// content URI whose last segment parses as an id is deleted through the Images
					// or Video media URI, chosen by type; any other URI is deleted through itself.
					// Errors are ignored.
					if( done ) {
						if( delete ) {
							try {
								if( mediaUris[i].getScheme().contains("file") ) {
									new File(mediaUris[i].getPath()).delete();
								}else {
									long id = -1;
									try {
										id = ContentUris.parseId(mediaUris[i]);
									}catch(Exception e2){}
									if( id < 0 ) {
										getContentResolver().delete(mediaUris[i], null, null);
									}else {
										Uri deleteUri;
										if( type == ItemViewData.ItemViewDataType.Photo.ordinal() ) {
											deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
										}else {
											deleteUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
										}
										getContentResolver().delete(deleteUri, null, null);
									}
								}
							}catch(Exception e){}
						}
					}
				}
				// The log is flushed and closed before returning, so the file is complete when
				// onPostExecute may attach it.
				if( logPS != null ) {
					try {
						logPS.flush();
					}catch(Exception e){}
					try {
						logPS.close();
					}catch(Exception e){}
					logPS = null;
				}
				return error;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Progress events whose values[0] is above 8888 write values[1] into the log as
				// [n] and leave the dialog alone.
				if( values[0] > 8888 ) {
					if( logPS != null ) {
						try {
							logPS.println("[" + values[1] + "]");
						}catch(Exception e){}
					}
				}else if( isLoadingShowing() ) {
					String message;
					message = String.format(getString(R.string.safe_add_percentage_processing), values[1], values[2]);
					if( values[3] >= 0 || values[4] >= 0 ) {
					
						String size = String.format("%.2f", (float)values[3] / (1024*1024));
						String total = String.format("%.2f", (float)values[4] / (1024*1024));
						message += "\n" + (values[3] < 0 ? "?" : size)
								+ "/" + (values[4] < 0 ? "?" : total);
					}
					getLoading().setMessage(message);
				}
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				hideAddingLoading();
				if( result > 0 ) {
					boolean isFilebrowse = false;
					// The offsets are decoded from the highest down. Above 7524 both were added:
					// the offline dialog shows and 7524 is removed. Above 5016 the file-browse
					// toast shows; above 2508 the offline dialog shows. With neither, the support
					// dialog offers the log. In the example above, 5019 becomes 3.
					if( result > COUNT_GOOGLE_OFFLINE ) {
						new AlertDialog.Builder(SafeActivity0_Full.this)
							.setMessage(R.string.safe_add_google_offline)
							.setNeutralButton(R.string.btn_ok1, null)
							.create()
							.show();
						result = result - COUNT_GOOGLE_OFFLINE;
					}else if(result > COUNT_FAIL_FILEBROWSE) {
						Toast.makeText(SafeActivity0_Full.this, R.string.safe_add_notsupport_filebrowse, Toast.LENGTH_SHORT).show();
						result = result - COUNT_FAIL_FILEBROWSE;
					}else if(result > COUNT_FAIL_GOOGLE_OFFLINE) {
						new AlertDialog.Builder(SafeActivity0_Full.this)
							.setMessage(R.string.safe_add_google_offline)
							.setNeutralButton(R.string.btn_ok1, null)
							.create()
							.show();
						result = result - COUNT_FAIL_GOOGLE_OFFLINE;
					}else {
						isFilebrowse = true;
					}
					// The list is refreshed only when fewer URIs failed than were given, meaning
					// at least one was added.
					if( result < mediaUris.length ) {
						refreshListData();
					}
					if( isFilebrowse ) {
						messageImpportSupport(logTemp, result);
					}
				}else {
					refreshListData();
					if( !delete && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
						DialogInterface.OnClickListener delete = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for( int i = 0; i < mediaUris.length; i++ ) {
									try {
										if( mediaUris[i].getScheme().contains("file") ) {
											new File(mediaUris[i].getPath()).delete();
										}else {
											long id = -1;
											try {
												id = ContentUris.parseId(mediaUris[i]);
											}catch(Exception e2){}
											if( id < 0 ) {
												getContentResolver().delete(mediaUris[i], null, null);
											}else {
												Uri deleteUri;
												if( type == ItemViewData.ItemViewDataType.Photo.ordinal() ) {
													deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
												}else {
													deleteUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
												}
												getContentResolver().delete(deleteUri, null, null);
											}
										}
									}catch(Exception e){}
								}
							}
						};
						new AlertDialog.Builder(SafeActivity0_Full.this)
						.setMessage(R.string.safe_import_delete_source)
						.setPositiveButton(R.string.safe_delete_confirm_yes, delete)
						.setNegativeButton(R.string.safe_delete_confirm_no, null)
						.create()
						.show();
					}
				}
			}
		};
		executeVoidVoidInteger(task);
	}
	
	protected void messageImpportSupport(final File logFile, int result) {
		
		
		// One failure shows the plain message; otherwise the count is formatted into the count
		// string.
		String message = result == 1 ? getString(R.string.safe_add_notsupport) 
				: String.format(getString(R.string.safe_add_notsupport_count), result);
		// The support button builds a send intent with the device model and OS release in the body
		// and the log file attached, and opens a chooser; the OK button only closes the dialog.
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String emailAddress = getString(R.string.settingSupportEmailTo);
				String emailMessage = "";
				emailMessage += getString(R.string.settingSupportEmailContent1) + Build.MODEL;
				emailMessage += getString(R.string.settingSupportEmailContent3) + Build.VERSION.RELEASE;
				emailMessage += getString(R.string.settingSupportEmailContent4);
				String title = getString(R.string.settingSupportEmailSubject) + " / " + getString(R.string.safe_import_faile_support_title);
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	
		        emailIntent.setType("message/rfc822");
		        String[] to ={emailAddress};

		        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);
		        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
		        startActivity(Intent.createChooser(emailIntent, "Send email"));

			}
		};
		new AlertDialog.Builder(SafeActivity0_Full.this)
		.setMessage(message)
		.setNegativeButton(R.string.btn_ok1, null)
		.setPositiveButton(R.string.safe_import_faile_support, click)
		.create()
		.show();
	}
	
	/**
	 * Gallery items bring their own path, date and id, and they are recorded in getFolder() rather
	 * than a passed folder. Null items are skipped without counting. With delete on, each stored
	 * item is removed through its Images media id and its file is deleted; a failed item is never
	 * deleted.
	 */
	protected void startAddItem(final MeobuGalleryItem[] mediaItems, final int type, final boolean delete) {
		showAddingLoading();
		OneByOnePercentAsyncTask<Void, Integer> task = new OneByOnePercentAsyncTask<Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... arg0) {
				if( mediaItems == null ) {
					return 0;
				}
				int error = 0;
				total = mediaItems.length;
				boolean useExternal = ((TimeLockApplication)getApplication()).getExternalStoreEnable();
				for( int i = 0; i < mediaItems.length; i++ ) {
					if( mediaItems[i] == null ) { continue; }
					index = i+1;
					doPublishProgressFull(-1, -1);
					File file;
					String paths[] = TimeLockMediaFileLayer.generateSecretPaths(SafeActivity0_Full.this, useExternal);
					try {
						file = new File(mediaItems[i].path);
						TimeLockMediaFileLayer.storeMediaFromFile(file, type, paths, this);
						((TimeLockApplication)getApplication()).addData(paths, type, getDataSource(), getDataSourceFolder(), mediaItems[i].date, getFolder());

					} catch (Exception e) {
						Log.w("meobuwarning", "Create file fail: " + e.getMessage());
						e.printStackTrace();
						error ++;
						try {
							new File(paths[0]).delete();
						}catch(Exception e2) {}
						try {
							new File(paths[1]).delete();
						}catch(Exception e2) {}
						continue;
					}
					if( !delete ) { continue; }
					try {
						Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaItems[i].id);
						getContentResolver().delete(deleteUri, null, null);
					}catch(Exception e){}
					try {
						file.delete();
					}catch(Exception e){}
				}
				return error;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if( values[0] <= 8888 && isLoadingShowing() ) {
					String message;
					message = String.format(getString(R.string.safe_add_percentage_processing), values[1], values[2]);
					if( values[3] >= 0 || values[4] >= 0 ) {
					
						String size = String.format("%.2f", (float)values[3] / (1024*1024));
						String total = String.format("%.2f", (float)values[4] / (1024*1024));
						message += "\n" + (values[3] < 0 ? "?" : size)
								+ "/" + (values[4] < 0 ? "?" : total);
					}
					getLoading().setMessage(message);
				}
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				hideAddingLoading();
				if( result > 0 ) {
					refreshListData();
					if( result == 1 ) {
						Toast.makeText(SafeActivity0_Full.this, R.string.safe_add_notsupport, Toast.LENGTH_SHORT).show();
					}else {
						String message = String.format(getString(R.string.safe_add_notsupport_count), result);
						Toast.makeText(SafeActivity0_Full.this, message, Toast.LENGTH_SHORT).show();
					}
				}else {
					// Unlike the other two imports, this success branch refreshes after showing
					// the pre-KitKat deletion offer.
					if( !delete && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
						DialogInterface.OnClickListener delete = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for( int i = 0; i < mediaItems.length; i++ ) {
									try {
										Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaItems[i].id);
										getContentResolver().delete(deleteUri, null, null);
									}catch(Exception e){}
									try {
										new File(mediaItems[i].path).delete();
									}catch(Exception e){}
								}
							}
						};
						new AlertDialog.Builder(SafeActivity0_Full.this)
							.setMessage(R.string.safe_import_delete_source)
							.setPositiveButton(R.string.safe_delete_confirm_yes, delete)
							.setNegativeButton(R.string.safe_delete_confirm_no, null)
							.create()
							.show();
					}
					refreshListData();
				}
			}
		};
		executeVoid(task);
	}
	
	
	private final View.OnClickListener deleteClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			onDeleteClick();
		}
	};
	
	/**
	 * The confirmation is built for each tap. On yes, each positive id is turned into its position
	 * in the folder's list data, and other ids are passed on unchanged; delete treats negative
	 * entries as folders with id -entry.
	 */
	private void onDeleteClick() {
		if( !getSelectedList().isEmpty() ) {
			DialogInterface.OnClickListener delete = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
						onHideLoading();
					int[] selected = new int[getSelectedList().size()];
					int index = 0;
					ArrayList<Data> list = ((TimeLockApplication)getApplication()).getListData(getFolder());
					for( int idvalue : getSelectedList().keySet() ) {
						try {
							if( idvalue > 0 ) {
								for( int i = 0; i < list.size(); i++ ) {
									if( list.get(i).getDataId() == idvalue ) {
										selected[index] = i;
										break;
									}
								}
							}else {
								selected[index] = idvalue;
							}
						}catch(Exception e){}
						index++;
					}
					delete(selected);
					onChangeMultipleMode(false);
				}
			};
			// The selection size fills the message, so three selected cells give 3.
			String message = String.format(getString(R.string.safe_delete_confirm), getSelectedList().size());
			new AlertDialog.Builder(this)
				.setNegativeButton(R.string.safe_delete_confirm_no, null)
				.setPositiveButton(R.string.safe_delete_confirm_yes, delete)
				.setMessage(message)
				.create()
				.show();
			onShowLoading();
		}
	}

	private AlertDialog loadingDelete;
	
	private boolean isLoadingDeleteShowing() {
		return loadingDelete!=null && loadingDelete.isShowing();
	}

	private AlertDialog getLoadingDelete() {
		if( loadingDelete == null ) {
			loadingDelete = new AlertDialog.Builder(this)
			.setMessage(R.string.view_share_delete_processing)
			.setCancelable(false)
			.create();
		}
		return loadingDelete;
	}
	
	
	/**
	 * Positions are looked up in a copy of the list taken before any removal. Each position
	 * therefore still names the item chosen in onDeleteClick, even if removeData changes the
	 * application's list. Each failure is printed and skipped, and the result is always 1.
	 */
	protected void delete(final int[] index) {
		if( index != null ) {
			getLoadingDelete().show();
			onShowLoading();
			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... arg0) {
					ArrayList<Data> list = new ArrayList<Data>(((TimeLockApplication)getApplication()).getListData(getFolder()));
					Data data;
					for( int i = 0; i < index.length; i++ ) {
						Log.d("meobudebug", "delete: " + index[i]);
						if( index[i] >= 0 ) {
							try {
								data = list.get(index[i]);
								((TimeLockApplication)getApplication()).removeData(data, getDataSource(), getFolder());
							}catch(Exception e) {
								e.printStackTrace();
							}
						}else {
							try {
								((TimeLockApplication)getApplication()).removeFolder(-index[i], getDataSourceFolder(), getDataSource());
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
					return 1;
				}
	
				@Override
				protected void onPostExecute(Integer result) {
					// The work runs only if the delete dialog is still showing; if onPause
					// dismissed it, the refresh from onResume shows the new state instead. Sound
					// entry 5 plays when the deletion sound setting is on.
					if( isLoadingDeleteShowing() ) {
						getLoadingDelete().dismiss();
						onHideLoading();
						if( ((TimeLockApplication)getApplication()).getSoundDeletion() ) {
							playMeobuSoundPool(5);
						}
						if( result > 0 ) {
							refreshListData(true);
						}
					}
				}
				
			};
			executeVoidVoidInteger(task);
		}
	}
	
	private final View.OnClickListener saveClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			onSaveClick();
		}
	};
	
	/**
	 * Items are matched by data id in the folder's list. Folders are expanded through the
	 * save-back node table: each node's contents are added, and child folder ids not yet listed
	 * are appended, so the loop walks nested folders until the list stops growing. A folder
	 * missing from the table is skipped by the catch.
	 */
	private void onSaveClick() {
		if( !getSelectedList().isEmpty() ) {
			ArrayList<Data> selectedData = new ArrayList<Data>();
			ArrayList<Integer> selectedFolder = new ArrayList<Integer>();
			ArrayList<Data> list = ((TimeLockApplication)getApplication()).getListData(getFolder());
			for( Enumeration<Integer> e = getSelectedList().keys(); e.hasMoreElements(); ) {
				try {
					Integer id = e.nextElement();
					if( id > 0 ) {
						for( Data data : list ) {
							if( data.getDataId() == id ) {
								selectedData.add(data);
								break;
							}
						}
					}else {
						selectedFolder.add(-id);
					}
				}catch(Exception e2){}
			}
			Hashtable<Integer, TimeLockNode> nodes = ((TimeLockApplication)getApplication()).getHashNodeForSafeActivitySavingBackOnly();
			for( int i = 0; i < selectedFolder.size(); i++ ) {
				try {
					TimeLockNode node = nodes.get(selectedFolder.get(i));
					selectedData.addAll(node.getContents());
					for( int j = 0; j < node.getFolders().size(); j++ ) {
						int childOfChild = node.getFolders().get(j).getId();
						boolean already = false;
						for( int k = 0; k < selectedFolder.size(); k++ ) {
							if( selectedFolder.get(k) == childOfChild ) {
								already = true;
								break;
							}
						}
						if( !already ) {
							selectedFolder.add(childOfChild);
						}
					}
				}catch(Exception e){}
			}
			
			Data selected[] = new Data[selectedData.size()];
			for( int i = 0; i < selectedData.size(); i++ ) {
				selected[i] = selectedData.get(i);
			}
			saveBackGallery(selected);
			onChangeMultipleMode(false);
		}
	}
	
	private AlertDialog loadingSaveBack;
	private boolean isLoadingSaveBackShowing() {
		return loadingSaveBack!=null && loadingSaveBack.isShowing();
	}

	private AlertDialog getLoadingSaveBack() {
		if( loadingSaveBack == null ) {
			loadingSaveBack = new AlertDialog.Builder(this)
			.setMessage(R.string.view_save_back_processing)
			.setCancelable(false)
			.create();
		}
		return loadingSaveBack;
	}
	
	private void saveBackGallery(final Data[] itemData) {
		if( itemData != null ) {
			if( Environment.getExternalStorageState() == null
			|| !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
				new AlertDialog.Builder(this)
					.setNeutralButton(R.string.btn_ok1, null)
					.setMessage(R.string.view_saveback_sdcard)
					.create()
					.show();
			}else {
				getLoadingSaveBack().setMessage(getString(R.string.view_save_back_processing));
				getLoadingSaveBack().show();
				onShowLoading();
				OneByOnePercentAsyncTask<Void, Integer> task = new OneByOnePercentAsyncTask<Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... arg0) {
						total = itemData.length;
						for( int i = 0; i < itemData.length; i++ ) {
							index = i+1;
							if( itemData[i] != null ) {
								doPublishProgressFull(-1, -1);
								// The names are timelock plus the current milliseconds and the
								// item's place in the batch, with .png for photos and .mp4 for
								// everything else. If the file already exists, it is deleted and
								// created again.
								String filename = "timelock" + System.currentTimeMillis() + "_" + i;
								File outputFile;
								if( itemData[i].getDataType() == ItemViewData.ItemViewDataType.Photo.ordinal() ) {
									filename += ".png";
									outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), filename);
								}else {
									filename += ".mp4";
									outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), filename);
								}
								try {
									// If createNewFile fails even after the delete, deleteFile is
									// tried with the absolute path before one more create.
									boolean result = outputFile.createNewFile();
									//The file already exists.
									if( result == false ) {
										outputFile.delete();
										if( outputFile.createNewFile() == false ) {
											deleteFile(outputFile.getAbsolutePath());
											outputFile.createNewFile();
										}
									}
								}catch(Exception e){}
								File inputFile = new File(itemData[i].getDataPath());
								// The task goes in as the last argument, as with
								// storeMediaFromFile in the imports.
								MeobuFileTools.copyDecrypt(inputFile, outputFile, getCachePasscode(), this);
								
								try {
									Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
									Uri contentUri = Uri.fromFile(outputFile);
									mediaScanIntent.setData(contentUri);
									sendBroadcast(mediaScanIntent);					
								}catch(Exception e){}
								try {
									String[] path = new String[2];
									path[0] = outputFile.getAbsolutePath();
									path[1] = "file://" + path[0];
									MediaScannerConnection.scanFile(SafeActivity0_Full.this, path, null, null);
								}catch(Exception e){}
							}
						}
						return 1;
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						super.onProgressUpdate(values);
						if( values[0] <= 8888 && isLoadingSaveBackShowing() ) {
							String message;
							message = String.format(getString(R.string.view_save_back_processing_many), values[1], values[2]);
							if( values[3] >= 0 || values[4] >= 0 ) {
							
								String size = String.format("%.2f", (float)values[3] / (1024*1024));
								String total = String.format("%.2f", (float)values[4] / (1024*1024));
								message += "\n" + (values[3] < 0 ? "?" : size)
										+ "/" + (values[4] < 0 ? "?" : total);
							}
							getLoadingSaveBack().setMessage(message);
						}
					}
					
					// It only dismisses the dialog; an export leaves the vault unchanged, so no
					// list refresh follows.
					@Override
					protected void onPostExecute(Integer result) {
						Log.d("meobudebug", "saveBackGallery finish.");
						if( isLoadingSaveBackShowing() ) {
							getLoadingSaveBack().dismiss();
							try {
								onHideLoading();
							}catch(Exception e){}
						}
					}
				};
				executeVoidVoidInteger(task);
			}
		}
	}
	
	@Override
	protected boolean supportMeobuSQLite() {
		return true;
	}
	
	/**
	 * The contents data source is created lazily and also given to the base class through
	 * getMeobuDataSource.
	 */
	TimeLockContentsDataSource datasource;
	private TimeLockContentsDataSource getDataSource()
	{
		if( datasource == null ) {
			datasource = new TimeLockContentsDataSource(this);
		}
		return datasource;
	}
	@Override
	protected MeobuSQLiteDataSource getMeobuDataSource() {
		return getDataSource();
	}
	
	/**
	 * The folder data source is created lazily, then opened and closed together with the base
	 * class's SQLite resume and pause below.
	 */
	TimeLockFoldersDataSource datasourceFolder;
	protected TimeLockFoldersDataSource getDataSourceFolder() {
		if( datasourceFolder == null ) {
			datasourceFolder = new TimeLockFoldersDataSource(this);
		}
		return datasourceFolder;
	}
	
	@Override
	protected void resumeMeobuSQLite() {
		super.resumeMeobuSQLite();
		if( supportMeobuSQLite() ) {
			getDataSourceFolder().open();
		}
	}
	
	@Override
	protected void pauseMeobuSQLite() {
		super.pauseMeobuSQLite();
		if( supportMeobuSQLite() ) {
			getDataSourceFolder().close();
		}
	}

	/**
	 * The settings button leads to goSetting through settingClick.
	 */
	private void setupSetting() {
		findViewById(R.id.setting).setOnClickListener(settingClick);
	}
	
	private final View.OnClickListener settingClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onSettingClick();
		}
	};
	
	private void onSettingClick() {
		goSetting();
	}


	
}
