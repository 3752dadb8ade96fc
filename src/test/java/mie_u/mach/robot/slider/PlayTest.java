package mie_u.mach.robot.slider;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

// Starts MainActivity as its host does and plays it as a user would: touches on SimpleView, taps on the menu.
@RunWith(RobolectricTestRunner.class)
public abstract class PlayTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	SimpleView view;

	// The game is chosen as the app keeps it: the type stored in the activity's preferences.
	void start(int gameType) {
		stop();
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
				.edit().putInt("gameType", gameType).commit();
		attach(Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true));
	}

	void attach(ActivityController<MainActivity> started) {
		controller = started;
		activity = controller.get();
		view = (SimpleView) activity.findViewById(R.id.simpleView);
	}

	// The app's java.util.Timer is a real thread: pausing the activity stops it.
	@After
	public void stop() {
		if (activity != null && activity.isResumed()) controller.pause();
	}

	int[] board() {
		return ((int[]) ReflectionHelpers.getField(view, "panelNo")).clone();
	}

	static int[] solved() {
		int[] board = new int[SimpleView.NUM_PANEL];
		for (int i = 0; i < board.length; i++) board[i] = i;
		return board;
	}

	static int[] swapped(int[] board, int a, int b) {
		int[] moved = board.clone();
		moved[a] = board[b];
		moved[b] = board[a];
		return moved;
	}

	void setBoard(int... panels) {
		System.arraycopy(panels, 0, ReflectionHelpers.getField(view, "panelNo"), 0, panels.length);
	}

	// Presses the centre of a cell and lets go dx, dy cells away, then lets any animation end.
	void drag(int cell, float dx, float dy) {
		touch(cell, dx, dy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SimpleView.DURATION + 100));
	}

	void touch(int cell, float dx, float dy) {
		int bx = ReflectionHelpers.getField(view, "bx");
		float x = (int) ReflectionHelpers.getField(view, "ox") + bx * (cell % 4 + 0.5f);
		float y = (int) ReflectionHelpers.getField(view, "oy") + bx * (cell / 4 + 0.5f);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + dx * bx, y + dy * bx, 0));
	}

	void tap(int cell) {
		drag(cell, 0, 0);
	}

	// Chooses an item of the real menu, inflated by the activity, as the window does.
	void menu(int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits for the timer thread to post a tick and runs it.
	void tick() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		int before = activity.timeCount;
		for (int i = 0; i < 100 && activity.timeCount == before; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotEquals(before, activity.timeCount);
	}

	String time() {
		return ((TextView) activity.findViewById(R.id.textTime)).getText().toString();
	}
}
