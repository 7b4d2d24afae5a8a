/*
 * Parses the raw string a payment call returns into resultStatus and memo, then maps the status
 * code to a message for the user. Codes it does not know fall back to memo.
 */
package com.ralvatix.alipay;

/**
 * 支付宝支付返回的结果，格式为 resultStatus={9000};memo={...};result={...}
 */
public class Result {

	public String memo;
	private String resultStatus;

	public Result(String rawResult) {
		resultStatus = getValue(rawResult, "resultStatus");
		memo = getValue(rawResult, "memo");
	}

	/**
	 * 取出 key={...} 中花括号里的内容；各段以 "};" 分隔
	 */
	private static String getValue(String rawResult, String key) {
		if (rawResult == null) {
			return null;
		}
		int start = rawResult.indexOf(key + "={");
		if (start < 0) {
			return null;
		}
		// Skip past "key={", which is the key plus two characters. For
		// "resultStatus={9000};memo={}" start lands on the 9 and end on the "};" after it, giving
		// "9000".
		start += key.length() + 2;
		int end = rawResult.indexOf("};", start);
		if (end < 0) {
			// The last field has no "};" after it, so fall back to the final closing brace.
			end = rawResult.lastIndexOf('}');
		}
		// end < start covers a string with no '}' at all (-1) or one only before the value; null
		// is returned instead of letting substring throw.
		return end < start ? null : rawResult.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	/**
	 * 本次结果的说明文字
	 */
	public String getResult() {
		return getResult(resultStatus);
	}

	/**
	 * 结果码对应的说明文字；不认识的结果码给出支付宝的 memo
	 */
	public String getResult(String status) {
		if ("9000".equals(status)) {
			return "支付成功";
		} else if ("8000".equals(status)) {
			return "支付结果确认中";
		} else if ("4000".equals(status)) {
			return "支付失败";
		} else if ("6001".equals(status)) {
			return "支付已取消";
		} else if ("6002".equals(status)) {
			return "网络连接出错";
		}
		return memo;
	}
}
