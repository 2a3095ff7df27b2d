/*
 * Shows five blueprint entries, rows A to E, spelled one character per cell; rows A to D have four
 * cells and row E has three. onCreate copies the entries from GameManager.blueprints, or uses five
 * empty strings when that list is null or shorter than five. It then wires five buttons and the
 * cell views and draws each row through setEntry. A button tap opens InputLabelActivity with
 * request code 1, passing the row's text and its zero-based index. onActivityResult passes the
 * returned index and text back to setEntry, which updates the local copy, writes through to
 * GameManager, saves, and redraws the row.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

// 設計図メニュー
public class BlueprintActivity extends Activity implements View.OnClickListener {

	private ArrayList<Button>		startButtons;
	/**
	 * Outer index is the row, 0 to 4 for A to E. Each inner list holds that row's cell views in
	 * character order: four for A to D, three for E.
	 */
	private ArrayList<ArrayList<TextView>> cellViews;
	/**
	 * Holds the current text of each row, always five entries after onCreate. It is kept in step
	 * with GameManager.blueprints whenever that list has at least five items.
	 */
	private ArrayList<String>		cellTexts;

	/**
	 * 文字列をA-Eの列に入れてTextViewに表示する
	 * @param num A-Eのインデックス
	 * @param text 表示する文字列
	 */
	private void setEntry(int num, final String text){
		// A null text leaves the stored texts, the saved game and the cells unchanged.
		if( text == null ){
			return;
		}
		cellTexts.set(num, text);
		GameManager manager = GameManager.getInstance();
		if(manager.blueprints != null){
			// A list of at least five items covers every row index from 0 to 4, so set(num, ...)
			// cannot go out of range.
			if(manager.blueprints.size() > 4){
				// ゲームにも保存
				manager.blueprints.set(num, new String(text));
				// 設定を保存
				manager.save();
			}
		}
		
		int len = text.length();
		ArrayList<TextView> cells = cellViews.get(num);
		// Every cell is cleared first, so a shorter new text leaves no stale characters. For row E
		// (num 4) the loop stops at index 3, because that row has only three views.
		for(int i=0;i<4;i++){
			if(num == 4 && i == 3){
				break;
			}
			TextView textView = cells.get(i);
			if(textView != null){
				textView.setText("");
			}
		}
		// Characters past the row's cells stay in the stored text but are not drawn. For example,
		// "ABCDE" in row A shows A, B, C, D; in row E it shows A, B, C.
		for(int i=0;i<len;i++){
			if(num == 4 && i == 3){
				break;
			}
			if(i == 4){
				break;
			}
			char c = text.charAt(i);
			TextView textView = cells.get(i);
			if(textView != null){
				textView.setText(new String() + c);
			}
		}
	}
	
	/* 画面遷移からの戻りでの処理 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			Bundle bundle = data.getExtras();
			if (requestCode == 1) {
				if (resultCode == RESULT_OK) {
					// 入力文字列を設定
					int num = bundle.getInt("retnum", 0);
					String text = bundle.getString("rettext");
					setEntry(num, text);
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		String tagStr = (String) view.getTag();
		// 設計図入力画面へ遷移（入力文字列取得）
		if (tagStr != null) {
			// Tags are one-based ("1" to "5"), and num - 1 turns them into the zero-based row
			// index used for both extras.
			int num = Integer.valueOf(tagStr);
			Intent intent = new Intent(this, InputLabelActivity.class);
			intent.putExtra("deftext", cellTexts.get(num - 1));
			intent.putExtra("defnum", num - 1);
			try {
				// When no activity can handle the intent, the tap does nothing.
				startActivityForResult(intent, 1);
			} catch (ActivityNotFoundException e) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blueprint);

		startButtons = new ArrayList<Button>();
		cellViews = new ArrayList<ArrayList<TextView>>();
		cellTexts = new ArrayList<String>();
		
		final GameManager manager = GameManager.getInstance();
		// Only the first five entries are copied; any items past the fifth are ignored on this
		// screen.
		if(manager.blueprints != null && manager.blueprints.size() > 4){
			for(int i=0;i<5;i++){
				cellTexts.add(new String(manager.blueprints.get(i)));
			}
		} else {
			for(int i=0;i<5;i++){
				cellTexts.add(new String(""));
			}
		}
		
		Button button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(this);
		startButtons.add(button1);
		
		Button button2 = (Button) findViewById(R.id.button2);
		button2.setOnClickListener(this);
		startButtons.add(button2);

		Button button3 = (Button) findViewById(R.id.button3);
		button3.setOnClickListener(this);
		startButtons.add(button3);

		Button button4 = (Button) findViewById(R.id.button4);
		button4.setOnClickListener(this);
		startButtons.add(button4);

		Button button5 = (Button) findViewById(R.id.button5);
		button5.setOnClickListener(this);
		startButtons.add(button5);

		// cell a
		ArrayList<TextView> cells = new ArrayList<TextView>();
		cells.add((TextView)findViewById(R.id.input_a_1));
		cells.add((TextView)findViewById(R.id.input_a_2));
		cells.add((TextView)findViewById(R.id.input_a_3));
		cells.add((TextView)findViewById(R.id.input_a_4));
		cellViews.add(cells);

		// cell b
		cells = new ArrayList<TextView>();
		cells.add((TextView)findViewById(R.id.input_b_1));
		cells.add((TextView)findViewById(R.id.input_b_2));
		cells.add((TextView)findViewById(R.id.input_b_3));
		cells.add((TextView)findViewById(R.id.input_b_4));
		cellViews.add(cells);

		// cell c
		cells = new ArrayList<TextView>();
		cells.add((TextView)findViewById(R.id.input_c_1));
		cells.add((TextView)findViewById(R.id.input_c_2));
		cells.add((TextView)findViewById(R.id.input_c_3));
		cells.add((TextView)findViewById(R.id.input_c_4));
		cellViews.add(cells);

		// cell d
		cells = new ArrayList<TextView>();
		cells.add((TextView)findViewById(R.id.input_d_1));
		cells.add((TextView)findViewById(R.id.input_d_2));
		cells.add((TextView)findViewById(R.id.input_d_3));
		cells.add((TextView)findViewById(R.id.input_d_4));
		cellViews.add(cells);

		// cell e (3マスのみ)
		cells = new ArrayList<TextView>();
		cells.add((TextView)findViewById(R.id.input_e_1));
		cells.add((TextView)findViewById(R.id.input_e_2));
		cells.add((TextView)findViewById(R.id.input_e_3));
		cellViews.add(cells);

		// TextViewを設定
		for(int i=0;i<5;i++){
			// This is the first draw. When blueprints was copied above, each call writes the same
			// value back and saves again, once per row.
			setEntry(i, cellTexts.get(i));
		}
	}
}
