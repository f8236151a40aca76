/*
 * A tag group name with its tag strings, mapped by Jackson. An absent tags key leaves null, not an
 * empty list, and duplicate tags are kept as sent.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemProductTag {

    @JsonProperty("group")
    private String group;
    @JsonProperty("tags")
    private List<String> tags;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "ItemProductTag{" +
                "group=" + group +
                ", tags=" + tags +
                '}';
    }
}
