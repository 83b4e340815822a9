/*
 * Registers the flink extension. After the build script is evaluated, it creates the publishFlink
 * task and hands it that extension's settings.
 */
package cn.melnorio.gradle.flink;

import cn.melnorio.gradle.flink.config.FlinkExtConfig;
import cn.melnorio.gradle.flink.task.PublishFlinkTask;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class PublishFlinkPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        project.getExtensions().create("flink", FlinkExtConfig.class);
        // Deferred so the task sees the values the script assigned, not only the defaults.
        project.afterEvaluate(p -> {
            FlinkExtConfig config = p.getExtensions().getByType(FlinkExtConfig.class);
            p.getTasks().create("publishFlink", PublishFlinkTask.class, config);
        });
    }
}
