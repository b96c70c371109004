/*
 * Binds the blocked-contacts list to rows, using parallel lists of name, number and contact id (or
 * "new") that are indexed by row position. getView sets each row's text and calls init, which
 * picks the contact photo from getByteContactPhoto or falls back to a letter tile. Tapping the
 * delete icon removes the number from tbl_contact and slides the row out. After the animation it
 * removes the entry from the shared lists and broadcasts "refresh_contact".
 */
package ixronix.incomingcalllock.adapter;

import ixronix.incomingcalllock.ManageContactList;
import ixronix.incomingcalllock.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class Listadapter_people extends BaseAdapter {


    /**
     * Static and shared by every instance; each constructor overwrites it with its own activity's
     * inflater.
     */
    private static LayoutInflater inflater = null;
    private TextDrawable.IBuilder mDrawableBuilder;
    /**
     * Set by getView for the row being bound and then read by init.
     */
    ViewHolderItem viewHolder;

    SQLiteDatabase db;
    Animation anim;
    private Activity activity;

    List<String> image = new ArrayList<String>();
    Cursor cur;
    ListView lst_cotact;
    List<String> mobnumber = new ArrayList<String>();
    List<String> name = new ArrayList<String>();

    /**
     * Child views of one row, found again by findViewById on each bind.
     */
    static class ViewHolderItem {
        ImageView imgicon,img_remove,img_pannel,img_drag,img_color;
        TextView txt_id, txt_name, txt_number;
    }

    /**
     * Keeps references to the caller's lists, so the delete handler's removals are visible to the
     * activity as well.
     */
    @SuppressLint("ResourceType")
    public Listadapter_people(ManageContactList activity, List<String> name, List<String> mobnumber, List<String> image, SQLiteDatabase db, ListView lst_cotact) {

        this.activity = activity;
        this.name = name;
        this.image = image;
        this.mobnumber = mobnumber;
        this.db = db;
        this.lst_cotact = lst_cotact;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         anim = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right);
    }

    private void init(int position) {
        // image holds a contact id that must parse as a long, or the "new" marker. With no photo
        // or "new", a letter tile from the name's first character is used, so an empty name throws.
        if (image.get(position).equalsIgnoreCase("new") || getByteContactPhoto(image.get(position)) == null) {
            // A new builder is made on each call; the tile text is the name's first character, for
            // example "Bob" gives "B".
            mDrawableBuilder = (TextDrawable.IBuilder) TextDrawable.builder().beginConfig();
            viewHolder.imgicon.setImageDrawable(mDrawableBuilder.build(String.valueOf((name.get(position)).charAt(0)), Color.parseColor("#455A64")));
        } else {
            // The photo is scaled to exactly 150 by 150 with filtering, whatever its original
            // shape.
            viewHolder.imgicon.setImageBitmap(Bitmap.createScaledBitmap(getByteContactPhoto(image.get(position)), 150, 150, true));
        }

    }

    /**
     * Reads the PHOTO column from the contact's photo sub-directory and decodes the first row's
     * bytes. It returns null for a missing cursor, an empty result or a null blob. The cursor is
     * closed in finally on every path, and an id that is not a number throws from Long.parseLong.
     */
    public Bitmap getByteContactPhoto(String contactId) {

        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = this.activity.getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * The count follows name, so mobnumber and image need at least as many entries.
     */
    public int getCount() {
        return name.size();
    }

    public String getItem(int position) {
        return name.get(position);
    }

    /**
     * Position doubles as the id, so ids change after a removal.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // Only a missing view is inflated, with no parent, so the layout root's parameters are
        // ignored.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.people_list, null);
        }
        // No holder is cached on the view, so lookups repeat on every bind.
        viewHolder = new ViewHolderItem();
        convertView.setId(position);
        viewHolder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
        viewHolder.txt_number = (TextView) convertView.findViewById(R.id.txt_number);
        viewHolder.imgicon = (ImageView) convertView.findViewById(R.id.img_dp);
        viewHolder.img_remove = (ImageView) convertView.findViewById(R.id.img_delete);

        Log.i("name",""+name.get(position));
        Log.i("number",""+mobnumber.get(position));
        Log.i("image",""+image.get(position));

        // The "" prefix shows a null value as the text "null".
        viewHolder.txt_name.setText("" + name.get(position));
        viewHolder.txt_number.setText("" + mobnumber.get(position));

            // Depends on viewHolder being filled by the lines above.
            init(position);


        // Re-registered on each bind with the position captured at that moment.
        viewHolder.img_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // entries marked "new" are not removable
                if(!image.get(position).equalsIgnoreCase("new")) {
                    // Removes every tbl_contact row with this number, so duplicate entries for one
                    // number go together.
                    db.execSQL("delete from tbl_contact where c_number=?", new Object[]{mobnumber.get(position)});
                    anim.setDuration(500);
                    // child views are indexed relative to the first visible row
                    lst_cotact.getChildAt(position - lst_cotact.getFirstVisiblePosition()).startAnimation(anim);
                    // Runs on the click's thread once the 500 ms slide has finished, so the row
                    // disappears before the lists and the list view change.
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            name.remove(position);
                            mobnumber.remove(position);
                            image.remove(position);
                            activity.sendBroadcast(new Intent("refresh_contact"));

                        }
                    }, anim.getDuration());

                }
            }
        });

        return convertView;
    }
}
