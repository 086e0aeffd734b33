/*
 * Shows an indeterminate progress dialog as a fragment, tagged with one fixed tag so at most one
 * copy is meant to be shown by these helpers at a time. Callers use the static showProgressDialog
 * and removeProgressDialog rather than building the fragment themselves. The title, message and
 * cancel flag travel through the fragment arguments and are read back in onCreateDialog. When the
 * user cancels, the host activity is told through IProgressActivity if it implements it.
 */
package com.bravatra.eljay.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.bravatra.eljay.activity.IProgressActivity;

public class DialogProgress extends DialogFragment {
	/**
	 * Fixed fragment tag, shared by show and remove, so each can find the dialog the other
	 * created.
	 */
	private static final String TAG = "progress dialog";
	/**
	 * Filled from the arguments in onCreateDialog, not by the constructors, so they also hold
	 * after the fragment is recreated.
	 */
	private String title, content;
	private boolean cancelable = false;
	
	public DialogProgress() {
		// empty constructor required
	}
	
	public DialogProgress (String title, String content, boolean cancelable) {
		// Kept as arguments, which a dialog recreated through the empty constructor gets back.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("content", content);
		args.putBoolean("cancelable", cancelable);
		setArguments(args);
	}
	
	public DialogProgress (String title, String content) {
		this (title, content, false);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		title = getArguments().getString("title");
		content = getArguments().getString("content");
		// A missing "cancelable" key reads as false, so a dialog with no arguments stays
		// non-cancelable.
		cancelable = getArguments().getBoolean("cancelable");
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(title);
		dialog.setMessage(content);
		dialog.setIndeterminate(true);
		// The fragment sets the dialog's cancelable flag and cancel listener once it is created.
		setCancelable(cancelable);
		if (!cancelable) {
			DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning true consumes only the back key, so back cannot dismiss the dialog
					// while other keys pass through.
					return (keyCode == KeyEvent.KEYCODE_BACK);
				}

			};
			dialog.setOnKeyListener(keyListener);
		}
		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Only a host that implements IProgressActivity is told of the cancel; any other activity
		// just sees the dialog close.
		if (getActivity() instanceof IProgressActivity) {
			((IProgressActivity)getActivity()).doProgressCancel();
		}
	}
	
	public static void showProgressDialog(FragmentActivity activity, String title, String message) {
		showProgressDialog(activity, title, message, false);
		
	}
	
	public static void showProgressDialog(FragmentActivity activity, String title, String message, boolean cancelable) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The previous dialog is looked up before the new one is shown, so the removal below
		// targets only the earlier instance.
		Fragment prev = fragmentManager.findFragmentByTag(TAG);
	    if (prev != null) fragmentTransaction.remove(prev);
	    
		// show() commits its own transaction, so the new dialog is added separately from the
		// removal committed next.
		new DialogProgress(title, message, cancelable).show(fragmentManager, TAG);
	    fragmentTransaction.commit();
	}
	
	public static void removeProgressDialog(FragmentActivity activity) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag(TAG);
	    if (prev != null) fragmentTransaction.remove(prev);
	    fragmentTransaction.commit();
	}

}
