/*
 * Offers recently entered search queries as suggestions. DATABASE_MODE_QUERIES stores only the
 * query text, with no second line.
 */
package jp.fentara.oneweekgame002;

import android.content.SearchRecentSuggestionsProvider;

/**
 * 最近検索した言葉を検索候補として出す
 */
public class TimelineSuggestionProvider extends SearchRecentSuggestionsProvider {
	public TimelineSuggestionProvider() {
		setupSuggestions("jp.fentara.oneweekgame002.TimelineSuggestionProvider", DATABASE_MODE_QUERIES);
	}
}
