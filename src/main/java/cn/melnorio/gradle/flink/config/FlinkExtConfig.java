/*
 * Holds the settings a build script assigns to the flink extension, each with a default, for the
 * submitter to read when the publish task runs.
 */
package cn.melnorio.gradle.flink.config;

public class FlinkExtConfig {

    /**
     * Together with the ports, the defaults target a local cluster on Flink's standard REST and
     * RPC ports.
     */
    private String host = "127.0.0.1";
    private Integer restPort = 8081;
    private Integer rpcPort = 6123;
    private String jobName = "";
    private String jobJar = "";
    /**
     * Read only when building the default jobArgs.
     */
    private String profile = "dev";
    private Integer parallelism = 1;
    /**
     * Passed as the savepoint directory when a running job of the same name is cancelled.
     */
    private String savePoint = "";
    /**
     * Passed to the job's main method; unset, it is {"--profile", profile}. Setting jobArgs replaces
     * the whole array, dropping the profile arguments.
     */
    private String[] jobArgs;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getRestPort() {
        return restPort;
    }

    public void setRestPort(Integer restPort) {
        this.restPort = restPort;
    }

    public Integer getRpcPort() {
        return rpcPort;
    }

    public void setRpcPort(Integer rpcPort) {
        this.rpcPort = rpcPort;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobJar() {
        return jobJar;
    }

    public void setJobJar(String jobJar) {
        this.jobJar = jobJar;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public Integer getParallelism() {
        return parallelism;
    }

    public void setParallelism(Integer parallelism) {
        this.parallelism = parallelism;
    }

    public String getSavePoint() {
        return savePoint;
    }

    public void setSavePoint(String savePoint) {
        this.savePoint = savePoint;
    }

    /**
     * The default array is built anew on each call, so a profile set after construction still
     * takes effect. With profile "prod", the arguments are {"--profile", "prod"}.
     */
    public String[] getJobArgs() {
        return jobArgs != null ? jobArgs : new String[]{"--profile", profile};
    }

    public void setJobArgs(String[] jobArgs) {
        this.jobArgs = jobArgs;
    }
}
