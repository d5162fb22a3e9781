package net.lorletor;

/**
 * One message as the database and the SMS store hand it around. Every value is kept as a string;
 * date holds epoch milliseconds and date_str the day label a conversation shows above it.
 */
public class SmsInfo {

	private String s_id, thread_id, type, status, spam, number, body, date, read, senders_name,
			date_str;

	public void setS_id(String s_id) {
		this.s_id = s_id;
	}

	public String getThread_id() {
		return thread_id;
	}

	public void setThread_id(String thread_id) {
		this.thread_id = thread_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSpam() {
		return spam;
	}

	public void setSpam(String spam) {
		this.spam = spam;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public String getSenders_name() {
		return senders_name;
	}

	public void setSenders_name(String senders_name) {
		this.senders_name = senders_name;
	}

	public String getDate_str() {
		return date_str;
	}

	public void setDate_str(String date_str) {
		this.date_str = date_str;
	}
}
