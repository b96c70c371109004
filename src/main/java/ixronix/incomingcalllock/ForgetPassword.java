/*
 * Lets a user who forgot the lock secret prove who they are by picking the stored security
 * question and typing its answer, then either draws and confirms a new pattern or has the stored
 * PIN emailed. onCreate loads the stored question, answer, PIN and email from the "call"
 * preferences, fills the spinner and wires the submit button. A correct question and answer call
 * setPassword, which branches on "pswd_type". For a pattern, the listener's step field drives a
 * draw-then-confirm sequence that writes "pswd_pin" and finishes with RESULT_OK. Otherwise the
 * SendMail task sends the PIN over SMTP off the UI thread and finishes the activity only if
 * sending succeeded.
 */
package ixronix.incomingcalllock;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.andrognito.rxpatternlockview.RxPatternLockView;
import com.andrognito.rxpatternlockview.events.PatternLockCompoundEvent;
import com.andrognito.rxpatternlockview.events.PatternLockProgressEvent;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ForgetPassword extends AppCompatActivity {

    /**
     * Card holding the question, answer and email form; setPassword hides it when it swaps in the
     * pattern layout.
     */
    CardView crd_forget;
    Spinner spnr_que1;
    List<String> categories = new ArrayList<String>();
    TextView txt_name;
    Button btn_submite;
    EditText edit_ans, edit_email;
    Cursor cur;
    SQLiteDatabase db;
    /**
     * que follows the spinner and starts as the placeholder, so submit is rejected until a real
     * question is picked; db_que, db_ans and password are filled by getpassworddetails; PIN and
     * PIN_CONFIRM hold the first and confirming pattern drawings.
     */
    String que = "Select security question", db_que, db_ans, password, PIN, PIN_CONFIRM;
    int flag = 0;
    SharedPreferences call;
    private String eaddress;
    static String Email;
    ArrayList<String> mail = new ArrayList<>();
    RelativeLayout lyout_pattern;
    private PatternLockView mPatternLockView;
    /**
     * Drives the two-step pattern reset through the step field: 0 waits for the first drawing, 1
     * waits for the confirmation.
     */
    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
            Log.d(getClass().getName(), "Pattern drawing started");
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
            Log.d(getClass().getName(), "Pattern progress: " +
                    PatternLockUtils.patternToString(mPatternLockView, progressPattern));
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            Log.i(getClass().getName(), "Pattern complete_mPatt");

            SharedPreferences call = getSharedPreferences("call", MODE_PRIVATE);
            Log.i("PIN", "Pin complete");

            if (step == 0) {
                // Accepts a pattern string of 4 or more characters; anything shorter shows the
                // wrong state and the "4 Dots" toast.
                if (PatternLockUtils.patternToString(mPatternLockView, pattern).length() > 3) {
                    PIN = PatternLockUtils.patternToString(mPatternLockView, pattern);
                    mPatternLockView.clearPattern();
                    txt_name.setText("Confirm Pattern");
                    // The next completed drawing now goes to the confirmation branch instead of
                    // replacing PIN.
                    step = 1;

                    Log.i("PIN", "nnn");
                } else {
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                    // The red wrong state stays visible for 1000 ms before the prompt resets and
                    // the grid clears; step is already 0 by then.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            txt_name.setText("Draw New Pattern");
                            mPatternLockView.clearPattern();
                        }
                    }, 1000);
                    step = 0;
                    Toast.makeText(ForgetPassword.this, "Pattern Must Contain 4 Dots.", Toast.LENGTH_LONG).show();
                }
            } else if (step == 1) {
                Log.i("PIN", "nnn");
                PIN_CONFIRM = PatternLockUtils.patternToString(mPatternLockView, pattern);
                Log.i("PIN_CONFIRM", "received");

                // Both strings come from patternToString on the same view, so identical drawings
                // give identical strings.
                if (PIN.equalsIgnoreCase(PIN_CONFIRM)) {
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
                    // Step 3 matches neither branch, so any drawing made before the activity
                    // closes is ignored.
                    step = 3;
                    SharedPreferences.Editor edit = call.edit();

                    // Written under "pswd_pin", the key getpassworddetails reads; commit writes
                    // synchronously, so the value is stored before finish runs.
                    edit.putString("pswd_pin", PatternLockUtils.patternToString(mPatternLockView, pattern));
                    edit.commit();
                    mPatternLockView.clearPattern();
                    setResult(RESULT_OK);
                    Toast.makeText(ForgetPassword.this, "Pattern Set Successfully.", Toast.LENGTH_SHORT).show();
                    finish();

                } else {
                    // A mismatch returns to step 0, so both drawings must be redone; the next
                    // first drawing overwrites PIN.
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            txt_name.setText("Draw New Pattern");
                            mPatternLockView.clearPattern();
                        }
                    }, 1000);
                    step = 0;
                    Toast.makeText(ForgetPassword.this, "Pattern Not Match.", Toast.LENGTH_SHORT).show();

                }

            }

        }

        @Override
        public void onCleared() {
            Log.d(getClass().getName(), "Pattern has been cleared");
        }
    };

    /**
     * Clears categories first so a repeated call does not duplicate entries; both adapters wrap
     * the same list, and the second one is attached after all six entries are added.
     */
    @SuppressLint("ResourceType")
    private void fillspinner() {
        categories.clear();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories);
        spnr_que1.setAdapter(dataAdapter);


        // Index 0 must equal que's initial value and the default used for "que", because submit
        // rejects that exact text; the other entries must match the stored question text, since
        // submit compares strings rather than positions.
        categories.add(new String("Select security question"));
        categories.add(new String("Whats your favourite food?"));
        categories.add(new String("Whats your nick name?"));
        categories.add(new String("Whats your childhood teacher name?"));
        categories.add(new String("Whats your dream job?"));
        categories.add(new String("Whats your favourite game?"));

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories);

        // attaching data adapter to spinner
        spnr_que1.setAdapter(dataAdapter1);
    }

    /**
     * Reads from the call field, so it must run after onCreate assigns call; the defaults make
     * submit fail when nothing was stored, because que can never equal the placeholder and an
     * empty answer is refused.
     */
    private void getpassworddetails() {
        password = call.getString("pswd_pin", "0");
        db_que = call.getString("que", "Select security question");
        // Security_Question stores the answer with its quotes doubled.
        db_ans = call.getString("ans", "").replace("''", "'");
        // Prefills the email field with the stored address; the user can still edit it before the
        // email branch reads it.
        edit_email.setText(call.getString("email", ""));

    }

    /**
     * Called only from the pattern branch of setPassword; it sets up a 3 by 3 grid and attaches
     * mPatternLockViewListener, which makes every decision, while the two Rx subscriptions below
     * only log.
     */
    private void setpattern() {
        mPatternLockView = (PatternLockView) findViewById(R.id.patter_lock_view);
        mPatternLockView.setDotCount(3);
        mPatternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_size));
        mPatternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_selected_size));
        mPatternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_path_width));
        mPatternLockView.setAspectRatioEnabled(true);
        mPatternLockView.setAspectRatio(PatternLockView.AspectRatio.ASPECT_RATIO_HEIGHT_BIAS);
        // Starts in the CORRECT mode, so new drawings use the white correct-state colour set
        // below.
        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        mPatternLockView.setDotAnimationDuration(150);
        mPatternLockView.setPathEndAnimationDuration(100);
        mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.white));
        mPatternLockView.setWrongStateColor(ResourceUtils.getColor(this, R.color.pomegranate));
        mPatternLockView.setInStealthMode(false);
        mPatternLockView.setTactileFeedbackEnabled(true);
        mPatternLockView.setInputEnabled(true);
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);


        RxPatternLockView.patternProgress(mPatternLockView)
                .subscribe(new Consumer<PatternLockProgressEvent>() {
                    @Override
                    public void accept(PatternLockProgressEvent event) throws Exception {
                        Log.d(getClass().getName(), "patternComplete: " + event.getPattern().toString());
                    }
                });

        RxPatternLockView.patternChanges(mPatternLockView)
                .subscribe(new Consumer<PatternLockCompoundEvent>() {
                    @Override
                    public void accept(PatternLockCompoundEvent event) throws Exception {
                        if (event.getEventType() == PatternLockCompoundEvent.EVENT_PATTERN_STARTED) {
                            Log.d(getClass().getName(), "Pattern drawing started");
                        } else if (event.getEventType() == PatternLockCompoundEvent.EVENT_PATTERN_PROGRESS) {
                            Log.d(getClass().getName(), "Pattern progress: " +
                                    PatternLockUtils.patternToString(mPatternLockView, event.getPattern()));
                        } else if (event.getEventType() == PatternLockCompoundEvent.EVENT_PATTERN_COMPLETE) {
                            Log.d(getClass().getName(), "Pattern complete_Rx: " +
                                    PatternLockUtils.patternToString(mPatternLockView, event.getPattern()));
                        } else if (event.getEventType() == PatternLockCompoundEvent.EVENT_PATTERN_CLEARED) {
                            Log.d(getClass().getName(), "Pattern has been cleared");
                        }
                    }
                });
    }

    /**
     * call must be assigned before getpassworddetails, and the spinner must be filled before the
     * selection listener is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Forget Password");
            setSupportActionBar(toolbar);
        }
        call = getSharedPreferences("call", MODE_PRIVATE);

        edit_ans = (EditText) findViewById(R.id.edit_ans1);
        edit_email = (EditText) findViewById(R.id.edit_email);
        spnr_que1 = (Spinner) findViewById(R.id.spn_que1);
        btn_submite = (Button) findViewById(R.id.btn_submit);
        lyout_pattern = (RelativeLayout) findViewById(R.id.lyout_pattern);
        crd_forget = (CardView) findViewById(R.id.card_view2);
        txt_name = (TextView) findViewById(R.id.caller_name);

        fillspinner();
        getpassworddetails();

        spnr_que1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Performing action onItemSelected and onNothing selected
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView,
                                       int position, long id) {
                // A selection of position 0 sets que back to the placeholder, which submit
                // rejects.
                que = parent.getItemAtPosition(position).toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btn_submite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // For example, with "Whats your nick name?" stored as the question and "Bob" as
                // the answer, choosing that question and typing "bob" passes both checks, because
                // both comparisons ignore case.
                if (!que.equalsIgnoreCase("Select security question") && que.equalsIgnoreCase(db_que)) {
                    // An empty answer is refused even when the stored answer is also empty.
                    if (edit_ans.getText().toString().length() > 0 && edit_ans.getText().toString().equalsIgnoreCase(db_ans)) {
                        setPassword();
                    } else {
                        Toast.makeText(ForgetPassword.this, "Invalid Answer..", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    Toast.makeText(ForgetPassword.this, "Invalid Security Question.", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Pattern flow state read and written by mPatternLockViewListener: 0 first drawing, 1
     * confirmation, 3 done.
     */
    int step = 0;

    void setPassword() {

        // The default "4" is not "pattern", so an unset type takes the email branch.
        if (call.getString("pswd_type", "4").equalsIgnoreCase("pattern")) {
            crd_forget.setVisibility(View.GONE);
            lyout_pattern.setVisibility(View.VISIBLE);
            txt_name.setText("Draw New Pattern");
            setpattern();

        } else {

            eaddress = edit_email.getText().toString();
            // Embeds the password loaded in onCreate, which is the "pswd_pin" value or "0" when
            // none was stored.
            String message = "Hello " + getString(R.string.app_name) + " user your security password is: \n" + password;
            String Subject = "Hello " + getString(R.string.app_name) + " user";
            SendMail sm = new SendMail(this, eaddress, Subject, message);
            sm.execute();
        }
    }

    /**
     * Inner class so onPostExecute can call the activity's finish; the dialog is shown on the UI
     * thread, sending runs in doInBackground, and sent carries the outcome back.
     */
    class SendMail extends AsyncTask<Void, Void, Void> {
        //Declaring Variables
        private Context context;
        private ProgressDialog progressDialog;
        //Information to send email
        private String emailadd;
        private String subject;
        private String message;
        /**
         * Stays false unless Transport.send returns without throwing.
         */
        private boolean sent;

        //Class Constructor
        public SendMail(Context context, String emailadd, String subject, String message) {
            //Initializing variables
            this.context = context;
            this.emailadd = emailadd;
            this.subject = subject;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Showing progress dialog while sending email
            progressDialog = ProgressDialog.show(context, "Sending Email ", "Please wait and check your email for your password...", false, false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            //Dismissing the progress dialog
            progressDialog.dismiss();
            // On failure the activity stays open so the user can correct the address and submit
            // again.
            if (!sent) {
                Toast.makeText(context, "Email Not Sent", Toast.LENGTH_LONG).show();
                return;
            }
            //Showing a success message
            Toast.makeText(context, "Password Sent", Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Creating properties
            Properties props = new Properties();

            //Configuring properties for gmail
            props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
            // System properties can override the host and port; one port value serves both the SSL
            // socket factory and SMTP, so the connection is encrypted from the start on that port.
            props.put("mail.smtp.socketFactory.port", System.getProperty("mail.smtp.port", "465"));
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "465"));
            props.put("mail.smtp.starttls.enable", "true");

            //Creating a new session
            Session session = Session.getDefaultInstance(props,
                    new Authenticator() {
                        //Authenticating the password
                        protected PasswordAuthentication getPasswordAuthentication() {
                            // The login comes from system properties, with the fallbacks used when
                            // they are unset.
                            return new PasswordAuthentication(System.getProperty("mail.smtp.user", "sender@mail.example"), System.getProperty("mail.smtp.password", "YOUR_SMTP_PASSWORD"));
                        }
                    });

            try {
                //Creating MimeMessage object
                MimeMessage mm = new MimeMessage(session);

                //Setting sender address
                mm.setFrom(new InternetAddress("sender@mail.example"));
                //Adding receiver
                mm.addRecipient(Message.RecipientType.TO, new InternetAddress(emailadd));
                Log.e("To", "" + emailadd);
                //Adding subject
                mm.setSubject(subject);
                //Adding message
                mm.setText(message);
                //Sending email
                Transport.send(mm);
                sent = true;
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            return null;
        }

    }


}
