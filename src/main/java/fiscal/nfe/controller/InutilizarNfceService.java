/*
 * Builds, signs and sends an inutNFe request for a number range, then parses the reply and, only
 * when cStat is 102, inserts one database row per number. The public constructor targets model 65
 * and builds an HttpServicoNfe on each call from the emitter's UF, while paraNfe fixes model 55
 * and reuses the service it is given. inutilizar validates the inputs, assembles the Id and XML,
 * signs infInut, calls the web service stub and passes the wrapped proc to gravar. FiscalContext
 * must already hold a certificate and emitter data before the call.
 */
package fiscal.nfe.controller;

import br.inf.portalfiscal.www.nfe.wsdl.nfeinutilizacao4.NfeInutilizacao4Stub;
import conexao.ConexaoBD;
import fiscal.certificado.AssinaturaXML;
import fiscal.certificado.Certificado;
import fiscal.nfe.FiscalContext;
import fiscal.nfe.HttpServicoNfe;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Year;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.util.AXIOMUtil;
import org.w3c.dom.Document;

/**
 * Inutilizacao de uma faixa de numeros da NFC-e (modelo 65) ou, por paraNfe, da NF-e (modelo
 * 55). Homologada (cStat 102), cada numero da faixa e gravado como inutilizado com o
 * procInutNFe: em tbl_consultapedido (NFC-e, status 5) ou em tbl_nfe (NF-e, status 4, tipo 7).
 */
public class InutilizarNfceService {

    private final HttpServicoNfe servico;
    private final boolean nfe;

    public InutilizarNfceService() {
        this(null, false);
    }

    private InutilizarNfceService(HttpServicoNfe servico, boolean nfe) {
        this.servico = servico;
        this.nfe = nfe;
    }

    public static InutilizarNfceService paraNfe(HttpServicoNfe servico) {
        return new InutilizarNfceService(servico, true);
    }

    public Resultado inutilizar(String serie, String inicial, String fim, String justificativa) throws Exception {
        // Serie and numbers are parsed after trimming; a non-numeric value throws
        // NumberFormatException and a null argument throws NullPointerException, both before any
        // network call.
        int nSerie = Integer.parseInt(serie.trim());
        int ini = Integer.parseInt(inicial.trim());
        int fin = Integer.parseInt(fim.trim());
        String just = justificativa == null ? "" : justificativa.trim();
        if (ini > fin) {
            throw new Exception("Numero inicial maior que o final");
        }
        // Accepted lengths after trimming are 15 to 255 inclusive; a null justification becomes
        // empty and fails this check.
        if (just.length() < 15 || just.length() > 255) {
            throw new Exception("Justificativa deve ter mais de 15 caracteres e menos que 255");
        }
        Certificado certificado = FiscalContext.obterCertificado();
        if (certificado == null) {
            throw new Exception("Certificado digital nao selecionado");
        }
        HttpServicoNfe serv = servico != null ? servico : new HttpServicoNfe(FiscalContext.listDadosEmitente.getUf(), 1, false);
        String cnpj = FiscalContext.listDadosEmitente.getCnpj().replaceAll("\\D", "");
        // Takes the last two digits of the current year from the system clock, so the range is
        // always requested under the year in which the call runs.
        String ano = String.valueOf(Year.now().getValue()).substring(2);
        String modelo = nfe ? "55" : "65";
        // Id is "ID" plus UF code, year, CNPJ digits and model, then serie padded to 3 digits and
        // start and end padded to 9 each; serie 1 with range 10 to 12 gives the tail
        // 001000000010000000012.
        String id = "ID" + serv.getIdUF() + ano + cnpj + modelo + String.format("%03d%09d%09d", nSerie, ini, fin);
        String xml = "<inutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + serv.getVersaoNfeInutilizacao() + "\">"
                + "<infInut Id=\"" + id + "\"><tpAmb>" + serv.getAmbiente() + "</tpAmb><xServ>INUTILIZAR</xServ>"
                + "<cUF>" + serv.getIdUF() + "</cUF><ano>" + ano + "</ano><CNPJ>" + cnpj + "</CNPJ><mod>" + modelo + "</mod>"
                + "<serie>" + nSerie + "</serie><nNFIni>" + ini + "</nNFIni><nNFFin>" + fin + "</nNFFin>"
                + "<xJust>" + just + "</xJust></infInut></inutNFe>";
        // The signature refers to "#" + id, so the Id must be final before signing; the XML
        // declaration is stripped from the signed text so it can be embedded both in the SOAP body
        // and later inside procInutNFe.
        xml = AssinaturaXML.assinaXML(xml, certificado.getAlias(), certificado.getKs(), certificado.getSenha(),
                "#" + id, "inutNFe", "infInut", "Id").replaceFirst("^<\\?xml[^>]*\\?>", "");

        NfeInutilizacao4Stub.NfeDadosMsg dados = new NfeInutilizacao4Stub.NfeDadosMsg();
        dados.setExtraElement(AXIOMUtil.stringToOM(xml));
        // The reply element is turned into text with toString and parsed again with DOM so its
        // fields can be read by name.
        String retorno = new NfeInutilizacao4Stub(serv.getNfeInutilizacao()).nfeInutilizacaoNF(dados).getExtraElement().toString();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // A reply containing a DOCTYPE declaration makes the parse throw instead of returning a
        // document.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(retorno.getBytes(StandardCharsets.UTF_8)));
        // Elements are matched by local name in any namespace, taking the first of each; a reply
        // without cStat or xMotivo makes item(0) return null and this line throws
        // NullPointerException.
        String cStat = doc.getElementsByTagNameNS("*", "cStat").item(0).getTextContent();
        String xMotivo = doc.getElementsByTagNameNS("*", "xMotivo").item(0).getTextContent();
        // Only 102 counts as success; any other status returns a Resultado with autorizada false
        // and writes nothing to the database.
        boolean autorizada = "102".equals(cStat);
        if (autorizada) {
            // procInutNFe wraps the signed request followed by the reply, with the reply's XML
            // declaration removed so that the whole string is a single document.
            gravar(nSerie, ini, fin, "<procInutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\""
                    + serv.getVersaoNfeInutilizacao() + "\">" + xml + retorno.replaceFirst("^<\\?xml[^>]*\\?>", "") + "</procInutNFe>");
        }
        return new Resultado(autorizada, cStat, xMotivo);
    }

    private void gravar(int serie, int inicial, int fim, String proc) throws Exception {
        // One row per number from inicial to fim inclusive, all carrying the same proc XML; NF-e
        // rows bind serie and number as ints, NFC-e rows bind them as strings. A range of 10 to 12
        // inserts three rows.
        String sql = nfe
                ? "INSERT INTO tbl_nfe (serie, numero, status, tipo, xmlenvio, salvo) VALUES (?, ?, 4, 7, ?, now())"
                : "INSERT INTO tbl_consultapedido (serie, nota, status, arquivo, salvo) VALUES (?, ?, 5, ?, now())";
        // try-with-resources closes the statement and the connection after the loop, also when an
        // insert throws midway.
        try (Connection cx = new ConexaoBD().conexao_2; PreparedStatement ps = cx.prepareStatement(sql)) {
            for (int numero = inicial; numero <= fim; numero++) {
                if (nfe) {
                    ps.setInt(1, serie);
                    ps.setInt(2, numero);
                } else {
                    ps.setString(1, String.valueOf(serie));
                    ps.setString(2, String.valueOf(numero));
                }
                ps.setString(3, proc);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Immutable outcome: autorizada reflects cStat 102, and mensagemUsuario joins code and reason,
     * so cStat 102 with xMotivo X gives "Cod 102 : X".
     */
    public static class Resultado {

        private final boolean autorizada;
        private final String cStat;
        private final String xMotivo;

        Resultado(boolean autorizada, String cStat, String xMotivo) {
            this.autorizada = autorizada;
            this.cStat = cStat;
            this.xMotivo = xMotivo;
        }

        public boolean isAutorizada() {
            return autorizada;
        }

        public String mensagemUsuario() {
            return "Cod " + cStat + " : " + xMotivo;
        }
    }
}
