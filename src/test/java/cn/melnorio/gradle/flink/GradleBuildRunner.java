package cn.melnorio.gradle.flink;

import java.io.File;
import java.util.Collections;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stands in for the Gradle command line, which no registry here serves: builds the project in the
 * folder named first, evaluates its build.gradle with Gradle's own classes, then runs the actions
 * of the task named second, as in {@code GradleBuildRunner example publishFlink}.
 */
public class GradleBuildRunner {

    public static void main(String[] args) {
        Project project = ProjectBuilder.builder().withProjectDir(new File(args[0])).build();
        project.apply(Collections.singletonMap("from", "build.gradle"));
        runTask(project, args[1]);
        // Gradle's worker threads keep the JVM alive.
        System.exit(0);
    }

    /**
     * Runs the project's after-evaluate actions, as Gradle does once the script is evaluated, then
     * the actions of the named task.
     */
    public static void runTask(Project project, String taskName) {
        ((ProjectInternal) project).getProjectEvaluationBroadcaster().afterEvaluate(project, project.getState());
        Task task = project.getTasks().getByName(taskName);
        task.getActions().forEach(action -> action.execute(task));
    }
}
