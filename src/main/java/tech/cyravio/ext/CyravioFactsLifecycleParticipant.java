/*
 * Maven lifecycle participant that, after the session ends, runs SocketFactsRecordsEngine to write
 * dependency-collection records to the file named by the socket.recordsFile user property, and
 * does nothing when that property is absent. A new CollectionObserver goes to CyravioFactsEventSpy
 * before the engine runs, and the injected RepositorySystem is passed on to the engine.
 */
package tech.cyravio.ext;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.MavenSession;
import org.eclipse.aether.RepositorySystem;

import tech.cyravio.socket.CollectionObserver;
import tech.cyravio.socket.SocketFactsRecordsEngine;

/**
 * After the build, writes the collection facts to {@code -Dsocket.recordsFile} when it is set.
 */
@Named("cyravio-facts")
@Singleton
public class CyravioFactsLifecycleParticipant extends AbstractMavenLifecycleParticipant {

    private final RepositorySystem repoSystem;

    @Inject
    public CyravioFactsLifecycleParticipant(RepositorySystem repoSystem) {
        this.repoSystem = repoSystem;
    }

    @Override
    public void afterSessionEnd(MavenSession session) throws MavenExecutionException {
        // User properties hold the -D values, so null here means the option was not given.
        String recordsFile = session.getUserProperties().getProperty("socket.recordsFile");
        if (recordsFile == null) {
            return;
        }
        CollectionObserver observer = new CollectionObserver();
        CyravioFactsEventSpy.observe(observer);
        try {
            new SocketFactsRecordsEngine(repoSystem, observer).run(session, new File(recordsFile));
        } catch (IOException e) {
            // A write failure is rethrown with the target path, so Maven reports it as a failed
            // build.
            throw new MavenExecutionException("Cannot write " + recordsFile, e);
        }
    }
}
