/*
 * Turns a past timestamp into a short localized phrase for the time elapsed since then. The phrase
 * is built from string resources chosen by how many whole minutes have passed, with optional ago
 * prefix and suffix strings around it. Minute counts are grouped into ranges, and each range shows
 * either a fixed 1 or a count from integer division. For Japanese or Chinese default locales,
 * every space is removed at the end.
 */
package com.fc2.util.shortTime;

import android.content.Context;

import java.util.Locale;

public class ShortTimeAgo {

    /**
     * Language codes "ja" and "zh", for text written without spaces between words.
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
        long diff = now - createDate;

        // 分単位へ
        long dim = diff / 60 / 1000;
        String prefix = c.getString(R.string.prefix_ago);
        if (prefix.length() != 0) {
            sb.append(prefix).append(" ");
        }

        // Truncating division makes anything under 60 seconds, or a future createDate, land here
        // at dim ≤ 0, which returns just_now and drops the prefix already added.
        if (dim > 0) {
            if (dim == 1) { // ちょうど1分前
                sb.append(" 1 ").append(c.getString(R.string.minute));
            } else if (2 <= dim && dim < 45) { // ～45分未満
                sb.append(dim).append(" ").append(c.getString(R.string.minutes));
            } else if (45 <= dim && dim < 90) { // だいたい1時間前
                sb.append(c.getString(R.string.prefix_about)).append(" 1 ").append(c.getString(R.string.hour));
            } else if (90 <= dim && dim < 1440) { // だいたい○時間前
                // dim / 60 is already integer division before rounding, so dim 150 gives 2 and
                // reads as "about 2 hours".
                sb.append(c.getString(R.string.prefix_about)).append(" ").append(Math.round(dim / 60)).append(" ").append(c.getString(R.string.hours));
            } else if (1440 <= dim && dim < 2520) { // 1日前
                sb.append(" 1 ").append(c.getString(R.string.day));
            } else if (2520 <= dim && dim < 43200) { // ○日(複数)前
                // A day is 1440 minutes (24 × 60), so dim 4000 gives 4000 / 1440 = 2 days.
                sb.append(Math.round(dim / 1440)).append(" ").append(c.getString(R.string.days));
            } else if (43200 <= dim && dim < 86400) { // だいたい1ヶ月前
                sb.append(c.getString(R.string.prefix_about)).append(" 1 ").append(c.getString(R.string.month));
            } else if (86400 <= dim && dim < 525600) { // ○ヶ月前
                // A month counts as 43200 minutes (30 days) and a year as 525600 (365 days), so
                // dim 100000 gives 2 months.
                sb.append(Math.round(dim / 43200)).append(" ").append(c.getString(R.string.months));
            } else if (525600 <= dim && dim < 655200) { // 1年前
                sb.append(" 1 ").append(c.getString(R.string.year));
            } else if (655200 <= dim && dim < 914400) { // 1年を過ぎる
                // From 455 to under 635 days, the wording comes entirely from the over prefix and
                // suffix strings around the 1.
                sb.append(c.getString(R.string.prefix_over)).append(" 1 ").append(c.getString(R.string.suffix_over));
            } else {
                // それ以上
                sb.append("---");
                // Past 635 days the result ends at "---", without the ago suffix and without the
                // space removal.
                return sb.toString();
            }
            String suffix = c.getString(R.string.suffix_ago);
            if (suffix.length() != 0) {
                sb.append(" ").append(suffix);
            }

            String lang = Locale.getDefault().getLanguage();
            for (String noSpace : NON_SPACE_LANGUAGE) {
                if (noSpace.equals(lang)) {
                    // Strips all spaces, including those padding the numbers.
                    return sb.toString().replace(" ", "");
                }
            }
            return sb.toString();


        } else { // 今すぐ
            return c.getString(R.string.just_now);
        }
    }

}
