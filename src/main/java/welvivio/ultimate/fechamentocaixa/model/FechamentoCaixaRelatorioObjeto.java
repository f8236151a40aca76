/*
 * Holds one cash-register closing record as read from JSON, plus read-only getters that turn its
 * raw values into display text. Plain getters and setters are what Jackson binds to, and the
 * formatted getters only read those fields, so they reflect whatever was last set. Dates stay as
 * the raw strings from the payload and are only parsed when a formatted getter is called. Money
 * values are formatted as Brazilian currency, with null shown as zero.
 */
package welvivio.ultimate.fechamentocaixa.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import welvivio.ultimate.model.LojaDescricao;

/**
 * Unknown JSON keys are skipped rather than failing, so the payload may carry fields this class
 * does not declare.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FechamentoCaixaRelatorioObjeto {

    /**
     * DateTimeFormatter is immutable, so one static instance serves every record; the pattern
     * keeps minutes and drops seconds and fractions.
     */
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /**
     * The pt-BR locale puts the real symbol first, uses dot thousands and comma decimals, and
     * always shows two decimals. For example, 1234.5 becomes R$ 1.234,50. The space after the
     * symbol depends on the JDK's locale data.
     */
    private static final NumberFormat MOEDA =
            NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    /**
     * Jackson uses this id as the key when listar merges pages, so records without it are dropped
     * there.
     */
    private Long idFechamentoCaixa;
    private Integer idGrupo;
    private String nomeGrupo;
    private String nomeLoja;
    private Integer serialLoja;
    private String idSistema;

    private Integer idFechamentoLocal;

    private Integer idOperador;
    private String nomeOperador;

    private Integer idResponsavel;
    private String nomeResponsavel;

    /**
     * Kept as text so a value that is not ISO local date-time still reaches the screen through
     * dataHora's fallback.
     */
    private String abertura;
    private String fechamento;

    private BigDecimal faturamento;
    private BigDecimal crediario;
    private BigDecimal faturamentoLiquido;
    private BigDecimal trocoNoCaixa;
    private BigDecimal recPospago;
    private BigDecimal sangria;
    private BigDecimal totalEmCaixa;

    /**
     * Jackson takes the JSON property name from the setter, so setdBanco binds the key "dBanco".
     * The same holds for the f and q groups. Renaming an accessor changes the expected key.
     */
    private BigDecimal dBanco;
    private BigDecimal dVr;
    private BigDecimal dCredito;
    private BigDecimal dDebito;
    private BigDecimal dDinheiro;

    private BigDecimal fBanco;
    private BigDecimal fVr;
    private BigDecimal fCredito;
    private BigDecimal fDebito;
    private BigDecimal fDinheiro;

    private BigDecimal qBanco;
    private BigDecimal qVr;
    private BigDecimal qCredito;
    private BigDecimal qDebito;
    private BigDecimal qDinheiro;

    private String ocorrencia;
    /**
     * Free-form map that holds whatever the JSON object contains under this key, with values typed
     * as Jackson decides (maps, lists, numbers, strings).
     */
    private Map<String, Object> dadosEvento;
    /**
     * Unlike abertura and fechamento, this timestamp has no formatted getter and is exposed only
     * as received.
     */
    private String criadoEm;

    public Long getIdFechamentoCaixa() {
        return idFechamentoCaixa;
    }

    public void setIdFechamentoCaixa(Long idFechamentoCaixa) {
        this.idFechamentoCaixa = idFechamentoCaixa;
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

    public Integer getSerialLoja() {
        return serialLoja;
    }

    public void setSerialLoja(Integer serialLoja) {
        this.serialLoja = serialLoja;
    }

    public String getIdSistema() {
        return idSistema;
    }

    public void setIdSistema(String idSistema) {
        this.idSistema = idSistema;
    }

    public Integer getIdFechamentoLocal() {
        return idFechamentoLocal;
    }

    public void setIdFechamentoLocal(Integer idFechamentoLocal) {
        this.idFechamentoLocal = idFechamentoLocal;
    }

    public Integer getIdOperador() {
        return idOperador;
    }

    public void setIdOperador(Integer idOperador) {
        this.idOperador = idOperador;
    }

    public String getNomeOperador() {
        return nomeOperador;
    }

    public void setNomeOperador(String nomeOperador) {
        this.nomeOperador = nomeOperador;
    }

    public Integer getIdResponsavel() {
        return idResponsavel;
    }

    public void setIdResponsavel(Integer idResponsavel) {
        this.idResponsavel = idResponsavel;
    }

    public String getNomeResponsavel() {
        return nomeResponsavel;
    }

    public void setNomeResponsavel(String nomeResponsavel) {
        this.nomeResponsavel = nomeResponsavel;
    }

    public String getAbertura() {
        return abertura;
    }

    public void setAbertura(String abertura) {
        this.abertura = abertura;
    }

    public String getFechamento() {
        return fechamento;
    }

    public void setFechamento(String fechamento) {
        this.fechamento = fechamento;
    }

    public BigDecimal getFaturamento() {
        return faturamento;
    }

    public void setFaturamento(BigDecimal faturamento) {
        this.faturamento = faturamento;
    }

    public BigDecimal getCrediario() {
        return crediario;
    }

    public void setCrediario(BigDecimal crediario) {
        this.crediario = crediario;
    }

    public BigDecimal getFaturamentoLiquido() {
        return faturamentoLiquido;
    }

    public void setFaturamentoLiquido(BigDecimal faturamentoLiquido) {
        this.faturamentoLiquido = faturamentoLiquido;
    }

    public BigDecimal getTrocoNoCaixa() {
        return trocoNoCaixa;
    }

    public void setTrocoNoCaixa(BigDecimal trocoNoCaixa) {
        this.trocoNoCaixa = trocoNoCaixa;
    }

    public BigDecimal getRecPospago() {
        return recPospago;
    }

    public void setRecPospago(BigDecimal recPospago) {
        this.recPospago = recPospago;
    }

    public BigDecimal getSangria() {
        return sangria;
    }

    public void setSangria(BigDecimal sangria) {
        this.sangria = sangria;
    }

    public BigDecimal getTotalEmCaixa() {
        return totalEmCaixa;
    }

    public void setTotalEmCaixa(BigDecimal totalEmCaixa) {
        this.totalEmCaixa = totalEmCaixa;
    }

    public BigDecimal getdBanco() {
        return dBanco;
    }

    public void setdBanco(BigDecimal dBanco) {
        this.dBanco = dBanco;
    }

    public BigDecimal getdVr() {
        return dVr;
    }

    public void setdVr(BigDecimal dVr) {
        this.dVr = dVr;
    }

    public BigDecimal getdCredito() {
        return dCredito;
    }

    public void setdCredito(BigDecimal dCredito) {
        this.dCredito = dCredito;
    }

    public BigDecimal getdDebito() {
        return dDebito;
    }

    public void setdDebito(BigDecimal dDebito) {
        this.dDebito = dDebito;
    }

    public BigDecimal getdDinheiro() {
        return dDinheiro;
    }

    public void setdDinheiro(BigDecimal dDinheiro) {
        this.dDinheiro = dDinheiro;
    }

    public BigDecimal getfBanco() {
        return fBanco;
    }

    public void setfBanco(BigDecimal fBanco) {
        this.fBanco = fBanco;
    }

    public BigDecimal getfVr() {
        return fVr;
    }

    public void setfVr(BigDecimal fVr) {
        this.fVr = fVr;
    }

    public BigDecimal getfCredito() {
        return fCredito;
    }

    public void setfCredito(BigDecimal fCredito) {
        this.fCredito = fCredito;
    }

    public BigDecimal getfDebito() {
        return fDebito;
    }

    public void setfDebito(BigDecimal fDebito) {
        this.fDebito = fDebito;
    }

    public BigDecimal getfDinheiro() {
        return fDinheiro;
    }

    public void setfDinheiro(BigDecimal fDinheiro) {
        this.fDinheiro = fDinheiro;
    }

    public BigDecimal getqBanco() {
        return qBanco;
    }

    public void setqBanco(BigDecimal qBanco) {
        this.qBanco = qBanco;
    }

    public BigDecimal getqVr() {
        return qVr;
    }

    public void setqVr(BigDecimal qVr) {
        this.qVr = qVr;
    }

    public BigDecimal getqCredito() {
        return qCredito;
    }

    public void setqCredito(BigDecimal qCredito) {
        this.qCredito = qCredito;
    }

    public BigDecimal getqDebito() {
        return qDebito;
    }

    public void setqDebito(BigDecimal qDebito) {
        this.qDebito = qDebito;
    }

    public BigDecimal getqDinheiro() {
        return qDinheiro;
    }

    public void setqDinheiro(BigDecimal qDinheiro) {
        this.qDinheiro = qDinheiro;
    }

    public String getOcorrencia() {
        return ocorrencia;
    }

    public void setOcorrencia(String ocorrencia) {
        this.ocorrencia = ocorrencia;
    }

    public Map<String, Object> getDadosEvento() {
        return dadosEvento;
    }

    public void setDadosEvento(Map<String, Object> dadosEvento) {
        this.dadosEvento = dadosEvento;
    }

    public String getCriadoEm() {
        return criadoEm;
    }

    public void setCriadoEm(String criadoEm) {
        this.criadoEm = criadoEm;
    }

    /**
     * Returns "" when abertura is null or blank, the dd/MM/yyyy HH:mm form when it parses, and the
     * original text otherwise.
     */
    public String getAberturaFormatada() {
        return dataHora(abertura);
    }

    public String getFechamentoFormatado() {
        return dataHora(fechamento);
    }

    /**
     * The formatted money getters cover only four of the amounts; the others are exposed only as
     * BigDecimal.
     */
    public String getFaturamentoFormatado() {
        return moeda(faturamento);
    }

    public String getFaturamentoLiquidoFormatado() {
        return moeda(faturamentoLiquido);
    }

    public String getSangriaFormatada() {
        return moeda(sangria);
    }

    public String getTotalEmCaixaFormatado() {
        return moeda(totalEmCaixa);
    }

    /**
     * A null or blank store name falls back to the group name, and that name may itself be null.
     * The system id is passed along unchanged.
     */
    public String getLojaDescricao() {
        return LojaDescricao.formatar(
                nomeLoja == null || nomeLoja.isBlank() ? nomeGrupo : nomeLoja,
                idSistema
        );
    }

    /**
     * LocalDateTime.parse accepts only ISO local date-time, such as yyyy-MM-ddTHH:mm or with
     * seconds. Strings with an offset or zone, a space separator, or a date alone throw. In that
     * case the exception is swallowed and the input is returned as is, so the caller always gets a
     * string.
     */
    private String dataHora(String valor) {
        if (valor == null || valor.isBlank()) {
            return "";
        }

        try {
            return LocalDateTime.parse(valor).format(DATA_HORA);
        } catch (Exception ignored) {
            return valor;
        }
    }

    /**
     * Null amounts print as R$ 0,00 instead of throwing.
     */
    private String moeda(BigDecimal valor) {
        return MOEDA.format(valor == null ? BigDecimal.ZERO : valor);
    }
}
