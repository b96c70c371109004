/*
 * Binds contact entries to checkbox rows and filters them by name. The list passed in serves
 * directly as the visible list, while a private copy taken at construction is the source for
 * filtering. filter clears the visible list in place and refills it from that copy, so the
 * caller's list changes too. Each row shows the name, the number, a letter avatar and a checkbox
 * that reads and writes the entry's selected flag.
 */
package ixronix.incomingcalllock.contactpicker;

import ixronix.incomingcalllock.R;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class PeopleListAdapter extends BaseAdapter {
	Context mContext;
	int cont = 0;
	LayoutInflater inflater;
	private TextDrawable.IBuilder mDrawableBuilder;
	private List<PeopleObject> mainDataList = null;
	/**
	 * Snapshot of the list taken at construction; filter does not see entries added to the shared
	 * list later.
	 */
	private ArrayList<PeopleObject> arraylist;

	static class ViewHolder {
		protected CheckBox check;
		protected ImageView image;
		protected TextView name;
		protected TextView number;

		ViewHolder() {
		}
	}

	public PeopleListAdapter(Context context, List<PeopleObject> mainDataList) {
		this.mContext = context;
		this.mainDataList = mainDataList;
		this.inflater = LayoutInflater.from(this.mContext);
		this.arraylist = new ArrayList<>();
		this.arraylist.addAll(mainDataList);
	}

	/**
	 * Does a case-insensitive substring match on the name in the default locale, so "an" keeps
	 * "Ann" and "Dan", in snapshot order. An empty query restores the full snapshot.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		this.mainDataList.clear();
		if (charText.length() == 0) {
			this.mainDataList.addAll(this.arraylist);
		} else {
			for (PeopleObject contact : this.arraylist) {
				if (contact.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
					this.mainDataList.add(contact);
				}
			}
		}
		this.notifyDataSetChanged();
	}


    /**
     * Parses contactId as a long, which throws NumberFormatException on non-digits, and decodes
     * that contact's first photo blob. It returns null when the query gives no cursor, no row or
     * no data.
     */
    public Bitmap getByteContactPhoto(String contactId) {
        Bitmap bm = null;

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));

        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = this.mContext.getContentResolver().query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        bm = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return bm;
    }


    public int getCount() {
		return this.mainDataList.size();
	}

	public PeopleObject getItem(int position) {
		return this.mainDataList.get(position);
	}

	/**
	 * Uses the position as the id, so an entry's id changes when filtering moves it.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = this.inflater.inflate(R.layout.people_list_row, null);
			holder.name = (TextView) view.findViewById(R.id.contactname);
			holder.number = (TextView) view.findViewById(R.id.contactno);
			holder.check = (CheckBox) view.findViewById(R.id.contactcheck);
			holder.image = (ImageView) view.findViewById(R.id.contactimage);
			view.setTag(holder);
			view.setTag(R.id.contactname, holder.name);
			view.setTag(R.id.contactno, holder.number);
			view.setTag(R.id.contactcheck, holder.check);
			// The listener is attached once per inflated row and finds its entry through the
			// checkbox tag, which every bind resets.
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						PeopleListAdapter.this.mainDataList.get((Integer) buttonView.getTag()).setSelected(buttonView.isChecked());
					} else {
						PeopleListAdapter.this.mainDataList.get((Integer) buttonView.getTag()).setSelected(buttonView.isChecked());
					}
				}
			});
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The tag must be set before the setChecked call below. setChecked can fire the listener,
		// which must then update the entry at this position rather than the row's previous one.
		holder.check.setTag(position);
		holder.name.setText(this.mainDataList.get(position).getName());
		holder.number.setText(this.mainDataList.get(position).getNumber());

		// The avatar is the first character of the name on a fixed color. The name must be
		// non-empty, because charAt(0) throws StringIndexOutOfBoundsException otherwise.
		this.mDrawableBuilder = (TextDrawable.IBuilder) TextDrawable.builder().beginConfig();
		TextDrawable textDrawable =
				this.mDrawableBuilder.build(String.valueOf(this.mainDataList.get(position).getName().charAt(0)),
						Color.parseColor("#455A64"));
		holder.image.setImageDrawable(textDrawable);
		holder.check.setChecked(this.mainDataList.get(position).isSelected());
		return view;
	}
}
