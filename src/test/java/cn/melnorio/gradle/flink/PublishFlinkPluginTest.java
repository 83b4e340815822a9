/*
 * Runs the plugin end to end against one Flink MiniCluster shared by the whole class. The cluster
 * starts once on a free port, and every publish reads that port through config(). Each
 * publishFlink call applies the plugin to a fresh Gradle project, fills its FlinkExtConfig and
 * runs the task's actions. awaitRunningJob then polls the cluster for the submitted job. After
 * each test, any job that is still active is cancelled, so the next test's wait for exactly one
 * running job is not confused by leftovers.
 */
package cn.melnorio.gradle.flink;

import cn.melnorio.gradle.flink.api.FlinkSubmitterApi;
import cn.melnorio.gradle.flink.config.FlinkExtConfig;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.flink.api.common.JobID;
import org.apache.flink.api.common.JobStatus;
import org.apache.flink.client.deployment.StandaloneClusterId;
import org.apache.flink.client.program.rest.RestClusterClient;
import org.apache.flink.runtime.client.JobStatusMessage;
import org.apache.flink.runtime.execution.ExecutionState;
import org.apache.flink.runtime.executiongraph.AccessExecutionJobVertex;
import org.apache.flink.runtime.executiongraph.AccessExecutionGraph;
import org.apache.flink.runtime.minicluster.MiniCluster;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Publishes the test job to Flink's MiniCluster through the plugin, as a Gradle build does.
 */
class PublishFlinkPluginTest {

    /**
     * The jar that TickJob is packed into; every config() points the plugin at it.
     */
    private static final String JOB_JAR = "target/flink-gradle-plugin-1.0.0-job.jar";

    private static MiniCluster cluster;
    private static int restPort;

    @TempDir
    File savepoints;

    @BeforeAll
    static void startCluster() throws Exception {
        // Port 0 lets the cluster bind any free REST port, so the real one is read back from its
        // address on the next line.
        cluster = LocalFlinkCluster.start(0);
        restPort = cluster.getRestAddress().get().getPort();
    }

    @AfterAll
    static void stopCluster() throws Exception {
        cluster.close();
    }

    @AfterEach
    void cancelJobs() throws Exception {
        // Cancelling every job not yet in a globally terminal state keeps awaitRunningJob's
        // single-running-job condition true in the following test.
        for (JobStatusMessage job : cluster.listJobs().get()) {
            if (!job.getJobState().isGloballyTerminalState()) {
                cluster.cancelJob(job.getJobId()).get();
            }
        }
    }

    @Test
    void publishesTheJarThroughThePlugin() throws Exception {
        publishFlink(flink -> {
            flink.setParallelism(2);
            flink.setJobArgs(new String[]{"--greeting", "hello"});
        });

        // A start time of 0 accepts the job whenever it started.
        AccessExecutionGraph job = awaitRunningJob(0);
        // TickJob names its sink "sink", so this picks that vertex to check the parallelism of 2
        // set above.
        AccessExecutionJobVertex sink = job.getAllVertices().values().stream()
                .filter(v -> v.getName().contains("sink")).findFirst().get();
        assertEquals(2, sink.getParallelism());
        // TickJob turns its arguments into global parameters, so "--greeting hello" must show up
        // as greeting=hello.
        assertEquals("hello", job.getArchivedExecutionConfig().getGlobalJobParameters().get("greeting"));
    }

    @Test
    void secondPublishReplacesTheRunningJobUnderItsId() throws Exception {
        Consumer<FlinkExtConfig> settings = flink -> {
            flink.setSavePoint(savepoints.toURI().toString());
            flink.setProfile("prod");
        };
        publishFlink(settings);
        JobID first = awaitRunningJob(0).getJobID();

        // The first run started before this time, so the wait below only returns the resubmitted
        // job.
        long secondStart = System.currentTimeMillis();
        publishFlink(settings);

        AccessExecutionGraph second = awaitRunningJob(secondStart);
        // Same id, a non-empty savepoint folder and a restored checkpoint together show that the
        // first run was stopped with a savepoint and the second run resumed from it.
        assertEquals(first, second.getJobID());
        assertTrue(savepoints.list().length > 0);
        assertNotNull(second.getCheckpointStatsSnapshot().getLatestRestoredCheckpoint());
        assertEquals("prod", second.getArchivedExecutionConfig().getGlobalJobParameters().get("profile"));
    }

    @Test
    void getJobIdV2FindsRunningJobsByExactNameUntilCancelled() throws Exception {
        // The API is used directly here, with no Gradle project.
        FlinkExtConfig config = config(new FlinkExtConfig());
        FlinkSubmitterApi.submitJob(config);
        JobID id = awaitRunningJob(0).getJobID();
        RestClusterClient<StandaloneClusterId> client = FlinkSubmitterApi.getFlinkClient(config);

        assertEquals(Collections.singletonList(id), FlinkSubmitterApi.getJobIdV2(client, TickJob.NAME));
        // "tick" is only a prefix of "tick-job" and must find nothing, so names are matched whole.
        assertTrue(FlinkSubmitterApi.getJobIdV2(client, "tick").isEmpty());

        FlinkSubmitterApi.cancelJob(client, id, savepoints.toURI().toString());
        assertTrue(FlinkSubmitterApi.getJobIdV2(client, TickJob.NAME).isEmpty());
        client.close();
    }

    @Test
    void failuresEndTheTaskNormallyWithNothingSubmitted() throws Exception {
        // With a missing jar, the task must return without throwing and add no job.
        int jobsBefore = cluster.listJobs().get().size();
        publishFlink(flink -> flink.setJobJar("target/missing.jar"));
        assertEquals(jobsBefore, cluster.listJobs().get().size());

        FlinkExtConfig noCluster = config(new FlinkExtConfig());
        // The socket is closed when the block ends, leaving a port number that the client then
        // uses with no cluster on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            noCluster.setRestPort(socket.getLocalPort());
        }
        // With no cluster, the lookup is expected to give an empty list and submitJob to return
        // without throwing.
        try (RestClusterClient<StandaloneClusterId> client = FlinkSubmitterApi.getFlinkClient(noCluster)) {
            assertTrue(FlinkSubmitterApi.getJobIdV2(client, TickJob.NAME).isEmpty());
        }
        FlinkSubmitterApi.submitJob(noCluster);
    }

    /**
     * The shared settings go in first, so a test's own settings can override them, as the missing
     * jar does.
     */
    private static FlinkExtConfig config(FlinkExtConfig flink) {
        flink.setRestPort(restPort);
        flink.setJobName(TickJob.NAME);
        flink.setJobJar(JOB_JAR);
        return flink;
    }

    /**
     * Applies the plugin by its id, sets the flink block and runs publishFlink.
     */
    private static void publishFlink(Consumer<FlinkExtConfig> settings) {
        // A fresh project per call keeps extension values from carrying over between publishes.
        Project project = ProjectBuilder.builder().build();
        project.getPluginManager().apply("cn.melnorio.gradle.flink");
        settings.accept(config(project.getExtensions().getByType(FlinkExtConfig.class)));
        GradleBuildRunner.runTask(project, "publishFlink");
    }

    /**
     * Waits until the only RUNNING job of the test job's name, started at or after the given time,
     * has all its tasks running.
     */
    private static AccessExecutionGraph awaitRunningJob(long startedSince) throws Exception {
        // 120 tries at 250 ms gives the job about 30 seconds.
        for (int i = 0; i < 120; i++) {
            List<JobStatusMessage> running = cluster.listJobs().get().stream()
                    .filter(j -> j.getJobName().equals(TickJob.NAME) && j.getJobState() == JobStatus.RUNNING)
                    .collect(Collectors.toList());
            if (running.size() == 1 && running.get(0).getStartTime() >= startedSince) {
                AccessExecutionGraph job = cluster.getExecutionGraph(running.get(0).getJobId()).get();
                // A job can be RUNNING while its tasks are still deploying, so every vertex must
                // also be RUNNING.
                if (job.getAllVertices().values().stream().allMatch(v -> v.getAggregateState() == ExecutionState.RUNNING)) {
                    return job;
                }
            }
            Thread.sleep(250);
        }
        // fail throws; its generic return only lets the method compile.
        return fail("no single running job " + TickJob.NAME);
    }
}
