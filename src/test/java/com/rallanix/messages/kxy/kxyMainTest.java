/*
 * Builds a file in the older unloaded layout by hand, runs kxyMain with -kxyimpul as a separate
 * JVM, and checks the exit status and the .pmu file it writes. record() lays out each message as
 * little-endian MQMD fields, an optional group part, an "MT" trailer and the data. run() starts
 * the child process in a temporary directory, so relative file names resolve there. The first test
 * reads the output back record by record: a 10-byte head whose last four bytes give the length of
 * a serialized Hashtable holding "data", "format" and a "header" table. The second test checks
 * that an output name matching the input is refused with status 1.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;
import static com.ibm.mq.constants.MQConstants.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.*;
import org.junit.Test;

/** kxyMain -kxyimpul: the older editor's unloaded file converted into a .pmu file. */
public class kxyMainTest {

  /**
   * Pads s with n spaces, then cuts the ISO-8859-1 bytes to exactly n, so a short value is
   * space-filled and a long one is truncated. For example, ("MD", 4) gives "MD" and two spaces,
   * and ("", 8) gives eight spaces.
   */
  static byte[] text(String s, int n) {
    return Arrays.copyOf((s + " ".repeat(n)).getBytes(StandardCharsets.ISO_8859_1), n);
  }

  /** One record of the older layout, written by hand: MQMD v1 (+ v2 part), "MT" trailer, data. */
  static byte[] record(int version, int priority, String msgId, long putMs, int seq, String data) {
    byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
    // 324 bytes cover the version-1 descriptor fields written below (4 + 7×4 + 8 + 2×4 + 24 + 24 +
    // 4 + 2×48 + 12 + 32 + 32 + 4 + 28 + 8 + 8 + 4). Version 2 adds 40 bytes: a 24-byte group id
    // and four ints. The trailer takes 10 more: a 4-byte "MT", a short and an int length.
    // Little-endian order matches the MQENC_REVERSED value written into the encoding field.
    ByteBuffer b = ByteBuffer.allocate(324 + (version == 2 ? 40 : 0) + 10 + d.length).order(ByteOrder.LITTLE_ENDIAN);
    // The put time goes in as one 8-byte long of milliseconds. The first test expects it back
    // unchanged in the header's putDateTime calendar.
    b.put(text("MD", 4)).putInt(version).putInt(MQRO_NONE).putInt(MQMT_DATAGRAM).putInt(MQEI_UNLIMITED).putInt(MQFB_NONE).putInt(MQENC_REVERSED).putInt(819)
     .put(text("MQSTR", 8)).putInt(priority).putInt(MQPER_PERSISTENT).put(text(msgId, 24)).put(new byte[24]).putInt(0)
     .put(text("REPLY.Q", 48)).put(text("QM1", 48)).put(text("alice", 12)).put(new byte[32]).put(text("", 32))
     .putInt(MQAT_UNIX).put(text("loader", 28)).putLong(putMs).put(text("", 8)).put(text("", 4));
    // Only version 2 carries the group id, sequence number, offset, flags and original length.
    // This is why only the first record has groupId and messageSequenceNumber to check.
    if (version == 2) b.put(text("GROUP1", 24)).putInt(seq).putInt(0).putInt(MQMF_MSG_IN_GROUP).putInt(MQOL_UNDEFINED);
    // The data length is written before the data, so records can follow one another in the file
    // with no separator.
    b.put(text("MT", 4)).putShort((short) 1).putInt(d.length).put(d);
    return b.array();
  }

  static Process run(File dir, String... args) throws Exception {
    // Uses the running JVM's own java binary and class path, so the child sees the same classes,
    // resources and MQ library as the test.
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "com.rallanix.messages.kxy.kxyMain"));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    // Closing the child's standard input makes any read from it see end of input at once rather
    // than wait.
    p.getOutputStream().close();
    return p;
  }

  @Test
  public void convertsOldFileWithStatusZero() throws Exception {
    File dir = Files.createTempDirectory("kxyimpul").toFile();
    // The second and third records share t2, while the first has its own time, so the check can
    // tell the records apart.
    long t1 = 1150000000123L, t2 = 1160000000456L;
    ByteArrayOutputStream old = new ByteArrayOutputStream();
    old.write(record(2, 7, "ID-ONE", t1, 3, "first message in a group"));
    old.write(record(1, 4, "ID-TWO", t2, 0, "second"));
    old.write(record(1, 0, "ID-THREE", t2, 0, "the third message, the longest of the three"));
    Files.write(new File(dir, "old.dat").toPath(), old.toByteArray());

    // The output is named "new" with no extension, yet the file read back is new.pmu, so the
    // converter adds the extension.
    Process p = run(dir, "-kxyimpul", "old.dat", "new");
    // All output is read before waitFor, so a child that prints a lot cannot block on a full pipe.
    // The text also serves as the failure message if the status is not 0.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(out, 0, p.waitFor());

    DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "new.pmu")));
    List<Hashtable> recs = new ArrayList<Hashtable>();
    while (in.available() > 0) {
      byte[] head = new byte[10];
      in.readFully(head);
      // ByteBuffer defaults to big-endian, so head bytes 6 to 9 are read as a big-endian int
      // giving the serialized size.
      byte[] ser = new byte[ByteBuffer.wrap(head, 6, 4).getInt()];
      in.readFully(ser);
      recs.add((Hashtable) new ObjectInputStream(new ByteArrayInputStream(ser)).readObject());
    }
    in.close();
    assertEquals(3, recs.size());
    String[] datas = { "first message in a group", "second", "the third message, the longest of the three" };
    for (int i = 0; i < 3; i++) {
      Hashtable r = recs.get(i), h = (Hashtable) r.get("header");
      assertEquals(datas[i], new String((byte[]) r.get("data"), StandardCharsets.ISO_8859_1));
      assertEquals("MQSTR", r.get("format"));
      // Header values come back as strings. The version is "2" only for the first record and "1"
      // for the other two.
      assertEquals(i == 0 ? "2" : "1", h.get("version"));
      assertEquals(new String[] { "7", "4", "0" }[i], h.get("priority"));
      assertEquals("alice", ((String) h.get("userId")).trim());
      assertEquals(i == 0 ? t1 : t2, ((GregorianCalendar) h.get("putDateTime")).getTimeInMillis());
    }
    Hashtable h0 = (Hashtable) recs.get(0).get("header");
    assertEquals("3", h0.get("messageSequenceNumber"));
    assertEquals("GROUP1", new String((byte[]) h0.get("groupId"), StandardCharsets.ISO_8859_1).trim());
    assertEquals("ID-TWO", new String((byte[]) ((Hashtable) recs.get(1).get("header")).get("messageId"),
        StandardCharsets.ISO_8859_1).trim());
  }

  @Test
  public void sameFileNameIsRefusedWithStatusOne() throws Exception {
    File dir = Files.createTempDirectory("kxyimpul").toFile();
    // Input and output have the same name, so the run must stop before writing anything.
    Process p = run(dir, "-kxyimpul", "a.pmu", "a.pmu");
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    // The expected text is the bundle's KXY_ERR_FILE_NAME message formatted with no arguments,
    // just as the program prints it.
    String text = MessageFormat.format(ResourceBundle.getBundle("kxyEdit").getString("KXY_ERR_FILE_NAME"), new Object[0]);
    assertTrue(out, out.contains(text));
    assertFalse(new File(dir, "a.pmu").exists());
    // The output's name with .pmu added is the input's: the input is left as it is
    Files.write(new File(dir, "b.pmu").toPath(), new byte[] { 1, 2, 3 });
    assertEquals(1, run(dir, "-kxyimpul", "b.pmu", "b").waitFor());
    assertEquals(3, new File(dir, "b.pmu").length());
  }
}
