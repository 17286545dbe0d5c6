/*
 * Builds the leave-or-stay question as a dialog. Only the positive button has a listener: it
 * clears the shared GetData.TRANSMISSION flag and then replays the activity's back press.
 */
package com.draranor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asked by GetData's back while a download runs. Leaving ends the download and leaves GetData;
 * staying lets it go on.
 */
public class exitAlert extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.exit_question)
				.setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag is cleared before the back press is replayed, so that press
						// already finds TRANSMISSION false.
						GetData.TRANSMISSION = false;
						getActivity().onBackPressed();
					}
				})
				.setNegativeButton(R.string.stay, null)
				.create();
	}
}
