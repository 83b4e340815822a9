/*
 * Submits a job jar to a standalone Flink cluster over its REST API and replaces any running job
 * of the same name. submitJob builds a client from the extension settings and packages the jar and
 * its arguments into a job graph. It then calls getJobIdBeforeSubmit, which cancels matching
 * running jobs with a savepoint. When one is found, the graph reuses the first job's ID and
 * restores from its savepoint before it is submitted. Failures are logged, not thrown, and the
 * client and program are closed whenever they were created.
 */
package cn.melnorio.gradle.flink.api;

import cn.melnorio.gradle.flink.config.FlinkClusterClientBuilder;
import cn.melnorio.gradle.flink.config.FlinkExtConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.flink.api.common.JobID;
import org.apache.flink.api.common.JobStatus;
import org.apache.flink.client.deployment.StandaloneClusterId;
import org.apache.flink.client.program.PackagedProgram;
import org.apache.flink.client.program.PackagedProgramUtils;
import org.apache.flink.client.program.rest.RestClusterClient;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.client.JobStatusMessage;
import org.apache.flink.runtime.jobgraph.JobGraph;
import org.apache.flink.runtime.jobgraph.SavepointRestoreSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlinkSubmitterApi {

    private static final Logger log = LoggerFactory.getLogger(FlinkSubmitterApi.class);

    /**
     * Internal and REST SSL are both turned off, and the client targets the configured host and
     * ports. A construction failure surfaces as IllegalStateException from build.
     */
    public static RestClusterClient<StandaloneClusterId> getFlinkClient(FlinkExtConfig config) {
        return FlinkClusterClientBuilder.builder().defaultSsl()
                .address(config.getHost(), config.getRestPort(), config.getRpcPort())
                .build();
    }

    /**
     * Keeps only RUNNING jobs whose name equals jobName exactly, so a job in another state, such
     * as RESTARTING, is not matched. Two running jobs sharing the name give a two-element list.
     */
    public static List<JobID> getJobIdV2(RestClusterClient<StandaloneClusterId> client, String jobName) {
        try {
            // Waits at most 15 seconds. A timeout or any other failure yields the same empty list
            // as finding no match.
            Collection<JobStatusMessage> jobStatusMessages = client.listJobs().get(15, TimeUnit.SECONDS);
            return jobStatusMessages.stream()
                    .filter(s -> s.getJobName().equals(jobName))
                    .filter(s -> s.getJobState() == JobStatus.RUNNING)
                    .map(JobStatusMessage::getJobId)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * savePoint is passed to the cluster as the directory the savepoint is written to.
     */
    public static String cancelJob(RestClusterClient<StandaloneClusterId> restClusterClient, JobID jobId, String savePoint) {
        try {
            // Waits until the savepoint is taken and the job cancelled, so that the new graph can
            // take over its ID, and returns the savepoint's path.
            return restClusterClient.cancelWithSavepoint(jobId, savePoint).get();
        } catch (Exception e) {
            // The old job keeps running, and the cluster refuses a new graph under its ID.
            log.error("cancel Job fail", e);
            return null;
        }
    }

    /**
     * Steps run in a fixed order: jar check, client, program, graph, cancelling old jobs, then
     * submission. An exception stops at its step and is only logged, so the Gradle task itself
     * does not fail.
     */
    public static void submitJob(FlinkExtConfig config) {
        RestClusterClient<StandaloneClusterId> flinkClient = null;
        PackagedProgram packagedProgram = null;
        try {
            // A relative path resolves against the current working directory of the JVM running
            // Gradle.
            File jobJar = Paths.get(config.getJobJar()).toAbsolutePath().toFile();
            if (!jobJar.exists()) {
                throw new FileNotFoundException("JarFile Not Exists");
            }
            flinkClient = getFlinkClient(config);
            packagedProgram = PackagedProgram.newBuilder().setJarFile(jobJar).setArguments(config.getJobArgs()).build();
            Configuration configuration = flinkClient.getFlinkConfiguration();
            // Built with the cluster's own configuration and the configured parallelism, which is
            // unboxed, so a null parallelism throws here. The false flag leaves the program's
            // output unsuppressed.
            JobGraph jobGraph = PackagedProgramUtils.createJobGraph(packagedProgram, configuration, config.getParallelism(), false);

            // Old jobs are cancelled only after the graph was built, so a jar that fails to
            // package leaves them running.
            JobID existsJobId = getJobIdBeforeSubmit(flinkClient, config, jobGraph);
            if (existsJobId != null) {
                // When no job matched, the graph keeps the ID it was created with.
                jobGraph.setJobID(existsJobId);
            }
            // Blocks until the cluster answers the submission.
            flinkClient.submitJob(jobGraph).get();
        } catch (Exception e) {
            log.error("submit Job fail", e);
        } finally {
            // Either may still be null when an earlier step threw, hence the checks.
            if (flinkClient != null) {
                flinkClient.close();
            }
            if (packagedProgram != null) {
                packagedProgram.close();
            }
        }
    }

    /**
     * Cancels every running job with the configured name, using the savepoint path, sets the graph
     * to restore from the first job's savepoint and returns that job's ID. Returns null when none
     * is found or lookup fails, and the graph then keeps its own ID.
     */
    private static JobID getJobIdBeforeSubmit(RestClusterClient<StandaloneClusterId> flinkClient, FlinkExtConfig config, JobGraph jobGraph) {
        try {
            List<JobID> jobIdList = getJobIdV2(flinkClient, config.getJobName());
            if (jobIdList == null || jobIdList.isEmpty()) {
                return null;
            }
            jobIdList.forEach(s -> {
                String savepointPath = cancelJob(flinkClient, s, config.getSavePoint());
                // If the first cancel fails, no restore setting is applied, yet that job's ID is
                // still returned. Savepoints taken for later jobs are not used.
                if (savepointPath != null && s.equals(jobIdList.get(0))) {
                    jobGraph.setSavepointRestoreSettings(SavepointRestoreSettings.forPath(savepointPath));
                }
            });
            return jobIdList.stream().findFirst().orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

}
