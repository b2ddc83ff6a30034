/*
 * Declares a titled group of ListableItem children with an id, its child list and count, and a key
 * id for storing its expand state; the constants give six group-type ids and -1 as the invalid
 * key.
 */
package us.fc2.talk.data;

import java.util.List;

public interface AbstractGroup<T extends ListableItem> {

	public static final int INVALID_KEY_ID = -1;
	
	public static final int GROUP_TYPE_FRIEND = 1;
	public static final int GROUP_TYPE_INVITATION = 2;
	public static final int GROUP_TYPE_NEIGHBOTHOOD = 3;
	public static final int GROUP_TYPE_PROFILE = 4;
	public static final int GROUP_TYPE_RECENT_TALK = 5;
	public static final int GROUP_TYPE_JOINED_GROUP = 6;
	
	public int getId();

	public String getTitle();
	
	public List<T> getChildList();
	
	public int getChildCount();

	public int getExpandStateKeyId();
}
