package tech.cyravio.socket;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.RequestTrace;
import org.eclipse.aether.collection.CollectStepData;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;

/**
 * Observes repository events fired during dependency collection.
 *
 * <ul>
 * <li>An {@code ARTIFACT_DESCRIPTOR_MISSING} or {@code ARTIFACT_DESCRIPTOR_INVALID} event is
 * remembered as an incomplete descriptor ({@link #incompleteDescriptors}), keyed by GAV.
 *
 * <li>When the resolver provides {@code org.eclipse.aether.collection.CollectStepData}, the
 * tip of each observed step's path is recorded so that {@link #parentOf} can name the direct
 * predecessor of a request.
 * </ul>
 *
 * <p>
 * {@link #reset} clears the per-module state and the recorded step parents.
 */
public final class CollectionObserver {

    /** Incomplete descriptors, GAV -> message describing the problem. */
    private final Map<String, String> incompleteDescriptors = new LinkedHashMap<>();

    /** GAVs reported as incomplete since the last {@link #reset}. */
    private final Set<String> incompleteInModule = new HashSet<>();

    /** CollectStepData (by identity) -> tip of its path when first observed. */
    private final Map<Object, DependencyNode> stepParents = new IdentityHashMap<>();

    public synchronized void onEvent(RepositoryEvent event) {
        if (event.getType() == RepositoryEvent.EventType.ARTIFACT_DESCRIPTOR_MISSING) {
            incomplete(event, "is missing, no dependency information available");
        } else if (event.getType() == RepositoryEvent.EventType.ARTIFACT_DESCRIPTOR_INVALID) {
            incomplete(event, "is invalid, transitive dependencies (if any) will not be available");
        }
        // Steps refers to CollectStepData, so it is reached only behind this flag; without that
        // class in the resolver, loading Steps would fail.
        if (COLLECT_STEPS) {
            Steps.recordParent(event.getTrace(), stepParents);
        }
    }

    private void incomplete(RepositoryEvent event, String problem) {
        String gav = SocketFactsRecordsEngine.gav(event.getArtifact());
        // Keep an earlier message unless it was recorded for the current module
        if (incompleteDescriptors.containsKey(gav) && !incompleteInModule.contains(gav)) {
            return;
        }
        // Marking the GAV lets later events in the same module replace its message, while a
        // message from an earlier module stays: X missing in module A, then X invalid in module B,
        // keeps A's message.
        incompleteInModule.add(gav);
        incompleteDescriptors.put(gav,
                "The POM for " + event.getArtifact() + " " + problem + ": "
                        + SocketFactsRecordsEngine.rootMessage(event.getException()));
    }

    /**
     * Incomplete descriptors are kept across modules; only the per-module marks and the step
     * parents are dropped.
     */
    synchronized void reset() {
        incompleteInModule.clear();
        stepParents.clear();
    }

    synchronized Map<String, String> incompleteDescriptors() {
        // A copy, so callers can read it outside this lock.
        return new LinkedHashMap<>(incompleteDescriptors);
    }

    /**
     * The direct graph predecessor of the request behind {@code trace}. Null when the trace
     * carries no collection step, when no predecessor can be attributed, or when the resolver
     * does not provide collection step data.
     */
    synchronized DependencyNode parentOf(RequestTrace trace) {
        return COLLECT_STEPS ? Steps.parentOf(trace, stepParents) : null;
    }

    synchronized Dependency dependencyOf(RequestTrace trace) {
        return COLLECT_STEPS ? Steps.dependencyOf(trace) : null;
    }

    // Whether the resolver provides CollectStepData; step tracking is skipped without it.
    private static final boolean COLLECT_STEPS = classExists("org.eclipse.aether.collection.CollectStepData");

    /**
     * Reads collection step data from request traces. Only used when {@link #COLLECT_STEPS}
     * is true.
     */
    private static final class Steps {
        /** Records the tip of the nearest step's path the first time that step is seen. */
        static void recordParent(RequestTrace trace, Map<Object, DependencyNode> parents) {
            RequestTrace at = stepTrace(trace);
            // Only the first sighting of each step object is kept; later events for the same step
            // do not replace its tip.
            if (at == null || parents.containsKey(at.getData())) {
                return;
            }
            List<DependencyNode> path = ((CollectStepData) at.getData()).getPath();
            // An empty path records nothing, so a later event for the same step can still record a
            // tip.
            if (!path.isEmpty()) {
                parents.put(at.getData(), path.get(path.size() - 1));
            }
        }

        /** The recorded tip for the nearest step, or a tip matching the enclosing step's dependency. */
        static DependencyNode parentOf(RequestTrace trace, Map<Object, DependencyNode> parents) {
            RequestTrace at = stepTrace(trace);
            if (at == null) {
                return null;
            }
            DependencyNode observed = parents.get(at.getData());
            if (observed != null) {
                return observed;
            }
            // No tip was recorded for this step, so fall back to checking its path against the
            // step that encloses it.
            RequestTrace enclosing = stepTrace(at.getParent());
            List<DependencyNode> path = ((CollectStepData) at.getData()).getPath();
            if (enclosing == null || path.isEmpty()) {
                return null;
            }
            // Accept the path tip only when its groupId and artifactId match the enclosing
            // step's dependency.
            DependencyNode last = path.get(path.size() - 1);
            Dependency parent = ((CollectStepData) enclosing.getData()).getNode();
            if (last.getDependency() == null
                    || !last.getDependency().getArtifact().getGroupId().equals(parent.getArtifact().getGroupId())
                    || !last.getDependency().getArtifact().getArtifactId()
                            .equals(parent.getArtifact().getArtifactId())) {
                return null;
            }
            return last;
        }

        /** The dependency of the nearest collection step, or null if there is none. */
        static Dependency dependencyOf(RequestTrace trace) {
            RequestTrace at = stepTrace(trace);
            return at == null ? null : ((CollectStepData) at.getData()).getNode();
        }

        private static RequestTrace stepTrace(RequestTrace trace) {
            // Walks outward from the given trace, so the innermost collection step wins.
            for (RequestTrace t = trace; t != null; t = t.getParent()) {
                if (t.getData() instanceof CollectStepData) {
                    return t;
                }
            }
            return null;
        }
    }

    private static boolean classExists(String name) {
        try {
            // Passing false skips static initializers; the resolver's own class loader is asked,
            // since CollectStepData would be loaded from there.
            Class.forName(name, false, RequestTrace.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
