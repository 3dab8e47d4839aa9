/*
 * Dumps a metrics file, opened through the file system MapRFSUtil returns, to standard output one
 * record at a time. The file is read as a run of records, each a 4-byte big-endian length followed
 * by that many bytes of a serialized CombineMessageRequest. main opens the stream and loops: it
 * reads a length, reads the payload, parses it, then walks every timed metric and its job, task
 * and task-attempt parts, printing each field that is set. Reading ends at end of file or when any
 * exception escapes. The stream is closed on every path, and a summary of elapsed time and counts
 * follows.
 */
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.CombineMessageRequest;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Counters;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.JobMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Metric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.MetricAttributes;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.TaskAttemptMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.TaskMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.TimedMetric;
import com.galvitor.util.MapRFSUtil;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class TestReadingHistoryTransactionData {
    /**
     * Per-record lengths and metric counts go to log4j, while decoded field values go to standard
     * output, so both streams are needed to match a length with its record.
     */
    private static final Logger LOG = Logger.getLogger(TestReadingHistoryTransactionData.class);

    /**
     * Only the first argument is used and any extra ones are ignored. All counters are locals, so
     * the final summary reflects only what was read before the loop stopped, whether at a clean
     * end of file or at an error.
     */
    public static void main(String[] args) {
        // Without a path the program prints usage and exits with status 0 before touching any file
        // system.
        if (args.length < 1) {
            System.out.println("Usage: <fileName>");
            System.exit(0);
        }
        String metricsFile = args[0];
        FSDataInputStream fsdis = null;
        // now marks the start both for the printed start date and for the elapsed time in the
        // summary.
        long now = System.currentTimeMillis();

        // readMetricsCount sums timed metrics across all requests, not requests. readRequestsCount
        // counts records. readBytesCount counts payload bytes and leaves out the 4-byte length
        // prefixes.
        int readMetricsCount = 0;
        int readRequestsCount = 0;
        long readBytesCount = 0;
        System.out.println("Start reading file: " + new Date(now));

        try {
            // If opening throws FileNotFoundException, the first handler logs it with the path and
            // no counts are gathered.
            fsdis = MapRFSUtil.getMapRFileSystem().open(new Path(metricsFile));
            // Records are read until EOF ends the loop
            while (true) {
                // readInt takes four bytes big-endian; for example bytes 00 00 01 00 give a
                // 256-byte payload, so the file advances by 260 bytes while readBytesCount grows
                // by 256.
                int nextRecordBytesCount = fsdis.readInt();
                LOG.info("written bytes: " + nextRecordBytesCount);
                // The buffer is sized straight from the prefix, so a negative length throws
                // NegativeArraySizeException here, which the Throwable handler logs before reading
                // stops.
                byte[] buf = new byte[nextRecordBytesCount];
                // readNBytes keeps reading until the record is whole, so it comes up short only at
                // end of file. A record cut off there is logged and ends reading like end of file.
                int readBytes = fsdis.readNBytes(buf, 0, nextRecordBytesCount);
                if (readBytes != nextRecordBytesCount) {
                    LOG.info("Number of read bytes : " + readBytes + " != written bytes: " + nextRecordBytesCount);
                    throw new EOFException();
                }
                readBytesCount += readBytes;

                CombineMessageRequest.Builder requestBuilder = CombineMessageRequest.newBuilder();
                // mergeFrom parses the whole buffer; malformed bytes raise
                // InvalidProtocolBufferException, an IOException, so the IOException handler logs
                // it with the path and reading stops.
                requestBuilder.mergeFrom(buf);
                // The request is counted as soon as it parses, before any printing, whereas its
                // timed metrics are added only at the end of the record; an exception while
                // printing leaves the request counted but its metrics not.
                readRequestsCount += 1;

                int timedMetricsCount = requestBuilder.getTimedMetricCount();
                // Each record must hold at least one timed metric: with none, getTimedMetric(0)
                // throws IndexOutOfBoundsException, caught by the Throwable handler. Only the
                // first timed metric's timestamp is printed here and logged for the record.
                long time = requestBuilder.getTimedMetric(0).getTimestamp();
                System.out.println("Time: " + time + ", as Date: " + new Date(time));
                for (TimedMetric tMetric : requestBuilder.getTimedMetricList()) {
                    // One Metric may carry a job, a task and a task-attempt part at once; the
                    // three checks are independent, so every part present is printed in turn.
                    for (Metric metric : tMetric.getMetricList()) {

                        if (metric.hasJobMetric()) {
                            JobMetric jMetric = metric.getJobMetric();
                            if (jMetric.hasFinalMetric()) {
                                
                            }
                            if (jMetric.hasEventMetric()) {
                                JobMetric.EventMetric jEvent = jMetric.getEventMetric();
                                if (jEvent.hasPriority()) {
                                    System.out.println("Priority : " + jEvent.getPriority());
                                }
                                if (jEvent.hasFailureInfo()) {
                                    System.out.println("FailInfo : " + jEvent.getFailureInfo());
                                }
                                if (jEvent.hasSchedulingInfo()) {
                                    System.out.println("ScheduleInfo : " + jEvent.getSchedulingInfo());
                                }
                                if (jEvent.hasStatus()) {
                                    System.out.println("Status : " + jEvent.getStatus());
                                }
                            }
                            if (jMetric.hasAttributes()) {
                                MetricAttributes mAttr = jMetric.getAttributes();
                                if (mAttr.hasJobId()) {
                                    System.out.println("Job ID : " + mAttr.getJobId());
                                }
                                if (mAttr.hasTaskId()) {
                                    System.out.println("Task ID : " + mAttr.getTaskId());
                                }
                                if (mAttr.hasTaskAttemptId()) {
                                    System.out.println("TAID : " + mAttr.getTaskAttemptId());
                                }

                            }

                            // Time-based counters print as name : value in list order; an empty
                            // list prints nothing, so no has-check is needed.
                            for (Counters counter : jMetric.getTimeBasedCountersList()) {
                                System.out.println(counter.getCounterName() + " : " + counter.getCounterValue());
                            }
                        }
                        if (metric.hasTaskMetric()) {
                            TaskMetric taskMetric = metric.getTaskMetric();
                            if (taskMetric.hasFinalMetric()) {
                                TaskMetric.FinalMetric tFinal = taskMetric.getFinalMetric();
                                if (tFinal.hasId()) {
                                    System.out.println("TASK ID : " + tFinal.getId());
                                }
                                if (tFinal.hasJobId()) {
                                    System.out.println("JOB ID : " + tFinal.getJobId());
                                }
                                if (tFinal.hasEndTime()) {
                                    System.out.println("Task End Time : " + tFinal.getEndTime());
                                }
                                if (tFinal.hasInputSplitInfo()) {
                                    System.out.println("InputSplit : " + tFinal.getInputSplitInfo());
                                }
                                if (tFinal.hasInputSplitLocations()) {
                                    System.out.println("InputSplitLoc : " + tFinal.getInputSplitLocations());
                                }
                                if (tFinal.hasStartTime()) {
                                    System.out.println("Task Start Time : " + tFinal.getStartTime());
                                }
                                if (tFinal.hasStatus()) {
                                    System.out.println("Task Status : " + tFinal.getStatus());
                                }
                                if (tFinal.hasSuccessTaskAttemptId()) {
                                    System.out.println("Success TA ID : " + tFinal.getSuccessTaskAttemptId());
                                }
                                if (tFinal.hasType()) {
                                    System.out.println("Task Type : " + tFinal.getType());
                                }
                            }
                            if (taskMetric.hasEventMetric()) {
                                TaskMetric.EventMetric tEvent = taskMetric.getEventMetric();
                                if (tEvent.hasStatus()) {
                                    System.out.println("Task Status : " + tEvent.getStatus());
                                }
                            }
                        }
                        if (metric.hasTAttemptMetric()) {
                            TaskAttemptMetric taskAtMetric = metric.getTAttemptMetric();
                            if (taskAtMetric.hasAttributes()) {
                                MetricAttributes mAttr = taskAtMetric.getAttributes();
                                if (mAttr.hasTaskAttemptId()) {
                                    System.out.println("Task Attempt ID: " + mAttr.getTaskAttemptId());
                                }
                            }
                            if (taskAtMetric.hasProgressPercent()) {
                                System.out.println("TA Progress : " + taskAtMetric.getProgressPercent());
                            }

                            // Attempt counters print before the event and final parts, so output
                            // order follows this code, not the field order in the message.
                            for (Counters counter : taskAtMetric.getCountersList()) {
                                System.out.println(counter.getCounterName() + " : " + counter.getCounterValue());
                            }
                            if (taskAtMetric.hasEventMetric()) {
                                TaskAttemptMetric.EventMetric tAEvent = taskAtMetric.getEventMetric();
                                if (tAEvent.hasState()) {
                                    System.out.println("Task Attempt State : " + tAEvent.getState());
                                }
                                if (tAEvent.hasStateString()) {
                                    System.out.println("Task Attempt State String : " + tAEvent.getStateString());
                                }

                                for (String diagn : tAEvent.getDiagnosticInfoList()) {
                                    System.out.println("DIAGNOSTIC : " + diagn);
                                }
                            }
                            if (taskAtMetric.hasFinalMetric()) {
                                TaskAttemptMetric.FinalMetric taFinal = taskAtMetric.getFinalMetric();
                                // These two fields are printed without has-checks; under protobuf
                                // rules an unset field prints its default value.
                                System.out.println("Task Attempt ID : " + taFinal.getId());
                                System.out.println("Task ID : " + taFinal.getTaskId());

                                if (taFinal.hasHost()) {
                                    System.out.println("HOST : " + taFinal.getHost());
                                }
                                if (taFinal.hasFinishTime()) {
                                    System.out.println("TA Finish : " + taFinal.getFinishTime());
                                }
                                if (taFinal.hasLogLocation()) {
                                    System.out.println("Log Location : " + taFinal.getLogLocation());
                                }
                                if (taFinal.hasShuffleFinished()) {
                                    System.out.println("Shuffle : " + taFinal.getShuffleFinished());
                                }
                                if (taFinal.hasSortFinished()) {
                                    System.out.println("Sort : " + taFinal.getSortFinished());
                                }
                                if (taFinal.hasStartTime()) {
                                    System.out.println("Start Time : " + taFinal.getStartTime());
                                }
                                if (taFinal.hasState()) {
                                    System.out.println("Task Attempt State : " + taFinal.getState());
                                }
                                if (taFinal.hasType()) {
                                    System.out.println("Type : " + taFinal.getType());
                                }

                            }

                        }

                    }
                }
		// Added only after every timed metric of the record was printed; for two records holding 3
		// and 5 timed metrics the summary shows 8 metrics and 2 requests.
		readMetricsCount += timedMetricsCount;
                LOG.info("MetricsCount: " + timedMetricsCount + ", at Time: " + new Date(time));
            }
        } catch (FileNotFoundException e) {
            // This handler has to come before the IOException one, since FileNotFoundException is
            // its subclass and a handler placed after it would be unreachable; the same holds for
            // EOFException.
            LOG.error("Metrics file not found. Path: " + metricsFile, e);
        } catch (EOFException e) {
            // End of file is the expected exit, so it is not logged.
        } catch (IOException e) {
            // Covers a read failing mid-record as well as a payload that fails to parse.
            LOG.error("I/O Exception while reading metrics file. Path: " + metricsFile, e);
        } catch (Throwable t) {
            // Catches everything else, including runtime errors from a bad length or an empty
            // record, so the summary below still prints.
            LOG.error("Exception", t);
        } finally {
            // Every way out of reading closes the stream.
            try {
                if (fsdis != null) {
                    fsdis.close();
                }
            } catch (IOException e1) {
                // A failure to close is only printed to standard error and does not stop the
                // summary.
                e1.printStackTrace();
            }
        }

	// The summary runs after every outcome, so after an error its counts cover only the records
	// handled before it.
	long after = System.currentTimeMillis();
	System.out.println("Time took to read file: " + (after - now) + " ms. for : " + readMetricsCount + " of metrics" + ", requestsCount: " + readRequestsCount + ", readBytes: " + readBytesCount);
    }

}
