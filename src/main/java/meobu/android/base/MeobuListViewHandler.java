/*
 * Adapts a list supplied by a subclass to a ListView. getCount and getItem call getMeobuListData()
 * each time they run. getItemViewType asks items that implement MeobuViewTyped for an index into
 * layoutIds. getView reuses a recycled view or inflates the layout for that type, then passes the
 * view to updateMeobuView to fill. setListView must run before any row is made, because
 * createMeobuView inflates with the Activity it stores.
 */
package meobu.android.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A ListView adapter whose rows are inflated from layoutIds[type], the type coming from each
 * item's getMeobuViewType().
 */
public abstract class MeobuListViewHandler<T> extends BaseAdapter {

	public interface MeobuViewTyped {
		int getMeobuViewType();
	}

	private final int[] layoutIds;
	private Activity activity;

	public MeobuListViewHandler(int[] layoutIds) {
		this.layoutIds = layoutIds;
	}

	public void setListView(Activity activity, int listId) {
		this.activity = activity;
		((ListView) activity.findViewById(listId)).setAdapter(this);
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public abstract ArrayList<T> getMeobuListData();

	public T getMeobuItem(int position) {
		return getMeobuListData().get(position);
	}

	public View createMeobuView(int position, int type, ViewGroup parent) {
		return LayoutInflater.from(activity).inflate(layoutIds[type], parent, false);
	}

	public abstract void updateMeobuView(int position, int type, View view);

	@Override
	public int getCount() {
		// A null list counts as empty and does not throw.
		return getMeobuListData() == null ? 0 : getMeobuListData().size();
	}

	@Override
	public Object getItem(int position) {
		return getMeobuItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return layoutIds.length;
	}

	@Override
	public int getItemViewType(int position) {
		T item = getMeobuItem(position);
		// Items without MeobuViewTyped get type 0. A type equal to or above layoutIds.length makes
		// createMeobuView throw ArrayIndexOutOfBoundsException.
		return item instanceof MeobuViewTyped ? ((MeobuViewTyped) item).getMeobuViewType() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// A recycled convertView is reused without checking its layout. ListView only hands back a
		// view of the same type, because getViewTypeCount reports one type per entry of layoutIds.
		View view = convertView != null ? convertView : createMeobuView(position, type, parent);
		updateMeobuView(position, type, view);
		return view;
	}
}
