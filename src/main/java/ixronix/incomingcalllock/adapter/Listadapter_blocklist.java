/*
 * Shows the block list as rows built from three parallel lists held by reference: a name, a
 * number, and a contact id that is looked up for a photo, with a letter tile when none comes back.
 * Tapping a row's delete icon first removes that number's rows from tbl_block and then slides the
 * row view out. Only after the slide's duration does it drop the entries at that index from all
 * three lists and broadcast "refresh".
 */
package ixronix.incomingcalllock.adapter;

import ixronix.incomingcalllock.Manage_block_Activity;
import ixronix.incomingcalllock.R;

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
import java.util.List;

/**
 * Adapter for the block list, in the form of Listadapter_people: name, mobnumber and image are
 * parallel lists over tbl_block, and a deleted row goes by its b_number.
 */
public class Listadapter_blocklist extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Activity activity;
    /**
     * Parallel lists: index i of each describes the same row, so every removal must hit all three
     * at the same index.
     */
    private final List<String> name, mobnumber, image;
    private final SQLiteDatabase db;
    private final ListView lst_block;
    private final Animation anim;

    public Listadapter_blocklist(Manage_block_Activity activity, List<String> name, List<String> mobnumber, List<String> image, SQLiteDatabase db, ListView lst_block) {
        this.activity = activity;
        this.name = name;
        this.mobnumber = mobnumber;
        this.image = image;
        this.db = db;
        this.lst_block = lst_block;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One animation object is shared by every row, and its duration is set to 500 ms on each
        // delete.
        anim = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right);
    }

    /**
     * The contact's photo, or null when the provider has none, which gives the letter tile.
     */
    public Bitmap getByteContactPhoto(String contactId) {
        // Long.parseLong requires the id to be a decimal long; any other string throws
        // NumberFormatException here.
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        // Asks the contacts provider for the PHOTO column alone. A null cursor is treated like a
        // missing photo.
        Cursor cursor = activity.getContentResolver().query(photoUri,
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
            // The finally closes the cursor on each path, including the early return of a decoded
            // bitmap.
            cursor.close();
        }
        return null;
    }

    public int getCount() {
        return name.size();
    }

    public String getItem(int position) {
        return name.get(position);
    }

    public long getItemId(int position) {
        // Ids are just positions, so they shift once a row is removed.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view is reused as is, and every field below is set again for the new
            // position.
            convertView = inflater.inflate(R.layout.people_list, null);
        }
        ((TextView) convertView.findViewById(R.id.txt_name)).setText("" + name.get(position));
        ((TextView) convertView.findViewById(R.id.txt_number)).setText("" + mobnumber.get(position));
        ImageView imgicon = (ImageView) convertView.findViewById(R.id.img_dp);
        Bitmap photo = getByteContactPhoto(image.get(position));
        if (photo == null) {
            TextDrawable.IBuilder builder = (TextDrawable.IBuilder) TextDrawable.builder().beginConfig();
            // The tile shows the name's first character on a fixed color; an empty name would
            // throw StringIndexOutOfBoundsException from charAt(0).
            imgicon.setImageDrawable(builder.build(String.valueOf(name.get(position).charAt(0)), Color.parseColor("#455A64")));
        } else {
            // The photo is scaled to 150 by 150 pixels with filtering, without keeping its aspect
            // ratio.
            imgicon.setImageBitmap(Bitmap.createScaledBitmap(photo, 150, 150, true));
        }

        convertView.findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every tbl_block row with this number, so two names saved under one
                // number both go.
                db.execSQL("delete from tbl_block where b_number=?", new Object[]{mobnumber.get(position)});
                anim.setDuration(500);
                // Converts the adapter position to a child index: with the first visible row at 3,
                // position 5 is child 2.
                lst_block.getChildAt(position - lst_block.getFirstVisiblePosition()).startAnimation(anim);
                // The entries go after the slide-out; "refresh" makes Manage_block_Activity reload.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removes by the position captured when this row was bound, the same index
                        // in each list, so the three stay parallel.
                        name.remove(position);
                        mobnumber.remove(position);
                        image.remove(position);
                        activity.sendBroadcast(new Intent("refresh"));
                    }
                }, anim.getDuration());
            }
        });
        return convertView;
    }
}
