/*
 * Jackson model for the result of a batch operation: its id, a status string and the list of
 * Result entries. Because ignoreUnknown is set, keys the server adds later are skipped instead of
 * failing the parse, and a missing key leaves its field null. toString prints each Result through
 * that class's own toString.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchResult {

    @JsonProperty("batchId")
    private String batchId;
    @JsonProperty("batchStatus")
    private String batchStatus;
    @JsonProperty("results")
    private List<Result> results;

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(String batchStatus) {
        this.batchStatus = batchStatus;
    }

    public List<Result> getResults() {
        return results;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }

    @Override
    public String toString() {
        return "BatchResult{" +
                "batchId=" + batchId +
                ", batchStatus=" + batchStatus +
                ", results=" + results +
                '}';
    }
}
