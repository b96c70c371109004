/*
 * Completes lock setup: the user picks one of five security questions, types an answer and a
 * recovery email, and submitting saves these together with the PIN from the "password" extra to
 * the "call" preferences before opening SettingActivity. On create the spinner is filled. If
 * GET_ACCOUNTS is granted, account names that look like email addresses either prefill the email
 * field or are offered in a chooser; without it, a dialog explains the permission and then
 * requests it. The selected question is tracked in que, which starts as the placeholder so that
 * submitting without choosing one is rejected.
 */
package ixronix.incomingcalllock;

import ixronix.incomingcalllock.Activity.SettingActivity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Security_Question extends AppCompatActivity {
    public static String[] permissions = new String[]{
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private final int REQUEST_CODE = 1;
    EditText edit_ans,edit_email;
    Spinner spnr_que1;
    Button btn_submite;
    /**
     * que starts equal to the placeholder text at spinner index 0, which the submit handler treats
     * as no choice.
     */
    String password, que = "Select security question";
    List<String> categories = new ArrayList<>();
    /**
     * Distinct email-shaped account names found by checkpermission, kept in account order.
     */
    ArrayList<String> mail = new ArrayList<>();
    /**
     * Holds the last matching account name seen.
     */
    static String Email;
    private String eaddress;

    /**
     * With GET_ACCOUNTS granted it keeps each account name matching Patterns.EMAIL_ADDRESS once.
     * Exactly one match goes straight into the email field, two or more open a chooser, and none
     * leaves the field as typed.
     */
    private void checkpermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    Email = account.name;
                    if (!mail.contains(Email)) {
                        mail.add(Email);
                    }
                }
            }

            if (mail.size() == 1) {
                for (int i = 0; i < mail.size(); i++) {
                    edit_email.setText(mail.get(i));
                }
            } else {
                if (mail.size() > 0){
                    ShowAlertDialogWithListview();
                }
            }
        }else {
            // Both branches show the same explanation dialog; its Ok button asks for GET_ACCOUNTS
            // with request code 1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Security_Question.this, android.Manifest.permission.GET_ACCOUNTS)) {
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle("Permission");
                alertBuilder.setMessage("Allow GET_ACCOUNTS Permission for set email as you recovery email.we do not share this information only for application purpose.");
                alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        senddialog(1, new String[]{
                                android.Manifest.permission.GET_ACCOUNTS});
                    }
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            } else {
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle("Permission");
                alertBuilder.setMessage("Allow GET_ACCOUNTS Permission for set email as you recovery email.we do not share this information only for application purpose.");
                alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        senddialog(1, new String[]
                                {android.Manifest.permission.GET_ACCOUNTS});
                    }
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }

        }
    }

    @SuppressLint("ResourceType")
    private void fillspinner() {
        categories.clear();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        spnr_que1.setAdapter(dataAdapter);
        categories.add(new String("Select security question"));
        categories.add(new String("Whats your favourite food?"));
        categories.add(new String("Whats your nick name?"));
        categories.add(new String("Whats your childhood teacher name?"));
        categories.add(new String("Whats your dream job?"));
        categories.add(new String("Whats your favourite game?"));
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        spnr_que1.setAdapter(dataAdapter1);
    }

    /**
     * mode doubles as the request code passed to requestPermissions.
     */
    private void senddialog(int mode, String[] permission) {
        ActivityCompat.requestPermissions(Security_Question.this, permission, mode);
    }

    /**
     * Lists the collected addresses, and tapping one copies it into the email field. Example: with
     * two matching accounts, tapping index 1 picks the second address found.
     */
    public void ShowAlertDialogWithListview() {
        final CharSequence mailsp[] = mail.toArray(new String[mail.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(Security_Question.this);
        builder.setTitle("Choose Email");
        builder.setItems(mailsp, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                edit_email.setText(mailsp[i].toString());
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security__question);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Security Question");
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // PIN chosen on the previous screen, which setPassword saves unchanged as pswd_pin.
        password = getIntent().getStringExtra("password");

        edit_ans = (EditText) findViewById(R.id.edit_ans1);
        edit_email = (EditText) findViewById(R.id.edit_email);

        spnr_que1 = (Spinner) findViewById(R.id.spn_que1);
        btn_submite = (Button) findViewById(R.id.btn_submit);

        // The spinner is filled before its listener is attached and before the account lookup,
        // which may open a dialog over this screen.
        fillspinner();
        checkpermission();

        spnr_que1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Stores the chosen text itself, so selecting the placeholder at index 0 resets
                // que to the rejected value.
                que = parent.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btn_submite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On every API level, the placeholder question and an empty answer are rejected
                // with a toast.
                if (que.equalsIgnoreCase("Select security question")) {
                    Toast.makeText(Security_Question.this, "Select Valid Security Question.", Toast.LENGTH_SHORT).show();
                } else if (edit_ans.getText().toString().length() > 0) {

                    // Any non-empty answer is accepted, including one made only of spaces, since
                    // the text is not trimmed.
                    setPassword();

                } else {
                    Toast.makeText(Security_Question.this, "Enter Valid Answer..", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Doubles each single quote in the answer, so it's is stored as it''s, then writes the PIN,
     * onoff = 1, question, answer and email to the "call" preferences. commit writes
     * synchronously, so the values are in place before SettingActivity starts, and finish removes
     * this screen from the back stack.
     */
    void setPassword() {
        String answer = edit_ans.getText().toString();
        answer = answer.replace("'", "''");
        SharedPreferences.Editor editit = getSharedPreferences("call", Context.MODE_PRIVATE).edit();
        editit.putString("pswd_pin", password);
        editit.putInt("onoff", 1);
        editit.putString("que", que);
        editit.putString("ans", answer);
        editit.putString("email", edit_email.getText().toString());
        editit.commit();
        Toast.makeText(Security_Question.this, "Password Set Successfully.", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(Security_Question.this, SettingActivity.class));
        finish();
        // Called after startActivity and finish so the switch uses the slide animations instead of
        // the default transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
