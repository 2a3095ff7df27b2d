/*
 * Composite view: a button with a candy image from assets, and below it a white label showing
 * GameManager's remaining hint count. The constructor builds the image button first and then the
 * label. The number is read only when updateCount runs, so it must be called again after the count
 * changes.
 */
package jp.fentara.oneweekgame002;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * CandyView ビューボタンクラス
 */
public class CandyView extends LinearLayout {

	protected Bitmap candyBitmap = null;
	public ImageButton candyButton = null;
	public TextView countView = null;
	public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	Context appContext;
	
	public CandyView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.appContext = context.getApplicationContext();
		// Runs before countView exists, so the image button is added as the first child and the
		// label follows it.
		loadImage();
		
		// 下部に数を表示する TextView を配置
		countView = new TextView(context);
		countView.setTextSize(14);
		countView.setTextColor(Color.WHITE);
		updateCount();
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.BOTTOM;
		// The left margin of -9 px pulls the label back toward the image; the 30 px top margin
		// pushes it down.
		params.setMargins(-9, 30, 0, 0);
		countView.setLayoutParams(params);
		addView(countView);
	}

	private void loadImage(){
		try (InputStream in = appContext.getAssets().open("gamedata/image/candy.png")) {

			candyBitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
		} catch (OutOfMemoryError e) {
			// Out of memory leaves loadImage before the button is made, so candyButton stays null
			// and only the label is added. After an IOException the button is still created, with
			// a null bitmap.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		candyButton = new ImageButton(appContext);
		candyButton.setImageDrawable(null);
		candyButton.setBackgroundDrawable(new BitmapDrawable(candyBitmap));
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		candyButton.setLayoutParams(params);
		addView(candyButton);
	}
	
	public void updateCount(){
		// The value is fetched at call time; nothing here refreshes it on its own.
		String count = String.format("%d", GameManager.getInstance().getHintRest());
		countView.setText(count);
	}
}
