/*
 * Holds one inventory row read from JSON and turns it into the text cells of a report table.
 * Jackson fills the fields through the setters and skips properties the class does not declare.
 * The plain getters return the stored values, which may be null. The derived getters read those
 * same fields and pass each number through zero(), so a missing number acts as 0. Totals and text
 * are computed on every call and nothing is cached, so any setter change shows up in all derived
 * values at once.
 */
package welvivio.ultimate.inventario.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import core.produto.FuncaoMargem;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import welvivio.ultimate.model.LojaDescricao;

/**
 * Item do inventário de uma loja do grupo, como a API do Welvivio o devolve (os campos que a
 * sincronização de inventário envia). Os getters *Formatado(a) dão o texto da tabela e nunca
 * devolvem null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InventarioRelatorioObjeto {

    /**
     * Used only by getAlteradoEmFormatado: day/month/four-digit year and 24-hour time, with
     * seconds dropped.
     */
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    /**
     * One Brazilian-real formatter is shared by every instance. Its locale is fixed, so the output
     * does not depend on the JVM default, and it rounds amounts to two decimals.
     */
    private static final NumberFormat MOEDA = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    private Long idProdutoLocal;
    private String codigoProduto;
    private String codigoBarras;
    private String produto;
    private String grupo;
    private String unidade;
    private String ncm;
    private String cest;
    private String cfop;
    private String localizacao;
    private String segmento;
    private String fabricante;
    private BigDecimal comissao;
    private String fornecedor;
    private BigDecimal quantidade;
    private BigDecimal custoMedio;
    private BigDecimal precoVenda;
    /**
     * Kept as the text received and parsed only when getAlteradoEmFormatado runs, so a malformed
     * value cannot fail deserialization.
     */
    private String alteradoEm;
    /**
     * Wrapper Booleans stay null when the JSON omits them, so callers must check for null before
     * unboxing.
     */
    private Boolean controlaEstoque;
    private Boolean ativo;
    private Boolean possuiVinculoEstoque;
    private String nomeGrupo;
    private String nomeLoja;
    private String idSistema;

    public Long getIdProdutoLocal() {
        return idProdutoLocal;
    }

    public void setIdProdutoLocal(Long idProdutoLocal) {
        this.idProdutoLocal = idProdutoLocal;
    }

    public String getCodigoProduto() {
        return codigoProduto;
    }

    public void setCodigoProduto(String codigoProduto) {
        this.codigoProduto = codigoProduto;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public String getCest() {
        return cest;
    }

    public void setCest(String cest) {
        this.cest = cest;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public String getLocalizacao() {
        return localizacao;
    }

    public void setLocalizacao(String localizacao) {
        this.localizacao = localizacao;
    }

    public String getSegmento() {
        return segmento;
    }

    public void setSegmento(String segmento) {
        this.segmento = segmento;
    }

    public String getFabricante() {
        return fabricante;
    }

    public void setFabricante(String fabricante) {
        this.fabricante = fabricante;
    }

    public BigDecimal getComissao() {
        return comissao;
    }

    public void setComissao(BigDecimal comissao) {
        this.comissao = comissao;
    }

    public String getFornecedor() {
        return fornecedor;
    }

    public void setFornecedor(String fornecedor) {
        this.fornecedor = fornecedor;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getCustoMedio() {
        return custoMedio;
    }

    public void setCustoMedio(BigDecimal custoMedio) {
        this.custoMedio = custoMedio;
    }

    public BigDecimal getPrecoVenda() {
        return precoVenda;
    }

    public void setPrecoVenda(BigDecimal precoVenda) {
        this.precoVenda = precoVenda;
    }

    public String getAlteradoEm() {
        return alteradoEm;
    }

    public void setAlteradoEm(String alteradoEm) {
        this.alteradoEm = alteradoEm;
    }

    public Boolean getControlaEstoque() {
        return controlaEstoque;
    }

    public void setControlaEstoque(Boolean controlaEstoque) {
        this.controlaEstoque = controlaEstoque;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public Boolean getPossuiVinculoEstoque() {
        return possuiVinculoEstoque;
    }

    public void setPossuiVinculoEstoque(Boolean possuiVinculoEstoque) {
        this.possuiVinculoEstoque = possuiVinculoEstoque;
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

    /**
     * Second names for produto and grupo, with no setters of their own; they always follow
     * setProduto and setGrupo.
     */
    public String getNomeProduto() {
        return produto;
    }

    public String getCaracteristica() {
        return grupo;
    }

    /**
     * Quantity times average cost; a missing value counts as zero, so this is never null.
     */
    public BigDecimal getCustoTotal() {
        // No rounding happens here: the product's scale is the sum of both scales, so 2.5 × 4.20
        // gives 10.500.
        return zero(quantidade).multiply(zero(custoMedio));
    }

    /**
     * A missing sale price yields 0, not null, in the same way as a missing quantity.
     */
    public BigDecimal getPrecoTotal() {
        return zero(quantidade).multiply(zero(precoVenda));
    }

    public String getQuantidadeFormatada() {
        // Trailing zeros are stripped and the point becomes a comma: 12.500 gives "12,5", and 100
        // gives "100" because toPlainString writes no exponent. Null gives "0". No thousands
        // grouping is added.
        return zero(quantidade).stripTrailingZeros().toPlainString().replace('.', ',');
    }

    public String getCustoMedioFormatado() {
        // A missing average cost shows as a zero amount, not as an empty cell.
        return MOEDA.format(zero(custoMedio));
    }

    public String getPrecoVendaFormatado() {
        return MOEDA.format(zero(precoVenda));
    }

    public String getCustoTotalFormatado() {
        // The full-scale product from getCustoTotal is rounded only at this point, by the currency
        // formatter.
        return MOEDA.format(getCustoTotal());
    }

    public String getPrecoTotalFormatado() {
        return MOEDA.format(getPrecoTotal());
    }

    /**
     * The same margin as the local inventory report: a cost of zero or less is taken as 0.001.
     */
    public String getMargemFormatada() {
        // zero() runs before the comparison, so a null cost also takes the 0.001 branch.
        // custoMedio itself is used only when it is positive, so it is never null here.
        BigDecimal custo = zero(custoMedio).compareTo(BigDecimal.ZERO) <= 0 ? new BigDecimal("0.001") : custoMedio;
        // The ratio returned by FuncaoMargem is scaled by 100 to read as a percent. A null price
        // enters as 0.
        BigDecimal margem = FuncaoMargem.margemProdutoAtravesPrecoCusto(zero(precoVenda), custo)
                .multiply(new BigDecimal("100"));
        // A new DecimalFormat is made on each call. Its decimal separator comes from the JVM
        // default locale, unlike MOEDA.
        return new DecimalFormat("0.00").format(margem) + "%";
    }

    public String getComissaoFormatada() {
        // Unlike the margin, the commission is not multiplied by 100: a stored 5 shows as 5.00
        // followed by "%".
        return new DecimalFormat("0.00").format(zero(comissao)) + "%";
    }

    public String getLojaDescricao() {
        // A null or blank store name falls back to the group name; idSistema is passed in both
        // cases.
        return LojaDescricao.formatar(nomeLoja == null || nomeLoja.isBlank() ? nomeGrupo : nomeLoja, idSistema);
    }

    /**
     * Text that is not an ISO local date-time is shown unchanged.
     */
    public String getAlteradoEmFormatado() {
        // Null or whitespace-only text gives an empty cell instead of the word null.
        if (alteradoEm == null || alteradoEm.isBlank()) {
            return "";
        }
        try {
            // LocalDateTime.parse needs the ISO form with a 'T' between date and time. A value
            // with a space there fails and is returned as it came.
            return LocalDateTime.parse(alteradoEm).format(DATA_HORA);
        } catch (Exception ignored) {
            return alteradoEm;
        }
    }

    /**
     * Shared by every computed getter, so a number missing from the JSON acts as zero instead of
     * causing a NullPointerException.
     */
    private static BigDecimal zero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
