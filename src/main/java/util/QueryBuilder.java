/*
 * Joins clauses into one selection string and collects their arguments in the same order. reset
 * returns it to an empty state.
 */
package util;

import java.util.ArrayList;

/**
 * 条件を ( ) でくくって AND でつなぎ、引数を順に並べる
 */
public class QueryBuilder {
	/** 追加した条件の数 */
	public int clauseCount;
	public String selection;
	public String[] selectionArgs;

	private final ArrayList<String> args = new ArrayList<String>();

	public QueryBuilder() {
		reset();
	}

	public void reset() {
		clauseCount = 0;
		selection = null;
		selectionArgs = null;
		args.clear();
	}

	/** clause の ? に params の先頭 count 個が入る */
	public void add(String clause, String[] params, int count) {
		// For example, add("a=?", {"x"}, 1) followed by add("b=?", {"y", "z"}, 2) gives "(a=?) AND
		// (b=?)" with the arguments x, y, z.
		selection = (clauseCount == 0 ? "" : selection + " AND ") + "(" + clause + ")";
		for (int i = 0; i < count; i++) {
			// count must not exceed params.length, and a count of 0 adds the clause with no
			// arguments.
			args.add(params[i]);
		}
		// A new array is built on every add, so an array read earlier does not change.
		selectionArgs = args.toArray(new String[args.size()]);
		++clauseCount;
	}
}
