/*
 * Models one journal entry as held on the device: a generated or supplied local ID, server and
 * database IDs, the text fields, a metadata Bundle and a flag for whether it reached the server.
 * It travels between Android components as a Parcel, and the Parcel constructor must read every
 * field in the same order writeToParcel writes it. Display helpers derive a cleaned body, a
 * fallback subject and a Calendar from the stored seconds.
 */
package com.bravatra.eljay.lj;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.bravatra.eljay.util.Digest;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class Post implements Parcelable
{
    private int        databaseId    		= 0;      // Database ID
    private long    itemId = 0; // Server ID
    
    private int        accountId     		= 0;	  // Account ID
    private String    id          		= null;      // Calculated local ID
    private String    username            = null;	  // Parent (journal) user
    private String    subject       		= null;      // Optional
    private String    location      		= null;      // Optional
    private String    mood          		= null;      // Optional
    private int        moodId           = 0;         // Optional
    private String    music          		= null;      // Optional
    private String    tags          		= null;      // Optional
    private String    filter        		= null;      // Optional
    private String    body          		= null;
    private String    image          	 	= null;
    private String    userPicture    	 	= null;
    private String    journal       		= null;
    
    /**
     * Each constructor replaces this with a fresh Bundle; the Parcel constructor then takes the
     * Bundle read from the stream.
     */
    private Bundle metaData = new Bundle();	// For custom meta data
    
    private boolean    onServer      		= false;     // Does this post have been successfully transmitted?
    private long    time        		= 0;         // Post time in seconds; 0 means the current time
    
    /**
     * Generates the local ID as the md5Hex digest of the current Unix seconds followed by a random
     * number from 0 to 65534. For example, seconds 1000 and random 42 give the input "100042", so
     * two posts made in the same second differ only by the random part.
     */
    public Post()
    {
    	// These might get set later.
        databaseId = 0;
        itemId = 0;
        accountId = 0;
        id = null;
        username = null;
        subject = null;
        location = null;
        mood = null;
        moodId = 0;
        music = null;
        tags = null;
        filter = null;
        body = null;
        image = null;
        userPicture = null;
        journal = null;
        metaData = new Bundle();
        onServer = false;
        time = 0;
        
        // Create an ID
        Digest digest = new Digest();
        Random rand = new Random();
        id = digest.md5Hex(String.valueOf(getTimeNow()) + String.valueOf(rand.nextInt(65535)));
    }
    
    /**
     * Uses the caller's ID as given instead of generating one; null is accepted.
     */
    public Post(String id)
    {
    	// These might get set later.
        databaseId = 0;
        itemId = 0;
        accountId = 0;
        this.id = null;
        username = null;
        subject = null;
        location = null;
        mood = null;
        moodId = 0;
        music = null;
        tags = null;
        filter = null;
        body = null;
        image = null;
        userPicture = null;
        journal = null;
        metaData = new Bundle();
        onServer = false;
        time = 0;
        
        // Set the given ID
        this.id = id;
    }
    
    /**
     * Resets every field first, so that if a read throws partway the exception is swallowed and
     * the fields not yet read keep these defaults.
     */
    public Post(Parcel in)
    {
    	// These might get set later.
        databaseId = 0;
        itemId = 0;
        accountId = 0;
        id = null;
        username = null;
        subject = null;
        location = null;
        mood = null;
        moodId = 0;
        music = null;
        tags = null;
        filter = null;
        body = null;
        image = null;
        userPicture = null;
        journal = null;
        metaData = new Bundle();
        onServer = false;
        time = 0;
        
    	try
    	{
	    	databaseId = in.readInt();
	    	itemId = in.readLong();
	    	time = in.readLong();
	    	// Booleans travel as an int, with 1 meaning true; any other value reads as false.
	    	onServer = ((in.readInt() == 1)? true : false);
	    	accountId = in.readInt();
	    	
	    	id = in.readString();
	    	setUsername(in.readString());
	    	userPicture = in.readString();
	    	subject = in.readString();
	    	location = in.readString();
	    	mood = in.readString();
	    	moodId = in.readInt();
	    	music = in.readString();
	    	tags = in.readString();
	    	filter = in.readString();
	    	image = in.readString();
	    	journal = in.readString();
	    	body = in.readString();
	
	    	metaData = in.readBundle();
    	} catch (Exception e) {}
    }
    
    // Writing data to the object
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    	// This order is the wire format: databaseId, itemId, time, onServer, accountId, then the
    	// strings with moodId between mood and music, then the metadata Bundle. Any change must be
    	// mirrored in the Parcel constructor.
    	dest.writeInt(databaseId);
    	dest.writeLong(itemId);
    	dest.writeLong(time);
    	dest.writeInt((onServer)?1:0);
    	dest.writeInt(accountId);
    	
        dest.writeString(id);
    	dest.writeString(username);
    	dest.writeString(userPicture);
    	dest.writeString(subject);
    	dest.writeString(location);
    	dest.writeString(mood);
    	dest.writeInt(moodId);
    	dest.writeString(music);
    	dest.writeString(tags);
    	dest.writeString(filter);
    	dest.writeString(image);
    	dest.writeString(journal);
    	dest.writeString(body);
    	dest.writeBundle(metaData);
    }
    
    @Override
    public int describeContents()
    {
    	return 0;
    }
    
    public static final Parcelable.Creator<Post> CREATOR = 
    	new Parcelable.Creator<Post>() {
    		@Override
    		public Post createFromParcel(Parcel in) {
    			return new Post(in);
    		}
    		
    		@Override
    		public Post[] newArray(int size) {
    			return new Post[size];
    		}
    	};
    
    // Output
    public boolean hasSubject()
    {
        // Each has-check treats null and the empty string alike as absent.
        return (getSubject() != null && getSubject().length() > 0);
    }

    public boolean hasBody()
    {
        return (getBody() != null && getBody().length() > 0); 
    }

    public boolean hasMood()
    {
        return (getMood() != null && getMood().length() > 0); 
    }

    public boolean hasTags()
    {
        return (getTags() != null && getTags().length() > 0); 
    }

    public boolean hasMusic()
    {
        return (getMusic() != null && getMusic().length() > 0); 
    }
    
    public boolean hasUserPicture()
    {
        return (getUserPicture() != null && getUserPicture().length() > 0);
    }

    public boolean hasUsername()
    {
        return (getUsername() != null && getUsername().length() > 0);
    }

    // Input
    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

	public void setMood(String mood)
    {
        this.mood = mood;
    }

	public void setMoodId(int moodId)
    {
        this.moodId = moodId;
    }

    public void setMusic(String music)
    {
        this.music = music;
    }

    public void setTags(String tags)
    {
        this.tags = tags;
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
    }

    public void setBody(String body)
    {
        this.body = body;        
    }
    
    public void setImage(String image)
    {
        this.image = image;
    }

    public void setUserPicture(String userPicture)
    {
        this.userPicture = userPicture;
    }
    
    public void setTime(long time)
    {
        this.time = time;
    }
    
    public void setJournal(String journal)
    {
        this.journal = journal;
    }
    
    public String getId()
    {
        return id;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getLocation()
    {
        return location;
    }
    
    public String getMood()
    {
        return mood;
    }

    public int getMoodId()
    {
        return moodId;
    }

    public String getMusic()
    {
        return music;
    }
    
    public String getTags()
    {
        return tags;
    }
  
    public String getFilter()
    {
        return filter;
    }
    
    public String getBody()
    {
        return body;
    }

    public String getBodyCleaned()
    {
    	String out = body;
    	// Case-insensitive, non-greedy patterns. Each style, script, object or embed block is cut
    	// from its opening tag to the first closing name, contents included, across lines too;
    	// "<IMG src=x>hi" becomes "hi".
    	out = out.replaceAll("(?i)<img.*?>", "");
    	// One pattern covers both style and script blocks. Opening and closing names are matched
    	// independently, so a style block also ends at the first "script>" after it.
    	out = out.replaceAll("(?is)<s(tyle|cript).*?s(tyle|cript)>", "");
    	out = out.replaceAll("(?is)<object.*?object>", "");
    	out = out.replaceAll("(?is)<embed.*?embed>", "");
    	return out;
    }

    public String getImage()
    {
        return image;
    }

    public String getUserPicture()
    {
        return userPicture;
    }
    
    public String getJournal()
    {
        // Falls back to the username only when journal is null; an empty journal string is
        // returned as is.
        return (journal == null)? username : journal;
    }

    public long getTime()
    {
        return time;
    }

    public Calendar getTimeCalendar()
    {
    	// A time of zero or less leaves the Calendar at the current moment. Otherwise seconds are
    	// scaled to milliseconds, so 90 becomes 90000.
    	Calendar now = Calendar.getInstance(TimeZone.getDefault());
    	if (time > 0)
    		now.setTimeInMillis((time * 1000));
    	return now;
    }
    
    /**
     * A null or empty subject is derived from the body with tags removed, an unset body giving an
     * empty one. Bodies under 32 characters are used whole, with newlines turned to spaces and
     * leading whitespace trimmed.
     */
    public String getAssumedSubject()
    {
    	String subject;
    	if (this.subject == null || this.subject.length() == 0)
    	{
    		// Tags are removed with a non-greedy pattern, so "<b>hi</b>" becomes "hi" before the
    		// length test.
    		String newBody = (body == null) ? "" : body.replaceAll("\\<.*?>", "");
    		if (newBody.length() < 32)
    		{
    			// Only this short branch turns newlines into spaces; in the long branch newlines
    			// stay inside the space-separated pieces.
    			subject = newBody.replaceAll("\n", " ");
    			subject = subject.replaceAll("^\\s+","");
    		} else {
	    		StringBuffer sb = new StringBuffer();
	    		String[] bodyArray = newBody.split(" ");
	    		// Words are added until the text reaches 40 characters, so the last word can push
	    		// past 40. With ten-letter words, three words give 32 characters, the fourth is
	    		// still added, and the subject ends at 43 characters.
	    		for (int i=0;sb.length() < 40 && i < bodyArray.length; i++)
	    		{
	    			if (sb.length() > 0)
	    				sb.append(" ");
	    			sb.append(bodyArray[i]);
	    		}
	    		subject = sb.toString();
	    		subject = subject.replaceAll("^\\s+","");
    		}
    	} else {
    		subject = this.subject;
    	}
    	return subject;
    }
    
    public long getTimeNow()
    {
    	// Reads the current time in milliseconds through Android's Time class and truncates it to
    	// whole Unix seconds.
    	Time t = new Time();
    	t.setToNow();
    	return (t.toMillis(false) / 1000);
	}
    
    public void setDatabaseId(int databaseId)
    {
    	this.databaseId = databaseId;
    }
    
    public void setOnServer(boolean onServer)
    {
    	this.onServer = onServer;
    }
    
    public boolean getOnServer()
    {
    	return onServer;
    }
    
    public int getDatabaseId()
    {
    	return databaseId;
    }
    
    public void setUsername(String username)
    {
    	this.username = username;
    }
    
    public String getUsername()
    {
    	return this.username;
    }
     
    public void setItemId(long itemId)
    {
    	this.itemId = itemId;
    }
    
    public long getItemId()
    {
    	return itemId;
    }
    
    public Bundle getMetaData()
    {
    	// Returns the field itself, so changes made through it alter the post's metadata.
    	return metaData;
    }
    
    public void addMetaData(String key, String val)
    {
    	// Stores the value under the given key, replacing any earlier value of either type for
    	// that key.
    	metaData.putString(key, val);
    }
    
    public void addMetaData(String key, int val)
    {
    	metaData.putInt(key, val);
    }
    
    public int getAccountId()
    {
    	return accountId;
    }
    
    public void setAccountId(int accountId)
    {
    	this.accountId = accountId;
    }
}
