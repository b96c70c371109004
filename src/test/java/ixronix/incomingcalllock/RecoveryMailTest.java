/*
 * Tests the screens that mail a one-time code or the PIN to the stored recovery address, against a
 * local SMTP server over SSL. The server is started on first use and its settings go into
 * mail.smtp.* system properties; it is stopped after the class. Before each test, mail left by
 * earlier tests is drained and AsyncTask work runs inline, so sending finishes before assertions.
 * Setup also stores a PIN, an address, a security question and an answer. Assertions then read
 * what the server received.
 */
package ixronix.incomingcalllock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The mail goes to a local SMTP server with SSL, which the mail.smtp.* settings point at. The
 * server takes the JVM's own TLS, so Robolectric's Conscrypt stays out.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RecoveryMailTest {

    /**
     * Typed as Callable because the object's class comes from a separate class loader; a cast to
     * LocalSmtp here would throw ClassCastException.
     */
    private static Callable<List<String>> smtp;

    private static void localSmtpServer() throws Exception {
        int port;
        // Binds port 0 so the system picks a free port, then releases it for the server to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        smtp = LocalSmtp.start(port);
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(port));
        System.setProperty("mail.smtp.user", LocalSmtp.USER);
        System.setProperty("mail.smtp.password", LocalSmtp.PASSWORD);
        // The local server's certificate is its own, so this JVM trusts it.
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // Setting it as the JVM default affects every later SSL connection that takes the default
        // context.
        SSLContext.setDefault(trusting);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ((AutoCloseable) smtp).close();
        smtp = null;
    }

    @Before
    public void storedRecoveryDetails() throws Exception {
        // The server starts only for the first test; later tests reuse it until stopServer clears
        // the field.
        if (smtp == null) {
            localSmtpServer();
        }
        // Discards earlier mail so onlyMailTo sees only what this test sends.
        smtp.call();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Ui.call().edit().putString("pswd_pin", "1234").putString("email", "owner@mail.example")
                .putString("que", "Whats your nick name?").putString("ans", "Bob''s").commit();
    }

    /**
     * Drains the server, requires exactly one mail and that it went to the address, and returns it
     * as recipient, newline, body.
     */
    private static String onlyMailTo(String address) throws Exception {
        List<String> received = smtp.call();
        assertEquals(1, received.size());
        assertTrue(received.get(0).startsWith(address + "\n"));
        return received.get(0);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void changeEmailMailsAnOtpThatConfirmsTheNewAddress() throws Exception {
        Change_Email activity = Robolectric.buildActivity(Change_Email.class).setup().get();
        Button button = activity.findViewById(R.id.btn_submit);
        EditText newEmail = activity.findViewById(R.id.edit_new_email);
        EditText otp = activity.findViewById(R.id.edit_otp);
        assertEquals("owner@mail.example", text(activity, R.id.edit_email));
        // The new-address field stays disabled until a code is sent. With the stored address
        // empty, nothing is sent, the toast says so, and the button keeps its first label.
        assertFalse(newEmail.isEnabled());

        Ui.call().edit().putString("email", "").commit();
        button.performClick();
        Ui.idle();
        assertEquals("Email Not Sent", ShadowToast.getTextOfLatestToast());
        assertFalse(newEmail.isEnabled());
        assertEquals("Get OTP", button.getText().toString());

        Ui.call().edit().putString("email", "owner@mail.example").commit();
        button.performClick();
        Ui.idle();
        // The code is taken as the last four digits of the mail body; the mail's arrival also
        // enables the field and relabels the button.
        Matcher sent = Pattern.compile("(\\d{4})\\s*$").matcher(onlyMailTo("owner@mail.example"));
        assertTrue(sent.find());
        assertEquals("OTP Sent", ShadowToast.getTextOfLatestToast());
        assertTrue(newEmail.isEnabled());
        assertEquals("Change", button.getText().toString());

        // Picks a code sure to differ from the real one: 0001 if the real code is 0000, otherwise
        // 0000.
        otp.setText(sent.group(1).equals("0000") ? "0001" : "0000");
        newEmail.setText("new@mail.example");
        button.performClick();
        assertEquals("Wrong OTP.", ShadowToast.getTextOfLatestToast());
        // The right code with an invalid address is rejected and the stored address is left
        // unchanged.
        otp.setText(sent.group(1));
        newEmail.setText("not an email");
        button.performClick();
        assertEquals("Enter Valid Email.", ShadowToast.getTextOfLatestToast());
        assertEquals("owner@mail.example", Ui.call().getString("email", ""));

        // A valid address with the right code replaces the stored one.
        newEmail.setText("new@mail.example");
        button.performClick();
        Ui.idle();
        assertEquals("Email Changed", ShadowToast.getTextOfLatestToast());
        assertEquals("new@mail.example", Ui.call().getString("email", ""));
    }

    private static ForgetPassword answer(int question, String answer) {
        return answer(question, answer, "owner@mail.example");
    }

    /**
     * Opens ForgetPassword, picks the spinner position, and idles so the selection takes effect
     * before the answer and address are filled in and submitted.
     */
    private static ForgetPassword answer(int question, String answer, String email) {
        ForgetPassword activity = Robolectric.buildActivity(ForgetPassword.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spn_que1)).setSelection(question);
        Ui.idle();
        ((EditText) activity.findViewById(R.id.edit_ans1)).setText(answer);
        ((EditText) activity.findViewById(R.id.edit_email)).setText(email);
        activity.findViewById(R.id.btn_submit).performClick();
        Ui.idle();
        return activity;
    }

    @Test
    public void forgottenPinIsMailedForTheRightAnswerOnly() throws Exception {
        // Position 3 is not the stored question, and an answer without the apostrophe is wrong.
        // Neither sends mail.
        answer(3, "bob's");
        assertEquals("Invalid Security Question.", ShadowToast.getTextOfLatestToast());
        answer(2, "Bobs");
        assertEquals("Invalid Answer..", ShadowToast.getTextOfLatestToast());
        assertTrue(smtp.call().isEmpty());
        // Right answer, empty address: nothing is sent and the screen stays open.
        ForgetPassword activity = answer(2, "Bob's", "");
        assertEquals("Email Not Sent", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The answer matches with different letter case. The mail body ends with the stored PIN,
        // and the screen finishes.
        activity = answer(2, "bob'S");
        assertTrue(onlyMailTo("owner@mail.example").endsWith("1234"));
        assertEquals("Password Sent", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgottenPatternIsDrawnAnewTwice() throws Exception {
        // With a stored pattern, nothing is mailed. The answer card hides and the grid asks for a
        // new pattern, which must have four dots and match twice; drawing 0, 4, 8, 7 twice stores
        // 0487.
        Ui.call().edit().putString("pswd_type", "pattern").putString("pswd_pin", "0125").commit();
        ForgetPassword activity = answer(2, "Bob's");
        assertTrue(smtp.call().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.card_view2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyout_pattern).getVisibility());
        assertEquals("Draw New Pattern", text(activity, R.id.caller_name));

        com.andrognito.patternlockview.PatternLockView grid = activity.findViewById(R.id.patter_lock_view);
        Ui.draw(grid, 4, 5, 8);
        assertEquals("Pattern Must Contain 4 Dots.", ShadowToast.getTextOfLatestToast());
        Ui.draw(grid, 4, 5, 8, 7);
        assertEquals("Confirm Pattern", text(activity, R.id.caller_name));
        Ui.draw(grid, 4, 5, 8, 6);
        assertEquals("Pattern Not Match.", ShadowToast.getTextOfLatestToast());
        Ui.draw(grid, 0, 4, 8, 7);
        Ui.draw(grid, 0, 4, 8, 7);
        assertEquals("Pattern Set Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("0487", Ui.call().getString("pswd_pin", ""));
        assertTrue(activity.isFinishing());
    }
}
