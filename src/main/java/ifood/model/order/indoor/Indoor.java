/*
 * Binds a mode string, a table string and a date-time from JSON. The date goes through Jackson's
 * date handling into a java.util.Date, and the getter hands out that mutable instance itself.
 * Missing keys leave nulls.
 */
package ifood.model.order.indoor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Indoor {

    @JsonProperty("mode")
    private String mode;
    /**
     * Table is text, so labels that aren't numbers are kept as sent.
     */
    @JsonProperty("table")
    private String table;
    @JsonProperty("indoorDateTime")
    private Date indoorDateTime;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Date getIndoorDateTime() {
        return indoorDateTime;
    }

    public void setIndoorDateTime(Date indoorDateTime) {
        this.indoorDateTime = indoorDateTime;
    }

    @Override
    public String toString() {
        return "Indoor{" +
                "mode=" + mode +
                ", table=" + table +
                ", indoorDateTime=" + indoorDateTime +
                '}';
    }
}
