/*
 * Holds one comment on a journal entry, filled either from an RPC result map or from a Parcel, and
 * written back to a Parcel so it can pass between Android components. The Parcel constructor reads
 * fields in the exact order writeToParcel writes them, with the date carried as Unix seconds
 * through setDate(long).
 */
package com.bravatra.eljay.lj;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Map;

public class Comment implements Parcelable
{
	private int posterId  = 0;
	private int level     = 0;
	private int talkId    = 0;
	private String subject  = "";
	private String body     = "";
	private String username = "";
	private Calendar date;
	
	/**
	 * Rebuilds a comment from a Parcel. If a read throws, the exception is swallowed, the
	 * remaining fields keep their defaults and the date may stay null.
	 */
	public Comment(Parcel in) {
		try
		{
			posterId = in.readInt();
			level = in.readInt();
			talkId = in.readInt();
			setDate(in.readLong());
			username = in.readString();
			subject = in.readString();
			body = in.readString();
		} catch (Exception e) { }
	}
	
	/**
	 * Copies only the keys present in the map and leaves defaults for the rest. The integer fields
	 * are cast directly, so each of those keys must hold an Integer. Subject and poster name may
	 * arrive as String or Integer and are both stored as text; any other type leaves the default.
	 */
	public Comment(Map<String, Object> rpcComment)
	{
		if (rpcComment.containsKey("posterid"))
			setPosterId((Integer)rpcComment.get("posterid"));
		
		if (rpcComment.containsKey("subject"))
		{
			// Find out what kind of entry this is...
			Object oSubject = rpcComment.get("subject");
			if (oSubject instanceof String)
				setSubject((String)rpcComment.get("subject"));
			else if (oSubject instanceof Integer)
				setSubject(String.valueOf(rpcComment.get("subject")));
		}
		if (rpcComment.containsKey("body"))
			setBody((String)rpcComment.get("body"));
		if (rpcComment.containsKey("level"))
			setLevel((Integer)rpcComment.get("level"));
		if (rpcComment.containsKey("postername"))
		{
			// Find out what kind of entry this is...
			Object oPoster = rpcComment.get("postername");
			if (oPoster instanceof String)
				setUsername((String)oPoster);
			else if (oPoster instanceof Integer)
				setUsername(String.valueOf(oPoster));
		}
		// Checked after postername, so when both keys exist the identity display name is the one
		// kept.
		if (rpcComment.containsKey("identity_display"))
		{
			// Identity display name
			Object oIdentity = rpcComment.get("identity_display");
			if (oIdentity instanceof String)
				setUsername((String)oIdentity);
			else if (oIdentity instanceof Integer)
				setUsername(String.valueOf(oIdentity));
		}
		if (rpcComment.containsKey("dtalkid"))
			setTalkId((Integer)rpcComment.get("dtalkid"));
		// Without a timestamp the comment is dated at construction time, so a map-built comment
		// always starts with a date.
		if (rpcComment.containsKey("datepostunix"))
			setDate(((Integer)rpcComment.get("datepostunix")).longValue());
		else
			date = Calendar.getInstance();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(posterId);
		dest.writeInt(level);
		dest.writeInt(talkId);
		// In Unix seconds, as the Parcel constructor reads it back through setDate(long).
		dest.writeLong(date.getTimeInMillis() / 1000);
		dest.writeString(username);
		dest.writeString(subject);
		dest.writeString(body);
	}
	
	public static final Parcelable.Creator<Comment> CREATOR = 
		new Parcelable.Creator<Comment>() {
			@Override
			public Comment createFromParcel(Parcel in) {
				return new Comment(in);
			}
			
			@Override
			public Comment[] newArray(int size) {
				return new Comment[size];
			}
		};
	
	public int getPosterId() {
		return posterId;
	}
	public void setPosterId(int posterId) {
		this.posterId = posterId;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getTalkId() {
		return talkId;
	}
	public void setTalkId(int talkId) {
		this.talkId = talkId;
	}

	public Calendar getDate() {
		return date;
	}
	
	public void setDate(Calendar date) {
		this.date = date;
	}
	
	/**
	 * Converts Unix seconds to a Calendar in the default zone; for example, 90 seconds becomes
	 * 90000 milliseconds after the epoch.
	 */
	public void setDate(long unixDate) {
		this.date = Calendar.getInstance();
		this.date.setTimeInMillis(unixDate * 1000);
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
