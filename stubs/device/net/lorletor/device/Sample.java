/*
 * A small sample for the start command: two contacts, three threads, one of them from a number
 * that is no contact.
 */
package net.lorletor.device;

public final class Sample {

	private Sample() {
	}

	public static void load() {
		long now = System.currentTimeMillis();
		long hour = 3600000L;
		Device.addContact("Anna Berg", "+4915112345678");
		Device.addContact("Tom Weber", "+4917098765432");
		Device.addSms("inbox", "+4915112345678", "Are we still on for lunch tomorrow?", now - 30 * hour, true);
		Device.addSms("sent", "+4915112345678", "Yes, 12:30 at the usual place.", now - 29 * hour, true);
		Device.addSms("inbox", "+4915112345678", "Great, see you there!", now - 2 * hour, false);
		Device.addSms("inbox", "+4917098765432", "The files are in the shared folder.", now - 5 * hour, true);
		Device.addSms("inbox", "+4930555000111", "You have won a prize! Reply WIN to claim.", now - hour, false);
	}
}
