/*
 * Exercises the messaging features against the backend set up by BackendTest: the messenger page's
 * broadcast and conversation lists, the new-message directory, domain broadcasts, the chat screen,
 * pushes handled by both the Firebase service and the Parse receiver, and replies sent from a
 * notification. Most tests start with domainOfTwo, which leaves me signed in with Bob in the same
 * role. They then seed Message rows with message or row and drive real activities and services
 * through Robolectric. Message bodies are stored Base64-encoded, so rows are built with encode and
 * read back with Base64.decode, and results that arrive asynchronously are awaited with until.
 */
package com.quavarel.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.RemoteInput;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.quavarel.companion.admin.AdminDashboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MessagingTest extends BackendTest {

	/**
	 * The domain's role and the two users in it, set by domainOfTwo and read by every test that
	 * calls it.
	 */
	private ParseRole role;
	private ParseUser me, bob;

	/** Me and Bob in one domain, signed in as me. */
	private void domainOfTwo() throws Exception {
		// signInToDomain returns the domain's role, and the user it leaves signed in becomes me.
		role = signInToDomain(true);
		me = ParseUser.getCurrentUser();
		String mine = me.getUsername();
		// Bob is created while signed out, and then me signs back in by username with "pw", so me
		// is the current user again when the role changes.
		ParseUser.logOut();
		bob = newUser("Bob");
		ParseUser.logIn(mine, "pw");
		me = ParseUser.getCurrentUser();
		// Adding Bob and saving the role puts both users in one domain; this save runs under my
		// session.
		role.getUsers().add(bob);
		role.save();
	}

	/**
	 * Base64.DEFAULT ends its output with a newline, so a value from here matches stored text only
	 * if the app encoded it the same way; the badge check below counts both the raw and the
	 * trimmed form for this reason.
	 */
	private static String encode(String text) throws Exception {
		return Base64.encodeToString(text.getBytes("UTF-8"), Base64.DEFAULT);
	}

	/**
	 * Saves a direct message with sender and recipient pointers, the text Base64-encoded, and an
	 * ACL that lets only the two users read it.
	 */
	private ParseObject message(ParseUser from, ParseUser to, String text) throws Exception {
		ParseObject message = new ParseObject("Message");
		message.put("sender", from);
		message.put("recipient", to);
		message.put("message", encode(text));
		ParseACL acl = new ParseACL();
		acl.setReadAccess(from, true);
		acl.setReadAccess(to, true);
		message.setACL(acl);
		message.save();
		return message;
	}

	/**
	 * Opens the main screen and turns to page 4, the messenger page in these tests; the wait
	 * covers the page's list not being attached right after the switch.
	 */
	private MainActivity messenger() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.mViewPager.setCurrentItem(4);
		until(() -> a.findViewById(R.id.listViewMessages) != null);
		return a;
	}

	@Test
	public void messengerPageShowsBroadcastsAndOneRowPerPartner() throws Exception {
		domainOfTwo();
		// A broadcast has no recipient; it is marked only by isBroadcast.
		row("Message", "sender", me, "isBroadcast", true, "message", encode("Fire drill at 3"));
		// Messages go both ways with Bob, and the later one, sent by me, should become the
		// preview.
		message(bob, me, "Hi there");
		message(me, bob, "Hello Bob");
		MainActivity a = messenger();
		ListView list = (ListView) a.findViewById(R.id.listViewMessages);
		// The two messages with Bob collapse into one row, and the broadcast is not listed here.
		until(() -> list.getAdapter().getCount() == 1);
		MessageName row = (MessageName) list.getAdapter().getItem(0);
		assertEquals("Bob", row.getName());
		assertEquals("Sent: Hello Bob", row.getMessagePrev());
		LinearLayout broadcasts = (LinearLayout) a.findViewById(R.id.linearLayoutBroadcastMsgs);
		// Each broadcast adds two views: a header naming the poster and the time, then the decoded
		// text.
		until(() -> broadcasts.getChildCount() == 2);
		assertTrue(((TextView) broadcasts.getChildAt(0)).getText().toString().startsWith("Ann posted at "));
		assertEquals("Fire drill at 3", ((TextView) broadcasts.getChildAt(1)).getText().toString());

		// Tapping the row opens the chat with Bob, who is identified by his object id in
		// EXTRAS_USER_ID.
		list.performItemClick(null, 0, 0);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob.getObjectId(), chat.getStringExtra("EXTRAS_USER_ID"));
	}

	@Test
	public void newMessageDirectoryListsTheDomainsPeople() throws Exception {
		domainOfTwo();
		// The kiosk user is created while signed out and flagged isConnect, then added to the role
		// after me signs back in.
		ParseUser.logOut();
		ParseUser kiosk = newUser("Kiosk");
		kiosk.put("isConnect", true);
		kiosk.save();
		ParseUser.logIn(me.getUsername(), "pw");
		role.getUsers().add(kiosk);
		role.save();
		MainActivity a = messenger();
		shadowOf(a).clickMenuItem(R.id.menu_new_message);
		Intent directory = shadowOf(a).getNextStartedActivity();
		assertEquals(DirectoryActivity.class.getName(), directory.getComponent().getClassName());
		DirectoryActivity d = Robolectric.buildActivity(DirectoryActivity.class, directory).setup().get();
		ListView people = (ListView) d.findViewById(R.id.listViewDirectory);
		// Of the three role members only Bob is listed, so me and the isConnect user are left out;
		// the adapter is null until the directory loads, hence the null check.
		until(() -> people.getAdapter() != null && people.getAdapter().getCount() == 1);
		assertEquals("Bob Tester", ((DirectoryName) people.getAdapter().getItem(0)).getName());
		people.performItemClick(null, 0, 0);
		Intent chat = shadowOf(d).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob.getObjectId(), chat.getStringExtra("EXTRAS_USER_ID"));
	}

	@Test
	public void domainBroadcastIsSavedForTheRoleAndShown() throws Exception {
		domainOfTwo();
		MainActivity a = messenger();
		shadowOf(a).clickMenuItem(R.id.menu_domain_message);
		// Typing in the domain message dialog and pressing Send posts the broadcast.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextUser)).setText("All hands");
		dialog.findViewById(R.id.buttonSend).performClick();
		until(() -> "Domain Message Sent".equals(ShadowToast.getTextOfLatestToast()));
		// The broadcast is found by its flag and sender rather than by its text, because the
		// stored text is Base64.
		ParseObject broadcast = ParseQuery.getQuery("Message").whereEqualTo("isBroadcast", true)
				.whereEqualTo("sender", me).getFirst();
		assertEquals("All hands", new String(Base64.decode(broadcast.getString("message"), Base64.DEFAULT), "UTF-8"));
		// The role can read it and the public cannot.
		assertTrue(broadcast.getACL().getRoleReadAccess(role));
		assertFalse(broadcast.getACL().getPublicReadAccess());

		// Leaving the messenger page and coming back reloads it, so the new broadcast appears as
		// the second child, after its header.
		a.mViewPager.setCurrentItem(0);
		a.mViewPager.setCurrentItem(4);
		LinearLayout broadcasts = (LinearLayout) a.findViewById(R.id.linearLayoutBroadcastMsgs);
		until(() -> broadcasts.getChildCount() >= 2
				&& "All hands".equals(((TextView) broadcasts.getChildAt(1)).getText().toString()));
	}

	@Test
	public void chatShowsTheConversationSendsCountsAndResizes() throws Exception {
		domainOfTwo();
		// Bob gets a badge through the REST endpoint; the badge send button is later awaited until
		// it is enabled.
		ParseObject badge = row("tag_register", "common", "Bob's badge");
		http("PUT", "/parse/users/" + bob.getObjectId(),
				"{\"badge\":{\"__type\":\"Pointer\",\"className\":\"tag_register\",\"objectId\":\"" + badge.getObjectId() + "\"}}");
		for (int i = 0; i < 22; i++)
			message(i % 2 == 0 ? bob : me, i % 2 == 0 ? me : bob, "line " + i);

		Intent open = new Intent(app, MessageActivity.class).putExtra("EXTRAS_USER_ID", bob.getObjectId())
				.putExtra("EXTRAS_USER_NAME", "Bob");
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
		ListView chat = (ListView) a.findViewById(R.id.listViewMessageView);
		// The first load shows 21 of the 22 messages, with the newest last.
		until(() -> chat.getAdapter().getCount() == 21);
		ConvoArrayAdapter rows = (ConvoArrayAdapter) a.aAdpt;
		assertEquals("line 21", rows.getItem(rows.getCount() - 1).getMessage());
		assertFalse(rows.getItem(rows.getCount() - 1).isFromPartner());
		// Tapping the first row loads the one older message that remains.
		chat.performItemClick(null, 0, 0);
		until(() -> a.aAdpt.getCount() == 22);

		EditText input = (EditText) a.findViewById(R.id.editTextMessage);
		input.setText("Meet at dock");
		// The counter starts from 140: "Meet at dock" has 12 characters, and 140 − 12 = 128.
		assertEquals("128 characters left", ((TextView) a.findViewById(R.id.textViewMsgCharCount)).getText().toString());
		a.findViewById(R.id.buttonSendMsg).performClick();
		until(() -> a.aAdpt.getCount() == 23 && "Meet at dock".equals(a.aAdpt.getItem(22).getMessage()));
		// The newest message to Bob is the one just sent, and its carrier list records that it
		// went through the app.
		ParseObject sent = ParseQuery.getQuery("Message").whereEqualTo("recipient", bob).orderByDescending("createdAt").getFirst();
		assertEquals("Meet at dock", new String(Base64.decode(sent.getString("message"), Base64.DEFAULT), "UTF-8"));
		assertEquals("[app]", sent.getList("carrier").toString());

		until(() -> a.findViewById(R.id.buttonBadgeSend).isEnabled());
		input.setText("");
		a.findViewById(R.id.buttonBadgeSend).performClick(); // nothing typed yet
		// With empty input the click sends nothing and the button stays enabled.
		assertTrue(a.findViewById(R.id.buttonBadgeSend).isEnabled());
		input.setText("Badge hello");
		a.findViewById(R.id.buttonBadgeSend).performClick();
		// A badge send writes one commandRequest holding the plain text and one Message; the
		// Message is counted under both the trimmed and the untrimmed encoding, and the sum must
		// be exactly 1 whichever form was stored.
		until(() -> {
			try {
				return ParseQuery.getQuery("commandRequest").whereEqualTo("message", "Badge hello").count() == 1
						&& ParseQuery.getQuery("Message").whereEqualTo("message", encode("Badge hello").trim()).count()
						+ ParseQuery.getQuery("Message").whereEqualTo("message", encode("Badge hello")).count() == 1;
			} catch (Exception e) {
				return false;
			}
		});

		// The large-text option stores size code 2, and chat rows then use 22 sp.
		shadowOf(a).clickMenuItem(R.id.action_textlarge);
		assertEquals(2, SharedPrefUtil.getTextSize("textSize", app));
		until(() -> a.aAdpt.getCount() > 0);
		TextView line = (TextView) a.aAdpt.getView(0, null, chat).findViewById(R.id.textViewConvoMessage);
		// Dividing the pixel size by scaledDensity turns it back into sp, so the check holds at
		// any screen density.
		assertEquals(22f, line.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
	}

	/**
	 * Builds the intent that opens the chat with a partner, by object id and shown name.
	 */
	private Intent chatWith(ParseUser partner, String name) {
		return new Intent(app, MessageActivity.class).putExtra("EXTRAS_USER_ID", partner.getObjectId())
				.putExtra("EXTRAS_USER_NAME", name);
	}

	/**
	 * The chat adapter's message texts in display order, so whole conversations can be compared at
	 * once.
	 */
	private static List<String> lines(MessageActivity a) {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < a.aAdpt.getCount(); i++)
			lines.add(a.aAdpt.getItem(i).getMessage());
		return lines;
	}

	@Test
	public void pushForTheOpenChatListsEachMessageOnce() throws Exception {
		domainOfTwo();
		message(bob, me, "First hello");
		message(bob, me, "Are you there?");
		ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, chatWith(bob, "Bob")).setup();
		until(() -> chat.get().aAdpt.getCount() == 2);
		// Redelivering an intent for the partner who is already open must still leave each message
		// listed once.
		chat.pause().newIntent(chatWith(bob, "Bob")).resume(); // as Android delivers a new intent
		// Ten 100 ms pauses give any second load about a second to add duplicate rows before the
		// list is compared.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			until(() -> true);
		}
		assertEquals("[First hello, Are you there?]", lines(chat.get()).toString());
	}

	@Test
	public void pushFromAnotherPartnerSwitchesTheOpenChat() throws Exception {
		domainOfTwo();
		// Cara is created while signed out, and her message is saved before me signs back in.
		ParseUser mine = me;
		ParseUser.logOut();
		ParseUser cara = newUser("Cara");
		message(cara, mine, "Cara here");
		ParseUser.logIn(mine.getUsername(), "pw");
		message(bob, mine, "Bob here");
		ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, chatWith(bob, "Bob")).setup();
		until(() -> lines(chat.get()).equals(Arrays.asList("Bob here")));
		// A new intent for a different partner replaces both the shown conversation and the action
		// bar title.
		chat.pause().newIntent(chatWith(cara, "Cara")).resume(); // as Android delivers a new intent
		until(() -> lines(chat.get()).equals(Arrays.asList("Cara here")));
		assertEquals("Cara", chat.get().getActionBar().getTitle().toString());
	}

	/**
	 * Runs a push through MyFCM.onStartCommand with the bundle as intent extras, and returns the
	 * service so its fields can be inspected.
	 */
	private MyFCM push(Bundle extras) {
		MyFCM service = Robolectric.buildService(MyFCM.class).create().get();
		service.onStartCommand(new Intent(app, MyFCM.class).putExtras(extras), 0, 1);
		return service;
	}

	/**
	 * Builds a payload from alternating keys and values; an odd count throws when it reads the
	 * missing value.
	 */
	private static Bundle payload(String... keyValues) {
		Bundle b = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2)
			b.putString(keyValues[i], keyValues[i + 1]);
		return b;
	}

	/**
	 * Waits until a notification with this id is posted, then returns it.
	 */
	private Notification waitForNotification(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(nm).getNotification(id) != null);
		return shadowOf(nm).getNotification(id);
	}

	/**
	 * The intent that tapping the notification would start, as Robolectric saved it in the
	 * PendingIntent.
	 */
	private Intent target(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void fcmPushesPostTheirNotifications() throws Exception {
		domainOfTwo();
		// A tag named Freezer with subscription code 2, which the alert and button pushes refer to
		// by tagId.
		ParseObject tag = row("tag_register", "common", "Freezer", "control_id", "C-1", "subsc_code", 2, "bInd2", "RED");

		push(payload("message", "Lunch?", "title", "New message", "senderUserId", bob.getObjectId(), "senderName", "Bob"));
		// A message notification's id comes from ParseUtils.idGenerator applied to the sender's
		// object id.
		Notification message = waitForNotification(ParseUtils.idGenerator(bob.getObjectId()));
		assertEquals("New message", shadowOf(message).getContentTitle().toString());
		assertEquals("Lunch?", shadowOf(message).getContentText().toString());
		assertEquals(MessageActivity.class.getName(), target(message).getComponent().getClassName());
		assertEquals(bob.getObjectId(), target(message).getStringExtra("EXTRAS_USER_ID"));
		// a message from someone else leaves the reply on Bob's notification going to Bob
		Thread.sleep(2);
		push(payload("message", "Hi", "title", "New message", "senderUserId", me.getObjectId(), "senderName", "Me"));
		Notification mine = waitForNotification(ParseUtils.idGenerator(me.getObjectId()));
		android.app.PendingIntent bobsReply = new NotificationCompat.WearableExtender(message).getActions().get(0).actionIntent;
		android.app.PendingIntent myReply = new NotificationCompat.WearableExtender(mine).getActions().get(0).actionIntent;
		// Different request codes keep the two reply PendingIntents apart, so Bob's reply still
		// carries Bob's id after the second post.
		assertTrue(shadowOf(bobsReply).getRequestCode() != shadowOf(myReply).getRequestCode());
		assertEquals(bob.getObjectId(), shadowOf(bobsReply).getSavedIntent().getStringExtra("EXTRAS_USER_ID"));

		// For a tag alert the title gets the tag name as a prefix, and tapping opens the tag
		// screen with the tag's subscription code.
		push(payload("alert", "Too hot", "title", "Temperature", "tagId", tag.getObjectId()));
		Notification alert = waitForNotification(ParseUtils.idGenerator(tag.getObjectId()));
		assertEquals("Freezer: Temperature", shadowOf(alert).getContentTitle().toString());
		assertEquals(TagDetailsActivity.class.getName(), target(alert).getComponent().getClassName());
		assertEquals(2, target(alert).getIntExtra("EXTRAS_SUBCODE", 0));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The button push uses the same tag-based id, so without this clear the wait would return
		// the earlier alert at once.
		nm.cancelAll();

		push(payload("button", "Help needed", "title", "Button", "tagId", tag.getObjectId(), "value", "2"));
		Notification button = waitForNotification(ParseUtils.idGenerator(tag.getObjectId()));
		assertEquals("Help needed", shadowOf(button).getContentText().toString());
		assertEquals(tag.getObjectId(), target(button).getStringExtra("EXTRAS_DEVICE_ID"));

		// A payload with a domain is a broadcast; only its text is checked, because its
		// notification id is not derived here.
		push(payload("message", "Drill now", "domain", "Test Domain", "senderId", bob.getObjectId(), "senderName", "Bob"));
		until(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(
				n -> "Drill now".equals(String.valueOf(shadowOf(n).getContentText()))));

		// Access requests open the admin dashboard.
		push(payload("request", "Joe asks to join", "title", "Access request", "requestId", "r1", "requestName", "joe"));
		until(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(
				n -> "Joe asks to join".equals(String.valueOf(shadowOf(n).getContentText()))
						&& AdminDashboard.class.getName().equals(target(n).getComponent().getClassName())));

		// A plain notification payload opens the splash screen.
		push(payload("notification_title", "Welcome", "notification_body", "Hello from the team"));
		until(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(
				n -> "Hello from the team".equals(String.valueOf(shadowOf(n).getContentText()))
						&& Splash.class.getName().equals(target(n).getComponent().getClassName())));
	}

	@Test
	public void fcmPushOpensTheVisibleChatIsSilencedBySettingsAndSpeaks() throws Exception {
		domainOfTwo();
		Bundle message = payload("message", "Lunch?", "title", "New message", "senderUserId", bob.getObjectId(), "senderName", "Bob");
		// These static flags mark the chat or the messenger page as visible; the finally blocks
		// clear them so later tests start without them.
		QuavaRelApplication.messageActivityResumed();
		try {
			push(message);
			// While the chat is open, the push starts MessageActivity.
			until(() -> shadowOf(app).peekNextStartedActivity() != null);
			Intent chat = shadowOf(app).getNextStartedActivity();
			assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		} finally {
			QuavaRelApplication.messageActivityPaused();
		}
		QuavaRelApplication.fragmentMessengerResumed();
		try {
			push(message);
			until(() -> shadowOf(app).peekNextStartedActivity() != null);
			Intent main = shadowOf(app).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
			// While the messenger page is open, the push starts the main screen at page 4.
			assertEquals(4, main.getIntExtra("intentCode", 0));
		} finally {
			QuavaRelApplication.fragmentMessengerPaused();
		}

		SettingsActivity.putPref("notifications_speech", "boolean", true, app);
		// With speech on, the service creates a TextToSpeech held in its private tts field, which
		// is read by reflection so that success can be reported before checking what was spoken.
		MyFCM speaking = push(message);
		until(() -> ReflectionHelpers.getField(speaking, "tts") != null);
		TextToSpeech tts = ReflectionHelpers.getField(speaking, "tts");
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
		assertEquals("Message from Bob", shadowOf(tts).getLastSpokenText());
		// The notification is still posted along with the speech.
		waitForNotification(ParseUtils.idGenerator(bob.getObjectId()));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// With new-message notifications off nothing may be posted; the sleep gives the push time
		// to post if it were going to.
		SettingsActivity.putPref("notifications_new_message", "boolean", false, app);
		push(message);
		Thread.sleep(1000);
		until(() -> true);
		assertEquals(0, shadowOf(nm).size());
		// With push notifications off, a message that arrives through onMessageReceived also posts
		// nothing.
		SettingsActivity.putPref("notifications_push", "boolean", false, app);
		MyFCM service = Robolectric.buildService(MyFCM.class).create().get();
		service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(message));
		until(() -> true);
		Thread.sleep(500);
		until(() -> true);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void parsePushReceiverPostsTheSameKinds() throws Exception {
		domainOfTwo();
		ParseObject tag = row("tag_register", "common", "Freezer", "control_id", "C-1", "subsc_code", 2);
		// The Parse receiver reads its payload as JSON from the com.parse.Data extra.
		MyBroadcastReceiverOLD receiver = new MyBroadcastReceiverOLD();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String[] data = {
				"{\"alert\":\"Too hot\",\"title\":\"Temperature\",\"tagId\":\"" + tag.getObjectId() + "\"}",
				"{\"request\":\"Joe asks to join\",\"title\":\"Access request\",\"requestId\":\"r1\",\"requestName\":\"joe\"}"};
		for (String json : data)
			receiver.onReceive(app, new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json));
		// Both notifications are posted in no fixed order, so each one is matched by its target
		// and the flags are combined with OR.
		until(() -> shadowOf(nm).getAllNotifications().size() == 2);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		boolean alert = false, request = false;
		for (Notification n : posted) {
			String target = target(n).getComponent().getClassName();
			alert |= target.equals(TagDetailsActivity.class.getName()) && "Too hot".equals(String.valueOf(shadowOf(n).getContentText()));
			request |= target.equals(AdminDashboard.class.getName());
		}
		assertTrue(alert && request);

		// with speech on, the alert is read out through the Speech service
		SettingsActivity.putPref("notifications_speech", "boolean", true, app);
		// The spoken alert is read back from the static Speech.mTts of the Speech service created
		// here.
		Robolectric.buildService(Speech.class).create();
		receiver.onReceive(app, new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data[0]));
		until(() -> shadowOf(Speech.mTts).getLastSpokenText() != null);
		assertTrue(shadowOf(Speech.mTts).getLastSpokenText().contains("Too hot"));
	}

	@Test
	public void firstParsePushOfAMessageWithSpeechOnIsNotified() throws Exception {
		domainOfTwo();
		// Bob's profile photo, an 8×8 image saved as a file, is linked through the REST endpoint.
		ParseFile photo = savedPng("bob.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		http("PUT", "/parse/users/" + bob.getObjectId(), "{\"profile\":{\"__type\":\"File\",\"name\":\""
				+ photo.getName() + "\",\"url\":\"" + photo.getUrl() + "\"}}");
		SettingsActivity.putPref("notifications_speech", "boolean", true, app);
		Speech.mTts = null; // the Speech service, started by this push, has no engine yet
		new MyBroadcastReceiverOLD().onReceive(app, new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data",
				"{\"message\":\"Lunch?\",\"title\":\"New message\",\"senderId\":\"" + bob.getObjectId() + "\",\"senderName\":\"Bob\"}"));
		// Even with no speech engine yet, the first message push still posts its notification.
		Notification n = waitForNotification(ParseUtils.idGenerator(bob.getObjectId()));
		assertEquals("Lunch?", shadowOf(n).getContentText().toString());
	}

	@Test
	public void repliesFromANotificationAreSavedAsMessages() throws Exception {
		domainOfTwo();
		// The first reply goes to MessagingService directly and the second is broadcast as
		// REPLY_ACTION; each must save exactly one Message to Bob.
		for (String reply : new String[] {"On my way", "Call me"}) {
			Intent intent = new Intent(MessagingService.REPLY_ACTION).putExtra("EXTRAS_USER_ID", bob.getObjectId())
					.putExtra("EXTRAS_USER_NAME", "Bob");
			Bundle answer = new Bundle();
			answer.putCharSequence("extra_voice_reply", reply);
			// The reply text is attached as a RemoteInput result under extra_voice_reply, the way
			// a reply typed on the notification would be.
			RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("extra_voice_reply").build()}, intent, answer);
			if (reply.startsWith("On")) {
				intent.setClass(app, MessagingService.class);
				Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
			} else {
				app.sendBroadcast(intent);
			}
			String encoded = encode(reply);
			// The saved row is matched by the Base64 text from encode.
			until(() -> {
				try {
					return ParseQuery.getQuery("Message").whereEqualTo("recipient", bob).whereEqualTo("message", encoded).count() == 1;
				} catch (Exception e) {
					return false;
				}
			});
		}
	}
}
