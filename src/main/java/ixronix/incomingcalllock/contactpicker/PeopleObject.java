/*
 * Holds one contact row: the display name, the phone number, the contact id (kept in the image
 * field) and a selected flag that checkboxes and row clicks toggle.
 */
package ixronix.incomingcalllock.contactpicker;

public class PeopleObject {
	private String contactName;
	private String contactNo;
	private String image;
	/**
	 * Starts false, so new entries are unchecked.
	 */
	private boolean selected;

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean check) {
		this.selected = check;
	}

	public String getName() {
		return this.contactName;
	}

	public void setName(String name) {
		this.contactName = name;
	}

	public String getNumber() {
		return this.contactNo;
	}

	public void setNumber(String number) {
		this.contactNo = number;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
