package us.fc2.talk.data;

import android.content.Context;

/**
 * Interface for the row which is inserted into Contact List.
 */
public interface ListableItem {
	/**
	 * Define Group row.
	 */
	public static final int TYPE_GROUP						= 10;
	/**
	 * Define Single row.
	 */
	public static final int TYPE_SINGLE						= 11;

	/**
	 * Row types for invitations, numbered after the group and single types. Each implementing
	 * class returns one of them from getType.
	 */
	public static final int TYPE_FRIEND_INVITATION					= 12;
	public static final int TYPE_GROUP_INVITATION					= 13;

	/**
	 * Get a type of the row.
	 */
	public abstract int getType();
	/**
	 * Get a title of the row.
	 */
	public abstract String getTitle(Context context);
	/**
	 * Get a summary of the row.
	 */
	public abstract String getSummary(Context context);
	/**
	 * Get a URL of an icon of the row.
	 */
	public abstract String getIconUrl(Context context);
}
