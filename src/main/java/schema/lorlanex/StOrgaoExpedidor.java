/*
 * Lists the allowed values of st_OrgaoExpedidor, each bound to XML by its exact constant name.
 */
package schema.lorlanex;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "st_OrgaoExpedidor")
@XmlEnum
public enum StOrgaoExpedidor {

    CRA,
    CRE,
    CREA,
    CRF,
    DGPC,
    DPF,
    IDAMP,
    IFP,
    IN,
    JUNTA,
    MAER,
    MEX,
    MM,
    OAB,
    SEJSP,
    SES,
    SESP,
    SJS,
    SJTC,
    SSIPT,
    SSP,
    VACIV,
    VAMEN,
    PM,
    ITB,
    CRM,
    CBM,
    DIC,
    CFP,
    CRO,
    COREN,
    CFN,
    MRE,
    CRCI,
    CRB,
    CRN,
    CFE,
    CRC,
    CRP,
    CRQ,
    ANVISA,
    GOVEST,
    PREF,
    CRBM,
    IPF,
    CREFITO,
    CRMV,
    MTE,
    CRFA,
    CORECON,
    SDS,
    SRF;

    public String value() {
        return name();
    }

    /**
     * valueOf is case-sensitive: it throws IllegalArgumentException for an unknown name and
     * NullPointerException for null. So fromValue("ssp") fails while fromValue("SSP") gives SSP.
     */
    public static StOrgaoExpedidor fromValue(String v) {
        return valueOf(v);
    }

}
