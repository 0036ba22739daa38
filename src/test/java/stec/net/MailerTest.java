/*
 * Runs Mailer against a GreenMail SMTP server, started once for the class on a dynamic loopback
 * port, and reads what arrived through Jakarta Mail. One test sends To, two Cc addresses and an
 * attachment with the default zone east of UTC, then checks every recipient, the headers, the Date
 * and both MIME parts. One checks that body lines starting with a dot arrive unaltered. One checks
 * that a command the server refuses surfaces as a ProtocolException carrying the server's reply.
 */
package stec.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.TimeZone;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Mailer against a real SMTP server (GreenMail) on a free loopback port; what it received is read
 * back with a real mail parser.
 */
public class MailerTest {
  /**
   * One server serves every test in the class; the dots test picks out its own messages by
   * recipient address.
   */
  private static GreenMail smtp;

  @BeforeClass
  public static void start() {
    // dynamicPort takes a free port, so each test reads the real one through
    // smtp.getSmtp().getPort() when it builds a Mailer.
    smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
  }

  @AfterClass
  public static void stop() {
    smtp.stop();
  }

  @Test
  public void sendsToAndCcWithAnAttachment() throws Exception {
    byte[] data = new byte[300];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    // The default zone is saved here and restored in the finally block, so a failing send cannot
    // leave later tests running in GMT+02:00.
    TimeZone zone = TimeZone.getDefault();
    Message message;
    try {
      // east of UTC: the Date header once had the sign of the zone turned round
      TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
      // The Cc argument holds two bracketed addresses separated by "; ", and the checks below
      // expect each to become its own Cc recipient.
      message = new Message("<from@example.org>", "<to@example.org>",
          "<cc1@example.org>; <cc2@example.org>", "Monthly report", "First line\r\nsecond line");
      message.addAttachment(new Attachment("report.bin", data, "raw figures"));
      Mailer mailer = new Mailer("127.0.0.1", smtp.getSmtp().getPort());
      mailer.send(message);
      mailer.close();
    } finally {
      TimeZone.setDefault(zone);
    }

    for (String to : new String[] { "to@example.org", "cc1@example.org", "cc2@example.org" }) {
      // Each of the three addresses must get exactly one copy; the address is the assertion's
      // message, so a failure names it.
      assertEquals(to, 1, smtp.findReceivedMessages(u -> u.getEmail().equals(to), m -> true).count());
    }
    MimeMessage received = smtp.getReceivedMessages()[0];
    assertEquals("[to@example.org]",
        Arrays.toString(received.getRecipients(jakarta.mail.Message.RecipientType.TO)));
    assertEquals("[cc1@example.org, cc2@example.org]",
        Arrays.toString(received.getRecipients(jakarta.mail.Message.RecipientType.CC)));
    assertEquals("Monthly report", received.getSubject());
    long sent = received.getSentDate().getTime();
    // The Date header must parse to within 60 s of now; in GMT+02:00 an offset with the wrong sign
    // would shift it by 4 hours (14,400,000 ms), far outside the window, and the raw header text
    // is shown on failure.
    assertTrue(received.getHeader("Date")[0], Math.abs(System.currentTimeMillis() - sent) < 60000);

    MimeMultipart parts = (MimeMultipart) received.getContent();
    // The message must be multipart: part 0 is the text body, part 1 the attachment.
    assertEquals(2, parts.getCount());
    assertEquals("First line\r\nsecond line", parts.getBodyPart(0).getContent());
    BodyPart attachment = parts.getBodyPart(1);
    assertEquals("report.bin", attachment.getFileName());
    assertEquals("raw figures", attachment.getDescription());
    // data holds bytes 0 to 299 cast to byte, so it covers all 256 byte values, and it must come
    // back through the attachment's encoding byte for byte.
    assertArrayEquals(data, ((InputStream) attachment.getContent()).readAllBytes());
  }

  @Test
  public void bodyLinesBeginningWithADotArriveAsGiven() throws Exception {
    Mailer mailer = new Mailer("127.0.0.1", smtp.getSmtp().getPort());
    // SMTP ends DATA at a line holding a single dot, so this body's middle line, sent as it
    // stands, would cut the message short.
    mailer.send(new Message("<from@example.org>", "<dots@example.org>", "Dots", "Line one\r\n.\r\nLine three"));
    // Leading dots, one and two, must also arrive as written, not stripped or doubled.
    mailer.send(new Message("<from@example.org>", "<dots@example.org>", "Dots", ".first\r\n..second"));
    mailer.close();
    StringBuilder bodies = new StringBuilder();
    for (MimeMessage received : smtp.findReceivedMessages(u -> u.getEmail().equals("dots@example.org"), m -> true).toArray(MimeMessage[]::new)) {
      bodies.append(received.getContent()).append('|');
    }
    // Bodies are joined with '|' in the order the server returns them; both must match exactly.
    assertEquals("Line one\r\n.\r\nLine three|.first\r\n..second|", bodies.toString());
  }

  @Test
  public void refusedCommandThrowsProtocolException() throws Exception {
    Mailer mailer = new Mailer("127.0.0.1", smtp.getSmtp().getPort());
    try {
      // the server wants MAIL FROM:<address>
      mailer.send(new Message("from@example.org", "<to@example.org>", "Refused", "text"));
      fail("a refused MAIL FROM must throw");
    } catch (ProtocolException e) {
      // 501 is the SMTP reply for a syntax error in parameters, and the exception message must
      // begin with the server's reply line.
      assertTrue(e.getMessage(), e.getMessage().startsWith("501 "));
    } finally {
      // close runs in finally, so the connection ends even when the assertion fails.
      mailer.close();
    }
  }
}
