/*
 * Tries out Hadoop user impersonation and a ticket-and-key security library. One test runs an
 * action as a proxy user built on the current user and prints the credentials seen inside it.
 * Another test generates a random key, saves it to /tmp/cldb.key and derives a server key from it.
 * It then passes each key to the helper, which builds a ticket per user, writes it to a file under
 * /tmp and reads it back through the file path set just before the lookup. The last test reads
 * /tmp/maprserverticket, so it needs that file from an earlier run of generateTicketNewWay.
 */
package com.galvitor.cli;

import com.galvitor.fs.proto.Security;
import com.galvitor.security.MutableInt;

import java.io.FileOutputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Date;

import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserSubjectTest {

  @BeforeClass
  public static void setUpBeforeClass()  throws Exception {
  }

  @AfterClass
  public static void tearDownAfterClass()  throws Exception {
  }

  @Before
  public void setUp() throws Exception {
  }

  @After
  public void tearDown() throws Exception {
  }

  @Test
  public void UserSubjectTest1() throws Exception {
    // Taken outside any doAs, so this is the user the test process runs as.
    UserGroupInformation oldUser = UserGroupInformation.getCurrentUser();

    oldUser.addCredentials(new Credentials());
    // The proxy is named "testuser" but is backed by the real user obtained above.
    UserGroupInformation proxyUser = UserGroupInformation.createProxyUser("testuser", oldUser);

    // the below function must be run as proxyUser
    proxyUser.doAs(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        // Inside doAs the current user is the proxy, not the user from the outer call.
        UserGroupInformation newUser = UserGroupInformation.getCurrentUser();

        Credentials creds = newUser.getCredentials();
        System.out.println(creds);

        return null;
      }
    });
  }

  @Test
  public void generateTicketNewWay() throws Exception {

    // Generate and save the cldb key.
    Security.Key cldbKey = com.galvitor.security.Security.GenerateRandomKey();
    // Holds the error output of every security call that follows; the test never reads it.
    MutableInt err = new MutableInt();
    // The key file holds the encoded key bytes followed by a newline.
    byte[] fileData = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(cldbKey.toByteArray(), err);
    FileOutputStream fout = new FileOutputStream("/tmp/cldb.key");
    fout.write(fileData);
    fout.write("\n".getBytes("UTF-8"));
    fout.close();

    // Server key derived from the cldb key
    Security.Key serverKey = com.galvitor.security.Security.GetServerKey(cldbKey, 0);

    // Populate and save mapr user ticket and key.
    int[] maprGids = {2147483632, 42};
    // With CldbKey the helper writes /tmp/maprserverticket, which getTicketFrommaprServerTicket
    // later reads.
    Security.TicketAndKey serverTicketKey = generateAndSaveTicketAndKey(Security.ServerKeyType.CldbKey, cldbKey, maprGids, 2147483632, "mapr", err);
    byte[] maprTicketEncryptedWithCldbKey = serverTicketKey.getEncryptedTicket().toByteArray();

    // The same user encrypted with the derived server key goes to /tmp/maprticket_2147483632.
    Security.TicketAndKey maprTicketKey = generateAndSaveTicketAndKey(Security.ServerKeyType.ServerKey, serverKey, maprGids, 2147483632, "mapr", err);
    byte[] maprTicketEncryptedWithServerKey = maprTicketKey.getEncryptedTicket().toByteArray();

    // Populate and save root ticket and key.
    int[] rootGids = {0, 42};
    // uid 0 gives the file name /tmp/maprticket_0.
    Security.TicketAndKey rootTicketKey = generateAndSaveTicketAndKey(Security.ServerKeyType.ServerKey, serverKey, rootGids, 0, "root", err);
    byte[] rootTicketEncryptedWithServerKey = rootTicketKey.getEncryptedTicket().toByteArray();

    // Populate and save test user ticket and key.
    int[] testGids = {1007};
    // uid 1006 gives the file name /tmp/maprticket_1006.
    Security.TicketAndKey testTicketKey = generateAndSaveTicketAndKey(Security.ServerKeyType.ServerKey, serverKey, testGids, 1006, "test", err);
    byte[] testTicketEncryptedWithServerKey = testTicketKey.getEncryptedTicket().toByteArray();

  }

  /**
   * Builds a ticket and key for one user and writes it as "default " plus the encoded data, to
   * /tmp/maprserverticket for CldbKey and to /tmp/maprticket_<uid> otherwise. It then reads that
   * file back and prints its ticket. The generated ticket is returned even when writing or reading
   * fails.
   */
  private static Security.TicketAndKey generateAndSaveTicketAndKey(Security.ServerKeyType keyType, Security.Key key,
                                                                   int[] gids, int uid, String userName, MutableInt err) {
    // The expiry is in seconds: the current time plus 3600*24*4 = 345600 seconds, i.e. four days
    // ahead.
    Security.TicketAndKey ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKeyUsingServerKey(keyType, key, userName, uid, gids, System.currentTimeMillis() / 1000 + 3600*24*4, 0, false, err);
    System.out.println(com.galvitor.security.Security.TicketAndKeyToString("TicketAndKey", ticketAndKey));

    try {
      byte[] fileData = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(ticketAndKey.toByteArray(), err);
      System.out.println("Encoded data is " + new String(fileData, "US-ASCII"));

      String fileName = "/tmp/maprticket_" + uid;
      if (keyType == Security.ServerKeyType.CldbKey) {
        fileName = "/tmp/maprserverticket";
      }

      FileOutputStream fos = new FileOutputStream(fileName);
      // The "default " prefix goes before the encoded data, and the read-back below asks for the
      // cluster name "default".
      fos.write("default ".getBytes("UTF-8"));
      fos.write(fileData);
      fos.close();

      com.galvitor.security.Security.SetTicketAndKeyFile(fileName);
      // The read-back always uses the CldbKey type, whatever keyType produced the file.
      Security.TicketAndKey readBackTicketAndKey = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.CldbKey, "default", err);
      System.out.println(com.galvitor.security.Security.TicketAndKeyToString("TicketAndKey", readBackTicketAndKey));
      // The expiry is multiplied by 1000 because Date takes milliseconds.
      System.out.println("Ticket Expiry time (seconds since epoch) : " + readBackTicketAndKey.getExpiryTime() + "," +
          new Date(readBackTicketAndKey.getExpiryTime() * 1000).toString());
    } catch (Exception e) {
      System.out.println("Exception " + e);
    }
    return ticketAndKey;
  }

  @Test
  public void getTicketFrommaprServerTicket() {
    MutableInt err = new MutableInt();
    com.galvitor.security.Security.SetTicketAndKeyFile("/tmp/maprserverticket");
    Security.TicketAndKey ticketKey = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.CldbKey, "default", err);

    // The user key read from the server ticket becomes the signing key for an MfsUtilKey ticket.
    // Since that type is not CldbKey, the helper writes /tmp/maprticket_2147483632, replacing the
    // file of the same name from generateTicketNewWay.
    Security.Key key = ticketKey.getUserKey();
    int[] maprGids = {2147483632, 42};
    generateAndSaveTicketAndKey(Security.ServerKeyType.MfsUtilKey, key, maprGids, 2147483632, "mapr", err);
  }
}
