/*
 * Checks the cluster key and ticket files against Security and runs two other test classes. The
 * first test relies on UserSubjectTest writing a Base64 key file and several ticket files under
 * /tmp. It then decrypts each ticket with the key that should have sealed it: the cluster key for
 * the server ticket, and the key derived from it for user tickets. Security keeps the ticket file
 * path in one static field, so every lookup first sets the path it needs.
 */
package com.galvitor.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.security.MutableInt;
import com.galvitor.security.Security;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Request;

public class ClusterToolsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Setting the file path here changes static state for any later Security lookup. The zero error
   * asserts that a line for cluster "default" exists.
   */
  private static TicketAndKey readTicket(String file) {
    MutableInt err = new MutableInt();
    Security.SetTicketAndKeyFile(file);
    TicketAndKey ticketAndKey = Security.GetTicketAndKeyForCluster(ServerKeyType.CldbKey, "default", err);
    assertEquals(0, err.getValue());
    return ticketAndKey;
  }

  /** Opens a sealed ticket: the 12-byte IV, then the AES/GCM cipher text. */
  private static Ticket open(TicketAndKey ticketAndKey, Key key) throws Exception {
    byte[] sealed = ticketAndKey.getEncryptedTicket().toByteArray();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Taking offsets 0 to 12 of the sealed bytes as the GCM IV matches the layout Security writes.
    // The rest, with its 16-byte tag at the end, is authenticated on decrypt, and a wrong key
    // throws AEADBadTagException.
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey().toByteArray(), "AES"),
        new GCMParameterSpec(128, sealed, 0, 12));
    return Ticket.parseFrom(cipher.doFinal(sealed, 12, sealed.length - 12));
  }

  @Test
  public void generatesKeyAndTicketsThenReissuesFromServerTicket() throws Exception {
    new UserSubjectTest().generateTicketNewWay();

    // trim drops any line ending before the Base64 of the serialized Key is decoded.
    String keyText = new String(Files.readAllBytes(Paths.get("/tmp/cldb.key")), "US-ASCII").trim();
    Key cldbKey = Key.parseFrom(Base64.getDecoder().decode(keyText));
    assertEquals(32, cldbKey.getKey().size());
    // HmacSHA256 of the number 0 under the cluster key gives the 32-byte key expected to seal user
    // tickets.
    Key serverKey = Security.GetServerKey(cldbKey, 0);

    TicketAndKey serverTicket = readTicket("/tmp/maprserverticket");
    // The expected expiry is now in seconds plus 4 × 24 × 3600 = 345600, with 60 seconds of slack
    // for run time.
    long fourDays = System.currentTimeMillis() / 1000 + 4 * 24 * 3600;
    assertTrue(Math.abs(serverTicket.getExpiryTime() - fourDays) < 60);
    Ticket mapr = open(serverTicket, cldbKey);
    assertEquals("mapr", mapr.getUserName());
    assertEquals(2147483632, mapr.getUid());
    assertEquals(Arrays.asList(2147483632, 42), mapr.getGidsList());
    // The user key stored beside the sealed ticket must equal the one sealed inside it.
    assertEquals(serverTicket.getUserKey(), mapr.getUserKey());
    try {
      open(serverTicket, serverKey);
      fail("a ticket opened with another key");
    } catch (AEADBadTagException expected) {
    }

    Ticket root = open(readTicket("/tmp/maprticket_0"), serverKey);
    assertEquals("root", root.getUserName());
    assertEquals(Arrays.asList(0, 42), root.getGidsList());
    assertEquals(1006, open(readTicket("/tmp/maprticket_1006"), serverKey).getUid());

    // Reissuing draws a new random user key and IV, so the file's bytes must change. The new
    // ticket opens under the server ticket's user key, not under the server key.
    byte[] before = Files.readAllBytes(Paths.get("/tmp/maprticket_2147483632"));
    new UserSubjectTest().getTicketFrommaprServerTicket();
    assertNotEquals(new String(before), new String(Files.readAllBytes(Paths.get("/tmp/maprticket_2147483632"))));
    assertEquals("mapr", open(readTicket("/tmp/maprticket_2147483632"), serverTicket.getUserKey()).getUserName());
  }

  @Test
  public void lookupFailsOnUnknownClusterOrMissingFile() throws Exception {
    MutableInt err = new MutableInt();
    File file = folder.newFile();
    TicketAndKey ticketAndKey = Security.GenerateTicketAndKeyUsingServerKey(ServerKeyType.ServerKey,
        Security.GenerateRandomKey(), "u", 1, new int[0], 0, 0, false, err);
    // The line has no trailing newline, which readAllLines still returns as one line.
    Files.write(file.toPath(), ("default " + Base64.getEncoder().encodeToString(ticketAndKey.toByteArray())).getBytes());
    Security.SetTicketAndKeyFile(file.getPath());
    assertEquals(ticketAndKey, Security.GetTicketAndKeyForCluster(ServerKeyType.CldbKey, "default", err));
    // An unknown cluster gives null with ENOENT.
    assertNull(Security.GetTicketAndKeyForCluster(ServerKeyType.CldbKey, "no-such-cluster", err));
    assertNotEquals(0, err.getValue());

    // Clearing err proves that the missing-file lookup sets it again itself.
    err.setValue(0);
    Security.SetTicketAndKeyFile(folder.getRoot() + "/missing");
    assertNull(Security.GetTicketAndKeyForCluster(ServerKeyType.CldbKey, "default", err));
    assertNotEquals(0, err.getValue());
  }

  @Test
  public void proxyUserAndWeekdayTestsPass() {
    // Failures in these nested JUnit runs show only as a false wasSuccessful, not as their own
    // failure messages.
    assertTrue(new JUnitCore().run(Request.method(UserSubjectTest.class, "UserSubjectTest1")).wasSuccessful());
    assertTrue(JUnitCore.runClasses(SimpleDateFormatTest.class).wasSuccessful());
  }
}
