/*
 * Plain mutable bean for one participant of a note, with direct getters and setters and no checks.
 * Bloco0 writes nome, cnpjCpf, ie, codMun and the address fields into 0150, and BlocoC170a197 uses
 * uf as a fallback for summaries.
 */
package financeiro.sped.objeto;

/**
 * Participante (registro 0150) de uma nota do SPED: cliente ou fornecedor.
 */
public class Participante {

    private String id;
    private String nome;
    /**
     * May carry punctuation, since Bloco0 keeps only its digits. The digit count, 14 or 11,
     * decides which document field it fills.
     */
    private String cnpjCpf;
    /**
     * Reduced to digits when written, so null or text without digits gives an empty field.
     */
    private String ie;
    /**
     * Written as-is into 0150 and not looked up from municipio here.
     */
    private String codMun;
    private String municipio;
    /**
     * Used only when the note has no uf of its own.
     */
    private String uf;
    private String end;
    private String num;
    private String compl;
    private String bairro;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCnpjCpf() {
        return cnpjCpf;
    }

    public void setCnpjCpf(String cnpjCpf) {
        this.cnpjCpf = cnpjCpf;
    }

    public String getIe() {
        return ie;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public String getCodMun() {
        return codMun;
    }

    public void setCodMun(String codMun) {
        this.codMun = codMun;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getCompl() {
        return compl;
    }

    public void setCompl(String compl) {
        this.compl = compl;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }
}
