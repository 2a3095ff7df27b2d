/*
 * Draws the map image scaled to the view's height, with one marker per map point on top, and turns
 * taps into calls on the tapped point. Bitmaps are decoded from assets in the constructor and
 * freed by recycleBitmaps. After that, the recycled flag makes drawing and touch handling do
 * nothing. Each marker uses the plain image when GameManager.points already holds its MapPoint,
 * and the "new" image otherwise.
 */
package jp.fentara.oneweekgame002;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import mappoint.MapPoint01;
import mappoint.MapPoint02;
import mappoint.MapPoint03;
import mappoint.MapPoint04;
import mappoint.MapPoint05;
import mappoint.MapPoint06;
import mappoint.MapPoint07;
import mappoint.MapPoint08;
import mappoint.MapPoint09;
import mappoint.MapPoint10;
import mappoint.MapPoint11;
import mappoint.MapPoint12;

import common.PointSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * マップ用のビュー
 */
public class MapView extends View{

	/**
	 * Index i matches files point{i+1}, e.g. point01.png, and GameManager.MapPoint.fromIndex(i).
	 */
	private PointSource[] pointSources = {
		new MapPoint01(),
		new MapPoint02(),
		new MapPoint03(),
		new MapPoint04(),
		new MapPoint05(),
		new MapPoint06(),
		new MapPoint07(),
		new MapPoint08(),
		new MapPoint09(),
		new MapPoint10(),
		new MapPoint11(),
		new MapPoint12(),
		};
	
	public Bitmap mapBitmap = null;
	/**
	 * Marker images, indexed like pointSources; newPointBitmaps holds the variants drawn for
	 * points not yet in GameManager.points.
	 */
	private Bitmap[] pointBitmaps = new Bitmap[pointSources.length];
	private Bitmap[] newPointBitmaps = new Bitmap[pointSources.length];
	private boolean recycled = false;
	final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	public MapActivity activity;
	private Context context;
	
	public MapView(Context context) {
		super(context);
		activity = (MapActivity)context;
		this.context = context;
		// RGB_565 applies only to the map decode; marker images are decoded with default options.
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		loadBitmaps();
	}
	
	public void loadBitmaps() {
		try {
			// マップ画像読み込み
			try (InputStream in = context.getAssets().open("gamedata/image/map.jpg")) {
				mapBitmap = BitmapFactory.decodeStream(in,null,decodeOptions);
			}
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(mapBitmap.getWidth(),mapBitmap.getHeight());
			
			//マップの地点画像読み込み
			for (int i = 0; i < pointSources.length; i++) {
				String filename = String.format("gamedata/image/point/point%02d.png", i + 1);
				try (InputStream in = context.getAssets().open(filename)) {
					pointBitmaps[i] = BitmapFactory.decodeStream(in);
				}

				// 新規の拠点画像読み込み
				filename = String.format("gamedata/image/point/point%02dnew.png", i + 1);
				try (InputStream in = context.getAssets().open(filename)) {
					newPointBitmaps[i] = BitmapFactory.decodeStream(in);
				}

				// Each point source gets this activity once its two images have loaded.
				pointSources[i].activity = activity;
			}
		} catch (OutOfMemoryError e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void recycleBitmaps() {
		// Set first so onDraw and handleTouch stop using the bitmaps freed below.
		recycled = true;

		// ClockView も合わせて停止する
        final ClockView clockView = (ClockView)findViewById(R.id.clockview);
        if (clockView != null) {
        	clockView.stop();
        }

		if (mapBitmap != null) {
			mapBitmap.recycle();
			mapBitmap = null;
		}
		for (int i = 0; i < pointSources.length; i++) {
			if (pointBitmaps[i] != null) {
				pointBitmaps[i].recycle();
				pointBitmaps[i] = null;
			}
			if (newPointBitmaps[i] != null) {
				newPointBitmaps[i].recycle();
				newPointBitmaps[i] = null;
			}
		}
	}

	public boolean handleTouch(View view, MotionEvent event) {
		if(recycled) {
			// メモリ解放済み
			return false;
		}
		
		// 実寸に対する縮小率
		float ratio = 1.0f * getMeasuredHeight() / mapBitmap.getHeight();
		
		// Marker positions are in full-size map pixels, so the touch is divided by the same ratio
		// onDraw scales by. With view height 800 and map height 1600 the ratio is 0.5, and a touch
		// at x 100 with scroll 50 maps to (100 + 50) / 0.5 = 300.
		int x = (int)((event.getX() + getScrollX()) / ratio);
		int y = (int)((event.getY() + getScrollY()) / ratio);
		
		// Only the release of a touch counts as a tap. The first point whose marker box contains
		// it, right and bottom edges included, handles the event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = 0; i < pointSources.length; i++) {
				PointSource pointSource = pointSources[i];
				Point point = pointSource.getPosition();
				if (point != null) {
					// これをタッチしていた場合
					Bitmap bitmap = pointBitmaps[i];
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					if (x >= point.x && x <= (point.x + w)
							&& y >= point.y && y <= (point.y + h)) {

						 return pointSource.onTap(context);
					}
				}
			}
		}
		return false;
	}
    
	// マップサイズを画面サイズに合わせた時のものに計算
    public Point getMapSize() {
		int width = mapBitmap.getWidth();
		int height = mapBitmap.getHeight();
		
		float ratio = (float)(getMeasuredHeight()) / height;
		// The int fields are multiplied and truncated: a 2000 by 1600 map in an 800-high view
		// gives 1000 by 800.
		width *= ratio;
		height *= ratio;
				
		return new Point(width, height);
	}

	/**
	 * 画面の描画
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if(recycled) {
			// メモリ解放済み
			return;
		}
		
		Paint paint = new Paint();
		GameManager gameMan = GameManager.getInstance();
		
		int height = mapBitmap.getHeight();
		float ratio = (float)(getMeasuredHeight()) / height;
		// Scaling the canvas lets markers be drawn at their map-pixel positions unchanged.
		canvas.scale(ratio, ratio);
		canvas.drawBitmap(mapBitmap, 0, 0, paint);

		for (int i = 0; i < pointSources.length; i++) {
			Point point = pointSources[i].getPosition();
			if (point != null) {
				if (gameMan.points.contains(GameManager.MapPoint.fromIndex(i))) {
					// すでに取得済みの拠点
					canvas.drawBitmap(pointBitmaps[i], point.x, point.y, paint);
				}
				else {
					// 新しい拠点
					canvas.drawBitmap(newPointBitmaps[i], point.x, point.y, paint);
				}
			}
		}
	}
	
}
