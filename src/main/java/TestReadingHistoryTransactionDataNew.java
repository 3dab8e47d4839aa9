/*
 * Dumps a metrics file, opened through the file system MapRFSUtil returns, whose records are
 * grouped by an hour index in a fixed header. The header starts with an 8-byte job submit time,
 * followed by index entries of a 2-byte hour and an 8-byte file offset, ended by a zero hour. main
 * reads the header into a TreeMap from hour to offset and seeks past the header. Then, for each
 * hour in ascending order, it reads length-prefixed CombineMessageRequest records until a tracked
 * offset reaches that hour's value. Each record is parsed and its job, task and task-attempt
 * fields printed, the stream is closed on every exit, and a summary of time and counts follows.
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
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class TestReadingHistoryTransactionDataNew {
    /**
     * Per-record lengths and metric counts go to log4j, while header values and decoded fields go
     * to standard output.
     */
    private static final Logger LOG = Logger.getLogger(TestReadingHistoryTransactionDataNew.class);

    /**
     * Only the first argument is used. The counters stay zero if reading fails while the header is
     * parsed, since only the data loop adds to them.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Usage: <fileName>");
            System.exit(0);
        }
        String metricsFile = args[0];
        FSDataInputStream fsdis = null;
        long now = System.currentTimeMillis();

        int readMetricsCount = 0;
        int readRequestsCount = 0;
        long readBytesCount = 0;
        System.out.println("Start reading file: " + new Date(now));

        try {
            fsdis = MapRFSUtil.getMapRFileSystem().open(new Path(metricsFile));

            // JobSubmitTime;
            long jobSubmitTime = fsdis.readLong();
            // The submit time from the first 8 bytes is only printed; nothing below uses it to
            // locate records.
            System.out.println("Job submitTime: " + jobSubmitTime);

            // building hourlyMap; the header (submit time plus hour index) ends at byte 1008
            int indexPosition = 8;
            // Keys are hours widened to long, values are offsets. A TreeMap iterates hours in
            // ascending order whatever order the index lists them in, a repeated hour keeps the
            // offset read last, and a negative short hour sorts before all positive ones.
            TreeMap<Long, Long> hourlyMap = new TreeMap<Long, Long>();
            // indexPosition counts bytes consumed from the stream's start without asking the
            // stream. Each kept or skipped entry advances it by 10 and entries start at 8, so a
            // header with no zero hour holds exactly 100 entries before the loop ends at 1008.
            while (indexPosition < 1008) {

                short hour = fsdis.readShort();
                indexPosition += 2;

                // A zero hour ends the index; it uses only its 2 bytes and no offset follows it.
                if (hour != 0) {
                    System.out.println("Next time interval: " + hour);
                    long newHourPosition = fsdis.readLong();
                    indexPosition += 8;
                    System.out.println("Next position: " + newHourPosition);
                    // An offset inside the header cannot hold records, so the entry is skipped;
                    // its 10 bytes are already counted, so the next entry is still read from the
                    // right place.
                    if (newHourPosition < 1008L) {
                        System.out.println("Bad position: " + newHourPosition);
                        continue;
                    }
                    // For example entries (1, 2000) and (2, 5000) followed by a zero hour leave
                    // the map {1=2000, 2=5000}, to which the branch below adds 3=Long.MAX_VALUE.
                    hourlyMap.put((long) hour, newHourPosition);
                } else {
                    // The closing Long.MAX_VALUE entry lets the last hour read until end of file;
                    // if no valid entry came before the zero, hour 1 takes every record after the
                    // header. When the loop ends at 1008 with no zero hour, no such entry is
                    // added, so reading stops once the offset of the highest hour is reached.
                    if (hourlyMap.isEmpty()) {
                         hourlyMap.put(1L, Long.MAX_VALUE);
                    } else {
                        Map.Entry<Long,Long> lastEntry = hourlyMap.lastEntry();
                        hourlyMap.put(lastEntry.getKey() + 1, Long.MAX_VALUE);
		    }
                    break;
                }
            }
            // After a zero hour the stream sits inside the index, so the seek skips the rest of
            // the header; position starts at the same offset because it is tracked alongside the
            // stream, not read from it.
            fsdis.seek(1008L);
            long position = 1008L;
            // Read data;
            for (Map.Entry<Long, Long> entry : hourlyMap.entrySet()) {
                long hour = entry.getKey();
                long hourPosition = entry.getValue();
                System.out.println("Hour data: (" + hour + ", " + hourPosition + ")");
                // A record is read while the offset before it is below the hour's value, so a
                // record may run past that value: one starting at 1990 with 100 payload bytes
                // leaves position at 2094, and the next hour resumes there. An hour whose value is
                // already passed reads nothing.
                while (position < hourPosition) {
                    // At end of file readInt throws EOFException, ending all remaining hours at
                    // once; this is how the closing Long.MAX_VALUE entry finishes.
                    int nextRecordBytesCount = fsdis.readInt();
		        LOG.info("written bytes: " + nextRecordBytesCount);
		        // A negative length throws NegativeArraySizeException here, handled by the
		        // Throwable catch.
		        byte[] buf = new byte[nextRecordBytesCount];
		        // readNBytes comes up short only at end of file. A record cut off there is logged
		        // and ends reading like end of file.
		        int readBytes = fsdis.readNBytes(buf, 0, nextRecordBytesCount);
		        if (readBytes != nextRecordBytesCount) {
		    	    LOG.info("Number of read bytes : " + readBytes + " != written bytes: " + nextRecordBytesCount);
		    	    throw new EOFException();
		        }
		        // Adding the 4-byte prefix keeps position equal to the stream offset; a 256-byte
		        // payload moves it by 260 while readBytesCount grows by 256.
		        position += 4 + readBytes;
		        readBytesCount += readBytes;

		        CombineMessageRequest.Builder requestBuilder = CombineMessageRequest.newBuilder();
		        // A malformed payload raises InvalidProtocolBufferException, an IOException, which
		        // is logged with the path before reading stops.
		        requestBuilder.mergeFrom(buf);
		        readRequestsCount += 1;

		        int timedMetricsCount = requestBuilder.getTimedMetricCount();
		        // Each record needs at least one timed metric; an empty list makes
		        // getTimedMetric(0) throw IndexOutOfBoundsException, which the Throwable handler
		        // logs.
		        long time = requestBuilder.getTimedMetric(0).getTimestamp();
		        System.out.println("Time: " + time + ", as Date: " + new Date(time));
		        for (TimedMetric tMetric : requestBuilder.getTimedMetricList()) {
		            for (Metric metric : tMetric.getMetricList()) {

		                // Job, task and task-attempt parts are checked independently, so a Metric
		                // carrying several prints each in turn.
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
		                        // Printed without has-checks, so under protobuf rules an unset
		                        // field prints its default value.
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
			                    // The final metric's counters print after its other fields, in
			                    // list order.
			                    for (Counters counter : taFinal.getCountersList()) {
			                        System.out.println(counter.getCounterName() + " : " + counter.getCounterValue());
			                    }

		                    }

		                }

		            }
		        }
		        // Counted only after the record is fully printed, whereas readRequestsCount rises
		        // once it parses; an exception in between leaves the two counts out of step.
		        readMetricsCount += timedMetricsCount;
		        LOG.info("MetricsCount: " + timedMetricsCount + ", at Time: " + new Date(time));
                }
            }
        } catch (FileNotFoundException e) {
            // Must come before the IOException handler, its superclass, as must the EOFException
            // handler.
            LOG.error("Metrics file not found. Path: " + metricsFile, e);
        } catch (EOFException e) {
            // End of file is the expected exit and is not logged.
        } catch (IOException e) {
            // Also covers a failed seek past the header, a short header and a parse error.
            LOG.error("I/O Exception while reading metrics file. Path: " + metricsFile, e);
        } catch (Throwable t) {
            // Catches runtime errors such as a bad length or an empty record, so the summary still
            // prints.
            LOG.error("Exception", t);
        } finally {
            // Every way out of reading, the end of a full index included, closes the stream.
            try {
                if (fsdis != null) {
                    fsdis.close();
                }
            } catch (IOException e1) {
                // A close failure is printed to standard error only and does not skip the summary.
                e1.printStackTrace();
            }
        }

	// Elapsed time includes header parsing; the counts cover only records handled before reading
	// stopped.
	long after = System.currentTimeMillis();
	System.out.println("Time took to read file: " + (after - now) + " ms. for : " + readMetricsCount + " of metrics" + ", requestsCount: " + readRequestsCount + ", readBytes: " + readBytesCount);
    }

}
