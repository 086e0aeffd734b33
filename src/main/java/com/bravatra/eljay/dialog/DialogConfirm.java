/*
 * Shows a yes/no AlertDialog as a support DialogFragment and hands each button press to the
 * hosting activity. That activity must implement IConfirmActivity, or the click throws
 * ClassCastException. showDialog is the entry point: it drops any earlier dialog kept under the
 * same tag and shows a new one built from the title and message. The texts travel as fragment
 * arguments and are read back in onCreateDialog, so a dialog the framework rebuilds shows the same
 * texts.
 */
package com.bravatra.eljay.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bravatra.eljay.R;
import com.bravatra.eljay.activity.IConfirmActivity;

/**
 * Yes/No question whose answer goes to the activity's IConfirmActivity methods.
 */
public class DialogConfirm extends DialogFragment {
	/**
	 * The tag the dialog is shown under, which lets a later showDialog find the previous dialog
	 * and remove it.
	 */
	private static final String TAG = "confirm dialog";
	private String title, content;
	
	public DialogConfirm() {
		// empty constructor required
	}
	
	public DialogConfirm(String title, String content) {
		// Kept as arguments, which a dialog recreated through the empty constructor gets back.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("content", content);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		title = getArguments().getString("title");
		content = getArguments().getString("content");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(content);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				((IConfirmActivity) getActivity()).doPositiveClick();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				((IConfirmActivity) getActivity()).doNegativeClick();
			}
		});
		return builder.create();
	}
	
	public static void showDialog(FragmentActivity activity, String title, String message) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag(TAG);
		if (prev != null) fragmentTransaction.remove(prev);
		
		new DialogConfirm(title, message).show(fragmentManager, TAG);
		fragmentTransaction.commit();
	}
}
