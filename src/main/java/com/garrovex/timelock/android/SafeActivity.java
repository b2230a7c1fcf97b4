package com.garrovex.timelock.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garrovex.timelock.android.activity.SafeActivity0_Full;
import com.garrovex.timelock.android.data.TimeLockNode;

/**
 * The safe: creates folders in the folder it shows, and renames user folders.
 */
public class SafeActivity extends SafeActivity0_Full {

	@Override
	protected void createFolder() {
		askFolderName(R.string.safe_folder_new, "", 0);
	}

	@Override
	protected boolean editFolder(int folderid) {
		TimeLockNode node = ((TimeLockApplication) getApplication()).getNode(folderid);
		// the special folders keep their names
		if (node == null || folderid >= TimeLockApplication.INTRUDER) {
			return false;
		}
		askFolderName(R.string.safe_folder_rename, node.getName(), folderid);
		return true;
	}

	/** Asks a name; folderid 0 makes a new folder here, any other renames that folder. */
	private void askFolderName(int title, String name, final int folderid) {
		final EditText input = new EditText(this);
		input.setText(name);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setView(input)
			.setNegativeButton(R.string.safe_delete_confirm_no, null)
			.setPositiveButton(R.string.btn_ok1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String text = input.getText().toString().trim();
					if (text.length() <= 0) {
						return;
					}
					TimeLockApplication app = (TimeLockApplication) getApplication();
					if (folderid == 0) {
						app.addFolder(text, getFolder(), getDataSourceFolder());
					} else {
						app.renameFolder(folderid, text, getDataSourceFolder());
					}
					refreshListData();
				}
			})
			.create()
			.show();
	}
}
