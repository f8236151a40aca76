/*
 * Turns the string rows from the spreadsheet import into Produto objects. Position t of a row is
 * read as the field named by the t-th ColunaSelecionada, and each raw value is cleaned,
 * range-checked or replaced by a default. criarListaQueSeraImportada walks the rows, calls
 * criarProduto for each and drops repeated barcodes. Segment names resolve against the caller's
 * segmentos list, which grows when a new name appears.
 */
package administrativo.excel.service;

import administrativo.excel.dao.ImportacaoProdutoDAO;
import administrativo.excel.model.Produto;
import administrativo.excel.model.Segmento;
import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.Validacao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.ObservableList;

public class ProdutoService {
    private final List<ObservableList<String>> dados;
    private final List<ColunaSelecionada> colunas;
    private final List<Segmento> segmentos;


    public ProdutoService(List<ObservableList<String>> dados, List<ColunaSelecionada> colunas, List<Segmento> segmentos) {
        this.dados = dados;
        this.colunas = colunas;
        this.segmentos = segmentos;
    }


    /**
     * With true, row 0 is imported as data. Example: two rows with the same valid EAN-13 keep only
     * the first, while rows whose barcode was blanked all pass.
     */
    public ArrayList<Produto> criarListaQueSeraImportada(boolean ignorarPrimeiraLinha) {
        ArrayList<Produto> listaProdutos = new ArrayList<>();
        Set<String> codigosBarrasUnicos = new HashSet<>(); // Armazena códigos de barras únicos

        for (int i = 0; i < dados.size(); i++) {
            if (!ignorarPrimeiraLinha && i == 0) {
                continue; // Pula a primeira linha quando ignorarPrimeiraLinha é falso
            }

            Produto produto = criarProduto(i);
            String codigoBarras = produto.getCodigoBarras();

            // Produtos sem código de barras sempre entram; os demais apenas se o código não for repetido
            if (codigoBarras.isEmpty() || codigosBarrasUnicos.add(codigoBarras)) {
                listaProdutos.add(produto);
            }
        }

        return listaProdutos;
    }

    public Produto criarProduto(int linha) {
        Produto produto = new Produto();
        ObservableList<String> linhaDados = dados.get(linha);

        for (int t = 0; t < colunas.size(); t++) {
            String valor = "";  // Valor padrão para evitar NullPointerException
            // A row shorter than the column list, or a null cell, yields "", so each case below
            // falls back to its default.
            if (linhaDados.size() > t && linhaDados.get(t) != null) {
                valor = linhaDados.get(t);
            }

            String nomeColuna = colunas.get(t).getNomeColuna();

            // Names must match exactly, including the double space in the ICMS ST addition label;
            // a name not listed here leaves that field unset.
            switch (nomeColuna) {
                case "PRODUTO" -> produto.setNome(FabioUtil.textoSimples(valor));
                case "CARACTERÍSTICA" -> produto.setCaracteristica(FabioUtil.textoSimples(valor));

                case "CÓDIGO BARRAS" -> {
                    String codBarras = FabioUtil.soNumeros(valor);
                    // An invalid EAN-13 becomes "", which also exempts the product from the
                    // repeated-barcode check.
                    produto.setCodigoBarras(Validacao.isValidoEAN13(codBarras) ? codBarras : "");
                }

                case "CÓDIGO INTERNO" -> produto.setCodigoInterno(FabioUtil.textoSimples(valor));
                case "QUANTIDADE" -> produto.setQuantidade(toBigDecimalSafe(valor, BigDecimal.ZERO));

                case "UNIDADE COMERCIAL" -> {
                    String un = FabioUtil.textoSimples(valor);
                    // Any unit not exactly two characters long, such as "" or "CX12", becomes
                    // "UN"; "KG" is kept.
                    produto.setUnidComercial(un.length() != 2 ? "UN" : un);
                }

                case "CUSTO" -> produto.setCusto(toBigDecimalSafe(valor, new BigDecimal("0.01")));
                case "PREÇO" -> produto.setPreco(toBigDecimalSafe(valor, new BigDecimal("0.01")));

                // NCM, CEST and CFOP keep the soNumeros result only at lengths 8, 7 and 4;
                // otherwise NCM becomes "00000000", CEST "" and CFOP "5102".
                case "NCM" -> {
                    String ncm = FabioUtil.soNumeros(valor);
                    produto.setNcm(ncm.length() == 8 ? ncm : "00000000");
                }

                case "CEST" -> {
                    String cest = FabioUtil.soNumeros(valor);
                    produto.setCest(cest.length() == 7 ? cest : "");
                }

                case "CFOP" -> {
                    String cfop = FabioUtil.soNumeros(valor);
                    produto.setCfop(cfop.length() == 4 ? cfop : "5102");
                }

                case "FABRICANTE" -> produto.setFabricante(FabioUtil.textoSimples(valor));
                case "LOCALIZAÇÃO" -> produto.setLocalizacao(FabioUtil.textoSimples(valor));
                case "HABITAR ATACADO" -> produto.setHabilitar(toBigDecimalSafe(valor, BigDecimal.ZERO));
                case "QUANT. ATACADO" -> produto.setQuantAtacado(toBigDecimalSafe(valor, BigDecimal.ONE));
                case "PREÇO ATACADO" -> produto.setPrecoAtacado(toBigDecimalSafe(valor, new BigDecimal("0.01")));

                case "ORIGEM" -> produto.setOrigem(parseOrigem(valor));

                case "CST ICMS" -> produto.setCstIcms(toCST(valor));
                case "ALIQ ICMS" -> produto.setAliqIcms(toBigDecimalSafe(valor, BigDecimal.ZERO));
                case "CST PIS" -> produto.setCstPis(toCST(valor));
                case "ALIQ PIS" -> produto.setAliqPis(toBigDecimalSafe(valor, BigDecimal.ZERO));
                case "CST COFINS" -> produto.setCstCofins(toCST(valor));
                case "ALIQ COFINS" -> produto.setAliqCofins(toBigDecimalSafe(valor, BigDecimal.ZERO));

                // The benefit code is checked raw, with no trimming or digit filter, and must be
                // exactly 8 characters long.
                case "CÓD BENEFÍCIO FISCAL" -> produto.setCodBeneficioFiscal(valor.length() == 8 ? valor : "");
                case "REDUTOR BC ICMS" -> produto.setRedBCICMS(toBigDecimalSafe(valor, BigDecimal.ZERO));
                case "ALIQ ICMS ST" -> produto.setAliqIcmsST(toBigDecimalSafe(valor, BigDecimal.ZERO));
                case "REDUTOR BC ICMS ST" -> produto.setRedBCICMSST(toBigDecimalSafe(valor, BigDecimal.ZERO));
                case "ADICIONAL BC  ICMS ST" -> produto.setAddBCICMSST(toBigDecimalSafe(valor, BigDecimal.ZERO));

                case "SEGMENTO" -> produto.setIdSegmento(getIdSegmento(valor));
            }
        }

        return produto;
    }

    /**
     * Matching is exact and case-sensitive. On a miss, a new id comes from
     * ImportacaoProdutoDAO.novoSegmento and the segment is added to segmentos, so the same name on
     * a later row reuses that id without another call.
     */
    private BigDecimal getIdSegmento(String seg) {
        for (Segmento segmento : segmentos) {
            if (seg.equals(segmento.getSegmento())) {
                return segmento.getIdSegmento();
            }
        }
        ImportacaoProdutoDAO dao = new ImportacaoProdutoDAO();
        BigDecimal idSegmento = dao.novoSegmento(seg);
        Segmento novoSegmento = new Segmento(idSegmento, seg);
        segmentos.add(novoSegmento);
        return novoSegmento.getIdSegmento();
    }

    private BigDecimal toBigDecimalSafe(String valor, BigDecimal padrao) {
        try {
            // Commas become dots and every minus sign is removed, so "-3,5" gives 3.5. A
            // thousands-separated "1.234,56" becomes "1.234.56", fails to parse and returns
            // padrao, as does an empty string.
            BigDecimal v = new BigDecimal(valor.replace(",", ".").replace("-", "").trim());
            return v.compareTo(BigDecimal.ZERO) >= 0 ? v : padrao;
        } catch (Exception e) {
            return padrao;
        }
    }

    private String toCST(String valor) {
        try {
            int v = Integer.parseInt(valor.trim());
            // Pads to two digits, so "0" gives "00" and "60" stays "60"; longer numbers are not
            // cut. Blank or non-numeric text gives null.
            return String.format("%02d", v);
        } catch (Exception e) {
            return null;
        }
    }

    private BigDecimal parseOrigem(String valor) {
        try {
            int origem = Integer.parseInt(valor.trim());
            // Only origins 0 to 9 are kept; anything else, including blank text, gives null.
            if (origem < 0 || origem > 9) return null;
            return new BigDecimal(origem);
        } catch (Exception e) {
            return null;
        }
    }
}
