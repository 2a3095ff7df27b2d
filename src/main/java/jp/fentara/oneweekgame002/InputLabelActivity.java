/*
 * Lets the user edit a label. The starting text and number arrive as the intent extras deftext and
 * defnum. OK returns the edited text as rettext and the unchanged number as retnum with RESULT_OK,
 * while Cancel returns RESULT_CANCELED with no data.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * ラベルをユーザから取り込むアクティビティ
 * 
 */
public class InputLabelActivity extends Activity implements View.OnClickListener {
	
	// UI部品、EditTextと　OKボタン、CancelButton
	private EditText textInput;
	private Button okButton;
	private Button cancelButton;
	// 要求された番号
	public int labelNumber = 0;
	
	// ユーザが入力したテキスト
	public String labelText;

	/**
	 * インテントからの情報より初期化を行う
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    this.setContentView(R.layout.inputlabel);

	    // イベント登録
	    okButton = (Button)findViewById(R.id.btnOk);
	    okButton.setOnClickListener(this);
	    cancelButton = (Button)findViewById(R.id.btnCancel);
	    cancelButton.setOnClickListener(this);

	    // テキストを登録
	    textInput = (EditText)findViewById(R.id.editText1);

	    // メンバの初期化
	    labelText = getIntent().getStringExtra("deftext");
		// When defnum is missing, labelNumber keeps its initial 0.
		labelNumber = getIntent().getIntExtra("defnum", labelNumber);

		// 古いテキストを表示
	    textInput.setText(labelText);
	    
	}

	/**
	 * ViewのClick イベント
	 */
	@Override
	public void onClick(View v) {
        // OKなら値を設定して返す
		if( v == okButton ){
	           // 押したボタンの確認
	        	labelText = textInput.getText().toString();
	        	// Only okButton and cancelButton register this listener, so any view other than
	        	// okButton takes the cancel branch.
	        	Intent intent = new Intent();
	            intent.putExtra("rettext", labelText);
	            intent.putExtra("retnum", labelNumber);
	            setResult(RESULT_OK, intent);
		}
		else{
			// キャンセルするときは無いで返す
			setResult(RESULT_CANCELED, null);			
		}
		
		// Both branches call setResult before finish, so the result is set when the screen closes.
		finish();
	}

}
