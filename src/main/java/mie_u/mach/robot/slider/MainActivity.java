/*
 * Runs a puzzle game with three game types, whose board lives in SimpleView, and keeps the window
 * title, the elapsed-time label and the completion banner in step with that board. onCreate and
 * onResume build the sound pool and start a java.util.Timer. onPause saves gameType and timeCount
 * to activity preferences, then releases the sound and the timer. onResume reads those values back
 * and resets the board when the stored game type differs from the current one. Each timer tick
 * runs on the timer thread and is posted through the Handler to the UI thread, where it increments
 * timeCount and redraws the time.
 */
package mie_u.mach.robot.slider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity {
	private static final String TAG = "Slider";		// ログファイル用タグ名
	
	public static final int GAME_SLIDER = 0;	// ゲーム種別=スライドパズル
	public static final int GAME_ROTATE = 1;	// ゲーム種別=回転(鏡)パズル
	public static final int GAME_EXCHANGE = 2;	// ゲーム種別=入替パズル

	public static final int TIMER_PERIOD = 200;	// タイマ割り込み間隔(ミリ秒)
	
	/**
	 * Indexes gameName and the three-entry hint array in onHint, so it must stay within 0 to 2,
	 * matching the GAME_ constants.
	 */
	public int gameType = GAME_SLIDER;	// ゲーム種別
	public String gameName[];			// ゲーム名称

	private TextView textTime;			// 時刻表示用テキスト
	private TextView textComplete;		// 完成表示用テキスト

	private SimpleView simpleView;	// ゲーム処理ビュー
	
	private Timer timer = null;			// タイマ割り込み用オブジェクト
	private Handler handler = new Handler();	// 複数スレッド動作用オブジェクト
	/**
	 * Counts timer ticks rather than seconds; at 200 ms per tick, 5 ticks make one second.
	 */
	public int timeCount;				// ゲーム時間カウンタ
	public int viewWidth = 0;			// view幅(ピクセル)
	public int viewHeight = 0;			// view高さ(ピクセル)

	// サウンド操作用定数
	private static final int SOUND_ERROR = 0;	// エラー音
	private static final int SOUND_COMPLETE = 1; // 終了音

	/**
	 * Static, so it is shared by every instance of this activity; it is null between onPause and
	 * the next initSound, which is why showMessage checks it.
	 */
	private static SoundPool soundPool = null; // サウンドプール
	private static int soundBuzzer;		// エラー用バッファID
	private static int soundPinpon;		// 終了用バッファID
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		
		// 定数類の取得
		gameName = getResources().getStringArray(R.array.gameName);
		
		// ゲーム初期化
		simpleView = (SimpleView)findViewById(R.id.simpleView);
		simpleView.initGame();
		
		if (savedInstanceState != null) {	// インスタンス情報があれば

			// ゲームの復元
			simpleView.restoreInstanceState(savedInstanceState);
		} else {	// 新規起動なら前回の時間を捨てる
			// With the key removed, onResume's getInt falls back to 0, so a fresh launch starts
			// the clock from zero.
			getPreferences(MODE_PRIVATE).edit().remove("timeCount").commit();
		}
		
		showTitle();	// タイトル表示

		/* 完成表示の初期化 */
		textComplete = (TextView)findViewById(R.id.textComplete);
		
		/* 時刻表示の初期化 */
		textTime = (TextView)findViewById(R.id.textTime);
		
		// Must come after textComplete is looked up, since setCompleteState changes its
		// visibility.
		setCompleteState(simpleView.isComplete);	// 完成表示
		
		initSound(getApplicationContext()); // サウンド初期化

		showTime();	// 時刻表示
		// onResume runs right after onCreate and restarts the timer from the saved count, which a
		// fresh start has cleared above.
		startTimer(0);	// タイマ始動
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
			case R.id.action_new:	// 新ゲーム
				simpleView.initGame();	// ゲーム初期化
				setCompleteState(simpleView.isComplete);
				startTimer(0);	// タイマ始動
				break;
			case R.id.action_resume:	// 途中開始
				simpleView.resumeGame();	// ゲーム再開
				setCompleteState(simpleView.isComplete);
				startTimer(0);	// タイマ始動
				break;
			case R.id.action_hint:	// ヒント
				onHint();
				break;
			case R.id.action_settings:	// ゲーム選択
				onGameSetting();
				break;
			case R.id.action_about:		// アプリ情報
				onAbout();
				break;
			default: break;
		} // switch
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The layout only has a size once it has been laid out, so the width and height are read
		// here and stored in public fields before recalcLayout is called.
		View viewMain = findViewById(R.id.mainLayout);	// メインLayout取得
		if (viewMain != null) {	// if 取得成功
			viewWidth = viewMain.getWidth();
			viewHeight = viewMain.getHeight();
			simpleView.recalcLayout();
		} // if 取得成功
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 状態の保存
		getPreferences(MODE_PRIVATE).edit()
		.putInt("gameType", gameType)
		.putInt("timeCount", timeCount)
		.commit();
		
		// Released on every pause and rebuilt by initSound in onResume.
		soundPool.release(); // サウンド解放
		soundPool = null;
		stopTimer();	// タイマ停止
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		initSound(getApplicationContext()); // サウンド構築
		
		// Defaults to the current gameType, so when nothing is stored the board is not
		// reinitialised.
		int pre_gameType = getPreferences(MODE_PRIVATE).getInt("gameType", gameType);
		timeCount = getPreferences(MODE_PRIVATE).getInt("timeCount", 0);
		// Example: the stored count is 50 but the type differs; startTimer(0) sets timeCount to 0,
		// so the later startTimer(timeCount) also passes 0 and the new game starts from zero.
		if (gameType != pre_gameType) {	// ゲームの種別が異なる場合
			gameType = pre_gameType;
			simpleView.initGame();	// ゲーム初期化
			startTimer(0);	// タイマ始動
		} // if ゲームの種別が異なる場合

		showTitle();	// タイトル表示
		showTime();	// 時刻表示
		// The timer was cancelled in onPause, so timer is null and a new one starts counting from
		// the restored value.
		startTimer(timeCount);	// タイマ始動
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// 状態の保存
		outState.putInt("gameType", gameType);

		simpleView.saveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// 状態の復元
		gameType = savedInstanceState.getInt("gameType");

		simpleView.restoreInstanceState(savedInstanceState);

		setCompleteState(simpleView.isComplete);
	}
	
	
	private void setCompleteState(boolean isComplete) {	// ゲーム完成状態表示
		// Maps false to index 0 (INVISIBLE) and true to index 1 (VISIBLE).
		final int[] flag = {
				View.INVISIBLE,
				View.VISIBLE
		};
		textComplete.setVisibility(flag[isComplete?1:0]);
	}

	/**
	 * Plays the finish sound, shows the congratulation dialog and freezes the clock at its current
	 * count.
	 */
	public void complete() { // ゲーム完成時処理
		showMessage(R.string.congrat, SOUND_COMPLETE);
		setCompleteState(simpleView.isComplete);

		stopTimer();	// タイマ停止
	}
	
	/**
	 * The sound plays only while the pool exists; the dialog is shown either way.
	 */
	private void showMessage(int resID, int soundNo) { // メッセージ表示
		if (soundPool != null) {
			switch (soundNo) {
			case SOUND_ERROR:
				soundPool.play(soundBuzzer, 1.0f, 1.0f, 0, 0, 1.0f);
				break;
			case SOUND_COMPLETE:
				soundPool.play(soundPinpon, 1.0f, 1.0f, 0, 0, 1.0f);
				break;
			}
		
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getTitle())
		.setMessage(resID)
		.show();
	}
	
	private void showTitle() { // タイトル設定
		String title = getResources().getString(R.string.app_name)
				+" - "+gameName[gameType];
		setTitle(title);
	}
	
	private void showTime() { // ゲーム時間の表示
		// Example: 4000 ticks × 200 / 1000 = 800 s, and 800 % 3600 = 800, shown as "13:20"; the
		// modulo wraps the display after an hour, so 3700 s shows as " 1:40".
		int timeSec = (timeCount*TIMER_PERIOD/1000)%3600;
		textTime.setText(String.format("%2d:%02d", timeSec/60, timeSec%60));
	}

	private void onGameSetting() {	// ゲーム設定時
		// A one-element array lets the anonymous listeners update the pending choice, which only
		// becomes gameType when OK is pressed; Cancel leaves the game untouched.
		final int[] selected = {gameType};
		new AlertDialog.Builder(this)
		.setTitle(R.string.select_game)
		.setSingleChoiceItems(gameName, selected[0], new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selected[0] = which;
				
			}
		})
		.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gameType = selected[0];
				simpleView.initGame();	// ゲーム初期化
				setCompleteState(simpleView.isComplete);
				showTitle();			// タイトル表示
				startTimer(0);	// タイマ始動
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
		
	}
	
	private void startTimer(int value) {	// タイマ始動
		// Once the board is complete, nothing starts and timeCount keeps its final value.
		if(!simpleView.isComplete) {	// if ゲーム未完成
			// A zero value cancels any running timer so that counting restarts; a nonzero value
			// keeps a timer that is already running.
			if (value == 0) {	// if 新ゲーム開始
				stopTimer();	// タイマ停止
			} // if 新ゲーム開始

			timeCount = value;	// 時刻クリア

			if (timer == null) {	// ゲーム時間計測スレッド始動
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The TimerTask runs off the UI thread, so the counter update and the
						// TextView change are posted to the Handler created on the UI thread;
						// timeCount is therefore only changed there.
						handler.post(new Runnable() {
							@Override
							public void run() {
								timeCount++;	// ゲーム時間更新
								showTime();		// ゲーム時間表示
							}
						});
					}
				} , 0, TIMER_PERIOD);
			} // ゲーム時間計測スレッド始動
		} // if ゲーム未完成
	}

	private void stopTimer() {	// タイマ停止
		if (timer != null) {	// if タイマ実行中
			// タイマ停止
			timer.cancel();
			// A cancelled Timer cannot be scheduled again, so clearing the field lets startTimer
			// create a new one.
			timer = null;
		} // if タイマ実行中
	}
	
	private void onHint() { // ゲームヒント表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.action_hint)
				+" - "+gameName[gameType])
		.setMessage(new int[] {
				R.string.hint_slide,
				R.string.hint_rotate,
				R.string.hint_exchange
		}[gameType])
		.show();
	}

	private void onAbout() { // アプリ情報表示
		new AlertDialog.Builder(this)
		.setTitle(R.string.action_about)
		.setMessage(R.string.about)
		.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	
	private static void initSound(Context context) { // サウンド構築
		if (soundPool == null) { // if サウンド構築前
			// The pool allows one stream at a time, so a new sound may cut off one that is still
			// playing; loading is asynchronous, so a sound played before it has loaded may be
			// silent.
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			soundBuzzer = soundPool.load(context, R.raw.buzzer2, 0);
			soundPinpon = soundPool.load(context, R.raw.pinpon, 0);
		} // if サウンド構築前
	}

}
