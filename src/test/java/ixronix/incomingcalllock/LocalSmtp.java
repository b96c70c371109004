package ixronix.incomingcalllock;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;

/**
 * A local SMTP server with SSL (GreenMail) in a class loader of its own: JavaMail's default
 * session, which the app's SendMail classes take, then stays apart from the server's.
 * It takes mail only from the account in USER and PASSWORD. call() returns the mails received
 * since the last call, each as "recipient\nbody".
 */
public class LocalSmtp implements Callable<List<String>>, AutoCloseable {

    static final String USER = "mailer@mail.example";
    static final String PASSWORD = "local-secret";

    private final GreenMail server;

    public LocalSmtp(int port) {
        server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
                .withConfiguration(GreenMailConfiguration.aConfig().withUser(USER, PASSWORD));
        server.start();
    }

    @Override
    public List<String> call() throws Exception {
        List<String> mails = new ArrayList<>();
        ClassLoader caller = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try {
            for (MimeMessage mail : server.getReceivedMessages()) {
                mails.add(mail.getAllRecipients()[0] + "\n" + mail.getContent());
            }
        } finally {
            Thread.currentThread().setContextClassLoader(caller);
        }
        server.purgeEmailFromAllMailboxes();
        return mails;
    }

    @Override
    public void close() {
        server.stop();
    }

    /** Starts the server on the port, loaded apart from the app's JavaMail. */
    @SuppressWarnings("unchecked")
    static <T extends Callable<List<String>> & AutoCloseable> T start(int port) throws Exception {
        String[] parts = {"ixronix/incomingcalllock/LocalSmtp.class", "com/icegreen/greenmail/util/GreenMail.class",
                "javax/mail/Session.class", "javax/activation/DataHandler.class", "org/slf4j/LoggerFactory.class"};
        URL[] urls = new URL[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String found = ClassLoader.getSystemClassLoader().getResource(parts[i]).toString();
            found = found.startsWith("jar:") ? found.substring(4, found.indexOf("!/")) : found.substring(0, found.length() - parts[i].length());
            urls[i] = new URL(found);
        }
        ClassLoader apart = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        // The server's threads take this loader as theirs, so JavaMail finds its providers there.
        ClassLoader caller = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(apart);
        try {
            return (T) apart.loadClass(LocalSmtp.class.getName()).getConstructor(int.class).newInstance(port);
        } finally {
            Thread.currentThread().setContextClassLoader(caller);
        }
    }
}
