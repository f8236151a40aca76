/*
 * Holds one order read from JSON and derives display text and per-payment-type totals for a
 * report. Jackson fills the fields through the setters and skips unknown properties. The formatted
 * getters replace null with zero or empty text. Each payment getter scans formasPagamento through
 * pagamento() on every call, so nothing is cached and a later setFormasPagamento changes them all.
 * emissao and status stay raw until their text getters run.
 */
package welvivio.ultimate.pedido.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welvivio.ultimate.model.LojaDescricao;

/**
 * Pedido de uma loja do grupo, como a API do Welvivio o devolve (os campos que a loja envia pelo
 * outbox). Os valores por forma de pagamento vêm de formasPagamento, uma lista de itens
 * {tipo, valor}, e nunca são nulos.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PedidoRelatorioObjeto {

    /**
     * Used only by getEmissaoFormatada: day/month/year and 24-hour time, without seconds.
     */
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    /**
     * One Brazilian-real formatter is shared by every instance through moeda(), so the output does
     * not depend on the JVM locale.
     */
    private static final NumberFormat MOEDA = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    private Long idMultiPedido;
    private Integer idGrupo;
    private String nomeGrupo;
    private String nomeLoja;
    private String idSistema;
    private Integer idPedidoLocal;
    private Integer numeroPedido;
    private Integer status;
    /**
     * Kept as text and parsed only when getEmissaoFormatada runs.
     */
    private String emissao;
    private BigDecimal valorBruto;
    private BigDecimal acrescimo;
    private BigDecimal desconto;
    private BigDecimal valorliq;
    private String nomeCliente;
    private String cpfCnpjCliente;
    private String nomeOperador;
    private String nomeVendedor;
    /**
     * Each element is read by key. "tipo" must exactly match one of the strings passed by the
     * payment getters, and "valor" counts only when it is a Number.
     */
    private List<Map<String, Object>> formasPagamento;
    private String xml;

    public Long getIdMultiPedido() {
        return idMultiPedido;
    }

    public void setIdMultiPedido(Long idMultiPedido) {
        this.idMultiPedido = idMultiPedido;
    }

    public Integer getIdGrupo() {
        return idGrupo;
    }

    public void setIdGrupo(Integer idGrupo) {
        this.idGrupo = idGrupo;
    }

    public String getNomeGrupo() {
        return nomeGrupo;
    }

    public void setNomeGrupo(String nomeGrupo) {
        this.nomeGrupo = nomeGrupo;
    }

    public String getNomeLoja() {
        return nomeLoja;
    }

    public void setNomeLoja(String nomeLoja) {
        this.nomeLoja = nomeLoja;
    }

    public String getIdSistema() {
        return idSistema;
    }

    public void setIdSistema(String idSistema) {
        this.idSistema = idSistema;
    }

    public Integer getIdPedidoLocal() {
        return idPedidoLocal;
    }

    public void setIdPedidoLocal(Integer idPedidoLocal) {
        this.idPedidoLocal = idPedidoLocal;
    }

    public Integer getNumeroPedido() {
        return numeroPedido;
    }

    public void setNumeroPedido(Integer numeroPedido) {
        this.numeroPedido = numeroPedido;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getEmissao() {
        return emissao;
    }

    public void setEmissao(String emissao) {
        this.emissao = emissao;
    }

    public BigDecimal getValorBruto() {
        return valorBruto;
    }

    public void setValorBruto(BigDecimal valorBruto) {
        this.valorBruto = valorBruto;
    }

    public BigDecimal getAcrescimo() {
        return acrescimo;
    }

    public void setAcrescimo(BigDecimal acrescimo) {
        this.acrescimo = acrescimo;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getValorliq() {
        return valorliq;
    }

    public void setValorliq(BigDecimal valorliq) {
        this.valorliq = valorliq;
    }

    public String getNomeCliente() {
        return nomeCliente;
    }

    public void setNomeCliente(String nomeCliente) {
        this.nomeCliente = nomeCliente;
    }

    public String getCpfCnpjCliente() {
        return cpfCnpjCliente;
    }

    public void setCpfCnpjCliente(String cpfCnpjCliente) {
        this.cpfCnpjCliente = cpfCnpjCliente;
    }

    public String getNomeOperador() {
        return nomeOperador;
    }

    public void setNomeOperador(String nomeOperador) {
        this.nomeOperador = nomeOperador;
    }

    public String getNomeVendedor() {
        return nomeVendedor;
    }

    public void setNomeVendedor(String nomeVendedor) {
        this.nomeVendedor = nomeVendedor;
    }

    public List<Map<String, Object>> getFormasPagamento() {
        return formasPagamento;
    }

    public void setFormasPagamento(List<Map<String, Object>> formasPagamento) {
        this.formasPagamento = formasPagamento;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getEmissaoFormatada() {
        // Null or blank text gives an empty cell.
        if (emissao == null || emissao.isBlank()) {
            return "";
        }
        try {
            // Only the ISO form with a 'T' parses. Anything else, including a space separator,
            // makes the catch return the raw text.
            return LocalDateTime.parse(emissao).format(DATA_HORA);
        } catch (Exception ignored) {
            return emissao;
        }
    }

    /**
     * The same labels as the local order report; an unknown code is shown as it is.
     */
    public String getStatusDescricao() {
        // A missing status shows as an empty cell rather than "null".
        if (status == null) {
            return "";
        }
        // Codes outside 1 to 7 fall to the default, so 9 is shown as "9".
        return switch (status) {
            case 1 -> "ORÇAMENTO";
            case 2 -> "PEDIDO ABERTO";
            case 3 -> "PEDIDO FATURADO";
            case 4 -> "PEDIDO FATURADO CANC";
            case 5 -> "ORÇAMENTO CANCELADO";
            case 6 -> "ESTORNO PRODUTO";
            case 7 -> "PEDIDO ABERTO CANC";
            default -> String.valueOf(status);
        };
    }

    public String getLojaDescricao() {
        // A null or blank store name falls back to the group name; idSistema is passed either way.
        return LojaDescricao.formatar(nomeLoja == null || nomeLoja.isBlank() ? nomeGrupo : nomeLoja, idSistema);
    }

    public String getValorBrutoFormatado() {
        // Through moeda(), a missing amount prints as zero currency, not as blank.
        return moeda(valorBruto);
    }

    public String getDescontoFormatado() {
        return moeda(desconto);
    }

    public String getAcrescimoFormatado() {
        return moeda(acrescimo);
    }

    public String getValorLiquidoFormatado() {
        return moeda(valorliq);
    }

    /**
     * One pass over the list per call. With no matching item the result is 0, never null.
     */
    public BigDecimal getValorDinheiro() {
        return pagamento("dinheiro");
    }

    public BigDecimal getValorDebito() {
        return pagamento("cartaoDebito");
    }

    public BigDecimal getValorCredito() {
        return pagamento("cartaoCredito");
    }

    public BigDecimal getValorVrVa() {
        // VR and VA are reported as one column, and the list is scanned twice. Items cartaoVr 10
        // and cartaoVa 5.50 give 15.50.
        return pagamento("cartaoVr").add(pagamento("cartaoVa"));
    }

    public BigDecimal getValorBanco() {
        return pagamento("banco");
    }

    public BigDecimal getValorCrediario() {
        return pagamento("crediario");
    }

    /**
     * Sums the "valor" of every payment item of the given type; items without a numeric value
     * count as zero.
     */
    private BigDecimal pagamento(String tipo) {
        // Starting from zero means an absent list, an empty list and a list with no match all
        // return 0.
        BigDecimal total = BigDecimal.ZERO;
        if (formasPagamento == null) {
            return total;
        }
        for (Map<String, Object> forma : formasPagamento) {
            // Null items are skipped. Calling equals on tipo means a missing "tipo" key simply
            // does not match, and the match is case-sensitive. A "valor" sent as a JSON string is
            // not a Number and is ignored.
            if (forma != null && tipo.equals(forma.get("tipo")) && forma.get("valor") instanceof Number valor) {
                // Converting through toString keeps a Double such as 10.1 as exactly 10.1 instead
                // of its binary expansion. Repeated items of one type add up: dinheiro 20 and
                // dinheiro 30 give 50.
                total = total.add(new BigDecimal(valor.toString()));
            }
        }
        return total;
    }

    private String moeda(BigDecimal valor) {
        // Null becomes BigDecimal.ZERO, so the cell shows a zero amount.
        return MOEDA.format(valor == null ? BigDecimal.ZERO : valor);
    }
}
