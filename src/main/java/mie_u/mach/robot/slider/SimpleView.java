/*
 * A 4x4 tile puzzle board that draws sixteen tile images in a square grid, shuffles them and
 * animates the player's moves in one of three modes picked by the activity's gameType: sliding a
 * tile into the blank, shifting a whole row or column around, or swapping two tapped tiles.
 * panelNo maps each board cell id (row * NUM_COLUMN + column) to the tile index shown there. Touch
 * handlers turn the press and release points into cell ids and start a ValueAnimator whose
 * progress drives onDraw; panelNo changes only when the animation ends, after which the board is
 * checked and the activity is told of a solved puzzle. initGame copies its shuffled layout into
 * savedNo so resumeGame can bring it back, and both arrays go through the Bundle save and restore
 * methods.
 */
package mie_u.mach.robot.slider;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class SimpleView extends View {
	private static final String TAG = "Slider";

	/**
	 * Direction codes shared by the touch handlers, the animations and rotatePanel; rotatePanel
	 * reads them as dir % 4, so they must stay 0 to 3.
	 */
	public static final int DIR_DOWN = 0;
	public static final int DIR_UP = 1;
	public static final int DIR_RIGHT = 2;
	public static final int DIR_LEFT = 3;

	public static final int NUM_COLUMN = 4;
	public static final int NUM_ROW = 4;
	public static final int NUM_PANEL = NUM_COLUMN * NUM_ROW;

	/**
	 * Each animator runs for DURATION / 2 = 150 ms; the exchange flip chains two of them for the
	 * full 300 ms.
	 */
	public static final int DURATION = 300; 		// アニメーション時間（ミリ秒）
	/**
	 * Number of random steps initGame applies; steps that would leave the board are skipped in
	 * slider mode.
	 */
	public static final int SWAP_NUM = 300; 	// ゲーム初期化時のピース交換回数

	private MainActivity mainAct = null;
	public boolean isComplete = false;

	/**
	 * Indexed by cell id, holding a tile index; the board is solved when panelNo[i] == i for every
	 * cell, and tile NUM_PANEL - 1 is the blank in slider mode.
	 */
	private int []panelNo = new int [NUM_PANEL];	// パネル位置
	private int []savedNo = new int [NUM_PANEL];	// 開始時のパネル位置
	/**
	 * Used only in exchange mode: the cell outlined in white, or -1 when none is selected.
	 */
	private int selectNo = -1; 						// タッチ選択位置(ID)

	// 基本座標
	private int width = 0;
	private int height = 0;
	/**
	 * Pixel position of the board's top-left corner; bx and by are the cell size and are always
	 * set equal, so cells are square.
	 */
	private int ox; 								// 基準原点座標
	private int oy;
	private int bx; 								// 単位長
	private int by;

	private Drawable bkPanels[];
	private Paint paint;
	private Camera camera;

	// アニメーション
	private int moveDir; 					// アニメーション方向 DIR_*
	/**
	 * Cells involved in the running animation; onDraw leaves them to the animation overlay while
	 * isAnimating is true.
	 */
	private int curNo = -1; 				// 現在位置
	private int curX, curY;
	private int targNo = -1;
	private int targX, targY; 				// ターゲット位置
	private float rot = 0.0f; 				// 回転角
	/**
	 * Animator progress from 0 to 1, read by the onAnime* drawing methods.
	 */
	private float animeTime; 				// 基準アニメーション時間(0〜1)
	private Matrix matrix = new Matrix();
	private Rect rectCur = new Rect();
	private Rect rectTarg = new Rect();
	private Rect rectTemp = new Rect(); 	// 一時矩形
	private Interpolator interpolator; 		// アニメーション用補間

	// タップ処理のためのもの
	private float touchX;
	/**
	 * Set to -1 when the press lands off the board, so getPanel later yields -1.
	 */
	private float touchY;
	private float clickX;
	private float clickY;
	/**
	 * True from the start of an animation to its end; onDraw and onTouchEvent branch on it.
	 */
	private boolean isAnimating;

	// ------------------------------------------------------
	// 初期化
	// ------------------------------------------------------
	public SimpleView(Context context) {
		super(context);
		// One interpolator instance is shared by every animator this view starts.
		interpolator = new AccelerateDecelerateInterpolator();
		init(context);
	}

	public SimpleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		interpolator = new AccelerateDecelerateInterpolator();
		init(context);
	}

	public SimpleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		interpolator = new AccelerateDecelerateInterpolator();
		init(context);
	}

	private void init(Context context) {
		// The cast needs the view to be hosted by MainActivity; any other Context throws
		// ClassCastException here.
		mainAct = (MainActivity) context;
		setFocusable(true);
		setFocusableInTouchMode(true);

		paint = new Paint();
		camera = new Camera();
		bkPanels = new Drawable[NUM_PANEL];

		for (int i = 0; i < NUM_PANEL; i++) {
			// Loads drawables named panel01 to panel16, so bkPanels[i] is the image of tile i.
			String s = String.format("panel%02d", i + 1);
			int id = getResources().getIdentifier(s, "drawable", mainAct.getPackageName());
			bkPanels[i] = getResources().getDrawable(id);
		}
		recalcLayout();
	}

	// ------------------------------------------------------
	// サイズ計算
	// ------------------------------------------------------
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		recalcLayout();
	}

	// レイアウトを再計算する ビューサイズが変化した時に呼び出される
	public void recalcLayout() {
		oy = 0;
		ox = 0;
		if (mainAct.viewWidth*mainAct.viewWidth != 0) { // ビューサイズが設定されているとき
			ox = (mainAct.viewWidth - width) / 2;
			oy = (height - mainAct.viewHeight) / 2;
		}
		// The cell size is the smaller of width/4 and height/4 so the square board fits; for a
		// 1080x1600 view bx = min(270, 400) = 270.
		float scx = (float) width / NUM_COLUMN;
		float scy = (float) height / NUM_ROW;
		bx = (int) Math.min(scx, scy);
		by = bx;

		// Centres the board in the leftover space; in the 1080x1600 example this adds 0 to ox and
		// (1600 - 1080) / 2 = 260 to oy.
		ox += (width - bx * NUM_COLUMN) / 2;
		oy += (height - by * NUM_ROW) / 2;

		// 画面更新
		invalidate();
	}

	// ------------------------------------------------------
	// パネルID取得
	// ------------------------------------------------------

	// x座標からIDx座標を求める; 盤外はのときは-1を返す
	private int getIX(float x) {
		// floor rather than an int cast so points just left of the board give -1: with ox = 0 and
		// bx = 270, x = -1 gives floor(-0.004) = -1, where a cast would give 0; x = 600 gives
		// column 2.
		int ix = (int) Math.floor((x - ox) / bx);
		if (ix < 0 || ix >= NUM_COLUMN) {
			ix = -1;
		}
		return ix;
	}

	// y座標からIDy座標を求める; 盤外はのときは-1を返す
	private int getIY(float y) {
		int iy = (int) Math.floor((y - oy) / by);
		if (iy < 0 || iy >= NUM_ROW) {
			iy = -1;
		}
		return iy;
	}

	// (x, y)から対応するパネル番号を求める
	private int getPanel(float x, float y) {
		int ix, iy;
		ix = getIX(x);
		iy = getIY(y);
		return getId(ix, iy);
	}

	// 座標(ix, iy)から対応するパネル番号を求める; 盤外はのときは-1を返す
	private int getId(int ix, int iy) {
		int id = -1;
		// Only the -1 case is checked, since getIX and getIY already return -1 for values past the
		// last column or row.
		if (ix >= 0 && iy >= 0) {
			id = iy * NUM_COLUMN + ix;
		}
		return id;
	}

	// idからx座標を求める
	private int getIdtoX(int id) {
		int ix = -1;
		// Inverse of getId: id 6 gives column 2 here and row 1 in getIdtoY.
		if (id >= 0)
			ix = id % NUM_COLUMN;
		return ix;
	}

	// idからy座標を求める
	private int getIdtoY(int id) {
		int iy = -1;
		if (id >= 0)
			iy = id / NUM_COLUMN;
		return iy;
	}

	// ------------------------------------------------------
	// 描画
	// ------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int x, y, n;
		int id;
		Rect rc;
		// Draws the static grid first so the animation overlay below is painted over it.
		for (y = 0; y < NUM_ROW; y++) {
			for (x = 0; x < NUM_COLUMN; x++) {
				rc = new Rect(bx * x + ox, by * y + oy, (x + 1) * bx + ox,
						(y + 1) * by + oy);
				id = getId(x, y);
				n = panelNo[id];
				// In slider mode the blank is a gray square, and it is left undrawn while
				// animating because onAnimeSlide paints gray over both cells in the move.
				if ((isComplete == false) && (n == NUM_PANEL - 1)
					&& (mainAct.gameType == MainActivity.GAME_SLIDER)) {
					if (isAnimating == false) {
						paint.setStyle(Paint.Style.FILL);
						paint.setColor(Color.GRAY);
						canvas.drawRect(rc, paint);
					}
				} else if ((isAnimating == false) || ((id != curNo) && (id != targNo))) {
					bkPanels[n].setBounds(rc);
					bkPanels[n].draw(canvas);
				}
				// The selection outline is drawn only when idle, inset 3 px so the 5 px stroke
				// stays inside the cell.
				if ((isAnimating == false) && (selectNo == id)) {
					paint.setColor(Color.WHITE);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(5.0f);
					rc.inset(3, 3);
					rc.offset(-1, -1);
					canvas.drawRect(rc, paint);
				}
			}
		}
		if (isAnimating) {
			switch (mainAct.gameType) {
				case MainActivity.GAME_SLIDER:
				onAnimeSlide(canvas);
				break;
				case MainActivity.GAME_ROTATE:
				onAnimeRot(canvas);
				break;
				default:
				onAnimeExchange(canvas);
				break;
			}
		}
	}

	// ------------------------------------------------------
	// タッチ処理
	// ------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isChanged;
		if (isComplete == false) {
			// A press only records where it started; the move is decided on release so the press
			// and release cells can be compared.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchX = event.getX();	// 押下位置記録
				touchY = event.getY();
				// 範囲外ならスライド処理しない
				if (getIX(touchX) < 0 || getIY(touchY) < 0) {
					touchX = -1;
					touchY = -1;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP && isAnimating == false) {	// 動作中は受け付けない
				clickX = event.getX();
				clickY = event.getY();
				if (getIX(clickX) < 0 || getIY(clickY) < 0) {
					clickX = -1;
					clickY = -1;
				}

				// ゲームの種類別の処理へ振り分け
				switch (mainAct.gameType) {
				case MainActivity.GAME_SLIDER: isChanged = playSlide(event); break;
				case MainActivity.GAME_ROTATE: isChanged = playRotate(event); break;
				default: isChanged = playExchange(event); break;
				}
				if (isChanged) {
					invalidate(); // 画面更新
				}
			}
		}
		// Returning true for every event, including those after completion, keeps ACTION_UP coming
		// after ACTION_DOWN.
		return true;
	}

	// スライド処理 : 選択／スワップ
	private boolean playSlide(MotionEvent event) {
		boolean isChanged;
		isChanged = false;
		int id1, id2;
		id1 = getPanel(touchX, touchY);
		id2 = getPanel(clickX, clickY);
		if (id1 >= 0 && id2 >= 0) {
			// A move starts when the finger is lifted on the pressed cell or on the blank; the
			// pressed tile then slides toward whichever neighbour holds the blank, trying right,
			// left, down and up in turn, and nothing happens if none does.
			if (id1 == id2 || panelNo[id2] == NUM_PANEL - 1) {
				int x, y;
				x = getIX(touchX);
				y = getIY(touchY);
				isChanged = true;
				if (x < NUM_COLUMN - 1 && panelNo[getId(x + 1, y)] == NUM_PANEL - 1)
					moveAnime(x, y, 1, 0, DIR_RIGHT);
				else if (x > 0 && panelNo[getId(x - 1, y)] == NUM_PANEL - 1)
					moveAnime(x, y, -1, 0, DIR_LEFT);
				else if (y < NUM_ROW - 1 && panelNo[getId(x, y + 1)] == NUM_PANEL - 1)
					moveAnime(x, y, 0, 1, DIR_DOWN);
				else if (y > 0 && panelNo[getId(x, y - 1)] == NUM_PANEL - 1)
					moveAnime(x, y, 0, -1, DIR_UP);
				else
					isChanged = false;
			}
		}
		return isChanged;
	}

	// 回転処理: 選択／スワップ
	private boolean playRotate(MotionEvent event) {
		boolean isChanged;
		isChanged = false;
		int x, y;
		float mx, my, tsc;
		// A drag must exceed 0.4 cell along its main axis to count; with bx = 270 that is more
		// than 108 px.
		tsc = 0.4f;
		x = getIX(touchX);
		y = getIY(touchY);
		if (x >= 0 && y >= 0) {
			// Uses the raw release point instead of clickX, which is -1 when released off the
			// board.
			mx = event.getX() - touchX;	// 盤外で離しても向きを保つ
			my = event.getY() - touchY;
			// The larger of the two drag components picks a column shift (vertical) or a row shift
			// (horizontal).
			if (Math.abs(my) > Math.abs(mx)) {
				if (x >= 0) {
					isChanged = true;
					if (my > by * tsc)
						rotateAnime(x, y, DIR_DOWN);
					else if (my < -tsc * by)
						rotateAnime(x, y, DIR_UP);
					else
						isChanged = false;
				}
			} else {
				if (y >= 0) {
					isChanged = true;
					if (mx > bx * tsc)
						rotateAnime(x, y, DIR_RIGHT);
					else if (mx < -tsc * bx)
						rotateAnime(x, y, DIR_LEFT);
					else
						isChanged = false;
				}
			}
		}
		return isChanged;
	}

	// 取替え処理: 選択／スワップ
	private boolean playExchange(MotionEvent event) {
		boolean isChanged;
		isChanged = false;
		int id1, id2;
		id1 = getPanel(touchX, touchY); // id1: 起動パネル番号
		id2 = getPanel(clickX, clickY); // id2: 選択パネル番号

		// A tap means pressing and releasing on the same cell. The first tap only selects; a tap
		// on another cell swaps it with the selected one and moves the selection there; tapping
		// the selected cell again changes nothing.
		if (id1 == id2 && id2 >= 0) {
			if (id2 != selectNo)
				isChanged = true;
			if (selectNo >= 0 && isChanged)
				exchangeAnime(selectNo, id2);
			selectNo = id2; // 選択位置変更
		}
		return isChanged;
	}

	// ------------------------------------------------------
	// 完成判定・初期化・リスタート
	// ------------------------------------------------------
	// 完成判定
	public boolean isAllRight() {
		boolean ans;
		ans = true;
		for (int i = 0; i < NUM_PANEL; i++) {
			if (panelNo[i] != i) {
				ans = false;
				break;
			}
		}
		return ans;
	}

	// タイル初期化
	public void initGame() {
		int i;
		// Starts from the solved layout and shuffles only by applying game moves, so each mode's
		// result comes from legal moves.
		for (i = 0; i < NUM_PANEL; i++) {
			panelNo[i] = i;
		}
		switch (mainAct.gameType) {
		case MainActivity.GAME_SLIDER: {
			int x, y;
			x = NUM_COLUMN - 1;
			y = NUM_ROW - 1;
			for (i = 0; i < SWAP_NUM; i++) {
				// Here the direction code just picks one of four neighbours for the blank, which
				// starts at the bottom-right cell (3, 3); the post-increment passes the old
				// position to movePanel before (x, y) follows the blank.
				int dir = (int) (Math.random() * 4); 	// 移動方向
				if (dir == DIR_DOWN && x < NUM_COLUMN - 1)
					movePanel(x++, y, 1, 0);
				if (dir == DIR_UP && x > 0)
					movePanel(x--, y, -1, 0);
				if (dir == DIR_RIGHT && y < NUM_ROW - 1)
					movePanel(x, y++, 0, 1);
				if (dir == DIR_LEFT && y > 0)
					movePanel(x, y--, 0, -1);
			}
			break;
		}
		case MainActivity.GAME_ROTATE: {
			for (i = 0; i < SWAP_NUM; i++) {
				int x, y, dir;
				x = (int) (Math.random() * NUM_COLUMN);
				y = (int) (Math.random() * NUM_ROW);
				dir = (int) (Math.random() * 4);
				rotatePanel(x, y, dir);
			}
			break;
		}
		default: {
			int id1, id2;
			// Chained swaps: each swap's first cell is the previous swap's second cell, and a swap
			// of a cell with itself changes nothing.
			id2 = (int) (Math.random() * NUM_PANEL);
			for (i = 0; i < SWAP_NUM; i++) {
				id1 = id2;
				id2 = (int) (Math.random() * NUM_PANEL);
				exchangePanel(id1, id2);
			}
			break;
		}
		}
		// Snapshot of the starting layout that resumeGame copies back.
		for (i = 0; i < NUM_PANEL; i++) {
			savedNo[i] = panelNo[i];
		}
		selectNo = -1;
		isComplete = false;
		invalidate();
	}

	// 直前のゲームを復活
	public void resumeGame() {
		for (int i = 0; i < NUM_PANEL; i++) {
			panelNo[i] = savedNo[i];
		}
		selectNo = -1;
		isComplete = false;
		invalidate();
	}

	// ------------------------------------------------------
	// 位置交換
	// ------------------------------------------------------

	// ID番号でパネル交換
	private void exchangePanel(int id1, int id2) {
		// Swaps the tile values held by two cells; both ids must be in range, as -1 would throw.
		int tmp = panelNo[id1];
		panelNo[id1] = panelNo[id2];
		panelNo[id2] = tmp;
	}

	// 場所交換(ix1, iy1)と(ix2, iy2)
	private void swapPanel(int ix1, int iy1, int ix2, int iy2) {
		int id1, id2;
		id1 = getId(ix1, iy1);
		id2 = getId(ix2, iy2);
		exchangePanel(id1, id2);
	}

	// 移動のシミレーション
	private void movePanel(int ix, int iy, int dx, int dy) {
		// Swaps cell (ix, iy) with its neighbour at offset (dx, dy).
		swapPanel(ix, iy, ix + dx, iy + dy);
	}

	// 回転のシミレーション
	private void rotatePanel(int ix, int iy, int dir) {
		int i;
		switch (dir % 4) {
		case DIR_DOWN:
			// Walking up from the last row moves the bottom panel to the top and shifts the rest
			// down by one, matching the DIR_DOWN animation. The other cases do the same for up,
			// right and left. Down and up use only ix, right and left only iy.
			for (i = NUM_ROW - 1; i > 0; i--) {
				swapPanel(ix, i, ix, i - 1);
			}
			break;
		case DIR_UP:
			for (i = 0; i < NUM_ROW - 1; i++) {
				swapPanel(ix, i, ix, i + 1);
			}
			break;
		// Example: a row holding tiles [a, b, c, d] goes through swaps at columns (3,2), (2,1),
		// (1,0) and becomes [d, a, b, c].
		case DIR_RIGHT:
			for (i = NUM_COLUMN - 1; i > 0; i--) {
				swapPanel(i, iy, i - 1, iy);
			}
			break;
		case DIR_LEFT:
			for (i = 0; i < NUM_COLUMN - 1; i++) {
				swapPanel(i, iy, i + 1, iy);
			}
			break;
		}
	}

	// ------------------------------------------------------
	// アニメーション関係
	// ------------------------------------------------------
	private void exchangeAnime(int id1, int id2) {

		// Records both cells and sets the bounds of their two drawables, since onAnimeExchange
		// draws them without setting bounds; onDraw skips these cells during the animation and so
		// leaves these bounds alone.
		curNo = id1;
		curX = getIdtoX(curNo);
		curY = getIdtoY(curNo);
		targNo = id2;
		targX = getIdtoX(targNo);
		targY = getIdtoY(targNo);

		rectCur.set(curX * bx + ox, curY * by + oy, (curX + 1) * bx + ox,
				(curY + 1) * by + oy);
		bkPanels[panelNo[curNo]].setBounds(rectCur);

		rectTarg.set(targX * bx + ox, targY * by + oy, (targX + 1) * bx + ox,
				(targY + 1) * by + oy);
		bkPanels[panelNo[targNo]].setBounds(rectTarg);

		// First half turns both tiles from 0 to 90 degrees about the Y axis, leaving them edge-on.
		ValueAnimator anim1 = ValueAnimator.ofFloat(0.0f, 1.0f);
		anim1.setInterpolator(interpolator);
		anim1.setDuration(DURATION / 2);
		anim1.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animeTime = (Float) animation.getAnimatedValue();
				rot = animeTime * 90.0f;
				invalidate();
			}
		});

		final ValueAnimator anim2 = ValueAnimator.ofFloat(0.0f, 1.0f);
		anim2.setInterpolator(interpolator);
		anim2.setDuration(DURATION / 2);
		anim2.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animeTime = (Float) animation.getAnimatedValue();
				// Second half turns from -90 back to 0, so the swapped tiles appear to finish the
				// flip from the far side.
				rot = -90.0f * (1.0f - animeTime); // -90 〜 0
				invalidate();
			}
		});

		anim1.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// The tiles are swapped while edge-on and their drawables take the new cells'
				// bounds, so the second half shows each tile in its new place.
				exchangePanel(curNo, targNo);
				bkPanels[panelNo[curNo]].setBounds(rectCur);
				bkPanels[panelNo[targNo]].setBounds(rectTarg);
				anim2.start();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		anim2.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				isAnimating = false;
				invalidate();
				// Completion is checked only after the whole flip, once panelNo holds the final
				// layout.
				isComplete = isAllRight();
				if (isComplete) {
					selectNo = -1;
					mainAct.complete();
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		// Set before start so the first redraw already hides the two cells and touches are
		// ignored.
		isAnimating = true;
		anim1.start();
	}

	// 移動アニメーション
	private void moveAnime(int x, int y, int dx, int dy, int dir) {
		moveDir = dir;
		curX = x;
		curY = y;
		curNo = getId(curX, curY);
		targX = x + dx;
		targY = y + dy;
		targNo = getId(targX, targY);

		// rectCur is the upper or left of the two cells: the moving tile's own cell for right and
		// down, the target cell for left and up; onAnimeSlide offsets the tile from it by 0 to one
		// cell.
		if (dx > 0 || dy > 0) {
			rectCur.set(curX * bx + ox, curY * by + oy, (curX + 1) * bx + ox,
					(curY + 1) * by + oy);
		} else {
			rectCur.set(targX * bx + ox, targY * by + oy, (targX + 1) * bx + ox,
					(targY + 1) * by + oy);
		}

		ValueAnimator anim1 = ValueAnimator.ofFloat(0.0f, 1.0f);
		anim1.setInterpolator(interpolator);
		anim1.setDuration(DURATION / 2);
		anim1.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animeTime = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});

		anim1.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				isAnimating = false;
				// panelNo changes only here, so during the slide panelNo[curNo] is still the
				// moving tile.
				movePanel(curX, curY, targX - curX, targY - curY);
				invalidate();
				isComplete = isAllRight();
				if (isComplete) {
					selectNo = -1;
					mainAct.complete();
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		isAnimating = true;
		anim1.start();
	}

	// 回転アニメーション
	private void rotateAnime(int x, int y, int dir) {
		moveDir = dir;
		curX = x;
		curY = y;
		// rectCur is the first cell of the row or column; rectTarg is one cell outside the board
		// where the wrapping tile enters: left of column 0 for a right shift (last column's tile),
		// just past the right edge for a left shift (column 0's tile).
		if (dir == DIR_RIGHT || dir == DIR_LEFT) {
			rectCur.set(ox, curY * by + oy, bx + ox, (curY + 1) * by + oy);
			curNo = getId(0, curY);
			targNo = getId(NUM_COLUMN - 1, curY);
			targY = curY;
			rectTarg.set(rectCur);
			if (dir == DIR_RIGHT) {
				targX = NUM_COLUMN - 1;
				rectTarg.offset(-bx, 0);
			} else {
				targX = 0;
				rectTarg.offset(bx * NUM_COLUMN, 0);
			}
		} else {
			rectCur.set(curX * bx + ox, oy, (curX + 1) * bx + ox, by + oy);
			curNo = getId(curX, 0);
			targNo = getId(curX, NUM_ROW - 1);
			targX = curX;
			rectTarg.set(rectCur);
			if (dir == DIR_DOWN) {
				targY = NUM_ROW - 1;
				rectTarg.offset(0, -by);
			} else {
				targY = 0;
				rectTarg.offset(0, by * NUM_ROW);
			}
		}

		ValueAnimator anim1 = ValueAnimator.ofFloat(0.0f, 1.0f);
		anim1.setInterpolator(interpolator);
		anim1.setDuration(DURATION / 2);
		anim1.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animeTime = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});

		anim1.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				isAnimating = false;
				// Applies the same shift to panelNo that the animation showed.
				rotatePanel(curX, curY, moveDir);
				invalidate();
				isComplete = isAllRight();
				if (isComplete) {
					selectNo = -1;
					mainAct.complete();
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		isAnimating = true;
		anim1.start();
	}

	// スライドアニメーションの描画
	private void onAnimeSlide(Canvas canvas) {
		int dlt;
		int n;
		if (moveDir == DIR_RIGHT || moveDir == DIR_LEFT) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.GRAY);
			// Gray covers both cells of the move, hiding the blank and the cell the tile leaves.
			rectTarg.set(rectCur);
			rectTarg.right += bx;
			canvas.drawRect(rectTarg, paint);

			dlt = (int) (animeTime * bx);
			if (moveDir == DIR_LEFT) {
				// For a left move rectCur is the target cell, so the offset runs from bx down to 0
				// and the tile travels from its own cell into the target.
				dlt = bx - dlt;
			}
			rectTarg.set(rectCur);
			rectTarg.offset(dlt, 0);
			n = panelNo[curNo];
			bkPanels[n].setBounds(rectTarg);
			bkPanels[n].draw(canvas);
		} else {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.GRAY);
			rectTarg.set(rectCur);
			rectTarg.bottom += by;
			canvas.drawRect(rectTarg, paint);

			dlt = (int) (animeTime * by);
			if (moveDir == DIR_UP) {
				dlt = by - dlt;
			}
			rectTarg.set(rectCur);
			rectTarg.offset(0, dlt);
			n = panelNo[curNo];
			bkPanels[n].setBounds(rectTarg);
			bkPanels[n].draw(canvas);
		}
	}

	// 回転アニメーションの描画
	private void onAnimeRot(Canvas canvas) {
		int i;
		int dlt, n;
		// クリップ：最外枠用の切り抜き処理(1ドット内側に入れる)
		canvas.clipRect(ox + 1, oy + 1, bx * NUM_COLUMN + ox - 1, by * NUM_ROW
				+ oy - 1);
		if (moveDir == DIR_RIGHT || moveDir == DIR_LEFT) {
			dlt = (int) (animeTime * bx);
			if (moveDir == DIR_LEFT)
				dlt = -dlt;
			rectTemp.set(rectTarg);
			rectTemp.offset(dlt, 0);
			// Draws the wrapping tile, then the whole line, all moved by the same offset of up to
			// one cell.
			n = panelNo[getId(targX, targY)];
			bkPanels[n].setBounds(rectTemp);
			bkPanels[n].draw(canvas);

			rectTemp.set(rectCur);
			rectTemp.offset(dlt, 0);
			for (i = 0; i < NUM_COLUMN; i++) {
				n = panelNo[getId(i, curY)];
				bkPanels[n].setBounds(rectTemp);
				bkPanels[n].draw(canvas);
				rectTemp.offset(bx, 0);
			}
		} else {
			dlt = (int) (animeTime * by);
			if (moveDir == DIR_UP)
				dlt = -dlt;
			rectTemp.set(rectTarg);
			rectTemp.offset(0, dlt);
			n = panelNo[getId(targX, targY)];
			bkPanels[n].setBounds(rectTemp);
			bkPanels[n].draw(canvas);

			rectTemp.set(rectCur);
			rectTemp.offset(0, dlt);
			for (i = 0; i < NUM_ROW; i++) {
				n = panelNo[getId(curX, i)];
				bkPanels[n].setBounds(rectTemp);
				bkPanels[n].draw(canvas);
				rectTemp.offset(0, by);
			}
		}
	}

	// 位置取替え: Y軸回転していれかえる
	private void onAnimeExchange(Canvas canvas) {
		int n;
		camera.save();
		// １つ目
		camera.rotateY(rot); // rot: 0..90..-90..0 回転軸変更に注意
		canvas.save();
		camera.getMatrix(matrix);
		matrix.preTranslate(-rectCur.centerX(), -rectCur.centerY());
		matrix.postTranslate(rectCur.centerX(), rectCur.centerY());
		canvas.concat(matrix);
		n = panelNo[curNo];
		bkPanels[n].draw(canvas);
		canvas.restore();
		// ２つ目
		canvas.save();
		camera.getMatrix(matrix);
		matrix.preTranslate(-rectTarg.centerX(), -rectTarg.centerY());
		matrix.postTranslate(rectTarg.centerX(), rectTarg.centerY());
		canvas.concat(matrix);
		n = panelNo[targNo];
		bkPanels[n].draw(canvas);
		canvas.restore();
		camera.restore();
	}

	// ======================================================
	// セーブ＆リストア
	// ======================================================
	// 必要な情報だけを保存する
	public void saveInstanceState(Bundle outState) {
		// Animation state is not stored, so a save during a move keeps the layout from before that
		// move.
		outState.putBoolean("isComplete", isComplete);
		outState.putIntArray("panelNo", panelNo);
		outState.putIntArray("savedNo", savedNo);
		outState.putInt("selectNo", selectNo);
	}

	// 値だけの設定は容易
	public void restoreInstanceState(Bundle savedInstanceState) {
		// Expects the keys written by saveInstanceState; the arrays from the Bundle replace the
		// current ones.
		isComplete = savedInstanceState.getBoolean("isComplete");
		panelNo = savedInstanceState.getIntArray("panelNo");
		savedNo = savedInstanceState.getIntArray("savedNo");
		selectNo = savedInstanceState.getInt("selectNo");
	}

}
