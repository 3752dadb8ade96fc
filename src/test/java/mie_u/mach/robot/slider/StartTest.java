/*
 * Builds MainActivity with no stored game type and checks the defaults: the slide puzzle title,
 * hidden completion text and a running clock.
 */
package mie_u.mach.robot.slider;

import static org.junit.Assert.*;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends PlayTest {
	@Test
	public void startShowsShuffledBoardTitleAndCountingTime() throws Exception {
		attach(Robolectric.buildActivity(MainActivity.class).setup());
		assertEquals("Slider - Slide puzzle", activity.getTitle().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textComplete).getVisibility());
		int[] board = board();
		// Sorted, the board must read 0 to NUM_PANEL - 1, so each panel appears exactly once.
		Arrays.sort(board);
		for (int i = 0; i < SimpleView.NUM_PANEL; i++) assertEquals(i, board[i]);
		tick();
		assertTrue(time(), time().matches("[ 0-9][0-9]:[0-5][0-9]"));
	}
}
