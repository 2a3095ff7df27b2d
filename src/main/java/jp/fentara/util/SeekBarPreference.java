/*
 * An integer preference shown as a seek bar with a range of 0 to 100 inside a custom widget
 * layout. A value is persisted only when a drag ends and the change listener accepts it.
 * savedValue holds the last stored value so that a rejected drag can be rolled back.
 */
package jp.fentara.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import jp.fentara.oneweekgame002.R;

public class SeekBarPreference extends Preference
        implements SeekBar.OnSeekBarChangeListener {
	private int progressValue;
	private int savedValue;
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_widget_seekbar);
	}
	
	@Override
	protected void onBindView(View view) {
		SeekBar seekbar = (SeekBar)view.findViewById(R.id.pref_seekbar);
		if (seekbar != null) {
			seekbar.setProgress(this.progressValue);
			seekbar.setMax(100);
			seekbar.setOnSeekBarChangeListener(this);
		}
		super.onBindView(view);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// When the XML attribute gives no default, 100 is used, which is the top of the bar's
		// range.
		return a.getInteger(index, 100);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue,
			Object defaultValue) {
		if (restoreValue) {
			// The fallback is the current field, which is still 0 when no value has been stored
			// yet.
			this.progressValue = this.getPersistedInt(this.progressValue);
		}
		else {
			this.progressValue = (Integer)defaultValue;
			this.persistInt(this.progressValue);
		}
		// Keeps the rollback value equal to whatever was restored or written here.
		this.savedValue = progressValue;
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int currentValue = seekBar.getProgress();
		// A rejected change persists the previous value again instead of the dragged one, and the
		// bar shows it.
		if (!this.callChangeListener(currentValue)) {
			currentValue = this.savedValue;
			seekBar.setProgress(currentValue);
		}
		this.progressValue = currentValue;
		this.persistInt(currentValue);
		this.savedValue = this.progressValue;
	}
}
