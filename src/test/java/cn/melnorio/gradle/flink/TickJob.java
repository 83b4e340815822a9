package cn.melnorio.gradle.flink;

import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.DiscardingSink;
import org.apache.flink.streaming.api.functions.source.SourceFunction;

/**
 * The streaming job that the tests and the example publish. It is packed into
 * target/flink-gradle-plugin-1.0.0-job.jar; its arguments become the job's global parameters.
 */
public class TickJob {

    public static final String NAME = "tick-job";

    public static void main(String[] args) throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        env.getConfig().setGlobalJobParameters(ParameterTool.fromArgs(args));
        env.addSource(new Ticks()).addSink(new DiscardingSink<>()).name("sink");
        env.execute(NAME);
    }

    /**
     * Sends a number about every half second, holding the checkpoint lock meanwhile.
     */
    public static class Ticks implements SourceFunction<Long> {
        private volatile boolean running = true;

        @Override
        public void run(SourceContext<Long> ctx) throws Exception {
            for (long n = 0; running; n++) {
                synchronized (ctx.getCheckpointLock()) {
                    ctx.collect(n);
                    Thread.sleep(500);
                }
            }
        }

        @Override
        public void cancel() {
            running = false;
        }
    }
}
