/*
 * Gives the same elapsed-time phrase as the shortTime package and reads its string ids from that
 * package's R class. Whole minutes since createDate pick a range, and each range emits a fixed 1
 * or an integer-divided count plus a unit string. Optional ago prefix and suffix strings wrap the
 * result. Spaces are removed when the default language writes without them.
 */
package com.fc2.util.shotTime;

import android.content.Context;

import com.fc2.util.shortTime.R;

import java.util.Locale;

public class ShortTimeAgo {

    /**
     * Codes "ja" and "zh"; a default locale with either language gets all spaces stripped.
     */
    private static final String[] NON_SPACE_LANGUAGE = new String[]{Locale.JAPANESE.getLanguage(), Locale.CHINESE.getLanguage()};

    /**
     * 指定された時間から現在時刻までの日時を差分を、自然表記した文字列を取得する。<br>
     * 例1)
     * 1分前<br>
     * 例2)
     * 一年前<br>
     * 例3)
     * だいたい一時間前<br>
     * 例4)
     * 今すぐ
     *
     * @param createDate 2000/01/01 の場合は DateオブジェクトのgetTime()で取得できるミリ秒に変換した 946652400000
     * @return 指定の日時から現在時刻までの差分から自然表記した文字列
     */
    public static final String getShortTime(Context c, long createDate) {
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        // Positive when createDate is in the past; a later createDate gives a negative value,
        // which ends as just_now.
        long diff = now - createDate;

        // 分単位へ
        long dim = diff / 60 / 1000;
        String prefix = c.getString(R.string.prefix_ago);
        if (prefix.length() != 0) {
            sb.append(prefix).append(" ");
        }

        // Zero minutes covers any difference under one minute, because the division truncates.
        if (dim > 0) {
            if (dim == 1) { // ちょうど1分前
                sb.append(" 1 ").append(c.getString(R.string.minute));
            } else if (2 <= dim && dim < 45) { // ～45分未満
                sb.append(dim).append(" ").append(c.getString(R.string.minutes));
            } else if (45 <= dim && dim < 90) { // だいたい1時間前
                sb.append(c.getString(R.string.prefix_about)).append(" 1 ").append(c.getString(R.string.hour));
            } else if (90 <= dim && dim < 1440) { // だいたい○時間前
                // The hour count is truncated before Math.round sees it: dim 119 gives 119 / 60 =
                // 1.
                sb.append(c.getString(R.string.prefix_about)).append(" ").append(Math.round(dim / 60)).append(" ").append(c.getString(R.string.hours));
            } else if (1440 <= dim && dim < 2520) { // 1日前
                sb.append(" 1 ").append(c.getString(R.string.day));
            } else if (2520 <= dim && dim < 43200) { // ○日(複数)前
                // Days are whole 1440-minute blocks: dim 3000 gives 3000 / 1440 = 2.
                sb.append(Math.round(dim / 1440)).append(" ").append(c.getString(R.string.days));
            } else if (43200 <= dim && dim < 86400) { // だいたい1ヶ月前
                sb.append(c.getString(R.string.prefix_about)).append(" 1 ").append(c.getString(R.string.month));
            } else if (86400 <= dim && dim < 525600) { // ○ヶ月前
                // Months use 30-day blocks of 43200 minutes, up to 525600 minutes (365 days).
                sb.append(Math.round(dim / 43200)).append(" ").append(c.getString(R.string.months));
            } else if (525600 <= dim && dim < 655200) { // 1年前
                sb.append(" 1 ").append(c.getString(R.string.year));
            } else if (655200 <= dim && dim < 914400) { // 1年を過ぎる
                // No unit resource is appended here; prefix_over and suffix_over supply the text
                // around 1.
                sb.append(c.getString(R.string.prefix_over)).append(" 1 ").append(c.getString(R.string.suffix_over));
            } else {
                // それ以上
                sb.append("---");
                // Longer spans give "---" after any prefix, and the suffix and space-stripping
                // steps below are skipped.
                return sb.toString();
            }
            String suffix = c.getString(R.string.suffix_ago);
            if (suffix.length() != 0) {
                sb.append(" ").append(suffix);
            }

            String lang = Locale.getDefault().getLanguage();
            for (String noSpace : NON_SPACE_LANGUAGE) {
                if (noSpace.equals(lang)) {
                    // Removes every space at once, including the padding around numbers and the
                    // prefix separator.
                    return sb.toString().replace(" ", "");
                }
            }
            return sb.toString();


        } else { // 今すぐ
            return c.getString(R.string.just_now);
        }
    }

}
