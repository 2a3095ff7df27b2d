/*
 * Final screen: shows GameManager's remaining score followed by the R.string.score text, with one
 * button that resets the game and returns to StartActivity.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class EndingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.score);
		GameManager gameManager = GameManager.getInstance();
		
		// スコア表示
		TextView textView = (TextView) findViewById(R.id.score);
		textView.setText(String.valueOf(gameManager.getRemainingScore()) + getString(R.string.score));
		
		Button button = (Button) findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// リスタート時にゲーム情報をリセットする
				GameManager gameManager = GameManager.getInstance();
				// The reset happens before the intent is sent, so StartActivity sees the fresh
				// state.
				gameManager.resetGame();
				
				Intent intent = new Intent(EndingActivity.this, StartActivity.class);
				// 履歴に残さず、既存のSTARTタスクが動作していれば利用して処理する
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// The ending screen closes whatever StartActivity does with the intent.
				finish();
			}
		});
	}
}
