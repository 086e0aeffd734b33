/*
 * Lets the user edit a post's extra options (user picture, access filter, mood, music, location
 * and tags) in a dialog-style activity, and returns them as result extras when it closes. onCreate
 * reads the Post from the saved state or from the launching intent, then builds each widget from
 * the local database helpers. The user picture gallery is filled by a background ImageThread,
 * which loads bitmaps from the icon cache or over HTTP and posts messages to PostOptionsHandler.
 * That handler pushes the shared images array into ImageAdapter on the main thread. The location
 * button registers this activity as a LocationListener for a single fix, and onBackPressed gathers
 * every field into the result Intent, so the Done button and the back key share one exit path.
 */
package com.bravatra.eljay.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.ElJayState;
import com.bravatra.eljay.ExpandingDialogActivity;
import com.bravatra.eljay.FlowHelper;
import com.bravatra.eljay.R;
import com.bravatra.eljay.database.Filter;
import com.bravatra.eljay.database.Icon;
import com.bravatra.eljay.database.Mood;
import com.bravatra.eljay.database.Tag;
import com.bravatra.eljay.database.Userpic;
import com.bravatra.eljay.lj.Post;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class PostOptions extends ExpandingDialogActivity implements LocationListener {
	private static final String LOG_LABEL = "ElJay-PostOptions";
	private SimpleCursorAdapter moodsAdapter;
	private SimpleCursorAdapter tagAdapter;
	private ArrayAdapter<String> filtersAdapter;
	private ArrayList<String> filterList;
	/**
	 * Assigned at the start of generateUserPictureView(int), so it stays null whenever that method
	 * was never reached, which is why onBackPressed checks it.
	 */
	private Gallery gallery = null;
	private ImageAdapter imageAdapter = null;
	/**
	 * The worker thread writes into its images array while the main thread reads the same array
	 * through setBitmapArray. Its pictures map also supplies the words and links for each gallery
	 * position.
	 */
	public ImageThread bitmapThread;
	/**
	 * Null until the first handler message arrives; until then ImageAdapter reports zero items.
	 */
	private Bitmap[] bitmapArray;
	private Handler mHandler;
	private Post post = null;
	/**
	 * Set when location updates are requested and cleared by the first callback, so any later
	 * fixes are ignored.
	 */
	private Boolean waitingForLocation = false;
	/**
	 * Cleared when no user pictures could be loaded, so onBackPressed leaves out the user_picture
	 * extra.
	 */
	private Boolean isUserpicAvailable = true;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postoptions);
		
		setDialogParams();
		
	    setTitle(getString(R.string.post_options));
	    
	    // Created on the main thread, so the messages sent by ImageThread are handled on the
	    // thread that is allowed to touch views.
	    mHandler = new PostOptionsHandler(this);
	    
	    ElJayState.activeContext = this;
	    
	    // On recreation, only the picture gallery and the filter spinner are rebuilt, from the
	    // positions saved in onSaveInstanceState; the mood and tag completions are not set up on
	    // this path.
	    if (savedInstanceState != null) {
	    	post = savedInstanceState.getParcelable("post");
	    	generateUserPictureView(savedInstanceState.getInt("user_picture_pos"));
	    	generateFilterSpinner(savedInstanceState.getInt("filter_spinner_pos"));
	    } else {
	    	// On a fresh start, each widget is seeded from the Post passed in by the caller, whose
	    	// stored values are names rather than positions.
	    	post = getIntent().getParcelableExtra("post");
	    	
	    	generateUserPictureView(post.getUserPicture());
	    	generateFilterSpinner(post.getFilter());
	    	generateMoodCompletion(post.getMood());
	    	generateTagsCompletion(post.getTags());
	    	
	    	EditText musicText = (EditText) findViewById (R.id.music_edit);
	    	EditText locationText = (EditText) findViewById (R.id.location_edit);
	    	if (post.getMusic()!=null) musicText.setText(post.getMusic());
	    	if (post.getLocation()!=null) locationText.setText(post.getLocation());
	    }
		
		
		
		Button changeUserPic = (Button) findViewById(R.id.userpicture_change_button);
		Button getLocation = (Button) findViewById(R.id.location_get_button);
		Button doneButton = (Button) findViewById(R.id.done_button);
		
		changeUserPic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LinearLayout changePic = (LinearLayout)findViewById(R.id.userpicture_layout_expand);
				changePic.setVisibility(View.VISIBLE);
			}
		});
		
		getLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText locationText = (EditText) findViewById (R.id.location_edit);
				locationText.setHint(R.string.location_searching);
				
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					Criteria fineCriteria = new Criteria();
					// Chooses the accuracy: location_gps (on by default) asks for fine; otherwise
					// location_network (also on by default) asks for coarse. With both off, no
					// accuracy is set at all.
					if (prefs.getBoolean("location_gps", true) ) {
						fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
					} else if (prefs.getBoolean("location_network", true)) {
						fineCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
					}
					
					LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			    	// Passing true limits the choice to enabled providers. A null result means
			    	// none of them fits, so the searching hint is cleared and a toast is shown
			    	// instead.
			    	String provider = lm.getBestProvider(fineCriteria, true);
			    	if (provider != null) {
			    		// Asks for updates no more than every 10000 ms with no minimum distance;
			    		// onLocationChanged takes the first fix and then unregisters.
			    		lm.requestLocationUpdates(provider, 10000, 0, PostOptions.this);
			    		waitingForLocation = true;
			    	} else {
			    		locationText.setHint("");
			    		Toast.makeText(PostOptions.this, R.string.location_not_available, Toast.LENGTH_LONG).show();
			    	}
				} catch (Exception e) {
					// Any failure from the location service simply clears the searching hint and
					// leaves the field as it was.
					locationText.setHint("");
				}

			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Routing Done through onBackPressed means the result extras are always set before
				// the activity finishes.
				onBackPressed();
			}
		});
		
	

	}
	
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		FlowHelper.prepareWindow(this.getWindow());
	}
	
	/**
	 * Stores the post and two positions under the same keys that the restore path in onCreate
	 * reads back.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Spinner filterSpinner = (Spinner)findViewById(R.id.filter_spinner);
		
		savedInstanceState.putParcelable("post", post);
		savedInstanceState.putInt("filter_spinner_pos", filterSpinner.getSelectedItemPosition());
		savedInstanceState.putInt("user_picture_pos", gallery.getSelectedItemPosition());
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair the platform does not call onBackPressed, so the first back press (not a
		// key repeat) is sent there by hand.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	        	onBackPressed();
	        }
		}
        
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onBackPressed() {
		
		Spinner filterSpinner = (Spinner)findViewById(R.id.filter_spinner);
		EditText locationEdit = (EditText)findViewById(R.id.location_edit);
		AutoCompleteTextView moodEdit = (AutoCompleteTextView)findViewById(R.id.mood_edit);
		EditText musicEdit = (EditText)findViewById(R.id.music_edit);
		MultiAutoCompleteTextView tagsEdit = (MultiAutoCompleteTextView)findViewById(R.id.tags_edit);
		
		Intent i = new Intent();
		
		// Sends the words of the gallery's selected item, so scrolling the gallery alone changes
		// the returned picture even if no item was clicked.
		if ((gallery!=null)&&(isUserpicAvailable)) {
			String words = getWordsForPosition(gallery.getSelectedItemPosition());
	    	if (words != null) i.putExtra("user_picture", words);
		}
		
		try {
			// generateFilterList shows localized labels for the three built-in filters, so they
			// are mapped back to their stored names here; for example, the filter_friends label
			// becomes "Friends". Custom filter names pass through unchanged. A missing selection
			// throws, and the filter extra is then left out.
			String filterName = filterSpinner.getSelectedItem().toString();
			
			if (filterName.equals(getString(R.string.filter_public))) {
				i.putExtra("filter", "Public");
			} else if (filterName.equals(getString(R.string.filter_private))) {
				i.putExtra("filter", "Private");
			} else if (filterName.equals(getString(R.string.filter_friends))) {
				i.putExtra("filter", "Friends");
			} else {
				i.putExtra("filter", filterName);
			}
		} catch (Exception e) {
			// No worries if the spinner is unavailable
		}
		
		
		// These four extras are always set, as empty strings when the fields are blank.
		i.putExtra("location", locationEdit.getText().toString());
		i.putExtra("mood", moodEdit.getText().toString());
		i.putExtra("music", musicEdit.getText().toString());
		i.putExtra("tags", tagsEdit.getText().toString());
		
		setResult(RESULT_OK, i);
		
		finish();
	}
	
	
	@Override
	public void onDestroy() {
		// A location asked for and not yet found is no longer wanted.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		// The mood cursor is closed here. This throws, and is logged, when moodsAdapter was never
		// built, as happens on the restore path or when mood completion failed.
		try {
			moodsAdapter.getCursor().close();
		} catch (Exception e) {
			Log.d(LOG_LABEL, "Unable to unbind from service.");
		}
		
	    super.onDestroy();
	}
	/* activity code above */
	
	
	/* Location listener code below */
	public void onLocationChanged(Location location) {
		// Only the first fix after a button press is used.
		if (waitingForLocation) {
			EditText locationText = (EditText) findViewById (R.id.location_edit);
			
			if (location != null) {
				locationText.setHint("");
				// Formats with up to five fraction digits; for example, 51.5007292 and 2.2944813
				// become "51.50073, 2.29448".
				DecimalFormat coordinate = new DecimalFormat("###.#####");
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				locationText.setText(coordinate.format(latitude)+", "+coordinate.format(longitude));
			} else {
				locationText.setHint(getString(R.string.location_not_available));
			}
			waitingForLocation = false;
			LocationManager lManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			// One fix is enough, so updates stop at once instead of running every ten seconds.
			lManager.removeUpdates(this);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	/* Location listener code above */
	
	public void setBitmapArray(Bitmap[] ba) {
		// Runs on the main thread through the handler. The notify call redraws the gallery with
		// whatever bitmaps have loaded so far.
		this.bitmapArray = ba;
		this.imageAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * reachable. Once the activity is collected, get() returns null and the message is dropped.
	 */
	private static class PostOptionsHandler extends Handler {
		private WeakReference<PostOptions> relatedPostOptions;
		public PostOptionsHandler(PostOptions postOptions) {
			relatedPostOptions = new WeakReference<PostOptions>(postOptions);
		}
		
		@Override
	    public void handleMessage(Message msg) {
			
			PostOptions po = relatedPostOptions.get();
			
			if (po != null) {
				// Every message, whatever its code, reapplies the whole shared images array.
				po.setBitmapArray(po.bitmapThread.images);
			}
		}
	};

	
	/** User picture and gallery code below */
	public class ImageAdapter extends BaseAdapter {
        /**
         * Background resource read from the UserPictureGallery style, or 0 when the attribute is
         * absent.
         */
        int mGalleryItemBackground;
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
            TypedArray a = obtainStyledAttributes(R.styleable.UserPictureGallery);
            mGalleryItemBackground = a.getResourceId(R.styleable.UserPictureGallery_android_galleryItemBackground, 0);
            a.recycle();
        }


        public int getCount() {
        	if (bitmapArray == null) {
        		return 0;
        	} else {
        		return bitmapArray.length;
        	}
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i = new ImageView(mContext);
            // Each tile is 100 dp square converted to pixels; for example, a density of 1.5 gives
            // 150 px.
            int dimension = (int)(100 * getResources().getDisplayMetrics().density);
            // Slots whose bitmap has not loaded yet are still null and show an empty tile.
            i.setImageBitmap(bitmapArray[position]);
            i.setLayoutParams(new Gallery.LayoutParams(dimension, dimension));
            i.setScaleType(ImageView.ScaleType.FIT_CENTER);
            i.setBackgroundResource(mGalleryItemBackground);
            return i;
        }
    }
    
    public class ImageThread implements Runnable {
    	public Bitmap[] images;
    	private Map<String, String> pictures;
    	
    	public ImageThread(Map<String, String> pictures) {
    		if ((pictures == null) || (pictures.size() == 0)) {
    			// With no pictures there is still one slot, so the array is never empty.
    			images = new Bitmap[1];
    		} else {
    			images = new Bitmap[pictures.size()];
    		}
    		this.pictures = pictures; 
    	}
    	
    	public void run() {
    		// The first message hands the array to the adapter right away, so the gallery shows
    		// one slot per picture before any bitmap arrives.
    		mHandler.sendEmptyMessage(1);
    		
			// Slot i belongs to the i-th link in keySet order, the same order the gallery
			// positions use.
			Object[] links = pictures.keySet().toArray();
			
	    	if ((links != null) && (links.length > 0)) {
	    		Icon icon = new Icon(PostOptions.this);
	    		for (int position=0; position < links.length; position++) {
	    			Bitmap bitmap = images[position];
					try {
						// Slots that are already filled are skipped.
						if (bitmap == null) {
							String link = (String)links[position];
							HttpGet httpRequest = null;
							HttpClient httpclient = null;
							HttpResponse response = null;
							Bitmap bm;
							// The icon cache is tried first; otherwise the link is fetched with an
							// HTTP GET and the buffered body is decoded into a bitmap.
							if (icon.hasIcon(link)) {
								bm = icon.getIcon(link);
							} else {
								httpRequest = new HttpGet(URI.create(link)); 
							    httpclient = new DefaultHttpClient();
							    response = httpclient.execute(httpRequest);
							    BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(response.getEntity());
							    bm = BitmapFactory.decodeStream(bufferedEntity.getContent());
							}
							if (bm != null) {
								images[position] = bm;
								// Cached under the current account's username, including bitmaps
								// that were just read from the cache.
								icon.cacheIcon(ElJayState.getAccountContainer().getUsername(), link, bm);
								// Refreshes after each picture, so the pictures appear one at a
								// time.
								mHandler.sendEmptyMessage(1);
							}
						} 
					} catch (Exception e) {
						// Ignore any image loading errors for the time being
						e.printStackTrace();
					}
				}
			}
    	}
    }
    
	/**
	 * Used to get the words value associated with the given position in the gallery listing
	 * @param position of a userpicture in the Gallery
	 * @return the words string associated with the userpicture
	 */
    public String getWordsForPosition(int position) {
    	// Reads values() in the same order that keySet() gives the links, so index i pairs a
    	// picture's words with its link and bitmap.
    	Object[] words = bitmapThread.pictures.values().toArray();
    	return (String)words[position];
    }
    
    /**
     * Used to get the link value associated with the given position in the gallery listing
     * @param position of a userpicture in the Gallery
     * @return the link string associated with the userpicture
     */
    public String getLinkForPosition(int position) {
    	Object[] links = bitmapThread.pictures.keySet().toArray();
    	return (String)links[position];
    	
    }
    
    /**
     * Used to populate and display the Filter spinner
     * @param filter The single word representation of the filter name - this will be converted to human 
     * readable text and indexed if it matches one of the values in the database, otherwise it will just be 
     * entered directly.
     */
    public void generateFilterSpinner(String filter) {
    	if (filter == null) { 
    		// A null filter falls back to position 0, the first entry.
    		generateFilterSpinner(0);
    	} else {
    		int position = 0;
    		
    		try {
    			// Stays at 0 if the lookup fails, which leaves the first entry selected.
    			position = (new Filter(this)).getPositionFor(ElJayState.getAccountContainer(), filter);
    		} catch (Exception e) {
    			// It really isn't a huge deal if we can't get the position here
    		}
    		
    		generateFilterSpinner(position);
    	}
    }
    
    /**
     * Used to populate and display the Filter spinner
     * @param position number to set the spinner to point at (if found)
     */
    public void generateFilterSpinner(int position) {
    	Spinner filterSpinner = (Spinner) findViewById(R.id.filter_spinner);
    	
    	try {
	        // The list is built once and reused on later calls.
	        if (filterList == null) generateFilterList();
	    	filtersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, filterList);
	        filterSpinner.setAdapter(filtersAdapter);
	        // Position 0 is already the default selection, so only larger positions within range
	        // are applied; for example, position 3 with three entries is skipped.
	        if (position > 0) {
	        	if (filterList.size() > position) {
	        		try {
	        			filterSpinner.setSelection(position);
	        		} catch (Exception e) {
	        			// The position must be out of range for some reason, who knows
	        		}
	        	}
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		filterSpinner.setVisibility(View.GONE);
    	}
    }
    
    private void generateFilterList() {
    	try {
	        Filter f = new Filter(this);
	        
	        filterList = new ArrayList<String>();
	        for (String filterName : f.getFilterList(ElJayState.getAccountContainer())) {
	        	// Built-in names are shown as localized labels, and onBackPressed reverses this
	        	// mapping.
	        	if (filterName.equals("Public")) {
	        		filterList.add(getString(R.string.filter_public));
	        	} else if (filterName.equals("Private")) {
	        		filterList.add(getString(R.string.filter_private));
	        	} else if (filterName.equals("Friends")) {
	        		filterList.add(getString(R.string.filter_friends));
	        	} else {
	        		filterList.add(filterName);
	        	}
	        }
    	} catch (Exception e) {
    		
    	}
    }
        
    /**
     * Used to populate and display the completion dropdown for moods
     * @param mood Optional parameter that will be searched for in the retrieved list 
     */
    public void generateMoodCompletion(String mood) {
    	AutoCompleteTextView moodText = (AutoCompleteTextView) findViewById (R.id.mood_edit);
    	String[] columns = new String[] { "name" };
        int[] bind = new int[] { android.R.id.text1 };
        
        try {
        	// Final so the runQuery callback can query it again for each typed constraint.
        	final Mood m = new Mood(this);
	        Cursor moodCursor = m.getMoodCursor();
	        // Managed cursors follow the activity's lifecycle, and each filtered cursor is
	        // registered the same way.
	        startManagingCursor(moodCursor);
	        moodsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, moodCursor, columns, bind);
	        
		    moodsAdapter.setFilterQueryProvider(new FilterQueryProvider(){
	        	public Cursor runQuery(CharSequence constraint) {
	        		Cursor moodCursorConstraint = m.getMoodCursor(constraint);
	        		startManagingCursor(moodCursorConstraint);
	        		return moodCursorConstraint;
	        	}
	        });
	        // A chosen suggestion is inserted as the text of its name column rather than as the
	        // cursor's own string.
	        moodsAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
				
				public CharSequence convertToString(Cursor cursor) {
					return cursor.getString(cursor.getColumnIndex("name"));
				}
			});
	        
	        // Suggestions appear after the first typed character.
	        moodText.setThreshold(1);
	        moodText.setAdapter(moodsAdapter);
	        if (mood!=null) moodText.setText(mood);
        } catch (Exception e) {
        	e.printStackTrace();
        	// If moods cannot be loaded, the field is hidden, so onBackPressed returns its empty
        	// text.
        	moodText.setVisibility(View.GONE);
        }
    }
    
    /**
     * Used to populate and display the completion dropdown for Tags
     * @param tags This is to be used if the some initial value in the Tags field is desired
     */
    public void generateTagsCompletion(String tags) {
    	MultiAutoCompleteTextView tagsText = (MultiAutoCompleteTextView) findViewById (R.id.tags_edit);
    	if (tags != null) tagsText.setText(post.getTags());
    	String[] columns = new String[] { "name" };
        int[] bind = new int[] { android.R.id.text1 };
        try {
        	final Tag t = new Tag(this);
	        // Tags are read for the current account, both for the full list and for each typed
	        // constraint.
	        Cursor tagCursor = t.getTagCursor(ElJayState.getAccountContainer());
	        startManagingCursor(tagCursor);
	        tagAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, tagCursor, columns, bind);
	        
		    tagAdapter.setFilterQueryProvider(new FilterQueryProvider(){
	        	public Cursor runQuery(CharSequence constraint) {
	        		Cursor tagCursorConstraint = t.getTagCursor(ElJayState.getAccountContainer(), constraint);
	        		startManagingCursor(tagCursorConstraint);
	        		return tagCursorConstraint;
	        	}
	        });
	        tagAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
				
				public CharSequence convertToString(Cursor cursor) {
					return cursor.getString(cursor.getColumnIndex("name"));
				}
			});
	        tagsText.setThreshold(1);
	        tagsText.setAdapter(tagAdapter);
	        // The comma tokenizer completes only the tag being typed; for example, "travel, fo"
	        // offers matches for "fo" and keeps "travel".
	        tagsText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        } catch (Exception e) {
    		
    	}
    }
    
    /**
     * User picture specific way of setting up the gallery.
     * @param pictureKeyword used to filter Userpic table for the image displayed
     */
    public void generateUserPictureView(String pictureKeyword) {
    	  
    	Map<String, String> pictures; 

    	// Check if the pictureKeyword populated is a valid entry in our DB; without one, -1 asks
    	// for the default picture
    	if (pictureKeyword == null) {
    		// Without a keyword, -1 makes the gallery open on the account's default picture.
    		generateUserPictureView(-1);
    	} else {
    		// Get the list of possible pictures for this user
    		try {
		    	Userpic p = new Userpic(this);
		    	pictures = p.getPicMap(ElJayState.getAccountContainer());
    		} catch (Exception e) {
    	    	e.printStackTrace();
    	    	// On failure the gallery is never set up, so gallery stays null.
    	    	return;
    	    }
	    	
	    	if ((pictures != null) && (pictures.size() != 0)) {
	    		// Looks for an exact match among the words values and uses its index as the start
	    		// position; for example, words [a, b, c] with keyword "b" start at 1.
	    		Object[] wordList = pictures.values().toArray();
		    	if ((wordList != null) && (wordList.length > 0)) {
		    		for (int i=0; i<wordList.length; i++) {
		    			String words = (String)wordList[i];
		    			if (words.contentEquals(pictureKeyword)) {
		    				generateUserPictureView(i);
		    				return;
		    			}
		    		}
		    	}
	    	}
	    	// No match, or no pictures at all: the gallery is still set up (or hidden)
	    	generateUserPictureView(-1);
    	}
    }
    
    /**
     * Generalized way of setting up the gallery. A start index below 0 selects the default
     * picture, or else the first.
     */
    public void generateUserPictureView(int startIndex) {
    	// Fetched first, so gallery is no longer null even when this method returns early below.
    	gallery = (Gallery) findViewById(R.id.userpicture_gallery);
    	EditText userPicEdit = (EditText) findViewById (R.id.userpicture_edit);
    	Map<String, String> pictures; 
    	Object[] links = null;
    	String defaultPic;
    	
    	try {
	    	Userpic p = new Userpic(this);
	    	AccountContainer ac = ElJayState.getAccountContainer();
	    	pictures = p.getPicMap(ac);
	    	// defaultPic is a link, and the search below compares it against the map's keys.
	    	defaultPic = p.getDefault(ac);
    	} catch (Exception e) {
	    	e.printStackTrace();
	    	// No pictures to pick from, so closing sends none
	    	isUserpicAvailable = false;
	    	return;
	    }
    	
    	if ((pictures == null) || (pictures.size() == 0)) {
    		// display nothing
    		((LinearLayout) findViewById(R.id.userpicture_container)).setVisibility(View.GONE);
    		// Hidden and flagged, so onBackPressed adds no user_picture extra.
    		isUserpicAvailable = false;
    	} else {
    		
	    	if (pictures != null) links = pictures.keySet().toArray();
	    	
	    	// Set up the thread that will be loading the pictures
	    	bitmapThread = new ImageThread(pictures);
	    	// Started before imageAdapter exists. This is safe because handler messages run on the
	    	// main thread, and that thread is inside this method until imageAdapter is assigned
	    	// below.
	    	new Thread(bitmapThread).start();
	    	
	    	// Finds the default picture by its link; for example, links [x, y, z] with default y
	    	// give index 1. With no match, the next line picks 0.
	    	if ((startIndex < 0) && (links != null) && (links.length > 0) && (defaultPic != null)) {
	    		for (int i=0; i<links.length; i++) {
	    			String link = (String)links[i];
	    			if (link.contentEquals(defaultPic)) {
	    				startIndex = i;
	    				break;
	    			}
	    		}
			}
	    	if (startIndex < 0) startIndex = 0;
	    	
	    	imageAdapter = new ImageAdapter(PostOptions.this);
	        gallery.setAdapter(imageAdapter);
	        gallery.setId(startIndex);
	        gallery.setSelection(startIndex);
	        
	        // Shows the words of the initial selection in the text field.
	        userPicEdit.setText(getWordsForPosition(gallery.getSelectedItemPosition()));
	        
	        // A click commits the picture's words to the text field and collapses the panel that
	        // the change button opened.
	        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					EditText t = (EditText)findViewById(R.id.userpicture_edit);
					LinearLayout l = (LinearLayout)findViewById(R.id.userpicture_layout_expand);
					
					t.setText(getWordsForPosition(position));
					l.setVisibility(View.GONE);
				}
	        });
	        
	        // Scrolling only updates the keyword label and leaves userpicture_edit unchanged.
	        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	            	TextView t = (TextView)findViewById(R.id.userpicture_gallery_keywords);
	            	Object[] words = bitmapThread.pictures.values().toArray();
	        		String word = (String)words[position];
	        		try {
	        			t.setText(word);
	        		} catch (Exception e) {
	        			// Ignore anything in here
	        		}
	            }

	            public void onNothingSelected(AdapterView<?> parent) {
	            	TextView t = (TextView)findViewById(R.id.userpicture_gallery_keywords);
	            	try {
	        			// Shown when the gallery has no selection.
	        			t.setText("default");
	        		} catch (Exception e) {
	        			// Ignore anything in here
	        		}
	            }
	        });
    	}
    }
}
