/*
 * Unit tests that drive CollectionObserver with hand-built RepositoryEvents and request traces and
 * check what it reports. fire always uses artifact g:a:1.0, so every descriptor event in these
 * tests hits the same map key. step wraps a CollectStepData with the given path and dependency
 * into a child trace, the shape that parentOf and dependencyOf read.
 */
package tech.cyravio.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositoryEvent;
import org.eclipse.aether.RepositoryEvent.EventType;
import org.eclipse.aether.RequestTrace;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectStepData;
import org.eclipse.aether.graph.DefaultDependencyNode;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;
import org.junit.jupiter.api.Test;

class CollectionObserverTest {

    private final CollectionObserver observer = new CollectionObserver();

    private void fire(EventType type, Exception exception, RequestTrace trace) {
        observer.onEvent(new RepositoryEvent.Builder(new DefaultRepositorySystemSession(), type)
                .setArtifact(new DefaultArtifact("g:a:1.0")).setException(exception).setTrace(trace).build());
    }

    private static RequestTrace step(RequestTrace parent, List<DependencyNode> path, String coords) {
        Dependency node = new Dependency(new DefaultArtifact(coords), "compile");
        return RequestTrace.newChild(parent, new CollectStepData() {
            public String getContext() {
                return "project";
            }

            public List<DependencyNode> getPath() {
                return path;
            }

            public Dependency getNode() {
                return node;
            }
        });
    }

    @Test
    void incompleteDescriptors() {
        // A MISSING event is stored under g:a:1.0 with the trimmed deepest cause message appended.
        fire(EventType.ARTIFACT_DESCRIPTOR_MISSING, new IOException("outer", new IOException(" gone ")), null);
        assertEquals("The POM for g:a:jar:1.0 is missing, no dependency information available: gone",
                observer.incompleteDescriptors().get("g:a:1.0"));
        // An INVALID event for the same key replaces the missing entry; with no exception the
        // message ends in "no details".
        fire(EventType.ARTIFACT_DESCRIPTOR_INVALID, null, null);
        String invalid = "The POM for g:a:jar:1.0 is invalid, transitive dependencies (if any) will not be available: "
                + "no details";
        assertEquals(invalid, observer.incompleteDescriptors().get("g:a:1.0"));
        // After reset the map survives: a new MISSING does not replace the invalid entry and a
        // RESOLVED event adds nothing, so one entry remains.
        observer.reset();
        fire(EventType.ARTIFACT_DESCRIPTOR_MISSING, null, null);
        fire(EventType.ARTIFACT_RESOLVED, null, null);
        assertEquals(1, observer.incompleteDescriptors().size());
        assertEquals(invalid, observer.incompleteDescriptors().get("g:a:1.0"));
    }

    @Test
    void collectionSteps() {
        DependencyNode root = new DefaultDependencyNode(new DefaultArtifact("g:root:1.0"));
        DependencyNode mid = new DefaultDependencyNode(new Dependency(new DefaultArtifact("g:mid:1.0"), "compile"));
        List<DependencyNode> path = new ArrayList<>(Arrays.asList(root));
        RequestTrace seen = step(null, path, "g:mid:1.0");
        // The step is seen only through a child trace of a metadata event, while the path still
        // holds just root.
        fire(EventType.METADATA_RESOLVING, null, seen.newChild("metadata"));
        path.add(mid);
        // Growing the path after the event does not change the answer: the parent is still root,
        // the last node as it was when the step was seen.
        assertSame(root, observer.parentOf(seen));
        assertEquals("g:mid:jar:1.0", observer.dependencyOf(seen).getArtifact().toString());

        // An unseen leaf step under a step for g:mid, even at version 2.0, gets mid, now the last
        // path node, as its parent; under g:other it gets null.
        RequestTrace matching = step(step(null, path, "g:mid:2.0"), path, "g:leaf:1.0");
        assertSame(mid, observer.parentOf(matching));
        assertNull(observer.parentOf(step(step(null, path, "g:other:1.0"), path, "g:leaf:1.0")));

        observer.reset();
        // reset forgets seen steps, and a trace whose data is not a collection step gives null.
        assertNull(observer.parentOf(seen));
        assertNull(observer.parentOf(RequestTrace.newChild(null, "no step")));
    }
}
