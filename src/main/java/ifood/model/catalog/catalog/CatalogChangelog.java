/*
 * One changelog entry for a catalog resource: the resource id and type, the action and the time of
 * change, all held as strings. changedAt is never parsed into a date, so sorting entries by it
 * compares text, and its format is whatever the server sent. ignoreUnknown skips any other keys.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CatalogChangelog {

    @JsonProperty("resourceId")
    private String resourceId;
    @JsonProperty("resourceType")
    private String resourceType;
    @JsonProperty("action")
    private String action;
    /**
     * Kept as raw text, so no Java time module is needed to read this class.
     */
    @JsonProperty("changedAt")
    private String changedAt;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getChangedAt() {
        return changedAt;
    }

    public void setChangedAt(String changedAt) {
        this.changedAt = changedAt;
    }

    @Override
    public String toString() {
        return "CatalogChangelog{" +
                "resourceId=" + resourceId +
                ", resourceType=" + resourceType +
                ", action=" + action +
                ", changedAt=" + changedAt +
                '}';
    }
}
