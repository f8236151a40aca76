/*
 * A Lombok bean with no logic that carries one spreadsheet product between the import service and
 * the DAO. Apart from codigoBarras, every field starts null, including all BigDecimal quantities,
 * prices and tax rates, so code reading it must allow for columns the sheet did not supply.
 * Monetary and numeric values use BigDecimal, which keeps spreadsheet decimals exact.
 */
package administrativo.excel.model;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * Produto montado de uma linha da planilha (ProdutoService) e gravado por ImportacaoProdutoDAO.
 * Os campos *Inicial guardam o preço, custo e quantidade que o produto já tinha no banco, lidos
 * antes de um update. codigoBarras começa vazio: sem a coluna, o produto recebe código gerado.
 */
@Getter
@Setter
public class Produto {
    private int idProduto;
    private String nome;
    private String caracteristica;
    private String codigoBarras = "";
    private String codigoInterno;
    private BigDecimal quantidade;
    private String unidComercial;
    private BigDecimal custo;
    private BigDecimal preco;
    private String ncm;
    private String cest;
    private String cfop;
    /**
     * BigDecimal, the same type as Segmento.getIdSegmento, so the value can be copied across
     * without conversion.
     */
    private BigDecimal idSegmento;
    private String fabricante;
    private String localizacao;
    private BigDecimal habilitar;
    private BigDecimal quantAtacado;
    private BigDecimal precoAtacado;
    private BigDecimal origem;
    private String cstIcms;
    private BigDecimal aliqIcms;
    private String cstPis;
    private BigDecimal aliqPis;
    private String cstCofins;
    private BigDecimal aliqCofins;
    private String codBeneficioFiscal;
    private BigDecimal redBCICMS;
    private BigDecimal aliqIcmsST;
    private BigDecimal redBCICMSST;
    private BigDecimal addBCICMSST;
    private BigDecimal custoInicial;
    private BigDecimal precoInicial;
    private BigDecimal quantidadeInicial;
}
