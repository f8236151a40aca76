/*
 * Holds the rules behind a product grade detail row. It checks cost, sale value and stock, detects
 * duplicate barcodes among the rows, parses and formats the numeric fields, and copies edited
 * values into a GradeProdutoItem upper-cased and trimmed. Null strings are read as empty and null
 * amounts as zero throughout. Failed checks raise ProdutoGradeDetalheException carrying the Campo
 * that failed.
 */
package cadastro.cadastroProduto.service;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.FormatGeral;

import cadastro.cadastroProduto.model.grade.GradeProdutoItem;

import java.math.BigDecimal;
import java.util.List;

public class ProdutoGradeDetalheService {
    private static final BigDecimal VALOR_MINIMO = new BigDecimal("0.01");
    private static final BigDecimal VENDA_MINIMA_COM_ESTOQUE = new BigDecimal("0.02");

    public void validarEstoque(BigDecimal quantidade, BigDecimal custoUni, BigDecimal valorVenda) {
        BigDecimal quant = seguro(quantidade);
        BigDecimal custo = seguro(custoUni);
        BigDecimal venda = seguro(valorVenda);

        // This check runs first, so a cost above the sale value is reported as CUSTO even when the
        // quantity rule also fails.
        if (custo.compareTo(venda) > 0) {
            throw new ProdutoGradeDetalheException("Atenção: Custo Uni maior que o valor de venda", Campo.CUSTO);
        }

        // With stock present the sale value must be at least 0.02: quantity 1 and sale 0.01 throws
        // with QUANTIDADE, while quantity 0 skips this check.
        if (quant.compareTo(BigDecimal.ZERO) > 0 && venda.compareTo(VENDA_MINIMA_COM_ESTOQUE) < 0) {
            throw new ProdutoGradeDetalheException("Atenção: Defina o valor de venda", Campo.QUANTIDADE);
        }
    }

    public boolean codigoRepetido(List<GradeProdutoItem> itens, String codigoBarra, int row) {
        String codigo = nulo(codigoBarra);
        // Returns true when the code is unique. An empty code or a null list counts as unique, and
        // a match in any row other than row returns false.
        if (codigo.equals("") || itens == null) {
            return true;
        }

        for (int i = 0; i < itens.size(); i++) {
            if (i != row && codigo.equals(nulo(itens.get(i).getCodigoBarra()))) {
                return false;
            }
        }
        return true;
    }

    public void atualizarItem(GradeProdutoItem item, Dados dados) {
        item.setProduto(maiusculo(dados.produto()));
        item.setCaracteristica(maiusculo(dados.caracteristica()));
        item.setQuantidade(FormatGeral.format3CasasPonto(dados.quantidade()));
        item.setCusto(FormatGeral.format2CasasPonto(dados.custoUni()));
        item.setFabricante(maiusculo(dados.fabricante()));
        item.setAplicacao(maiusculo(dados.aplicacao()));
        item.setLocalizacao(maiusculo(dados.localizacao()));
        item.setCodigoBarra(maiusculo(dados.codigoBarra()));
        item.setCodigoProduto(nulo(dados.codigoProduto()).toUpperCase().trim());
        item.setUnidadeComercial(maiusculo(dados.ucom()));
    }

    public BigDecimal normalizarQuantidade(String texto) {
        // Blank or unparsable text gives 0, and negatives are clamped to 0.
        BigDecimal quantidade = parse(texto, BigDecimal.ZERO);
        if (quantidade.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }
        return quantidade;
    }

    public BigDecimal normalizarValorMinimo(String texto) {
        // Values below 0.01, including blank or unparsable text, become 0.01, so "0" gives 0.01.
        BigDecimal valor = parse(texto, VALOR_MINIMO);
        if (valor.compareTo(VALOR_MINIMO) < 0) {
            return VALOR_MINIMO;
        }
        return valor;
    }

    public String formatarQuantidadeCampo(BigDecimal valor) {
        return FormatGeral.format3CasasVirgula(seguro(valor));
    }

    public String formatarValorCampo(BigDecimal valor) {
        return FormatGeral.format2CasasVirgula(seguro(valor));
    }

    public String prepararValorParaEdicao(String texto) {
        return FabioUtil.tirarCifrao(nulo(texto)).replace(".", ",");
    }

    public String normalizarUcom(String ucom) {
        String texto = nulo(ucom).trim();
        // Spaces are ignored when counting, so "U " or "" becomes UN while "A B" is kept as A B.
        if (texto.replace(" ", "").length() < 2) {
            return "UN";
        }
        return texto.toUpperCase();
    }

    private BigDecimal parse(String texto, BigDecimal fallback) {
        // Any exception from tirarCifrao or the BigDecimal constructor yields the fallback; "abc",
        // for example, returns it.
        try {
            String valor = FabioUtil.tirarCifrao(nulo(texto));
            if (valor.isBlank()) {
                return fallback;
            }
            return new BigDecimal(valor);
        } catch (Exception e) {
            return fallback;
        }
    }

    private BigDecimal seguro(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private String maiusculo(String texto) {
        return nulo(texto).toUpperCase().trim();
    }

    private String nulo(String texto) {
        return texto == null ? "" : texto;
    }

    public enum Campo {
        CUSTO,
        QUANTIDADE
    }

    public record Dados(
            String produto,
            String caracteristica,
            BigDecimal quantidade,
            BigDecimal custoUni,
            String fabricante,
            String aplicacao,
            String localizacao,
            String codigoBarra,
            String codigoProduto,
            String ucom) {
    }

    /**
     * Extends IllegalArgumentException so callers catching that type also catch these, with
     * getCampo telling which field failed.
     */
    public static class ProdutoGradeDetalheException extends IllegalArgumentException {
        private final Campo campo;

        ProdutoGradeDetalheException(String mensagem, Campo campo) {
            super(mensagem);
            this.campo = campo;
        }

        public Campo getCampo() {
            return campo;
        }
    }
}
