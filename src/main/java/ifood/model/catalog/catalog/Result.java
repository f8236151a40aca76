/*
 * Carries the outcome for one resource as three strings bound from JSON: the resource id, the
 * result text and a failure reason. Any of them is null when its key is missing, and unknown keys
 * are ignored.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Result {

    @JsonProperty("resourceId")
    private String resourceId;
    @JsonProperty("result")
    private String result;
    /**
     * Left null by Jackson when the payload carries no failureReason key.
     */
    @JsonProperty("failureReason")
    private String failureReason;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public String toString() {
        return "Result{" +
                "resourceId=" + resourceId +
                ", result=" + result +
                ", failureReason=" + failureReason +
                '}';
    }
}
