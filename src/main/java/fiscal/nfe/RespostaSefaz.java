/*
 * A mutable holder that distribuicao and manifesto fill through setters and that callers read
 * through getters. There is no validation, and every field starts null, so anything the reply
 * lacked stays null. The item list grows only through addResposta, and get and size give indexed
 * access in the order items were added.
 */
package fiscal.nfe;

import java.util.ArrayList;
import java.util.List;

/**
 * Resposta de um servico da SEFAZ: os campos do lote (cStat, xMotivo, recibo, mensagem da UF), os
 * do protocolo unico (infProt) e, para consultas que devolvem varios protocolos ou documentos, a
 * lista de ListRespostaSefaz em ordem de leitura.
 */
public class RespostaSefaz {

    /**
     * final and only appended to by addResposta, so the items keep the order in which the reply
     * listed them, for example one per docZip in distribuicao.
     */
    private final List<ListRespostaSefaz> respostas = new ArrayList<>();

    private String tbAmb;
    private String verAplic;
    private String nRec;
    private String cStat;
    private String xMotivo;
    private String cUF;
    private String dhRecbto;
    private String cMsg;
    private String xMsg;
    /**
     * Kept as the raw text of the reply; a caller that wants to continue from it must parse it to
     * a long itself.
     */
    private String ultNSU;
    /**
     * These fields hold a single protocol's key, status, reason, number, digest value and
     * processed XML. They are kept apart from the batch-level cStat and xMotivo.
     */
    private String infProtChNFe;
    private String infProtCStat;
    private String infProtXMotivo;
    private String infnProt;
    private String infndigVal;
    private String infXmlProc;

    /**
     * Acrescenta um item vazio ao fim da lista; quem chama o preenche pelo indice.
     */
    public ListRespostaSefaz addResposta() {
        ListRespostaSefaz item = new ListRespostaSefaz();
        respostas.add(item);
        return item;
    }

    /**
     * Valid indexes run from 0 to size() - 1, and any other index throws IndexOutOfBoundsException
     * from the list.
     */
    public ListRespostaSefaz get(int i) {
        return respostas.get(i);
    }

    public int size() {
        return respostas.size();
    }

    public void setTbAmb(String tbAmb) {
        this.tbAmb = tbAmb;
    }

    public void setVerAplic(String verAplic) {
        this.verAplic = verAplic;
    }

    public void setnRec(String nRec) {
        this.nRec = nRec;
    }

    public String getcStat() {
        return cStat;
    }

    public void setcStat(String cStat) {
        this.cStat = cStat;
    }

    public String getxMotivo() {
        return xMotivo;
    }

    public void setxMotivo(String xMotivo) {
        this.xMotivo = xMotivo;
    }

    public void setcUF(String cUF) {
        this.cUF = cUF;
    }

    public void setDhRecbto(String dhRecbto) {
        this.dhRecbto = dhRecbto;
    }

    public String getcMsg() {
        return cMsg;
    }

    public void setcMsg(String cMsg) {
        this.cMsg = cMsg;
    }

    public String getxMsg() {
        return xMsg;
    }

    public void setxMsg(String xMsg) {
        this.xMsg = xMsg;
    }

    public String getUltNSU() {
        return ultNSU;
    }

    public void setUltNSU(String ultNSU) {
        this.ultNSU = ultNSU;
    }

    public void setInfProtChNFe(String infProtChNFe) {
        this.infProtChNFe = infProtChNFe;
    }

    public String getInfProtCStat() {
        return infProtCStat;
    }

    public void setInfProtCStat(String infProtCStat) {
        this.infProtCStat = infProtCStat;
    }

    public String getInfProtXMotivo() {
        return infProtXMotivo;
    }

    public void setInfProtXMotivo(String infProtXMotivo) {
        this.infProtXMotivo = infProtXMotivo;
    }

    public String getInfnProt() {
        return infnProt;
    }

    public void setInfnProt(String infnProt) {
        this.infnProt = infnProt;
    }

    public void setInfndigVal(String infndigVal) {
        this.infndigVal = infndigVal;
    }

    public String getInfXmlProc() {
        return infXmlProc;
    }

    public void setInfXmlProc(String infXmlProc) {
        this.infXmlProc = infXmlProc;
    }

}
