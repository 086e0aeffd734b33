/*
 * Lists the comments of the entry held by the host EntryViewHost activity as indented rows, and
 * lets the user reply to the entry or to any comment. The host owns the comment list, the loading
 * thread and the messenger, and this fragment only reads or resets them. onCreateView builds rows
 * from whatever comments the host already has. showProgressRow and hideProgressRow mark a load in
 * progress. A successful reply clears the list and asks the host to refresh it.
 */
package com.bravatra.eljay.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.bravatra.eljay.Activities;
import com.bravatra.eljay.Messenger;
import com.bravatra.eljay.R;
import com.bravatra.eljay.activity.EntryViewHost;
import com.bravatra.eljay.lj.Comment;

import java.util.Iterator;

public class EntryViewComments extends SherlockFragment {
	/**
	 * currentView is the inflated layout and stays null until onCreateView, which makes the other
	 * methods skip their view work. progressRow remembers the spinner row so hideProgressRow can
	 * remove that exact view.
	 */
	private View currentView = null, progressRow = null;
	
	public EntryViewComments() {
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (currentView != null) {
			// save the master scroller position
			savedInstanceState.putInt("scroller_pos", ((ScrollView)currentView.findViewById(R.id.master_scroller_comments)).getScrollY());
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		currentView = inflater.inflate(R.layout.entryviewcomments, container, false);
		
		// Rows are built at once from the host's current list, so comments loaded before this view
		// existed still appear.
		parseComments();
		
		try {
			// On first creation savedInstanceState is null, so this throws and the empty catch
			// just skips the scroll restore.
			final int fPos = savedInstanceState.getInt("scroller_pos");
			if (fPos > 0) {
				final ScrollView sv = (ScrollView)currentView.findViewById(R.id.master_scroller_comments);
				// Posting delays the scroll until the rows have been laid out, since before layout
				// the content has no height to scroll into.
				sv.post(new Runnable() {
					public void run() { 
						sv.scrollTo(0, fPos); 
					}
				});
			}
		} catch (Exception e) {
			
		}
		
		Button replyButton = (Button)currentView.findViewById(R.id.button_new_reply);
		replyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Talk id 0 means a reply to the entry itself, and createReplyEntry then sends
				// is_reply as false.
				createReplyEntry(0);
			}
			
		});
		
		return currentView;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
					// Only a successful reply triggers a reload, while a cancelled reply leaves
					// the list untouched.
					case Activities.COMMENT_REPLY:
						// Clearing first drops the old rows and stops any running load before the
						// host fetches the list again.
						clearComments();
						getEntryView().refreshComments();
						break;
				}
				break;
		}
	}
	
	public void parseComments() {
		try {
			// Does nothing until the view exists and the host has a comment list, so an early call
			// is harmless.
			if (currentView != null && getEntryView() != null && 
					getEntryView().comments != null) {
				for (Iterator<Comment> iterator = getEntryView().comments.iterator(); iterator.hasNext(); ) {
					addViewFromComment(iterator.next());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearComments() {
		// Resets the host's shared state: the list is dropped, its loading thread interrupted and
		// a cancel message sent. Any exception here, such as a missing thread, is swallowed so the
		// views below are still cleared.
		try {
			getEntryView().comments = null;
			getEntryView().commentThread.interrupt();
			getEntryView().messenger.dispatchMessage(Messenger.COMMENTS_CANCEL);
		} catch (Exception e) {
			
		}
		if (currentView != null) {
			LinearLayout masterLayout = (LinearLayout)currentView.findViewById(R.id.master_layout_comments);
			
			for (int i = masterLayout.getChildCount(); i >= 0; i--) {
				View v = masterLayout.getChildAt(i);
				masterLayout.removeView(v);
			}
		}
	}
	
	public void addViewFromComment(Comment comment) {
		LinearLayout masterLayout = (LinearLayout)currentView.findViewById(R.id.master_layout_comments);
		
		// Inflates with the host activity as context, so this requires the fragment to be
		// attached.
		LayoutInflater inflater = LayoutInflater.from(getEntryView());
		View row = inflater.inflate(R.layout.subview_comment, masterLayout, false);
		
		// get those views
		ImageButton replyButton = (ImageButton)row.findViewById(R.id.button_reply);
		LinearLayout entryLayout = (LinearLayout)row.findViewById(R.id.entry_container);
		ImageView usertype = (ImageView)row.findViewById(R.id.image_usertype);
		TextView username = (TextView)row.findViewById(R.id.text_username);
		TextView subject = (TextView)row.findViewById(R.id.text_subject);
		TextView summary = (TextView)row.findViewById(R.id.text_summary);
		// A hidden view that holds the comment's talk id next to its row.
		TextView itemid = (TextView)row.findViewById(R.id.hidden_itemid);
		
		// set left padding according to comment level
		int pl = entryLayout.getPaddingLeft(), pt = entryLayout.getPaddingTop(), 
				pr = entryLayout.getPaddingRight(), pb = entryLayout.getPaddingBottom();
		// Nesting shows as extra left padding: 12 px for a top-level comment (level 1) plus 10 px
		// per deeper level, so level 3 gets pl + 32.
		entryLayout.setPadding(pl + 12 + ((comment.getLevel() - 1) * 10), pt, pr, pb);
		
		usertype.setImageResource(R.drawable.user);
		
		username.setText(comment.getUsername());
		// The body is parsed as HTML, and the movement method below makes its links respond to
		// taps.
		summary.setText(Html.fromHtml(comment.getBody()));
		summary.setMovementMethod(LinkMovementMethod.getInstance());
		itemid.setText(String.valueOf(comment.getTalkId()));
		if (comment.getSubject() != null && comment.getSubject().length() > 0) {
			subject.setText(comment.getSubject());
		} else {
			// Rows without a subject hide the view entirely rather than showing an empty line.
			subject.setVisibility(View.GONE);
		}
		// Captured as final so each row's reply button posts its own talk id.
		final int fTalkId = comment.getTalkId();
		replyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				createReplyEntry(fTalkId);
			}
			
		});
		
		// and add our new view to the master layout
		masterLayout.addView(row);
	}
	
	public void createReplyEntry(int talkId) {
		createReplyEntry(talkId, "", "");
	}
	
	public void createReplyEntry(int talkId, String subject, String body) {
		Intent i = Activities.getIntent(Activities.COMMENT_REPLY);
		i.putExtra("item_id", getEntryView().entry.getItemId());
		i.putExtra("username", getEntryView().entry.getJournal());
		// The parent is the talk id of the comment being answered, and 0 for a reply to the entry.
		i.putExtra("parent_item_id", talkId);
		i.putExtra("is_reply", talkId > 0);
		startActivityForResult(i, Activities.COMMENT_REPLY);
	}
	
	public void showProgressRow() {
		if (currentView != null) {
			LinearLayout masterLayout = (LinearLayout)currentView.findViewById(R.id.master_layout_comments);

			try {
				LayoutInflater inflater = LayoutInflater.from(getEntryView().getApplicationContext());
				View row = inflater.inflate(R.layout.subview_progress, masterLayout, false);
				masterLayout.addView(row);
				// Only the last row added is remembered, so hideProgressRow removes one row per
				// call.
				progressRow = row;
			} catch (Exception e) { }
		}
	}
	
	public void hideProgressRow() {
		if (currentView != null) {
			LinearLayout masterLayout = (LinearLayout)currentView.findViewById(R.id.master_layout_comments);
			
			if (progressRow != null) {
				masterLayout.removeView(progressRow);
			}
		}
	}
	
	private EntryViewHost getEntryView() {
		// The cast requires the host to be an EntryViewHost, and it fails with a
		// ClassCastException otherwise.
		return (EntryViewHost)getActivity();
	}
}
