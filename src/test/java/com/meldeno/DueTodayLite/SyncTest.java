/*
 * Runs full syncs between the app's Database and a ToodledoServer from the stubs package, and
 * checks both sides afterwards. The server is started on a free local port for every test. setUp
 * registers one account and points the sync preferences at the server. Each test changes tasks,
 * contexts or folders on the phone or in the account and asks for a sync. runSync then runs the
 * started Sync service itself and waits until it stops itself. tearDown must stop the server and
 * close the Database, and a test that replaces them calls it first.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.ToodledoServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private ToodledoServer server;
	private ToodledoServer.Account account;
	/**
	 * Field initialisers run for each test instance, so every test gets its own Database handle
	 * and preferences reference.
	 */
	private Database db = new Database(Ui.app());
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ui.app());

	private void serve(int pageSize, String password) throws Exception {
		// Port 0 lets the server take any free port, which server.url() later reports. pageSize is
		// 1000 for most tests and 2 where paging is tested.
		server = new ToodledoServer(0, pageSize);
		account = server.account("me@example.com", "secret");
		server.start();
		// The password is a parameter so a test can sign in with a wrong one. SYNC_URL sends every
		// request the app makes to this server.
		prefs.edit().putString("SyncService", "ToodleDo").putString("SyncUser", "me@example.com")
				.putString("SyncPass", password).putString(SyncToodleDo.SYNC_URL, server.url()).commit();
	}

	@Before
	public void setUp() throws Exception {
		serve(1000, "secret");
	}

	@After
	public void tearDown() {
		server.stop();
		db.close();
	}

	/** Runs the Sync service the app asked for, as Android would, until it stops itself. */
	private static void runSync() throws Exception {
		// Other services may have been started before Sync, so intents are skipped until one names
		// the Sync class. If none is left, assertNotNull fails.
		Intent intent = shadowOf(Ui.app()).getNextStartedService();
		while (intent != null && !intent.getComponent().getClassName().equals(Sync.class.getName()))
			intent = shadowOf(Ui.app()).getNextStartedService();
		assertNotNull(intent);
		// The loop waits up to 2000 times 10 ms, about 20 seconds, for the service to stop itself.
		// A sync that never ends then fails the assertTrue instead of hanging the run.
		Sync sync = Robolectric.buildService(Sync.class, intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 2000 && !shadowOf(sync).isStoppedBySelf(); i++)
			Thread.sleep(10);
		assertTrue(shadowOf(sync).isStoppedBySelf());
		Ui.settle();
	}

	private static void syncNow() throws Exception {
		// Nothing runs until runSync builds the service from the intent that this request started.
		Sync.syncNow(Ui.app());
		runSync();
	}

	private List<String> serverTitles() throws Exception {
		List<String> result = new ArrayList<String>();
		// Titles follow the iteration order of account.tasks, and callers compare them as ordered
		// lists.
		for (JSONObject t : account.tasks.values())
			result.add(t.getString("title"));
		return result;
	}

	@Test
	public void menuSyncMergesBothSidesAndRefreshesTheOpenList() throws Exception {
		int homeId = Ui.context(db, "home");
		int gardenId = Ui.project(db, "Garden");
		Task weed = Ui.task(db, "weed", gardenId, null, Ui.days(1));
		weed.setContext(homeId);
		db.saveTask(weed);
		// The account already holds a context, a folder and a tagged task, so one sync has to
		// merge in both directions.
		int office = account.addContext("office");
		int work = account.addFolder("Work");
		account.addTask(new JSONObject().put("title", "report").put("folder", work).put("context", office)
				.put("tag", "urgent"));

		DueToday main = Ui.start();
		assertEquals("All", Ui.rows(Ui.list(main)).get(0));
		// Menu item 6 starts the sync from the open main screen. The screen is kept so its refresh
		// can be checked at the end.
		shadowOf(main).clickMenuItem(6);
		runSync();

		// Entries already on the server stay ahead of the ones the phone sent, so order is part of
		// the check.
		assertEquals(List.of("office", "home"), new ArrayList<String>(account.contexts.values()));
		assertEquals(List.of("Work", "Garden"), new ArrayList<String>(account.folders.values()));
		assertEquals(List.of("report", "weed"), serverTitles());
		// The uploaded task must name the sync ids that the phone's project and context received,
		// not their local ids.
		JSONObject sent = account.tasks.get(db.fetchTask(weed.getId()).getSyncId());
		assertEquals(db.fetchProject(gardenId).getSyncId(), sent.getInt("folder"));
		assertEquals(db.fetchContext(homeId).getSyncId(), sent.getInt("context"));

		// report is the first task the account holds, so its key finds the local copy by sync id.
		Task report = db.fetchTaskBySyncId(account.tasks.keySet().iterator().next());
		assertEquals("Work", db.fetchProject(report.getProject()).getName());
		assertEquals("office", db.fetchContext(report.getContext()).getName());
		assertEquals("urgent", db.fetchTag(report.getTags().get(0)).getName());
		assertEquals(0, db.fetchTasks("`dirty`=1").size());
		assertTrue(prefs.getLong(Sync.SYNC_COMPLETED, 0) > 0);
		// The first five rows now differ from the lone All seen before the sync, without reopening
		// the screen.
		assertEquals(List.of("All", "Inbox", "Today", "Next", "Future 1"), Ui.rows(Ui.list(main)).subList(0, 5));
	}

	@Test
	public void anotherClientSigningInLeavesTheAppsSessionValid() throws Exception {
		Ui.task(db, "alpha", -1, null, null);
		// The first sync signs in and keeps a session. The two calls below then sign in the same
		// account as another client.
		syncNow();
		// Each call carries a signature: the md5 of the user part joined with
		// ToodledoServer.APP_TOKEN.
		String user = new JSONObject(call("account/lookup.php?email=me@example.com&pass=secret&sig="
				+ ToodledoServer.md5("me@example.com" + ToodledoServer.APP_TOKEN))).getString("userid");
		assertTrue(call("account/token.php?userid=" + user + "&sig=" + ToodledoServer.md5(user + ToodledoServer.APP_TOKEN)).contains("token"));
		// Changes made on both sides after the other sign-in must still all arrive, with no task
		// lost or doubled.
		account.addTask(new JSONObject().put("title", "beta"));
		Ui.task(db, "gamma", -1, null, null);
		syncNow();
		assertEquals(List.of("alpha", "beta", "gamma"), serverTitles());
		assertEquals(Set.of("alpha", "beta", "gamma"), new HashSet<String>(Ui.subjects(db.fetchTasks(""))));
	}

	/** A call to the service from another client of the same account. */
	private String call(String query) throws Exception {
		// The query must already hold a parameter, because appid is appended with &.
		try (InputStream in = new URL(server.url() + query + "&appid=" + ToodledoServer.APP_ID).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void serverChangesAndDeletionsArriveAndPhoneDeletionsAreSent() throws Exception {
		int ctx = account.addContext("office");
		// keep is later completed on the server and gone is deleted there, while local is deleted
		// on the phone, so all three kinds of change meet in the second sync.
		int keep = account.addTask(new JSONObject().put("title", "report")).getInt("id");
		int gone = account.addTask(new JSONObject().put("title", "old")).getInt("id");
		Task local = Ui.task(db, "mine", -1, null, null);
		syncNow();
		account.renameContext(ctx, "desk");
		// completed is sent in seconds, so the milliseconds from getTime are divided by 1000. The
		// check below compares only the day of the month.
		account.editTask(keep, new JSONObject().put("completed", Ui.days(-3).getTime() / 1000));
		account.deleteTask(gone);
		db.deleteTask(local.getId(), false);
		syncNow();
		assertEquals("desk", db.fetchContextBySyncId(ctx).getName());
		assertTrue(db.fetchTaskBySyncId(keep).getComplete());
		assertEquals(Ui.days(-3).getDate(), db.fetchTaskBySyncId(keep).getCompletedOn().getDate());
		assertNull(db.fetchTaskBySyncId(gone));
		assertEquals(List.of("report"), serverTitles());
		assertEquals(List.of("report"), Ui.subjects(db.fetchTasks("")));
	}

	@Test
	public void conflictSettingPicksTheWinner() throws Exception {
		int id = account.addTask(new JSONObject().put("title", "a")).getInt("id");
		syncNow();
		// The same task is edited on both sides for each SYNC_RESOLVE value. With 0 the server
		// title wins, with 1 the phone's, and the winner must end up on both sides.
		for (String resolve : new String[] {"0", "1"}) {
			Task t = db.fetchTaskBySyncId(id);
			t.setSubject("phone " + resolve);
			db.saveTask(t);
			account.editTask(id, new JSONObject().put("title", "server " + resolve));
			prefs.edit().putString(Sync.SYNC_RESOLVE, resolve).commit();
			syncNow();
			String winner = resolve.equals("0") ? "server 0" : "phone 1";
			assertEquals(winner, db.fetchTaskBySyncId(id).getSubject());
			assertEquals(winner, account.tasks.get(id).getString("title"));
		}
	}

	@Test
	public void tasksArriveOverSeveralPages() throws Exception {
		// tearDown runs early to stop the default server and close the Database so they can be
		// replaced. JUnit still calls it at the end, on the new ones.
		tearDown();
		db = new Database(Ui.app());
		serve(2, "secret");
		// Five tasks in pages of two need three pages, so t1 to t5 all arriving shows that every
		// page was fetched.
		for (int i = 1; i <= 5; i++)
			account.addTask(new JSONObject().put("title", "t" + i));
		syncNow();
		assertEquals(List.of("t1", "t2", "t3", "t4", "t5"), Ui.subjects(db.fetchTasks("")));
	}

	/**
	 * Points the app at a relay to the service that drops each request for one of the calls, as a
	 * failing network does.
	 */
	private HttpServer dropping(String... calls) throws Exception {
		// The relay takes a free port on localhost and forwards each request under /2/ to the real
		// server. A listed call is closed with no response at all.
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/2/", ex -> {
			// substring(3) drops the leading /2/, so the path compares with names such as
			// contexts/edit.php and the rest of the URI appends to server.url().
			if (!List.of(calls).contains(ex.getRequestURI().getPath().substring(3))) {
				try (InputStream in = new URL(server.url() + ex.getRequestURI().toString().substring(3)).openStream()) {
					byte[] body = in.readAllBytes();
					ex.sendResponseHeaders(200, body.length);
					ex.getResponseBody().write(body);
				}
			}
			// Closing without sending headers is how a dropped call reaches the app.
			ex.close();
		});
		relay.start();
		// The app keeps talking to the relay until the test puts server.url() back.
		prefs.edit().putString(SyncToodleDo.SYNC_URL, "http://127.0.0.1:" + relay.getAddress().getPort() + "/2/").commit();
		return relay;
	}

	@Test
	public void failedRequestsLetTheSyncGoOnAndLocalRenamesGoAtTheNextSync() throws Exception {
		int home = account.addContext("home");
		int garden = account.addFolder("Garden");
		syncNow();
		Context c = db.fetchContextBySyncId(home);
		c.setName("house");
		db.saveContext(c);
		Project p = db.fetchProjectBySyncId(garden);
		p.setName("Yard");
		db.saveProject(p);
		account.addContext("office");
		account.addFolder("Work");
		// In this pass the edit calls for contexts and folders are dropped, so the local renames
		// of home and Garden fail to reach the server.
		HttpServer relay = dropping("contexts/edit.php", "folders/edit.php");
		syncNow();
		relay.stop(0);
		account.addContext("desk");
		account.addFolder("Shed");
		account.addTask(new JSONObject().put("title", "report"));
		// This pass drops the context and folder listings, yet the new task still arrives, so a
		// failed request does not end the sync.
		relay = dropping("contexts/get.php", "folders/get.php");
		syncNow();
		relay.stop(0);
		assertEquals(List.of("report"), Ui.subjects(db.fetchTasks("")));
		prefs.edit().putString(SyncToodleDo.SYNC_URL, server.url()).commit();
		account.addContext("lamp");
		account.addFolder("Barn");
		// Only this third sync goes straight to the server. house and Yard showing up there prove
		// the renames stayed pending through both failed passes.
		syncNow();
		assertEquals("house", account.contexts.get(home));
		assertEquals("Yard", account.folders.get(garden));
	}

	@Test
	public void wrongPasswordEndsInTheErrorNotification() throws Exception {
		prefs.edit().putString("SyncPass", "wrong").commit();
		syncNow();
		// The error notification has id 10001, and its text is read from the android.text extra.
		NotificationManager nm = (NotificationManager)Ui.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals("Incorrect email or password", shadowOf(nm).getNotification(10001).extras.getString("android.text"));
		// A failed sync leaves SYNC_COMPLETED at 0.
		assertEquals(0, prefs.getLong(Sync.SYNC_COMPLETED, 0));

		// A session token the service no longer knows fails the account request, and so the sync.
		prefs.edit().putString("SyncPass", "secret").putString("ToodleDo Token", "stale")
				.putLong("ToodleDo Token Time", System.currentTimeMillis()).commit();
		// The token time is current, so this sync runs with the stale token.
		syncNow();
		assertEquals("Invalid key", shadowOf(nm).getNotification(10001).extras.getString("android.text"));
		assertEquals(0, prefs.getLong(Sync.SYNC_COMPLETED, 0));
	}

	@Test
	public void changesArmTheAfterChangeAlarmAndTheScheduleRepeats() throws Exception {
		AlarmManager am = (AlarmManager)Ui.app().getSystemService(android.content.Context.ALARM_SERVICE);
		Ui.task(db, "x", -1, null, null);
		// Saving a task arms an alarm for the SYNC_SERVICE action about 120000 ms, two minutes,
		// ahead. The check allows 5000 ms either way for the time the test itself takes.
		ShadowAlarmManager.ScheduledAlarm change = shadowOf(am).getNextScheduledAlarm();
		assertEquals(Sync.SYNC_SERVICE, shadowOf(change.operation).getSavedIntent().getAction());
		assertTrue(Math.abs(change.triggerAtTime - System.currentTimeMillis() - 120000) < 5000);
		// Sending the alarm's PendingIntent by hand stands in for the alarm firing, after which
		// task x must reach the server.
		change.operation.send();
		Ui.settle();
		runSync();
		assertEquals(List.of("x"), serverTitles());

		// After the boot broadcast a repeating SYNC_SCHEDULE alarm exists, and 120 times 60000 ms
		// is a two-hour interval.
		Ui.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Ui.settle();
		ShadowAlarmManager.ScheduledAlarm schedule = null;
		// The loop keeps the last alarm with the schedule action. If there is none, schedule stays
		// null.
		for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(am).getScheduledAlarms())
			if (Sync.SYNC_SCHEDULE.equals(shadowOf(s.operation).getSavedIntent().getAction()))
				schedule = s;
		assertEquals(120 * 60000L, schedule.interval);
		schedule.operation.send();
		Ui.settle();
		runSync();
	}
}
