/*
 * A Gradle task that, when run, submits the Flink job described by the extension settings it was
 * created with.
 */
package cn.melnorio.gradle.flink.task;

import cn.melnorio.gradle.flink.api.FlinkSubmitterApi;
import cn.melnorio.gradle.flink.config.FlinkExtConfig;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * 发布flink job
 */
public class PublishFlinkTask extends DefaultTask {

    private final FlinkExtConfig config;

    /**
     * Gradle supplies the argument given to tasks.create, which is the flink extension.
     */
    @Inject
    public PublishFlinkTask(FlinkExtConfig config) {
        this.config = config;
    }

    @TaskAction
    public void run() {
        FlinkSubmitterApi.submitJob(config);
    }
}
