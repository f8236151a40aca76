/*
 * One availability window of an item: day of week, begin hour and end hour, all kept as strings
 * exactly as the JSON gives them. Nothing parses the hours or checks that endHour comes after
 * beginHour, so a bad value surfaces only where it is used.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemSchedule {

    @JsonProperty("dayOfWeek")
    private String dayOfWeek;
    @JsonProperty("beginHour")
    private String beginHour;
    @JsonProperty("endHour")
    private String endHour;

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getBeginHour() {
        return beginHour;
    }

    public void setBeginHour(String beginHour) {
        this.beginHour = beginHour;
    }

    public String getEndHour() {
        return endHour;
    }

    public void setEndHour(String endHour) {
        this.endHour = endHour;
    }

    @Override
    public String toString() {
        return "ItemSchedule{" +
                "dayOfWeek=" + dayOfWeek +
                ", beginHour=" + beginHour +
                ", endHour=" + endHour +
                '}';
    }
}
