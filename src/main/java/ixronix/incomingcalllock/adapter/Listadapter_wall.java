/*
 * Shows lock-screen background choices. Each entry is either a path containing ".jpg" that is
 * decoded from storage, or the name of a drawable resource in this package. The entry equal to the
 * "path" value saved in the "back" preferences shows a placeholder layout that marks it as the
 * current choice.
 */
package ixronix.incomingcalllock.adapter;

import ixronix.incomingcalllock.LockbackchangeActivity;
import ixronix.incomingcalllock.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class Listadapter_wall extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context;
    ViewHolderItem viewHolder;
    /**
     * Each entry is a file path or a drawable name, and the test on ".jpg" decides which it is.
     */
    ArrayList<String> pics_thumb;
    int imagebackgroung;

    static class ViewHolderItem {
        ImageView imgicon;
        RelativeLayout lyout_place;
    }

    public Listadapter_wall(LockbackchangeActivity activity, ArrayList<String> pics_thumb) {
        context = activity;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pics_thumb = pics_thumb;
    }

    public int getCount() {
        return pics_thumb.size();
    }

    /**
     * Returns the position, not the entry string.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wall_list, null);
        }
        // Views are looked up again on every bind, because the holder is not kept on the row.
        viewHolder = new ViewHolderItem();
        convertView.setId(position);

        viewHolder.imgicon = (ImageView) convertView.findViewById(R.id.img);
        viewHolder.lyout_place = (RelativeLayout) convertView.findViewById(R.id.lyout_placeholder);
        // The test is case-sensitive and matches anywhere in the string, so a name ending in
        // ".JPG" goes to the resource branch.
        if ((pics_thumb.get(position)).contains(".jpg")) {
            Bitmap bitmap = BitmapFactory.decodeFile(pics_thumb.get(position));
            // Large images become exactly 600 by 600 without filtering. A 1200x800 file ends up
            // 600x600, so its aspect ratio is lost. A file that does not decode shows no image.
            if (bitmap != null && (bitmap.getWidth() > 600 || bitmap.getHeight() > 600)) {
                Bitmap downsized_bmp = Bitmap.createScaledBitmap(bitmap, 600, 600, false);
                viewHolder.imgicon.setImageBitmap(downsized_bmp);
            } else {
                viewHolder.imgicon.setImageBitmap(bitmap);
            }

        }
      else {
            // non-file entries name a drawable resource
            viewHolder.imgicon.setImageResource(context.getResources().getIdentifier(context.getPackageName() + ":drawable/" + (pics_thumb.get(position)), null, null));
        }

        // The preference is read on every bind and compared without regard to case; with nothing
        // saved, the entry named "gradient_1" is marked.
        if((pics_thumb.get(position)).equalsIgnoreCase(context.getSharedPreferences("back", Context.MODE_PRIVATE).getString("path","gradient_1"))){
            viewHolder.lyout_place.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.lyout_place.setVisibility(View.GONE);
        }

        return convertView;
    }
}
