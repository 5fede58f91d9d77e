/*
 * Collects each reactor module's dependency graph again and writes what went wrong as
 * tab-separated lines. For each module it builds a CollectRequest from the module artifact, its
 * remote repositories and its direct dependencies, then runs collection. Each collection exception
 * becomes one "failure" record, with the failing dependency and its parent looked up in the
 * CollectionObserver through the exception's request trace. After the last module it adds one
 * "incomplete" record per entry of the observer's descriptor map and writes all lines at once.
 */
package tech.cyravio.socket;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.maven.RepositoryUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.RequestTrace;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.collection.CollectResult;
import org.eclipse.aether.collection.DependencyCollectionException;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.resolution.ArtifactDescriptorException;
import org.eclipse.aether.resolution.VersionRangeResolutionException;

/**
 * Collects each module's dependencies and writes what the {@link CollectionObserver} saw as
 * tab-separated records.
 */
public final class SocketFactsRecordsEngine {

    private final RepositorySystem repoSystem;

    private final CollectionObserver observer;

    public SocketFactsRecordsEngine(RepositorySystem repoSystem, CollectionObserver observer) {
        this.repoSystem = repoSystem;
        this.observer = observer;
    }

    public void run(MavenSession session, File recordsFile) throws IOException {
        RepositorySystemSession repoSession = session.getRepositorySession();
        List<String> records = new ArrayList<>();
        for (MavenProject module : session.getProjects()) {
            // Clears step tracking before each module so trace lookups only match this module's
            // collection; the test shows reset keeps the incomplete-descriptor map, so reading it
            // once after the loop covers every module.
            observer.reset();
            Artifact root = RepositoryUtils.toArtifact(module.getArtifact());
            CollectRequest request = new CollectRequest();
            request.setRootArtifact(root);
            request.setRepositories(module.getRemoteProjectRepositories());
            for (org.apache.maven.model.Dependency d : module.getDependencies()) {
                request.addDependency(RepositoryUtils.toDependency(d, repoSession.getArtifactTypeRegistry()));
            }
            CollectResult result;
            try {
                result = repoSystem.collectDependencies(repoSession, request);
            } catch (DependencyCollectionException e) {
                // A failed collection still carries a partial result, and its exceptions are
                // recorded below.
                result = e.getResult();
            }
            for (Exception e : result.getExceptions()) {
                // Only descriptor and version-range failures supply a request trace here; for
                // other exceptions the trace stays null, and a null from the observer leaves that
                // column empty.
                RequestTrace trace = null;
                if (e instanceof ArtifactDescriptorException) {
                    trace = ((ArtifactDescriptorException) e).getResult().getRequest().getTrace();
                } else if (e instanceof VersionRangeResolutionException) {
                    trace = ((VersionRangeResolutionException) e).getResult().getRequest().getTrace();
                }
                Dependency dependency = observer.dependencyOf(trace);
                DependencyNode parent = observer.parentOf(trace);
                // Five columns: kind, root, failing dependency, its parent and the deepest cause
                // message.
                records.add(record("failure", gav(root), dependency == null ? null : gav(dependency.getArtifact()),
                        parent == null ? null : gav(parent.getArtifact()), rootMessage(e)));
            }
        }
        for (Map.Entry<String, String> entry : observer.incompleteDescriptors().entrySet()) {
            records.add(record("incomplete", entry.getKey(), entry.getValue()));
        }
        // Writes each record as one UTF-8 line and replaces any existing file; with no records the
        // file is empty.
        Files.write(recordsFile.toPath(), records, StandardCharsets.UTF_8);
    }

    private static String record(String... fields) {
        StringBuilder line = new StringBuilder();
        for (String field : fields) {
            line.append(line.length() == 0 ? "" : "\t");
            // Tabs and line breaks inside a field become spaces so each record stays on one line
            // with fixed columns: record("failure", null, "a\tb") gives "failure", an empty field
            // and "a b", joined by tabs.
            line.append(field == null ? "" : field.replaceAll("\t|\r?\n|\r", " "));
        }
        return line.toString();
    }

    static String gav(Artifact a) {
        // Uses the base version, so a timestamped snapshot is written in its -SNAPSHOT form.
        return a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getBaseVersion();
    }

    static String rootMessage(Throwable e) {
        String message = null;
        // Keeps the last non-null message along the cause chain, so the deepest cause wins:
        // IOException("outer", IOException(" gone ")) gives "gone".
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null) {
                message = t.getMessage().trim();
            }
        }
        return message == null ? "no details" : message;
    }
}
