package com.zenbetro.facecapture;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 身份证号码校验 (GB 11643): 18 characters, 17 digits and a check character, with a real birth date
 * that is not in the future.
 */
public class IdCardParser {
	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String CHECK_CHARS = "10X98765432";

	/**
	 * Returns "" for a valid number, otherwise the message to show. A birth date that is not a
	 * real date (e.g. 19500230) throws ParseException.
	 */
	public String parse(String cardNum) throws ParseException {
		if (cardNum.length() != 18) {
			return "身份证号码应为18位";
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			char c = cardNum.charAt(i);
			if (c < '0' || c > '9') {
				return "身份证号码前17位应为数字";
			}
			sum += (c - '0') * WEIGHTS[i];
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		Date birthday = format.parse(cardNum.substring(6, 14));
		if (birthday.after(new Date())) {
			return "身份证号码出生日期不正确";
		}
		if (Character.toUpperCase(cardNum.charAt(17)) != CHECK_CHARS.charAt(sum % 11)) {
			return "身份证号码校验位不正确";
		}
		return "";
	}
}
