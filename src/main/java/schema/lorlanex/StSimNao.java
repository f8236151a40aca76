/*
 * Two-value enum for st_simNao. fromValue("S") returns S, while any text other than S or N throws
 * from valueOf.
 */
package schema.lorlanex;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "st_simNao")
@XmlEnum
public enum StSimNao {

    S,
    N;

    public String value() {
        return name();
    }

    public static StSimNao fromValue(String v) {
        return valueOf(v);
    }

}
