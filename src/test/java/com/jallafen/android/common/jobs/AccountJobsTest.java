/*
 * UI tests that drive SplashActivity and MainActivity under Robolectric against the local server
 * from the Backend rule. They check both the screens and, through server(), what the server
 * stored. Replies arrive off the main thread, so settle and await advance the main looper in 50 ms
 * steps with short real sleeps between them, and await polls a condition after each step. drawer,
 * menu and type stand in for taps and typing, and the latest dialog or toast is read through
 * Robolectric's shadows. TakePhotoCache is a shared singleton, so the test that fills it clears it
 * at the end.
 */
package com.jallafen.android.common.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.caches.TakePhotoCache;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.plans.MyPlansFragment;
import com.jallafen.android.common.fragments.settings.SettingsFragment;
import com.jallafen.android.common.fragments.splash.SplashFragment;
import com.jallafen.android.common.fragments.userprof.ProfileEditFragment;
import com.jallafen.android.common.fragments.userprof.ProfileFragment;
import com.jallafen.android.common.views.ProfileItemCell;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Sign in, forgot password, walkthrough, profile, settings and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * One server per test; signedIn() uses its signIn, and server() uses its port.
	 */
	@Rule
	public final Backend backend = new Backend();

	/** The first screen is the walkthrough; login is its only way in (sign-up, Facebook and guest stay hidden). */
	@Test
	public void walkthroughLeadsOnlyToLogin() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.viewPager);
		// Three walkthrough pages; the last is where a sign-up button would show.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		assertEquals(View.GONE, splash.findViewById(R.id.signup).getVisibility());

		splash.findViewById(R.id.login).performClick();
		settle();
		assertEquals(View.GONE, splash.findViewById(R.id.fbLogin).getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.orContainer).getVisibility());
		// Back from the login screen returns to the walkthrough, reset to its first page.
		splash.onBackPressed();
		settle();
		assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SplashFragment);
		assertEquals(0, ((ViewPager) splash.findViewById(R.id.viewPager)).getCurrentItem());
		assertFalse(splash.getActionBar().isShowing());
	}

	/** An empty field is refused without a request; Done on the password keyboard signs in. */
	@Test
	public void signInRules() throws Exception {
		SplashActivity splash = loginScreen();
		type(splash, R.id.email, "demo@example.com");
		// Only the e-mail is filled in, so the tap is refused with a dialog.
		splash.findViewById(R.id.loginsignup).performClick();
		assertEquals(splash.getString(R.string.alert_login_empty_field), message());

		type(splash, R.id.password, "demo-pass");
		((EditText) splash.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(await(() -> shadowOf(splash).getNextStartedActivity() != null));
	}

	/** A bad address is refused, an unknown one gets the app's error, a known one is accepted. */
	@Test
	public void forgotPassword() throws Exception {
		SplashActivity splash = loginScreen();
		// A malformed address is refused at once with a toast, so no await is needed.
		recover(splash, "not-an-address");
		assertEquals(splash.getString(R.string.alert_invalid_email), ShadowToast.getTextOfLatestToast());
		recover(splash, "nobody@example.com");
		// An unknown address gets the app's own error toast once the server answers.
		assertTrue(await(() -> splash.getString(R.string.alert_error_recovery_email).equals(ShadowToast.getTextOfLatestToast())));

		// Cleared so that the null check at the end proves the success path showed no toast.
		ShadowToast.reset();
		recover(splash, "demo@example.com");
		// The latest dialog is the loading one; its decor view is captured now and later shows the
		// success text.
		View loading = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(await(() -> shows(loading, splash.getString(R.string.login_success_message))));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** The drawer header opens the profile with the server's user; badges and level stay hidden. */
	@Test
	public void profile() throws Exception {
		MainActivity main = signedIn();
		// null picks the drawer header, which opens the profile.
		drawer(main, null);
		assertTrue(content(main) instanceof ProfileFragment);
		View screen = main.findViewById(R.id.ContentView);
		// Awaited because the profile fills in from the server's user.
		assertTrue(await(() -> shows(screen, "Male 5'11\" 176 lbs")));
		assertTrue(shows(screen, "demo") && shows(screen, main.getString(R.string.workout_plan)) && shows(screen, "Activity"));
		assertFalse(shows(screen, main.getString(R.string.badges)));
		assertEquals(View.GONE, screen.findViewById(R.id.pointsForUser).getVisibility());

		// Following no plan, the Workout Plan tile leads to the user's plans.
		View tile = find(screen, main.getString(R.string.workout_plan));
		while (!(tile instanceof ProfileItemCell)) tile = (View) tile.getParent();
		tile.performClick();
		settle();
		assertTrue(content(main) instanceof MyPlansFragment);
	}

	/** Edit the name and about text and choose a photo; Done stores them on the server and returns to the profile, which shows the text. */
	@Test
	public void editProfileWithPhoto() throws Exception {
		MainActivity main = profileEdit();
		type(main, R.id.firstName, "Dani");
		type(main, R.id.aboutMe, "Lifting since spring");
		main.findViewById(R.id.profileImageContainer).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the photo menu picks from the gallery, so the started request must be
		// ACTION_PICK.
		menu.getListView().performItemClick(null, 1, 1);
		Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A real PNG on disk, so the returned file Uri can be decoded.
		File photo = new File(main.getFilesDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		menu(main, R.id.done);
		// Saving uploads to the server and then returns to the profile; both steps are awaited.
		assertTrue(await(() -> content(main) instanceof ProfileFragment));
		assertTrue(await(() -> shows(main.findViewById(R.id.ContentView), "Lifting since spring")));
		// users/2 is the signed-in user on the server; the stored image URL carrying profile-2-
		// shows the photo was uploaded for that user.
		JSONObject user = server("users/2");
		assertEquals("Dani", user.getString("first_name"));
		assertTrue(user.getString("profile_image").contains("/images/profile-2-"));
	}

	/** A photo pick the user cancels uploads nothing, though an earlier camera photo is still held. */
	@Test
	public void cancelledPhotoPickUploadsNothing() throws Exception {
		MainActivity main = profileEdit();
		File photo = new File(main.getFilesDir(), "camera.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// What an earlier camera session leaves behind.
		TakePhotoCache.getSharedInstance().getBitMap(photo.getPath());
		TakePhotoCache.getSharedInstance().setBitMap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		type(main, R.id.firstName, "Dani");
		main.findViewById(R.id.profileImageContainer).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
		// The pick is cancelled, so only the held camera bitmap could be uploaded, and the
		// assertions say it must not be.
		shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);

		menu(main, R.id.done);
		assertTrue(await(() -> content(main) instanceof ProfileFragment));
		JSONObject user = server("users/2");
		assertEquals("Dani", user.getString("first_name"));
		// String.valueOf guards a null profile_image: it becomes "null", and the contains check
		// still runs.
		assertFalse(String.valueOf(user.getString("profile_image")).contains("/images/profile-2-"));
		// TakePhotoCache is a shared singleton, so the bitmap set above is cleared for later
		// tests.
		TakePhotoCache.getSharedInstance().setBitMap(null);
	}

	/** A nickname the server refuses shows the app's error with its message; an empty one is refused at once. */
	@Test
	public void editProfileErrors() throws Exception {
		MainActivity main = profileEdit();
		// A nickname the server reports as taken.
		type(main, R.id.nickName, "coach");
		menu(main, R.id.done);
		// The refusal comes from the server, so the dialog is awaited.
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// The dialog joins the app's error text and the server's message with a newline.
		assertEquals(main.getString(R.string.alert_profile_edit_error) + "\nNickname has already been taken", message());
		assertTrue(content(main) instanceof ProfileEditFragment);

		// An empty nickname is refused locally with a toast, so there is no await.
		type(main, R.id.nickName, "");
		menu(main, R.id.done);
		assertEquals(main.getString(R.string.alert_no_nickname), ShadowToast.getTextOfLatestToast());
	}

	/** Switches, a time zone found by search and e-mail notifications, changed in one visit, are all saved on the server. */
	@Test
	@Config(qualifiers = "h800dp")
	public void settings() throws Exception {
		MainActivity main = signedIn();
		drawer(main, main.getString(R.string.menu_settings));
		// Each click flips a switch: units go metric and the newsletter goes on, as the server
		// checks later.
		main.findViewById(R.id.units).performClick();
		main.findViewById(R.id.receiveNewsletter).performClick();
		main.findViewById(R.id.timeZone).performClick();
		settle();
		MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.search);
		// The search field filters time zones by "kath"; row 0 of the filtered list is then
		// picked.
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("kath", false);
		((ListView) main.findViewById(R.id.ContentView).findViewById(R.id.listView)).performItemClick(null, 0, 0);
		// The first Back closes the search, the next one leaves with the pick.
		main.onBackPressed();
		assertFalse(search.isActionViewExpanded());
		main.onBackPressed();
		settle();
		main.findViewById(R.id.emailNotifications).performClick();
		settle();
		// Row 0 is the "all" header: 3 is comments, 8 staff e-mails.
		ListView rows = (ListView) main.findViewById(R.id.ContentView).findViewById(R.id.listView);
		// getChildAt only reaches rows that are laid out; the 800dp height from @Config keeps row
		// 8 on screen.
		rows.getChildAt(3).performClick();
		rows.getChildAt(8).performClick();
		// Done on the notifications screen goes back to settings; the second Done below saves
		// everything and leaves for the dashboard.
		menu(main, R.id.done);
		assertTrue(await(() -> content(main) instanceof SettingsFragment));
		main.findViewById(R.id.vibrateWhenRestTimerExpires).performClick();
		menu(main, R.id.done);
		assertTrue(await(() -> content(main) instanceof DashboardParentFragment));
		JSONObject user = server("users/2");
		assertTrue(user.getBooleanValue("uses_metric") && user.getBooleanValue("receive_newsletter"));
		assertEquals("Kathmandu", user.getString("time_zone"));
		JSONObject settings = server("users/settings");
		assertFalse(settings.getBooleanValue("comment_notification") || settings.getBooleanValue("vibrate_on_timer_expired"));
		assertTrue(settings.getBooleanValue("weighttraining_staff_emails") && settings.getBooleanValue("new_follower_notification"));
		// The saved metric choice is also cached locally.
		assertTrue(UserInfoCache.usesMetric());

		// Reopened, both screens show what was saved.
		drawer(main, main.getString(R.string.menu_settings));
		assertTrue(shows(main.findViewById(R.id.timeZone), "Kathmandu"));
		assertFalse(((Checkable) main.findViewById(R.id.vibrateWhenRestTimerExpires)).isChecked());
		main.findViewById(R.id.emailNotifications).performClick();
		settle();
		ListView reopened = (ListView) main.findViewById(R.id.ContentView).findViewById(R.id.listView);
		// This again relies on the 800dp height to reach row 8.
		assertFalse(((Checkable) reopened.getChildAt(3)).isChecked());
		assertTrue(((Checkable) reopened.getChildAt(8)).isChecked());
	}

	/** The e-mail "all" switch leaves push and vibrate alone; a row changed after it is kept. */
	@Test
	@Config(qualifiers = "h800dp")
	public void emailNotificationsAllSwitch() throws Exception {
		MainActivity main = signedIn();
		drawer(main, main.getString(R.string.menu_settings));
		main.findViewById(R.id.emailNotifications).performClick();
		settle();
		// Row 0 is the "all" header: all off.
		((ListView) main.findViewById(R.id.ContentView).findViewById(R.id.listView)).getChildAt(0).performClick();
		settle();
		// The server is read right after returning to settings, so Done on the notifications
		// screen alone stores the choice.
		menu(main, R.id.done);
		assertTrue(await(() -> content(main) instanceof SettingsFragment));
		JSONObject settings = server("users/settings");
		assertFalse(settings.getBooleanValue("new_follower_notification") || settings.getBooleanValue("comment_notification"));
		// Push and vibrate are not e-mail rows, so the "all" switch left them on.
		assertTrue(settings.getBooleanValue("push_notifications") && settings.getBooleanValue("vibrate_on_timer_expired"));

		// All on, then comments (row 3) off again.
		main.findViewById(R.id.emailNotifications).performClick();
		settle();
		ListView rows = (ListView) main.findViewById(R.id.ContentView).findViewById(R.id.listView);
		// Tapped again, the header turns every row on; then row 3, comments, is turned off again
		// and must stay off.
		rows.getChildAt(0).performClick();
		settle();
		rows.getChildAt(3).performClick();
		settle();
		menu(main, R.id.done);
		assertTrue(await(() -> content(main) instanceof SettingsFragment));
		settings = server("users/settings");
		assertFalse(settings.getBooleanValue("comment_notification"));
		assertTrue(settings.getBooleanValue("new_follower_notification") && settings.getBooleanValue("weighttraining_staff_emails"));
	}

	/** Unsaved settings ask on back; "No" leaves them unsaved. Logout (confirmed) returns to the walkthrough signed out. */
	@Test
	public void unsavedSettingsAndLogout() throws Exception {
		MainActivity main = signedIn();
		drawer(main, main.getString(R.string.menu_settings));
		main.findViewById(R.id.units).performClick();
		// Back with an unsaved change asks to save; BUTTON_NEGATIVE is "No", so metric is never
		// stored.
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alert_save_settings), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertTrue(content(main) instanceof DashboardParentFragment);
		assertFalse(server("users/2").getBooleanValue("uses_metric"));

		drawer(main, main.getString(R.string.menu_settings));
		menu(main, R.id.logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.idle();
		// Signed out, MainActivity finishes and starts SplashActivity, and a fresh SplashActivity
		// opens on the walkthrough.
		assertFalse(UserInfoCache.isLoggedIn());
		assertTrue(main.isFinishing());
		assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SplashFragment);
	}

	private SplashActivity loginScreen() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.login).performClick();
		settle();
		return splash;
	}

	private void recover(SplashActivity splash, String email) throws Exception {
		// The forgot-password dialog's custom view is the address field.
		splash.findViewById(R.id.forgotPassword).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Backend.idle();
	}

	private MainActivity signedIn() throws Exception {
		// The user must be signed in before MainActivity is built, because signed out it finishes
		// at once.
		backend.signIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return main;
	}

	private MainActivity profileEdit() throws Exception {
		MainActivity main = signedIn();
		// The drawer header opens the profile, and its edit menu item opens the editor.
		drawer(main, null);
		menu(main, R.id.edit);
		assertTrue(content(main) instanceof ProfileEditFragment);
		return main;
	}

	/** Opens the drawer and taps the row titled so (the header for null), once the server's tabs have come. */
	private static void drawer(MainActivity main, String title) throws Exception {
		View frame = main.findViewById(R.id.menuFrame);
		// Opens without animation, and calls the drawer module's open and close callbacks by hand
		// around the click.
		main.getDrawerLayout().openDrawer(frame, false);
		main.getDrawerLayoutModule().onDrawerOpened(frame);
		ListView list = (ListView) frame.findViewById(R.id.listView);
		// The rows (and the profile's tiles) follow the server's tabs; the header is row 0.
		String wanted = title != null ? title : main.getString(R.string.menu_settings);
		// A one-element array, because the lambda cannot assign to a local variable.
		int[] row = {-1};
		assertTrue(await(() -> {
			for (int i = 1; i < list.getCount(); i++) {
				// For null, the loop still waits for the Settings row to appear and then picks row
				// 0, so the header is tapped only once the tabs have come.
				if (list.getItemAtPosition(i).equals(wanted)) row[0] = title != null ? i : 0;
			}
			return row[0] >= 0;
		}));
		list.performItemClick(null, row[0], row[0]);
		main.getDrawerLayout().closeDrawer(frame, false);
		main.getDrawerLayoutModule().onDrawerClosed(frame);
		settle();
	}

	private static void menu(MainActivity main, int id) throws Exception {
		// performIdentifierAction returns false unless an item with this id is found and
		// performed, so a missing menu item fails here.
		assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0));
		settle();
	}

	private static CharSequence message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.ContentView);
	}

	/** The stand-in's answer to a GET of the signed-in user. */
	private JSONObject server(String path) throws Exception {
		// NO_PROXY keeps any system proxy off the loopback request; the signed-in user's token
		// goes in the API-TOKEN header.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.server.getPort() + "/api/" + path).openConnection(Proxy.NO_PROXY);
		c.setRequestProperty("API-TOKEN", UserInfoCache.getSharedInstance().getData().getAuth_token());
		return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static boolean shows(View view, String text) {
		return find(view, text) != null;
	}

	/** The shown text view with this text. */
	private static View find(View view, String text) {
		// Depth-first search for a shown TextView whose whole text equals the string; the first
		// match wins.
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Lets time pass (delayed posts run) until the condition holds; 10 s at most. */
	private static boolean await(Callable<Boolean> condition) throws Exception {
		// 200 steps of 50 ms of looper time give the 10 s; each step also sleeps 20 ms of real
		// time, about 4 s more.
		return pass(200, condition);
	}

	/** Lets a second pass: the stand-in answers, short delays run. */
	private static void settle() throws Exception {
		// The condition never holds, so all 20 steps run: one second of looper time.
		pass(20, () -> false);
	}

	/**
	 * The condition is checked after each step, and false is returned on timeout for the callers
	 * to assert on. The real sleep gives the server's threads time to answer between idles.
	 */
	private static boolean pass(int steps, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) return true;
			Thread.sleep(20);
		}
		return false;
	}
}
