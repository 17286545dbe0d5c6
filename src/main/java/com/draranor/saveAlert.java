/*
 * Builds the save confirmation. Its positive button hands Chart's edited arrays over to GetData's
 * static fields, sets REPLACE and clears CHANGE. Cancel has no listener, so on cancel nothing
 * moves and CHANGE stays set.
 */
package com.draranor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asked by Chart's Save after points were deleted. Confirming hands the edited data to GetData,
 * which shows it in its list on its next onResume.
 */
public class saveAlert extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.save_question)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// These are reference assignments, so GetData and Chart share the same
						// arrays afterwards rather than copies of them.
						GetData.CONTENT = Chart.CONTENT;
						GetData.CONTENT_String = Chart.CONTENT_String;
						GetData.REPLACE = true;
						GetData.CHANGE = false;
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
