package com.g1.dcg.stage;

/**
 * What a running stage sees of its dataflow: its settings, context values, ports and the
 * interfaces that decorators provide.
 */
public interface StageContext {
    Settings getSettings();

    String get(String key);

    int getNumberInputPorts();

    InputPort getInputPort(int index);

    int getNumberOutputPorts();

    OutputPort getOutputPort(int index);

    Object getInterface(Class<?> type);
}
