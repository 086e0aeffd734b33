package com.bravatra.eljay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.Activities;
import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.Messenger;
import com.bravatra.eljay.R;
import com.bravatra.eljay.database.Draft;
import com.bravatra.eljay.database.Mood;
import com.bravatra.eljay.database.Tag;
import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.thread.ThreadWaiter;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Entry extends SherlockFragmentActivity implements LocationListener, IAccountActivity {
	// Logging ID.
	private static final String LOG_LABEL = "ElJay-Entry";

	// Constants for dialogs.
	private static final int DIALOG_POSTING = 1;
	private static final int DIALOG_LINK_TEXT = 2;
	private static final int DIALOG_LINK_REF = 3;
	private static final int DIALOG_CUT_TEXT = 4;
	private static final int DIALOG_USER_NAME = 5;
	private static final int DIALOG_LOAD_LAST = 6;

	// Constants for activity results.
	private static final int RESULT_ATTACH = 1501;

	// Handler and messenger for service messages.
	private Handler mHandler;
	private Messenger messenger = null;

	// Link value kept between the link dialogs, and location request state.
	private String cache = null;
	private boolean waitingForLocation = false;

	private Uri lastInsertedUri = null;

	// Variable for the currently active post.
	public Post post = null; // <-- Currently active post.
	public Thread postThread = null; // <-- Posting thread, if any.

	// Called when the activity is starting.
	public void onStart() {
		super.onStart();
		// Bind with the service.
		messenger = FlowHelper.doBind(this, messenger, mHandler);
	}

	// Create the activity.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.entry);

		// Initialize the handler.
		mHandler = new EntryHandler(this);
		ElJayState.activeContext = this;

		// Set the current post to an empty post.
		postClear();

		// Restore the saved state, or read the starting intent.
		if (savedInstanceState != null && savedInstanceState.containsKey("post")) {
			// Retrieve the post and other cached items from the bundle.
			try {
				post = savedInstanceState.getParcelable("post");
				cache = savedInstanceState.getString("cache");
				lastInsertedUri = savedInstanceState.getParcelable("lastInsertedUri");
			} catch (Exception e) {
			}
		} else {
			Intent sendingIntent = getIntent();
			String action = sendingIntent.getAction();
			String type = sendingIntent.getType();

			if ((Intent.ACTION_SEND.equals(action)) && (type != null)) { // handle incoming shares.
				if (type.startsWith("text/")) // handle incoming text.
				{
					String receivedText = sendingIntent.getStringExtra(Intent.EXTRA_TEXT);
					if (receivedText != null) {
						alterSelection(receivedText, "");
					}
				} else if (type.startsWith("image/")) // handle incoming images, which get
													// attached.
				{
					Uri receivedUri = sendingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
					// The user wanted to quick add a picture. But if it's already
					// on the web, we'll just copy the URL.
					if (receivedUri.getScheme().startsWith("http")) {
						addUrlToEditable(receivedUri.toString());
					} else if (ElJayState.isCanAttachPhotos() == true) {
						// Render upload activity.
						Intent i = Activities.getIntent(Activities.ATTACH);
						i.putExtra("uri", receivedUri);
						// The upload result comes back in onActivityResult under request ATTACH.
						startActivityForResult(i, Activities.ATTACH);
					} else {
						// This account doesn't support photos.
						Toast.makeText(getApplicationContext(), R.string.account_cannot_attach, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Retrieve the post from the intent.
				try {
					// Without a "post" extra, post becomes null and toString() throws, so the
					// fields stay empty and the null below starts the draft lookup.
					post = sendingIntent.getParcelableExtra("post");
					post.toString();
					EditText subjectText = (EditText) findViewById(R.id.entry_edittext_subject);
					EditText bodyText = (EditText) findViewById(R.id.entry_edittext_body);
					subjectText.setText(post.getSubject());
					bodyText.setText(post.getBody());

					// Location is requested only for posts without an item id, so editing a
					// published post keeps its location: the request postClear() made is dropped.
					if (post.getItemId() <= 0) {
						getLocation(); // <-- Update location if post is not saved.
					} else {
						waitingForLocation = false;
						((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
					}
				} catch (Exception e) {
					Log.d(LOG_LABEL, "No post found in creating intent.");
				}

				// Check for unsaved draft if no draft was found in the intent.
				if (post == null) {
					post = new Post();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Defaults to asking; the load-last dialog's checkbox turns it off.
					if(prefs.getBoolean("ask_last_draft", true)) {
						new UnsavedDraftTask().execute();
					}
				}
			}
		}

		// Prepare the account action bar.
		FlowHelper.prepareAccountActionBar(this);

		// Render the interface.
		onRenderInterface();
	}

	// Attached to a window.
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		FlowHelper.prepareWindow(this.getWindow());
	}

	// Configuration changed.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// postFill() copies the fields into post before setContentView() replaces the views with
		// empty ones; postRefresh() writes them back and focus is restored on the new views.
		// onRenderInterface() is needed because the new buttons have no listeners.
		EditText subjectText = (EditText) findViewById(R.id.entry_edittext_subject);
		EditText bodyText = (EditText) findViewById(R.id.entry_edittext_body);
		Boolean subjectFocus = subjectText.isFocused();
		Boolean bodyFocus = bodyText.isFocused();
		postFill();

		setContentView(R.layout.entry);
		onRenderInterface();
		postRefresh();

		subjectText = (EditText) findViewById(R.id.entry_edittext_subject);
		bodyText = (EditText) findViewById(R.id.entry_edittext_body);
		if (subjectFocus) {
			subjectText.requestFocus();
		} else if (bodyFocus) {
			bodyText.requestFocus();
		}
	}

	// Render the interface.
	public void onRenderInterface() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		LinearLayout formattingBar = ((LinearLayout) findViewById(R.id.entry_formatting_bar));
		if(prefs.getBoolean("show_formatting", true) == false) {
			if(formattingBar != null)
				formattingBar.setVisibility(View.GONE);
		} else {
			if(formattingBar != null)
				formattingBar.setVisibility(View.VISIBLE);
		}
		
		// Hide the attach button if the user cannot attach photos.
		Button attachButton = (Button) findViewById(R.id.button_attach);
		// This only hides the button; onReturnAccount shows it again when the account allows
		// attaching.
		if(!ElJayState.isCanAttachPhotos()) {
			attachButton.setVisibility(View.GONE);
		}
		
		addButtonListeners();
		addTextListeners();
	}

	// Save an unposted body as a draft when leaving.
	public void onPause() {
		postFill();
		// Only a new, non-empty post is saved as a draft; edits of posted items (item id above
		// zero) and empty bodies are not.
		if (post.getBody().length() > 0 && post.getItemId() == 0) {
			new Draft(this).save(post);
		}
		super.onPause();
	}

	// Unbind from the service and stop asking for the location.
	public void onDestroy() {
		super.onDestroy();
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);

		try {
			if (messenger != null) {
				// Unbinds only when a connection exists; failures are only logged.
				if (messenger.mConnection != null) {
					unbindService(messenger.mConnection);
				}
			}
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Unable to unbind from service.");
		}
	}

	// Create the options menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.entry, menu);
		return true;
	}

	// Handle options menu selections.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.entry_action_post:
			postSubmit();
			return true;
		case R.id.entry_action_post_options:
			spawnPostOptions();
			return true;
		case R.id.entry_action_save:
			postFill();
			new Draft(this).save(post);
			Toast.makeText(getApplicationContext(), R.string.saved_post, Toast.LENGTH_LONG).show();
			return true;
		case R.id.entry_action_drafts:
			Intent i = Activities.getIntent(Activities.DRAFTS);
			startActivityForResult(i, Activities.DRAFTS);
			return true;
		case R.id.entry_action_about:
			i = Activities.getIntent(Activities.ABOUT);
			startActivityForResult(i, Activities.ABOUT);
			return true;
		case R.id.entry_action_settings:
			i = Activities.getIntent(Activities.SETTINGS);
			startActivityForResult(i, Activities.SETTINGS);
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Save instance state.
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Fields are copied into post first, so text typed without leaving the field is saved too.
		postFill();
		savedInstanceState.putParcelable("post", post);
		savedInstanceState.putString("cache", cache);
		savedInstanceState.putParcelable("lastInsertedUri", lastInsertedUri);

		super.onSaveInstanceState(savedInstanceState);
	}

	// Insert an image tag for the URL into the post body.
	private void addUrlToEditable(String url) {
		alterSelection(String.format("<img src=\"%s\" />", url), "");
	}

	// Called when an activity result is received.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		FlowHelper.onActionBarReturn(this);

		if (resultCode == RESULT_OK && requestCode == Activities.ATTACH) {
			Bundle b = intent.getExtras();
			if (b.containsKey("error")) {
				Log.d(LOG_LABEL, "Error: " + b.get("error"));
			} else {
				String url = b.getString("url");
				// If either side exceeds 900, "_original" in the URL is replaced by "_900"; a 1200
				// by 800 upload at ".../pic_original.jpg" is inserted as ".../pic_900.jpg".
				// Exactly 900 keeps the original.
				if (b.getInt("width") > 900 || b.getInt("height") > 900) {
					url = url.replace("_original", "_900");
				}
				addUrlToEditable(url);
				if (b.containsKey("title") && b.getString("title").length() > 0) {
					alterSelection(String.format("<br /><b>%s</b>", b.getString("title")), "");
				}
				if (b.containsKey("description") && b.getString("description").length() > 0) {
					alterSelection(String.format("<br /><span>%s</span>", b.getString("description")), "");
				}
			}
		} else if (resultCode == RESULT_OK && intent != null && intent.hasExtra("post")) {
			try {
				post = intent.getParcelableExtra("post");
				postRefresh();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (resultCode == RESULT_OK && intent != null && intent.hasExtra("dispatch")) {
			// A "dispatch" result from a started activity is passed on to this activity's caller
			// and this screen closes.
			setResult(RESULT_OK, intent);
			finish();
		} else if (requestCode == Activities.SETTINGS) {
			// Assume user returned after editing preferences.
			onRenderInterface();
		} else if (resultCode == RESULT_OK && requestCode == Activities.POST_OPTIONS && intent != null && intent.hasExtra("filter")) {
			// Apply the settings returned from the post options.
			try {
				if (intent.hasExtra("user_picture"))
					post.setUserPicture(intent.getStringExtra("user_picture"));

				if (intent.hasExtra("filter"))
					post.setFilter(intent.getStringExtra("filter"));

				if (intent.hasExtra("mood")) {
					String mood = intent.getStringExtra("mood");
					post.setMood(mood);
					// Only a mood known to the Mood table gets an id; an unknown mood keeps its
					// text and whatever id the post already had.
					int moodId = new Mood(this).getMoodId(mood);
					if (moodId > 0) {
						post.setMoodId(moodId);
					}
				}

				if (intent.hasExtra("tags"))
					post.setTags(intent.getStringExtra("tags"));

				if (intent.hasExtra("location"))
					post.setLocation(intent.getStringExtra("location"));

				if (intent.hasExtra("music"))
					post.setMusic(intent.getStringExtra("music"));
			} catch (Exception e) {
				Log.d(LOG_LABEL, "Where is my intent?");
			}
		}
		lastInsertedUri = null;
	}

	// Creates the dialogs.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_POSTING: { // spawn posting progress dialog
			// ProgressDialog.show displays the dialog at once; it is cancellable so the user can
			// abort posting.
			ProgressDialog pdialog = ProgressDialog.show(this, "", getString(R.string.posting), true);
			dialog = pdialog;
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new ProgressDialog.OnCancelListener() {
				// Ask the service to cancel the posting.
				public void onCancel(DialogInterface dialog) {
					messenger.dispatchMessage(Messenger.POST_CANCEL);
					dialog.dismiss();
				}
			});
		}
			break;
		case DIALOG_LINK_TEXT: { // spawn link text dialog, this dialog appears
									// after link.
			final String linkValue = cache;
			AlertDialog.Builder ltBuilder = new AlertDialog.Builder(this);
			ltBuilder.setTitle(R.string.link_title);
			ltBuilder.setMessage(R.string.link_question_text);
			final EditText textInput = new EditText(this);
			textInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			ltBuilder.setView(textInput);
			ltBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				/**
				 * Insert a link with the entered text into the body.
				 */
				public void onClick(DialogInterface dialog, int whichButton) {
					String textValue = textInput.getText().toString();
					alterSelection("<a href=\"" + linkValue + "\">" + textValue + "</a>", "");
					dialog.dismiss();
					// Removed so the next link builds a new dialog holding the current cache value
					// rather than the one captured when it was first built.
					removeDialog(DIALOG_LINK_TEXT);
				}
			});
			ltBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					removeDialog(DIALOG_LINK_TEXT);
				}
			});

			// Closed with the back key, it is removed too.
			ltBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_LINK_TEXT);
				}
			});
			dialog = ltBuilder.create();

		}
			break;
		case DIALOG_LINK_REF: { // spawn link reference dialog, this dialog
								// appears
								// before link text.
			AlertDialog.Builder lrBuilder = new AlertDialog.Builder(this);
			lrBuilder.setTitle(R.string.link_title);
			lrBuilder.setMessage(R.string.link_question_link);
			final EditText linkInput = new EditText(this);
			lrBuilder.setView(linkInput);
			lrBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				/**
				 * Wrap the selection in a link, or ask for the link text.
				 */
				public void onClick(DialogInterface dialog, int whichButton) {
					String linkValue = linkInput.getText().toString();
					String text = getSelection();
					if (text != null) { // Use any text selected; if no text is
										// selected, a second link text dialog
										// gets
										// shown.
						alterSelection("<a href=\"" + linkValue + "\">", "</a>");
					} else {
						// The link text dialog reads cache only when it is built, so cache must be
						// set before showDialog.
						cache = linkValue;
						showDialog(DIALOG_LINK_TEXT);
						dialog.dismiss();
						removeDialog(DIALOG_LINK_REF);
					}
				}
			});
			lrBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					removeDialog(DIALOG_LINK_REF);
				}
			});

			dialog = lrBuilder.create();
		}
			break;
		case DIALOG_CUT_TEXT: { // spawn cut text dialog.
			AlertDialog.Builder ctBuilder = new AlertDialog.Builder(this);
			ctBuilder.setTitle(R.string.cut_title);
			ctBuilder.setMessage(R.string.cut_question);
			final EditText cutInput = new EditText(this);
			ctBuilder.setView(cutInput);
			ctBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				/**
				 * Wrap the selection in a cut with the entered text.
				 */
				public void onClick(DialogInterface dialog, int whichButton) {
					String textValue = cutInput.getText().toString();
					alterSelection("<lj-cut text=\"" + textValue + "\">", "</lj-cut>");
					dialog.dismiss();
					removeDialog(DIALOG_CUT_TEXT);
				}
			});
			ctBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					removeDialog(DIALOG_CUT_TEXT);
				}
			});

			dialog = ctBuilder.create();
		}
			break;
		case DIALOG_USER_NAME: { // spawn user name dialog.
			AlertDialog.Builder unBuilder = new AlertDialog.Builder(this);
			unBuilder.setTitle(R.string.user_title);
			unBuilder.setMessage(R.string.user_question);
			final EditText nameInput = new EditText(this);
			unBuilder.setView(nameInput);
			unBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				/**
				 * Insert a user tag with the entered name.
				 */
				public void onClick(DialogInterface dialog, int whichButton) {
					String textValue = nameInput.getText().toString();
					alterSelection("<lj user=\"" + textValue + "\">", "");
					dialog.dismiss();
					removeDialog(DIALOG_USER_NAME);
				}
			});
			unBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					removeDialog(DIALOG_USER_NAME);
				}
			});

			dialog = unBuilder.create();
		}
			break;
		case DIALOG_LOAD_LAST: {
			AlertDialog.Builder llBuilder = new AlertDialog.Builder(this);
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			String message = getString(R.string.load_last_question);
			// *T* and *D* in the string resource are replaced by the subject and time of the draft
			// held in post. Locale.US keeps the digits the same on every device.
			message = message.replace("*T*", post.getSubject());
			message = message.replace("*D*", df.format(post.getTimeCalendar().getTime()));
			llBuilder.setTitle(R.string.load_last_title);
			llBuilder.setMessage(message);
			final CheckBox dontAsk = new CheckBox(this);
			dontAsk.setText(R.string.dont_ask_again);
			llBuilder.setView(dontAsk);
			llBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Yes keeps the draft in post and shows it; No below discards it for an empty
					// post.
					postRefresh();
					dialog.dismiss();
					if (dontAsk.isChecked()) {
						try {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor pEdit = prefs.edit();
							// Stops the draft lookup in onCreate from running on later starts.
							pEdit.putBoolean("ask_last_draft", false);
							pEdit.commit();
						} catch (Exception e) {
						}
					}
					removeDialog(DIALOG_LOAD_LAST);
				}
			});
			llBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					postClear();
					dialog.dismiss();
					if (dontAsk.isChecked()) {
						try {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor pEdit = prefs.edit();
							pEdit.putBoolean("ask_last_draft", false);
							pEdit.commit();
						} catch (Exception e) {
						}
					}
					removeDialog(DIALOG_LOAD_LAST);
				}
			});

			dialog = llBuilder.create();
		}
			break;
		}
		return dialog;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onReturnAccount(AccountContainer account) {
		// Copies the fields into post so it takes the newly chosen account; the attach button
		// follows that account's photo support.
		postFill();
		
		Button attachButton = (Button) findViewById(R.id.button_attach);
		if(ElJayState.isCanAttachPhotos()) {
			attachButton.setVisibility(View.VISIBLE);
		} else {
			attachButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Method to insert text with selection.
	 *
	 * @param startTag
	 *            Text to start string with.
	 * @param endTag
	 *            Text to end string with.
	 */
	public void alterSelection(String startTag, String endTag) {
		EditText bodyText = (EditText) findViewById(R.id.entry_edittext_body);
		Editable entryEditable = bodyText.getText();
		int start = bodyText.getSelectionStart();
		int end = bodyText.getSelectionEnd();
		// A selection dragged backwards reports start after end; ordering them keeps the start tag
		// in front of the end tag.
		if (start > end) { // Order a reversed selection.
			int swap = start;
			start = end;
			end = swap;
		}
		entryEditable.insert(start, startTag);
		// The start tag has already shifted the selection right by its own length, so the end tag
		// goes at end plus that length. With body "hello world", selection 6 to 11 and "<b>", the
		// end tag lands at 14, giving "hello <b>world</b>".
		entryEditable.insert(startTag.length() + end, endTag);
		if ((start == end) && (endTag.length() > 0)) {
			// With no selection and a closing tag, the caret is put between the two tags so typing
			// continues inside them; a caret at 4 with "<b>" moves to 7.
			bodyText.setSelection(start + startTag.length());
		}
		bodyText.refreshDrawableState();
		bodyText.requestFocus();
	}

	/**
	 * Get the current text selection.
	 *
	 * @return A string contain the current selection.
	 */
	public String getSelection() {
		EditText bodyText = (EditText) findViewById(R.id.entry_edittext_body);

		int start = bodyText.getSelectionStart();
		int end = bodyText.getSelectionEnd();
		String returnString = null;

		if (start > end) { // Order a reversed selection.
			int swap = start;
			start = end;
			end = swap;
		}

		// An empty selection returns null; the link dialog uses that null to decide to ask for
		// link text.
		if (end - start != 0) { // If there is a selection.
			char[] selectChars = new char[end - start];
			Editable body = bodyText.getText();
			body.getChars(start, end, selectChars, 0); // Get the selection.
			returnString = new String(selectChars); // Convert to string.
		}
		return returnString; // Null if no selection.
	}

	/**
	 * Add listeners that fill the post while focus is lost.
	 */
	public void addTextListeners() {
		EditText subjectText = (EditText) findViewById(R.id.entry_edittext_subject);
		EditText bodyText = (EditText) findViewById(R.id.entry_edittext_body);

		subjectText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Keeps post current while editing, without waiting for postFill().
				if (!hasFocus) { // Only fill in subject when the focuses on
									// something else.
					post.setSubject(((EditText) v).getText().toString());
				}
			}
		});
		bodyText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) { // Only fill in body when the focuses on
									// something else.
					post.setBody(((EditText) v).getText().toString());
				}
			}
		});
	}

	/**
	 * Adds listeners that react to user interaction with formatting buttons.
	 */
	public void addButtonListeners() {
		Button boldButton = (Button) findViewById(R.id.button_bold);
		Button italicButton = (Button) findViewById(R.id.button_italic);
		Button linkButton = (Button) findViewById(R.id.button_link);
		Button cutButton = (Button) findViewById(R.id.button_cut);
		Button userButton = (Button) findViewById(R.id.button_user);
		Button attachButton = (Button) findViewById(R.id.button_attach);

		boldButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				alterSelection("<b>", "</b>");
			}
		});
		italicButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				alterSelection("<i>", "</i>");
			}
		});
		linkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DIALOG_LINK_REF);
			}
		});
		cutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DIALOG_CUT_TEXT);
			}
		});
		userButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DIALOG_USER_NAME);
			}
		});
		attachButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = Activities.getIntent(Activities.ATTACH);
				startActivityForResult(i, Activities.ATTACH);
			}
		});
	}

	/**
	 * Open the post options activity.
	 */
	public void spawnPostOptions() {
		Intent i = Activities.getIntent(Activities.POST_OPTIONS);
		i.putExtra("post", post);
		startActivityForResult(i, Activities.POST_OPTIONS);
	}

	/**
	 * Fill in the post with data from the user interface.
	 */
	public void postFill() {
		EditText subjectText = (EditText) findViewById(R.id.entry_edittext_subject);
		EditText bodyText = (EditText) findViewById(R.id.entry_edittext_body);
		if (subjectText.getText() != null && subjectText.getText().toString() != null) {
			post.setSubject(subjectText.getText().toString());
		}
		post.setBody(bodyText.getText().toString());
		// The current account is written into the post on every fill, so after an account switch
		// the post carries the new account.
		post.setUsername(ElJayState.getUsername());
		post.setAccountId(ElJayState.getAccountId());
	}

	/**
	 * Clear the fields and the post.
	 */
	public void postClear() {
		EditText subjectText = (EditText) findViewById(R.id.entry_edittext_subject);
		EditText bodyText = (EditText) findViewById(R.id.entry_edittext_body);
		post = new Post();
		subjectText.setText("");
		bodyText.setText("");
		subjectText.requestFocus();

		getLocation();
	}

	/**
	 * Submit the post.
	 */
	public void postSubmit() {
		EditText bodyText = (EditText) findViewById(R.id.entry_edittext_body);
		// An empty body is refused; the subject may be empty.
		if (bodyText.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.missing_content, Toast.LENGTH_LONG).show();
		} else {
			// The progress dialog is shown before the thread starts. It goes away when the service
			// replies, or when the user cancels it, which sends POST_CANCEL.
			showDialog(DIALOG_POSTING);
			postFill();
			Bundle postBundle = new Bundle();
			postBundle.putParcelable("post", post);
			// The account is sent along so the post goes to the account active at submit time.
			postBundle.putParcelable("account", ElJayState.getAccountContainer());
			postThread = new ThreadWaiter(getApplicationContext(), postBundle, messenger, Messenger.POST_START);
			postThread.start();
		}
	}

	/**
	 * Refresh the post data.
	 */
	public void postRefresh() {
		try {
			EditText subjectText = (EditText) findViewById(R.id.entry_edittext_subject);
			EditText bodyText = (EditText) findViewById(R.id.entry_edittext_body);
			subjectText.setText(post.getSubject());
			bodyText.setText(post.getBody());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request the current location if the preferences allow. Updates stop once a location is received.
	 */
	public void getLocation() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs.getBoolean("auto_location", false)) {
			try {
				Criteria fineCriteria = new Criteria();
				// GPS takes precedence over network; with both off no accuracy is set and
				// getBestProvider may pick any enabled provider.
				if (prefs.getBoolean("location_gps", false))
					fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
				else if (prefs.getBoolean("location_network", true))
					fineCriteria.setAccuracy(Criteria.ACCURACY_COARSE);

				LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
				String provider = lm.getBestProvider(fineCriteria, true);

				if (provider != null) {
					// Asks for a fix at most every 10 seconds with no minimum distance. With no
					// enabled provider nothing is requested and waitingForLocation stays false.
					lm.requestLocationUpdates(provider, 10000, 0, this);
					waitingForLocation = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets coordinates in the post when the location provider has a fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Only the first fix is used: the flag is cleared and updates removed, so later callbacks
		// are ignored.
		if (prefs.getBoolean("auto_location", false) && waitingForLocation) {
			if (location != null) {
				// Up to five decimals, trailing zeros dropped, decimal separator from the default
				// locale: 52.370216 and 4.8951 give "52.37022, 4.8951".
				DecimalFormat coordinate = new DecimalFormat("###.#####");
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				post.setLocation(coordinate.format(latitude) + ", " + coordinate.format(longitude));
			}
			waitingForLocation = false;
			LocationManager lManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			lManager.removeUpdates(this);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Handler for messages from the service.
	 * Holds a weak reference to the calling Entry, so it cannot leak memory.
	 */
	private static class EntryHandler extends Handler {
		private WeakReference<Entry> relatedEntry;

		/**
		 * Create a handler that communicates with an Entry.
		 *
		 * @param entry
		 *            Entry that the handler belongs to.
		 */
		public EntryHandler(Entry entry) {
			relatedEntry = new WeakReference<Entry>(entry);
		}

		/**
		 * Handle post complete messages.
		 *
		 * @param b
		 *            Bundle from messenger.
		 */
		private void messagePostComplete(Bundle b) {
			// The bundle holds an AccountContainer parcelable, which cannot be unmarshalled here
			// without this class loader.
			b.setClassLoader(AccountContainer.class.getClassLoader());
			Entry entry = relatedEntry.get();
			if (entry != null) {
				// postThread or the dialog may be absent, so failures here are ignored and the
				// result is still processed.
				try {
					entry.postThread.interrupt();
					entry.removeDialog(DIALOG_POSTING);
				} catch (Exception e) {
				}
				AccountContainer postAccountContainer = b.getParcelable("account");
				if (b.getBoolean("result")) {
					Draft d = new Draft(entry);
					// The draft copy matching this post is deleted once it has been posted.
					int id = d.getDatabaseId(entry.post.getId());
					if (id > 0) {
						d.delete(id);
					}
					if (entry.post.getTags() != null) {
						try {
							// Tags are split on a comma and any spaces after it, so "a, b,c"
							// records "a", "b" and "c" for the posting account.
							String[] tags = entry.post.getTags().split(", *");
							Tag t = new Tag(entry);
							for (String tag : tags)
								t.addTag(postAccountContainer, tag);
						} catch (Exception e) {
						}
					}
					// Remember whether an existing post was edited before clearing it.
					boolean wasEdit = entry.post.getItemId() > 0;
					// Replaces post with an empty one and clears the fields; the item id must be
					// read before this.
					entry.postClear();
					Toast.makeText(entry.getApplicationContext(), R.string.post_success, Toast.LENGTH_LONG).show();
					
					// If the item has an ID, the user was editing a post,
					// and that user should return to the reading screen.
					if(wasEdit) {
						Intent i = new Intent();
						// The caller receives dispatch ENTRIES in its result. This screen closes only
						// after an edit; a new post leaves the empty editor open.
						i.putExtra("dispatch", Activities.ENTRIES);
						entry.setResult(RESULT_OK, i);
						entry.finish();
					}
				} else {
					String error = b.getString("error");
					// A failure without an error text is shown as "Unknown".
					if (error == null)
						error = "Unknown";
					Toast.makeText(entry.getApplicationContext(), entry.getString(R.string.post_fail) + ": " + error,
							Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Handle any messages and bundles that come back through messaging.
		 *
		 * @param msg
		 *            Message from the service.
		 */
		@Override
		public void handleMessage(Message msg) {
			Entry entry = relatedEntry.get();
			switch (msg.what) {
			case Messenger.POST_COMPLETE:
				messagePostComplete(msg.getData());
				break;
			case Messenger.NO_NETWORK:
				try {
					entry.removeDialog(DIALOG_POSTING);
				} catch (Exception e) {
				}
				FlowHelper.showNetworkError(entry, entry.messenger);
				break;
			case Messenger.TIME_EXPIRED:
				try {
					entry.removeDialog(DIALOG_POSTING);
					// TIME_EXPIRED also asks the service to cancel and stops the posting thread,
					// unlike NO_NETWORK which only reports the network error.
					entry.messenger.dispatchMessage(Messenger.POST_CANCEL);
					FlowHelper.showNetworkError(entry, entry.messenger);
				} catch (Exception e) {
				}
				try {
					entry.postThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case Messenger.RETRY:
				// RETRY submits the current post again from the fields.
				entry.postSubmit();
				break;
			default:
				break;
			}
		}
	}

	// CLASS: Looks if the user has an unsaved draft.
	private class UnsavedDraftTask extends AsyncTask<Void, Void, Post> {
		@Override
		protected Post doInBackground(Void... nothing) {
			try {
				Draft draft = new Draft(Entry.this);
				final Post last = draft.getLastDraft(ElJayState.getAccountContainer());
				// Any database error is treated as no draft.
				if(last != null)
					return last;
			} catch (Exception e) {
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Post draft) {
			if(draft != null) {
				try {
					EditText et = (EditText) findViewById(R.id.entry_edittext_body);
					// The draft is offered only while the body is still empty, so text entered
					// during the lookup is not replaced. post must hold the draft before the
					// dialog is built, since its message reads the draft's subject and time.
					if(et.getText().toString().length() == 0) {
						post = draft;
						showDialog(DIALOG_LOAD_LAST);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
