/*
 * Turns a URL into an open connection in three steps. The runtime manager picks the file server
 * for the URL, the server rewrites the URL, and the stream connection comes from the rewritten
 * form.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamConnection;
import com.pb.spectrum.api.protocolhandler.StreamProtocolHandler;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This protocol handler supports the ESFILE protocol. It looks up the file server for the URL
 * in the file server runtime manager and opens a connection through it.
 */
@StreamProtocolHandler(protocol = "esfile")
public class Handler extends URLStreamHandler {

  public static final String PROTOCOL = "esfile";

  private static Log log = LogFactory.getLog(Handler.class);
  private FileServerRuntimeManager fileServerRuntimeManager;

  public void setFileServerRuntimeManager(FileServerRuntimeManager fileServerRuntimeManager) {
    this.fileServerRuntimeManager = fileServerRuntimeManager;
  }

  @Override
  @SystemMethod
  protected URLConnection openConnection(URL url) throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("URL: " + url);
    }
    FileServer fileServer = fileServerRuntimeManager.getFileServer(url);
    URL preprocessedURL = fileServer.preprocessUrl(url);
    StreamConnection streamConnection = fileServer.getStreamConnection(preprocessedURL);
    // The append flag is read from the original URL's query, not the preprocessed one, by
    // substring match; e.g. ?x=1&append=true gives true, and no query gives false.
    String queryString = url.getQuery();
    boolean append = queryString != null && queryString.contains("append=true");
    URLConnection connection = new ESFileURLConnection(streamConnection, append);
    // Connected before returning, so callers get a ready connection and a connect failure surfaces
    // here as IOException.
    connection.connect();
    return connection;
  }

}
