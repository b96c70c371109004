/*
 * Lets the user pick the lock screen background from a grid of eight built-in drawable names,
 * followed by the absolute paths of the image files in a folder on external storage. Tapping a
 * tile saves its entry under "path" in the "back" preferences, which Lockscreen reads to decide
 * between decoding a .jpg file and looking up a drawable by name. Once storage permissions are
 * granted, the floating button opens an image picker, and onActivityResult copies the chosen image
 * into the folder, selects it and appends it to the grid. Long-pressing a copied image deletes it.
 * An interstitial ad is loaded on each resume and shown by a delayed runnable only after back is
 * pressed.
 */
package ixronix.incomingcalllock;

import ixronix.incomingcalllock.adapter.Listadapter_wall;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

public class LockbackchangeActivity extends AppCompatActivity {
    GridView gridView;
    FloatingActionButton float_add;
    Cursor ImageCursor;
    String appname;
    Listadapter_wall adapter;
    /**
     * Lockscreen resolves any saved entry that lacks ".jpg" through getIdentifier as a drawable
     * name, so each of these strings must match a drawable resource.
     */
    private String[] Back_thumb ={"gradient_1", "gradient_2", "gradient_3", "gradient_4", "gradient_5", "gradient_6","gradient_7", "gradient_8"};
    /**
     * Request code that onActivityResult matches to recognise the picker result.
     */
    final int PICK_FROM_GALLARY=100;
    File file;
    File[] listFile;
    ArrayList<String> Array_back;
    Uri Fileuri;
    /**
     * Set by a successful long-press delete so that the item click delivered after it is ignored.
     * That click arrives because the long-click handler returns false. The flag is cleared by that
     * click or by the next ACTION_DOWN.
     */
    Boolean longclick = false;
    String path = "default";

    /**
     * One handler carries the ad runnable posted from onResume and onBackPressed and removed when
     * the ad is dismissed.
     */
    Handler handler = new Handler();
    private InterstitialAd interstitialAdFB;
    boolean fbshow = false;

    /**
     * Joins "IMG_", a random number from 0 to 99, and the year, day of month, 12-hour hour and
     * minute, all unpadded, then ".jpg". With random 42, day 5, hour 3 and minute 7 this gives
     * "IMG_42", the year digits, then "537.jpg". The ".jpg" ending is what the long-press handler
     * and Lockscreen test for.
     */
    private String getfilename() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df_year = new SimpleDateFormat("yyyy");
        SimpleDateFormat df_day = new SimpleDateFormat("d");
        SimpleDateFormat df_h = new SimpleDateFormat("h");
        SimpleDateFormat df_m = new SimpleDateFormat("m");
        String curentyear = df_year.format(calendar.getTime());
        String currenthour = df_h.format(calendar.getTime());
        String currentday = df_day.format(calendar.getTime());
        String currentmin = df_m.format(calendar.getTime());
        return "IMG_"+new Random().nextInt(100)+curentyear+currentday+currenthour+currentmin+".jpg";
    }

    private void main() {
        gridView = findViewById(R.id.gridview);
        float_add = findViewById(R.id.floating_gallary);
        // The folder is set only when storage is mounted. Otherwise file stays null and the grid
        // shows only the built-ins.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The folder is "." plus the app name plus "_backgrounds". mkdirs creates any missing
            // parents and does nothing if the folder already exists.
            file = new File(Environment.getExternalStorageDirectory(),"."+appname+"_backgrounds/" );
            file.mkdirs();
        } else {
            Toast.makeText(getApplicationContext(), "Error! No SDCARD Found!", Toast.LENGTH_LONG).show();
        }

        // Built-ins take positions 0 to 7 and can't be removed by long press, because none
        // contains "jpg". Saved files follow in listFiles order.
        Array_back = new ArrayList<>(Arrays.asList(Back_thumb));

        if (file != null && file.isDirectory())
        {
            try {
                // listFiles returns null if the listing fails, so the loop throws. The empty catch
                // then keeps whatever entries were already added.
                listFile = file.listFiles();
                for (File f : listFile)
                {
                    Array_back.add(f.getAbsolutePath());
                }
            }catch (Exception e){

            }
        }

        // Later changes to Array_back reach the grid through notifyDataSetChanged.
        adapter = new Listadapter_wall(this,Array_back);
        gridView.setAdapter(adapter);

        SharedPreferences sp_back = getSharedPreferences("back", MODE_PRIVATE);
        // Logs the current selection. "gradient_1" is the same default that Lockscreen uses.
        Log.i("", ""+ sp_back.getString("path", "gradient_1"));

        float_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Both permissions are checked because the picked image is read from its file path
                // and copied to external storage.
                if (ContextCompat.checkSelfPermission(LockbackchangeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(LockbackchangeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    Intent picIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    picIntent.setType("image/*");
                    picIntent.putExtra("return-data", false);
                    startActivityForResult(Intent.createChooser(picIntent,"Complete action using"), PICK_FROM_GALLARY);
                }
                else
                {
                    // Request code 0 isn't handled here, so after granting, the user has to tap
                    // the button again to open the picker.
                    ActivityCompat.requestPermissions(LockbackchangeActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }

            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!longclick) {
                    SharedPreferences sp_back = getSharedPreferences("back", MODE_PRIVATE);
                    SharedPreferences.Editor ed_back = sp_back.edit();
                    // Stores the tapped tile's entry, found from its view's position. commit
                    // writes synchronously, so Lockscreen sees the new value on its next start.
                    ed_back.putString("path", Array_back.get(gridView.getPositionForView(view)));
                    ed_back.commit();
                    adapter.notifyDataSetChanged();
                }
                longclick = false;
            }
        });

        // A new touch is a new tap: when no click followed the long press (its tile was the last
        // one and is gone), the flag is dropped here.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) { longclick = false; }
                return false;
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Only copied images, whose paths contain "jpg", can be deleted. On a failed
                // delete the list and the selection stay as they were.
                if(Array_back.get(position).contains("jpg"))
                {
                    File file = new File(Array_back.get(position));
                    boolean deleted = file.delete();
                    if (deleted) {
                        longclick= true;
                        Array_back.remove(position);
                        SharedPreferences sp_back = getSharedPreferences("back", MODE_PRIVATE);
                        SharedPreferences.Editor ed_back = sp_back.edit();
                        // The selection moves to the entry just before the deleted one. With
                        // built-ins at 0 to 7 and one image at 8, deleting it stores index 7,
                        // "gradient_8".
                        ed_back.putString("path", Array_back.get(gridView.getPositionForView(view)-1));
                        ed_back.commit();
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), "Fail to remove", Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false lets the normal click follow, which the longclick flag then
                // swallows.
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled pick does nothing.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case PICK_FROM_GALLARY:
                    if (resultCode == Activity.RESULT_OK)
                    {
                        Fileuri = data.getData();

                        // The DATA column gives a filesystem path, which FileInputStream below
                        // opens directly.
                        String[] filePath = {MediaStore.Images.Media.DATA};
                        Cursor c = getContentResolver().query(Fileuri, filePath, null, null, null);
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(filePath[0]);
                        String imagePath = c.getString(columnIndex);
                        c.close();

                        // Rebuilt here because file is still null when storage wasn't mounted
                        // while main ran.
                        file = new File(Environment.getExternalStorageDirectory(),"."+appname+"_backgrounds/");

                        if (!file.exists()) { file.mkdir(); }
                        File sd = new File(file + File.separator + getfilename());

                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = new FileInputStream(imagePath);
                            out = new FileOutputStream(sd);
                            // Copies in 1 KB chunks until read returns -1 at end of file.
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                            in.close();
                            out.close();

                            // The new copy becomes the selected background straight away.
                            SharedPreferences sp_back = getSharedPreferences("back", MODE_PRIVATE);
                            SharedPreferences.Editor ed_back = sp_back.edit();
                            ed_back.putString("path", sd.getAbsolutePath());
                            ed_back.commit();

                            Array_back.add(sd.getAbsolutePath());

                            adapter.notifyDataSetChanged();
                            Log.i("Fileuri", "" + Fileuri);
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                if (in != null) { in.close(); }
                                if (out != null) { out.close(); }
                            } catch (IOException ignored) {
                            }
                            sd.delete();
                            Toast.makeText(getApplicationContext(), "Fail to add", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockbackchange);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Change Background");
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        // appname must be set before main(), which builds the folder name from it.
        appname = getString(R.string.app_name);
        main();
    }

    private void loadFBInterstitialAd() {
        // Each onResume creates and loads a new ad object.
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Dismissal resets fbshow, preloads the next ad and drops any pending runnable.
                fbshow = false;
                interstitialAdFB.loadAd();
                handler.removeCallbacks(runnable);
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        interstitialAdFB.loadAd();
    }

    private void showFBInterstitial() {
        // If the ad hasn't loaded yet, the runnable fires and shows nothing.
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFBInterstitialAd();
        // This runnable shows nothing unless back has already set fbshow.
        handler.postDelayed(runnable, 3 * 1000);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (fbshow)
                showFBInterstitial();
        }
    };

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, but the runnable posted here stays queued on
        // the handler, so the ad may still appear 4 seconds later.
        fbshow = true;
        handler.postDelayed(runnable, 4 * 1000);
        super.onBackPressed();
    }
}
