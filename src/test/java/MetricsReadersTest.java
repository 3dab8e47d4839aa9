/*
 * Tests two metrics-reading programs by writing record files and checking what they print. Each
 * test writes records to temporary files: a 4-byte length, then a serialized
 * CombineMessageRequest. It runs a reader's main on that file with System.out captured, then
 * searches the text for the printed fields and for the closing summary of metric count, request
 * count and bytes read. The hour-indexed test also writes a header of (hour, end position) entries
 * before the records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.CombineMessageRequest;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Counters;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.JobMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Metric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.MetricAttributes;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.TaskAttemptMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.TaskMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.TimedMetric;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetricsReadersTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Wraps one metric in a single TimedMetric, so each record built here counts as one request
   * holding one metric.
   */
  private static byte[] record(long time, Metric metric) {
    return CombineMessageRequest.newBuilder()
        .addTimedMetric(TimedMetric.newBuilder().setTimestamp(time).addMetric(metric)).build().toByteArray();
  }

  private static Metric jobMetric(String jobId) {
    return Metric.newBuilder().setJobMetric(JobMetric.newBuilder()
        .setEventMetric(JobMetric.EventMetric.newBuilder().setPriority("HIGH").setStatus("RUNNING"))
        .setAttributes(MetricAttributes.newBuilder().setJobId(jobId))
        .addTimeBasedCounters(Counters.newBuilder().setCounterName("MAP_INPUT").setCounterValue(42))).build();
  }

  /**
   * Lets the write bodies throw the checked IOException of DataOutputStream, which a plain
   * Consumer lambda could not.
   */
  private interface Body {
    void accept(DataOutputStream out) throws Exception;
  }

  /**
   * Each call gets a fresh file from the rule, and the rule deletes it after the test. The stream
   * is closed before the path is returned, so every byte is on disk when a reader opens it.
   */
  private String write(Body body) throws Exception {
    File file = folder.newFile();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      body.accept(out);
    }
    return file.getPath();
  }

  /**
   * writeInt puts the length first as 4 big-endian bytes, then the payload follows, which is the
   * framing every reader here is fed.
   */
  private static void writeRecord(DataOutputStream out, byte[] record) throws Exception {
    out.writeInt(record.length);
    out.write(record);
  }

  /**
   * System.out is swapped for an autoflushing buffer and restored in finally, so an exception from
   * main cannot leave later tests printing into this buffer.
   */
  private static String run(Consumer<String[]> main, String path) {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      main.accept(new String[] {path});
    } finally {
      System.setOut(old);
    }
    return buf.toString();
  }

  @Test
  public void readsEveryFieldAndTotals() throws Exception {
    Metric task = Metric.newBuilder().setTaskMetric(TaskMetric.newBuilder()
        .setFinalMetric(TaskMetric.FinalMetric.newBuilder().setId("task_1").setJobId("job_1").setEndTime(2000)
            .setInputSplitInfo("split").setInputSplitLocations("node1").setStartTime(1000).setStatus("SUCCEEDED")
            .setSuccessTaskAttemptId("attempt_1").setType("MAP"))
        .setEventMetric(TaskMetric.EventMetric.newBuilder().setStatus("DONE"))).build();
    Metric attempt = Metric.newBuilder().setTAttemptMetric(TaskAttemptMetric.newBuilder()
        .setAttributes(MetricAttributes.newBuilder().setTaskAttemptId("attempt_1")).setProgressPercent(50.5f)
        .addCounters(Counters.newBuilder().setCounterName("SPILLED").setCounterValue(7))
        .setEventMetric(TaskAttemptMetric.EventMetric.newBuilder().setState("RUNNING").addDiagnosticInfo("slow disk"))
        .setFinalMetric(TaskAttemptMetric.FinalMetric.newBuilder().setId("attempt_1").setHost("node1")
            .setShuffleFinished(1500))).build();
    // One job metric and two timed metrics (a task and an attempt) give the 3 metrics and 2
    // requests expected in the summary.
    byte[] first = record(1000L, jobMetric("job_1"));
    byte[] second = CombineMessageRequest.newBuilder()
        .addTimedMetric(TimedMetric.newBuilder().setTimestamp(2000L).addMetric(task))
        .addTimedMetric(TimedMetric.newBuilder().setTimestamp(2001L).addMetric(attempt)).build().toByteArray();
    String out = run(TestReadingHistoryTransactionData::main, write(o -> {
      writeRecord(o, first);
      writeRecord(o, second);
    }));

    for (String line : new String[] {"Time: 1000, as Date:", "Priority : HIGH", "Status : RUNNING", "Job ID : job_1",
        "MAP_INPUT : 42", "Time: 2000, as Date:", "TASK ID : task_1", "JOB ID : job_1", "Task End Time : 2000",
        "InputSplit : split", "InputSplitLoc : node1", "Task Start Time : 1000", "Task Status : SUCCEEDED",
        "Success TA ID : attempt_1", "Task Type : MAP", "Task Status : DONE", "Task Attempt ID: attempt_1",
        "TA Progress : 50.5", "SPILLED : 7", "Task Attempt State : RUNNING", "DIAGNOSTIC : slow disk",
        "Task Attempt ID : attempt_1", "Task ID : \n", "HOST : node1", "Shuffle : 1500"}) {
      assertTrue(line, out.contains(line));
    }
    // readBytes is expected to add up only the record payloads, not the 4-byte length prefixes.
    assertTrue(out, out.contains("for : 3 of metrics, requestsCount: 2, readBytes: " + (first.length + second.length)));
  }

  @Test
  public void stopsAtRecordWithoutTimedMetricsOrCutOffAndMissingFile() throws Exception {
    byte[] first = record(1000L, jobMetric("job_1"));
    String out = run(TestReadingHistoryTransactionData::main, write(o -> {
      writeRecord(o, first);
      // An empty payload parses as a CombineMessageRequest with no timed metrics. It still counts
      // as the second request, adds 0 bytes, and reading must stop there, so job_3 never appears.
      writeRecord(o, new byte[0]);
      writeRecord(o, record(3000L, jobMetric("job_3")));
    }));
    assertTrue(out.contains("Job ID : job_1"));
    assertTrue(!out.contains("job_3"));
    assertTrue(out, out.contains("for : 1 of metrics, requestsCount: 2, readBytes: " + first.length));

    out = run(TestReadingHistoryTransactionData::main, write(o -> {
      writeRecord(o, first);
      // The prefix promises a whole record but only 3 bytes follow, and the expected summary shows
      // 1 request, so the cut-off record is not counted.
      o.writeInt(first.length);
      o.write(first, 0, 3);
    }));
    assertTrue(out, out.contains("for : 1 of metrics, requestsCount: 1, readBytes: " + first.length));

    // A path that does not exist is expected to produce an all-zero summary rather than an
    // exception.
    out = run(TestReadingHistoryTransactionData::main, folder.getRoot() + "/missing");
    assertTrue(out, out.contains("for : 0 of metrics, requestsCount: 0, readBytes: 0"));
  }

  @Test
  public void readsHourIndexedFile() throws Exception {
    byte[] r1 = record(1000L, jobMetric("job_1"));
    byte[] r2 = record(2000L, jobMetric("job_2"));
    byte[] r3 = record(3000L, jobMetric("job_3"));
    // Records start at offset 1008. The first takes 4 + r1.length bytes, so end1 is the offset
    // just past it and end2 the offset just past the second record.
    long end1 = 1008 + 4 + r1.length;
    long end2 = end1 + 4 + r2.length;
    String out = run(TestReadingHistoryTransactionDataNew::main, write(o -> {
      o.writeLong(123456789L);
      o.writeShort(1);
      // Header entries are a short hour followed by a long end position. Hour 3 comes out of order
      // with position 500, which is before the first record at 1008, and hour 0 ends the list.
      o.writeLong(end1);
      o.writeShort(3);
      o.writeLong(500L);
      o.writeShort(2);
      o.writeLong(end2);
      o.writeShort(0);
      // At this point o.size() is 8 + 4 × (2 + 8) = 48, so 960 zero bytes pad the header out to
      // 1008.
      o.write(new byte[1008 - o.size()]);
      writeRecord(o, r1);
      writeRecord(o, r2);
      writeRecord(o, r3);
      // A trailing length with no record bytes after it must not add a fourth request.
      o.writeInt(r3.length);
    }));

    assertTrue(out.contains("Job submitTime: 123456789"));
    // The (3, 500) entry is expected to be reported, and hour 3 is expected later with
    // Long.MAX_VALUE as its end instead of 500.
    assertTrue(out.contains("Next time interval: 3\nNext position: 500\nBad position: 500"));
    int hour1 = out.indexOf("Hour data: (1, " + end1 + ")");
    int hour2 = out.indexOf("Hour data: (2, " + end2 + ")");
    int hour3 = out.indexOf("Hour data: (3, " + Long.MAX_VALUE + ")");
    // Each hour line must be printed before the job of its own record and after the job of the
    // previous one.
    assertTrue(out, 0 < hour1 && hour1 < out.indexOf("job_1") && out.indexOf("job_1") < hour2
        && hour2 < out.indexOf("job_2") && out.indexOf("job_2") < hour3 && hour3 < out.indexOf("job_3"));
    assertEquals(-1, out.indexOf("Hour data: (3, 500)"));
    assertTrue(out, out.contains("for : 3 of metrics, requestsCount: 3, readBytes: " + (r1.length + r2.length + r3.length)));
  }
}
