/*
 * Holds the whole game state in one process-wide instance and persists it through two PrefStore
 * files and the default shared preferences. init must run first, because every load, save and
 * asset read goes through the application context it stores; it reads saved progress, loads master
 * data from assets and fills the tweet content provider on background threads. Progress moves
 * through currentTime, which calls isDayOver: a new calendar day either snapshots and advances a
 * cleared day or opens the game-over screen, while retryDay and setDay rebuild state from
 * snapshots or fixed item grants. Mutations end in save, which writes every field on a new thread,
 * and two MediaPlayer fields play one background track and one sound effect at a time.
 */
package jp.fentara.oneweekgame002;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import data.ChoiceEntry;
import data.DbSetup;
import data.ItemData;
import data.ItemInfo;
import data.TweetUris;
import util.PrefStore;
import util.QueryBuilder;
import util.StoryData;

public class GameManager {
    /**
     * Created eagerly when the class loads; getInstance only hands out this object, and init must
     * still be called before anything that uses the context.
     */
    private static GameManager instance = new GameManager();
    public ArrayList<HintText> hints;
    /**
     * Set while a background tweet loader or deleter is running and cleared when it finishes; it
     * is written from those threads.
     */
    public boolean loading;
    public boolean initialized;
    
    /**
     * Created in the constructor; loadTweets posts its activity reload through it, so
     * TweetListActivity.reload runs on the Handler's thread rather than on the loader thread.
     */
    Handler handler;
    /**
     * Set by the UI while a tweet list is shown; when non-null, loadTweets asks it to reload after
     * inserting rows.
     */
    public TweetListActivity tweetListActivity;
    /**
     * Application context stored by init; it stays null until then, so any call that needs assets,
     * preferences or the content resolver throws a NullPointerException before init.
     */
    private Context context;
    private MediaPlayer sePlayer;
    private MediaPlayer bgmPlayer;
    private ItemData userData;
    /**
     * Id of the background track last requested by playBgm; stopBgm resets it to 0 so that the
     * next request of any id starts playback.
     */
    private int bgmId;

    
    public int selectedId;
    public int radioNumber;
    public BillingManager pendingScene;
    /**
     * Stops currentTime from opening the game-over screen more than once; retryDay clears it
     * again.
     */
    public boolean gameOverShown; 
    
    private int[] userImages = {
      R.drawable.twitter01,
      R.drawable.twitter02,
      R.drawable.twitter03,
      R.drawable.twitter04,
      R.drawable.twitter05,
      R.drawable.twitter06,
      R.drawable.twitter07,
      R.drawable.twitter08,
      R.drawable.twitter09,
      R.drawable.twitter10,
      R.drawable.twitter13,
      R.drawable.twitter13,
      R.drawable.twitter13,
      R.drawable.twitter13,
      R.drawable.twitter13,
      R.drawable.twitter13,
      R.drawable.twitter13
    };
    
    //アプリ
    public final boolean isTrial = false;//trial版かどうかのフラグ
    /**
     * These flags and volumes are loaded in loadSettings or loadSettingsFromPrefs and written by
     * save; the volumes are percentages that playBgm and playSe divide by 100.
     */
    public boolean isFirstRunFlag;
    public boolean isPurchased;//製品版を購入されているかのフラグ
    public boolean isExpired;
    public boolean soundDisabled;
    public boolean bgmDisabled;
    public boolean tweetBgmDisabled;
    public int soundVolume;
    public int bgmVolume;

    //ゲーム
    private int score;
    /**
     * Field initialisers give empty sets; loadSettings replaces each set with one rebuilt from its
     * stored int, and setDay, restoreDayState and resetProgress also assign rebuilt sets instead
     * of clearing in place.
     */
    public EnumSet<Day1Event> day1Events = EnumSet.noneOf(Day1Event.class);
    public EnumSet<Day2Event> day2Events = EnumSet.noneOf(Day2Event.class);
    public EnumSet<Day3Event> day3Events = EnumSet.noneOf(Day3Event.class);
    public EnumSet<Day4Event> day4Events = EnumSet.noneOf(Day4Event.class);
    public EnumSet<Day5Event> day5Events = EnumSet.noneOf(Day5Event.class);
    public EnumSet<Day6Event> day6Events = EnumSet.noneOf(Day6Event.class);
    public EnumSet<Day7Event> day7Events = EnumSet.noneOf(Day7Event.class);
    public EnumSet<Ending> endings = EnumSet.noneOf(Ending.class);
    public EnumSet<Item> items = EnumSet.noneOf(Item.class);
    public EnumSet<MapPoint> points = EnumSet.noneOf(MapPoint.class);
    /**
     * saveSlots marks days whose snapshot saveDayState already wrote; tweetSlots marks days whose
     * timeline loadTweets already inserted into the provider. Both are indexed by day number
     * through fromIndex.
     */
    public EnumSet<DaySave> saveSlots = EnumSet.noneOf(DaySave.class);
    public EnumSet<DayTweet> tweetSlots = EnumSet.noneOf(DayTweet.class);
    /**
     * Ids of tweets the player kept, newest first; removeSavedTweetsFrom treats any id of at least
     * day*1000 as belonging to that day or a later one.
     */
    public ArrayList<Integer> savedTweets;
    
    /**
     * Up to five strings persisted under blueprintKey1 to blueprintKey5; save writes only as many
     * keys as the list has entries.
     */
    public ArrayList<String> blueprints;
    public ArrayList<Integer> usedHints;
    /**
     * Hint uses left: 5 after init or resetGame, plus one per advanceDay, minus one per useHint.
     */
    public int hintRest;
    public ArrayList<Integer> clearPuzzles;
    // 最後にヒントを読み込んだデイ
    int hintsLoadedDay;

     
 	//アプリ
    final String scoreKey = "score";
    final String gameState1Key = "gameState1";
    final String gameState2Key = "gameState2";
    final String gameState3Key = "gameState3";
    final String gameState4Key = "gameState4";
    final String gameState5Key = "gameState5";
    final String gameState6Key = "gameState6";
    final String gameState7Key = "gameState7";
    /**
     * systemStateKey, itemStateKey and tweetStateKey also serve as prefixes for the per-day
     * snapshots written by saveDayState and read by restoreDayState, so the live value and each
     * day's snapshot sit side by side in gameStore.
     */
    final String systemStateKey = "systemState";
    final String itemStateKey = "itemState";
    final String pointStateKey = "pointState";
    final String saveStateKey = "saveState";
    final String tweetStateKey = "tweetState";
    /**
     * The sound keys are read from the default shared preferences in loadSettingsFromPrefs,
     * playBgm and playSe, while save writes the same keys to appStore.
     */
    final String disableSoundKey = "disableSound";
    final String disableBgmKey = "disableBGM";
    final String disableTweetBgmKey = "disableTweetBGM";
    final String soundLevelKey = "soundLevel";
    final String bgmLevelKey = "bgmLevel";
    final String isFirstRunKey = "isFirstRun";
    final String isPurchasedKey = "isPurchased";
    final String isExpiredKey = "isExpired";
    final String playerNameKey = "playerName";
    final String gameVersionKey = "gameVersion";
    final String savedTweetKey = "savedTweet";
    /**
     * todayDateKey stores lastActionTime in milliseconds; todayKey stores the day number.
     */
    final String todayDateKey = "todayDateKey";
    final String todayKey = "todayKey";
    
    final String hintRestKey = "hintRestKey";
    final String usedHintKey = "usedHintKey";
    final String clearPuzzleKey = "clearPuzzleKey";
    final String insertPictureKey = "insertPictureKey";
    /**
     * loadSettings reads the blueprint keys in this order, and each missing key falls back to the
     * value read for the key before it.
     */
    final String blueprintKey1 = "BlueprintKey1";
    final String blueprintKey2 = "BlueprintKey2";
    final String blueprintKey3 = "BlueprintKey3";
    final String blueprintKey4 = "BlueprintKey4";
    final String blueprintKey5 = "BlueprintKey5";
    
    /**
     * Holds the class of the last screen in appStore; setDay, retryDay and resetProgress clear it.
     */
    final String lastViewKey = "lastViewKey";


	/**
	 * Wall-clock milliseconds of the last day change or retry; 0 means no timestamp was ever
	 * saved, which init uses to start at day 1.
	 */
	private long lastActionTime;
	/**
	 * Current story day, 1 to 7 during play; isDayOver returns false for any other value, and the
	 * number also indexes DaySave, DayTweet and the hint file name.
	 */
	private int day;
    public final boolean isDebug = false;
    /**
     * gameStore holds progress, the player name, the id lists and the day snapshots; appStore
     * holds app-level flags, sound settings, hintRest and the last view.
     */
    private PrefStore gameStore;
    private PrefStore appStore;
    private int authorCount;
    public String playerName;
	private int gameVersion;

	/**
	 * Sets the expiry flag and persists it together with all other state.
	 */
	public void markExpired() {
		this.isExpired = true;
		save();
	}

	/**
	 * すべての状態を最初からにする
	 */
	void resetGame() {
		// resetProgress already returns to day 1, empties the flag sets and wipes gameStore; the
		// steps after it also clear the id lists, score, hint count and expiry, and the final save
		// rewrites all of them.
		resetProgress();
		if (savedTweets != null) savedTweets.clear();
		if (usedHints != null) usedHints.clear();
		if (clearPuzzles != null) clearPuzzles.clear();
		if (blueprints != null) blueprints.clear();
		resetToDay1();
		score = 0;
		hintRest = 5;
		isExpired = false;
		playerName = null;
		save();
	}

	private GameManager() {
    	lastActionTime = 0;
    	day = 0;
    	score = 0;
    	authorCount = 10;
    	gameVersion = 0;
    	isFirstRunFlag = true;
    	soundDisabled = false;
    	bgmDisabled = false;
    	tweetBgmDisabled = false;
    	soundVolume = 100;
    	bgmVolume = 100;
    	playerName = null;
		tweetListActivity = null;
		// itemNames is nulled here as well; loadItems creates it on first use.
		itemNames = null;
		userData = null;

    	gameStore = new PrefStore("game");
    	appStore = new PrefStore("app");
        initialized = false;

        handler = new Handler();
        selectedId = -1;
        radioNumber = 0;
        gameOverShown = false;
        pendingScene = null;
    	loading = false;
        
    	// initialized is false during construction and true at its end, so save and saveDayState
    	// skip only calls made while the constructor runs.
    	initialized = true;
	}
    
	public static GameManager getInstance() {
		return instance;
	}

	/**
	 * 0時からの経過分を返す
	 */
	public int getClockMinutes() {
        // Reads the time through currentTime, not the clock directly, so it can advance the day or
        // open the game-over screen as a side effect. Example: 13:45 local time gives 13*60+45 =
        // 825.
        long now = currentTime();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        cal.clear();
        return hour * 60 + min;
	}

	/**
	 * 時：分を返す
	 */
	public int getClockHhmm() {
        // Same clock read and side effects as getClockMinutes, packed as hours*100+minutes: 13:45
        // gives 1345 and 09:05 gives 905.
        long now = currentTime();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        cal.clear();
        return hour * 100 + min;
	}
    
	public int getDay() {
		return day;
	}
    
	public int getUserImage(int userId) {
		// userId must be 0 to 16. Ids 10 and above all map to the same drawable.
		return userImages[userId];
	}

	public ItemInfo getUserInfo(int id) {
		// This returns null until loadUserData has run.
		return userData != null ? userData.get(id) : null;
	}
	
	/**
	 * Always 10: the constructor and init set it and nothing else in this class assigns it.
	 */
	public int getAuthorCount() {
		return authorCount;
	}

	public int getRemainingScore() {
		// Starts at 100 and drops by score, but never below 70: score 0 gives 100, score 20 gives
		// 80, and score 45 gives 55, which is raised to 70. Each retryDay adds 5 to score.
		int remain = 100 - score;
		if (remain < 70) remain = 70;
		return remain;
	}
    
	public void init(Context context) {
		// Keeps only the application context, since this static instance outlives any activity and
		// is used from background threads.
		this.context = context.getApplicationContext();
		// Fresh lists are needed before loadSettings, which clears and refills blueprints.
		savedTweets = new ArrayList<Integer>();
    	blueprints = new ArrayList<String>();
    	hints = new ArrayList<HintText>();
    	usedHints = new ArrayList<Integer>();
    	clearPuzzles = new ArrayList<Integer>();
    	lastActionTime = 0;
    	score = 0;
    	authorCount = 10;
    	soundDisabled = false;
    	bgmDisabled = false;
    	tweetBgmDisabled = false;
    	soundVolume = 100;
    	bgmVolume = 100;
    	bgmPlayer = null;
    	bgmId = 0;
    	loading = false;
    	isFirstRunFlag = true;
    	isPurchased = false;
    	hintRest = 5;
    	isExpired = false;
    	playerName = null;
    	gameVersion = 0;
    	// hintsLoadedDay starts at 0, so the loadHints call below reads the file for whatever day
    	// loadSettings restores.
    	day = 1;
    	hintsLoadedDay = 0;
    	
    	//Gameデータの初期化（読み込み）
    	loadSettings();
    	// Stored values overwrite the defaults just assigned; each default is what a missing key
    	// yields.
    	loadSettingsFromPrefs();

		//マスターデータをロード
		loadItems("gamedata/item.xml");
		// Master data is read on the calling thread, before tweets and hints are loaded.
		loadUserData("gamedata/user.xml");
    	
        // lastActionTime is still 0 only when no timestamp was ever saved, so a first run starts
        // at day 1 with a fresh timestamp.
        if(lastActionTime == 0){
        	resetToDay1();
        }

        // Runs on its own thread, so init returns before the provider rows exist; the loading flag
        // reports when they are done.
        loadTweets();
        loadHints();
    	
    	save();
	}

	// 画像を挿入する関数
	public void insertMarcusPicture()
	{
		// Decodes a bundled PNG and adds it to the device image collection through MediaStore. An
		// OutOfMemoryError while decoding returns at once; an IOException leaves bmp null, so
		// nothing is inserted.
		ContentResolver cr = context.getContentResolver();
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeStream(context.getAssets().open("gamedata/image/marcus.png"));
		} catch (OutOfMemoryError ex) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bmp != null) {
			MediaStore.Images.Media.insertImage(cr, bmp, "marcus.png", null);
		}
	
	}
    
	public boolean isClearPuzzle(int id) {
		// Linear search; each Integer element is unboxed for the == comparison, so equal values
		// match even outside the Integer cache range.
		if(clearPuzzles != null) {
    		int size = clearPuzzles.size();
    		for(int i = 0; i < size; ++i) {
    			if(clearPuzzles.get(i) == id) {
    				return true;
    			}
    		}
		}
		return false;
	}
    
	public boolean hasItem(int id) {
		// Item.fromIndex indexes the constant array directly, so an id outside 0 to 30 throws
		// ArrayIndexOutOfBoundsException instead of returning false.
		return items.contains(Item.fromIndex(id));
	}
    
	public boolean hasSavedTweet(int id) {
		// Same unboxed linear search as isClearPuzzle; addSavedTweet relies on it to keep ids
		// unique.
		if(savedTweets != null) {
    		int size = savedTweets.size();
    		for(int i = 0; i < size; ++i) {
    			if(savedTweets.get(i) == id) {
    				return true;
    			}
    		}
		}
		return false;
	}
    
	public boolean hasUsedHint(int id) {
		// useHint checks this so that each hint id is charged only once.
		if(usedHints != null) {
    		int size = usedHints.size();
    		for(int i = 0; i < size; ++i) {
    			if(usedHints.get(i) == id) {
    				return true;
    			}
    		}
		}
		return false;
	}
    
	void setDay(int day){
        // Jumps straight to a day with no snapshot: every event, item, point, save and tweet set
        // is rebuilt empty while endings are kept, and the provider timeline is deleted from day 1
        // and reloaded on a background thread.
        this.day = day;
        updateTimestamp();
        day1Events = EnumBits.fromBits(Day1Event.class, Day1Event.values(), 0);
        day2Events = EnumBits.fromBits(Day2Event.class, Day2Event.values(), 0);
        day3Events = EnumBits.fromBits(Day3Event.class, Day3Event.values(), 0);
        day4Events = EnumBits.fromBits(Day4Event.class, Day4Event.values(), 0);
        day5Events = EnumBits.fromBits(Day5Event.class, Day5Event.values(), 0);
        day6Events = EnumBits.fromBits(Day6Event.class, Day6Event.values(), 0);
        day7Events = EnumBits.fromBits(Day7Event.class, Day7Event.values(), 0);
        items = EnumBits.fromBits(Item.class, Item.values(), 0);
        points = EnumBits.fromBits(MapPoint.class, MapPoint.values(), 0);
        saveSlots = EnumBits.fromBits(DaySave.class, DaySave.values(), 0);
        tweetSlots = EnumBits.fromBits(DayTweet.class, DayTweet.values(), 0);
        deleteTweetsFrom(1);

        // Grants the items earlier days would have given; the cases fall through, so day 4 gets
        // circuitBlock4, then blocks 3 to 1, circuitBoard, manual and Rope, and days 5 to 7 add
        // circuitBlock5 on top. Day 2 gets day1Memo and Rope and records endOpening; any other day
        // gets nothing.
        switch(this.day) {
        case 2:
            items.add(Item.day1Memo);
            items.add(Item.Rope);
            endings.add(Ending.endOpening);
            break;
        case 5:
        case 6:
        case 7:
        	items.add(Item.circuitBlock5);
        case 4:
        	items.add(Item.circuitBlock4);
        case 3:
        	items.add(Item.circuitBlock3);
        	items.add(Item.circuitBlock2);
        	items.add(Item.circuitBlock1);
        	items.add(Item.circuitBoard);
            items.add(Item.manual);
            items.add(Item.Rope);
            break;
        default:
        	break;
        }
        // loadHints rereads only when the new day differs from the day hints were last loaded for.
        clearLastView();
        loadHints();
        save();
    }

    /**
     * 今日を最初からやり直す
     */
    public void retryDay() {
    	// On day 4, restoreDayState(3) applies the snapshot taken when day 3 was cleared, which is
    	// the state on entering day 4, and drops saved tweets with ids from 4000 up. Without a
    	// snapshot the flag sets are left as they are and only tweets, counters and the timestamp
    	// change.
    	if (day > 1) {
    		if (blueprints != null) blueprints.clear();
    		restoreDayState(day - 1);
    		// This drops the retried day's timeline from the provider and reloads it, because
    		// restoreDayState restored tweetSlots without that day's bit.
    		deleteTweetsFrom(day);
    		clearLastView();
    	} else {
    		// Day 1 has no earlier snapshot, so all progress is wiped instead; resetProgress
    		// already reloads the timeline through deleteTweetsFrom(1), and this extra loader
    		// waits on the same lock and skips any day already marked.
    		resetProgress();
    		loadTweets();
    	}
    	updateTimestamp();
    	// day is unchanged here, so this call returns at once when hints for the current day are
    	// already loaded.
    	loadHints();
    	// Each retry adds 5 to score, lowering getRemainingScore by 5 until it reaches its floor
    	// of 70; clearing gameOverShown lets currentTime open the game-over screen again later.
    	score += 5;
    	gameOverShown = false;
    	save();
    }

    // 選択肢リストを作って返す（個人の進行状態によって変える）
    public ArrayList<ChoiceEntry> getItemChoices () {
    	ArrayList<ChoiceEntry> choices = new ArrayList<ChoiceEntry>();
    	if (itemNames != null) {
    		for (int i = 0; i < itemNames.size(); ++i) {
    			// The name index doubles as an Item index, so itemNames must not hold more
    			// entries than Item has constants. A choice is shown only while its item is held.
    			if (hasItem(i)) {
    				choices.add(new ChoiceEntry(i, itemNames.text(i)));
    			}
    		}
    	}
    	return choices;
    }

    // 指定IDのヒントテキストを探す
    public HintText findHint(int hintId) {
    	// Linear search over the current day's hints; returns the first match and skips null
    	// entries, or returns null when nothing matches or hints is null.
    	if (hints != null) {
    		for (int i = 0; i< hints.size(); ++i) {
    			HintText hint = hints.get(i);
    			if ((hint != null) && (hint.id.intValue() == hintId)) return hint;
    		}
    	}
    	return null;
    }
    
    public int getHintRest() {
    	return hintRest;
    }
    
    /**
     * One text element of a hint file, with its id, value and img attributes copied as read. Being
     * an inner class, each instance is created through the manager, as loadHints does.
     */
    public class HintText {
        public Integer id;
    	public String value;
    	public String image;
    }
    
    /**
     * 指定のデイにおけるイベント達成フラグを初期化
     * 
     */
    public boolean restoreDayState(int day) {
    	// 日を変えたのでツイートも変える必要がある
    	removeSavedTweetsFrom(day + 1);

    	
    	// すでに保存済みならここから読み出す
    	if(saveSlots.contains(DaySave.fromIndex(day))) {
        	// This restores the snapshot that saveDayState wrote under the day-suffixed keys, such
        	// as "itemState3". Day events and points are not part of the snapshot, so they always
        	// restart empty. day must be 0 to 7, or DaySave.fromIndex throws.
        	day1Events = EnumBits.fromBits(Day1Event.class, Day1Event.values(), 0);
        	day2Events = EnumBits.fromBits(Day2Event.class, Day2Event.values(), 0);    
        	day3Events = EnumBits.fromBits(Day3Event.class, Day3Event.values(), 0);
        	day4Events = EnumBits.fromBits(Day4Event.class, Day4Event.values(), 0);
        	day5Events = EnumBits.fromBits(Day5Event.class, Day5Event.values(), 0);
        	day6Events = EnumBits.fromBits(Day6Event.class, Day6Event.values(), 0);
        	day7Events = EnumBits.fromBits(Day7Event.class, Day7Event.values(), 0);  
            points = EnumBits.fromBits(MapPoint.class, MapPoint.values(), 0);
            // endings, items and tweetSlots come from the day-suffixed keys, with 0 as the
            // fallback value, which yields an empty set.
            endings = EnumBits.fromBits(Ending.class, Ending.values(), gameStore.getInt(context, systemStateKey + String.valueOf(day), 0));
            items = EnumBits.fromBits(Item.class, Item.values(), gameStore.getInt(context, itemStateKey + String.valueOf(day), 0));
            tweetSlots = EnumBits.fromBits(DayTweet.class, DayTweet.values(), gameStore.getInt(context, tweetStateKey + String.valueOf(day), 0));
            // Only fields in memory change here, apart from the saved-tweet removals above, which
            // save on their own; the caller must call save.
            return true;
    	} else {
    		// If there is no snapshot, nothing is changed except the saved tweets after day,
    		// which were already removed above.
    		return false;
    	}
    }
    

    /**
     * 今日までのツイートを読み込む
     */
    void loadTweets() {
    	// Walks days 1 to the current day and, for each day not yet in tweetSlots, parses
    	// gamedata/tweet/dayNtweet.xml and bulk-inserts one provider row per text element.
    	new Thread( new Runnable() {
   		    @Override
   		    public void run() {
   		      // One load or delete of the day tweets runs at a time, locked on the manager, so a
   		      // second loader finds the days the first one marked.
   		      synchronized (GameManager.this) {
   		      loading = true;
             ContentResolver cr = context.getContentResolver();
             for(int day = 1; day <= GameManager.this.day; ++day) {
                 // すでに読み込まれているツイートは読み飛ばす
                 if(tweetSlots.contains(DayTweet.fromIndex(day))) {
                     continue;
                 }
                 // count tracks the text elements parsed for this day; only a day with at least
                 // one is marked in tweetSlots, so a missing or empty file is tried again on the
                 // next load.
                 int count = 0;
                 
                 // These holders persist across the elements of one file, so an element that omits
                 // an attribute reuses the previous element's value.
                 int eventType = -1;
                 String value = "";
                 Integer itemId = 0;
                 Integer userId = 0;
                 Integer time = 0;
                 ArrayList<ContentValues> tweetValueList = new ArrayList<ContentValues>();
                 String filename = String.format("gamedata/tweet/day%dtweet.xml", day);
                 Uri uri = TweetUris.CONTENT_URI;
                 try (InputStream in = context.getAssets().open(filename)) {
                     XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                     factory.setNamespaceAware(true);
                     XmlPullParser parser = factory.newPullParser();
                     parser.setInput(in, "UTF-8");
                     eventType = parser.getEventType();
                     while (eventType != XmlPullParser.END_DOCUMENT) {
                         if  (eventType == XmlPullParser.START_TAG)
                         {
                             String TagName = parser.getName();
                             if (TagName.equalsIgnoreCase("text")) {
                                 for(int i = 0; i < parser.getAttributeCount(); ++i) {
                                     if(parser.getAttributeName(i).equalsIgnoreCase("id")) {
                                         itemId = Integer.parseInt(parser.getAttributeValue(i));

                                     } else if(parser.getAttributeName(i).equalsIgnoreCase("value")) {
                                         value =  parser.getAttributeValue(i);
                                     } else if(parser.getAttributeName(i).equalsIgnoreCase("time")) {
                                         time =  Integer.parseInt(parser.getAttributeValue(i));
                                     } else if(parser.getAttributeName(i).equalsIgnoreCase("user")) {
                                         userId =  Integer.parseInt(parser.getAttributeValue(i));
                                     }
                                 }
                                 
                                 ContentValues values = new ContentValues();
                                 // sent packs day and time as day*1000000 + time*100. For day 3
                                 // and time 1230 that is 3000000 + 123000 = 3123000, inside the
                                 // range deleteTweetsFrom removes for day 3 and later as long as
                                 // time stays below 10000.
                                 values.put("sent",time * 100 + 1000000 * day);
                                 values.put("author_id",userId);
                                 values.put("message",value);
                                 values.put("_id",itemId);
                                 tweetValueList.add(values);
                                 ++count;
                             }
                             
                         }  
                         eventType = parser.next();
                     }
                     
                     ContentValues[] contentValue = new ContentValues[tweetValueList.size()];
                     tweetValueList.toArray(contentValue);
                     
                     // A day's rows go in one bulkInsert after the whole file is parsed; an
                     // exception skips the insert for that day.
                     cr.bulkInsert(uri, contentValue);
                 } catch (IOException e) {
                     e.printStackTrace();
                 } catch (XmlPullParserException e) {
                     e.printStackTrace();
                 } catch (android.database.SQLException e) {
                     e.printStackTrace();
                 }
                 // Marks the day and persists tweetSlots, so a later load or a restart does not
                 // insert the same day's rows again.
                 if (count > 0) {
                     tweetSlots.add(DayTweet.fromIndex(day));
                     save();
                 }
             }
             loading = false;
             // The reload is posted to the Handler, and the activity is copied into a local so
             // that a concurrent null assignment cannot land between the check and the call.
             handler.post(new Runnable() {
				@Override
				public void run() {
					TweetListActivity activity = tweetListActivity;
					if (activity != null) activity.reload();
				}
             });
   		      }
   		    }
   		  } ).start();
    }

    /**
     * 今日のヒントを読み込む
     */
    public void loadHints() {
        // When the day has changed, replaces the list contents with the entries of
        // gamedata/hint/hintN.xml for the current day, for example hint3.xml on day 3.
        if (day == hintsLoadedDay) {
            return;
        }
        if (hints != null) {
            hints.clear();
        } else {
            hints = new ArrayList<HintText>();
        }
        String filename = String.format("gamedata/hint/hint%d.xml", day);
        try (InputStream in = context.getAssets().open(filename)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in, "UTF-8");
            
            // As in loadTweets, attribute values carry over to later elements that omit them, img
            // included.
            int eventType = -1;
            Integer itemId = 0;
        	String value = "";
	        String img = "";
            eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if  (eventType == XmlPullParser.START_TAG)
                {
                    String TagName = parser.getName();
                    if (TagName.equalsIgnoreCase("text")) {
                        for(int i = 0; i < parser.getAttributeCount(); ++i) {
                            if(parser.getAttributeName(i).equalsIgnoreCase("id")) {
                                itemId = Integer.parseInt(parser.getAttributeValue(i));
                            } else if(parser.getAttributeName(i).equalsIgnoreCase("value")) {
                                value =  parser.getAttributeValue(i);
                            } else if(parser.getAttributeName(i).equalsIgnoreCase("img")) {
                                img =  parser.getAttributeValue(i);                                        
                            }
                        }
                        HintText hint = new HintText();
                        hint.id = itemId;
                        hint.value = value;
                        hint.image = img;
                        hints.add(hint);
                    }
                    
                }  
                eventType = parser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (android.database.SQLException e) {
            e.printStackTrace();
        }
        // hintsLoadedDay is updated even when the file is missing or fails to parse, so the same
        // day is not read again until the day changes or init resets it to 0.
        hintsLoadedDay = day;
    }
    
    public Class<?> getLastView() {
    	// Returns the stored screen class, or null when none was stored or it was cleared.
    	return appStore.getClassValue(context, lastViewKey, null);
    }
    
    public void setLastView(Class<?> cls) {
    	appStore.putClass(context, lastViewKey, cls);
    }
    
    public void clearLastView() {
    	appStore.putClass(context, lastViewKey, null);
    }
    
    /**
     * 指定のデイ以降の保存済みツイートを削除する。
     * @param day 削除を始めるデイ
     */
    public void removeSavedTweetsFrom(int day) {
		// Ids are collected first and removed in a second loop, so the list is not changed while
		// it is being indexed. Example: day 4 removes every saved id from 4000 up, and each
		// removal calls save separately.
		if (savedTweets != null) {
			ArrayList<Integer> removeList = new ArrayList<Integer>();

			int size = savedTweets.size();
			for (int i = 0; i < size; ++i) {
				Integer tweetId = savedTweets.get(i);
				if (tweetId.intValue() >= day * 1000) {
					removeList.add(tweetId);
				}
			}

			int count = removeList.size();
			for (int i = 0; i < count; ++i) {
				removeSavedTweet(removeList.get(i));
			}
		}
	}
    
    /**
     * 保存された状態を読み込む
     */
    public void loadSettings() {
    	// Each read passes the current field as its fallback, so init's defaults survive wherever
    	// a key is absent; app-level flags come from appStore and progress comes from gameStore.
    	isFirstRunFlag = appStore.getBoolean(context, isFirstRunKey, isFirstRunFlag);
    	isPurchased = appStore.getBoolean(context, isPurchasedKey, isPurchased);
    	isExpired = appStore.getBoolean(context, isExpiredKey, isExpired);
    	gameVersion = appStore.getInt(context, gameVersionKey, gameVersion);

		playerName = gameStore.getString(context, playerNameKey,
				playerName);

		// ゲーム進行状態をロード
		lastActionTime = gameStore.getLong(context, todayDateKey, lastActionTime);
		score = gameStore.getInt(context, scoreKey, score);
		day = gameStore.getInt(context, todayKey, day);
		// Each day's event set is rebuilt from the int stored under its key, and 0 gives an empty
		// set.
		day1Events = EnumBits.fromBits(Day1Event.class, Day1Event.values(),
				gameStore.getInt(context, gameState1Key, 0));
		day2Events = EnumBits.fromBits(Day2Event.class, Day2Event.values(),
				gameStore.getInt(context, gameState2Key, 0));
		day3Events = EnumBits.fromBits(Day3Event.class, Day3Event.values(),
				gameStore.getInt(context, gameState3Key, 0));
		day4Events = EnumBits.fromBits(Day4Event.class, Day4Event.values(),
				gameStore.getInt(context, gameState4Key, 0));
		day5Events = EnumBits.fromBits(Day5Event.class, Day5Event.values(),
				gameStore.getInt(context, gameState5Key, 0));
		day6Events = EnumBits.fromBits(Day6Event.class, Day6Event.values(),
				gameStore.getInt(context, gameState6Key, 0));
		day7Events = EnumBits.fromBits(Day7Event.class, Day7Event.values(),
				gameStore.getInt(context, gameState7Key, 0));
		endings = EnumBits.fromBits(Ending.class, Ending.values(),
				gameStore.getInt(context, systemStateKey, 0));
		items = EnumBits.fromBits(Item.class, Item.values(),
				gameStore.getInt(context, itemStateKey, 0));
		points = EnumBits.fromBits(MapPoint.class, MapPoint.values(),
				gameStore.getInt(context, pointStateKey, 0));
		saveSlots = EnumBits.fromBits(DaySave.class, DaySave.values(),
				gameStore.getInt(context, saveStateKey, 0));
		tweetSlots = EnumBits.fromBits(DayTweet.class, DayTweet.values(),
				gameStore.getInt(context, tweetStateKey, 0));
    	savedTweets = gameStore.getIntList(context, savedTweetKey);
    	usedHints = gameStore.getIntList(context, usedHintKey);
    	clearPuzzles = gameStore.getIntList(context, clearPuzzleKey);
    	// hintRest is read from appStore, not gameStore, matching where save writes it.
    	hintRest = appStore.getInt(context, hintRestKey, hintRest);
		// blueprints must be non-null here; init creates it before calling this. After the adds
		// below the list holds exactly five entries.
		if (blueprints != null) blueprints.clear();
    	String blueprint = new String();
    	// blueprint is each read's fallback and is then replaced by the result, so an absent key
    	// repeats the previous key's value; the entries are added as separate String copies.
    	blueprint = gameStore.getString(context, blueprintKey1,blueprint);
    	blueprints.add(new String(blueprint));
    	blueprint = gameStore.getString(context, blueprintKey2,blueprint);
    	blueprints.add(new String(blueprint));
    	blueprint = gameStore.getString(context, blueprintKey3,blueprint);
    	blueprints.add(new String(blueprint));
    	blueprint = gameStore.getString(context, blueprintKey4,blueprint);
    	blueprints.add(new String(blueprint));
    	blueprint = gameStore.getString(context, blueprintKey5,blueprint);
    	blueprints.add(new String(blueprint));
    	
    }
    
    private void updateTimestamp() {
    	// Stamps the current wall-clock time; isDayOver compares its calendar date with today's.
    	lastActionTime = new Date().getTime();
    }
    
    /**
     * プリファレンスからの読み込みを行う
     */
    public void loadSettingsFromPrefs() {
    	// Reads sound settings from the default shared preferences supplied by DbSetup; only the
    	// sound flag falls back to false, while the others fall back to their current field
    	// values.
    	SharedPreferences prefs = DbSetup.getDefaultSharedPreferences();
		soundDisabled = prefs.getBoolean(disableSoundKey, false);
    	bgmDisabled = prefs.getBoolean(disableBgmKey, bgmDisabled);
    	tweetBgmDisabled = prefs.getBoolean(disableTweetBgmKey, tweetBgmDisabled);
    	soundVolume = prefs.getInt(soundLevelKey, soundVolume);
    	bgmVolume = prefs.getInt(bgmLevelKey, bgmVolume);    	
    }
    
    /**
     * 最後のアクセス日から日付が変わったかを調べる。
     * クリア済みなら日を進め、未クリアならtrueを返す。
     * 依存変数：lastActionTime 
     * 設定変数：day
     */
    public boolean isDayOver() {
    	// 最後のアクセスが同じ日にち以外の場合、Dayを進める
    	long now = new Date().getTime();
    	// Dates are packed as year*10000 + month*100 + day of month, so integer order follows
    	// calendar order; Calendar.MONTH counts from 0, hence the +1. Any later local date than
    	// the last action counts as a new day.
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(now);
    	int nowDate = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH)+1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    	calendar.setTimeInMillis(lastActionTime);
    	int oldDate = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH)+1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    	calendar.clear();
		if (nowDate > oldDate) {
			boolean clear = false;
			// A day counts as cleared when its clear event is set, or gameClear on day 7; days
			// outside 1 to 7 never end.
			switch(day) {
			case 1:
				clear = day1Events.contains(Day1Event.clear);
				break;
			case 2:
				clear = day2Events.contains(Day2Event.clear);
				break;
			case 3:
				clear = day3Events.contains(Day3Event.clear);
				break;
			case 4:
				clear = day4Events.contains(Day4Event.clear);
				break;
			case 5:
				clear = day5Events.contains(Day5Event.clear);
				break;
			case 6:
				clear = day6Events.contains(Day6Event.clear);
				break;
			case 7:
				clear = day7Events.contains(Day7Event.gameClear);
				break;
			default:
				return false;
			}
			// An uncleared day returns true, and currentTime then opens the game-over screen. A
			// cleared day below 7 is snapshotted under its own number and advanced, which stamps a
			// new lastActionTime, so the next check on the same date returns false; a cleared day
			// 7 just returns false.
			if (!clear) {
				return true;
		    } else if (day < 7) {
				// 保存して日付を進める
				saveDayState(day);
				advanceDay();
				loadTweets();
				loadHints();
			}
		}
		return false;
    }
    
    public void openGameOver() {
		// FLAG_ACTIVITY_NEW_TASK is needed because context is the application context rather than
		// an activity; NO_HISTORY keeps the screen out of the back stack.
		Intent intent = new Intent(context,GameOverActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(intent);
    }

    /*
     * 設定データ読み込み後に、時間を動かして
     * 日付が過ぎていたら、有効なデイリーイベントがなかった場合、失敗とする
     */
    public long currentTime() {
    	// Returns the time read before the day check; each call may advance the day or open game
    	// over, the latter once until retryDay, so getters built on it such as getClockMinutes and
    	// formatTimeKey have side effects.
    	long now = new Date().getTime();
    	// 保存日にちを進めるとか、内部ロジックを処理する
    	if (!gameOverShown) {
        	if (isDayOver()) {
        		gameOverShown = true;
        		openGameOver();
        	}
    	}
    	return now;
    }

    private void advanceDay() {
    	// Each new day adds one hint use; the caller loads that day's tweets and hints.
    	++day;
    	++hintRest;
    	updateTimestamp();
    	save();
    }
    
    private void resetToDay1() {
		// Saves at once, so a restart after this point begins at day 1 with a fresh timestamp.
		day = 1;
    	updateTimestamp();
    	save();
	}
    
    private void resetProgress() {
    	// Unlike setDay, this also empties endings and the player name, deletes the whole timeline
    	// from day 1, and finally clears gameStore and a PrefStore built with no name.
    	resetToDay1();

    	day1Events = EnumBits.fromBits(Day1Event.class, Day1Event.values(), 0);
        day2Events = EnumBits.fromBits(Day2Event.class, Day2Event.values(), 0);    
        day3Events = EnumBits.fromBits(Day3Event.class, Day3Event.values(), 0);
        day4Events = EnumBits.fromBits(Day4Event.class, Day4Event.values(), 0);
        day5Events = EnumBits.fromBits(Day5Event.class, Day5Event.values(), 0);
        day6Events = EnumBits.fromBits(Day6Event.class, Day6Event.values(), 0);
        day7Events = EnumBits.fromBits(Day7Event.class, Day7Event.values(), 0);  
        endings = EnumBits.fromBits(Ending.class, Ending.values(), 0);
        items = EnumBits.fromBits(Item.class, Item.values(), 0);
        points = EnumBits.fromBits(MapPoint.class, MapPoint.values(), 0);
        saveSlots = EnumBits.fromBits(DaySave.class, DaySave.values(), 0);
        tweetSlots = EnumBits.fromBits(DayTweet.class, DayTweet.values(), 0);
		if (blueprints != null) blueprints.clear();
    	playerName = null;
    	deleteTweetsFrom(1);
    	loadHints();
    	
    	clearLastView();
    	
    	save();
    	
		gameStore.clear(context);
		new PrefStore().clear(context);
    }
    
    public void saveDayState(int day) {
    	// Writes the snapshot only once per day: once a day is in saveSlots, later calls do
    	// nothing, so the first save after clearing a day wins. Example: saveDayState(3) writes
    	// systemState3, itemState3 and tweetState3.
    	if(!initialized) {
    		return;
    	}
    	//過去のデイリーでないことを確認する
    	if(!saveSlots.contains(DaySave.fromIndex(day))) {
            gameStore.putInt(context, systemStateKey + String.valueOf(day), EnumBits.toBits(endings));
            gameStore.putInt(context, itemStateKey + String.valueOf(day), EnumBits.toBits(items));
            gameStore.putInt(context, tweetStateKey + String.valueOf(day), EnumBits.toBits(tweetSlots));
            // Saveしたことを控える
            saveSlots.add(DaySave.fromIndex(day));
            // ポイントの状態をリセットする
            points = EnumBits.fromBits(MapPoint.class, MapPoint.values(), 0);
            save();
		}
    }

    public String formatTimeKey() {
        // Builds the day followed by two-digit hour, minute and second: day 3 at 09:05:07 gives
        // "3090507". currentTime runs before getDay, so the day is read after any advance it
        // makes.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime());
        String ret = String.format("%01d%02d%02d%02d",getDay(), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        cal.clear();
        return ret;
    }
    
    public String formatDay(int d) {
    	// Labels story day d with a fixed month and a two-digit day of month equal to d + 24.
    	return String.format("8月%02d日", d + 25 - 1);
    }
    
    public String formatWithPlayerName(String format) {
    	// Substitutes playerName into the format; a null name is formatted as the text null.
    	return String.format(format, playerName);
    }
    
	public String getItemText(int id) {
		// Returns null until loadItems has created itemNames.
		return itemNames != null ? itemNames.text(id) : null;
	}
    
    /**
     * ぜんぶ保存する
     */
    public void save() {
    	if(!initialized) {
    		return;
    	}
    	// All stores are written from a new thread that reads the fields as they are at that
    	// moment; every call starts its own thread.
    	new Thread(new Runnable() {

			@Override
			public void run() {
		    	appStore.putBoolean(context, isFirstRunKey, isFirstRunFlag);
		    	appStore.putBoolean(context, isPurchasedKey, isPurchased);
		    	appStore.putBoolean(context, isExpiredKey, isExpired);

		    	appStore.putBoolean(context, disableSoundKey, soundDisabled);
		    	appStore.putBoolean(context, disableBgmKey, bgmDisabled);
		    	appStore.putInt(context, gameVersionKey, gameVersion);
		    	appStore.putBoolean(context, disableTweetBgmKey, tweetBgmDisabled);
		    	appStore.putInt(context, soundLevelKey, soundVolume);
		    	appStore.putInt(context, bgmLevelKey, bgmVolume);
		    	// ゲームデータを保存
		    	gameStore.putInt(context, scoreKey, score);
		    	gameStore.putLong(context, todayDateKey, lastActionTime);
		    	gameStore.putInt(context, todayKey, day);
		    	gameStore.putString(context, playerNameKey, playerName);
		    	gameStore.putInt(context, gameState1Key, EnumBits.toBits(day1Events));
		    	gameStore.putInt(context, gameState2Key, EnumBits.toBits(day2Events));
		    	gameStore.putInt(context, gameState3Key, EnumBits.toBits(day3Events));
		    	gameStore.putInt(context, gameState4Key, EnumBits.toBits(day4Events));
		    	gameStore.putInt(context, gameState5Key, EnumBits.toBits(day5Events));
		    	gameStore.putInt(context, gameState6Key, EnumBits.toBits(day6Events));
		    	gameStore.putInt(context, gameState7Key, EnumBits.toBits(day7Events));
		    	gameStore.putInt(context, systemStateKey, EnumBits.toBits(endings));
		    	gameStore.putInt(context, itemStateKey, EnumBits.toBits(items));
		    	gameStore.putInt(context, pointStateKey, EnumBits.toBits(points));
		    	gameStore.putInt(context, saveStateKey, EnumBits.toBits(saveSlots));
		    	gameStore.putInt(context, tweetStateKey, EnumBits.toBits(tweetSlots));
		    	gameStore.putIntList(context, savedTweetKey, savedTweets);
		    	gameStore.putIntList(context, usedHintKey, usedHints);
		    	gameStore.putIntList(context, clearPuzzleKey, clearPuzzles);
		    	appStore.putInt(context, hintRestKey, hintRest);
		    	
		    	// Writes only the indexes the list has; for a shorter list, the keys beyond its
		    	// size keep whatever they held before.
		    	if(blueprints != null){
    	        if(blueprints.size() > 0)  gameStore.putString(context, blueprintKey1, blueprints.get(0));
   	        	if(blueprints.size() > 1)  gameStore.putString(context, blueprintKey2, blueprints.get(1));
      	        if(blueprints.size() > 2)  gameStore.putString(context, blueprintKey3, blueprints.get(2));
      	        if(blueprints.size() > 3)  gameStore.putString(context, blueprintKey4, blueprints.get(3));
      	        if(blueprints.size() > 4)  gameStore.putString(context, blueprintKey5, blueprints.get(4));
		    	}
			}
    		
		}).start();

    }
    
    /**
     * Inserts the rows of gamedata/tweet/storytwNNN.xml, with storyId zero-padded to three digits,
     * timed relative to now: each time attribute is added to the current hours*100+minutes. At
     * 13:45 with time 5 that gives 1350, stored as sent 135000 + day*1000000.
     */
    public void loadStoryTweets(final int storyId) {
    	new Thread( new Runnable() {
   		    @Override
   		    public synchronized void run() {
   		    	loading = true;
   		    	String filename = String.format("gamedata/tweet/storytw%03d.xml", storyId);
   		    	ContentResolver cr = context.getContentResolver();
   		    	Uri uri = TweetUris.CONTENT_URI;
   		    	try (InputStream in = context.getAssets().open(filename)) {
   		    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
   		    		factory.setNamespaceAware(true);
   		    		XmlPullParser parser = factory.newPullParser();
   		    		parser.setInput(in, "UTF-8");
   		    		int eventType = parser.getEventType();

   		    		// XMLから読み込む
   		    		String value = "";
   		    		Integer itemId = 0;
   		    		Integer userId = 0;
   		    		Integer time = 0;

   		    		ArrayList<ContentValues> tweetValueList = new ArrayList<ContentValues>();

   		    		while (eventType != XmlPullParser.END_DOCUMENT) {
   		    			if  (eventType == XmlPullParser.START_TAG)
   		    			{
   		    				String TagName = parser.getName();
   		    				if (TagName.equalsIgnoreCase("text")) {
   		    					for(int i = 0; i < parser.getAttributeCount(); ++i) {
   		    						if(parser.getAttributeName(i).equalsIgnoreCase("id")) {
   		    							itemId = Integer.parseInt(parser.getAttributeValue(i));
   		    						} else if(parser.getAttributeName(i).equalsIgnoreCase("value")) {
   		    							value =  parser.getAttributeValue(i);
   		    						} else if(parser.getAttributeName(i).equalsIgnoreCase("time")) {
   		    							time = Integer.parseInt(parser.getAttributeValue(i));
   		    						} else if(parser.getAttributeName(i).equalsIgnoreCase("user")) {
   		    							userId =  Integer.parseInt(parser.getAttributeValue(i));
   		    						}
   		    					}

   		    					// getClockHhmm goes through currentTime, so each parsed element
   		    					// can trigger the day check.
   		    					int day = getDay();
   		    					time = time + getClockHhmm();

   		    					ContentValues values = new ContentValues();
   		    					values.put("sent", time * 100 + day * 1000000);
   		    					values.put("author_id",userId);
   		    					values.put("message",value);
   		    					values.put("_id",itemId);
   		    					tweetValueList.add(values);
   		    				}
   		    			}  
   		    			eventType = parser.next();
   		    		}

   		    		ContentValues[] contentValue = new ContentValues[tweetValueList.size()];
   		    		tweetValueList.toArray(contentValue);

   		    		cr.bulkInsert(uri, contentValue);
   		    	} catch (IOException e) {
   		    		e.printStackTrace();
   		    	} catch (XmlPullParserException e) {
   		    		e.printStackTrace();
   		    	} catch (android.database.SQLException e) {
   		    		e.printStackTrace();
   		    	}
   		    	loading = false;
   		    }
    	} ).start();
    }
    
    /**
     * 保存済みのツイートを追加する
     */
    public void addSavedTweet(int tweetId) {
    	// New ids go to the front, keeping the list newest first; an id already present is ignored
    	// and nothing is saved.
    	if(!hasSavedTweet(tweetId)) {
    		savedTweets.add(0, tweetId);
    		save();
    	}
    }
    
    /**
     * 保存済みのツイートを削除する
     */
    public void removeSavedTweet(int tweetId) {
		// Removes only the first matching entry and saves; an absent id changes nothing and saves
		// nothing.
		if(savedTweets != null) {
    		int size = savedTweets.size();
    		for(int i = 0; i < size; ++i) {
    			if(savedTweets.get(i) == tweetId) {
    				savedTweets.remove(i);
    	    		save();
    				return;
    			}
    		}
		}
    }

    /**
     * 指定のデイ以降のツイートを削除し、読み込み直す
     */
    void deleteTweetsFrom(final int day) {
    	new Thread( new Runnable() {
   		    @Override
   		    public void run() {
   		      synchronized (GameManager.this) {
   		    	loading = true;
   		    	ContentResolver cr = context.getContentResolver();
   		    	Uri uri = TweetUris.CONTENT_URI;
   		    	QueryBuilder q = new QueryBuilder();
   		        // Deletes provider rows with sent at or above day*1000000, for example 3000000 and
   		        // up for day 3, so every row of that day and later goes, matching the sent
   		        // encoding in loadTweets.
   		        q.add("sent >= ?", new String[] {String.format("%d", day * 1000000)}, 1);
   		        cr.delete(uri, q.selection, q.selectionArgs);	
   		        // The deleted days count as not loaded, whichever loader takes its turn first.
   		        for (int d = day; d < DayTweet.values().length; ++d) tweetSlots.remove(DayTweet.fromIndex(d));
   		        loading = false;
           		// loadTweets starts another thread, which blocks on the same lock until this one
           		// leaves and then reinserts the deleted days up to the current day.
           		loadTweets();
   		      }
   		    }
    	}).start();
    }

    /**
     * クリア済みパズルを追加する
     */
    public void addClearPuzzle(int puzzleId) {
            // 0 is never recorded as a cleared puzzle; any other id is added once and saved.
            if(puzzleId == 0) return;
            if(!isClearPuzzle(puzzleId)) {
                    clearPuzzles.add(puzzleId);
                    save();
            }
    }

	void setPlayerName(String name) {
		// Persisted at once; formatWithPlayerName substitutes this value.
		playerName = name;
		save();
	}

	public void useHint(int hintId) {
		// Charges a hint only when its id is new and uses remain; a repeated id or a count of 0
		// leaves everything unchanged and unsaved.
		if(!hasUsedHint(hintId) && hintRest > 0) {
			usedHints.add(hintId);
			--hintRest;
			save();
		}
	}
	
	/**
	 * Item display names indexed by item id; getItemChoices and getItemText read it.
	 */
	private StoryData itemNames = null;
	
	public void loadItems(String filename) {
		// Creates the holder on first use and loads into it; parse and IO errors are printed, not
		// thrown.
		if (itemNames == null) {
			itemNames = new StoryData();
		}
		try {
			itemNames.load(context, filename);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
     * アイテム情報
     */
	public void loadUserData(String filename) {
		// Same lazy creation as loadItems, but with no exceptions caught here.
		if (userData == null) {
			userData = new ItemData();
		}
		userData.load(context, filename);
	}
	
	/**
     * BGM を再生する。
     * @param resId　再生したいBGMの番号
     * @param playOnce　falseなら繰り返し再生する。trueなら、再生してもループしない。
     */
    public void playBgm(Context context, int resId, boolean playOnce) {
    	SharedPreferences prefs = DbSetup.getDefaultSharedPreferences();
		// The off switch is read from the default shared preferences on every call, not from
		// bgmDisabled. A request for the id already playing is ignored, so repeated calls do not
		// restart the track.
		if (prefs.getBoolean(disableBgmKey, false)) return;
		if (bgmPlayer != null && resId == bgmId) {
			// 同じBGMをかけようとしている場合は何もしない
			return;
		}
		
		// 以前かかっていたBGM再生を停止する。
		stopBgm();
		
    	String resName = "";
    	// bgmId is set before the id is checked, so an id outside 1 to 8 stops the old track,
    	// starts nothing and leaves that id recorded.
    	bgmId = resId;
    	switch (resId) {
    	case 1:
    		resName = "bgm01";
    		break;
    	case 2:
    		resName = "bgm02";
    		break;
    	case 3:
        	resName = "bgm03";
        	break;
    	case 4:
    		resName = "bgm04";
    		break;
    	case 5:
    		resName = "ground";
    		break;
    	case 6:
    		resName = "bgm05";
    		break;
    	case 7:
    		resName = "bgm06";
    		break;
    	case 8:
    		resName = "bgm07";
    		break;
    	default:
    		return;
    	}

		if (resName.length() > 0) {
			try {
  				AssetFileDescriptor afd;
  				switch (resId) {
  				default:
  					afd = context.getAssets().openFd("gamedata/sound/" + resName + ".m4a");
  					break;
  				}
  				bgmPlayer = new MediaPlayer();
  				bgmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
  				bgmPlayer.prepare();
  				// The volume percent maps to MediaPlayer's 0 to 1 scale: bgmVolume 50 gives 0.5f
  				// on both channels. Looping is on unless playOnce is true.
  				bgmPlayer.setVolume(bgmVolume / 100.0f, bgmVolume / 100.0f);
  				bgmPlayer.setLooping(!playOnce ? true : false);
  				bgmPlayer.start();
  			} catch (IllegalArgumentException e) {
  				e.printStackTrace();
  			} catch (IllegalStateException e) {
  				e.printStackTrace();
  			} catch (IOException e) {
  				e.printStackTrace();
  			}
      	}
    }

    public void updateBgmVolume() {
    	// Applies a changed bgmVolume to the playing track; with nothing playing, the new value
    	// takes effect at the next playBgm.
    	if (bgmPlayer != null) {
        	bgmPlayer.setVolume(bgmVolume / 100.0f, bgmVolume / 100.0f);
    	}
    }

    public void stopBgm() {
		if (bgmPlayer != null) {
			// The player is released and dropped, since it cannot be reused; playBgm always builds
			// a new one.
			bgmPlayer.stop();
			bgmPlayer.release();
			bgmPlayer = null;
		}
		bgmId = 0;
    }

	public void playSe(Context context, int soundId) {
    	SharedPreferences prefs = DbSetup.getDefaultSharedPreferences();
		if (prefs.getBoolean(disableSoundKey, false)) return;
		
		// Only one effect plays at a time: starting any effect, even an unknown id, first stops
		// and releases the previous one. Ids 1 to 22 map to files in gamedata/sound and play once
		// at soundVolume/100.
		stopSe();
    	String resName = "";
    	switch (soundId) {
    	case 1:
    		resName = "getitem";
    		break;
    	case 2:
    		resName = "enabletweet";
    		break;
    	case 3:
    		resName = "door";
    		break;
    	case 4:
    		resName = "clear";
    		break;
    	case 5:
    		resName = "gameover";
    		break;
    	case 6:
    		resName = "doorheavy";
    		break;
    	case 7:
    		resName = "knock";
    		break;
    	case 8:
    		resName = "button";
    		break;
    	case 9:
    		resName = "electric";
    		break;
    	case 10:
    		resName = "movepiece";
    		break;
    	case 11:
    		resName = "phonecall";
    		break;
    	case 12:
    		resName = "phonering";
    		break;
    	case 13:
    		resName = "piecefit";
    		break;
    	case 14:
    		resName = "pushphone";
    		break;
    	case 15:
    		resName = "remember";
    		break;
    	case 16:
    		resName = "runaway";
    		break;
    	case 17:
    		resName = "siren";
    		break;
    	case 18:
    		resName = "startgingle";
    		break;
    	case 19:
    		resName = "switchon";
    		break;
    	case 20:
    		resName = "telcall";
    		break;
    	case 21:
    		resName = "hakushu";
    		break;
    	case 22:
    		resName = "treasure";
    		break;

    	default:
    		return;
    	}

		if (resName.length() > 0) {
			try {
				AssetFileDescriptor afd;
  				switch (soundId) {
  				default:
  					afd = context.getAssets().openFd("gamedata/sound/" + resName + ".m4a");
  					break;
  				}
  				sePlayer = new MediaPlayer();
  				sePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
  				sePlayer.prepare();
  				sePlayer.setVolume(soundVolume / 100.0f, soundVolume / 100.0f);
  				sePlayer.setLooping(false);
  				sePlayer.start();
  			} catch (IllegalArgumentException e) {
  				e.printStackTrace();
  			} catch (IllegalStateException e) {
  				e.printStackTrace();
  			} catch (IOException e) {
  				e.printStackTrace();
  			}
      	}
    }
    
    public void stopSe() {
		if (sePlayer != null) {
			sePlayer.stop();
			sePlayer.release();
			sePlayer = null;
		}
    }

    /**
     * isDayOver treats the clear constant as the sign that day 1 was finished; the later day enums
     * keep the same convention through day 6.
     */
    public enum Day1Event {
        meetMarcus,
        meetEsmond,
        meetLeroy,
        comeMantion,
        enterShopping,
        enterStation,
        clearStation,
        clearCookie,
        enterMantion,
        enterMantionFirst,
        enterGuestroom,
        clickGuestroomMemo,
        cantExitFirst,
        enterRoom1,
        clearPaper,
        clearDinning,
        enterDinning,
        enterRoom2,
        clearTiltBlock,
        clearTiltBlockMessage,
        clearLibrary,
        enterLibrary,
        showLastMemo,
        clearGuestroom,
        clearGuestroomMessage,
        exitMantion,
        tuningRadio,
        LeroyTweet1,
        clear,
        showMovie,
        showDayClear;

        static Day1Event[] VALUES = Day1Event.class.getEnumConstants();
    }

    public enum Day2Event {
        day2,
        meetMarcus,
        listenRadio,
        clearPolyomio,
        showClearPolyomioMes,
        clearCylinder,
        clearCylinderMes,
        clearLightbox,
        clearLightboxMes,
        clearRadio,
        clearRadioMes,
        clearClock,
        clearRoom,
        clearTelephon,
        clearTenkey,
        clearTenkeyMes,
        circuitManualMes,
        rememberEnter,
        clearBoard,
        clearBoardMes,
        clear,
        circuitBoardMes;

        static Day2Event[] VALUES = Day2Event.class.getEnumConstants();
    }

    public enum Day3Event {
        GameState_day3,
        meetMarcus,
        talkMayor,
        meeting,
        lookMemo,
        clearMemo,
        clearMemoMes,
        clearAttacheCase,
        clearAttacheCaseMes,
        clearMap,
        clearMapMes,
        rememberBetsujin,
        callMayer,
        callMayerMes,
        circuitVoiceChanger,
        circuitVoiceChangerMes,
        clear;

        static Day3Event[] VALUES = Day3Event.class.getEnumConstants();
    }

    public enum Day4Event {
        GameState_day4,
        meetMarcus,
        comeSchool,
        rememberMistery,
        enterYashiki,
        examineMystery,
        rememberWarent,
        rememberWarentMes,
        enterRikashitsu,
        clearSkelton,
        clearSkeltonMes,
        enterBijutsu,
        clearStatue,
        clearStatueMes,
        enterKyositsu,
        clearBlackboard,
        clearBlackboardMes,
        enterOngakusitsu,
        clearKeyPuzzle,
        clearKeyPuzzleMes,
        clearPiano,
        clearPianoMes,
        enterSecretRoom,
        clearBox,
        clearBoxMes,
        clear;

        static Day4Event[] VALUES = Day4Event.class.getEnumConstants();
    }

    public enum Day5Event {
        GameState_day5,
        meetMarcus,
        comeJyosui,
        meetWarrent,
        enterYashiki,
        findBook,
        clearWarehouse,
        clearWarehouseMes,
        enterWarehouse,
        angelaGoHome,
        clearWaterPlant,
        clearWaterPlantMes,
        enterWaterPlant,
        circuitSiren,
        circuitSirenMes,
        clear;

        static Day5Event[] VALUES = Day5Event.class.getEnumConstants();
    }

    public enum Day6Event {
        day6,
        meetMarcus,
        clearNatarie,
        gotoShopping,
        angelaCipher,
        angelaMemo,
        telephoneAngela,
        telephoneAngelaMes,
        clearBookshelf,
        clearBookshelfMes,
        enterPath,
        clearSecretRoom,
        clearSecretRoomMes,
        enterBasement,
        lookAngela,
        clearAngela,
        clearAngelaMes,
        clear;

        static Day6Event[] VALUES = Day6Event.class.getEnumConstants();
    }

    /**
     * Day 7 has no clear constant; isDayOver uses gameClear instead, and no day follows it.
     */
    public enum Day7Event {
        day7,
        meetMarcus,
        findBomb,
        enterNumber,
        enterNumberMes,
        sawSecretbase,
        clearSecretDoor,
        clearSecretDoorMes,
        enterUnderPath,
        comeGakubuchi,
        clearUnderPath,
        clearUnderPathMes,
        clearUnderpathDoor,
        clearUnderpathDoorMes,
        meetGordon,
        rememberHarbie,
        clearStangun,
        clearStangunMes,
        comeMayor,
        enterMantion,
        sawPicture,
        gameClear;

        static Day7Event[] VALUES = Day7Event.class.getEnumConstants();
    }

    /**
     * setDay adds endOpening when jumping to day 2; setDay keeps endings, while resetProgress
     * empties them.
     */
    public enum Ending {
        endOpening,
        clearGame,
        end;

        static Ending[] VALUES = Ending.class.getEnumConstants();
    }

    /**
     * Constant order defines the ids used by hasItem and getItemChoices: Rope is 0 and
     * warehouseHint is 29.
     */
    public enum Item {
        Rope,
        cookie,
        day1Memo,
        sheet1,
        sheet2,
        sheet3,
        circuitBlock1,
        circuitBlock2,
        circuitBlock3,
        circuitBlock4,
        circuitBlock5,
        circuitBoard,
        mayorSchedule,
        mathMemo,
        manual,
        attacheCase,
        bluePrint,
        timeTable,
        angelaBag,
        bombCipher,
        pianoSheet1,
        pianoSheet2,
        pianoSheet3,
        esmondDiary,
        mysteryPicture,
        telephoneMemo,
        leloyMemo,
        angelaLockMemo,
        angelaTelephoneMemo,
        warehouseHint,
        end;

        static Item[] VALUES = Item.class.getEnumConstants();

        /**
         * There is no bounds check: an index outside the constant array throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Item fromIndex(int index) {
            return VALUES[index];
        }
    }

    /**
     * saveDayState, restoreDayState and setDay all empty the point set, so map points never
     * outlast a day change.
     */
    public enum MapPoint {
        point01,
        point02,
        point03,
        point04,
        point05,
        point06,
        point07,
        point08,
        point09,
        point10,
        point11,
        point12;

        static MapPoint[] VALUES = MapPoint.class.getEnumConstants();

        public static MapPoint fromIndex(int index) {
            return VALUES[index];
        }
    }

    /**
     * day0 sits at index 0, so fromIndex(day) lines up with day numbers 1 to 7 wherever
     * saveDayState and restoreDayState pass the day directly.
     */
    public enum DaySave {
        day0,
        day1,
        day2,
        day3,
        day4,
        day5,
        day6,
        day7;

        static DaySave[] VALUES = DaySave.class.getEnumConstants();

        public static DaySave fromIndex(int index) {
            return VALUES[index];
        }
    }

    /**
     * deleteTweetsFrom unmarks indexes up to values().length, so days 1 to 7 are the only days
     * loadTweets can mark and reload.
     */
    public enum DayTweet {
        day0,
        day1,
        day2,
        day3,
        day4,
        day5,
        day6,
        day7;

        static DayTweet[] VALUES = DayTweet.class.getEnumConstants();

        public static DayTweet fromIndex(int index) {
            return VALUES[index];
        }
    }
}
