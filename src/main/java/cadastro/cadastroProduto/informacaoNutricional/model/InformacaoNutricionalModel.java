/*
 * Holds one nutrition-facts sheet as a mutable bean. Every field is read and written only through
 * plain accessors, with no validation, defaults or arithmetic between fields. Each nutrient is
 * kept twice: once per portion and once per 100 reference units. A matching naoContem flag sits
 * beside most of them. The class never derives one value from another, so whoever fills the object
 * keeps them consistent. Wrapper types can be null, while primitives read as false or 0 until set.
 * No equals or hashCode is declared, so two sheets compare by identity.
 */
package cadastro.cadastroProduto.informacaoNutricional.model;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * Ficha de informação nutricional: valores por porção e por 100 g/ml, gravados pelo dao e
 * editados na tela da ficha.
 */
public class InformacaoNutricionalModel {

    /**
     * Null until a value is set, so being an Integer it can tell a sheet with no id apart from one
     * whose id is 0.
     */
    private Integer idInfNutricional;
    /**
     * Kept here on its own, separate from ProdutoModel's idProduto. Attaching this sheet to a
     * product with setInformacaoNutricionalDetalhada does not copy the id either way.
     */
    private Integer idProduto;
    private String nomeFicha;
    /**
     * Primitive, so a newly built sheet reads as inactive until setAtivo(true) is called.
     */
    private boolean ativo;
    /**
     * Plain int that starts at 0. The class only stores the count and never changes it by itself.
     */
    private int quantidadeProdutosVinculados;
    /**
     * Portion size is an Integer, so an amount such as 12.5 cannot be held here, unlike the
     * BigDecimal nutrient values. Null means not filled.
     */
    private Integer quantidadePorcao;
    /**
     * These measure fields are kept as numeric codes, and this class holds no mapping from code to
     * text.
     */
    private Integer unidadePorcao;
    private Integer medidaCaseira;
    private Integer fracaoMedidaCaseira;
    /**
     * Only a stored choice. Both fracaoMedidaCaseira and the custom text stay set at the same
     * time, and neither is cleared when the other is chosen, so readers must check this flag to
     * know which one applies.
     */
    private boolean usarFracaoPersonalizada;
    private String fracaoMedidaCaseiraPersonalizada;
    private Integer descricaoMedidaCaseira;
    /**
     * BigDecimal, so a value such as 2.5 portions stays exact. Setting
     * calcularPorcoesAutomaticamente does not make this class compute it.
     */
    private BigDecimal porcoesPorEmbalagem;
    private boolean calcularPorcoesAutomaticamente;
    /**
     * A single Integer code for the unit of every ...100 field, so all per-100 values on a sheet
     * share the same unit.
     */
    private Integer unidadeReferencia100;
    /**
     * Energy is the only nutrient held as Integer, so per-portion and per-100 energy carry whole
     * numbers only. The other nutrients keep decimals exactly in BigDecimal.
     */
    private Integer valorEnergetico;
    private Integer valorEnergetico100;
    /**
     * From here each nutrient comes as a pair: the per-portion value, then its ...100 counterpart.
     * For example, setting carboidrato to 15 leaves carboidrato100 as it was, since nothing links
     * the two.
     */
    private BigDecimal carboidrato;
    private BigDecimal carboidrato100;
    private BigDecimal acucaresTotais;
    private BigDecimal acucaresTotais100;
    private BigDecimal acucaresAdicionados;
    private BigDecimal acucaresAdicionados100;
    private BigDecimal proteina;
    private BigDecimal proteina100;
    private BigDecimal gorduraTotal;
    private BigDecimal gorduraTotal100;
    private BigDecimal gorduraSaturada;
    private BigDecimal gorduraSaturada100;
    private BigDecimal gorduraTrans;
    private BigDecimal gorduraTrans100;
    private BigDecimal fibraAlimentar;
    private BigDecimal fibraAlimentar100;
    private BigDecimal sodio;
    private BigDecimal sodio100;
    /**
     * Kept apart from the lactose and galactose values below. Those fields keep whatever was last
     * set, whether this flag is true or false.
     */
    private boolean imprimirLactoseGalactose;
    private BigDecimal lactose;
    private BigDecimal lactose100;
    private BigDecimal galactose;
    private BigDecimal galactose100;
    /**
     * The naoContem flags are independent of their values. Turning naoContemSodio on keeps sodio
     * and sodio100 as they were, so any clearing or hiding is up to the caller. The sugars,
     * lactose and galactose have no flag of their own.
     */
    private boolean naoContemValorEnergetico;
    private boolean naoContemCarboidrato;
    private boolean naoContemProteina;
    private boolean naoContemGorduraTotal;
    private boolean naoContemGorduraSaturada;
    private boolean naoContemGorduraTrans;
    private boolean naoContemFibraAlimentar;
    private boolean naoContemSodio;
    private String observacao;
    /**
     * Both timestamps are null until set and keep their UTC offset. OffsetDateTime is immutable,
     * so handing out the stored reference lets no caller alter it.
     */
    private OffsetDateTime dataHora;
    private OffsetDateTime atualizacao;

    public Integer getIdInfNutricional() {
        return idInfNutricional;
    }

    public void setIdInfNutricional(Integer idInfNutricional) {
        this.idInfNutricional = idInfNutricional;
    }

    public Integer getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(Integer idProduto) {
        this.idProduto = idProduto;
    }

    public String getNomeFicha() {
        return nomeFicha;
    }

    public void setNomeFicha(String nomeFicha) {
        this.nomeFicha = nomeFicha;
    }

    public boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public int getQuantidadeProdutosVinculados() {
        return quantidadeProdutosVinculados;
    }

    public void setQuantidadeProdutosVinculados(int quantidadeProdutosVinculados) {
        this.quantidadeProdutosVinculados = quantidadeProdutosVinculados;
    }

    public Integer getQuantidadePorcao() {
        return quantidadePorcao;
    }

    public void setQuantidadePorcao(Integer quantidadePorcao) {
        this.quantidadePorcao = quantidadePorcao;
    }

    public Integer getUnidadePorcao() {
        return unidadePorcao;
    }

    public void setUnidadePorcao(Integer unidadePorcao) {
        this.unidadePorcao = unidadePorcao;
    }

    public Integer getMedidaCaseira() {
        return medidaCaseira;
    }

    public void setMedidaCaseira(Integer medidaCaseira) {
        this.medidaCaseira = medidaCaseira;
    }

    public Integer getFracaoMedidaCaseira() {
        return fracaoMedidaCaseira;
    }

    public void setFracaoMedidaCaseira(Integer fracaoMedidaCaseira) {
        this.fracaoMedidaCaseira = fracaoMedidaCaseira;
    }

    public boolean isUsarFracaoPersonalizada() {
        return usarFracaoPersonalizada;
    }

    public void setUsarFracaoPersonalizada(boolean usarFracaoPersonalizada) {
        this.usarFracaoPersonalizada = usarFracaoPersonalizada;
    }

    public String getFracaoMedidaCaseiraPersonalizada() {
        return fracaoMedidaCaseiraPersonalizada;
    }

    /**
     * Accepts any string, including null or empty, with no format check.
     */
    public void setFracaoMedidaCaseiraPersonalizada(String fracaoMedidaCaseiraPersonalizada) {
        this.fracaoMedidaCaseiraPersonalizada = fracaoMedidaCaseiraPersonalizada;
    }

    public Integer getDescricaoMedidaCaseira() {
        return descricaoMedidaCaseira;
    }

    public void setDescricaoMedidaCaseira(Integer descricaoMedidaCaseira) {
        this.descricaoMedidaCaseira = descricaoMedidaCaseira;
    }

    /**
     * Returns the stored reference. BigDecimal is immutable, so a caller cannot change the sheet
     * through the returned value.
     */
    public BigDecimal getPorcoesPorEmbalagem() {
        return porcoesPorEmbalagem;
    }

    public void setPorcoesPorEmbalagem(BigDecimal porcoesPorEmbalagem) {
        this.porcoesPorEmbalagem = porcoesPorEmbalagem;
    }

    public boolean isCalcularPorcoesAutomaticamente() {
        return calcularPorcoesAutomaticamente;
    }

    public void setCalcularPorcoesAutomaticamente(boolean calcularPorcoesAutomaticamente) {
        this.calcularPorcoesAutomaticamente = calcularPorcoesAutomaticamente;
    }

    public Integer getUnidadeReferencia100() {
        return unidadeReferencia100;
    }

    public void setUnidadeReferencia100(Integer unidadeReferencia100) {
        this.unidadeReferencia100 = unidadeReferencia100;
    }

    /**
     * Returns the Integer as stored, so a caller that unboxes it to int gets a
     * NullPointerException when no energy value was set.
     */
    public Integer getValorEnergetico() {
        return valorEnergetico;
    }

    public void setValorEnergetico(Integer valorEnergetico) {
        this.valorEnergetico = valorEnergetico;
    }

    public Integer getValorEnergetico100() {
        return valorEnergetico100;
    }

    public void setValorEnergetico100(Integer valorEnergetico100) {
        this.valorEnergetico100 = valorEnergetico100;
    }

    public BigDecimal getCarboidrato() {
        return carboidrato;
    }

    public void setCarboidrato(BigDecimal carboidrato) {
        this.carboidrato = carboidrato;
    }

    public BigDecimal getCarboidrato100() {
        return carboidrato100;
    }

    public void setCarboidrato100(BigDecimal carboidrato100) {
        this.carboidrato100 = carboidrato100;
    }

    public BigDecimal getAcucaresTotais() {
        return acucaresTotais;
    }

    public void setAcucaresTotais(BigDecimal acucaresTotais) {
        this.acucaresTotais = acucaresTotais;
    }

    public BigDecimal getAcucaresTotais100() {
        return acucaresTotais100;
    }

    public void setAcucaresTotais100(BigDecimal acucaresTotais100) {
        this.acucaresTotais100 = acucaresTotais100;
    }

    public BigDecimal getAcucaresAdicionados() {
        return acucaresAdicionados;
    }

    public void setAcucaresAdicionados(BigDecimal acucaresAdicionados) {
        this.acucaresAdicionados = acucaresAdicionados;
    }

    public BigDecimal getAcucaresAdicionados100() {
        return acucaresAdicionados100;
    }

    public void setAcucaresAdicionados100(BigDecimal acucaresAdicionados100) {
        this.acucaresAdicionados100 = acucaresAdicionados100;
    }

    public BigDecimal getProteina() {
        return proteina;
    }

    public void setProteina(BigDecimal proteina) {
        this.proteina = proteina;
    }

    public BigDecimal getProteina100() {
        return proteina100;
    }

    public void setProteina100(BigDecimal proteina100) {
        this.proteina100 = proteina100;
    }

    public BigDecimal getGorduraTotal() {
        return gorduraTotal;
    }

    public void setGorduraTotal(BigDecimal gorduraTotal) {
        this.gorduraTotal = gorduraTotal;
    }

    public BigDecimal getGorduraTotal100() {
        return gorduraTotal100;
    }

    public void setGorduraTotal100(BigDecimal gorduraTotal100) {
        this.gorduraTotal100 = gorduraTotal100;
    }

    public BigDecimal getGorduraSaturada() {
        return gorduraSaturada;
    }

    public void setGorduraSaturada(BigDecimal gorduraSaturada) {
        this.gorduraSaturada = gorduraSaturada;
    }

    public BigDecimal getGorduraSaturada100() {
        return gorduraSaturada100;
    }

    public void setGorduraSaturada100(BigDecimal gorduraSaturada100) {
        this.gorduraSaturada100 = gorduraSaturada100;
    }

    public BigDecimal getGorduraTrans() {
        return gorduraTrans;
    }

    public void setGorduraTrans(BigDecimal gorduraTrans) {
        this.gorduraTrans = gorduraTrans;
    }

    public BigDecimal getGorduraTrans100() {
        return gorduraTrans100;
    }

    public void setGorduraTrans100(BigDecimal gorduraTrans100) {
        this.gorduraTrans100 = gorduraTrans100;
    }

    public BigDecimal getFibraAlimentar() {
        return fibraAlimentar;
    }

    public void setFibraAlimentar(BigDecimal fibraAlimentar) {
        this.fibraAlimentar = fibraAlimentar;
    }

    public BigDecimal getFibraAlimentar100() {
        return fibraAlimentar100;
    }

    public void setFibraAlimentar100(BigDecimal fibraAlimentar100) {
        this.fibraAlimentar100 = fibraAlimentar100;
    }

    public BigDecimal getSodio() {
        return sodio;
    }

    public void setSodio(BigDecimal sodio) {
        this.sodio = sodio;
    }

    public BigDecimal getSodio100() {
        return sodio100;
    }

    public void setSodio100(BigDecimal sodio100) {
        this.sodio100 = sodio100;
    }

    public boolean isImprimirLactoseGalactose() {
        return imprimirLactoseGalactose;
    }

    public void setImprimirLactoseGalactose(boolean imprimirLactoseGalactose) {
        this.imprimirLactoseGalactose = imprimirLactoseGalactose;
    }

    public BigDecimal getLactose() {
        return lactose;
    }

    public void setLactose(BigDecimal lactose) {
        this.lactose = lactose;
    }

    public BigDecimal getLactose100() {
        return lactose100;
    }

    public void setLactose100(BigDecimal lactose100) {
        this.lactose100 = lactose100;
    }

    public BigDecimal getGalactose() {
        return galactose;
    }

    public void setGalactose(BigDecimal galactose) {
        this.galactose = galactose;
    }

    public BigDecimal getGalactose100() {
        return galactose100;
    }

    public void setGalactose100(BigDecimal galactose100) {
        this.galactose100 = galactose100;
    }

    public boolean isNaoContemValorEnergetico() {
        return naoContemValorEnergetico;
    }

    public void setNaoContemValorEnergetico(boolean naoContemValorEnergetico) {
        this.naoContemValorEnergetico = naoContemValorEnergetico;
    }

    public boolean isNaoContemCarboidrato() {
        return naoContemCarboidrato;
    }

    public void setNaoContemCarboidrato(boolean naoContemCarboidrato) {
        this.naoContemCarboidrato = naoContemCarboidrato;
    }

    public boolean isNaoContemProteina() {
        return naoContemProteina;
    }

    public void setNaoContemProteina(boolean naoContemProteina) {
        this.naoContemProteina = naoContemProteina;
    }

    public boolean isNaoContemGorduraTotal() {
        return naoContemGorduraTotal;
    }

    public void setNaoContemGorduraTotal(boolean naoContemGorduraTotal) {
        this.naoContemGorduraTotal = naoContemGorduraTotal;
    }

    public boolean isNaoContemGorduraSaturada() {
        return naoContemGorduraSaturada;
    }

    public void setNaoContemGorduraSaturada(boolean naoContemGorduraSaturada) {
        this.naoContemGorduraSaturada = naoContemGorduraSaturada;
    }

    public boolean isNaoContemGorduraTrans() {
        return naoContemGorduraTrans;
    }

    public void setNaoContemGorduraTrans(boolean naoContemGorduraTrans) {
        this.naoContemGorduraTrans = naoContemGorduraTrans;
    }

    public boolean isNaoContemFibraAlimentar() {
        return naoContemFibraAlimentar;
    }

    public void setNaoContemFibraAlimentar(boolean naoContemFibraAlimentar) {
        this.naoContemFibraAlimentar = naoContemFibraAlimentar;
    }

    public boolean isNaoContemSodio() {
        return naoContemSodio;
    }

    public void setNaoContemSodio(boolean naoContemSodio) {
        this.naoContemSodio = naoContemSodio;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public OffsetDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(OffsetDateTime dataHora) {
        this.dataHora = dataHora;
    }

    public OffsetDateTime getAtualizacao() {
        return atualizacao;
    }

    /**
     * A setter call on any other field does not touch atualizacao. The caller sets it explicitly.
     */
    public void setAtualizacao(OffsetDateTime atualizacao) {
        this.atualizacao = atualizacao;
    }
}
