/*
 * Returns, for each stage definition, a new DataflowStageDefinition built from it, and changes
 * only that new object. The node count decides whether the stage stays distributed. The job
 * options, looked up by stage label, can point the settings' location element at another URL.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override;

import com.g1.cdq.util.XMLUtil;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.job.StreamLocationUnmarshaller;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Applies a job's options to its dataflow: a location override of a stage label replaces that stage's stream location
 * for this run; a stage is distributed only over more than one node. The dataflow options reach the stages as the
 * process's options.
 */
public class OverrideDataflowDecorator implements DataflowDecorator {
    private final JobOptions jobOptions;
    private final int nodeCount;

    public OverrideDataflowDecorator(JobOptions jobOptions, int nodeCount) {
        this.jobOptions = jobOptions;
        this.nodeCount = nodeCount;
    }

    @Override
    public DataflowStageDefinition decorate(DataflowStageDefinition stage) {
        DataflowStageDefinition copy = new DataflowStageDefinition(stage);
        // With 0 or 1 nodes distribution is turned off. With 2 or more nodes the stage keeps the
        // flag it had.
        if (nodeCount < 2) {
            copy.setDistributed(false);
        }
        // Null job options mean no override. The lookup key is the stage's label.
        StreamLocation location = jobOptions != null ? jobOptions.getLocation(stage.getLabel()) : null;
        // A stage without settings XML gets no location, even when an override exists for its
        // label.
        if (location != null && location.getUrl() != null && stage.getSettings() != null) {
            copy.setSettings(withLocation(stage.getSettings(), location.getUrl()));
        }
        return copy;
    }

    /**
     * Replaces the text of the first location element, or appends a new location element to the
     * root when there is none. Example: settings <s><x/></s> with url file:/in.csv give
     * <s><x/><location>file:/in.csv</location></s>.
     */
    private static String withLocation(String settings, String url) {
        try {
            Document document = XMLUtil.createDocument(settings);
            NodeList locations = document.getElementsByTagName(StreamLocationUnmarshaller.LOCATION);
            // getElementsByTagName searches the whole tree, so a location element nested at any
            // depth is reused before a new one is added.
            Node location = locations.getLength() > 0 ? locations.item(0)
                    : document.getDocumentElement().appendChild(document.createElement(StreamLocationUnmarshaller.LOCATION));
            location.setTextContent(url);
            StringWriter xml = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The output starts at the root element, with no <?xml ...?> line in front.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(xml));
            return xml.toString();
        } catch (Exception e) {
            // Any parse, DOM or transform failure is rethrown unchecked and ends the decoration of
            // that stage.
            throw new SpectrumRuntimeException(e);
        }
    }
}
