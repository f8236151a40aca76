/*
 * Builds, once in the constructor, the web service endpoint URLs and their version strings for one
 * Brazilian state (UF), one environment and one function mode, then exposes them through getters
 * and setters. The constructor sets the environment from Modulos.isNOTAFISCAL() and then
 * normalizes and validates the UF. A switch then assigns a numeric state code plus either the
 * state's own URLs or the shared sets written by SVRS() and SVAN(). Both helpers read the ambiente
 * and funcao fields, so those are set before the switch, and a branch that calls a helper first
 * may then overwrite part of its output. A true contingency flag runs SVRS() last, replacing what
 * the state branch chose, and nothing is recomputed after construction.
 */
package fiscal.nfe;

import core.permissao.Modulos;

/**
 * Plain value holder whose only logic is the constructor. Every getter returns whatever the
 * constructor or a later setter left, and that can be null for fields a given UF and mode never
 * assign, such as nfeConsultaCadastro or qrcodeNFCe.
 */
public class HttpServicoNfe {

    /**
     * Two-digit state code string set by the matched switch case, for example "35" for SP or "43"
     * for RS. Neither helper nor the contingency step changes it.
     */
    private String idUF;
    /**
     * "1" when Modulos.isNOTAFISCAL() returns true, otherwise "2". The code's own comments mark
     * the "2" side as homologacao. Every branch tests equals("1"), so any other value falls on the
     * homologation side.
     */
    private String ambiente;
    /**
     * Always "4.00", whatever the UF, and independent of the per-service versions below, some of
     * which are "1.00" or "3.10".
     */
    private String versaoPadao;

    /**
     * Each branch assigns a service URL together with its version string, so the pairs below must
     * be kept in step when a branch is edited.
     */
    private String recepcaoEvento;
    private String versaoRecepcaoEvento;

    /**
     * Set only by SVRS() in production with funcao 0, by CE production with funcao 0, by every BA
     * branch, and by the funcao 0 branches of SP, PR, RS, MS, MT and GO. In any other combination
     * it stays null.
     */
    private String nfeConsultaCadastro;
    private String versaoNfeConsultaCadastro;

    private String nfeInutilizacao;
    private String versaoNfeInutilizacao;

    private String nfeConsultaProtocolo;
    /**
     * The field name is used as it stands, and its getter and setter follow the same spelling.
     */
    private String versaoConsutaProtocolo;

    private String nfeStatusServico;
    private String versaoStatusServico;

    private String nfeAutorizacao;
    /**
     * The field name is used as it stands, and its getter and setter follow the same spelling.
     */
    private String versaoAturizacao;

    private String nfeRetAutorizacao;
    private String versaoNfeRetAutorizacao;

    /**
     * Assigned only on branches where funcao is non-zero. RO is the exception, because it assigns
     * this field for any funcao. Otherwise the field is null.
     */
    private String qrcodeNFCe;
    /**
     * Follows the same assignment pattern as qrcodeNFCe. AM's non-zero branches and SVAN()'s
     * non-zero branch set it to an empty string rather than leaving it null.
     */
    private String UrlChave;

    /**
     * Splits every branch into two endpoint families. 0 picks the set without QR code fields, and
     * any other value, not only 1, picks the set that fills qrcodeNFCe and UrlChave, which SP's
     * branch marks as nfce. Some cases test funcao == 0 and others funcao != 0, but the split is
     * the same. There is no setter, so the value is fixed at construction.
     */
    private int funcao;

    /**
     * These three finals hold the same value for every instance, regardless of UF, ambiente,
     * funcao or contingency, and they are the only fields without setters.
     */
    private final String NFeDistribuicaoDFe;
    private final String versaoRecepcaoEventoNacional;
    private final String RecepcaoEventoNacional;

    /**
     * UF is the state abbreviation, matched after trimming and upper-casing. funcao picks the
     * endpoint family, and contigencia, when true, routes the services through SVRS() after the
     * state branch has run. Throws IllegalArgumentException for a null, blank or unlisted UF, so
     * no half-filled instance is returned.
     */
    public HttpServicoNfe(String UF, int funcao, boolean contigencia) {
        // Assigned first because SVRS() and SVAN() read the field, not the parameter. The state
        // branches test the parameter, which holds the same value.
        this.funcao = funcao;
        // The final fields are assigned before the UF check. The language requires them set on
        // every normal exit, and the later throws simply abandon the object.
        versaoRecepcaoEventoNacional = "1.00";
        RecepcaoEventoNacional = "https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx";
        NFeDistribuicaoDFe = "https://www1.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx";
        // The environment is fixed here, before the UF is validated, because every branch of the
        // switch and both helpers read it. With isNOTAFISCAL() true, SP with funcao 0 gets its
        // production hosts; with false, it gets the hosts from the branch marked homologation.
        if (Modulos.isNOTAFISCAL()) {
            ambiente = "1";
        } else {
            ambiente = "2";
        }

        // The default version string does not depend on UF, ambiente or funcao.
        versaoPadao = "4.00";

        // The null test must come before trim() to avoid a NullPointerException. A string of only
        // spaces, such as "  ", also fails here, and the message asks the user to register the
        // company's UF first.
        if (UF == null || UF.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "UF da empresa nao informada. Cadastre a UF em Dados da empresa antes de emitir NFC-e.");
        }

        // The parameter is reassigned so the switch and the default error message both see the
        // normalized form. For example, " sp" becomes "SP" and matches the SP case, and "rj "
        // becomes "RJ".
        UF = UF.trim().toUpperCase();

        // Arrow cases do not fall through, so exactly one case body runs. Each body sets idUF
        // first and then the URLs, and an unlisted abbreviation reaches the default throw.
        switch (UF) {
            // SVRS() runs first and RO then sets qrcodeNFCe and UrlChave outside any ambiente or
            // funcao test. An RO instance with funcao 0 therefore still has both fields non-null,
            // unlike the other states that use SVRS().
            case "RO" -> {
                idUF = "11";
                SVRS();
                qrcodeNFCe = "http://www.nfce.sefin.ro.gov.br/consultanfce/consulta.jsp";
                UrlChave = "http://www.nfce.sefin.ro.gov.br";
            }
            // Uses the shared set alone. RR, PA, PI, RN, PB, AL, SE, ES and SC follow the same
            // pattern and differ only in idUF, so their URLs depend only on ambiente and funcao.
            case "AC" -> {
                idUF = "12";
                SVRS();
            }
            // AM calls neither helper and writes all six URL and version pairs itself for each of
            // the four ambiente and funcao combinations. nfeConsultaCadastro is never set here,
            // and with funcao 0 qrcodeNFCe and UrlChave stay null.
            case "AM" -> {
                idUF = "13";
                if (ambiente.equals("1")) {
                    if (funcao != 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce.sefaz.am.gov.br/nfce-services/services/RecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce.sefaz.am.gov.br/nfce-services/services/NfeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce.sefaz.am.gov.br/nfce-services/services/NfeConsulta4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce.sefaz.am.gov.br/nfce-services/services/NfeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce.sefaz.am.gov.br/nfce-services/services/NfeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce.sefaz.am.gov.br/nfce-services/services/NfeRetAutorizacao4";
                        // Both AM non-zero branches store the same consultation value and an empty
                        // UrlChave, so a caller testing for null will not catch the missing page.
                        qrcodeNFCe = "www.sefaz.am.gov.br/nfce/consulta";
                        UrlChave = "";
                    } else {
                        // With funcao 0 in production, AM points at a host family separate from
                        // its NFC-e one, and no QR code fields are assigned.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe.sefaz.am.gov.br/services2/services/RecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe.sefaz.am.gov.br/services2/services/NfeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe.sefaz.am.gov.br/services2/services/NfeConsulta4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe.sefaz.am.gov.br/services2/services/NfeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe.sefaz.am.gov.br/services2/services/NfeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe.sefaz.am.gov.br/services2/services/NfeRetAutorizacao4";
                    }
                } else {
                    // homologacao
                    if (funcao != 0) {
                        // Same service paths as the production non-zero branch, on the host
                        // variant this branch uses for homologation.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://homnfce.sefaz.am.gov.br/nfce-services/services/RecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://homnfce.sefaz.am.gov.br/nfce-services/services/NfeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://homnfce.sefaz.am.gov.br/nfce-services/services/NfeConsulta4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://homnfce.sefaz.am.gov.br/nfce-services/services/NfeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://homnfce.sefaz.am.gov.br/nfce-services/services/NfeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://homnfce.sefaz.am.gov.br/nfce-services/services/NfeRetAutorizacao4";
                        qrcodeNFCe = "www.sefaz.am.gov.br/nfce/consulta";                                                              //Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "";
                    } else {
                        // The homologation funcao 0 counterpart of the production services set
                        // above, on the matching host variant.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://homnfe.sefaz.am.gov.br/services2/services/RecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://homnfe.sefaz.am.gov.br/services2/services/NfeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://homnfe.sefaz.am.gov.br/services2/services/NfeConsulta4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://homnfe.sefaz.am.gov.br/services2/services/NfeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://homnfe.sefaz.am.gov.br/services2/services/NfeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://homnfe.sefaz.am.gov.br/services2/services/NfeRetAutorizacao4";
                    }
                }
            }
            // Shared set only, with the state code as the sole difference.
            case "RR" -> {
                idUF = "14";
                SVRS();
            }
            // Shared set only, with the state code as the sole difference.
            case "PA" -> {
                idUF = "15";
                SVRS();
            }
            // SVRS() must run before the override below, because it also writes qrcodeNFCe and
            // UrlChave for non-zero funcao. Swapping the order would let the shared values replace
            // the state's.
            case "AP" -> {
                idUF = "16";
                SVRS();
                // Only the two QR code fields are overridden, and only for non-zero funcao. In
                // both environments qrcodeNFCe is the same value and UrlChave differs; with funcao
                // 0, nothing after SVRS() changes.
                if (ambiente.equals("1")) {
                    if (funcao != 0) {
                        qrcodeNFCe = "https://www.sefaz.ap.gov.br/nfce/nfcep.php";
                        UrlChave = "https://www.sefaz.ap.gov.br/sate/seg/SEGf_AcessarFuncao.jsp?cdFuncao=FIS_1261";
                    }
                } else {
                    if (funcao != 0) {
                        qrcodeNFCe = "https://www.sefaz.ap.gov.br/nfce/nfcep.php";
                        UrlChave = "http://homologacao.sefaz.ap.gov.br/sate/seg/SEGf_AcessarFuncao.jsp?cdFuncao=FIS_1261";
                    }
                }
            }
            // Same pattern as AP: the shared set first, then, for non-zero funcao, state-specific
            // QR code and consultation values.
            case "TO" -> {
                idUF = "17";
                SVRS();
                if (ambiente.equals("1")) {
                    if (funcao != 0) {
                        qrcodeNFCe = "http://www.sefaz.to.gov.br/nfce/qrcode"; //Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "www.sefaz.to.gov.br/nfce/consulta";
                    }
                } else {
                    if (funcao != 0) {
                        // Only the homologation branch changes qrcodeNFCe; UrlChave keeps the same
                        // value as in production.
                        qrcodeNFCe = "http://apps.sefaz.to.gov.br/portal-nfce-homologacao/qrcodeNFCe";     //Homologacao
                        UrlChave = "www.sefaz.to.gov.br/nfce/consulta";                            // Página de Consulta do Danfe
                    }
                }
            }
            // MA is the only case that calls SVAN(). With funcao 0, SVAN()'s values are final.
            // With non-zero funcao, the block below overwrites all six pairs and both QR code
            // fields. The overwriting values are the same URLs SVRS() uses for that family, with
            // MA's own qrcodeNFCe and UrlChave.
            case "MA" -> {
                idUF = "21";
                SVAN();
                if (ambiente.equals("1")) {
                    if (funcao != 0) {
                        // Every field SVAN() wrote for this funcao is reassigned here, including
                        // versions, which end up "4.00" rather than SVAN()'s "3.10" values.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                        qrcodeNFCe = "https://nfce.sefaz.ma.gov.br/portal/consultarNFCe.jsp"; //Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "https://www.sefaz.ma.gov.br/nfce/consulta";             // Página de Consulta do Danfe
                    }
                } else {
                    if (funcao != 0) {
                        // The homologation counterpart, on the same hosts SVRS() uses for non-zero
                        // funcao in homologation, with MA's own consultation pages.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                        qrcodeNFCe = "http://www.hom.nfce.sefaz.ma.gov.br/portal/consultarNFCe.jsp"; //Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "https://www.sefaz.ma.gov.br/nfce/consulta";             // Página de Consulta do Danfe
                    }
                }
            }
            // Shared set only, with the state code as the sole difference.
            case "PI" -> {
                idUF = "22";
                SVRS();
            }
            // CE uses its own hosts except in production with funcao 0, which takes the shared
            // hosts also used by SVRS() with a ?WSDL suffix and also sets nfeConsultaCadastro. The
            // production test is funcao != 0 and the homologation test is funcao == 0, but each
            // environment still pairs the NFC-e hosts with non-zero funcao.
            case "CE" -> {
                idUF = "23";
                if (ambiente.equals("1")) {
                    if (funcao != 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeRecepcaoEvento4?WSDL";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeInutilizacao4?WSDL";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeConsultaProtocolo4?WSDL";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeStatusServico4?WSDL";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeAutorizacao4?WSDL";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce.sefaz.ce.gov.br/nfce4/services/NFeRetAutorizacao4?WSDL";
                        qrcodeNFCe = "http://nfce.sefaz.ce.gov.br/pages/ShowNFCe.html";                                                              //Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "www.sefaz.ce.gov.br/nfce/consulta";
                    } else {
                        // This branch assigns the URLs first and the versions after. Order does
                        // not matter here because nothing reads the fields until construction
                        // ends.
                        nfeAutorizacao = "https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx?WSDL";
                        nfeRetAutorizacao = "https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx?WSDL";
                        nfeInutilizacao = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx?WSDL";
                        nfeConsultaProtocolo = "https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx?WSDL";
                        nfeStatusServico = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx?WSDL";
                        nfeConsultaCadastro = "https://cad.svrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx?WSDL";
                        recepcaoEvento = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx?WSDL";
                        versaoRecepcaoEvento = "4.00";
                        versaoNfeConsultaCadastro = "4.00";
                        versaoNfeInutilizacao = "4.00";
                        versaoConsutaProtocolo = "4.00";
                        versaoStatusServico = "4.00";
                        versaoAturizacao = "4.00";
                        versaoNfeRetAutorizacao = "4.00";
                    }
                } else {
                    // The test is inverted relative to production, so the funcao 0 set comes first
                    // in this branch. No nfeConsultaCadastro is assigned in homologation for
                    // either funcao.
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeRecepcaoEvento4?WSDL";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeInutilizacao4?WSDL";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeConsultaProtocolo4?WSDL";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeStatusServico4?WSDL";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeAutorizacao4?WSDL";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfeh.sefaz.ce.gov.br/nfe4/services/NFeRetAutorizacao4?WSDL";
                    } else {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeRecepcaoEvento4?WSDL";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeInutilizacao4?WSDL";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeConsultaProtocolo4?WSDL";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeStatusServico4?WSDL";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeAutorizacao4?WSDL";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfceh.sefaz.ce.gov.br/nfce4/services/NFeRetAutorizacao4?WSDL";
                        qrcodeNFCe = "http://nfceh.sefaz.ce.gov.br/pages/ShowNFCe.html";
                        UrlChave = "www.sefaz.ce.gov.br/nfce/consulta";
                    }
                }
            }
            // Shared set only, with the state code as the sole difference.
            case "RN" -> {
                idUF = "24";
                SVRS();
            }
            // Shared set only, with the state code as the sole difference.
            case "PB" -> {
                idUF = "25";
                SVRS();
            }
            // In PE, the non-zero funcao branches use the same hosts SVRS() uses for that family.
            // They are written out here instead of calling the helper, and recepcaoEvento's
            // version is "1.00" while the other services are "4.00". With funcao 0, PE uses its
            // own hosts, and nfeConsultaCadastro is never assigned.
            case "PE" -> {
                idUF = "26";
                if (ambiente.equals("1")) {
                    if (funcao != 0) {
                        versaoRecepcaoEvento = "1.00";
                        recepcaoEvento = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                        qrcodeNFCe = "http://nfce.sefaz.pe.gov.br/nfce/consulta"; //Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "nfce.sefaz.pe.gov.br/nfce/consulta";
                    } else {
                        // Production with funcao 0 uses the state's own hosts, with all six
                        // versions at "4.00" and no QR code fields.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeRecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeRetAutorizacao4";
                    }
                } else {
                    // The test is inverted relative to production: funcao 0 first, and the
                    // non-zero set in the else branch.
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeRecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/NFeRetAutorizacao4";
                    } else {
                        // As in production, the event version here is "1.00" while the other five
                        // services carry "4.00".
                        versaoRecepcaoEvento = "1.00";
                        recepcaoEvento = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                        qrcodeNFCe = "http://nfcehomolog.sefaz.pe.gov.br/nfce/consulta";
                        UrlChave = "nfce.sefaz.pe.gov.br/nfce/consulta";
                    }
                }
            }
            // Shared set only, with the state code as the sole difference.
            case "AL" -> {
                idUF = "27";
                SVRS();
            }
            // Shared set only, with the state code as the sole difference.
            case "SE" -> {
                idUF = "28";
                SVRS();
            }
            // Every BA branch assigns nfeConsultaCadastro, unlike most states. Non-zero funcao
            // uses the shared NFC-e hosts written out inline, with consultation version "1.00".
            // Funcao 0 uses the state's own hosts with every version at "4.00".
            case "BA" -> {
                idUF = "29";
                if (ambiente.equals("1")) {
                    if (funcao != 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                        versaoNfeConsultaCadastro = "1.00";
                        nfeConsultaCadastro = "https://cad.svrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro2.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                        qrcodeNFCe = "http://nfe.sefaz.ba.gov.br/servicos/nfce/qrcode.aspx"; //Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "http://www.sefaz.ba.gov.br/nfce/consulta";             // Página de Consulta do Danfe
                    } else {
                        // Production with funcao 0: the state's own hosts, with all seven URL and
                        // version pairs assigned and no QR code fields.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe.sefaz.ba.gov.br/webservices/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://nfe.sefaz.ba.gov.br/webservices/CadConsultaCadastro4/CadConsultaCadastro4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe.sefaz.ba.gov.br/webservices/NFeInutilizacao4/NFeInutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe.sefaz.ba.gov.br/webservices/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe.sefaz.ba.gov.br/webservices/NFeStatusServico4/NFeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe.sefaz.ba.gov.br/webservices/NFeAutorizacao4/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe.sefaz.ba.gov.br/webservices/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx";
                    }
                } else {
                    // The homologation non-zero branch mirrors the production one on the
                    // homologation hosts, again with consultation version "1.00".
                    if (funcao != 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                        versaoNfeConsultaCadastro = "1.00";
                        nfeConsultaCadastro = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                        qrcodeNFCe = "http://hnfe.sefaz.ba.gov.br/servicos/nfce/qrcode.aspx"; //Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "http://hinternet.sefaz.ba.gov.br/nfce/consulta";             // Página de Consulta do Danfe
                    } else {
                        // Homologation with funcao 0 mirrors the production funcao 0 branch on the
                        // host prefix used for homologation.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://hnfe.sefaz.ba.gov.br/webservices/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://hnfe.sefaz.ba.gov.br/webservices/CadConsultaCadastro4/CadConsultaCadastro4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://hnfe.sefaz.ba.gov.br/webservices/NFeInutilizacao4/NFeInutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://hnfe.sefaz.ba.gov.br/webservices/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://hnfe.sefaz.ba.gov.br/webservices/NFeStatusServico4/NFeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://hnfe.sefaz.ba.gov.br/webservices/NFeAutorizacao4/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://hnfe.sefaz.ba.gov.br/webservices/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx";
                    }
                }
            }
            // MG writes all four combinations itself, with separate host families for funcao 0 and
            // non-zero. nfeConsultaCadastro is never assigned, so it stays null for MG.
            case "MG" -> {
                idUF = "31";
                if (ambiente.equals("1")) {
                    if (funcao != 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce.fazenda.mg.gov.br/nfce/services/NFeRecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce.fazenda.mg.gov.br/nfce/services/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce.fazenda.mg.gov.br/nfce/services/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce.fazenda.mg.gov.br/nfce/services/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce.fazenda.mg.gov.br/nfce/services/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce.fazenda.mg.gov.br/nfce/services/NFeRetAutorizacao4";
                        qrcodeNFCe = "https://portalsped.fazenda.mg.gov.br/portalnfce/sistema/qrcode.xhtml";
                        UrlChave = "https://portalsped.fazenda.mg.gov.br/portalnfce";
                    } else {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe.fazenda.mg.gov.br/nfe2/services/NFeRecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe.fazenda.mg.gov.br/nfe2/services/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe.fazenda.mg.gov.br/nfe2/services/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe.fazenda.mg.gov.br/nfe2/services/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe.fazenda.mg.gov.br/nfe2/services/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe.fazenda.mg.gov.br/nfe2/services/NFeRetAutorizacao4";
                    }
                } else {
                    if (funcao != 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeRecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://hnfce.fazenda.mg.gov.br/nfce/services/NFeRetAutorizacao4";
                        // The homologation qrcodeNFCe equals the production one, while UrlChave
                        // differs between environments.
                        qrcodeNFCe = "https://portalsped.fazenda.mg.gov.br/portalnfce/sistema/qrcode.xhtml";//Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "https://hportalsped.fazenda.mg.gov.br/portalnfce";                        // Página de Consulta do Danfe
                    } else {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeRecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeRetAutorizacao4";
                    }
                }
            }
            // Shared set only, with the state code as the sole difference.
            case "ES" -> {
                idUF = "32";
                SVRS();
            }
            // Same pattern as AP and TO: SVRS() first, then the state's QR code and consultation
            // values for non-zero funcao. Both environments assign identical values, so ambiente
            // affects only the URLs SVRS() chose.
            case "RJ" -> {
                idUF = "33";
                SVRS();
                if (ambiente.equals("1")) {
                    if (funcao != 0) {
                        qrcodeNFCe = "http://www4.fazenda.rj.gov.br/consultaNFCe/QRCode"; //Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "http://www.fazenda.rj.gov.br/nfce/consulta";             // Página de Consulta do Danfe
                    }
                } else {
                    if (funcao != 0) {
                        qrcodeNFCe = "http://www4.fazenda.rj.gov.br/consultaNFCe/QRCode";      //Homologacao
                        UrlChave = "http://www.fazenda.rj.gov.br/nfce/consulta";             // Página de Consulta do Danfe
                    }
                }
            }
            // SP uses its own hosts for all four combinations. Only the funcao 0 branches set
            // nfeConsultaCadastro, and only the non-zero branches set the QR code fields.
            case "SP" -> {
                idUF = "35";
                if (ambiente.equals("1")) {
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe.fazenda.sp.gov.br/ws/nferecepcaoevento4.asmx";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://nfe.fazenda.sp.gov.br/ws/cadconsultacadastro4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe.fazenda.sp.gov.br/ws/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe.fazenda.sp.gov.br/ws/nfeconsultaprotocolo4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe.fazenda.sp.gov.br/ws/nfeautorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe.fazenda.sp.gov.br/ws/nferetautorizacao4.asmx";
                    } else {
                        // nfce
                        versaoRecepcaoEvento = "4.00";
                        // The NFC-e services sit on a host family separate from the funcao 0 set
                        // above, and their path names use different letter case.
                        recepcaoEvento = "https://nfce.fazenda.sp.gov.br/ws/NFeRecepcaoEvento4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce.fazenda.sp.gov.br/ws/NFeInutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce.fazenda.sp.gov.br/ws/NFeConsultaProtocolo4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce.fazenda.sp.gov.br/ws/NFeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce.fazenda.sp.gov.br/ws/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce.fazenda.sp.gov.br/ws/NFeRetAutorizacao4.asmx";
                        qrcodeNFCe = "https://www.nfce.fazenda.sp.gov.br/qrcode";
                        UrlChave = "https://www.nfce.fazenda.sp.gov.br/consulta";
                    }
                } else {
                    // The homologation funcao 0 set is the production one on a host with a
                    // homologation prefix, including the consultation service.
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://homologacao.nfe.fazenda.sp.gov.br/ws/nferecepcaoevento4.asmx";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://homologacao.nfe.fazenda.sp.gov.br/ws/cadconsultacadastro4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://homologacao.nfe.fazenda.sp.gov.br/ws/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://homologacao.nfe.fazenda.sp.gov.br/ws/nfeconsultaprotocolo4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://homologacao.nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://homologacao.nfe.fazenda.sp.gov.br/ws/nfeautorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://homologacao.nfe.fazenda.sp.gov.br/ws/nferetautorizacao4.asmx";
                    } else {
                        // The homologation NFC-e set is again the production one on a prefixed
                        // host, with prefixed QR code and consultation values too.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeRecepcaoEvento4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeInutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeConsultaProtocolo4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeRetAutorizacao4.asmx";
                        qrcodeNFCe = "https://www.homologacao.nfce.fazenda.sp.gov.br/qrcode";
                        UrlChave = "https://www.homologacao.nfce.fazenda.sp.gov.br/consulta";
                    }
                }
            }
            // PR uses its own hosts. Funcao 0 URLs carry a ?wsdl suffix and the non-zero ones do
            // not, and both environments store the same qrcodeNFCe and UrlChave.
            case "PR" -> {
                idUF = "41";
                if (ambiente.equals("1")) {
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe.sefa.pr.gov.br/nfe/NFeRecepcaoEvento4?wsdl";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://nfe.sefa.pr.gov.br/nfe/CadConsultaCadastro4?wsdl";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe.sefa.pr.gov.br/nfe/NFeInutilizacao4?wsdl";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe.sefa.pr.gov.br/nfe/NFeConsultaProtocolo4?wsdl";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe.sefa.pr.gov.br/nfe/NFeStatusServico4?wsdl";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe.sefa.pr.gov.br/nfe/NFeAutorizacao4?wsdl";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe.sefa.pr.gov.br/nfe/NFeRetAutorizacao4?wsdl";
                    } else {
                        // Production with non-zero funcao: the state's NFC-e hosts without the
                        // ?wsdl suffix, and no nfeConsultaCadastro.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce.sefa.pr.gov.br/nfce/NFeRecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce.sefa.pr.gov.br/nfce/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce.sefa.pr.gov.br/nfce/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce.sefa.pr.gov.br/nfce/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce.sefa.pr.gov.br/nfce/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce.sefa.pr.gov.br/nfce/NFeRetAutorizacao4";
                        qrcodeNFCe = "http://www.fazenda.pr.gov.br/nfce/qrcode";
                        UrlChave = "http://www.fazenda.pr.gov.br/nfce/consulta";
                    }
                } else {
                    // The homologation funcao 0 set matches the production one on a host with a
                    // homologation prefix, including nfeConsultaCadastro.
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeRecepcaoEvento4?wsdl";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://homologacao.nfe.sefa.pr.gov.br/nfe/CadConsultaCadastro4?wsdl";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeInutilizacao4?wsdl";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeConsultaProtocolo4?wsdl";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeStatusServico4?wsdl";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeAutorizacao4?wsdl";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeRetAutorizacao4?wsdl";
                    } else {
                        // In the homologation non-zero branch only the service hosts change; the
                        // QR code and consultation values are identical to production.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeRecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeRetAutorizacao4";
                        qrcodeNFCe = "http://www.fazenda.pr.gov.br/nfce/qrcode";
                        UrlChave = "http://www.fazenda.pr.gov.br/nfce/consulta";
                    }
                }
            }
            // Shared set only, with the state code as the sole difference.
            case "SC" -> {
                idUF = "42";
                SVRS();
            }
            // RS writes its URLs inline instead of calling SVRS(), so an RS instance without
            // contingency does not take the shared host family. Funcao 0 also sets
            // nfeConsultaCadastro, and non-zero funcao sets the QR code fields.
            case "RS" -> {
                idUF = "43";
                if (ambiente.equals("1")) {
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://cad.sefazrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                    } else {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                        qrcodeNFCe = "https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx";//Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "http://www.sefaz.rs.gov.br/nfce/consulta";             // Página de Consulta do Danfe
                    }
                } else {
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe-homologacao.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                        // The consultation URL here does not share the host family of the other
                        // five services in this branch. Its value comes straight from this
                        // assignment.
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://homologacao.nfe.fazenda.sp.gov.br/ws/cadconsultacadastro2.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe-homologacao.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                    } else {
                        // In homologation with non-zero funcao, the QR code and consultation
                        // values are the same as in production.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce-homologacao.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce-homologacao.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce-homologacao.sefazrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce-homologacao.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce-homologacao.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce-homologacao.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                        qrcodeNFCe = "https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx"; //Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "http://www.sefaz.rs.gov.br/nfce/consulta";             // Página de Consulta do Danfe
                    }
                }
            }
            // MS follows the same four-way layout as SP: the state's own hosts,
            // nfeConsultaCadastro only with funcao 0, and QR code fields only with non-zero
            // funcao. The QR code values are identical in both environments.
            case "MS" -> {
                idUF = "50";
                if (ambiente.equals("1")) {
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe.sefaz.ms.gov.br/ws/NFeRecepcaoEvento4";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://nfe.sefaz.ms.gov.br/ws/CadConsultaCadastro4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe.sefaz.ms.gov.br/ws/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe.sefaz.ms.gov.br/ws/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe.sefaz.ms.gov.br/ws/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe.sefaz.ms.gov.br/ws/NFeRetAutorizacao4";
                    } else {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce.sefaz.ms.gov.br/ws/NFeRecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce.sefaz.ms.gov.br/ws/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce.sefaz.ms.gov.br/ws/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce.sefaz.ms.gov.br/ws/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce.sefaz.ms.gov.br/ws/NFeRetAutorizacao4";
                        qrcodeNFCe = "http://www.dfe.ms.gov.br/nfce/qrcode";
                        UrlChave = "www.dfe.ms.gov.br/nfce/consulta";
                    }
                } else {
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://hom.nfe.sefaz.ms.gov.br/ws/NFeRecepcaoEvento4";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://hom.nfe.sefaz.ms.gov.br/ws/CadConsultaCadastro4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://hom.nfe.sefaz.ms.gov.br/ws/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://hom.nfe.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://hom.nfe.sefaz.ms.gov.br/ws/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://hom.nfe.sefaz.ms.gov.br/ws/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://hom.nfe.sefaz.ms.gov.br/ws/NFeRetAutorizacao4";
                    } else {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://hom.nfce.sefaz.ms.gov.br/ws/NFeRecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://hom.nfce.sefaz.ms.gov.br/ws/NFeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://hom.nfce.sefaz.ms.gov.br/ws/NFeConsultaProtocolo4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://hom.nfce.sefaz.ms.gov.br/ws/NFeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://hom.nfce.sefaz.ms.gov.br/ws/NFeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://hom.nfce.sefaz.ms.gov.br/ws/NFeRetAutorizacao4";
                        qrcodeNFCe = "http://www.dfe.ms.gov.br/nfce/qrcode";
                        UrlChave = "www.dfe.ms.gov.br/nfce/consulta";
                    }
                }
            }
            // MT uses its own hosts. Funcao 0 URLs end with ?wsdl and the NFC-e URLs do not, and
            // in production qrcodeNFCe and UrlChave hold the same value, as they do in
            // homologation.
            case "MT" -> {
                idUF = "51";
                if (ambiente.equals("1")) {
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento4?wsdl";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/CadConsultaCadastro4?wsdl";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeInutilizacao4?wsdl";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta4?wsdl";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico4?wsdl";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeAutorizacao4?wsdl";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/NfeRetAutorizacao4?wsdl";
                    } else {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfce.sefaz.mt.gov.br/nfcews/services/RecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfce.sefaz.mt.gov.br/nfcews/services/NfeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfce.sefaz.mt.gov.br/nfcews/services/NfeConsulta4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfce.sefaz.mt.gov.br/nfcews/services/NfeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfce.sefaz.mt.gov.br/nfcews/services/NfeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfce.sefaz.mt.gov.br/nfcews/services/NfeRetAutorizacao4";
                        qrcodeNFCe = "http://www.sefaz.mt.gov.br/nfce/consultanfce";
                        UrlChave = "http://www.sefaz.mt.gov.br/nfce/consultanfce";
                    }
                } else {
                    // Homologation with funcao 0 keeps the production paths on the homologation
                    // host, including nfeConsultaCadastro.
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento4?wsdl";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/CadConsultaCadastro4?wsdl";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeInutilizacao4?wsdl";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeConsulta4?wsdl";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeStatusServico4?wsdl";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeAutorizacao4?wsdl";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/NfeRetAutorizacao4?wsdl";
                    } else {
                        // The homologation NFC-e set shares its host with the funcao 0 set above
                        // and differs only by path.
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://homologacao.sefaz.mt.gov.br/nfcews/services/RecepcaoEvento4";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://homologacao.sefaz.mt.gov.br/nfcews/services/NfeInutilizacao4";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://homologacao.sefaz.mt.gov.br/nfcews/services/NfeConsulta4";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://homologacao.sefaz.mt.gov.br/nfcews/services/NfeStatusServico4";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://homologacao.sefaz.mt.gov.br/nfcews/services/NfeAutorizacao4";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://homologacao.sefaz.mt.gov.br/nfcews/services/NfeRetAutorizacao4";
                        qrcodeNFCe = "http://homologacao.sefaz.mt.gov.br/nfce/consultanfce";
                        UrlChave = "http://homologacao.sefaz.mt.gov.br/nfce/consultanfce";
                    }
                }
            }
            // In GO production, non-zero funcao reuses the funcao 0 service URLs, minus
            // nfeConsultaCadastro, and adds the QR code fields. So in production only the QR code
            // fields and the consultation service tell the two families apart.
            case "GO" -> {
                idUF = "52";
                if (ambiente.equals("1")) {
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe.sefaz.go.gov.br/nfe/services/NFeRecepcaoEvento4?wsdl";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://nfe.sefaz.go.gov.br/nfe/services/CadConsultaCadastro4?wsdl";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe.sefaz.go.gov.br/nfe/services/NFeInutilizacao4?wsdl";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe.sefaz.go.gov.br/nfe/services/NFeAutorizacao4?wsdl";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe.sefaz.go.gov.br/nfe/services/NFeRetAutorizacao4?wsdl";
                    } else {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://nfe.sefaz.go.gov.br/nfe/services/NFeRecepcaoEvento4?wsdl";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://nfe.sefaz.go.gov.br/nfe/services/NFeInutilizacao4?wsdl";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://nfe.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://nfe.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://nfe.sefaz.go.gov.br/nfe/services/NFeAutorizacao4?wsdl";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://nfe.sefaz.go.gov.br/nfe/services/NFeRetAutorizacao4?wsdl";
                        qrcodeNFCe = "http://nfe.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe";
                        UrlChave = "http://www.nfce.go.gov.br/post/ver/214344/consulta-nfce";
                    }
                } else {
                    // Homologation with funcao 0 uses the state's homologation host for all seven
                    // services.
                    if (funcao == 0) {
                        versaoRecepcaoEvento = "4.00";
                        recepcaoEvento = "https://homolog.sefaz.go.gov.br/nfe/services/NFeRecepcaoEvento4?wsdl";
                        versaoNfeConsultaCadastro = "4.00";
                        nfeConsultaCadastro = "https://homolog.sefaz.go.gov.br/nfe/services/CadConsultaCadastro4?wsdl";
                        versaoNfeInutilizacao = "4.00";
                        nfeInutilizacao = "https://homolog.sefaz.go.gov.br/nfe/services/NFeInutilizacao4?wsdl";
                        versaoConsutaProtocolo = "4.00";
                        nfeConsultaProtocolo = "https://homolog.sefaz.go.gov.br/nfe/services/NFeConsultaProtocolo4?wsdl";
                        versaoStatusServico = "4.00";
                        nfeStatusServico = "https://homolog.sefaz.go.gov.br/nfe/services/NFeStatusServico4?wsdl";
                        versaoAturizacao = "4.00";
                        nfeAutorizacao = "https://homolog.sefaz.go.gov.br/nfe/services/NFeAutorizacao4?wsdl";
                        versaoNfeRetAutorizacao = "4.00";
                        nfeRetAutorizacao = "https://homolog.sefaz.go.gov.br/nfe/services/NFeRetAutorizacao4?wsdl";
                    } else {
                        // This branch stores versions other than "4.00": "1.00" for events and
                        // "3.10" for the other five. Callers reading versions for GO must not
                        // assume the default.
                        versaoRecepcaoEvento = "1.00";
                        recepcaoEvento = "https://homologacao.nfce.fazenda.sp.gov.br/ws/recepcaoevento.asmx";
                        versaoNfeInutilizacao = "3.10";
                        nfeInutilizacao = "https://homologacao.nfce.fazenda.sp.gov.br/ws/nfeinutilizacao2.asmx";
                        versaoConsutaProtocolo = "3.10";
                        nfeConsultaProtocolo = "https://homologacao.nfce.fazenda.sp.gov.br/ws/nfeconsulta2.asmx";
                        versaoStatusServico = "3.10";
                        nfeStatusServico = "https://homologacao.nfce.fazenda.sp.gov.br/ws/nfestatusservico2.asmx";
                        versaoAturizacao = "3.10";
                        nfeAutorizacao = "https://homologacao.nfce.fazenda.sp.gov.br/ws/nfeautorizacao.asmx";
                        versaoNfeRetAutorizacao = "3.10";
                        nfeRetAutorizacao = "https://homologacao.nfce.fazenda.sp.gov.br/ws/nferetautorizacao.asmx";
                        qrcodeNFCe = "http://nfe.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe"; //Link de consulta de notas NFCe. (DANFE NFC-e)
                        UrlChave = "http://www.nfce.go.gov.br/post/ver/214344/consulta-nfce";             // Página de Consulta do Danfe
                    }
                }
            }
            // Same pattern as RJ: SVRS() first, then for non-zero funcao identical qrcodeNFCe and
            // UrlChave values in both environments.
            case "DF" -> {
                idUF = "53";
                SVRS();
                if (ambiente.equals("1")) {
                    if (funcao != 0) {
                        qrcodeNFCe = "http://dec.fazenda.df.gov.br/ConsultarNFCe.aspx";
                        UrlChave = "http://dec.fazenda.df.gov.br/ConsultarNFCe.aspx";
                    }
                } else {
                    if (funcao != 0) {
                        qrcodeNFCe = "http://dec.fazenda.df.gov.br/ConsultarNFCe.aspx";
                        UrlChave = "http://dec.fazenda.df.gov.br/ConsultarNFCe.aspx";
                    }
                }
            }
            // Reached for any normalized abbreviation without a case, such as "xx" becoming "XX".
            // The message shows the normalized value, and no object is returned.
            default -> throw new IllegalArgumentException(
                    "UF da empresa nao suportada para emissao fiscal: " + UF);
        }

        // Runs after the switch so it wins. It overwrites every field SVRS() assigns for the
        // current ambiente and funcao, including qrcodeNFCe and UrlChave when funcao is non-zero.
        // For RJ with funcao 1, contingency leaves SVRS()'s QR code page instead of RJ's. idUF and
        // the three final fields are untouched, and in homologation with funcao 0 any
        // nfeConsultaCadastro the state set survives.
        if (contigencia) {
            SVRS();
        }
    }

    /**
     * Writes six URL and version pairs chosen by ambiente and funcao, and never touches
     * nfeConsultaCadastro. Funcao 0 gets one host family with all versions "4.00". Non-zero funcao
     * gets another set with versions "1.00" and "3.10", plus qrcodeNFCe and an empty UrlChave. It
     * is private and called only from the MA case, which overwrites the whole non-zero result
     * afterwards.
     */
    private void SVAN() {
        // Reads the ambiente field, so this must run only after the constructor has set it; before
        // that, the field is null and equals() would throw.
        if (ambiente.equals("1")) {
            if (funcao == 0) {
                versaoRecepcaoEvento = "4.00";
                recepcaoEvento = "https://www.sefazvirtual.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx";
                versaoNfeInutilizacao = "4.00";
                nfeInutilizacao = "https://www.sefazvirtual.fazenda.gov.br/NFeInutilizacao4/NFeInutilizacao4.asmx";
                versaoConsutaProtocolo = "4.00";
                nfeConsultaProtocolo = "https://www.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
                versaoStatusServico = "4.00";
                nfeStatusServico = "https://www.sefazvirtual.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx";
                versaoAturizacao = "4.00";
                nfeAutorizacao = "https://www.sefazvirtual.fazenda.gov.br/NFeAutorizacao4/NFeAutorizacao4.asmx";
                versaoNfeRetAutorizacao = "4.00";
                nfeRetAutorizacao = "https://www.sefazvirtual.fazenda.gov.br/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx";
            }else {
                // Versions here follow "1.00" for events and "3.10" for the rest, the same split
                // as GO's homologation NFC-e branch.
                versaoRecepcaoEvento = "1.00";
                recepcaoEvento = "https://nfce.fazenda.sp.gov.br/ws/recepcaoevento.asmx";
                versaoNfeInutilizacao = "3.10";
                nfeInutilizacao = "https://nfce.fazenda.sp.gov.br/ws/nfeinutilizacao2.asmx";
                versaoConsutaProtocolo = "3.10";
                nfeConsultaProtocolo = "https://nfce.fazenda.sp.gov.br/ws/nfeconsulta2.asmx";
                versaoStatusServico = "3.10";
                nfeStatusServico = "https://nfce.fazenda.sp.gov.br/ws/nfestatusservico2.asmx";
                versaoAturizacao = "3.10";
                nfeAutorizacao = "https://nfce.fazenda.sp.gov.br/ws/nfeautorizacao.asmx";
                versaoNfeRetAutorizacao = "3.10";
                nfeRetAutorizacao = "https://nfce.fazenda.sp.gov.br/ws/nferetautorizacao.asmx";
                qrcodeNFCe = "https://www.nfce.fazenda.sp.gov.br/NFCeConsultaPublica/Paginas/ConsultaQRCode.aspx";
                // An empty string rather than null, so UrlChave is non-null after this branch.
                UrlChave = "";
            }
        } else {
            // homologacao
            if (funcao == 0) {
                // The homologation funcao 0 set is the production one on a host with a
                // homologation prefix, again with all versions "4.00".
                versaoRecepcaoEvento = "4.00";
                recepcaoEvento = "https://hom.sefazvirtual.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx";
                versaoNfeInutilizacao = "4.00";
                nfeInutilizacao = "https://hom.sefazvirtual.fazenda.gov.br/NFeInutilizacao4/NFeInutilizacao4.asmx";
                versaoConsutaProtocolo = "4.00";
                nfeConsultaProtocolo = "https://hom.sefazvirtual.fazenda.gov.br/NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx";
                versaoStatusServico = "4.00";
                nfeStatusServico = "https://hom.sefazvirtual.fazenda.gov.br/NFeStatusServico4/NFeStatusServico4.asmx";
                versaoAturizacao = "4.00";
                nfeAutorizacao = "https://hom.sefazvirtual.fazenda.gov.br/NFeAutorizacao4/NFeAutorizacao4.asmx";
                versaoNfeRetAutorizacao = "4.00";
                nfeRetAutorizacao = "https://hom.sefazvirtual.fazenda.gov.br/NFeRetAutorizacao4/NFeRetAutorizacao4.asmx";
            } else {
                // The homologation non-zero set repeats the production version split and also
                // leaves UrlChave empty.
                versaoRecepcaoEvento = "1.00";
                recepcaoEvento = "https://homologacao.nfce.fazenda.sp.gov.br/ws/recepcaoevento.asmx";
                versaoNfeInutilizacao = "3.10";
                nfeInutilizacao = "https://homologacao.nfce.fazenda.sp.gov.br/ws/nfeinutilizacao2.asmx";
                versaoConsutaProtocolo = "3.10";
                nfeConsultaProtocolo = "https://homologacao.nfce.fazenda.sp.gov.br/ws/nfeconsulta2.asmx";
                versaoStatusServico = "3.10";
                nfeStatusServico = "https://homologacao.nfce.fazenda.sp.gov.br/ws/nfestatusservico2.asmx";
                versaoAturizacao = "3.10";
                nfeAutorizacao = "https://homologacao.nfce.fazenda.sp.gov.br/ws/nfeautorizacao.asmx";
                versaoNfeRetAutorizacao = "3.10";
                nfeRetAutorizacao = "https://homologacao.nfce.fazenda.sp.gov.br/ws/nferetautorizacao.asmx";
                qrcodeNFCe = "https://www.homologacao.nfce.fazenda.sp.gov.br/NFCeConsultaPublica/Paginas/ConsultaQRCode.aspx";
                UrlChave = "";
            }
        }
    }

    /**
     * Shared endpoint set used by most UF cases and by the contingency step, so changing it
     * affects every state that calls it. Production with funcao 0 also sets nfeConsultaCadastro,
     * and homologation with funcao 0 does not, leaving any earlier value in place. Non-zero funcao
     * sets qrcodeNFCe and UrlChave to the same page.
     */
    private void SVRS() {

        // Like SVAN(), this depends on ambiente and funcao being set first. The constructor
        // assigns both before the switch and before the contingency call.
        if (ambiente.equals("1")) {
            // Production with funcao 0 is the only branch of this helper that assigns
            // nfeConsultaCadastro, with version "4.00".
            if (funcao == 0) {
                versaoRecepcaoEvento = "4.00";
                recepcaoEvento = "https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                versaoNfeConsultaCadastro = "4.00";
                nfeConsultaCadastro = "https://cad.svrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx";
                versaoNfeInutilizacao = "4.00";
                nfeInutilizacao = "https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                versaoConsutaProtocolo = "4.00";
                nfeConsultaProtocolo = "https://nfe.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                versaoStatusServico = "4.00";
                nfeStatusServico = "https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                versaoAturizacao = "4.00";
                nfeAutorizacao = "https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                versaoNfeRetAutorizacao = "4.00";
                nfeRetAutorizacao = "https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
            } else {
                // The non-zero production set: six services on the NFC-e host family, then the
                // shared QR code and consultation values.
                versaoRecepcaoEvento = "4.00";
                recepcaoEvento = "https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                versaoNfeInutilizacao = "4.00";
                nfeInutilizacao = "https://nfce.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                versaoConsutaProtocolo = "4.00";
                nfeConsultaProtocolo = "https://nfce.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                versaoStatusServico = "4.00";
                nfeStatusServico = "https://nfce.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                versaoAturizacao = "4.00";
                nfeAutorizacao = "https://nfce.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                versaoNfeRetAutorizacao = "4.00";
                nfeRetAutorizacao = "https://nfce.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                // Both fields get the same page here. States such as AP, TO, RJ, DF, MA and BA
                // replace them with their own values after, or instead of, this call.
                qrcodeNFCe = "https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx";//Link de consulta de notas NFCe. (DANFE NFC-e)
                UrlChave = "https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx";  // Página de Consulta do Danfe
            }

        } else {
            // homologacao

            if (funcao == 0) {
                // Homologation with funcao 0 assigns six pairs and leaves nfeConsultaCadastro as
                // the state branch left it, usually null.
                versaoRecepcaoEvento = "4.00";
                recepcaoEvento = "https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                versaoNfeInutilizacao = "4.00";
                nfeInutilizacao = "https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                versaoConsutaProtocolo = "4.00";
                nfeConsultaProtocolo = "https://nfe-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                versaoStatusServico = "4.00";
                nfeStatusServico = "https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                versaoAturizacao = "4.00";
                nfeAutorizacao = "https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                versaoNfeRetAutorizacao = "4.00";
                nfeRetAutorizacao = "https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
            } else {
                // The homologation NFC-e set uses the same QR code and consultation values as
                // production.
                versaoRecepcaoEvento = "4.00";
                recepcaoEvento = "https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx";
                versaoNfeInutilizacao = "4.00";
                nfeInutilizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx";
                versaoConsutaProtocolo = "4.00";
                nfeConsultaProtocolo = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeConsulta/NfeConsulta4.asmx";
                versaoStatusServico = "4.00";
                nfeStatusServico = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx";
                versaoAturizacao = "4.00";
                nfeAutorizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx";
                versaoNfeRetAutorizacao = "4.00";
                nfeRetAutorizacao = "https://nfce-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx";
                qrcodeNFCe = "https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx"; //Link de consulta de notas NFCe. (DANFE NFC-e)
                UrlChave = "https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx";             // Página de Consulta do Danfe

            }
        }

    }

    /**
     * Returns the consultation value chosen at construction. It is null when funcao is 0 (RO
     * aside) and an empty string for AM and SVAN()'s non-zero branches.
     */
    public String getUrlChave() {
        return UrlChave;
    }

    /**
     * Replaces only this field. qrcodeNFCe and the service URLs keep the values the constructor
     * chose.
     */
    public void setUrlChave(String UrlChave) {
        this.UrlChave = UrlChave;
    }

    /**
     * Returns the two-digit code from the switch, for example "31" for MG. Contingency never
     * changes it.
     */
    public String getIdUF() {
        return idUF;
    }

    /**
     * Always "1.00", set in the constructor for every UF.
     */
    public String getVersaoRecepcaoEventoNacional() {
        return versaoRecepcaoEventoNacional;
    }

    /**
     * The same value for every instance. Unlike recepcaoEvento, it is not affected by UF,
     * ambiente, funcao or contingency.
     */
    public String getRecepcaoEventoNacional() {
        return RecepcaoEventoNacional;
    }

    /**
     * Changing the code does not re-run branch selection, so the URLs still belong to the UF given
     * to the constructor.
     */
    public void setIdUF(String idUF) {
        this.idUF = idUF;
    }

    /**
     * Returns "1" or "2" as derived from Modulos.isNOTAFISCAL(), unless setAmbiente replaced it.
     */
    public String getAmbiente() {
        return ambiente;
    }

    /**
     * Only replaces the field. The URLs picked for the original environment stay as they were,
     * because branch selection happens only in the constructor.
     */
    public void setAmbiente(String ambiente) {
        this.ambiente = ambiente;
    }

    /**
     * Returns the event URL left by the state branch, a helper or contingency, whichever assigned
     * it last.
     */
    public String getRecepcaoEvento() {
        return recepcaoEvento;
    }

    public void setRecepcaoEvento(String recepcaoEvento) {
        this.recepcaoEvento = recepcaoEvento;
    }

    public String getVersaoRecepcaoEvento() {
        return versaoRecepcaoEvento;
    }

    public void setVersaoRecepcaoEvento(String versaoRecepcaoEvento) {
        this.versaoRecepcaoEvento = versaoRecepcaoEvento;
    }

    /**
     * Null unless one of the branches listed at the field assigned it. For example, it is null for
     * MG in every mode and for AC in homologation.
     */
    public String getNfeConsultaCadastro() {
        return nfeConsultaCadastro;
    }

    public void setNfeConsultaCadastro(String nfeConsultaCadastro) {
        this.nfeConsultaCadastro = nfeConsultaCadastro;
    }

    /**
     * Null in exactly the same cases as the URL, since every assignment sets the pair together.
     */
    public String getVersaoNfeConsultaCadastro() {
        return versaoNfeConsultaCadastro;
    }

    public void setVersaoNfeConsultaCadastro(String versaoNfeConsultaCadastro) {
        this.versaoNfeConsultaCadastro = versaoNfeConsultaCadastro;
    }

    /**
     * Set by every case for every mode, so it is non-null after a successful construction.
     */
    public String getNfeInutilizacao() {
        return nfeInutilizacao;
    }

    public void setNfeInutilizacao(String nfeInutilizacao) {
        this.nfeInutilizacao = nfeInutilizacao;
    }

    public String getVersaoNfeInutilizacao() {
        return versaoNfeInutilizacao;
    }

    public void setVersaoNfeInutilizacao(String versaoNfeInutilizacao) {
        this.versaoNfeInutilizacao = versaoNfeInutilizacao;
    }

    /**
     * Set in every branch, so it is non-null once the constructor returns.
     */
    public String getNfeConsultaProtocolo() {
        return nfeConsultaProtocolo;
    }

    public void setNfeConsultaProtocolo(String nfeConsultaProtocolo) {
        this.nfeConsultaProtocolo = nfeConsultaProtocolo;
    }

    public String getNfeStatusServico() {
        return nfeStatusServico;
    }

    public void setNfeStatusServico(String nfeStatusServico) {
        this.nfeStatusServico = nfeStatusServico;
    }

    /**
     * Usually "4.00", but "3.10" after SVAN()'s non-zero branch or GO's homologation NFC-e branch.
     */
    public String getVersaoStatusServico() {
        return versaoStatusServico;
    }

    public void setVersaoStatusServico(String versaoStatusServico) {
        this.versaoStatusServico = versaoStatusServico;
    }

    /**
     * Set in every branch alongside versaoAturizacao. Both are needed together when sending to
     * this service.
     */
    public String getNfeAutorizacao() {
        return nfeAutorizacao;
    }

    public void setNfeAutorizacao(String nfeAutorizacao) {
        this.nfeAutorizacao = nfeAutorizacao;
    }

    /**
     * Usually "4.00", but "3.10" on the same branches that lower versaoStatusServico.
     */
    public String getVersaoAturizacao() {
        return versaoAturizacao;
    }

    public void setVersaoAturizacao(String versaoAturizacao) {
        this.versaoAturizacao = versaoAturizacao;
    }

    /**
     * Non-null after a successful construction. It is always assigned in the same block as
     * nfeAutorizacao, so both belong to the same host family.
     */
    public String getNfeRetAutorizacao() {
        return nfeRetAutorizacao;
    }

    public void setNfeRetAutorizacao(String nfeRetAutorizacao) {
        this.nfeRetAutorizacao = nfeRetAutorizacao;
    }

    /**
     * Usually "4.00", but "3.10" on the same branches as the other lowered versions.
     */
    public String getVersaoNfeRetAutorizacao() {
        return versaoNfeRetAutorizacao;
    }

    public void setVersaoNfeRetAutorizacao(String versaoNfeRetAutorizacao) {
        this.versaoNfeRetAutorizacao = versaoNfeRetAutorizacao;
    }

    /**
     * Usually "4.00", but "3.10" after SVAN()'s non-zero branch or GO's homologation NFC-e branch.
     */
    public String getVersaoConsutaProtocolo() {
        return versaoConsutaProtocolo;
    }

    public void setVersaoConsutaProtocolo(String versaoConsutaProtocolo) {
        this.versaoConsutaProtocolo = versaoConsutaProtocolo;
    }

    /**
     * Returns "4.00" unless setVersaoPadao replaced it. No per-service version reads this field.
     */
    public String getVersaoPadao() {
        return versaoPadao;
    }

    public void setVersaoPadao(String versaoPadao) {
        this.versaoPadao = versaoPadao;
    }

    /**
     * Read-only. The endpoint family chosen from this value cannot be switched after construction.
     */
    public int getFuncao() {
        return funcao;
    }

    /**
     * Null whenever funcao is 0, except for RO, which sets it for any funcao.
     */
    public String getQrcodeNFCe() {
        return qrcodeNFCe;
    }

    /**
     * Replaces only this field. UrlChave and the service URLs are left unchanged.
     */
    public void setQrcodeNFCe(String qrcodeNFCe) {
        this.qrcodeNFCe = qrcodeNFCe;
    }

    /**
     * Returns the final distribution URL, identical for every UF and mode, with no setter.
     */
    public String getNFeDistribuicaoDFe() {
        return NFeDistribuicaoDFe;
    }
}
