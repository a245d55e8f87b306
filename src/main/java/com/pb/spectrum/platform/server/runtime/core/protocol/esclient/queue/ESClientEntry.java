/*
 * Cluster-cache record that ties a stream id to the agent runtime that registered it. It also
 * keeps a countdown that decides when the record can be dropped. The id is the cache key, and the
 * agent identifier tells a reader whether the stream is local or on another node.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;

import java.io.Serializable;

@NodeEntity(name = "ESClientEntry")
public class ESClientEntry implements Serializable {

  @Id
  private String id;
  @Property
  private AgentRuntimeIdentifier agentIdentifier;

  @Property
  private int references = 2;

  public ESClientEntry() {
  }

  public ESClientEntry(String key, AgentRuntimeIdentifier identifier) {
    setId(key);
    setAgentIdentifier(identifier);
  }

  public String getId() { return this.id; }

  public void setId(String id) { this.id = id; }

  public AgentRuntimeIdentifier getAgentIdentifier() { return this.agentIdentifier; }

  public void setAgentIdentifier(AgentRuntimeIdentifier identifier) {
    this.agentIdentifier = identifier;
  }

  public boolean close() {
    --references;
    return (references == 0);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ESClientEntry [id=")
            .append(id)
            .append(", agentIdentifier=")
            .append(agentIdentifier)
            .append(", references=")
            .append(references)
            .append("]");

    return builder.toString();
  }
}
