package com.pb.spectrum.platform.server.runtime.core.job.impl;

import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class DataSourceLocationBuilder {

	private static final String DEFAULT_PROTOCOL = "esclient";

	public static StreamLocation createLocation(String location) {
		StreamLocation loc = new StreamLocation();

		URL url;
		try{
			//sometimes we get a real URL 
			//so lets just try that first 
			url = new URL(location);
		}
		catch (MalformedURLException e1) {
			//if that fails, then lets try to treat it as a URI
			try{
				URI uri = new URI(location);
				try{
					String scheme = uri.getScheme();
					if( scheme == null || scheme.length()==1 ){
						// a one-letter scheme is a drive letter, which stays in the path
						url = new URL(DEFAULT_PROTOCOL, null, scheme == null ? uri.getPath() : location);
					}else{
						url = new URL(scheme, null, uri.getPath());
					}
				}catch (MalformedURLException e2) {
					throw new IllegalArgumentException(e2);
				}
			}catch( URISyntaxException e2 ){
				throw new IllegalArgumentException( e2 );
			}
		}
		loc.setUrl(url.toString());
		return loc;
	}
}
