package us.fc2.talk.view;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import us.fc2.talk.Fc2Talk;

/**
 * Holds one pattern built from the emoticon table on the first newInstance call. The pattern is
 * never rebuilt afterwards.
 */
public class EmoticonHelper {
	private static EmoticonHelper sEmoticonHelper;
	private static Pattern sEmoticonPattern;

	private EmoticonHelper(Context context) {
		List<String> textCodeList = new ArrayList<String>();

		Cursor c = null;

		try {
			c = Fc2Talk.emoticons.readEmoticons();
			if (c != null && c.moveToFirst()) {
				do {
					String textCode = c
							.getString(c
									.getColumnIndex("text_code"));
					// Brackets are stripped here and added back escaped. The rest of a
					// code is quoted when the pattern is built.
					textCode = textCode.replace("[", "").replace("]", "");
					textCodeList.add(textCode);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// 絵文字用
		StringBuilder regex = new StringBuilder();
		regex.append("(");

		int listSize = textCodeList.size();
		for (int i = 0; i < listSize; i++) {
			// For the codes "smile" and "cry", the result is "(\[\Qsmile\E\]|\[\Qcry\E\])".
			regex.append("\\[").append(Pattern.quote(textCodeList.get(i))).append("\\]");
			if (i != listSize - 1) {
				regex.append("|");
			}
		}

		regex.append(")");
		sEmoticonPattern = Pattern.compile(regex.toString());
	}

	public static EmoticonHelper newInstance(Context context) {
		if (sEmoticonHelper == null) {
			sEmoticonHelper = new EmoticonHelper(context);
		}
		return sEmoticonHelper;
	}

	public Pattern getEmoticonPattern() {
		return sEmoticonPattern;
	}
}
