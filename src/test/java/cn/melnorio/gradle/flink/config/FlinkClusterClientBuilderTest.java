/*
 * Checks that address() sets one host for both the JobManager and the REST endpoint, each with its
 * own port.
 */
package cn.melnorio.gradle.flink.config;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.JobManagerOptions;
import org.apache.flink.configuration.RestOptions;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FlinkClusterClientBuilderTest {

    @Test
    void addressSetsTheHostForJobManagerAndRestWithTheirPorts() {
        // The arguments come in the order host, REST port, JobManager port: 18081 goes to
        // RestOptions.PORT and 16123 to JobManagerOptions.PORT.
        Configuration config = FlinkClusterClientBuilder.builder().defaultSsl()
                .address("localhost", 18081, 16123).build().getFlinkConfiguration();
        assertEquals("localhost", config.getString(JobManagerOptions.ADDRESS));
        assertEquals(16123, config.getInteger(JobManagerOptions.PORT));
        assertEquals("localhost", config.getString(RestOptions.ADDRESS));
        assertEquals(18081, config.getInteger(RestOptions.PORT));
    }
}
