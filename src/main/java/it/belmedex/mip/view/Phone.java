package it.belmedex.mip.view;

/**
 * Base of the phone rows: holds the number that is dialled, while each row gives its own name.
 */
public abstract class Phone {
	private String phoneNumber;

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String phoneNumber() {
		return phoneNumber;
	}

	public abstract String getName();
}
