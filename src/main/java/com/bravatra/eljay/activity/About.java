/*
 * Shows an about screen whose title and version label carry the app version read from package
 * info, with three text views made to follow their links and an OK button that closes the screen.
 * A long press on the logo opens a dialog asking for a code, and only an exact match writes two
 * preference flags and shows a toast. On creation the activity sets itself as
 * ElJayState.activeContext, and once the window is attached it passes the window to
 * FlowHelper.prepareWindow.
 */
package com.bravatra.eljay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.R;

/*
 * About displays information on the application.
 */
public class About extends Activity {
	private static final String LOG_LABEL = "ElJay-About";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		
		/*
		 * The version is pulled from the package info and shown in the title.
		 */
		String version = "";
		// If the package lookup fails, the exception is swallowed and version stays empty, so the
		// title becomes "ElJay " with a trailing space and the version label is blank.
		try {
		  PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		  version = pi.versionName;
		} catch(Exception e) {

		}
		
		setTitle("ElJay " + version);
		
		TextView textVersion = (TextView) findViewById(R.id.app_version);
				
		TextView textAbout      = (TextView) findViewById(R.id.text_about);
		TextView textSupport    = (TextView) findViewById(R.id.text_support);
		TextView textCopyright  = (TextView) findViewById(R.id.text_copyright);
		ImageView imageLogo     = (ImageView) findViewById(R.id.logo);
		
		Button buttonOk     = (Button) findViewById(R.id.button_ok);
		
		textVersion.setText(version);
		
		// LinkMovementMethod lets taps on link spans in these texts act on the link; without it
		// the spans are drawn but do not respond to touch.
		textAbout.setMovementMethod(LinkMovementMethod.getInstance());
		textSupport.setMovementMethod(LinkMovementMethod.getInstance());
		textCopyright.setMovementMethod(LinkMovementMethod.getInstance());
		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				About.this.finish();
			}
		});
		
		// Long press on the logo asks for an unlock code
		imageLogo.setOnLongClickListener(new View.OnLongClickListener() {
			// The dialog is built afresh on each long press, so the input field always starts
			// empty.
			public boolean onLongClick(View arg0) {
				AlertDialog.Builder codeBuilder = new AlertDialog.Builder(About.this);
				codeBuilder.setTitle(R.string.code_title);
				codeBuilder.setMessage(R.string.code_question);
				
				final EditText textInput = new EditText(About.this);
				// Raw input type 1 is the platform's plain text class, set without any variation
				// flags.
				textInput.setRawInputType(1);
				codeBuilder.setView(textInput);
				
				codeBuilder.setPositiveButton(About.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The comparison is exact and case-sensitive; any other input, including
						// an empty one, only dismisses the dialog without a message.
						if (textInput.getText().toString().equals("1f3892az")) {
							SharedPreferences.Editor pEdit = PreferenceManager.getDefaultSharedPreferences(About.this.getApplicationContext()).edit();
							pEdit.putBoolean("enable_ping", true);
							pEdit.putBoolean("show_ads", false);
							// commit writes both flags at once and returns a success flag, which
							// is ignored here.
							pEdit.commit();
							
							Toast.makeText(About.this.getApplicationContext(), R.string.ads_disabled, Toast.LENGTH_LONG).show();
						}
						
						dialog.dismiss();
					}
				});
				
				codeBuilder.setNegativeButton(About.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				
				AlertDialog codeDialog = codeBuilder.create();
				codeDialog.show();
				
				// Returning true consumes the long press, so it is not also handled as an ordinary
				// click.
				return true;
			}
		});
		
		// Publishes this activity as the shared current context so other code can reach it through
		// ElJayState.
		ElJayState.activeContext = this;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Window preparation waits until the window is attached, which happens after onCreate has
		// set the content view.
		FlowHelper.prepareWindow(this.getWindow());
	}
}
