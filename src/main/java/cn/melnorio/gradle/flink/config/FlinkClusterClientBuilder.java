/*
 * Collects Flink client settings into one Configuration through chained setters that each return
 * the builder, then creates a REST client for a standalone cluster from them. Callers start at
 * builder(), apply settings in any order and finish with build(). A later call for the same key
 * overwrites an earlier one.
 */
package cn.melnorio.gradle.flink.config;

import org.apache.flink.client.deployment.StandaloneClusterId;
import org.apache.flink.client.program.rest.RestClusterClient;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.JobManagerOptions;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.configuration.SecurityOptions;

public class FlinkClusterClientBuilder {
    /**
     * Shared by every setter and read by build.
     */
    private final Configuration config = new Configuration();

    private FlinkClusterClientBuilder() {
    }

    public static FlinkClusterClientBuilder builder() {
        return new FlinkClusterClientBuilder();
    }

    /**
     * Turns SSL off for both internal and REST traffic. A later enableSsl call with true still
     * overrides it.
     */
    public FlinkClusterClientBuilder defaultSsl() {
        return enableSslInternal(false)
                .enableSslRest(false);
    }

    public FlinkClusterClientBuilder enableSslInternal(boolean enableSslInternal) {
        config.setBoolean(SecurityOptions.SSL_INTERNAL_ENABLED, enableSslInternal);
        return this;
    }

    public FlinkClusterClientBuilder enableSslRest(boolean enableSslRest) {
        config.setBoolean(SecurityOptions.SSL_REST_ENABLED, enableSslRest);
        return this;
    }

    public FlinkClusterClientBuilder addStringProperty(String key, String value) {
        config.setString(key, value);
        return this;
    }

    public FlinkClusterClientBuilder addBooleanProperty(String key, boolean value) {
        config.setBoolean(key, value);
        return this;
    }

    /**
     * setInteger takes a primitive, so a null value throws a NullPointerException.
     */
    public FlinkClusterClientBuilder addIntegerProperty(String key, Integer value) {
        config.setInteger(key, value);
        return this;
    }

    /**
     * Points both the JobManager RPC and the REST endpoint at the same host. The ports are
     * unboxed, so a null port throws.
     */
    public FlinkClusterClientBuilder address(String host, Integer restPort, Integer rpcPort) {
        config.setString(JobManagerOptions.ADDRESS, host);
        config.setInteger(JobManagerOptions.PORT, rpcPort);
        config.setString(RestOptions.ADDRESS, host);
        config.setInteger(RestOptions.PORT, restPort);
        return this;
    }

    /**
     * A constructor failure is rethrown unchecked, with its cause.
     */
    public RestClusterClient<StandaloneClusterId> build() {
        try {
            return new RestClusterClient<>(config, StandaloneClusterId.getInstance());
        } catch (Exception e) {
            throw new IllegalStateException("create RestClusterClient fail", e);
        }
    }
}
