package se.cytatia.bim.domain.model;

/** The rp36 and sw28 answers: the ids that the server gave this app and the phone number. */
public class RegisterPhone {

	private String appId;
	private String appGuid;
	private String phoneNumber;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppGuid() {
		return appGuid;
	}

	public void setAppGuid(String appGuid) {
		this.appGuid = appGuid;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
