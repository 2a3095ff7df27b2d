/*
 * Builds a four-tab screen in which each tab runs a separate activity inside the host. Each tab's
 * indicator is inflated from one item layout and labelled from string resources. onCreate
 * assembles the tabs through createTabSpec and registers the host as its own tab-change listener,
 * which passes window focus to the child activity just shown. While visible, the screen closes
 * itself whenever the shared GameManager is missing, uninitialised or at day zero. It stops
 * background music on pause and the clock view on destroy.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

public class TabHostActivity extends TabActivity implements TabHost.OnTabChangeListener {
    /**
     * Each tab's label doubles as its tag, so the labels must differ. hideSeparator only makes the
     * separator view transparent, so it still takes its space in the row.
     */
    private TabSpec createTabSpec(TabHost tabhost, int resId, String text, int layoutId, Class<?> cls, boolean hideSeparator) {
    	TabSpec ts;
    	LayoutInflater inflater = LayoutInflater.from(this);

    	View v = inflater.inflate(layoutId, null);
    	
    	if(hideSeparator) {
    	    View sepView = v.findViewById(R.id.tab_item_separator);
	        sepView.setBackgroundColor(Color.TRANSPARENT);
    	}
    	
        ImageView imageView = (ImageView)v.findViewById(R.id.tab_item_icon);
        imageView.setImageResource(resId);
        TextView textView = (TextView)v.findViewById(R.id.tab_item_text);
        textView.setText(text);

        ts = tabhost.newTabSpec(text);
        ts.setIndicator(v);
   		
        Intent intent = new Intent();
        intent.setClass(this, cls);
        ts.setContent(intent);
 	   
       	return ts;   
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.tab_top);

        final TabHost tabhost = getTabHost();
        tabhost.setup();
        Resources res = getResources();
        
        
        String homeLabel = res.getString(R.string.display_name_1);
        String recordLabel = res.getString(R.string.display_name_2);
        String mapLabel = res.getString(R.string.display_name_3);
        String settingLabel = res.getString(R.string.display_name_4);
        
        
        
        // Only the first tab hides its separator, and the order of these calls fixes the tab
        // order.
        tabhost.addTab( createTabSpec(tabhost, R.drawable.ic_tab_home,homeLabel , R.layout.tab_item, TweetListActivity.class, true));
        tabhost.addTab( createTabSpec(tabhost, R.drawable.ic_tab_record,recordLabel , R.layout.tab_item, RecordListActivity.class, false));
        tabhost.addTab( createTabSpec(tabhost, R.drawable.ic_tab_map, mapLabel, R.layout.tab_item, MapActivity.class, false));
        tabhost.addTab( createTabSpec(tabhost, R.drawable.ic_tab_setting, settingLabel, R.layout.tab_item, PreferencesActivity.class, false));
        tabhost.setOnTabChangedListener(this);
    }
    
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onTabChanged(String tabId)  {
    	LocalActivityManager manager = getLocalActivityManager();
    	// The tab host starts each intent-backed tab under its tag, which here is the label, so
    	// the label string finds the child activity.
    	Activity subActivity = manager.getActivity(tabId);
    	subActivity.onWindowFocusChanged(true);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		GameManager game = GameManager.getInstance();
		if (game == null || !game.initialized || game.getDay() == 0) {
			finish();
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		
		GameManager.getInstance().stopBgm();
	
		}

	@Override
	protected void onDestroy() {
		ClockView clockview = (ClockView) findViewById(R.id.clockview);
		if (clockview != null) {
			clockview.stop();
		}
		super.onDestroy();
	}

}
