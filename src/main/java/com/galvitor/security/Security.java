package com.galvitor.security;

import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cluster keys and user tickets. A ticket is sealed with AES/GCM under a key: the 12-byte IV
 * followed by the cipher text. Ticket files hold lines of "<cluster> <Base64 of a TicketAndKey>".
 */
public class Security {
  private static final int KEY_BYTES = 32;
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;
  private static final int ENOENT = 2;
  private static final int EINVAL = 22;

  private static final SecureRandom RANDOM = new SecureRandom();
  private static String ticketAndKeyFile;

  /** A new random 256-bit AES key. */
  public static Key GenerateRandomKey() {
    byte[] bytes = new byte[KEY_BYTES];
    RANDOM.nextBytes(bytes);
    return Key.newBuilder().setKey(ByteString.copyFrom(bytes)).build();
  }

  /** HmacSHA256 of the number under the given key: the same inputs give the same key. */
  public static Key GetServerKey(Key key, int number) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getKey().toByteArray(), "HmacSHA256"));
      byte[] derived = mac.doFinal(ByteBuffer.allocate(4).putInt(number).array());
      return Key.newBuilder().setKey(ByteString.copyFrom(derived)).build();
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Cannot derive a server key", e);
    }
  }

  /**
   * Makes a new random user key and seals the ticket (user, uid, gids, expiry in seconds since the
   * epoch, the int and boolean arguments, the user key) under the given key, whatever its type.
   * Returns null with err non-zero when the key cannot seal.
   */
  public static TicketAndKey GenerateTicketAndKeyUsingServerKey(ServerKeyType keyType, Key key,
      String userName, int uid, int[] gids, long expiryTime, int intArg, boolean boolArg, MutableInt err) {
    Key userKey = GenerateRandomKey();
    Ticket.Builder ticket = Ticket.newBuilder().setUserName(userName).setUid(uid)
        .setExpiryTime(expiryTime).setIntArg(intArg).setBoolArg(boolArg).setUserKey(userKey);
    for (int gid : gids) {
      ticket.addGids(gid);
    }
    try {
      byte[] iv = new byte[IV_BYTES];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getKey().toByteArray(), "AES"),
          new GCMParameterSpec(TAG_BITS, iv));
      byte[] sealed = cipher.doFinal(ticket.build().toByteArray());
      err.setValue(0);
      return TicketAndKey.newBuilder()
          .setEncryptedTicket(ByteString.copyFrom(iv).concat(ByteString.copyFrom(sealed)))
          .setUserKey(userKey).setExpiryTime(expiryTime).build();
    } catch (GeneralSecurityException e) {
      err.setValue(EINVAL);
      return null;
    }
  }

  /** The Base64 text of the data, as ASCII bytes. */
  public static byte[] EncodeDataForWritingToKeyFile(byte[] data, MutableInt err) {
    err.setValue(0);
    return Base64.getEncoder().encode(data);
  }

  public static String TicketAndKeyToString(String label, TicketAndKey ticketAndKey) {
    if (ticketAndKey == null) {
      return label + ": none";
    }
    Base64.Encoder base64 = Base64.getEncoder();
    return label + ": encryptedTicket=" + base64.encodeToString(ticketAndKey.getEncryptedTicket().toByteArray())
        + ", userKey=" + base64.encodeToString(ticketAndKey.getUserKey().getKey().toByteArray())
        + ", expiryTime=" + ticketAndKey.getExpiryTime();
  }

  /** The file that GetTicketAndKeyForCluster reads. */
  public static void SetTicketAndKeyFile(String path) {
    ticketAndKeyFile = path;
  }

  /**
   * The TicketAndKey on the named cluster's line of the ticket file, whatever the key type. A
   * missing file or cluster gives null with err ENOENT, bad data null with err EINVAL.
   */
  public static TicketAndKey GetTicketAndKeyForCluster(ServerKeyType keyType, String cluster, MutableInt err) {
    try {
      for (String line : Files.readAllLines(Paths.get(ticketAndKeyFile), StandardCharsets.US_ASCII)) {
        String[] fields = line.trim().split("\\s+", 2);
        if (fields.length == 2 && fields[0].equals(cluster)) {
          TicketAndKey ticketAndKey = TicketAndKey.parseFrom(Base64.getDecoder().decode(fields[1].trim()));
          err.setValue(0);
          return ticketAndKey;
        }
      }
      err.setValue(ENOENT);
    } catch (NoSuchFileException e) {
      err.setValue(ENOENT);
    } catch (IOException | IllegalArgumentException e) {
      err.setValue(EINVAL);
    }
    return null;
  }
}
