/*
 * Shows a developer list of every puzzle screen, grouped under day header rows, and opens the
 * screen for whichever row is tapped. onCreate fills an ArrayAdapter with the labels in a fixed
 * order, and the click listener maps each list position to an activity class. Several puzzles
 * appear more than once and are told apart only by an int "stage" extra on the Intent. The Back
 * key is intercepted so that leaving this list always opens TabHostActivity and closes this
 * screen.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.fentara.oneweekgame002.BlueprintActivity;
import jp.fentara.oneweekgame002.R;
import jp.fentara.oneweekgame002.TabHostActivity;

public class PuzzleTestActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.puzzletest);
        // simple_list_item_1 is a single-TextView row, so each string added below becomes one
        // tappable row. The order of add calls fixes the positions that the click switch relies
        // on.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // The framed day rows (positions 0, 3, 10, 15, 22, 27 and 31) are headings only. No switch
        // case handles them, so tapping one does nothing.
        adapter.add("■■■ 1日目 ■■■");
        adapter.add("食堂に入る");
        adapter.add("ティルトブロック");
        adapter.add("■■■ 2日目 ■■■");
        adapter.add("ラジオ");
        adapter.add("ポリオミノ");
        adapter.add("シリンダーボックス");
        adapter.add("ライトボックス");
        adapter.add("ガスタンクに入る");
        adapter.add("回路ブロック(モールス信号)");
        adapter.add("■■■ 3日目 ■■■");
        adapter.add("アタッシュケース");
        adapter.add("地図のルート");
        adapter.add("電話");
        adapter.add("回路ブロック(ボイスチェンジャー)");
        adapter.add("■■■ 4日目 ■■■");
        adapter.add("骸骨の絵合わせ");
        adapter.add("石膏像");
        adapter.add("スライドパズル");
        adapter.add("鍵盤パズル");
        adapter.add("開けてはいけない箱");
        adapter.add("黒板のパズル");
        adapter.add("■■■ 5日目 ■■■");
        adapter.add("倉の鍵");
        adapter.add("浄水場の鍵");
        adapter.add("設計図入力");
        adapter.add("回路ブロック(サイレン)");
        adapter.add("■■■ 6日目 ■■■");
        adapter.add("マッチングパズル");
        adapter.add("スライドパズル");
        adapter.add("回転パズル");
        adapter.add("■■■ 7日目 ■■■");
        adapter.add("爆弾の暗号");
        adapter.add("ポリオミノ");
        adapter.add("マッチングパズル");
        adapter.add("回路ブロック(スタンガン)");

        // The puzzletest layout must contain a ListView with the id android.R.id.list, as
        // ListActivity requires.
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stays null for heading rows and any position without a case, so no activity is
                // started for them.
                Intent intent = null;

                // Positions are hard-coded to match the add order above. Inserting or removing a
                // label shifts every later row, and each following case number must then change
                // with it. For example, "ラジオ" is the fifth add call, so it sits at position 4.
                switch(position) {
                case 1:
                    intent = new Intent(PuzzleTestActivity.this, DoorDiningActivity.class);
                    startActivity(intent);
                    break;
                case 2:
                    intent = new Intent(PuzzleTestActivity.this, TiltBlockActivity.class);
                    startActivity(intent);
                    break;
                case 4:
                    intent = new Intent(PuzzleTestActivity.this, RadioActivity.class);
                    startActivity(intent);
                    break;
                case 5:
                    intent = new Intent(PuzzleTestActivity.this, PolyominoActivity.class);
                    // The "stage" extra picks which variant a shared puzzle class runs.
                    // PolyominoActivity gets 0 here and 1 at position 33.
                    intent.putExtra("stage", 0);
                    startActivity(intent);
                    break;
                case 6:
                    intent = new Intent(PuzzleTestActivity.this, CylinderPuzzleActivity.class);
                    startActivity(intent);
                    break;
                case 7:
                    intent = new Intent(PuzzleTestActivity.this, LightBoxActivity.class);
                    startActivity(intent);
                    break;
                case 8:
                    intent = new Intent(PuzzleTestActivity.this, TenkeyActivity.class);
                    startActivity(intent);
                    break;
                case 9:
                    intent = new Intent(PuzzleTestActivity.this, CircuitBlockActivity.class);
                    // CircuitBlockActivity is reused four times with stages 0 to 3, at positions
                    // 9, 14, 26 and 35, one for each circuit-block row.
                    intent.putExtra("stage", 0);
                    startActivity(intent);
                    break;
                case 11:
                    intent = new Intent(PuzzleTestActivity.this, AttacheCaseActivity.class);
                    startActivity(intent);
                    break;
                case 12:
                    intent = new Intent(PuzzleTestActivity.this, MapPuzzleActivity.class);
                    startActivity(intent);
                    break;
                case 13:
                    intent = new Intent(PuzzleTestActivity.this, TelephoneActivity.class);
                    intent.putExtra("stage", 0);
                    startActivity(intent);
                    break;
                case 14:
                    intent = new Intent(PuzzleTestActivity.this, CircuitBlockActivity.class);
                    intent.putExtra("stage", 1);
                    startActivity(intent);
                    break;
                case 16:
                    intent = new Intent(PuzzleTestActivity.this, SkeletonPuzzleActivity.class);
                    startActivity(intent);
                    break;
                case 17:
                    intent = new Intent(PuzzleTestActivity.this, PlasterPuzzleActivity.class);
                    startActivity(intent);
                    break;
                case 18:
                    intent = new Intent(PuzzleTestActivity.this, SlidePuzzleActivity.class);
                    // SlidePuzzleActivity appears twice, with stage 0 here (day 4) and stage 1 at
                    // position 29 (day 6).
                    intent.putExtra("stage", 0);
                    startActivity(intent);
                    break;
                case 19:
                    intent = new Intent(PuzzleTestActivity.this, PianoPuzzleActivity.class);
                    startActivity(intent);
                    break;
                case 20:
                    intent = new Intent(PuzzleTestActivity.this, DonotOpenBoxActivity.class);
                    startActivity(intent);
                    break;
                case 21:
                    intent = new Intent(PuzzleTestActivity.this, BlackBoardActivity.class);
                    startActivity(intent);
                    break;
                case 23:
                    intent = new Intent(PuzzleTestActivity.this, WarehousePuzzleActivity.class);
                    startActivity(intent);
                    break;
                case 24:
                    intent = new Intent(PuzzleTestActivity.this, ButtonPuzzleActivity.class);
                    startActivity(intent);
                    break;
                case 25:
                    intent = new Intent(PuzzleTestActivity.this, BlueprintActivity.class);
                    startActivity(intent);
                    break;
                case 26:
                    intent = new Intent(PuzzleTestActivity.this, CircuitBlockActivity.class);
                    intent.putExtra("stage", 2);
                    startActivity(intent);
                    break;
                case 28:
                    intent = new Intent(PuzzleTestActivity.this, MatchingPuzzleActivity.class);
                    // MatchingPuzzleActivity likewise gets stage 0 here and stage 1 at position
                    // 34.
                    intent.putExtra("stage", 0);
                    startActivity(intent);
                    break;
                case 29:
                    intent = new Intent(PuzzleTestActivity.this, SlidePuzzleActivity.class);
                    intent.putExtra("stage", 1);
                    startActivity(intent);
                    break;
                case 30:
                    intent = new Intent(PuzzleTestActivity.this, RotationPuzzleActivity.class);
                    startActivity(intent);
                    break;
                case 32:
                    intent = new Intent(PuzzleTestActivity.this, BombPuzzleActivity.class);
                    startActivity(intent);
                    break;
                case 33:
                    intent = new Intent(PuzzleTestActivity.this, PolyominoActivity.class);
                    intent.putExtra("stage", 1);
                    startActivity(intent);
                    break;
                case 34:
                    intent = new Intent(PuzzleTestActivity.this, MatchingPuzzleActivity.class);
                    intent.putExtra("stage", 1);
                    startActivity(intent);
                    break;
                case 35:
                    intent = new Intent(PuzzleTestActivity.this, CircuitBlockActivity.class);
                    intent.putExtra("stage", 3);
                    startActivity(intent);
                    break;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the Back key is handled; every other key falls through to the default handling.
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back does not simply pop this activity. It launches TabHostActivity, finishes this
            // screen, and returns true so the framework does not also act on the key.
            Intent intent = new Intent(this, TabHostActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
