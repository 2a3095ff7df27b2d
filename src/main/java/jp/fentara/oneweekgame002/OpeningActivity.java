/*
 * Shows the opening as a series of full-screen images from the app's assets, one page per finger
 * lift. pageIndex counts the pages already shown. onCreate shows the first page and each touch
 * release shows the next. Once all three have been shown, the next release opens TabHostActivity
 * and closes this screen. Only one decoded Bitmap is held at a time.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class OpeningActivity extends Activity implements OnTouchListener {

	private int pageIndex = 0;
	private ImageView imageView = null;
	private Bitmap bitmap = null;
	final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	/**
	 * Page i is read from openingN.png with N = i + 1, so index 0 loads opening1.png. On a read
	 * error or out of memory the bitmap stays null and the page shows no image.
	 */
	private void loadPage(int i) {
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;

		// ファイルを開く
		try (InputStream in = getAssets().open("gamedata/image/opening/" + String.format("opening%d.png", i + 1))) {
			// ファイルを読み込んでBitmapに変換
			bitmap  = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// FIXME: 大丈夫なのか？
		}
	}

	private void showNextPage() {
		if (pageIndex >= 3) {
			Intent i = new Intent(OpeningActivity.this, TabHostActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {
			loadPage(pageIndex);

			imageView.setImageBitmap(bitmap);

			pageIndex++;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		decodeOptions.inPreferredConfig = Config.RGB_565;

		setContentView(R.layout.opening);

		imageView = (ImageView) findViewById(R.id.imgOpening);
		imageView.setOnTouchListener(this);
		showNextPage();
	}

	@Override
	protected void onDestroy() {
		imageView.setImageBitmap(null);

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			showNextPage();
			break;
		}
		
		// Returning true consumes the gesture, so the view keeps receiving its events up to
		// ACTION_UP.
		return true;
	}
}
