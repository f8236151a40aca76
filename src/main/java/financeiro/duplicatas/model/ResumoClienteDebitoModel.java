/*
 * One client row in a debt summary: name, cpf, id, amounts not yet due and overdue, a total debt
 * and a resumoSimples flag. Amounts start at zero and store zero for null. totalDebito is set
 * separately and is not derived from the other two amounts, so the caller keeps them consistent.
 * contemNormalizado filters rows by name or cpf.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;

public class ResumoClienteDebitoModel {
    private String nome;
    private String cpf;
    private BigDecimal duplicatasAVencer = BigDecimal.ZERO;
    private BigDecimal duplicataVencida = BigDecimal.ZERO;
    private BigDecimal totalDebito = BigDecimal.ZERO;
    private int idCliente;
    private boolean resumoSimples;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public BigDecimal getDuplicatasAVencer() {
        return duplicatasAVencer;
    }

    public void setDuplicatasAVencer(BigDecimal duplicatasAVencer) {
        this.duplicatasAVencer = nuloZero(duplicatasAVencer);
    }

    public BigDecimal getDuplicataVencida() {
        return duplicataVencida;
    }

    public void setDuplicataVencida(BigDecimal duplicataVencida) {
        this.duplicataVencida = nuloZero(duplicataVencida);
    }

    public BigDecimal getTotalDebito() {
        return totalDebito;
    }

    public void setTotalDebito(BigDecimal totalDebito) {
        this.totalDebito = nuloZero(totalDebito);
    }

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public boolean isResumoSimples() {
        return resumoSimples;
    }

    public void setResumoSimples(boolean resumoSimples) {
        this.resumoSimples = resumoSimples;
    }

    /**
     * A null or blank filtro matches every row. Otherwise nome and cpf are normalized and tested
     * for containing filtro exactly as passed, so the caller must upper-case it and strip
     * punctuation. "SILVA" matches "Silva", but "silva" does not; "12345" matches cpf "123.45",
     * but "123.45" does not.
     */
    public boolean contemNormalizado(String filtro) {
        if (filtro == null || filtro.isBlank()) {
            return true;
        }
        return normalizar(nome).contains(filtro) || normalizar(cpf).contains(filtro);
    }

    /**
     * Upper-cases with the default locale and removes '.', '-' and '/'. Null becomes "", so a
     * missing nome or cpf never matches a non-blank filtro.
     */
    private static String normalizar(String texto) {
        return texto == null ? "" : texto.toUpperCase().replace(".", "").replace("-", "").replace("/", "");
    }

    /**
     * Keeps every amount getter free of null so summary totals can be added without checks.
     */
    private static BigDecimal nuloZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
