package no.welraria.hrs.sar.tools;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.naming.Context;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import no.welraria.jms.JNDIContext;
import no.welraria.tools.Props;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LdapDirectory;

/**
 * Mailer and ServerPoll. Mail goes to a small SMTP responder in the test on one port for
 * the whole run (Mailer keeps its first mail session).
 */
public class MailerTest {

    /**
     * Fixed for the whole class, so each test's responder binds the same port.
     */
    private static int smtpPort;
    /**
     * Freed as soon as it is found and left unbound, so connections to it are expected to fail.
     */
    private static int deadPort;
    private static InMemoryDirectoryServer dir;
    private ServerSocket smtp;
    private Thread responder;
    private final BlockingQueue<MimeMessage> mails = new LinkedBlockingQueue<MimeMessage>();

    @BeforeClass
    public static void settings() throws Exception {
        // Both sockets are open at once, so the two ports differ; closing them leaves both free
        // for the settings below.
        try (ServerSocket s1 = new ServerSocket(0); ServerSocket s2 = new ServerSocket(0)) {
            smtpPort = s1.getLocalPort();
            deadPort = s2.getLocalPort();
        }
        // Port 0 lets the directory choose a free port, which is read back with getListenPort.
        dir = LdapDirectory.start(0);
        System.setProperty("sara.mailserver.port", Integer.toString(smtpPort));
        System.setProperty("sara.resource.port", Integer.toString(dir.getListenPort()));
        System.setProperty("sara.resource.edit.port", Integer.toString(deadPort));
        System.setProperty("sara.www.server", "localhost:" + deadPort);
        System.setProperty(Context.PROVIDER_URL, "tcp://localhost:" + deadPort);
        // The cached context is dropped so the next JNDI lookup uses the new provider URL.
        JNDIContext.destroy();
        Props.reload();
    }

    @AfterClass
    public static void clear() {
        dir.shutDown(true);
        System.clearProperty("sara.mailserver.port");
        System.clearProperty("sara.resource.port");
        System.clearProperty("sara.resource.edit.port");
        System.clearProperty("sara.www.server");
        System.clearProperty(Context.PROVIDER_URL);
        JNDIContext.destroy();
        Props.reload();
    }

    /** Answers SMTP on smtpPort and keeps each mail it takes. */
    @Before
    public void startSmtp() throws Exception {
        smtp = new ServerSocket();
        // Address reuse lets each test bind smtpPort again right after the previous test closed
        // it.
        smtp.setReuseAddress(true);
        smtp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), smtpPort));
        responder = new Thread() {
            public void run() {
                try {
                    while (true) {
                        // One SMTP session per accepted connection; try-with-resources closes the
                        // socket when the session ends.
                        try (Socket s = smtp.accept()) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                            // print with an explicit CRLF and flush keeps the SMTP line ending
                            // independent of the platform, which println would not.
                            out.print("220 test\r\n");
                            out.flush();
                            // Every command up to QUIT gets 250; DATA gets 354 first, and the 250
                            // follows once the message has been read.
                            for (String l; (l = in.readLine()) != null && !l.startsWith("QUIT");) {
                                if (l.startsWith("DATA")) {
                                    out.print("354 go\r\n");
                                    out.flush();
                                    StringBuilder data = new StringBuilder();
                                    // A line holding only a dot ends the data; the lines before
                                    // it, joined with CRLF, are parsed by MimeMessage without a
                                    // session.
                                    for (String d; !(d = in.readLine()).equals(".");)
                                        data.append(d).append("\r\n");
                                    mails.add(new MimeMessage(null, new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.ISO_8859_1))));
                                }
                                out.print("250 ok\r\n");
                                out.flush();
                            }
                            out.print("221 bye\r\n");
                            out.flush();
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        responder.start();
    }

    /** Ends the mail session under way too, so the port can be bound again. */
    @After
    public void stopSmtp() throws Exception {
        // Closing the server socket makes accept throw, which ends the responder through its catch
        // and also breaks a session under way.
        smtp.close();
        // Waits up to ten seconds for the responder to end.
        responder.join(10000);
    }

    @Test
    public void mailIsSentOrKeptInTheUnsentFile() throws Exception {
        // The recipient and the subject prefix come from the settings Props reads; the test only
        // checks them.
        Mailer.send("Test", "Tester mailutsending æøå");
        MimeMessage lMail = mails.poll(10, TimeUnit.SECONDS);
        assertEquals("SARA-HRSS: Test", lMail.getSubject());
        assertEquals("vakt@localhost", lMail.getAllRecipients()[0].toString());
        // CRLF is folded to LF so the text check does not depend on the mail's line endings.
        String lText = ((String) lMail.getContent()).replace("\r\n", "\n").trim();
        assertTrue(lText, lText.endsWith(":\nTester mailutsending æøå"));

        // With no responder on smtpPort the send fails and the text must land in the unsent file.
        stopSmtp();
        File lUnsent = new File(Const.SERVERHOME_DIR, "sara-unsent-mail.txt");
        // The earlier content, or null when the file is absent, is put back in finally.
        byte[] lBefore = lUnsent.exists() ? Files.readAllBytes(lUnsent.toPath()) : null;
        try {
            Mailer.send("Test", "Ingen server svarer");
            lText = new String(Files.readAllBytes(lUnsent.toPath()));
            assertTrue(lText.contains(":\nIngen server svarer\n-----"));
        } finally {
            if (lBefore == null) lUnsent.delete();
            else Files.write(lUnsent.toPath(), lBefore);
        }
    }

    /** A bad address among the recipients is skipped; with no recipients the text goes to the unsent file. */
    @Test
    public void badAddressIsSkippedAndNoRecipientKeepsTheText() throws Exception {
        File lUnsent = new File(Const.SERVERHOME_DIR, "sara-unsent-mail.txt");
        byte[] lBefore = lUnsent.exists() ? Files.readAllBytes(lUnsent.toPath()) : null;
        try {
            // The second address has two @ signs and is the one to be skipped.
            System.setProperty("sara.mailrecipients", "vakt@localhost,ugyldig@@adr");
            Props.reload();
            Mailer.send("Test", "En adresse er feil");
            MimeMessage lMail = mails.poll(10, TimeUnit.SECONDS);
            assertEquals("vakt@localhost", lMail.getAllRecipients()[0].toString());
            // An empty list leaves no recipient at all.
            System.setProperty("sara.mailrecipients", "");
            Props.reload();
            Mailer.send("Test", "Ingen mottakere");
            assertTrue(new String(Files.readAllBytes(lUnsent.toPath())).contains(":\nIngen mottakere\n-----"));
        } finally {
            System.clearProperty("sara.mailrecipients");
            Props.reload();
            if (lBefore == null) lUnsent.delete();
            else Files.write(lUnsent.toPath(), lBefore);
        }
    }

    @Test
    public void serverPollMailsAFailedCheck() throws Exception {
        // Building ServerPoll is enough to start its checks; only the first mail is read, waiting
        // up to thirty seconds.
        new ServerPoll();
        MimeMessage lMail = mails.poll(30, TimeUnit.SECONDS);
        assertEquals("SARA-HRSS: Feilmelding fra server", lMail.getSubject());
        String lText = ((String) lMail.getContent()).replace("\r\n", "\n");
        // The web, master LDAP and JNDI checks all fail, as each of these settings points at the
        // dead port or at nothing.
        assertTrue(lText, lText.contains("\nFår ikke kontakt med WWW-server.\n"));
        assertTrue(lText, lText.contains("\nFår ikke kontakt med LDAP-ressursserver (master).\n"));
        assertTrue(lText, lText.contains("\nFår ikke kontakt med JNDI/JMS QueueConnectionFactory.\n"));
        assertFalse(lText, lText.contains("(slave)"));
    }
}
