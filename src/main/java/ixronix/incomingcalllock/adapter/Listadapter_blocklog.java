/*
 * Binds a blocked-call log to list rows, using parallel lists of name, number, contact id (or
 * "new"), date and time that are all indexed by row position. getView fills each row's text and
 * then calls init, which shows either the contact photo fetched by getByteContactPhoto or a
 * one-letter tile. Tapping a row's delete icon removes matching rows from tbl_block_log and slides
 * the row out. After the animation it drops the entry from the in-memory lists and sends a
 * "refresh" broadcast.
 */
package ixronix.incomingcalllock.adapter;

import ixronix.incomingcalllock.Block_log_Activity;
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

public class Listadapter_blocklog extends BaseAdapter {


    /**
     * Static, so every instance of this adapter shares one inflater, and each constructor replaces
     * it with one from its own activity.
     */
    private static LayoutInflater inflater = null;
    private TextDrawable.IBuilder mDrawableBuilder;
    /**
     * Holds the views of the row being bound right now; init reads it, so it must be filled before
     * init runs.
     */
    ViewHolderItem viewHolder;
    int flag;
    Long contactid;
    int size;
    SQLiteDatabase db;
    /**
     * One slide-out animation shared by every row; each delete click sets its duration to 500 ms
     * before starting it.
     */
    Animation anim;
    private Activity activity;
    List<String> date = new ArrayList<String>();
    List<String> image = new ArrayList<>();
    private int lastPosition = -1;
    Cursor cur;
    ListView lst_blocklog;
    List<String> mobnumber = new ArrayList<String>();
    List<String> name = new ArrayList<String>();
    Animation animBounce;
    List<String> time = new ArrayList<String>();

    /**
     * References to one row's child views, looked up again on every getView call.
     */
    static class ViewHolderItem {
        ImageView imgicon,img_remove;
        TextView txt_id, txt_name, txt_date,txt_time,txt_number;
    }

    /**
     * The lists are stored by reference, not copied, so the removals in the delete handler also
     * change the caller's lists.
     */
    @SuppressLint("ResourceType")
    public Listadapter_blocklog(Block_log_Activity activity, List<String> name, List<String> mobnumber, List<String> image, SQLiteDatabase db, ListView lst_blocklog,List<String> date,List<String> time) {

        this.activity = activity;
        this.name = name;
        this.image = image;
        this.mobnumber = mobnumber;
        this.date = date;
        this.time = time;
        this.db = db;
        this.lst_blocklog = lst_blocklog;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         anim = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right);
    }

    private void init(int position) {
        // image holds a contact id that must parse as a long, or the "new" marker. With no photo
        // or "new", a letter tile from the first character of the name is shown, so an empty name
        // throws here.
        if (image.get(position).equalsIgnoreCase("new") || getByteContactPhoto(image.get(position)) == null) {
            // The builder is rebuilt on every call, and the tile uses a fixed colour and one
            // character, so "Alice" gives "A".
            mDrawableBuilder = (TextDrawable.IBuilder) TextDrawable.builder().beginConfig();
            viewHolder.imgicon.setImageDrawable(mDrawableBuilder.build(String.valueOf((name.get(position)).charAt(0)), Color.parseColor("#455A64")));
        } else {
            // The photo is forced to 150 by 150 with filtering, whatever its aspect ratio.
            viewHolder.imgicon.setImageBitmap(Bitmap.createScaledBitmap(getByteContactPhoto(image.get(position)), 150, 150, true));
        }

    }

    /**
     * Queries the photo sub-directory of the contact's URI for its PHOTO column and decodes the
     * first row's blob. It returns null when the resolver gives no cursor, no row, or a null blob.
     * A non-numeric id makes Long.parseLong throw NumberFormatException. The finally block closes
     * the cursor on every path, including the early return.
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
     * The row count follows name, so the other four lists must be at least as long, or getView
     * throws.
     */
    public int getCount() {
        return name.size();
    }

    public String getItem(int position) {
        return name.get(position);
    }

    /**
     * The id is the position itself, so ids shift when earlier entries are removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is; a new one is inflated with no parent, so the layout's
        // root parameters are not applied.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.block_log_list, null);
        }
        // A fresh holder is built and every child is looked up again on each bind, since the
        // holder is never kept on the view.
        viewHolder = new ViewHolderItem();
        convertView.setId(position);
        viewHolder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
        viewHolder.txt_number = (TextView) convertView.findViewById(R.id.txt_number);
        viewHolder.txt_date = (TextView) convertView.findViewById(R.id.txt_date);
        viewHolder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
        viewHolder.imgicon = (ImageView) convertView.findViewById(R.id.img_dp);
        viewHolder.img_remove = (ImageView) convertView.findViewById(R.id.img_delete);

        Log.i("name",""+name.get(position));
        Log.i("number",""+mobnumber.get(position));
        Log.i("image",""+image.get(position));

        // Concatenating with "" turns a null entry into the text "null" instead of throwing.
        viewHolder.txt_name.setText("" + name.get(position));
        viewHolder.txt_number.setText("" + mobnumber.get(position));
        viewHolder.txt_date.setText("" + date.get(position));
        viewHolder.txt_time.setText("" + time.get(position));

            // Must run after the holder is filled, because init sets the image on
            // viewHolder.imgicon.
            init(position);


        // A new listener replaces the old one on each bind, capturing the position this row was
        // bound with.
        viewHolder.img_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // entries marked "new" are not removable
                if(!image.get(position).equalsIgnoreCase("new")) {
                    // Deletes every log row whose l_time equals this entry's time, so entries that
                    // share a time are removed together.
                    db.execSQL("delete from tbl_block_log where l_time=?", new Object[]{time.get(position)});
                    anim.setDuration(500);
                    // child views are indexed relative to the first visible row
                    lst_blocklog.getChildAt(position - lst_blocklog.getFirstVisiblePosition()).startAnimation(anim);
                    // The Handler is created on the click's thread, and the removal waits one
                    // animation duration (500 ms), so the row finishes sliding before the lists
                    // shrink.
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            name.remove(position);
                            mobnumber.remove(position);
                            image.remove(position);
                            // Only an action string is sent; whichever receiver handles "refresh"
                            // decides how the list is redrawn.
                            activity.sendBroadcast(new Intent("refresh"));

                        }
                    }, anim.getDuration());

                }
            }
        });

        return convertView;
    }
}
