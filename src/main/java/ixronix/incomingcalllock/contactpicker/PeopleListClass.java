/*
 * One static contact list shared by the picker screen and its adapter.
 */
package ixronix.incomingcalllock.contactpicker;

import java.util.ArrayList;

public class PeopleListClass {
	public static final ArrayList<PeopleObject> phoneList = new ArrayList<>();
}
