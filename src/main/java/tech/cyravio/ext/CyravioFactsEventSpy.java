/*
 * Maven event spy that forwards resolver repository events to the one observer set through
 * observe; other events, and any event arriving while no observer is set, are dropped.
 */
package tech.cyravio.ext;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.eclipse.aether.RepositoryEvent;

import tech.cyravio.socket.CollectionObserver;

/**
 * Feeds every {@link RepositoryEvent} to the registered {@link CollectionObserver}, if any.
 */
@Named("cyravio-facts-events")
@Singleton
public class CyravioFactsEventSpy extends AbstractEventSpy {

    private static volatile CollectionObserver observer;

    static void observe(CollectionObserver o) {
        observer = o;
    }

    @Override
    public void onEvent(Object event) {
        // Reads the volatile field once, so a concurrent observe(null) cannot clear it between the
        // null check and the call.
        CollectionObserver o = observer;
        if (o == null) {
            return;
        }
        if (event instanceof RepositoryEvent) {
            o.onEvent((RepositoryEvent) event);
        }
    }
}
