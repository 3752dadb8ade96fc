/*
 * Plays each of the three puzzles by touch and checks the board after every move, reading the
 * view's private panel array by reflection. Each expected board is built from the start board with
 * swapped() or index arithmetic, so each assertion traces the rule for one kind of move. The last
 * test also checks what completion brings: the dialog, completion text, stopped timer and sound.
 */
package mie_u.mach.robot.slider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.SoundPool;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class PuzzleTest extends PlayTest {
	@Test
	public void slideMovesAPanelBesideTheBlankOnly() {
		start(MainActivity.GAME_SLIDER);
		int[] board = board();
		int blank = 0;
		while (board[blank] != SimpleView.NUM_PANEL - 1) blank++;
		// The blank holds NUM_PANEL - 1, and its left neighbour (the right one in column 0) can
		// move; for blank 5, beside is 4 and far is 15.
		int beside = blank % 4 > 0 ? blank - 1 : blank + 1;
		int far = (blank + 10) % 16;	// two columns away: never beside the blank

		tap(far);
		assertArrayEquals(board, board());
		tap(beside);
		assertArrayEquals(swapped(board, blank, beside), board());
		// 押したパネルを空白へドラッグしても動く
		drag(blank, (beside % 4) - (blank % 4), 0);
		assertArrayEquals(board, board());
	}

	@Test
	public void rotateTurnsARowOrColumnOnLongDragsOnly() {
		start(MainActivity.GAME_ROTATE);
		int[] board = board();
		drag(4, 0.3f, 0);	// 40% 未満
		assertArrayEquals(board, board());

		drag(4, 0.5f, 0);	// row 1 turns right
		int[] turned = board.clone();
		// A right turn moves each panel one place on, wrapping, so turned[4] takes board[7].
		for (int x = 0; x < 4; x++) turned[4 + x] = board[4 + (x + 3) % 4];
		assertArrayEquals(turned, board());

		board = turned;
		drag(14, 0, -0.5f);	// column 2 turns up
		turned = board.clone();
		// Turning up, row y takes the panel from row y + 1, so turned[2] takes board[6].
		for (int y = 0; y < 4; y++) turned[y * 4 + 2] = board[(y + 1) % 4 * 4 + 2];
		assertArrayEquals(turned, board());

		board = turned;
		drag(13, 0, 0.6f);	// column 1 turns down, released below the board
		turned = board.clone();
		for (int y = 0; y < 4; y++) turned[y * 4 + 1] = board[(y + 3) % 4 * 4 + 1];
		assertArrayEquals(turned, board());
	}

	@Test
	public void exchangeSelectsThenSwapsAndMovesTheSelection() {
		start(MainActivity.GAME_EXCHANGE);
		int[] board = board();
		tap(0);
		assertArrayEquals(board, board());
		assertEquals(0, (int) ReflectionHelpers.getField(view, "selectNo"));
		tap(5);
		assertArrayEquals(swapped(board, 0, 5), board());
		assertEquals(5, (int) ReflectionHelpers.getField(view, "selectNo"));
		tap(5);
		assertArrayEquals(swapped(board, 0, 5), board());
		// touch() does not idle, so the swap of 5 and 6 is still animating when 7 is tapped.
		touch(6, 0, 0);
		tap(7);	// 動いている間のタップは無視
		assertArrayEquals(swapped(swapped(board, 0, 5), 5, 6), board());
	}

	@Test
	public void lastMoveOfEachGameCompletesIt() {
		int[] solved = solved();
		// Each row is one move from solved for its game type, indexed 0 to 2 as slider, rotate and
		// exchange.
		int[][] oneMoveAway = {
				swapped(solved, 14, 15),	// blank at 14: tap 15
				{3, 0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},	// drag row 0 left
				swapped(solved, 0, 1)	// tap 0 then 1
		};
		for (int game = 0; game < 3; game++) {
			start(game);
			setBoard(oneMoveAway[game]);
			if (game == MainActivity.GAME_ROTATE) {
				// Turning row 0 left gives each cell its right neighbour's panel, wrapping, which
				// undoes the 3, 0, 1, 2 row.
				drag(3, -0.5f, 0);
			} else {
				if (game == MainActivity.GAME_EXCHANGE) tap(0);
				tap(game == MainActivity.GAME_SLIDER ? 15 : 1);
			}
			assertArrayEquals(solved, board());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(activity.getString(R.string.congrat), shadowOf(dialog).getMessage().toString());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.textComplete).getVisibility());
			// Completion sets the activity's timer field to null and plays pinpon on the static
			// sound pool.
			assertNull(ReflectionHelpers.getField(activity, "timer"));
			SoundPool sounds = ReflectionHelpers.getStaticField(MainActivity.class, "soundPool");
			assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.pinpon));
			dialog.dismiss();

			drag(2, 0.5f, 0);	// 完成後のタッチは無視
			tap(14);
			assertArrayEquals(solved, board());
		}
	}
}
