package cn.melnorio.gradle.flink;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.runtime.minicluster.MiniCluster;
import org.apache.flink.runtime.minicluster.MiniClusterConfiguration;

/**
 * A local Flink cluster: Flink's own MiniCluster, one task manager with four slots, its REST
 * endpoint on 127.0.0.1. Run as a program, it listens on port 8081 until it is killed.
 */
public class LocalFlinkCluster {

    public static MiniCluster start(int restPort) throws Exception {
        Configuration conf = new Configuration();
        conf.setString(RestOptions.ADDRESS, "127.0.0.1");
        conf.setString(RestOptions.BIND_ADDRESS, "127.0.0.1");
        conf.setInteger(RestOptions.PORT, restPort);
        MiniCluster cluster = new MiniCluster(new MiniClusterConfiguration.Builder()
                .setConfiguration(conf)
                .setNumTaskManagers(1)
                .setNumSlotsPerTaskManager(4)
                .build());
        cluster.start();
        return cluster;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Flink REST endpoint: " + start(8081).getRestAddress().get());
        Thread.currentThread().join();
    }
}
