/*
 * Wraps libphonenumber's PhoneNumberUtil to turn user input into international form, split it into
 * a country code and national digits, and check whether a number is mobile. Parse failures never
 * escape: each parsing method maps them to its own fallback of 0, the unchanged input, null or
 * false.
 */
package us.fc2.talk;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Locale;

import us.fc2.util.Logger;

public class SmsAuthorizationUtils {

	/**
	 * スピナーの選択位置から対応するアルファベット2文字の国コードを得る。
	 * @param context
	 * @param pos
	 * @return 範囲外の場合はnull
	 */
	public static String getIsoCountryCode(Context context, int pos) {
		String ret = null;
		final String arr[] = context.getResources().getStringArray(R.array.country_code_alpha2);
		// pos is the spinner position; a position past the end of the array gives null.
		if(pos < arr.length) {
			ret = arr[pos];
		}
		
		return ret;
	}
	
	/**
	 * 電話番号から国コードを取得する
	 * @param phoneNumber
	 * @return 解析できない場合は0
	 */
	public static int getCountryCode(String phoneNumber) {
		
		int ret = 0;
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			// The default locale's region is used only when the number has no leading +. For
			// example, +81 90-1234-5678 gives 81 whatever the locale.
			PhoneNumber parsedNum = phoneUtil.parse(phoneNumber, Locale.getDefault().getCountry());
			ret = parsedNum.getCountryCode();
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 国際電話番号から国内電話番号を抽出
	 * 電話番号表示の国内フォーマットから記号を取り除いた文字列を返す
	 * 入力電話番号は必ず国際電話番号フォーマットである場合だけ正常動作する
	 * 解析できない場合は入力をそのまま返す
	 * @param phoneNumber
	 * @return
	 */
	public static String getNationalNumber(String phoneNumber) {

		String nationalDisp = phoneNumber;
		
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		PhoneNumber parsedNum;
		try {
			parsedNum = phoneUtil.parse(phoneNumber, Locale.getDefault().getCountry());
			// Example: +81 90-1234-5678 formats nationally as 090-1234-5678, and cleaning then
			// leaves 09012345678.
			nationalDisp = phoneUtil.format(parsedNum, PhoneNumberFormat.NATIONAL);
			
			nationalDisp = cleaningPhoneNumber(nationalDisp);
			
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		
		return nationalDisp;
	}

	/**
	 * 数字以外の文字を取り除く
	 * @param phoneNumber
	 * @return
	 */
	public static String cleaningPhoneNumber(String phoneNumber) {
		String ret = phoneNumber;
		
		if(ret != null) {
			// \D matches any non-digit, so a leading + is dropped as well.
			ret = phoneNumber.replaceAll("[\\D]", "");
		}
		Logger.i(phoneNumber + " > " + ret);
		return ret;
	}
	
	/**
	 * ユーザー入力値から国際フォーマットの電話番号に変換する
	 * NumberParseExceptionが発生した場合は、不正な値とする
	 * 
	 * @param phoneText　ユーザー入力の電話番号
	 * @param country　(ISO 3166の地域コード)
	 * @return 国際フォーマットの電話番号文字列。無効な場合はnull
	 */
	public static String getInternationalPhoneNumber(String phoneText, String country) {
		
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		
		try {
			PhoneNumber parsedNum = phoneUtil.parse(phoneText, country);
			String ret = phoneUtil.format(parsedNum, PhoneNumberFormat.INTERNATIONAL);
			
			// 入力文字列が電話番号らしいことを確認
			boolean isValid = phoneUtil.isValidNumber(parsedNum);
			boolean hasCountry = parsedNum.hasCountryCode();
			// Validity is checked on the parsed number, so a well-formed but unassigned number
			// still yields null.
			if(isValid && hasCountry && parsedNum.getCountryCode() > 0) {
				return ret;
			}
			
		} catch (NumberParseException e) {
			Logger.e(e.getMessage(), e);
		}
		
		return null;
	}
	
	public static boolean isMobileNumber(String strPhone, String isoCountryCode) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		
		try {
			PhoneNumber number = phoneUtil.parse(strPhone, isoCountryCode);
			// Only the plain MOBILE type counts. Numbers the library classes as
			// FIXED_LINE_OR_MOBILE return false.
			if(phoneUtil.getNumberType(number) == PhoneNumberType.MOBILE) {
				return true;
			}
			
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
