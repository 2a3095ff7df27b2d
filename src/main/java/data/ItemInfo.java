package data;

/**
 * 登場人物の情報 (gamedata/user.xml)
 */
public class ItemInfo {
	public String name;
	public String occupation;
	/** 0 は不明 */
	public int age;
	/** 0 不明, 1 男, 2 女 */
	public int gender;
	public String profile;
}
