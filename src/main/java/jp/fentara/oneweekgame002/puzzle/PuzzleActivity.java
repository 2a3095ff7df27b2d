/*
 * Base activity shared by the puzzle screens. onCreate marks setup as pending, and the first focus
 * gain computes displayScale, wires the clear, reset and candy controls, then calls prepareStage,
 * the subclass hook setupBoard and, if a name is given, the mini-map overlay. Hints pass through
 * requestHint: a hint already used opens at once, otherwise the player confirms spending a candy
 * or is offered a purchase through a BillingManager kept in GameManager.pendingScene, whose
 * lifecycle this activity forwards. startPolling locks boardView and polls it on a background
 * thread until it can no longer scroll, then unlocks it and calls onBoardReady.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.puzzle.PuzzleView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.fentara.oneweekgame002.BillingManager;
import jp.fentara.oneweekgame002.CandyView;
import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.HintActivity;
import jp.fentara.oneweekgame002.QuizClearActivity;
import jp.fentara.oneweekgame002.R;

/**
 * 仕掛け謎のベースクラス
 */
public class PuzzleActivity extends Activity implements View.OnTouchListener, BillingManager.PurchaseCallback {
	/**
	 * Subclasses assign this in onCreate. The board, overlay and mini-map views are all added to
	 * it.
	 */
	public RelativeLayout contentLayout;

	/**
	 * Display width divided by 768. It is recomputed on every focus change, and board pictures are
	 * scaled by it.
	 */
	public float displayScale;
	/**
	 * Set in onCreate and cleared on the first focus gain, so the setup runs once per activity
	 * instance.
	 */
	public boolean needsSetup;
	/**
	 * Only read during the first focus gain. If it is not true by then, the reset button is hidden
	 * and never wired.
	 */
	public boolean resetEnabled = false;

	/**
	 * 背景画像
	 */
	protected Bitmap boardBitmap = null;
	public ImageView boardImageView = null;
	/**
	 * onDestroy detaches this view, and the polling task reads it from its own thread.
	 */
	public PuzzleView boardView = null;

	private Button clearButton = null;
	private Button resetButton = null;

	/**
	 * ミニ地図背景
	 */
	private Bitmap miniBoardBitmap = null;
	public ImageView miniBoardView = null;

	/**
	 * ミニ地図の上に重ねる画像
	 */
	private Bitmap overlayBitmap = null;
	public ImageView overlayView = null;
	boolean overlayShown = false;

	CandyView candyView = null;


	/**
	 * Top-left margin of the board picture inside contentLayout, in pixels.
	 */
	public Point imageOrigin;
	public Point imageSize;

	/**
	 * Bitmapデコードオプション
	 */
	public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	public final int staleId = -2;
	public final int noId = -1;


	/**
	 * The hint last passed to requestHint. The candy dialog and openHintActivity read it later, so
	 * requestHint sets it first.
	 */
	int hintId;


	@Override
	public void onPurchaseResult(boolean state) {
		if (state) {
			if (candyView != null) {
				candyView.updateCount();
			}
		}
	}

	@Override
	public void onRestoreResult(boolean state) { }

	void showPurchaseDialog() {
		final AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage("ひらめきキャンディーがありません。\n購入しますか？");
		alertDlg.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				GameManager manager = GameManager.getInstance();
				// The BillingManager is created on first use and kept in GameManager, so the
				// lifecycle hooks below can reach it after this dialog closes.
				if (manager.pendingScene == null) {
					manager.pendingScene = new BillingManager(PuzzleActivity.this);
				}

				BillingManager bm = manager.pendingScene;

				bm.purchaseCandy(PuzzleActivity.this, PuzzleActivity.this);

				dialog.dismiss();
			}
		});
		alertDlg.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDlg.setCancelable(true);
		alertDlg.create().show();
	}

	void showCandyUseDialog() {
		final AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setMessage("ひらめきキャンディーを使いますか？");
		alertDlg.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Spends a candy on hintId, refreshes the count, then opens the hint screen.
				GameManager.getInstance().useHint(hintId);
				if (candyView != null) {
					candyView.updateCount();
				}
				dialog.dismiss();
				openHintActivity();
			}
		});
		alertDlg.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDlg.setCancelable(true);
		alertDlg.create().show();
	}

	public PuzzleActivity() { }

	public Point getImageOrigin() {
		return imageOrigin;
	}

	public Point getImageSize() {
		return imageSize;
	}

	/**
	 * ミニ地図に重ねる画像のファイル名を返す
	 * 無ければnullを返す
	 */
	public String getOverlayName() {
		return null;
	}

	/**
	 * 0 means no clear id. onWindowFocusChanged then hides the clear button.
	 */
	public int getClearId() {
		return 0;
	}

	public boolean isCandyEnabled() {
		return false;
	}

	public void prepareStage() {
		GameManager.getInstance().playBgm(this, 4, false);
	}

	/**
	 * Plays the sound, records the clear, opens the clear screen and finishes. Subclasses save
	 * their day events before calling this.
	 */
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();

		manager.playSe(this, 4);
		manager.addClearPuzzle(getClearId());

		// クリア画面呼び出し
		Intent intent = new Intent(this, QuizClearActivity.class);
		startActivity(intent);

		finish();
	}

	/**
	 * 定期検査が終わったときに呼ばれる
	 */
	public void onBoardReady() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		needsSetup = true;
	}


	@Override
	protected void onDestroy() {
		if (boardImageView != null) {
			contentLayout.removeView(boardImageView);
			boardImageView.setImageDrawable(null);
			boardImageView = null;
			// The bitmap is recycled only after its view has been removed and has let go of it.
			boardBitmap.recycle();
			boardBitmap = null;
		}

		if (boardView != null) {
			contentLayout.removeView(boardView);
			boardView.detach();
			boardView = null;
		}

		GameManager manager = GameManager.getInstance();
		// Forwards the activity lifecycle to the pending BillingManager: start to attach, resume
		// to onPause(this), stop to onDestroy, destroy to onResume.
		if (manager.pendingScene != null) {
			manager.pendingScene.onResume();
		}

		super.onDestroy();
	}

	/**
	 * 一時停止したら定期検査を止める
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (scheduler != null) {
			// Stops further ticks of tickTask. A tick that is already running still finishes.
			scheduler.shutdown();
			scheduler = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		GameManager manager = GameManager.getInstance();
		if (manager.pendingScene != null) {
			manager.pendingScene.onPause(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		GameManager manager = GameManager.getInstance();
		if (manager.pendingScene != null) {
			manager.pendingScene.attach(this, this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		GameManager manager = GameManager.getInstance();
		if (manager.pendingScene != null) {
			manager.pendingScene.onDestroy();
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// マップが表示されていたら、消す
		if (overlayShown) {
			clearOverlays();
		}

		return true;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// disp サイズを求める
		final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();

		// scale
		int displayWidth = display.getWidth();
		// Example: a 1080-pixel-wide display gives a scale of 1.40625.
		displayScale = displayWidth / 768.0f;


		// By the first focus gain the layout has been measured, so setupBoard can rely on
		// contentLayout's width and height.
		if (hasFocus && needsSetup) {
			needsSetup = false;

			clearButton = (Button) findViewById(R.id.clear_btn);
			resetButton = (Button) findViewById(R.id.reset_btn);

			if (candyView == null) {
				candyView = (CandyView) findViewById(R.id.candyview);
				if (isCandyEnabled()) {
					candyView.setVisibility(View.VISIBLE);
					candyView.candyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onCandyClicked();
						}
					});
				} else {
					candyView.setVisibility(View.INVISIBLE);
				}
			}

			if (clearButton != null) {
				GameManager manager = GameManager.getInstance();
				int id = getClearId();

				// The clear button stays and calls onStageClear only when the id is non-zero and
				// GameManager already counts it as cleared. Otherwise it is hidden.
				if (id != 0 && manager.isClearPuzzle(id)) {
					clearButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onStageClear();
						}
					});
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}

			if (resetButton != null) {
				if (!resetEnabled) {
					resetButton.setVisibility(View.INVISIBLE);
				} else {
					resetButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onResetClicked();
						}
					});
				}
			}

			// BGM first, then the board, then the overlay. The overlay views are added last, so
			// they are drawn above the board.
			prepareStage();

			setupBoard();


			// 地図処理
			if (!overlayShown) {
				String fileName = getOverlayName();

				// A null or empty name means no mini-map is shown.
				if (fileName != null && fileName.length() != 0) {
					loadOverlay(fileName);
					overlayShown = true;
				}
			}
		}
	}

	public void onCandyClicked() { }

	public void showErrorToast() {
		Toast.makeText(this, "何かが違うようだ", Toast.LENGTH_LONG).show();
	}

	public void onResetClicked() { }

	public void setupBoard() { }

	/**
	 * Each block checks for null, so calling this again with nothing shown only resets the flag.
	 */
	public void clearOverlays() {
		if (overlayView != null) {
			contentLayout.removeView(overlayView);
			overlayView.setImageDrawable(null);
			overlayView = null;
			overlayBitmap.recycle();
			overlayBitmap = null;
		}

		if (miniBoardView != null) {
			contentLayout.removeView(miniBoardView);
			miniBoardView.setImageDrawable(null);
			miniBoardView = null;
			miniBoardBitmap.recycle();
			miniBoardBitmap = null;
		}

		overlayShown = false;
	}

	/**
	 * A left or top of -1 centres the scaled picture on that axis. Example: a 600-wide bitmap at
	 * scale 1.40625 is 843.75 wide, and (int)(1080 - 843.75) / 2 gives a left of 118.
	 */
	public void loadBoardImage(String name, int left, int top) {
		try {
			AssetManager manager = getAssets();
			InputStream stream = manager.open("gamedata/image/puzzle/" + name);
			boardBitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
		} catch (OutOfMemoryError oom) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		int width = boardBitmap.getWidth();
		int height = boardBitmap.getHeight();

		boardImageView = new ImageView(this);
		boardImageView.setImageBitmap(boardBitmap);
		boardImageView.setScaleType(ImageView.ScaleType.FIT_START);

		if (left == -1) {
			// center
			left = (int) (contentLayout.getWidth() - width * displayScale) / 2;
		}

		if (top == -1) {
			// center
			top = (int) (contentLayout.getHeight() - height * displayScale) / 2;
		}

		// The view is sized to the bitmap scaled by displayScale.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(width * displayScale), (int)(height * displayScale));
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		layoutParams.setMargins(left, top, 0, 0);
		boardImageView.setLayoutParams(layoutParams);

		contentLayout.addView(boardImageView);

		imageOrigin = new Point(left, top);
		// Unlike the view size, imageSize stores the unscaled bitmap dimensions.
		imageSize = new Point(width, height);
	}

	/**
	 * Adds the mini-map background, then the named overlay above it. Both views use onTouch, so a
	 * tap dismisses them. If an overlay is already present, nothing happens.
	 */
	public void loadOverlay(String name) {
		if (overlayView != null) {
			// すでにあるなら処理しない
			return;
		}

		// 背景
		try {
			AssetManager manager = getAssets();
			InputStream stream = manager.open("gamedata/image/miniboard.png");
			miniBoardBitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
		} catch (OutOfMemoryError oom) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (miniBoardView == null) {
			miniBoardView = new ImageView(this);
			miniBoardView.setImageBitmap(miniBoardBitmap);
			miniBoardView.setOnTouchListener(this);
		}
		contentLayout.addView(miniBoardView);

		// 重ねる画像
		try {
			AssetManager manager = getAssets();
			InputStream stream = manager.open("gamedata/image/puzzle/" + name + ".png");
			overlayBitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
		} catch (OutOfMemoryError oom) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (overlayView == null) {
			overlayView = new ImageView(this);
			overlayView.setImageBitmap(overlayBitmap);
			overlayView.setOnTouchListener(this);
		}

		contentLayout.addView(overlayView);
	}


	/**
	 * Three outcomes: a hint already used opens directly, a remaining candy leads to the
	 * confirmation dialog, and no candy leads to the purchase offer.
	 */
	public void requestHint(int id) {
		hintId = id;

		GameManager manager = GameManager.getInstance();
		if (manager.hasUsedHint(id)) {
			openHintActivity();
		} else if (manager.hintRest > 0) {
			showCandyUseDialog();
		} else {
			showPurchaseDialog();
		}
	}

	void openHintActivity() {
		Intent intent = new Intent(this, HintActivity.class);
		intent.putExtra("id", hintId);
		startActivity(intent);
	}

	/**
	 * 定期検査
	 */
	private ScheduledExecutorService scheduler = null;
	/**
	 * Runs on the scheduler's thread, not the UI thread.
	 */
	private final Runnable tickTask = new Runnable() {
		public void run() {
			// Read once: onPause and onDestroy null these on the UI thread while a tick runs.
			PuzzleView board = boardView;
			if (board == null) {
				return;
			}

			// スクロールできなくなったら検査を止める
			if (!isBoardMoving()) {
				// Read once into a local because onPause can set scheduler to null on the UI
				// thread meanwhile.
				ScheduledExecutorService running = scheduler;
				if (running != null) {
					running.shutdown();
					scheduler = null;
				}

				// The unlock and onBoardReady both run on the scheduler thread, so overrides that
				// touch views need to hand that work to the UI thread.
				board.locked = false;

				onBoardReady();
			}
		}
	};

	/**
	 * True while the board can still scroll. With no board it is false, which ends polling.
	 */
	private boolean isBoardMoving() {
		PuzzleView board = boardView;
		if (board != null) {
			return board.canScroll();
		}

		return false;
	}

	/**
	 * boardView must already be set. The first tick runs at once, then one runs every polltime
	 * milliseconds until the board stops moving or the activity pauses.
	 */
	public void startPolling(long polltime) {
		try {
			boardView.locked = true;

			// 定期実行
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.scheduleAtFixedRate(tickTask, 0, polltime, TimeUnit.MILLISECONDS);
		} catch(RejectedExecutionException e) { }
	}
}
