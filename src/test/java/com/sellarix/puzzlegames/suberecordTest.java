/*
 * Opens suberecord with nivel 4 and foto 2 after storing a best of 42 seconds and 17 moves for
 * that board and picture. It then presses the screen's buttons against a RankingServer on the port
 * that paginaweb names. answer runs the main looper while real time passes, so that the server's
 * reply can be shown. The tests cover a posted record, the untouched default name, a refusal when
 * no best is stored, and a failed connection followed by a retry.
 */
package com.sellarix.puzzlegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ranking.RankingServer;

/** Posting a record, as Gallery1 starts it after an improved 4x4 solve of picture 2, to the ranking stand-in. */
@RunWith(RobolectricTestRunner.class)
public class suberecordTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private RankingServer server;
	private suberecord record;

	@Before
	public void storeABest() {
		// Swap mode. This matches the keys stored next, which have no "s" prefix, unlike the keys
		// for slide bests.
		Gallery1.modo = 0;
		prefs.edit().putLong("n4p2t", 42L).putInt("n4p2m", 17).commit();
	}

	@After
	public void stopServer() {
		// server stays null when a test never started one.
		if (server != null) {
			server.stop();
		}
	}

	private void startServer() throws Exception {
		// Uses the paginaweb port so that the screen's requests reach this server.
		server = new RankingServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.paginaweb)).getPort());
	}

	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), suberecord.class).putExtra("nivel", 4).putExtra("foto", 2);
		record = Robolectric.buildActivity(suberecord.class, intent).setup().get();
	}

	private void click(int button) {
		record.findViewById(button).performClick();
	}

	/** Lets the main looper run until the request's answer is shown. */
	private String answer() throws InterruptedException {
		TextView resultado = record.findViewById(R.id.resultado);
		// Allows up to 200 rounds of 25 ms, about 5 seconds. Empty text or text starting with
		// "Starting" counts as not answered yet. If no answer comes, the last text is returned.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String shown = resultado.getText().toString();
			if (!shown.isEmpty() && !shown.startsWith("Starting")) {
				return shown;
			}
			Thread.sleep(25);
		}
		return resultado.getText().toString();
	}

	@Test
	public void shareSavesThePlayerAndPostsTheStoredBest() throws Exception {
		startServer();
		open();
		EditText name = record.findViewById(R.id.Name);
		assertEquals("Your name", name.getText().toString());
		// The "Your name" placeholder is cleared by the done action.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("", name.getText().toString());
		name.setText("Ana Li");
		((Spinner) record.findViewById(R.id.Spinner01)).setSelection(2);
		click(R.id.btShare);

		// The record is placed 1 of 1 because it is the only one for this board. Spinner index 2
		// is saved both as the Country index and as its name.
		assertEquals("High score posted successfully\n\nPlace 1 of 1 for this picture", answer());
		assertEquals("Go to Global\nRanking website", ((TextView) record.findViewById(R.id.btRetry2)).getText().toString());
		assertEquals("Ana Li", prefs.getString("Name", null));
		assertEquals(2, prefs.getInt("Country", -1));
		assertEquals("Australia", prefs.getString("namepais", null));
		// The server's list shows the posted picture, size, name, country, moves and time.
		assertTrue(server.list(), server.list().contains("BB picture 2 4x4: Ana Li (Australia) 17 moves, 42 s"));

		// After a success, btRetry2 carries the ranking label. Clicking it opens the ranking page
		// and closes the screen.
		click(R.id.btRetry2);
		assertEquals(Intent.ACTION_VIEW, shadowOf(record).getNextStartedActivity().getAction());
		assertTrue(record.isFinishing());

		// A new screen fills the name and the country from the saved preferences.
		open();
		assertEquals("Ana Li", ((EditText) record.findViewById(R.id.Name)).getText().toString());
		assertEquals(2, ((Spinner) record.findViewById(R.id.Spinner01)).getSelectedItemPosition());
	}

	@Test
	public void theUntouchedNameGoesOutAsNonam3() throws Exception {
		startServer();
		open();
		click(R.id.btShare);
		String shown = answer();
		assertTrue(shown, shown.startsWith("High score posted successfully"));
		// The name left untouched is sent as nonam3.
		assertTrue(server.list(), server.list().contains(": nonam3 ("));
	}

	@Test
	public void withNoStoredBestTheServerRefusesAndRetrySendsAgain() throws Exception {
		// With preferences cleared, no best is stored, and the server's reply is not Success.
		prefs.edit().clear().commit();
		startServer();
		open();
		click(R.id.btShare);
		assertEquals("Server error. Try again", answer());
		// btRetry2 sends the record again, and btShare2 closes the screen.
		click(R.id.btRetry2);
		assertEquals("Server error. Try again", answer());
		click(R.id.btShare2);
		assertTrue(record.isFinishing());
	}

	@Test
	public void aFailedConnectionCanBeRetried() throws Exception {
		// No server is running yet, so the first request fails. A server is started before the
		// retry, which then succeeds.
		open();
		click(R.id.btShare);
		assertEquals("Connection failed.\nCheck if internet is avalaible.", answer());
		startServer();
		click(R.id.btRetry2);
		String shown = answer();
		assertTrue(shown, shown.startsWith("High score posted successfully"));
	}
}
