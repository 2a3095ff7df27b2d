/*
 * Holds one story line's user id and text, both fixed when it is built.
 */
package model;

/**
 * ストーリーの一メッセージ。text が # で始まるものはコマンド
 */
public class StoryMessage {
	public final int userId;
	public final String text;

	public StoryMessage(int userId, String text) {
		this.userId = userId;
		this.text = text;
	}
}
