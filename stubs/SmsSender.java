/**
 * Stand-in for the SMS billing library, which is not part of this project: no message is ever
 * sent, and every purchase check answers unpaid. loadConfig sets what the library's config
 * would: one logo splash, the about text and the purchase tip.
 */
public final class SmsSender {
	static int logoCount;
	static String aboutText = "";
	static String purchaseTip = "";

	static void loadConfig() {
		logoCount = 1;
		aboutText = "本版本不含短信计费，所有购买都不会成功。";
		purchaseTip = "本版本不能发送短信。";
	}

	/**
	 * Always false: the purchase is not paid.
	 */
	static boolean sendCheck(String code) {
		return false;
	}
}
