/*
 * Shows the help pages help1.png and help2.png one at a time from assets. Each finger-up moves to
 * the next page, and the screen closes after the last one. decodeOptions is set to RGB_565 before
 * the first load. loadPage recycles the previous bitmap before decoding the next, and onDestroy
 * detaches and recycles the current one.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * ヘルプ画面の表示を行う
 */
public class HelpActivity extends Activity implements View.OnTouchListener {
	/** 表示中ページ */
	private int pageIndex = 0;
	/** 画像表示部 */
	private ImageView helpImage = null;
	/** 表示中イメージ */
	private Bitmap pageBitmap = null;
	/** BitmapFactoryのおまじない */
	final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	/**
	 * 表示する画像を読み込む
	 * @param index 表示するページ + 1
	 */
	private void loadPage( int index ){
		// ヘルプ画像をassetsから読み込む
		if( pageBitmap != null ){
			pageBitmap.recycle();
			pageBitmap = null;
		}
		// For example, index 2 opens gamedata/image/help/help2.png. On out of memory or an
		// IOException, pageBitmap stays null and that page shows nothing.
		try (InputStream in = getAssets().open(
				"gamedata/image/help/" + String.format("help%d.png", index))) {
			pageBitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
		}catch( OutOfMemoryError e ){

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 次ページ表示
	 */
	private void showNextPage(){
		// Trace: onCreate moves pageIndex from 0 to 1 and shows page 1. The first tap shows page 2
		// and sets it to 2. The second tap finishes.
		if(pageIndex > 1){
			finish();
		} else {
			loadPage(pageIndex + 1);
			helpImage.setImageBitmap(pageBitmap);
			pageIndex++;
		}
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ){
		// Call for delegating initial state.
		super.onCreate( savedInstanceState );
		// Hide the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// RGB_565 takes 2 bytes per pixel and has no alpha. It must be set before showNextPage
		// performs the first decode.
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		setContentView(R.layout.help);
		
		helpImage = (ImageView) findViewById(R.id.imgHelp);
		helpImage.setOnTouchListener(this);
	
		showNextPage();
	}

	@Override
	protected void onDestroy(){
		// The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap.
		helpImage.setImageBitmap(null);
		if( pageBitmap != null ){
			pageBitmap.recycle();
			pageBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Only finger-up advances a page. Returning true for every event keeps the rest of the
		// gesture coming to this listener.
		switch( e.getAction() ){
		case MotionEvent.ACTION_UP:
			showNextPage();
			break;
		}
		return true;
	}
}
