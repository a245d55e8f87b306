/*
 * One class path entry of a driver, given as the text of its driverUrl element.
 */
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/** One entry of a JDBC driver's class path. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSourceDriverURL {

    /**
     * The entry is the element's text content: in driverUrl with text lib/x.jar, the url is
     * lib/x.jar.
     */
    @XmlValue
    private String url;

    /**
     * Used only by JAXB when reading XML.
     */
    private DataSourceDriverURL() {
    }

    public DataSourceDriverURL(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
