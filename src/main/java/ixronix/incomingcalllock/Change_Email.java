/*
 * Lets the user replace the stored contact email after proving access to the current address with
 * a one-time code. The first button press creates a four-digit code, saves it in the "call"
 * preferences and mails it to the stored address on a background task. When that task reports
 * success, it relabels the button, so the next press checks the typed code and the new address.
 * The two steps share state through the "call" preferences file and the button label. Leaving the
 * screen sets a flag and posts a delayed task that shows an interstitial ad if one has loaded.
 */
package ixronix.incomingcalllock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.security.SecureRandom;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Change_Email extends AppCompatActivity {

    EditText edit_new_email, edit_email, edit_otp;

    Button btn_submite;


    /**
     * Preferences file "call", opened in onCreate; every method that reads it must run after that
     * point.
     */
    SharedPreferences call;
    /**
     * Fills the current-address field from the "email" key, leaving it empty when nothing is
     * stored; needs call and edit_email set, so onCreate runs it after both.
     */
    private void getpassworddetails(){
        edit_email.setText(call.getString("email",""));

    }

    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    /**
     * Replaced with a fresh instance on every onResume and null until the first one, which
     * showFBInterstitial checks for.
     */
    private InterstitialAd interstitialAdFB;

    Handler handler = new Handler();
    /**
     * Set only by onBackPressed and cleared when the ad is dismissed; the runnable shows nothing
     * while it is false.
     */
    boolean fbshow = false;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (fbshow) {
                showFBInterstitial();
            }
        }
    };

    static String Email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change__email);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Change Email");
            setSupportActionBar(toolbar);

        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        call = getSharedPreferences("call", Context.MODE_PRIVATE);

        edit_new_email = (EditText) findViewById(R.id.edit_new_email);
        edit_email = (EditText) findViewById(R.id.edit_email);
        edit_otp = (EditText) findViewById(R.id.edit_otp);
        btn_submite = (Button) findViewById(R.id.btn_submit);


        getpassworddetails();



        btn_submite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label marks the step: any label other than "Get OTP", such as the
                // "Change" set by SendMail after a successful send, routes to verification.
                if (btn_submite.getText().toString().equalsIgnoreCase("Get OTP")){
                    sendOtp();
                }
                else
                {
                    // Compares the typed code with the one sendOtp stored; the code is all digits,
                    // so the case-insensitive match acts as exact. A mismatch keeps the stored
                    // code, so the user can retry.
                    if (edit_otp.getText().toString().equalsIgnoreCase(call.getString("OTP","0")))
                    {
                        if (isValidEmail(edit_new_email.getText().toString()))
                        {

                            // Saves the new address, then deletes the code so it cannot approve a
                            // second change; commit writes synchronously before the screen closes.
                            SharedPreferences.Editor editor = call.edit();
                            editor.putString("email", edit_new_email.getText().toString());
                            editor.remove("OTP");
                            editor.commit();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(getApplicationContext(), "Email Changed", Toast.LENGTH_SHORT).show();
                                    // Closing through onBackPressed means a finished change also
                                    // schedules the interstitial.
                                    onBackPressed();
                                }
                            });
                        }
                        else
                        {
                            Toast.makeText(Change_Email.this, "Enter Valid Email.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Change_Email.this, "Wrong OTP.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow takes the same back path, including the ad scheduling.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends one email on a worker thread and reports back on the UI thread; being an inner class
     * lets onPostExecute reach edit_new_email and btn_submite, while the passed context hosts the
     * dialog and toasts.
     */
    class SendMail extends AsyncTask<Void, Void, Void>
    {
        //Declaring Variables
        private Context context;
        private String emailadd, subject, message;
        private ProgressDialog progressDialog;
        /**
         * Stays false unless Transport.send returns without throwing, so any MessagingException
         * makes onPostExecute report failure.
         */
        private boolean sent;

        //Class Constructor
        public SendMail(Context context, String email, String subject, String message)
        {
            //Initializing variables
            this.context = context;
            this.emailadd = email;
            this.subject = subject;
            this.message = message;
        }

        /**
         * The dialog is created on the UI thread and is not cancelable, so it stays until
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            //Showing progress dialog while sending email
            progressDialog = ProgressDialog.show(context,"Sending Email ","Please wait and check your email for your OTP...",false,false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            //Dismissing the progress dialog
            progressDialog.dismiss();
            // On failure the button keeps its label, so the next press runs the request step again
            // with a new code.
            if (!sent) {
                Toast.makeText(context,"Email Not Sent",Toast.LENGTH_LONG).show();
                return;
            }
            //showing a toast message
            Toast.makeText(context,"OTP Sent",Toast.LENGTH_LONG).show();
            // Enabling the new-address field and relabelling the button moves the screen to the
            // verification step.
            edit_new_email.setEnabled(true);
            btn_submite.setText("Change");
        }
        @Override
        protected Void doInBackground(Void... params) {




            //Creating properties
            Properties properties = new Properties();
            //Configuring properties for gmail
            properties.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
            // Host and port can be overridden through JVM system properties; the port defaults to
            // 465 and connects over an SSL socket from the start.
            properties.put("mail.smtp.socketFactory.port", System.getProperty("mail.smtp.port", "465"));
            properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            properties.put("mail.smtp.auth", "true");
            properties.put("mail.smtp.port", System.getProperty("mail.smtp.port", "465"));
            properties.put("mail.smtp.starttls.enable", "true");

            //Creating a new session
            Session session = Session.getDefaultInstance(properties,
                    new Authenticator()
                    {
                        //Authenticating the password
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication()
                        {
                            // Credentials come from the mail.smtp.user and mail.smtp.password
                            // system properties, with fixed fallbacks when they are unset.
                            return new PasswordAuthentication(System.getProperty("mail.smtp.user", "sender@mail.example"), System.getProperty("mail.smtp.password", "YOUR_MAIL_PASSWORD"));
                        }
                    });

            try
            {
                //Creating MimeMessage object
                MimeMessage mm = new MimeMessage(session);

                //Setting sender address
                mm.setFrom(new InternetAddress("sender@mail.example"));
                //Adding receiver
                mm.addRecipient(Message.RecipientType.TO, new InternetAddress(emailadd));
                Log.e("To",""+emailadd);
                //Adding subject
                mm.setSubject(subject);
                //Adding message
                mm.setText(message);

                //Sending email
                Transport.send(mm);
                sent = true;

            }
            catch (MessagingException e)
            {
                // The exception is only printed; the user learns of the failure through sent
                // staying false.
                e.printStackTrace();
            }
            return null;
        }
    }
    private String eaddress;

    /**
     * Mails the code to the address already stored, not the new one typed, so finishing the change
     * needs access to the old inbox.
     */
    void sendOtp() {

        eaddress = call.getString("email", "");

        // nextInt(10000) yields 0 to 9999 and %04d pads with zeros, so 42 becomes "0042" and every
        // code has exactly four digits.
        final String OTP = String.format("%04d", new SecureRandom().nextInt(10000));


        // This local opens the same "call" file as the field; the code is committed before
        // mailing, so it stays stored even if sending later fails.
        SharedPreferences call = getSharedPreferences("call", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = call.edit();
        editor.putString("OTP", OTP);
        editor.commit();

        String subject = "Hello " + getString(R.string.app_name) + " user";
        String message = "Hello " + getString(R.string.app_name) + " user your OTP is: \n" + OTP;


        //Creating SendMail object
        SendMail sm = new SendMail(Change_Email.this, eaddress, subject, message);
        //Executing sendmail to send email
        sm.execute();

    }

    /**
     * Builds a new ad object with the placement id from resources and starts loading it. Only
     * dismissal is handled: it clears fbshow, loads the next ad and removes any pending show task.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(Change_Email.this, getResources().getString(R.string.fb_interstitial));
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
                                           @Override
                                           public void onError(Ad ad, AdError adError) {
                                               // Interstitial failed to load
                                           }

                                           @Override
                                           public void onAdLoaded(Ad ad) {
                                               // Interstitial is available to show
                                           }

                                           @Override
                                           public void onAdClicked(Ad ad) {
                                               // Ad clicked callback

                                           }

                                           @Override
                                           public void onLoggingImpression(Ad ad) {
                                               // Ad impression logged callback
                                           }

                                           @Override
                                           public void onInterstitialDisplayed(Ad ad) {
                                               // Interstitial displayed callback

                                           }

                                           @Override
                                           public void onInterstitialDismissed(Ad ad) {
                                               // Interstitial dismissed callback
                                               fbshow = false;
                                               interstitialAdFB.loadAd();
                                               handler.removeCallbacks(runnable);
                                           }
                                       }
        );

        interstitialAdFB.loadAd();
    }

    /**
     * Shows nothing if onResume hasn't run yet or the ad is still loading, and nothing retries
     * later.
     */
    private void showFBInterstitial() {

        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    @Override
    public void onBackPressed() {
        // The flag and the 4000 ms post are set before super finishes the activity; the ad appears
        // only if it has loaded by then.
        fbshow = true;
        handler.postDelayed(runnable, 4000);
        super.onBackPressed();

    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFBInterstitialAd();
        // This 3000 ms post shows an ad only if a back press has already set fbshow when it fires.
        handler.postDelayed(runnable, 3000);

    }
}
