/*
 * Validates, exports and loads dataflow definitions. validateDataflow passes each stage's server
 * id, stage name, label and settings to the injected StageSettingsValidator and merges the
 * returned errors into one ValidationResults, keyed by the stage label and its dataflow label.
 * exportDataflow writes a definition to an XML string with JAXB, and getDataflow reads it back
 * from {@code NAME.xml} in DATAFLOWS_DIR. Both turn a JAXB DataBindingException into a
 * DataflowConfigurationException that carries only the exception's message.
 */
package com.pb.spectrum.platform.server.config.api.dataflow.impl;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.stage.StageSettingsValidator;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

/** The dataflows authored as XML files {@code NAME.xml} in {@code app/conf/dataflows}, checked against the registered stages. */
public class DataflowConfigurationProviderImpl implements DataflowConfigurationProvider {
    public static final File DATAFLOWS_DIR = new File(CommonSystemUtils.CONF_DIR, "dataflows");

    /**
     * Stays null until the setter is called; validateDataflow uses it once per stage, so the
     * setter must run before any dataflow with stages is validated.
     */
    private StageSettingsValidator stageSettingsValidator;

    public void setStageSettingsValidator(StageSettingsValidator stageSettingsValidator) {
        this.stageSettingsValidator = stageSettingsValidator;
    }

    @Override
    public ValidationResults validateDataflow(DataflowVersionDefinition dataflow) {
        ValidationResults results = new ValidationResults();
        // A dataflow with no stages skips the loop and yields empty results.
        for (DataflowStageDefinition stage : dataflow.getStages()) {
            // This is the stage library's own ValidationResults type, distinct from the platform
            // one built above; its error array is turned into a list for the merge.
            com.g1.dcg.stage.ValidationResults stageResults = stageSettingsValidator.validateStageSettings(
                    stage.getServerId(), stage.getStageName(), stage.getLabel(), stage.getSettings());
            results.mergeResults(ValidationErrorType.Stage, stage.getLabel(), stage.getDataflowLabel(),
                    Arrays.asList(stageResults.getErrors()));
        }
        return results;
    }

    @Override
    public String exportDataflow(DataflowVersionDefinition dataflow) throws DataflowConfigurationException {
        StringWriter xml = new StringWriter();
        try {
            // JAXB picks up the @XmlRootElement of the definition, so the output's root element is
            // dataflow.
            JAXB.marshal(dataflow, xml);
        } catch (DataBindingException e) {
            throw new DataflowConfigurationException("Cannot export dataflow [" + dataflow.getName() + "]: " + e.getMessage());
        }
        return xml.toString();
    }

    @Override
    public DataflowVersionDefinition getDataflow(String name) throws DataflowConfigurationException {
        // The name is used as given to build the path: "orders" maps to dataflows/orders.xml, and
        // "orders.xml" would map to orders.xml.xml.
        File file = new File(DATAFLOWS_DIR, name + ".xml");
        // A missing file, or a directory with that name, is reported as absent before JAXB reads
        // anything.
        if (!file.isFile()) {
            throw new DataflowConfigurationException("Dataflow [" + name + "] does not exist");
        }
        try {
            return JAXB.unmarshal(file, DataflowVersionDefinition.class);
        } catch (DataBindingException e) {
            throw new DataflowConfigurationException("Cannot read dataflow [" + name + "]: " + e.getMessage());
        }
    }
}
