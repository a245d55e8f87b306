/*
 * Runs a dataflow stage on another server and streams the stage's data to it and back. execute
 * finds the configured remote server and logs in. It posts a JSON start request built from the
 * stage settings, options, user, run mode and active report tables, and the response gives it a
 * request path and a response path. It then wraps the local input and output ports, opens a
 * streaming service to the same host with the session's authorization string, and hands all of
 * this to RemoteStageControllerImpl. A cleanup DELETE with the correlation id follows the
 * controller run, and logout follows everything else. The four setters must be called before
 * execute.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.ResourceBundleFactory;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.common.spring.web.HeaderClientHttpRequestInterceptor;
import com.pb.spectrum.common.spring.web.RemoteSpectrumHttpSession;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.common.streaming.StreamingServiceFactory;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartResponse;
import com.pb.spectrum.platform.server.config.api.remote.RemoteServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.DataflowExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.CorrelationIdFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.InputPortDataMapInputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.OutputPortDataMapOutputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl.RemoteStageControllerImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Kept off the palette, and the number of output ports is not fixed, so execute builds one adapter
 * for each output port the context reports at run time.
 */
@DataflowStage( name = "remoteStage", isPalette = false, isService = false, settingsClass = RemoteStageSettings.class, isPassthrough = false, allowDynamicOutputPorts = true )
public class RemoteStage implements Stage {

    private static final Log log = LogFactory.getLog(RemoteStage.class);
    /**
     * Appended to the base URL from getUrl and used as the target of the start POST.
     */
    private static final String START_PATH = "/managers/PlatformConfiguration/remotestage/start";
    /**
     * Gets "/" plus the correlation id appended and is sent as a DELETE once the controller has
     * run.
     */
    private static final String CLEANUP_PATH = "/managers/PlatformConfiguration/remotestage/cleanup";
    private RemoteServerConfigurationProvider remoteServerConfigProvider;
    private ClassLoaderManager classLoaderManager;
    private StreamingServiceFactory streamingServiceFactory;
    /**
     * One client is shared by the login session and by every RestTemplate that getRemoteService
     * builds.
     */
    private HttpClient httpClient;
    /**
     * Writes the start request as JSON and reads the start response from JSON.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    public void setRemoteServerConfigurationProvider(RemoteServerConfigurationProvider configProvider ) {
        this.remoteServerConfigProvider = configProvider;
    }

    public void setClassLoaderManager(ClassLoaderManager clMgr) {
        this.classLoaderManager = clMgr;
    }

    public ClassLoader getClassLoader(){
        return this.classLoaderManager.getClassLoader();
    }

    public void setStreamingServiceFactory( StreamingServiceFactory factory ) {
        this.streamingServiceFactory = factory;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public void execute( StageContext context ) throws StageException {
        // This lookup and the server lookup run before the try, so their failures are not wrapped,
        // and there is no session yet that would need a logout.
        RemoteSettings settings = ((RemoteStageSettings) context.getSettings()).getRemoteSettings();

        RemoteServer remoteServer = remoteServerConfigProvider.getRemoteServerById( settings.getServerId());
        if( remoteServer == null ) {
            throw new StageException( "No remote server found with id=" + settings.getServerId() );
        }

        // Created before the try so that the finally can call logout on every path, including a
        // failed login.
        RemoteSpectrumHttpSession remoteSession = new RemoteSpectrumHttpSession( remoteServer.getHost(), remoteServer.getPort(), remoteServer.isSecure(), httpClient );

        try {
            remoteSession.login(remoteServer.getUsername(), remoteServer.getPassword());
            // The flow id comes from the context's "JobID" value, or from a random UUID when that
            // value is absent, so every run has one.
            String flowId = context.get("JobID");
            if( flowId == null ) {
                flowId = UUID.randomUUID().toString();
            }

            // The context must be a ServerStageContext; a failed cast here is inside the try and
            // comes out wrapped as a StageException.
            String stageId = ((ServerStageContext)context).getStageId();
            // This one id ties together the start request, every stream task and the cleanup call.
            String correlationId = CorrelationIdFactory.create( flowId, stageId );

            RemoteStageStartRequest startRequest = createStartRequest( (ServerStageContext) context, correlationId );
            // The flow id is set after the request is built because createStartRequest only
            // receives the correlation id.
            startRequest.setFlowId( flowId );

            if( log.isDebugEnabled() ) {
                log.debug( "Starting remote stage" );
            }

            // One template serves both the start POST and the cleanup DELETE, so both carry the
            // same headers.
            RestTemplate template = getRemoteService( remoteSession );
            // The response supplies the request and response stream paths that the controller is
            // built with.
            RemoteStageStartResponse response =  sendStartRequest( template, remoteServer, startRequest );

            ExceptionHandler exceptionHandler = new DataflowExceptionHandler( ((ServerStageContext)context).getDataflow() );

            // Adapters are added in port order, and the controller uses each one's list position
            // as its sender index.
            List<DataMapInput> inputs = new ArrayList<>();
            for( int  x = 0; x < context.getNumberInputPorts(); x++ ) {
                inputs.add( new InputPortDataMapInputAdapter( context.getInputPort(x) ) );
            }
            // Also in port order, because each received data map message selects its output by its
            // index in this list.
            List<DataMapOutput> outputs = new ArrayList<>();
            for( int  x = 0; x < context.getNumberOutputPorts(); x++ ) {
                outputs.add( new OutputPortDataMapOutputAdapter( context.getOutputPort(x) ) );
            }

            StreamingService streamingService = streamingServiceFactory.create( remoteServer.getHost(), remoteServer.getPort(), remoteServer.isSecure() );
            // The stream calls reuse the authorization string of the session that is already
            // logged in.
            streamingService.setAuthString(remoteSession.getAuthorizationHeaderString());

            try {
                // The report and resource bundle factory come from the context's interfaces, and
                // the class loader comes from the injected manager.
                RemoteStageController controller = new RemoteStageControllerImpl( correlationId, inputs, outputs, streamingService, exceptionHandler, (Report)context.getInterface( Report.class ), (ResourceBundleFactory)context.getInterface(ResourceBundleFactory.class), response.getRequestPath(), response.getResponsePath(), classLoaderManager.getClassLoader() );
                if( log.isDebugEnabled() ) {
                    log.debug( "Starting controller" );
                }
                controller.execute();
            } finally {
                template.delete( getUrl(remoteServer, CLEANUP_PATH) + "/" + correlationId );
            }

        } catch( StageException e ) {
            // Rethrown as it is, so stage errors are not wrapped a second time by the branch
            // below.
            throw e;
        } catch (Exception e) {
            throw new StageException(e);
        } finally {
            // Runs after the cleanup call on every path that reached the session's creation.
            remoteSession.logout();
        }

    }

    private RemoteStageStartResponse sendStartRequest( RestTemplate template, RemoteServer remoteServer, RemoteStageStartRequest startRequest ) throws IOException {
        // The JSON text is posted as a String body, and getRemoteService's headers mark it as
        // JSON.
        String requestJSON = objectMapper.writeValueAsString( startRequest );

        ResponseEntity<String> serviceResponse = template.postForEntity( getUrl( remoteServer, START_PATH ), requestJSON, String.class );
        // Parses the body as the start response; Jackson's parse errors are IOExceptions, which
        // execute wraps as StageException.
        return objectMapper.readerFor( RemoteStageStartResponse.class ).readValue( serviceResponse.getBody() );
    }

    private RemoteStageStartRequest createStartRequest( ServerStageContext context, String correlationId ) {
        // Reads the same settings object that execute reads.
        RemoteSettings settings = ((RemoteStageSettings) context.getSettings()).getRemoteSettings();

        RemoteStageStartRequest startRequest = new RemoteStageStartRequest( correlationId );

        startRequest.setStageName(settings.getStageName());
        startRequest.setStageLabel(settings.getStageLabel());
        startRequest.setSettings(settings.getStageSettings());
        // Forwards the context options, the "CurrentUser" value and the run mode's string form.
        startRequest.setOptions(context.getOptions());
        startRequest.setUsername(context.get( "CurrentUser" ));
        startRequest.setRunMode( context.getRunMode().toString() );

        StageRegistration reg = context.getDescriptor();
        DataSchema schema = reg.getMetadata().getSchema();
        Report report = (Report) context.getInterface(Report.class);

        // A null schema gives an empty list; for tables [A, B, C] where only B is active in the
        // report, the request carries [B].
        List<String> tablenames = schema == null ? Collections.<String>emptyList() : schema.getTablenames();
        List<String> activeTablenames = new ArrayList<>();
        for( String tablename : tablenames ) {
            if( report.isTableActive( tablename ) ) {
                activeTablenames.add(tablename);
            }
        }

        startRequest.setActiveReportingTables(activeTablenames);

        return  startRequest;
    }


    private String getUrl( RemoteServer remoteServer, String path ) {
        return (remoteServer.isSecure() ? "https" : "http" ) + "://" + remoteServer.getHost() + ":" + remoteServer.getPort() + path;
    }

    /**
     * Each call builds a new template over the injected HTTP client. Every request it sends gets the
     * authorization, Accept and Content-Type JSON headers through the interceptor.
     */
    private RestTemplate getRemoteService(RemoteSpectrumHttpSession remoteSession ) {
        
        HttpHeaders headers = new HttpHeaders();                
        headers.add("Authorization", remoteSession.getAuthorizationHeaderString());
        headers.add("Accept", "application/json");
        headers.add("Content-Type", "application/json");
     
        // Built over the same injected httpClient as the session.
        RestTemplate template = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
        template.setInterceptors(Collections.singletonList(new HeaderClientHttpRequestInterceptor(headers)));
        return template;
    }

}
