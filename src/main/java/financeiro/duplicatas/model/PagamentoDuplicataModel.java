/*
 * One payment row on duplicatas: payer and cpf, timestamp, original amount, surcharge, discount
 * and net value, the split across payment means, and text references to employee, duplicata,
 * pedido and XML. Money fields start at zero and their setters store zero for null, so sums over
 * them never meet null. Text fields and dataHora accept null. contemNormalizado lets a list filter
 * match a search term against the text fields after stripping punctuation.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class PagamentoDuplicataModel {
    private int id;
    private String cliente;
    private String cpf;
    private LocalDateTime dataHora;
    /**
     * Nothing here checks that valorLiquido equals valorOriginal plus acrescimo minus desconto, or
     * that dinheiro, cartao, banco, emHaver and creditoLoja add up to it; callers must set them
     * consistently.
     */
    private BigDecimal valorOriginal = BigDecimal.ZERO;
    private BigDecimal acrescimo = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal valorLiquido = BigDecimal.ZERO;
    private BigDecimal dinheiro = BigDecimal.ZERO;
    private BigDecimal cartao = BigDecimal.ZERO;
    private BigDecimal banco = BigDecimal.ZERO;
    private BigDecimal emHaver = BigDecimal.ZERO;
    private BigDecimal creditoLoja = BigDecimal.ZERO;
    private String funcionario;
    private String duplicata;
    private String pedido;
    private String xml;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(LocalDateTime dataHora) {
        this.dataHora = dataHora;
    }

    public BigDecimal getValorOriginal() {
        return valorOriginal;
    }

    public void setValorOriginal(BigDecimal valorOriginal) {
        this.valorOriginal = nuloZero(valorOriginal);
    }

    public BigDecimal getAcrescimo() {
        return acrescimo;
    }

    public void setAcrescimo(BigDecimal acrescimo) {
        this.acrescimo = nuloZero(acrescimo);
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = nuloZero(desconto);
    }

    public BigDecimal getValorLiquido() {
        return valorLiquido;
    }

    public void setValorLiquido(BigDecimal valorLiquido) {
        this.valorLiquido = nuloZero(valorLiquido);
    }

    public BigDecimal getDinheiro() {
        return dinheiro;
    }

    public void setDinheiro(BigDecimal dinheiro) {
        this.dinheiro = nuloZero(dinheiro);
    }

    public BigDecimal getCartao() {
        return cartao;
    }

    public void setCartao(BigDecimal cartao) {
        this.cartao = nuloZero(cartao);
    }

    public BigDecimal getBanco() {
        return banco;
    }

    public void setBanco(BigDecimal banco) {
        this.banco = nuloZero(banco);
    }

    public BigDecimal getEmHaver() {
        return emHaver;
    }

    public void setEmHaver(BigDecimal emHaver) {
        this.emHaver = nuloZero(emHaver);
    }

    public BigDecimal getCreditoLoja() {
        return creditoLoja;
    }

    public void setCreditoLoja(BigDecimal creditoLoja) {
        this.creditoLoja = nuloZero(creditoLoja);
    }

    public String getFuncionario() {
        return funcionario;
    }

    public void setFuncionario(String funcionario) {
        this.funcionario = funcionario;
    }

    public String getDuplicata() {
        return duplicata;
    }

    public void setDuplicata(String duplicata) {
        this.duplicata = duplicata;
    }

    public String getPedido() {
        return pedido;
    }

    public void setPedido(String pedido) {
        this.pedido = pedido;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    /**
     * A null or blank filtro matches every row. Otherwise cliente, cpf, funcionario, duplicata and
     * pedido are each normalized, and the row matches if any one contains filtro; xml is not
     * searched. filtro itself is not normalized, so it must already be upper-case and free of '.',
     * '-' and '/'. For cpf "123.456.789-00", filtro "456789" matches but "456.789" does not.
     */
    public boolean contemNormalizado(String filtro) {
        if (filtro == null || filtro.isBlank()) {
            return true;
        }
        return normalizar(cliente).contains(filtro)
                || normalizar(cpf).contains(filtro)
                || normalizar(funcionario).contains(filtro)
                || normalizar(duplicata).contains(filtro)
                || normalizar(pedido).contains(filtro);
    }

    /**
     * Upper-cases with the default locale and removes '.', '-' and '/'. Null becomes "", which
     * contains no non-empty filtro, so a missing field never causes a match.
     */
    private static String normalizar(String texto) {
        return texto == null ? "" : texto.toUpperCase().replace(".", "").replace("-", "").replace("/", "");
    }

    /**
     * Null becomes zero, which keeps the money fields safe to add in PagamentosDuplicataResultado.
     */
    private static BigDecimal nuloZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
