package net.lorletor;

/**
 * A contact's display name and mobile phone, as Compose lists them for the "To" field.
 */
public class ContactInfo {

	private String displayname, mobilePhone;

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}
}
