/*
 * Drives MainActivity's menu, timer and lifecycle through the PlayTest helpers, then checks the
 * board, title, dialogs and time text. Private SimpleView arrays are read by reflection and
 * cloned, so a snapshot taken before a move stays fixed. Several tests set timeCount to 1830,
 * shown as " 6:06", so a later tick showing " 0:00" proves the time restarted.
 */
package mie_u.mach.robot.slider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class MenuStateTest extends PlayTest {
	/**
	 * Copy of the view's start board, the one Resume returns to; cloning keeps it from following
	 * later changes.
	 */
	private int[] savedNo() {
		return ((int[]) ReflectionHelpers.getField(view, "savedNo")).clone();
	}

	private int completeVisibility() {
		return activity.findViewById(R.id.textComplete).getVisibility();
	}

	/**
	 * Puts the board one exchange from solved, then taps 0 to select it and 1 to swap, finishing
	 * the game.
	 */
	private void completeExchange() {
		setBoard(swapped(solved(), 0, 1));
		tap(0);
		tap(1);
	}

	@Test
	public void newGameReshufflesAFinishedGameAndRestartsTheTime() throws Exception {
		start(MainActivity.GAME_EXCHANGE);
		int[] start = savedNo();
		completeExchange();
		assertEquals(View.VISIBLE, completeVisibility());
		activity.timeCount = 1830;

		menu(R.id.action_new);
		assertEquals(View.INVISIBLE, completeVisibility());
		assertEquals(MainActivity.GAME_EXCHANGE, activity.gameType);
		// New Game both draws a different start and makes the board equal to it.
		assertFalse(Arrays.equals(start, savedNo()));
		assertArrayEquals(savedNo(), board());
		tick();
		assertEquals(" 0:00", time());
	}

	@Test
	public void resumeRestoresTheShuffledStart() throws Exception {
		start(MainActivity.GAME_ROTATE);
		int[] start = board();
		drag(4, 0.5f, 0);
		assertFalse(Arrays.equals(start, board()));
		activity.timeCount = 1830;

		menu(R.id.action_resume);
		assertArrayEquals(start, board());
		tick();
		assertEquals(" 0:00", time());
	}

	@Test
	public void hintShowsTheCurrentGamesHint() {
		// Indexed by game type, so this relies on the slider, rotate and exchange types being 0, 1
		// and 2.
		int[] hints = {R.string.hint_slide, R.string.hint_rotate, R.string.hint_exchange};
		for (int game : new int[] {MainActivity.GAME_SLIDER, MainActivity.GAME_EXCHANGE}) {
			start(game);
			menu(R.id.action_hint);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Hint - " + activity.gameName[game], shadowOf(dialog).getTitle().toString());
			assertEquals(activity.getString(hints[game]), shadowOf(dialog).getMessage().toString());
		}
	}

	@Test
	public void selectGameSwitchesOnOkAndKeepsAllOnCancel() throws Exception {
		start(MainActivity.GAME_SLIDER);
		int[] board = board();
		menu(R.id.action_settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		assertEquals(3, list.getCount());
		assertEquals("Exchange puzzle", list.getItemAtPosition(2));
		// Item 2 is the exchange puzzle; picking it does not switch the game, only the button
		// decides.
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the click handlers posted to the main looper before the state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.GAME_SLIDER, activity.gameType);
		assertArrayEquals(board, board());

		activity.timeCount = 1830;
		menu(R.id.action_settings);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.GAME_EXCHANGE, activity.gameType);
		assertEquals("Slider - Exchange puzzle", activity.getTitle().toString());
		assertFalse(Arrays.equals(board, board()));
		tick();
		assertEquals(" 0:00", time());
	}

	@Test
	public void aboutShowsTheAboutTextWithOk() {
		start(MainActivity.GAME_SLIDER);
		menu(R.id.action_about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.about), shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void timeShowsTicksAsMinutesAndSecondsWithinAnHour() throws Exception {
		start(MainActivity.GAME_SLIDER);
		// At five ticks per second, 1830 ticks is 366 seconds, shown as 6:06, and 18000 ticks is a
		// full hour, which wraps to 0:00.
		shadowOf(Looper.getMainLooper()).idle();
		activity.timeCount = 1829;
		tick();
		assertEquals(" 6:06", time());
		activity.timeCount = 17999;
		tick();
		assertEquals(" 0:00", time());
	}

	@Test
	public void pauseStoresTypeAndTimeAndRecreationKeepsTheGame() {
		start(MainActivity.GAME_ROTATE);	// 保存済みの別種別で始まる
		assertEquals("Slider - Rotate puzzle", activity.getTitle().toString());
		shadowOf(Looper.getMainLooper()).idle();
		activity.timeCount = 1830;
		// Pausing writes the type and tick count to the activity's preferences, and resuming reads
		// the count back into the time text.
		controller.pause();
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		assertEquals(MainActivity.GAME_ROTATE, prefs.getInt("gameType", -1));
		assertEquals(1830, prefs.getInt("timeCount", -1));
		controller.resume();
		assertEquals(" 6:06", time());

		start(MainActivity.GAME_SLIDER);
		// start() pauses this activity first, which saves 1830 as shown above, yet the new
		// activity shows 0:00 before any tick.
		activity.timeCount = 1830;
		start(MainActivity.GAME_SLIDER);	// 新しい盤は前の時間を引き継がない
		assertEquals(" 0:00", time());

		start(MainActivity.GAME_EXCHANGE);
		setBoard(swapped(solved(), 0, 1));
		tap(0);
		int[] start = savedNo();
		// Recreating while panel 0 is selected keeps the game type, title, board, start board and
		// selection.
		attach(controller.recreate());
		assertEquals(MainActivity.GAME_EXCHANGE, activity.gameType);
		assertEquals("Slider - Exchange puzzle", activity.getTitle().toString());
		assertArrayEquals(swapped(solved(), 0, 1), board());
		assertArrayEquals(start, savedNo());
		assertEquals(0, (int) ReflectionHelpers.getField(view, "selectNo"));

		tap(1);
		// Finishing the swap and then recreating keeps the solved board, the completion flag and
		// the visible completion text.
		attach(controller.recreate());
		assertArrayEquals(solved(), board());
		assertTrue(view.isComplete);
		assertEquals(View.VISIBLE, completeVisibility());
	}
}
