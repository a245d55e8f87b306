/*
 * Parses the stage's XML settings string into RemoteSettings with JAXB. Parse failures inside the
 * try, including a null string, are not thrown: they become an error holding the exception's
 * message in the returned ValidationResults. After such a failure, getRemoteSettings keeps its
 * previous value, which is null if nothing was ever parsed.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;

import java.io.StringReader;

import javax.xml.bind.JAXB;

public class RemoteStageSettings implements Settings {
    private RemoteSettings remoteSettings;

    @Override
    public ValidationResults initialize( String settings ) throws StageException {
        ValidationResults validationResults = new ValidationResults();
        try {
            StringReader reader = new StringReader(settings);
            this.remoteSettings = JAXB.unmarshal( reader, RemoteSettings.class );
        } catch( Exception e ) {
            validationResults.addError( e.getMessage() );
        }
        return validationResults;
    }

    public RemoteSettings getRemoteSettings() {
        return remoteSettings;
    }
}
