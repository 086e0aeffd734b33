/*
 * Lets the user take a photo into a new MediaStore entry or pick one from the gallery, shows a
 * downsampled preview, and uploads it with FotoBuilder on a background task. activeUri holds the
 * chosen image and lastInsertedUri the camera's target, and both are saved across recreation.
 * Control runs from a button to onActivityResult, then activateUri, then the upload button to
 * submitActiveUri, then SubmitFotoBuilderTask. Its onPostExecute either hands the reply to
 * handlePicResponse, which returns the photo's URL and details as the activity result, or shows an
 * error.
 */
package com.bravatra.eljay.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.ExpandingDialogActivity;
import com.bravatra.eljay.R;
import com.bravatra.eljay.dialog.DialogProgress;
import com.bravatra.eljay.photo.fotobuilder.FotoBuilder;
import com.bravatra.eljay.photo.fotobuilder.LoginResponse;
import com.bravatra.eljay.photo.fotobuilder.UploadPicResponse;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Attach extends ExpandingDialogActivity {
	private static final String LOG_LABEL = "ElJay-Attach";
	
	/**
	 * The two request codes tell the camera result apart from the gallery result in
	 * onActivityResult.
	 */
	private static final int RESULT_CAMERA = 1;
	private static final int RESULT_GALLERY = 2;
	
	/**
	 * MediaStore row created just before the camera starts; the camera writes into it and its
	 * result is read back from here.
	 */
	private Uri lastInsertedUri = null;
	/**
	 * Image shown in the preview and sent on upload; it stays null until a photo is chosen, and
	 * the upload button does nothing while it is null.
	 */
	private Uri activeUri = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.attach_title);
		setContentView(R.layout.attach);
		
		// After recreation both URIs are restored, and a photo chosen before is shown again.
		if(savedInstanceState != null){
			activeUri = (Uri)savedInstanceState.get("activeUri");
			lastInsertedUri = (Uri)savedInstanceState.get("lastInsertedUri");
			if(activeUri != null) activateUri(activeUri);
		} else{
			Intent i = getIntent();
			if(i != null && i.hasExtra("uri")){
				// On a fresh start a caller may preselect an image through the "uri" extra.
				activateUri(i.getParcelableExtra("uri"));
			}
		}
		
		
		setDialogParams();
		ElJayState.activeContext = this;
		addButtonListeners();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// Saving lastInsertedUri matters because the activity can be recreated while the camera is
		// open, and the result would otherwise have no target to show.
		savedInstanceState.putParcelable("lastInsertedUri", lastInsertedUri);
		savedInstanceState.putParcelable("activeUri", activeUri);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	private void addButtonListeners(){
		Button cameraButton = (Button) findViewById(R.id.button_camera);
		Button galleryButton = (Button) findViewById(R.id.button_gallery);
		Button uploadButton = (Button) findViewById(R.id.button_upload);
		
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The title is built from the current time to the second, prefixed "IMG_" and
				// ending ".jpg".
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "IMG_"+timeStamp+".jpg");
				// insert can return null; the camera is still started, but its result is then
				// ignored because lastInsertedUri is null.
				lastInsertedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, lastInsertedUri);
				startActivityForResult(cameraIntent, RESULT_CAMERA);
			}
		});
		
		
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
				
				galleryIntent.setType("image/*");
				startActivityForResult(galleryIntent, RESULT_GALLERY);
			}
		});
		
		
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(activeUri != null){
					submitActiveUri();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only RESULT_OK is acted on, so a cancelled camera or gallery leaves any earlier
		// selection in place.
		if (requestCode == RESULT_CAMERA &&
				resultCode == RESULT_OK) {
			try {
				if (lastInsertedUri != null) {
					// The camera result is read from the stored target rather than from the
					// returned intent.
					activateUri(lastInsertedUri);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == RESULT_GALLERY &&
				resultCode == RESULT_OK && intent != null) {
			try {
				activateUri(intent.getData());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void activateUri(Uri uri){
		activeUri = uri;
		
		ImageView iv = (ImageView)findViewById(R.id.attach_preview);
		Button uploadButton = (Button)findViewById(R.id.button_upload);
		try {
			// If the stream cannot be opened, the thumbnail is null and the preview is cleared,
			// but the upload button is still enabled.
			iv.setImageBitmap(getThumbnailForUri(activeUri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		uploadButton.setEnabled(true);
		hideError();
	}
	
	private Bitmap getThumbnailForUri(Uri uri) throws FileNotFoundException{
		Bitmap bitmap = null;
		
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		o.inJustDecodeBounds = true;
		
		try{
			BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, o);
		} catch(FileNotFoundException e){
			return bitmap;
		}
		
		final int REQUIRED_SIZE = 200;
		 
		// Halve the sample size until either side would drop below the required size
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;
		// Example: for 1600x1200 the loop halves to 800x600 (scale 2) and then 400x300 (scale 4),
		// and stops because 150 is under 200, so the preview decodes at about 400x300; an image
		// under 400 on either side keeps scale 1.
		while(true){
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		
		// The stream is opened a second time because the bounds pass consumed the first one.
		bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, o2);
		
		return bitmap;
	}
	
	private void submitActiveUri(){
		InputStream imageStream;
		try {
			imageStream = getContentResolver().openInputStream(activeUri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		// The progress dialog opens before the task starts and is removed in both branches of
		// onPostExecute.
		DialogProgress.showProgressDialog(Attach.this, "", getString(R.string.uploading_photo), true);
		new SubmitFotoBuilderTask().execute(imageStream);
	}

	private class SubmitFotoBuilderTask extends AsyncTask<InputStream, Void, UploadPicResponse> {
		/**
		 * Last exception caught in the background; it is only logged, in the failure branch.
		 */
		private Exception exception;
		
		protected UploadPicResponse doInBackground(InputStream... streams) {
			UploadPicResponse upr = null;
			InputStream is = null;
			
			try {
				// Only the first stream passed to execute is used.
				for(InputStream i: streams){
					is = i;
					break;
				}
				
				if(is != null){
					EditText title = (EditText)findViewById(R.id.image_title);
					EditText description = (EditText)findViewById(R.id.image_description);
					
					String titleText = title.getText().toString();
					String descriptionText = description.getText().toString();
					if (titleText == null) titleText = "";
					if (descriptionText == null) descriptionText = "";
					
					FotoBuilder fb = new FotoBuilder();
					LoginResponse lr = fb.login(ElJayState.getUsername(), ElJayState.getHashedPassword());
					// Login with the stored username and hashed password must report Remaining
					// above 0 before the upload runs; otherwise a login error is wrapped as an
					// upload error, and with neither the result stays null.
					if(lr.Remaining > 0){
						upr = fb.uploadPicture(ElJayState.getUsername(), ElJayState.getHashedPassword(), is, titleText, descriptionText);
					} else if(lr.Error != null){
						upr = new UploadPicResponse();
						upr.Error = lr.Error;
					} else{
						Log.d(LOG_LABEL, "nothing remaining or error");
					}
				}
			} catch (Exception e) {
				exception = e;
			}
			
			return upr;
		}

		protected void onPostExecute(UploadPicResponse result) {
			// Only a result carrying a URL or an error goes to handlePicResponse. Otherwise the
			// dialog goes and a plain error shows, so the upload can be tried again.
			if(result != null && (result.URL != null || result.Error != null)){
				// Only a result carrying a URL or an error goes to handlePicResponse; otherwise
				// the dialog is removed and a plain error shows, so the upload can be tried again.
				handlePicResponse(result);	
			} else {
				DialogProgress.removeProgressDialog(Attach.this);
				showError(getString(R.string.error_title));
				Log.d(LOG_LABEL, "Error: " + exception);
			}
		}
	}
	
	public void handlePicResponse(UploadPicResponse upr){
		Intent intent = new Intent();
		DialogProgress.removeProgressDialog(Attach.this);
		
		// On an error the message is shown and the activity stays open for another attempt.
		if(upr.Error != null){
			showError(upr.Error);
		} else{
			// On success the URL, byte count and dimensions are always returned, while title and
			// description are added only when present; the activity then finishes with RESULT_OK.
			intent.putExtra("url", upr.URL);
			intent.putExtra("bytes", upr.Bytes);
			intent.putExtra("height", upr.Height);
			intent.putExtra("width", upr.Width);
			
			if(upr.title != null){
				intent.putExtra("title", upr.title);	
			}
			
			if(upr.description != null){
				intent.putExtra("description", upr.description);
			}
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	private void showError(String error){
		TextView errorLabel = (TextView)findViewById(R.id.error_label);
		errorLabel.setText(error);
		errorLabel.setVisibility(View.VISIBLE);
	}
	
	private void hideError(){
		TextView errorLabel = (TextView)findViewById(R.id.error_label);
		errorLabel.setText("");
		// GONE rather than INVISIBLE, so the hidden label takes no layout space.
		errorLabel.setVisibility(View.GONE);
	}
}
