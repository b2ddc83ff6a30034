/*
 * Converts flag values between booleans and the integer 1 or 0 or its text form; only exactly 1
 * counts as true.
 */
package us.fc2.talk.data;

public class DatabaseUtils {
	public static final int TRUE = 1;
	public static final int FALSE = 0;
	
	public static final boolean integerToBoolean(int number) {
		return number == TRUE;
	}
	
	public static final boolean stringToBoolean(String number) {
		int i = FALSE;
		try {
			// Non-numeric text, including null, stays 0 and so is false.
			i = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			// 数値でない場合はFALSE扱い
		}
		return integerToBoolean(i);
	}
	
	public static final int booleanToInteger(boolean value) {
		return value == true ? TRUE : FALSE;
	}

	public static final String booleanToString(boolean value) {
		return Integer.toString(booleanToInteger(value));
	}

}
