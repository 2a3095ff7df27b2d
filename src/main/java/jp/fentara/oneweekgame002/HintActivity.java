/*
 * Shows one hint on a board centred on the screen, with an OK button, a back button, a forward
 * button, the hint text, and a picture when the hint names one. onCreate reads the hint number
 * from the launching intent, along with whether this screen was reached by stepping forward. The
 * views are built only on the first window focus, because centring the board needs rootLayout's
 * measured width and height. setupBoard must run before the other setup methods, since they place
 * their views relative to the origin it records. Moving to a neighbouring hint starts a new
 * HintActivity with hintId plus or minus one and finishes this one. A forward step may first spend
 * a candy, or open a purchase through the BillingManager shared in GameManager.pendingScene.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * ヒントボードを表示するアクティビティ
 * 
 */
public class HintActivity extends Activity implements BillingManager.PurchaseCallback {

	// Data Members
	
	// ルートレイアウト
	public RelativeLayout rootLayout;
	// ヒント番号
	public int hintId;
	// 前のヒントから進んで開かれたか
	public boolean secondVisit;

	// 以降はレイアウト用

	// スケール
	public float scale;
	// ウィンドウが出現したか
	public boolean firstFocus;
	// マップ上のボードのサイズ
	public Point boardSize;
	// マップ上のボードの左上の位置
	public Point origin;

	// 使う画像等
	protected Bitmap boardBitmap = null;
	protected Bitmap extraBitmap = null;	// おそらく使わない
	protected Bitmap hintBitmap = null;
	protected Bitmap okBitmap = null;
	protected Bitmap prevBitmap = null;
	protected Bitmap hintButtonBitmap = null;

	// レイアウトオブジェクト、使わない場合はnull
	public ImageView boardImage = null;
	public ImageView extraImage = null;
	public ImageView hintImage = null;
	public TextView hintText = null;
	
	// ボタン
	private ImageButton prevButton = null;
	private ImageButton hintButton = null;
	private ImageButton okButton = null;

	// 画像データなどでレイアウトを決めている
	double designScale = 100.0 / 240.0;	// レイアウト座標の倍率
	boolean hasHintImage = false;	// 画像を伴うヒントかどうか

	// 画像読み込み用のオプション
	public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	public final int idNone = -2;
	public final int idDefault = -1;
	public GameManager.HintText currentHint;	// 現在表示しているヒント
	public boolean hasNextHint;	// 次のヒントがあるかどうか

	
	/**
	 * ヒントボードを表示する
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reset here so that the first onWindowFocusChanged with focus builds the layout once, and
		// later focus changes leave it alone.
		firstFocus = true;
		setContentView(R.layout.hintview);
		rootLayout = (RelativeLayout) findViewById(R.id.hint_view);
		
		// 描画するヒントのID
		Intent data = this.getIntent();
		// A missing id opens hint 0. A missing second flag means the hint was opened directly
		// rather than by stepping forward from the previous one.
		hintId = data.getIntExtra("id", 0);
		secondVisit = data.getBooleanExtra("second", false);
	}

	/**
	 * 配置したビューを削除する
	 */
	@Override
	protected void onDestroy() {
		// Each view is removed from the layout and its drawable cleared before its bitmap is
		// recycled, so no view is left pointing at a recycled bitmap. Views that were never built
		// are still null and are skipped.
		if (extraImage != null) {
			rootLayout.removeView(extraImage);
			extraImage.setImageDrawable(null);
			extraImage = null;
			// extraImageに設定された画像をクリアする
			extraBitmap.recycle();
			extraBitmap = null;
		}
		if (hintImage != null) {
			rootLayout.removeView(hintImage);
			hintImage.setImageDrawable(null);
			hintImage = null;
			hintBitmap.recycle();
			hintBitmap = null;
		}
		if (boardImage != null) {
			// まずはボードを削除してみる
			rootLayout.removeView(boardImage);
			boardImage.setImageDrawable(null);
			boardImage = null;
			// ボードでたぶん大きなビットマップが破棄される
			boardBitmap.recycle();
			boardBitmap = null;
		}
		if (hintText != null) {
			rootLayout.removeView(hintText);
			hintText = null;
		}
		if (okButton != null) {
			rootLayout.removeView(okButton);
			okButton.setImageDrawable(null);
			okButton = null;
			okBitmap.recycle();
			okBitmap = null;
		}
		if (prevButton != null) {
			rootLayout.removeView(prevButton);
			prevButton.setImageDrawable(null);
			prevButton = null;
			prevBitmap.recycle();
			prevBitmap = null;			
		}
		if (hintButton != null) {
			rootLayout.removeView(hintButton);
			hintButton.setImageDrawable(null);
			hintButton = null;
			hintButtonBitmap.recycle();
			hintButtonBitmap = null;
		}

		// The shared BillingManager, when one exists, gets onResume as this screen closes; onStart
		// had attached it to this activity.
		BillingManager billing = GameManager.getInstance().pendingScene;
		if (billing != null) {
			billing.onResume();
		}
		super.onDestroy();
	}

	/**
	 * Billing Manager を初期化
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Attaching on every start lets a BillingManager made earlier by showPurchaseDialog report
		// to this activity. When none exists yet, nothing is attached until that dialog creates
		// one.
		BillingManager billing = GameManager.getInstance().pendingScene;
		if (billing != null) {
			billing.attach(this, this);
		}
	}

	/**
	 * Billing Manager を解放
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The BillingManager object stays in GameManager.pendingScene after this call, so the next
		// onStart attaches the same instance again.
		BillingManager billing = GameManager.getInstance().pendingScene;
		if (billing != null) {
			billing.onDestroy();
		}
	}

	/**
	 * Purchase and restore results change nothing on this screen; a later press of the hint button
	 * rechecks GameManager.hintRest in onHintClicked.
	 */
	@Override
	public void onPurchaseResult(boolean success) {
	}

	@Override
	public void onRestoreResult(boolean success) {
	}

	/**
	 * ウィンドウが出現したときの処理
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// 画面スケールを計算
		scale = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth() / 768.0F;
		
		// ウィンドウが出現した場合
		if (hasFocus && firstFocus) {
			// 1回目のフォーカスのみレイアウトの構築
			firstFocus = false;

			// A next hint counts only if hintId + 1 exists and has non-empty text. For example, if
			// hint 4 is absent or blank, the forward button on hint 3 stays hidden on a first
			// visit.
			GameManager manager = GameManager.getInstance();
			// データを読み込む
			currentHint = manager.findHint(hintId);
			GameManager.HintText nextHint = manager.findHint(hintId + 1);
			hasNextHint = (nextHint != null &&
				nextHint.value != null &&
				nextHint.value.length() != 0);

			// With no hint for hintId nothing is built. onDestroy then finds every view null and
			// skips it.
			if (currentHint == null)
				// ヒントテキストが無いなら終了する
				finish();
			else {
				// 使用する画像を予め確認する
				if (currentHint.image != null && currentHint.image.length() != 0)
					hasHintImage = true;
				// レイアウトを構築する
				setupBoard();
				// setupBoard, just above, has to run first because the other setup methods read
				// the origin it sets. The call order also sets stacking, since views added later
				// draw on top of earlier ones.
				setupOkButton();
				setupPrevButton();
				setupHintButton();
				setupHintText();
				// 下準備
				if (hasHintImage)
					loadHintImage();
				
				// On a second visit the forward button is disabled, so at most one step forward is
				// possible. On a first visit the back button is disabled instead, and the forward
				// button shows only if hasNextHint. setAlpha(70) is ImageView's 0–255 alpha, about
				// 27% opacity.
				if (secondVisit) {
					// 前のヒントから進んできた場合は、さらに次へは進めない
					hintButton.setAlpha(70);
					hintButton.setEnabled(false);
				}
				else {
					// 前のヒントへは戻れない
					prevButton.setAlpha(70);
					prevButton.setEnabled(false);
					if (hasNextHint)
						hintButton.setVisibility(View.VISIBLE);
					else
						hintButton.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	/**
	 * 現在のヒントの画像を読み込みセットする
	 */
	private void loadHintImage() {
		// The path comes from the hint's image name; an image value of "key" reads
		// gamedata/image/hint/key.png. An OutOfMemoryError while decoding returns before any view
		// is added, so the hint shows only its text.
		try (InputStream in = this.getAssets().open("gamedata/image/hint/" + currentHint.image + ".png")) {
			hintBitmap = BitmapFactory.decodeStream(
					in,
							null, decodeOptions);
		} catch (OutOfMemoryError e) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		hintImage = new ImageView(this);
		hintImage.setBackgroundDrawable(new BitmapDrawable(hintBitmap));
		hintImage.setScaleType(ImageView.ScaleType.FIT_START);
		// At scale 1 the picture is 250 × 2.4 = 600 pixels square. It sits 96 pixels right of the
		// board's left edge and 304.8 pixels below its top, truncated to int after adding the
		// origin.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				// サイズ
				(int) (250/ designScale * scale), (int) (250 / designScale * scale));
		// セットアップ
		params.addRule(RelativeLayout.ALIGN_TOP,
				RelativeLayout.TRUE);
		// 位置調整
		params.setMargins((int) (origin.x + 40 / designScale * scale), (int) (origin.y + 127 / designScale * scale),
				0, 0);
		// プロパティを設定
		hintImage.setLayoutParams(params);
		// 画像をセットアップ
		rootLayout.addView(hintImage);		
	}

	/**
	 * ヒントボタンをセットアップする
	 */
	private void setupHintButton() {
		// The forward button shares candy.png with the back button. It is 55 units square (132
		// pixels at scale 1) and sits 113 units (271.2 pixels) right of and 38 units (91.2 pixels)
		// below the board origin.
		try (InputStream in = this.getAssets().open("gamedata/image/candy.png")) {
			hintButtonBitmap = BitmapFactory.decodeStream(
					in,
							null, decodeOptions);
		} catch (OutOfMemoryError e) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		hintButton = new ImageButton(this);
		hintButton.setImageDrawable(new BitmapDrawable(hintButtonBitmap));
		hintButton.setBackgroundDrawable(null);
		hintButton.setScaleType(ImageView.ScaleType.FIT_START);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				// サイズ
				(int) (55/ designScale * scale), (int) (55 / designScale * scale));
		// セットアップ
		params.addRule(RelativeLayout.ALIGN_TOP,
				RelativeLayout.TRUE);
		// 位置調整
		params.setMargins((int) (origin.x + 113 / designScale * scale), (int) (origin.y + 38 / designScale * scale),
				0, 0);
		// プロパティを設定
		hintButton.setLayoutParams(params);
		// 画像をセットアップ
		rootLayout.addView(hintButton);
		
		// onHintClicked decides whether the press opens the next hint directly, asks to spend a
		// candy, or offers a purchase.
		hintButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ボタンが押されたときの処理
				onHintClicked();
			}
		});
	}

	/**
	 * OKボタンをセットアップする
	 */
	private void setupOkButton() {
		try (InputStream in = this.getAssets().open("gamedata/image/okbutton.png")) {
			okBitmap = BitmapFactory.decodeStream(
					in,
							null, decodeOptions);
		} catch (OutOfMemoryError e) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		okButton = new ImageButton(this);
		okButton.setImageDrawable(new BitmapDrawable(okBitmap));
		okButton.setBackgroundDrawable(null);
		okButton.setScaleType(ImageView.ScaleType.FIT_START);
		// Horizontal centring uses the decoded bitmap's width times scale, not the 116-unit layout
		// width. For example, a 768-wide root, a 200-pixel bitmap and scale 1 give a left margin
		// of (768 − 200) / 2 = 284.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				// サイズ
				(int) (116/ designScale * scale), (int) (54 / designScale * scale));
		// セットアップ
		params.addRule(RelativeLayout.ALIGN_TOP,
				RelativeLayout.TRUE);
		// 位置調整
		params.setMargins((int) (rootLayout.getWidth() - okBitmap.getWidth() * scale) / 2, (int) (origin.y + 385 / designScale * scale),
				0, 0);
		// プロパティを設定
		okButton.setLayoutParams(params);
		// 画像をセットアップ
		rootLayout.addView(okButton);

		// OK only closes the screen; onDestroy then releases its views and bitmaps.
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ボタンが押されたときの処理
				HintActivity.this.finish();
			}
		});
	}

	/**
	 * 前のヒントへ戻るボタンをセットアップする
	 */
	private void setupPrevButton() {
		// The back button uses the same image as the forward button and sits 49 units (117.6
		// pixels at scale 1) right of the board origin, level with it.
		try (InputStream in = this.getAssets().open("gamedata/image/candy.png")) {
			prevBitmap = BitmapFactory.decodeStream(
					in,
							null, decodeOptions);
		} catch (OutOfMemoryError e) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		prevButton = new ImageButton(this);
		prevButton.setImageDrawable(new BitmapDrawable(prevBitmap));
		prevButton.setBackgroundDrawable(null);
		prevButton.setScaleType(ImageView.ScaleType.FIT_START);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				// サイズ
				(int) (55/ designScale * scale), (int) (55 / designScale * scale));
		// セットアップ
		params.addRule(RelativeLayout.ALIGN_TOP,
				RelativeLayout.TRUE);
		// 位置調整
		params.setMargins((int) (origin.x + 49 / designScale * scale), (int) (origin.y + 38 / designScale * scale),
				0, 0);
		// プロパティを設定
		prevButton.setLayoutParams(params);
		// 画像をセットアップ
		rootLayout.addView(prevButton);

		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ボタンが押されたときの処理
				Intent intent = new Intent(HintActivity.this, HintActivity.class);
				// The previous hint opens without the second flag, so it counts as a first visit.
				// Its own back button is disabled, and its forward button shows when its next hint
				// has text.
				intent.putExtra("id", hintId - 1);	// 今までの番号の1つ前を指定する
				startActivity(intent);
				// Finishing after starting the new screen means stepping back and forth replaces
				// hint screens instead of stacking them.
				HintActivity.this.finish();
			}
		});
	}

	/**
	 * ヒントテキストをレイアウトにセットアップする
	 */
	private void setupHintText() {
		hintText = new TextView(this);
		// With a picture, the text gets a short strip above it: 243×34 units, 583×81 pixels at
		// scale 1. Without one it gets a tall block of 235×197 units (564×472 pixels) over the
		// space the picture would take.
		RelativeLayout.LayoutParams params;
		
		// テキストセットアップ
		if (hasHintImage) {
			params = new RelativeLayout.LayoutParams(
					// サイズ
					(int) (243/ designScale * scale), (int) (34/ designScale * scale));
			// 位置の調整
			params.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
			params.setMargins((int) (origin.x + 43 / designScale * scale), (int) (origin.y + 100 / designScale * scale),
					0, 0);
		}
		else {
			params = new RelativeLayout.LayoutParams(
					// サイズ
					(int) (235/ designScale * scale), (int) (197/ designScale * scale));
			// 位置の調整
			params.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
			params.setMargins((int) (origin.x + 49 / designScale * scale), (int) (origin.y + 105 / designScale * scale),
					0, 0);
		}
		hintText.setLayoutParams(params);
		rootLayout.addView(hintText);

		// テキスト表示
		hintText.setText(currentHint.value);
		hintText.setTextColor(Color.WHITE);
		// TextView.setTextSize(float) is in sp, so the text size follows the system font setting
		// rather than scale.
		hintText.setTextSize(18);
		hintText.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * ヒントの使用ダイアログ表示
	 */
	void showUseHintDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("\u3072\u3089\u3081\u304d\u30ad\u30e3\u30f3\u30c7\u30a3\u30fc\u3092\u4f7f\u3044\u307e\u3059\u304b\uff1f");
		//	  アラートダイアログのyesボタンが押された時に呼び出されるコードスニペット
		alert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// yesだったときの処理
				GameManager manager = GameManager.getInstance();
				// Marking hint hintId + 1 as used before opening it means a later press on this
				// hint finds it in hasUsedHint and skips this dialog.
				manager.useHint(hintId + 1);
				dialog.dismiss();				
				openNextHint();
			}
		});
		//	  アラートダイアログのnoボタンが押された時に呼び出されるコードスニペット
		alert.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener(){
			// No leaves everything unchanged; setCancelable(true) also lets the back key dismiss
			// the dialog the same way.
			public void onClick(DialogInterface dialog, int which) {
				// noだったときの処理
			}
		});
		
		//この時点では、まだAlertDialogは表示されない
		alert.setCancelable(true);
		
		//AlertDialogの表示
		alert.create().show();

	}

	/**
	 * 購入ダイアログの表示
	 */
	void showPurchaseDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("\u3072\u3089\u3081\u304d\u30ad\u30e3\u30f3\u30c7\u30a3\u30fc\u304c\u3042\u308a\u307e\u305b\u3093\u3002\n\u8cfc\u5165\u3057\u307e\u3059\u304b\uff1f");
		//	  アラートダイアログのyesボタンが押された時に呼び出されるコードスニペット
		alert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// yesだったときの処理
				GameManager manager = GameManager.getInstance();
				// Created on first use and kept in GameManager, so onStart and onStop of this and
				// later hint screens attach and release the same instance.
				if (manager.pendingScene == null)
					manager.pendingScene = new BillingManager(HintActivity.this);				
				// This activity is passed as both arguments, the same pair onStart attaches.
				manager.pendingScene.purchaseCandy(HintActivity.this, HintActivity.this);
				
				dialog.dismiss();				
			}
		});
		//	  アラートダイアログのnoボタンが押された時に呼び出されるコードスニペット
		alert.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// noだったときの処理
			}
		});
		
		//この時点では、まだAlertDialogは表示されない
		alert.setCancelable(true);
		
		//AlertDialogの表示
		alert.create().show();

	}

	/**
	 * Three cases are checked in order. A hint already opened costs nothing; otherwise a remaining
	 * candy (hintRest > 0) asks before spending; otherwise a purchase is offered. For example,
	 * with hintRest 0 but hint 5 used before, pressing on hint 4 opens hint 5 directly.
	 */
	void onHintClicked() {
		// ヒントボタンが押されたときの処理
		GameManager manager = GameManager.getInstance();
		if (manager.hasUsedHint(hintId + 1))
		{
			// 既に使ったヒントに対する消費は無い
			openNextHint();
		}
		else if (manager.hintRest > 0)
		{//	 キャンディーが残っているので、使う
			showUseHintDialog();
		}
		else
		{
			// 残りが無いので、購入を促す
			showPurchaseDialog();
		}
	}

	/**
	 * second=true makes the next screen disable its own forward button and enable its back button.
	 */
	void openNextHint() {
		Intent intent = new Intent(HintActivity.this, HintActivity.class);
		intent.putExtra("id", hintId + 1);	//となりのヒントを開くため
		intent.putExtra("second", true);	// 次のヒントとして開いたことを示す
		startActivity(intent);
		HintActivity.this.finish();
	}

	/**
	 * ヒントボードを伴ったレイアウトをセットアップする
	 */
	public void setupBoard() {

		try (InputStream in = this.getAssets().open("gamedata/image/hintboard.jpg")) {
			boardBitmap = BitmapFactory.decodeStream(
					in,
							null, decodeOptions);
		} catch (OutOfMemoryError e) {
			// エラーが出る場合は無視する
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The board is 320×460 design units centred in rootLayout. At scale 1 that is 768×1104
		// pixels, so on a 768×1280 layout its top-left corner is (0, 88).
		final int width = (int) (320/ designScale * scale);
		final int height = (int) (460 / designScale * scale);
		boardImage = new ImageView(this);
		boardImage.setImageDrawable(new BitmapDrawable(boardBitmap));
		boardImage.setScaleType(ImageView.ScaleType.FIT_START);
		// left and top also become origin, the point every other view's margins are measured from.
		int left = (rootLayout.getWidth() - width) / 2;
		int top = (rootLayout.getHeight() - height) / 2;
		// 画面の中央に配置する
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				// サイズ
				width, height);
		// セットアップ
		params.addRule(RelativeLayout.ALIGN_TOP,
				RelativeLayout.TRUE);
		// 位置調整
		params.setMargins(left, top, 0, 0);
		// プロパティを設定
		boardImage.setLayoutParams(params);
		// 画像をセットアップ
		rootLayout.addView(boardImage);
		
		// 基本情報を設定
		origin = new Point(left, top);
		boardSize = new Point(width, height);
	}
}
