/*
 * Plain data holder for one prescriber, with no behaviour of its own. Each field has a plain
 * getter and setter with no checks, so null or blank values pass through unchanged. Identity is
 * not defined here, because equals and hashCode are not overridden.
 */
package lorlanex.prescritorLorlanex.model;

/**
 * Prescritor cadastrado para as receitas LORLANEX: nome, número de registro no conselho e UF.
 * idPrescritor null indica prescritor ainda não gravado.
 */
public class PrescritorLorlanexObj {

    private Long idPrescritor;
    private String nome;
    private String registro;
    private String conselho;
    private String uf;
    private boolean ativo;

    public Long getIdPrescritor() {
        return idPrescritor;
    }

    public void setIdPrescritor(Long idPrescritor) {
        this.idPrescritor = idPrescritor;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getRegistro() {
        return registro;
    }

    public void setRegistro(String registro) {
        this.registro = registro;
    }

    public String getConselho() {
        return conselho;
    }

    public void setConselho(String conselho) {
        this.conselho = conselho;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }
}
