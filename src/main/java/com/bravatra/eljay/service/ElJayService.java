/*
 * Runs the app's journal-service requests (login, posting, deleting, reading entries, friends
 * pages, comments, replies and tags) in the background on behalf of bound clients. Each binder
 * call starts a worker thread that builds a client for the account through ClientFactory and
 * performs the request. The worker packs the outcome and the account into a Bundle and posts it to
 * mHandler under a Messenger code. ElJayServiceHandler then delivers that Bundle to every
 * registered callback and clears the thread field for that operation. onBind creates mHandler, so
 * it must run before any binder method can deliver a result.
 */
package com.bravatra.eljay.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.bravatra.eljay.AccountContainer;
import com.bravatra.eljay.Messenger;
import com.bravatra.eljay.database.Filter;
import com.bravatra.eljay.database.Tag;
import com.bravatra.eljay.lj.AbstractClient;
import com.bravatra.eljay.lj.ClientFactory;
import com.bravatra.eljay.lj.Post;
import com.bravatra.eljay.lj.ServiceType;
import com.bravatra.eljay.lj.transit.GetFriendsPageResponse;
import com.bravatra.eljay.lj.transit.LoginResponse;
import com.bravatra.eljay.lj.transit.TagResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ElJayService extends Service {
	private final static String LOG_LABEL = "ElJay-Service";
	/**
	 * One field per kind of operation holds the most recent worker of that kind. A new call
	 * overwrites the field without looking at the previous worker, and the handler sets it back to
	 * null once the result is delivered.
	 */
	private Thread threadLogin = null;
	private Thread threadPost = null;
	private Thread threadDeletePost = null;
	private Thread threadFriends = null;
	private Thread threadComments = null;
	private Thread threadReply = null;
	private Thread threadTags = null;
	private Thread threadEntries = null;
	/**
	 * Created in onBind and shared by every worker thread, which only post messages to it; the
	 * handler does the delivery itself.
	 */
	private Handler mHandler = null;

	/**
	 * Results are broadcast to every client registered here, not only to the one that made the
	 * request.
	 */
	final RemoteCallbackList<IElJayServiceCallback> mCallbacks = new RemoteCallbackList<IElJayServiceCallback>();

	private final IElJayService.Stub mBinder = new IElJayService.Stub() {
		@Override
		public void checkFriends(AccountContainer account)
				throws RemoteException {
		}

		// ServiceType.valueOf throws IllegalArgumentException for an unknown name on the binder
		// thread, before any worker is started.
		@Override
		public void login(String serviceString, final String username,
				final String password, final int lastMood,
				final boolean inAuthenticator, final int accountId)
				throws RemoteException {
			Log.d(LOG_LABEL, "login()");
			final ServiceType fService = ServiceType.valueOf(serviceString);
			threadLogin = new Thread() {
				public void run() {
					Bundle b = null;
					try {
						// Delegates to the outer login, which returns null when the factory yields
						// no client for the given service and credentials.
						b = ElJayService.this.login(fService, username, password, lastMood,
								inAuthenticator);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Without a client, or when the login throws, the failure is reported like a
					// null response.
					if (b == null) {
						b = new Bundle();
						b.putBoolean("authenticator", inAuthenticator);
						b.putString("error", "Unknown error");
						b.putBoolean("result", false);
						b.putParcelable("account", new AccountContainer(accountId, username, fService.name(), null, null));
					}
					// LOGIN_COMPLETE is routed by ElJayServiceHandler to loginResult, which also clears
					// threadLogin.
					Message m = mHandler.obtainMessage(Messenger.LOGIN_COMPLETE);
					// Report the caller's account id along with the result.
					AccountContainer ac = b
							.getParcelable("account");
					// The outer login fills "account" from the client's own container, so without
					// this step receivers would not get the caller's id back.
					ac.setAccountId(accountId);
					b.putParcelable("account", ac);
					m.setData(b);
					mHandler.sendMessage(m);
				}
			};
			threadLogin.start();
		}

		@Override
		public void addComment(final AccountContainer account,
				final String username, final long itemId,
				final long parentItemId, final String subject, final String body)
				throws RemoteException {
			Log.d(LOG_LABEL, "addComment()");
			threadReply = new Thread() {
				public void run() {
					// getAccount builds a fresh client for every call, so no client state carries
					// over from one request to the next.
					AbstractClient lj = getAccount(account);
					Bundle b = new Bundle();
					b.putParcelable("account", account);
					boolean res = lj.addComment(username, itemId, parentItemId,
							subject, body);
					// Success needs both the boolean from addComment and a successful last
					// response; either one failing produces "success" false with the server's
					// error text.
					if (lj.getLastResponse().isSuccess() && res) {
						b.putBoolean("success", true);
					} else {
						try {
							b.putBoolean("success", false);
							b.putString("error", lj.getLastResponse().getError());
							Log.d(LOG_LABEL, lj.getLastResponse().getError());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Message m = mHandler.obtainMessage(Messenger.REPLY_COMPLETE);
					m.setData(b);
					mHandler.sendMessage(m);
				}
			};
			threadReply.start();
		}

		@Override
		public void getComments(final AccountContainer account,
				final String username, final long itemId)
				throws RemoteException {
			Log.d(LOG_LABEL, "getComments()");
			threadComments = new Thread() {
				public void run() {
					AbstractClient lj = getAccount(account);
					Bundle b = lj.getComments(username, itemId);
					// On failure the client's bundle is discarded, so receivers get only "error"
					// and "account", with no partial comment data.
					if (!lj.getLastResponse().isSuccess()) {
						b = new Bundle();
						try {
							b.putString("error", lj.getLastResponse().getError());
							Log.d(LOG_LABEL, lj.getLastResponse().getError());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					b.putParcelable("account", account);
					Message m = mHandler.obtainMessage(Messenger.COMMENTS_COMPLETE);
					m.setData(b);
					mHandler.sendMessage(m);
				}
			};
			threadComments.start();
		}

		@Override
		public void getEvent(AccountContainer account, int itemId)
				throws RemoteException {
		}

		@Override
		public void getEvents(final AccountContainer account,
				final int numEntries, final boolean sendProps)
				throws RemoteException {
			Log.d(LOG_LABEL, "getEvents()");
			threadEntries = new Thread() {
				public void run() {
					Bundle b = new Bundle();
					AbstractClient lj = getAccount(account);
					// Each element is read below as a Map<String, Object> describing one entry,
					// with its optional properties nested under "props".
					Object[] entries = lj.getEvents(numEntries, sendProps);
					List<Post> l = new ArrayList<Post>();
					// An empty or missing list is handled like a failure, so the Bundle carries no
					// "entries" key, and "error" may hold whatever the last response reports even
					// though the request itself succeeded.
					if (!lj.getLastResponse().isSuccess() || entries == null
							|| entries.length <= 0) {
						try {
							b.putString("error", lj.getLastResponse().getError());
							Log.d(LOG_LABEL, lj.getLastResponse().getError());
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							for (Object o : entries) {
								@SuppressWarnings("unchecked")
								Map<String, Object> oMap = (Map<String, Object>) o;
								Object oprop = oMap.get("props");
								// An entry without props arrives with no props map.
								@SuppressWarnings("unchecked")
								Map<String, Object> oProps = (oprop != null) ? (Map<String, Object>) oprop
										: new HashMap<String, Object>();
								Post p = new Post();

								Object oSubject = oMap.get("subject");
								// Subjects may arrive as a String or an Integer; any other type
								// leaves the Post subject unset.
								if (oSubject instanceof String) {
									p.setSubject((String) oSubject);
								} else {
									if (oSubject instanceof Integer) {
										p.setSubject(String.valueOf(oSubject));
									}
								}
								p.setBody((String) oMap.get("event"));
								p.setUsername(lj.getUsername());
								p.setJournal(p.getUsername());
								// The timestamp may arrive as a Long or an Integer; a present key
								// with a null value is only logged, leaving the time unset.
								if (oMap.containsKey("event_timestamp")) {
									if (oMap.get("event_timestamp") instanceof Long) {
										p.setTime((Long) oMap
												.get("event_timestamp"));
									} else {
										try {
											p.setTime(((Integer) oMap
													.get("event_timestamp"))
													.longValue());
										} catch (NullPointerException npe) {
											Log.d(LOG_LABEL,
													"event_timestamp is null");
										}
									}
								}
								// The public item id packs itemid and anum as itemid * 256 + anum;
								// for example itemid 5 and anum 42 give 1280 + 42 = 1322.
								int itemId = ((Integer) oMap.get("itemid"))
										.intValue() * 256;
								p.setItemId(itemId
										+ ((Integer) oMap.get("anum"))
												.intValue());
								// Stored as "replies" metadata only when the server sent a count.
								if (oMap.containsKey("reply_count")) {
									p.addMetaData("replies",
											((Integer) oMap.get("reply_count")).intValue());
								}

								// Location, tags, mood and music all accept a String or an
								// Integer; other types are skipped, so the Post field stays unset.
								if (oProps.containsKey("current_location")) {
									Object oLoc = oProps
											.get("current_location");
									if (oLoc instanceof String) {
										p.setLocation((String) oLoc);
									} else if (oLoc instanceof Integer) {
										p.setLocation(String.valueOf(oLoc));
									}
								}
								if (oProps.containsKey("taglist")) {
									Object oTags = oProps.get("taglist");
									if (oTags instanceof String) {
										p.setTags((String) oTags);
									} else if (oTags instanceof Integer) {
										p.setTags(String.valueOf(oTags));
									}
								}
								if (oProps.containsKey("current_mood")) {
									Object oMood = oProps.get("current_mood");
									if (oMood instanceof String) {
										p.setMood((String) oMood);
									} else if (oMood instanceof Integer) {
										p.setMood(String.valueOf(oMood));
									}
								}
								// "public" and "private" map to the display names "Public" and
								// "Private". "usemask" with allowmask 1 maps to "Friends". Any
								// other mask is looked up by account in the local Filter store,
								// and an unknown mask leaves the filter unset.
								if (oMap.containsKey("security")) {
									Object oSecurity = oMap.get("security");
									if (oSecurity instanceof String) {
										String security = (String) oSecurity;
										if (security.contentEquals("public")) {
											p.setFilter("Public");
										} else if (security
												.contentEquals("private")) {
											p.setFilter("Private");
										} else if (security
												.contentEquals("usemask")) {
											// Friends Group
											try {
												Integer allowMask = (Integer) oMap
														.get("allowmask");
												if (allowMask.intValue() == 1) {
													p.setFilter("Friends");
												} else {
													Filter f = new Filter(
															getApplicationContext());
													String filterName = f
															.getFilterNameForMask(
																	account,
																	allowMask);
													if (filterName != null) {
														p.setFilter(filterName);
													}
												}

											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
								if (oProps.containsKey("current_moodid")) {
									p.setMoodId((Integer) oProps
											.get("current_moodid"));
								}
								if (oProps.containsKey("current_music")) {
									Object oMusic = oProps.get("current_music");
									if (oMusic instanceof String) {
										p.setMusic((String) oMusic);
									} else if (oMusic instanceof Integer) {
										p.setMusic(String.valueOf(oMusic));
									}

								}
								// Entries without the flag default to preformat 0, so every Post
								// carries this metadata key.
								if (oMap.containsKey("opt_preformatted")) {
									p.addMetaData("preformat",
											((Integer) oMap.get("opt_preformatted")).intValue());
								} else {
									p.addMetaData("preformat", 0);
								}
								l.add(p);
							}

							// putParcelableArray needs an array, so the list is copied element by
							// element.
							Post[] postList = new Post[l.size()];
							for (int i = 0; i < l.size(); i++) {
								postList[i] = l.get(i);
							}
							b.putParcelableArray("entries", postList);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The account is added on every path so receivers can tell which account the
					// result belongs to.
					b.putParcelable("account", account);
					Message m = mHandler.obtainMessage(Messenger.ENTRIES_COMPLETE);
					m.setData(b);
					mHandler.sendMessage(m);
				}
			};
			threadEntries.start();
		}

		@Override
		public void getFriendsPage(final AccountContainer account,
				final int itemsToReturn, final int itemsToSkip,
				final int sinceTimestamp, final String filter)
				throws RemoteException {
			threadFriends = new Thread() {
				public void run() {
					Bundle b = new Bundle();
					AbstractClient lj = getAccount(account);
					// Unlike the comment and entry calls, this client is given the application
					// context before the request is made.
					lj.setContext(getApplicationContext());
					GetFriendsPageResponse fResponse = lj.getFriendsPage(
							itemsToReturn, itemsToSkip, sinceTimestamp, filter);
					if (!fResponse.isSuccess()) {
						try {
							b.putString("error", fResponse.getError());
							Log.d(LOG_LABEL, fResponse.getError());
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// On success the response converts its own entries to Post objects; no
						// parsing happens in this method.
						ArrayList<Post> l = fResponse.getEntriesAsPosts();
						Post[] postList = new Post[l.size()];
						for (int i = 0; i < l.size(); i++) {
							postList[i] = l.get(i);
						}
						b.putParcelableArray("entries", postList);
					}
					b.putParcelable("account", account);
					Message m = mHandler.obtainMessage(Messenger.FRIENDS_COMPLETE);
					m.setData(b);
					mHandler.sendMessage(m);
				}
			};
			threadFriends.start();
		}

		@Override
		public void getUserTags(final AccountContainer account)
				throws RemoteException {
			Log.d(LOG_LABEL, "getUserTags()");
			threadTags = new Thread() {
				public void run() {
					Bundle b = new Bundle();
					AbstractClient lj = getAccount(account);
					TagResponse response = lj.getUserTags();
					// A null response and a failed response both report "result" false; a null
					// response gets the fixed text "Unknown error".
					if (response != null) {
						if (response.isSuccess()) {
							// Tags are saved one by one into the local Tag store for this account.
							// A failure while saving is only printed, and "result" stays true.
							try {
								Tag t = new Tag(getApplicationContext());
								for (String tag : response.getTags()) {
									t.addTag(account, tag);
								}								
							} catch (Exception e) {
								e.printStackTrace();
							}
							b.putBoolean("result", true);
						} else {
							Log.d(LOG_LABEL, "glt Response Error "
									+ response.getError());
							b.putString("error", response.getError());
							b.putBoolean("result", false);

						}
					} else {
						Log.d(LOG_LABEL, "Response Error null");
						b.putString("error", "Unknown error");
						b.putBoolean("result", false);
					}
					b.putParcelable("account", account);
					Message m = mHandler.obtainMessage(Messenger.TAGS_COMPLETE);
					m.setData(b);
					mHandler.sendMessage(m);
				}
			};
			threadTags.start();
		}

		@Override
		public void cancelLogin() {
			try {
				threadLogin.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void postEvent(final AccountContainer account, final Post post)
				throws RemoteException {
			Log.d(LOG_LABEL, "postevent()");
			threadPost = new Thread() {
				public void run() {
					Bundle b = new Bundle();
					AbstractClient lj = getAccount(account);
					lj.setContext(getApplicationContext());
					// The Boolean result is stored in the Bundle and also attached as the message
					// obj, though the handler reads only the Bundle.
					Boolean postResponse = lj.postEvent(post);
					b.putBoolean("result", postResponse);
					if (postResponse) {
						try {
							// The new item id is read from the last response. If it is missing or
							// not an Integer, the exception is printed and "itemid" is left out
							// while "result" stays true.
							b.putInt("itemid", (Integer) lj.getLastResponse()
									.getValue("itemid"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							b.putString("error", lj.getLastResponse().getError());
							Log.d(LOG_LABEL, lj.getLastResponse().getError());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					b.putParcelable("account", account);
					Message m = mHandler.obtainMessage(Messenger.POST_COMPLETE, postResponse);
					m.setData(b);
					mHandler.sendMessage(m);
				}
			};
			threadPost.start();
		}

		@Override
		public void deleteEvent(final AccountContainer account, final Post post)
				throws RemoteException {
			Log.d(LOG_LABEL, "deletePost()");
			threadDeletePost = new Thread() {
				public void run() {
					Bundle b = new Bundle();
					AbstractClient lj = getAccount(account);
					// Follows the same result shape as postEvent: "result", plus "itemid" on
					// success or "error" on failure.
					Boolean postResponse = lj.deleteEvent(post);
					b.putBoolean("result", postResponse);
					if (postResponse) {
						try {
							b.putInt("itemid", (Integer) lj.getLastResponse()
									.getValue("itemid"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							b.putString("error", lj.getLastResponse().getError());
							Log.d(LOG_LABEL, lj.getLastResponse().getError());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					b.putParcelable("account", account);
					Message m = mHandler.obtainMessage(Messenger.DELETE_COMPLETE, postResponse);
					m.setData(b);
					mHandler.sendMessage(m);
				}
			};
			threadDeletePost.start();
		}

		@Override
		public void cancelPostevent() {
			try {
				threadPost.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void registerCallback(IElJayServiceCallback cb) {
			// Null callbacks are ignored rather than registered.
			if (cb != null) {
				mCallbacks.register(cb);
			}
		}

		@Override
		public void unregisterCallback(IElJayServiceCallback cb) {
			if (cb != null) {
				mCallbacks.unregister(cb);
			}
		}

		@Override
		public void syncFriends(AccountContainer account)
				throws RemoteException {
			Log.d(LOG_LABEL, "syncFriends()");
		}
	};

	@Override
	public void onDestroy() {
		// Unregister all callbacks.
		mCallbacks.kill();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// onBind runs on the main thread, so this Handler uses the main looper and every broadcast
		// happens there. Each bind replaces the previous handler.
		mHandler = new ElJayServiceHandler(this);
		return mBinder;
	}

	@Override
	public void onCreate() {
		// The context class loader is set to the app's loader so that classes such as
		// AccountContainer can be found when unparcelled on this thread.
		Thread.currentThread().setContextClassLoader(
				AccountContainer.class.getClassLoader());
	}

	/**
	 * Each call yields a new client built from the stored account data; nothing is cached.
	 */
	private AbstractClient getAccount(AccountContainer account) {
		return ClientFactory.createClientFromContainer(account);
	}

	/**
	 * Returns null only when no client can be created. Otherwise the Bundle always holds
	 * "authenticator", "result" and "account", and on failure also "error".
	 */
	public Bundle login(ServiceType serverType, String username,
			String password, int lastMood, boolean inAuthenticator)
			throws RemoteException {
		Log.d(LOG_LABEL, "login()");
		AbstractClient lj = ClientFactory.createClientFromAuth(serverType,
				username, password);
		Bundle b = null;
		if (lj == null)
			return b;
		// The plain password is handed to the client before login, separately from the credentials
		// given to the factory.
		lj.setPlainPassword(password);
		b = new Bundle();
		b.putBoolean("authenticator", inAuthenticator);
		LoginResponse response = null;
		try {
			response = lj.login(lastMood, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null) {
			if (response.isSuccess()) {
				b.putBoolean("result", true);
				if (response.hasPictures()) {
					b.putStringArray("picture_keywords",
							response.getPictureKeywords());
					b.putStringArray("picture_urls", response.getPictureUrls());
				}
				// Moods are included only for a non-negative lastMood; for example, lastMood -1
				// sends no "moods" even when the server returned some.
				if (lastMood >= 0 && response.hasMoods()) {
					b.putBundle("moods", response.getMoodBundle());
				}
				if (response.hasFriendGroups()) {
					b.putBundle("filters", response.getFriendGroupBundle());
				}
			} else {
				Log.d(LOG_LABEL, "Response Error " + response.getError());
				b.putString("error", response.getError());
				b.putBoolean("result", false);

			}
		} else {
			Log.d(LOG_LABEL, "Response Error isNull");
			b.putString("error", "Unknown error");
			b.putBoolean("result", false);
		}
		// The container comes from the client, so the binder wrapper replaces its id with the
		// caller's account id.
		b.putParcelable("account", lj.getAccountContainer());
		return b;
	}

	/**
	 * Holds the service through a WeakReference so that queued messages do not keep a destroyed
	 * service reachable.
	 */
	private static class ElJayServiceHandler extends Handler {
		private WeakReference<ElJayService> elJayService = null;

		public ElJayServiceHandler(ElJayService elJayService) {
			super();
			this.elJayService = new WeakReference<ElJayService>(elJayService);
			Thread.currentThread().setContextClassLoader(
					AccountContainer.class.getClassLoader());
		}

		@Override
		public void handleMessage(Message msg) {
			ElJayService service = elJayService.get();
			// A result that arrives after the service is gone has no one to go to.
			if (service == null) return;
			// Broadcast to all clients the new value.
			final int N = service.mCallbacks.beginBroadcast();
			int i;
			if (N > 0) {
				for (i = 0; i < N; i++) {
					try {
						// The same Bundle is given to each callback. Its class loader is set so
						// that the "account" parcelable can be read on this side.
						Bundle b = msg.getData();
						b.setClassLoader(AccountContainer.class
								.getClassLoader());
						// Each message code picks the callback method for that operation and
						// clears the matching thread field; codes not listed here are ignored.
						switch (msg.what) {
						case Messenger.LOGIN_COMPLETE:
							// The field is cleared inside the loop, once per callback, so it stays
							// set when no callback is registered.
							service.threadLogin = null;
							service.mCallbacks.getBroadcastItem(i)
									.loginResult(b);
							break;
						case Messenger.POST_COMPLETE:
							service.threadPost = null;
							service.mCallbacks.getBroadcastItem(i).postResult(b);
							break;
						case Messenger.DELETE_COMPLETE:
							service.threadDeletePost = null;
							service.mCallbacks.getBroadcastItem(i)
									.deleteResult(b);
							break;
						case Messenger.FRIENDS_COMPLETE:
							service.threadFriends = null;
							service.mCallbacks.getBroadcastItem(i).friendResult(
									b);
							break;
						case Messenger.TAGS_COMPLETE:
							service.threadTags = null;
							service.mCallbacks.getBroadcastItem(i).tagsResult(b);
							break;
						case Messenger.COMMENTS_COMPLETE:
							service.threadComments = null;
							service.mCallbacks.getBroadcastItem(i)
									.commentResult(b);
							break;
						case Messenger.REPLY_COMPLETE:
							service.threadReply = null;
							service.mCallbacks.getBroadcastItem(i).replyResult(
									b);
							break;
						case Messenger.ENTRIES_COMPLETE:
							service.threadEntries = null;
							service.mCallbacks.getBroadcastItem(i).entryResult(
									b);
							break;
						}
					} catch (Exception e) {
						// The RemoteCallbackList will take care of removing
						// the
						// dead object for us.
					}
				}
				// Ends the broadcast started above; it is reached only when at least one callback
				// was registered.
				service.mCallbacks.finishBroadcast();
			}
		}
	};
}
