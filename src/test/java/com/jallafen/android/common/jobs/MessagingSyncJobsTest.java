package com.jallafen.android.common.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.conversations.ConversationFragment;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.caches.OfflineWorkoutsCache;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.user.BadgeObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.push.GCMIntentService;
import com.jallafen.android.common.services.SyncService;
import com.jallafen.android.common.views.notifications.NotificationPopupListView;
import com.activeandroid.Model;
import com.activeandroid.query.Select;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Conversations, groups, web pages, PDFs, notifications, pushes and sync, run as a user (or the system) would. */
@RunWith(RobolectricTestRunner.class)
public class MessagingSyncJobsTest {

	@Rule
	public final Backend backend = new Backend();

	/** A premium user reads the trainer's message, replies, and asks a new question. */
	@Test
	public void askTrainer() throws Exception {
		backend.signIn();
		backend.server.setPremium("demo@example.com", true);
		MainActivity main = start();
		drawer(main, "Ask a Trainer");
		ListView list = list(main);
		until(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.itemButtonView).performClick();
		until(() -> text(main.getWindow().getDecorView(), R.id.bodyTextView).equals("Ask me anything about your training."));
		((EditText) main.findViewById(R.id.commentTextView)).setText("How many sets?");
		main.findViewById(R.id.commentButtonView).performClick();
		until(() -> list(main).getChildCount() == 1 && text(list(main), R.id.bodyTextView).equals("How many sets?"));

		main.onBackPressed();
		settle(main);
		menu(main, R.id.ask);
		until(() -> list(main).getChildCount() == 2);
		((EditText) list(main).getChildAt(0).findViewById(R.id.inputView)).setText("Knee pain");
		((EditText) list(main).getChildAt(1).findViewById(R.id.inputView)).setText("Squats hurt my knee.");
		menu(main, R.id.submit);
		until(() -> content(main) instanceof ConversationsFragment && list(main).getChildCount() == 2);
		assertTrue(api("conversations").contains("Squats hurt my knee."));
	}

	/** A question without a subject is not sent; a deleted conversation leaves the list and the server. */
	@Test
	public void askNeedsSubjectAndDeleteRemoves() throws Exception {
		backend.signIn();
		backend.server.setPremium("demo@example.com", true);
		MainActivity main = start();
		drawer(main, "Ask a Trainer");
		menu(main, R.id.ask);
		until(() -> list(main).getChildCount() == 2);
		((EditText) list(main).getChildAt(1).findViewById(R.id.inputView)).setText("No subject here.");
		menu(main, R.id.submit);
		assertEquals("Please enter a subject.", ShadowToast.getTextOfLatestToast());
		assertFalse(api("conversations").contains("No subject here."));

		main.onBackPressed();
		until(() -> content(main) instanceof ConversationsFragment && list(main).getChildCount() == 1);
		list(main).getChildAt(0).findViewById(R.id.itemButtonView).performClick();
		until(() -> content(main) instanceof ConversationFragment);
		menu(main, R.id.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> content(main) instanceof ConversationsFragment);
		assertEquals("[]", api("conversations"));
	}

	/** A delete that fails after the user has gone back shows nothing on the list they went back to. */
	@Test
	public void deleteFailingAfterBack() throws Exception {
		backend.signIn();
		backend.server.setPremium("demo@example.com", true);
		MainActivity main = start();
		drawer(main, "Ask a Trainer");
		until(() -> list(main).getChildCount() == 1);
		list(main).getChildAt(0).findViewById(R.id.itemButtonView).performClick();
		until(() -> content(main) instanceof ConversationFragment);
		menu(main, R.id.delete);
		Dialog question = ShadowDialog.getLatestDialog();
		backend.server.stop();
		((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main.onBackPressed();
		Thread.sleep(500);
		settle(main);
		assertTrue(content(main) instanceof ConversationsFragment);
		assertSame(question, ShadowDialog.getLatestDialog());
	}

	/** Submit tapped before the new question's form has loaded asks for a subject. */
	@Test
	public void askSubmittedBeforeFormLoads() throws Exception {
		backend.signIn();
		backend.server.setPremium("demo@example.com", true);
		MainActivity main = start();
		drawer(main, "Ask a Trainer");
		shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.ask, 0);
		// Opens the screen without letting its clock run, so its form isn't built yet.
		shadowOf(Looper.getMainLooper()).idle();
		menu(main, R.id.submit);
		assertEquals("Please enter a subject.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Groups lists the user's groups; a group opens as a web page, signed in by its token the
	 * first time. The seed user isn't premium, so the drawer has no conversations row (the premium gate).
	 */
	@Test
	public void groups() throws Exception {
		backend.signIn();
		MainActivity main = start();
		assertFalse(rows(main).contains("Ask a Trainer") || rows(main).contains("Messages"));
		drawer(main, "Groups");
		ListView groups = ((StickyListHeadersListView) main.findViewById(R.id.contentListView)).getWrappedList();
		until(() -> groups.getChildCount() == 1);
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		settle(main);
		assertEquals(web() + "/groups/1?auth_token=" + token(), loadedUrl(main));
	}

	/** Activity opens the feed with the token once (then the session cookie does); site links open the app's screens. */
	@Test
	public void activityFeedAndLinks() throws Exception {
		backend.signIn();
		MainActivity main = start();
		drawer(main, "Activity");
		assertEquals(web() + "/activity?auth_token=" + token(), loadedUrl(main));

		assertFalse(link(main, "https://example.org/"));
		assertTrue(content(main) instanceof WebFragment);
		assertFalse(link(main, web() + "/workouts/1"));
		settle(main);
		assertEquals(1L, content(main).getArguments().getLong("userWorkoutId"));
		assertTrue(content(main) instanceof UserWorkoutFragment);

		main.getDrawerLayout().openDrawer(main.findViewById(R.id.menuFrame), false);
		drawer(main, "Activity");
		assertEquals(web() + "/activity", loadedUrl(main));
	}

	/** A diet-plan link downloads the PDF and offers it to other apps through PDFProvider; a missing one shows the error. */
	@Test
	public void dietPlanPdf() throws Exception {
		backend.signIn();
		MainActivity main = start();
		drawer(main, "Activity");
		String pdfs = main.getString(R.string.url_diet_plans_pdf);
		assertTrue(link(main, pdfs + "week-1.pdf?v=2"));
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(uri.toString().endsWith("/diet-plan-week-1.pdf"));
		// Left open: Robolectric closes a descriptor only where the JVM opens java.io to it.
		assertArrayEquals(send("/diet-plans/week-1.pdf", null), main.getContentResolver().openInputStream(uri).readAllBytes());

		assertTrue(link(main, pdfs + "week-9.pdf"));
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(pdfs + "week-9.pdf", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** The drawer's badge counts the unread notification; tapping it in the list opens its page and marks it read. */
	@Test
	public void notificationsList() throws Exception {
		backend.signIn();
		MainActivity main = start();
		// The count shows once the user's notifications have come.
		until(() -> {
			main.invalidateOptionsMenu();
			settle(main);
			return "1".equals(text(shadowOf(main).getOptionsMenu().findItem(R.id.notification).getActionView(), R.id.badgeImage));
		});
		View badge = shadowOf(main).getOptionsMenu().findItem(R.id.notification).getActionView();
		badge.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		ListView list = popup.findViewById(R.id.listView);
		until(() -> list.getChildCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle(main);
		assertFalse(popup.isShowing());
		assertEquals(web() + "/activity", content(main).getArguments().getString("Url"));
		until(() -> api("notifications").equals("[]"));
	}

	/** A push becomes a system notification; tapping it opens the conversation it names. */
	@Test
	public void pushReceivedAndTapped() throws Exception {
		backend.signIn();
		Notification notification = push("wtcom://conversations/1", "message");
		assertEquals("New message", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		settle(main);
		assertEquals(1L, ((ConversationFragment) content(main)).getArguments().getLong("conversationId"));

		// Back at once, before the conversation opens: it stays closed.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		again.onBackPressed();
		settle(again);
		assertFalse(content(again) instanceof ConversationFragment);
	}

	/** A second push of a kind stacks on the first; tapping then shows the notification list, not a screen. */
	@Test
	public void stackedPushesOpenTheList() throws Exception {
		backend.signIn();
		push("wtcom://workouts/1", "workout");
		Notification notification = push("wtcom://workouts/2", "workout");
		assertEquals(2, notification.number);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		until(() -> ShadowDialog.getLatestDialog() instanceof NotificationPopupListView);
		assertTrue(main.isDrawerOpen());
		assertTrue(content(main) instanceof DashboardParentFragment);
	}

	/** A push as GCM hands it to the app's receiver, handled by the service the receiver starts. */
	private static Notification push(String url, String type) {
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("url", url).putExtra("type", type)
				.putExtra("title", "New message").putExtra("message", "Kim answered").putExtra("time", "1700000000"));
		Backend.idle();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
		List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.get(all.size() - 1);
	}

	/** A workout logged offline is sent when the network returns; SyncService starts at boot. */
	@Test
	public void offlineWorkoutSentOnReconnect() throws Exception {
		backend.signIn();
		start();
		syncService();
		OfflineWorkoutsCache.getSharedInstance().append(new UserWorkoutFormObject("Evening run"));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		until(() -> api("workouts").contains("Evening run"));
		until(() -> stored(UserWorkoutObject.class, "Evening run"));
		assertEquals(0, OfflineWorkoutsCache.getSharedInstance().size());

		// One the server can't take is kept for the next reconnect.
		backend.server.stop();
		OfflineWorkoutsCache.getSharedInstance().append(new UserWorkoutFormObject("Rainy run"));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The send is tried; its failure comes back only when the looper runs again.
		Backend.idle();
		for (int i = 0; i < 500 && OfflineWorkoutsCache.getSharedInstance().size() > 0; i++) {
			Thread.sleep(10);
		}
		until(() -> OfflineWorkoutsCache.getSharedInstance().size() == 1);

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Backend.idle();
		assertEquals(SyncService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	/** SyncService brings what changed on the server (a workout logged elsewhere, badges) into the local tables. */
	@Test
	public void contentSync() throws Exception {
		backend.signIn();
		send("/api/workouts", "{\"workout\":{\"name\":\"Gym at lunch\"}}");
		start();
		syncService();
		until(() -> stored(UserWorkoutObject.class, "Gym at lunch") && stored(BadgeObject.class, "Ten Workouts"));
	}

	/** The screens that report to analytics and app indexing (stand-ins) load and close as usual. */
	@Test
	public void indexedScreensStillWork() throws Exception {
		backend.signIn();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Bundle args = new Bundle();
		args.putLong("exerciseId", 1L);
		main.getDrawerLayoutModule().replaceFragment(ExerciseFragment.class, args, true, R.id.ContentView, "exercise");
		until(() -> shown(main));
		args.putString("planIdOrSlug", "1");
		main.getDrawerLayoutModule().replaceFragment(PlanFragment.class, args, true, R.id.ContentView, "plan");
		until(() -> shown(main));
		controller.pause().stop().destroy();
	}

	private static boolean shown(MainActivity main) {
		View panel = content(main).getView() == null ? null : content(main).getView().findViewById(R.id.contentPanelView);
		return panel != null && panel.getVisibility() == View.VISIBLE;
	}

	private static boolean stored(Class<? extends Model> table, String name) {
		return new Select().count().from(table).where("name = ?", name).executeCount() == 1;
	}

	private void syncService() throws Exception {
		// The loops' busy flags are static and outlive a test: a sync still running when an earlier
		// test ended never clears its flag (the looper is reset between tests), which would hold
		// this service's loops off.
		for (String busy : new String[] {"isBuildingSyncOperations", "isExecutingSyncOperation", "isDownloadingFavorites", "isDownloadingExercises"}) {
			Field flag = SyncService.class.getDeclaredField(busy);
			flag.setAccessible(true);
			flag.setBoolean(null, false);
		}
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String web() {
		return app().getString(R.string.web_base_url);
	}

	private static String token() {
		return UserInfoCache.getSharedInstance().getData().getAuth_token();
	}

	private static String loadedUrl(MainActivity main) {
		return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** A link tapped in the web page: whether the app took it from the WebView. */
	private static boolean link(MainActivity main, String url) {
		WebView web = main.findViewById(R.id.webView);
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private MainActivity start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getDrawerLayout().openDrawer(main.findViewById(R.id.menuFrame), false);
		Backend.idle();
		assertTrue(Backend.await(() -> rows(main).contains("Settings")));
		return main;
	}

	private static List<String> rows(MainActivity main) {
		ListView list = main.findViewById(R.id.menuFrame).findViewById(R.id.listView);
		List<String> rows = new ArrayList<>();
		for (int i = 1; i < list.getCount(); i++) {
			rows.add((String) list.getItemAtPosition(i));
		}
		return rows;
	}

	private static void drawer(MainActivity main, String row) {
		ListView list = main.findViewById(R.id.menuFrame).findViewById(R.id.listView);
		int i = rows(main).indexOf(row) + 1;
		assertTrue("no row " + row, i > 0);
		list.performItemClick(null, i, i);
		settle(main);
	}

	private static void menu(MainActivity main, int id) {
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(id));
		shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0);
		settle(main);
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.ContentView);
	}

	private static ListView list(MainActivity main) {
		return content(main).getView().findViewById(R.id.listView);
	}

	private static String text(View parent, int id) {
		View view = parent.findViewById(id);
		return view == null ? "" : ((TextView) view).getText().toString();
	}

	/** Runs the looper over a second of the app's clock, drawing, so that the drawer slides. */
	private static void settle(MainActivity main) {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
	}

	/** Runs the looper, its clock going on, until the condition holds (10 s at most). */
	private static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	private String api(String path) throws Exception {
		return new String(send("/api/" + path, null), StandardCharsets.UTF_8);
	}

	/** A request of the signed-in user to the stand-in past the app, as from another device (a POST with json). */
	private byte[] send(String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.server.getPort() + path)
				.openConnection(Proxy.NO_PROXY);
		c.setRequestProperty("API-TOKEN", token());
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
