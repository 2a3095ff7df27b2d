/*
 * Drives the tilt-block puzzle from the accelerometer. Each reading past a threshold slides every
 * block on the TiltBlockView one step in the tilted direction, and the positions are synced only
 * when something moved. onBoardReady clears the stage once the ball reaches column 4, row 1. The
 * listener is registered in onResume and removed in onPause, so no readings arrive while the
 * screen is paused.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.util.List;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.R;

public class TiltBlockActivity extends PuzzleActivity implements SensorEventListener {

    private TiltBlockView board = null;

    private SensorManager sensorManager;

    /**
     * slideAll reports whether anything moved, and positions are synced only in that case, so a
     * tilt against a wall does nothing.
     */
    void moveLeft() {
        if (board.slideAll(-1, 0)) {
            board.syncPositions(true);
        }
    }

    void moveRight() {
        if (board.slideAll(1, 0)) {
            board.syncPositions(true);
        }
    }

    void moveUp() {
        if (board.slideAll(0, -1)) {
            board.syncPositions(true);
        }
    }

    void moveDown() {
        if (board.slideAll(0, 1)) {
            board.syncPositions(true);
        }
    }

    @Override
    public int getClearId() {
        return 1000;
    }

    @Override
    public boolean isCandyEnabled() { return true; }

    @Override
    public void onStageClear() {
        GameManager manager = GameManager.getInstance();
        manager.day1Events.add(GameManager.Day1Event.clearTiltBlock);
        manager.save();

        super.onStageClear();
    }

    @Override
    public void onBoardReady() {
        TiltBlockView.TiltPiece ball = board.ball;

        // Column 4, row 1 is the goal cell; any other ball position leaves the stage running.
        if (ball.col == 4 && ball.row == 1) {
            onStageClear();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.puzzle_tilt_block);
        contentLayout = (RelativeLayout) findViewById(R.id.puzzle_view);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // On a device with no accelerometer no listener is registered, so the puzzle gets no tilt
        // input.
        if (sensors.size() < 1)
            return;

        sensorManager.registerListener(this,
                sensors.get(0), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        // Readings are dropped before setupBoard has created the board and while the board is
        // locked.
        if (board == null || board.locked)
            return;

        // Slide along the axis with the stronger tilt once it passes the threshold
        if (Math.abs(event.values[0]) > Math.abs(event.values[1])) {
            // A positive x reading slides left and a positive y reading slides down. For example,
            // (4.0, 1.5) has the larger x part, and 4.0 is at least 3, so the blocks slide left.
            // Readings between -3 and 3 on the stronger axis cause no move.
            if (event.values[0] >= 3f) {
                moveLeft();
            } else if (event.values[0] < -3f) {
                moveRight();
            }
        } else {
            if (event.values[1] >= 3f) {
                moveDown();
            } else if (event.values[1] < -3f) {
                moveUp();
            }
        }
    }

    @Override
    public void onCandyClicked() {
        requestHint(1050);
    }

    @Override
    public void setupBoard() {
        loadBoardImage("tiltblock_board.png", -1, -1);

        board = new TiltBlockView(this);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        param.addRule(RelativeLayout.ALIGN_TOP);
        board.setLayoutParams(param);
        contentLayout.addView(board);
    }

}
