/*
 * Robolectric tests drive MainActivity by clicking its views, then check board texts, background
 * colours, phrases recorded by the TextToSpeech shadow, and the "GAME" SharedPreferences. Before
 * each test, Start.open supplies the activity, and every helper acts on it. Helper game picks a
 * points radio button, then a factor button, then the OK button of the scoring team. Helper set
 * uses game to end a set. seatsAreEditedAndKept reopens the activity to show that seat order is
 * read back from the preferences.
 */
package spiegel1.bummerlzaehler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Activity under test. seatsAreEditedAndKept replaces it on reopening, so every helper acts on
	 * the latest instance.
	 */
	private MainActivity a;

	@Before
	public void open()
	{
		// Start.open also delivers onInit SUCCESS to the speech shadow and idles the main looper,
		// so speech is ready before any click.
		a=Start.open();
	}

	private void click(int id)
	{
		a.findViewById(id).performClick();
	}

	private void game(int ok, int points, int factor)
	{
		// Clicks must come in this order: the OK click scores the points and factor already
		// chosen. For example, P3 with M2 for btnOK1 counts 6 for the first team ("6 : 1" below).
		click(points);
		click(factor);
		click(ok);
	}

	private String text(int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private int background(int id)
	{
		// Assumes the background is a plain ColorDrawable; any other drawable makes the cast
		// throw.
		return ((ColorDrawable)a.findViewById(id).getBackground()).getColor();
	}

	private List<String> spoken()
	{
		// Reads only the most recently created speech instance, which after a reopen belongs to
		// the new activity.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private SharedPreferences prefs()
	{
		return a.getSharedPreferences("GAME", Context.MODE_PRIVATE);
	}

	/**
	 * Counts visible cells over every row of the table, which the tests use as the number of
	 * Bummerl drawn.
	 */
	private int visibleBummerl(int table)
	{
		ViewGroup tbl=(ViewGroup)a.findViewById(table);
		int n=0;
		for(int r=0;r<tbl.getChildCount();++r)
		{
			ViewGroup row=(ViewGroup)tbl.getChildAt(r);
			for(int i=0;i<row.getChildCount();++i) if(row.getChildAt(i).getVisibility()==View.VISIBLE) ++n;
		}
		return n;
	}

	/** Ends a set: the loser gets one point, the winner 24. */
	private void set(int loser, int winner)
	{
		game(loser, R.id.rbGameP1, R.id.rbGameM1);
		game(winner, R.id.rbGameP24, R.id.rbGameM1);
	}

	@Test
	public void startShowsBoard()
	{
		assertEquals("Greta", text(R.id.txtUser11));
		assertEquals("Klara", text(R.id.txtUser22));
		assertEquals("Rudolf", text(R.id.txtUser13));
		assertEquals("Walter", text(R.id.txtUser24));
		assertEquals("0 : 0", text(R.id.txtSpielstand));
		assertEquals(" 1", text(R.id.txtSpielCnt));
		// Yellow marks the current dealer's name: Greta's seat at start, and Rudolf's after two
		// games.
		assertEquals(Color.YELLOW, background(R.id.txtUser11));
		assertEquals(0, visibleBummerl(R.id.tblBummerl1)+visibleBummerl(R.id.tblBummerl2));
	}

	@Test
	public void gamesAreScored()
	{
		game(R.id.btnOK1, R.id.rbGameP3, R.id.rbGameM2);
		game(R.id.btnOK2, R.id.rbGameP1, R.id.rbGameM1);
		// Each game is appended to S1 in play order, tagged with its team.
		assertTrue(prefs().getString("S1", "").endsWith("T1P2x3T2P1x1"));
		assertEquals("6 : 1", text(R.id.txtSpielstand));
		assertEquals(3, ((ViewGroup)a.findViewById(R.id.tblSpiele)).getChildCount());
		assertTrue(spoken().contains(" 3 6 für Greta und Rudolf"));
		assertTrue(spoken().contains(" 1 für Klara und Walter"));
		assertTrue(spoken().contains("6 zu 1"));
		assertTrue(spoken().contains("Nächstes Spiel gibt Rudolf"));
		assertEquals(Color.YELLOW, background(R.id.txtUser13));
	}

	@Test
	public void loserOfSetGetsOneTwoOrFourBummerl()
	{
		set(R.id.btnOK1, R.id.btnOK2);
		// The first team lost the set, so its counter and table show one Bummerl; set count
		// advances and the score resets.
		assertEquals("1", text(R.id.txtBummerl1));
		assertEquals(1, visibleBummerl(R.id.tblBummerl1));
		assertEquals(" 2", text(R.id.txtSpielCnt));
		assertEquals("0 : 0", text(R.id.txtSpielstand));

		game(R.id.btnOK1, R.id.rbGameP24, R.id.rbGameM1);
		// The second team ends this set on 0 points and gets two Bummerl.
		assertEquals("2", text(R.id.txtBummerl2));

		game(R.id.btnOK2, R.id.rbGameP12, R.id.rbGameM1);
		game(R.id.btnOK2, R.id.rbGameP6, R.id.rbGameM1);
		game(R.id.btnOK2, R.id.rbGameP5, R.id.rbGameM1);
		game(R.id.btnOK1, R.id.rbGameP24, R.id.rbGameM1);
		// The second team had 23 and still lost. Its counter goes from 2 to 6, four more, after
		// three sets in all.
		assertEquals("6", text(R.id.txtBummerl2));
		assertEquals(6, visibleBummerl(R.id.tblBummerl2));
		assertEquals(" 4", text(R.id.txtSpielCnt));
	}

	@Test
	public void stornoTakesBackLastGameAcrossSets()
	{
		// With no game recorded, Storno changes nothing and announces nothing.
		click(R.id.btnStorno);
		assertEquals("0 : 0", text(R.id.txtSpielstand));
		assertFalse(spoken().contains("Storno letztes spiel "));

		game(R.id.btnOK1, R.id.rbGameP3, R.id.rbGameM1);
		game(R.id.btnOK2, R.id.rbGameP24, R.id.rbGameM1);
		assertEquals("1", text(R.id.txtBummerl1));
		// Storno of a set-ending game reopens that set: score 3 : 0, Bummerl back to 0, set count
		// back to 1.
		click(R.id.btnStorno);
		assertEquals("3 : 0", text(R.id.txtSpielstand));
		assertEquals("0", text(R.id.txtBummerl1));
		assertEquals(" 1", text(R.id.txtSpielCnt));
		assertEquals(0, visibleBummerl(R.id.tblBummerl1));
	}

	@Test
	public void lastRoundEndsWithWinnerThenDraw()
	{
		click(R.id.chkFinale);
		assertTrue(spoken().contains(" letzte Runde"));
		// In the last round the number in brackets counts the sets still to play, 4 then 3.
		assertEquals(" 1 (4)", text(R.id.txtSpielCnt));
		set(R.id.btnOK1, R.id.btnOK2);
		assertEquals(" 2 (3)", text(R.id.txtSpielCnt));
		set(R.id.btnOK1, R.id.btnOK2);
		set(R.id.btnOK1, R.id.btnOK2);
		set(R.id.btnOK2, R.id.btnOK1);
		// After four sets the first team has lost three and the second team one, so the second
		// team wins narrowly. Two more losses for the second team make it three each, a draw.
		assertTrue(spoken().contains("Klara und Walter haben  knapp  gewonnen"));
		set(R.id.btnOK2, R.id.btnOK1);
		set(R.id.btnOK2, R.id.btnOK1);
		assertTrue(spoken().contains("unentschieden, vielleicht noch ein entscheidungs spiel?"));
	}

	@Test
	public void statisticsListSetsAndClose()
	{
		set(R.id.btnOK1, R.id.btnOK2);
		game(R.id.btnOK1, R.id.rbGameP2, R.id.rbGameM1);
		click(R.id.btnSetting);
		Dialog dialog=ShadowDialog.getLatestDialog();
		LinearLayout ll=(LinearLayout)dialog.findViewById(R.id.llDaten);
		assertEquals(15, ll.getChildCount());
		assertEquals(3, ((ViewGroup)ll.getChildAt(0)).getChildCount());
		assertEquals(2, ((ViewGroup)ll.getChildAt(1)).getChildCount());
		// The dialog shows the raw S1 and S2 strings.
		assertEquals(prefs().getString("S1", ""), ((TextView)dialog.findViewById(R.id.txtData0)).getText().toString());
		assertEquals(prefs().getString("S2", ""), ((TextView)dialog.findViewById(R.id.txtData1)).getText().toString());
		dialog.findViewById(R.id.btnCancel).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void newGameWritesFileAndClears() throws Exception
	{
		set(R.id.btnOK1, R.id.btnOK2);
		game(R.id.btnOK1, R.id.rbGameP2, R.id.rbGameM1);
		String s1=prefs().getString("S1", ""), s2=prefs().getString("S2", "");
		click(R.id.btnSetting);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNewGame1).performClick();
		// Expects the file under external storage, named "Bum" plus characters 1 to 13 of S1, with
		// S1 and S2 as its two lines.
		File f=new File(Environment.getExternalStorageDirectory(), "Bum"+s1.substring(1, 14)+".txt");
		assertEquals(List.of(s1, s2), Files.readAllLines(f.toPath()));
		assertEquals("", prefs().getString("S1", "")+prefs().getString("S2", ""));
		assertEquals("0 : 0", text(R.id.txtSpielstand));
		assertEquals("0", text(R.id.txtBummerl1));
		assertEquals(0, visibleBummerl(R.id.tblBummerl1));
	}

	@Test
	public void seatsAreEditedAndKept()
	{
		game(R.id.btnOK1, R.id.rbGameP3, R.id.rbGameM1);
		String s1=prefs().getString("S1", "");
		// In edit mode, OK followed by Storno leaves the game record S1 untouched.
		click(R.id.chkUserEdit);
		click(R.id.btnOK1);
		click(R.id.btnStorno);
		assertEquals(s1, prefs().getString("S1", ""));

		click(R.id.pictUser1);
		assertEquals(1, prefs().getInt("Po0", 0));
		// Clicking seats 22, 24, 11, 13 in turn stores the order 2, 0, 3, 1 in Uo0 to Uo3.
		click(R.id.txtUser22);
		click(R.id.txtUser24);
		click(R.id.txtUser11);
		click(R.id.txtUser13);
		assertEquals(2, prefs().getInt("Uo0", -1));
		assertEquals(0, prefs().getInt("Uo1", -1));
		assertEquals(3, prefs().getInt("Uo2", -1));
		assertEquals(1, prefs().getInt("Uo3", -1));
		assertEquals("Klara", text(R.id.txtUser11));

		a=Start.open();
		assertEquals("Klara", text(R.id.txtUser11));
		assertEquals("Walter", text(R.id.txtUser22));
		assertEquals("Greta", text(R.id.txtUser13));
		assertEquals("Rudolf", text(R.id.txtUser24));

		// The order is read from the preferences when the activity starts, so changing Uo0 alone
		// moves Greta back to seat 11.
		prefs().edit().putInt("Uo0", 1).commit();
		a=Start.open();
		assertEquals("Greta", text(R.id.txtUser11));

		click(R.id.chkUserEdit);
		for(int i=0;i<4;++i) click(R.id.txtUser11);
		click(R.id.txtUser24);
		click(R.id.txtUser22);
		click(R.id.txtUser13);
		assertEquals("Walter", text(R.id.txtUser22));
	}
}
