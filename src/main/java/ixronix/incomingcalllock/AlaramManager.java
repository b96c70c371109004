/*
 * Receiver that, each time it fires, posts the notification carried in its intent, calls a new
 * Broadcast receiver with no intent, and then sets a one-shot alarm that sends a broadcast back to
 * this same class about ten seconds later. Each delivery therefore schedules the next one. State
 * passes between deliveries only through the intent extras and the reused PendingIntent.
 */
package ixronix.incomingcalllock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlaramManager extends BroadcastReceiver {
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    Broadcast call_listener;

    private void scheduleNotification(Notification notification, Context context) {

        Intent notificationIntent = new Intent(context, AlaramManager.class);
        notificationIntent.putExtra(NOTIFICATION_ID, System.currentTimeMillis());
        notificationIntent.putExtra(NOTIFICATION, notification);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a new set call replaces any alarm still pending rather than adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, so the alarm fires
        // 10000 ms from now and wakes the device if needed.
        long futureInMillis = android.os.SystemClock.elapsedRealtime() + 10000;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);


    }

    @Override
    public void onReceive(Context context, Intent intent) {

        NOTIFICATION_ID=""+System.currentTimeMillis();
        // Failures in posting are logged and do not stop the rescheduling below.
        try {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            notificationManager.notify(id, notification);
        }catch (Exception e){
            Log.i("errr",""+e);
        }

        call_listener=new Broadcast();

        try {
            // With a null intent Broadcast.onReceive skips all of its work, and any exception is
            // ignored.
            call_listener.onReceive(context,null);
        }
        catch(Exception e){

        }

        Notification notification = getNotification("10 sec",context);
        scheduleNotification(notification,context);


    }

    private Notification getNotification(String content,Context context) {
        return null;
    }

}
