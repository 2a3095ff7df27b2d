/*
 * An immutable pair of an item id and the label shown for it.
 */
package data;

/**
 * アイテム選択肢の一行
 */
public class ChoiceEntry {
	public final int itemId;
	public final String label;

	public ChoiceEntry(int itemId, String label) {
		this.itemId = itemId;
		this.label = label;
	}
}
