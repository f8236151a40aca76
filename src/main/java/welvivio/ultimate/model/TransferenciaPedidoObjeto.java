/*
 * Holds one transfer order as a mutable bean: plain accessors for the raw fields, plus derived
 * getters for display that turn the status code into a label, the ISO emission timestamp into
 * dd/MM/yyyy HH:mm, the net value into a currency string, and the store or group name plus
 * idSistema into a company label through LojaDescricao. Each derived getter returns an empty
 * string when its source data is missing, rather than throwing.
 */
package welvivio.ultimate.model;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class TransferenciaPedidoObjeto {
    private static final DateTimeFormatter DATA_HORA_VIEW = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    /**
     * "R$ " is a literal prefix and there are always two decimals with no grouping: 1234.5 prints
     * as "R$ 1234.50", using the default locale's decimal separator.
     */
    private static final DecimalFormat VALOR_VIEW = new DecimalFormat("R$ 0.00");

    private Long idTransfPedido;
    private Integer idGrupo;
    private String idSistema;
    private String nomeGrupo;
    private String nomeLoja;
    private Integer serialLoja;
    private Integer status;
    private Integer numeroPedido;
    private String emissao;
    private BigDecimal valorliq;
    private String xml;

    public Long getIdTransfPedido() { return idTransfPedido; }
    public void setIdTransfPedido(Long idTransfPedido) { this.idTransfPedido = idTransfPedido; }
    public Integer getIdGrupo() { return idGrupo; }
    public void setIdGrupo(Integer idGrupo) { this.idGrupo = idGrupo; }
    public String getIdSistema() { return idSistema; }
    public void setIdSistema(String idSistema) { this.idSistema = idSistema; }
    public String getNomeGrupo() { return nomeGrupo; }
    public void setNomeGrupo(String nomeGrupo) { this.nomeGrupo = nomeGrupo; }
    public String getNomeLoja() { return nomeLoja; }
    public void setNomeLoja(String nomeLoja) { this.nomeLoja = nomeLoja; }
    public Integer getSerialLoja() { return serialLoja; }
    public void setSerialLoja(Integer serialLoja) { this.serialLoja = serialLoja; }
    public Integer getStatus() { return status; }
    public void setStatus(Integer status) { this.status = status; }
    public Integer getNumeroPedido() { return numeroPedido; }
    public void setNumeroPedido(Integer numeroPedido) { this.numeroPedido = numeroPedido; }
    public String getEmissao() { return emissao; }
    public void setEmissao(String emissao) { this.emissao = emissao; }
    public BigDecimal getValorliq() { return valorliq; }
    public void setValorliq(BigDecimal valorliq) { this.valorliq = valorliq; }
    public String getXml() { return xml; }
    public void setXml(String xml) { this.xml = xml; }

    /**
     * Codes 1 to 6 have labels; any other code, such as 9, is shown as its number "9".
     */
    public String getStatusDescricao() {
        if (status == null) return "";
        return switch (status) {
            case 1 -> "NOVO";
            case 2 -> "IMPRESSO";
            case 3 -> "TRANSFERÊNCIA ABERTA";
            case 4 -> "TRANSFERÊNCIA ABERTA - OK";
            case 5 -> "TRANSFERÊNCIA DE ORÇAMENTO";
            case 6 -> "TRANSFERÊNCIA DE ORÇAMENTO - OK";
            default -> String.valueOf(status);
        };
    }

    public String getEmissaoFormatada() {
        if (emissao == null || emissao.isBlank()) return "";
        try {
            // Expects an ISO local date-time without an offset; a value with an offset, or a date
            // alone, fails to parse and is returned as raw text. Seconds are dropped.
            return LocalDateTime.parse(emissao).format(DATA_HORA_VIEW);
        } catch (Exception ignored) {
            return emissao;
        }
    }

    public String getValorLiquidoFormatado() {
        return valorliq == null ? "" : VALOR_VIEW.format(valorliq);
    }

    public String getEmpresa() {
        // The store name is used unless it is null or blank, in which case the group name is used:
        // with nomeLoja "", nomeGrupo "Centro" and idSistema "42", the result is "Centro (42)".
        return LojaDescricao.formatar(nomeLoja != null && !nomeLoja.isBlank() ? nomeLoja : nomeGrupo, idSistema);
    }
}
