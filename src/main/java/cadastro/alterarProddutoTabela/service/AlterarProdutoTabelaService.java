/*
 * Applies single-cell edits from a product table to its row objects and checks the rows before
 * they are saved. Listing calls pass straight to the DAO. aplicarEdicao trims the raw text, reads
 * the stored original of the product, and sends the value to a field-specific editor. Each editor
 * normalizes, clamps or rejects the value, writes it through the row's setter and sets the row's
 * changed flag. salvar first checks lot-controlled changed rows against their lot totals and only
 * then gives every row to the DAO.
 */
package cadastro.alterarProddutoTabela.service;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.metodos.Validacao;

import cadastro.alterarProddutoTabela.dao.AlterarProdutoTabelaDao;
import cadastro.alterarProddutoTabela.model.AlterarProdutoTabelaItem;
import cadastro.alterarProddutoTabela.model.ProdutoTabelaOriginal;

import core.produto.FuncaoMargem;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class AlterarProdutoTabelaService {
    /**
     * Allowed CFOP_SAIDA codes; any other input, after removing non-digits, is replaced by "5405".
     */
    private static final Set<String> CFOPS = Set.of("5102", "5405", "5403", "5101", "5103", "5104",
            "5115", "5656", "5655", "5667", "5924");
    private static final Set<String> CST_ICMS = Set.of("00", "10", "20", "30", "40", "41", "50",
            "51", "60", "70", "90");
    /**
     * Shared by CST_PIS and CST_COFINS; a value outside the set becomes "01".
     */
    private static final Set<String> CST_PIS_COFINS = Set.of("01", "02", "03", "04", "05", "06",
            "07", "08", "09", "49", "50", "51", "52", "53", "54", "55", "56", "60", "61", "62",
            "63", "64", "65", "66", "67", "70", "71", "72", "73", "74", "75", "98", "99");

    private final AlterarProdutoTabelaDao dao;

    public AlterarProdutoTabelaService() {
        this(new AlterarProdutoTabelaDao());
    }

    /**
     * Lets a caller supply its own DAO; the public constructor builds the default one.
     */
    AlterarProdutoTabelaService(AlterarProdutoTabelaDao dao) {
        this.dao = dao;
    }

    public List<String> listarFornecedores() throws SQLException {
        return dao.listarFornecedores();
    }

    public List<String> listarSegmentos() throws SQLException {
        return dao.listarSegmentos();
    }

    public List<AlterarProdutoTabelaItem> listarProdutos(String fornecedor, String segmento,
            Ordenacao ordenacao) throws SQLException {
        // The chosen constant's column name goes to the DAO as the ordering; a null ordenacao
        // throws NullPointerException here.
        return dao.listarProdutos(fornecedor, segmento, ordenacao.sql);
    }

    public ProdutoTabelaOriginal buscarOriginal(int idProduto) throws SQLException {
        return dao.buscarOriginal(idProduto);
    }

    public void aplicarEdicao(AlterarProdutoTabelaItem item, Campo campo, String valor)
            throws Exception {
        // A null becomes "" and surrounding spaces are removed before any editor sees the value.
        String valorAlterado = textoSimples(valor);
        // The stored original is read again on every edit. Text fields compare against it, and a
        // rejected barcode restores the row from it.
        ProdutoTabelaOriginal original = dao.buscarOriginal(item.getIdProduto());

        switch (campo) {
            case CODIGO_BARRAS -> editarCodigoBarras(item, original, valorAlterado);
            case CODIGO_PRODUTO -> editarTexto(item, valorAlterado, original.getCodigoProduto(),
                    item::setCodigoProduto);
            case PRODUTO -> editarTexto(item, valorAlterado, original.getProduto(), item::setProduto);
            case CARACTERISTICA -> editarTexto(item, valorAlterado, original.getCaracteristica(),
                    item::setCaracteristica);
            case UN_COM -> {
                // The unit must be exactly two characters after trimming; otherwise the stored
                // unit is written back, which matches the original and so does not mark the row.
                if (valorAlterado.length() != 2) {
                    valorAlterado = original.getUnCom();
                }
                editarTexto(item, valorAlterado, original.getUnCom(), item::setUnCom);
            }
            case QUANTIDADE -> editarQuantidade(item, valorAlterado);
            case CUSTO_MEDIO -> editarCusto(item, valorAlterado);
            case PRECO -> editarPreco(item, valorAlterado);
            case NCM -> editarNcm(item, valorAlterado);
            case CEST -> editarNumericoTamanho(item, valorAlterado, 7, "0000000", item::setCest);
            case CFOP_SAIDA -> editarLista(item, valorAlterado, CFOPS, "5405", item::setCfopSaida);
            case ORIGEM -> editarOrigem(item, valorAlterado);
            case CST -> editarLista(item, valorAlterado, CST_ICMS, "00", item::setCst);
            case ICMS -> editarPercentual(item, valorAlterado, item::setIcms);
            case RED_BC -> editarPercentual(item, valorAlterado, item::setRedBc);
            case ICMS_ST -> editarPercentual(item, valorAlterado, item::setIcmsSt);
            case RED_BC_ST -> editarPercentual(item, valorAlterado, item::setRedBcSt);
            case ADIC_BC_ST -> editarPercentual(item, valorAlterado, item::setAdicBcSt);
            case CST_PIS -> editarLista(item, valorAlterado, CST_PIS_COFINS, "01", item::setCstPis);
            case PIS -> editarPercentual(item, valorAlterado, item::setPis);
            case CST_COFINS -> editarLista(item, valorAlterado, CST_PIS_COFINS, "01",
                    item::setCstCofins);
            case COFINS -> editarPercentual(item, valorAlterado, item::setCofins);
            case CST_IBS_CBS -> editarNumericoTamanho(item, valorAlterado, 3, "000",
                    item::setCstIbsCbs);
            case CCLASS_TRIB_IBS_CBS -> editarNumericoTamanho(item, valorAlterado, 6, "000001",
                    item::setCclassTribIbsCbs);
        }
    }

    /**
     * Every changed lot row is checked before anything is written, so one failing row throws and
     * dao.salvar is never reached.
     */
    public void salvar(List<AlterarProdutoTabelaItem> itens, int idFuncionario) throws Exception {
        for (AlterarProdutoTabelaItem item : itens) {
            if (item.isLinhaAlterada() && item.isLote()) {
                validarLote(item);
            }
        }
        dao.salvar(itens, idFuncionario);
    }

    public boolean temAlteracao(List<AlterarProdutoTabelaItem> itens) {
        return itens.stream().anyMatch(AlterarProdutoTabelaItem::isLinhaAlterada);
    }

    /**
     * Public access to parseNumero, so callers read formatted money and percent text the same way
     * this class does.
     */
    public BigDecimal numero(String texto) {
        return parseNumero(texto);
    }

    /**
     * An unchanged barcode is accepted without checks and without marking the row. A new one must
     * have 13 characters, pass Validacao's EAN13 check and not belong to another product. Each
     * failure first reverts the basic fields and clears the row's flag, discarding earlier unsaved
     * edits to those fields, then throws.
     */
    private void editarCodigoBarras(AlterarProdutoTabelaItem item, ProdutoTabelaOriginal original,
            String codigoBarras) throws Exception {
        if (codigoBarras.equals(original.getCodigoBarra())) {
            item.setCodigoBarras(codigoBarras);
            return;
        }

        if (codigoBarras.length() != 13) {
            restaurarLinhaBasica(item, original);
            throw new Exception(
                    "Campo reservado para EAN13, para codigo diferente de 13 digitos,\npreencha no campo \"Codigo do produto\"");
        }

        if (!Validacao.isValidoSemZeroEAN13(codigoBarras)) {
            restaurarLinhaBasica(item, original);
            throw new Exception("EAN13 invalido");
        }

        if (dao.codigoBarrasExiste(codigoBarras, item.getIdProduto())) {
            restaurarLinhaBasica(item, original);
            throw new Exception("Erro: O Codigo informado ja foi cadastrado anteriormente");
        }

        item.setCodigoBarras(codigoBarras);
        item.setLinhaAlterada(true);
    }

    /**
     * The value is always written. The row is marked only when it differs from the original, with
     * a null original read as "". An equal value does not clear a flag set by an earlier edit.
     */
    private void editarTexto(AlterarProdutoTabelaItem item, String valor, String original,
            AplicadorTexto aplicador) {
        aplicador.aplicar(valor);
        if (!texto(original).equals(valor)) {
            item.setLinhaAlterada(true);
        }
    }

    /**
     * A negative quantity becomes zero. The row is marked even if the value did not change.
     */
    private void editarQuantidade(AlterarProdutoTabelaItem item, String valor) {
        BigDecimal quantidade = parseNumero(valor);
        if (quantidade.compareTo(BigDecimal.ZERO) < 0) {
            quantidade = BigDecimal.ZERO;
        }
        item.setQuantidade(FormatGeral.format3CasasVirgula(quantidade));
        item.setLinhaAlterada(true);
    }

    /**
     * A cost below zero or above the row's current price becomes 0.01. Example: price "R$ 10,00"
     * and input "12" gives cost 0.01. The margin is then recalculated from the price and the new
     * cost.
     */
    private void editarCusto(AlterarProdutoTabelaItem item, String valor) {
        BigDecimal custo = parseNumero(valor);
        BigDecimal preco = parseNumero(item.getPreco());

        if (custo.compareTo(BigDecimal.ZERO) < 0 || custo.compareTo(preco) > 0) {
            custo = new BigDecimal("0.01");
        }

        item.setCustoMedio(FormatGeral.formatDinheiro().format(custo));
        calcularMargem(item, preco, custo);
        item.setLinhaAlterada(true);
    }

    /**
     * A price below the current cost is raised to the cost, so cost 8.50 and input "7" store 8.50.
     * The margin follows.
     */
    private void editarPreco(AlterarProdutoTabelaItem item, String valor) {
        BigDecimal preco = parseNumero(valor);
        BigDecimal custo = parseNumero(item.getCustoMedio());

        if (preco.compareTo(custo) < 0) {
            preco = custo;
        }

        item.setPreco(FormatGeral.formatDinheiro().format(preco));
        calcularMargem(item, preco, custo);
        item.setLinhaAlterada(true);
    }

    /**
     * Only digits are kept. A wrong length falls back to padrao, so CEST "12.345-67" keeps
     * "1234567" while "123" becomes "0000000".
     */
    private void editarNumericoTamanho(AlterarProdutoTabelaItem item, String valor, int tamanho,
            String padrao, AplicadorTexto aplicador) {
        String numero = soNumeros(valor);
        if (numero.length() != tamanho) {
            numero = padrao;
        }
        aplicador.aplicar(numero);
        item.setLinhaAlterada(true);
    }

    /**
     * Unlike the other code fields, a wrong length throws and leaves the row untouched.
     * "8471.30.12" is stored as "84713012".
     */
    private void editarNcm(AlterarProdutoTabelaItem item, String valor) throws Exception {
        String numero = soNumeros(valor);
        if (numero.length() < 8) {
            throw new Exception("NCM não pode ser menor que 8 dígitos");
        }
        if (numero.length() > 8) {
            throw new Exception("NCM não pode ser maior que 8 dígitos");
        }
        item.setNcm(numero);
        item.setLinhaAlterada(true);
    }

    /**
     * Digits are extracted before the set lookup, so "5.102" is accepted as "5102"; anything else
     * becomes padrao.
     */
    private void editarLista(AlterarProdutoTabelaItem item, String valor, Set<String> permitidos,
            String padrao, AplicadorTexto aplicador) {
        String numero = soNumeros(valor);
        if (!permitidos.contains(numero)) {
            numero = padrao;
        }
        aplicador.aplicar(numero);
        item.setLinhaAlterada(true);
    }

    /**
     * Only 0 to 8 are kept. The minus sign is stripped first, so "-1" becomes "1". "12" becomes
     * "0". Empty or overlong digit strings fail parseInt and also become "0".
     */
    private void editarOrigem(AlterarProdutoTabelaItem item, String valor) {
        String numero = soNumeros(valor);
        try {
            int origem = Integer.parseInt(numero);
            item.setOrigemMercadoria(origem >= 0 && origem < 9 ? String.valueOf(origem) : "0");
        } catch (NumberFormatException e) {
            item.setOrigemMercadoria("0");
        }
        item.setLinhaAlterada(true);
    }

    private void editarPercentual(AlterarProdutoTabelaItem item, String valor,
            AplicadorTexto aplicador) {
        // Input is in percentage points. "18%" parses to 18 and is divided to 0.18, rounded to
        // seven significant digits by DECIMAL32, before formatting.
        BigDecimal percentual = parseNumero(valor).divide(new BigDecimal("100"),
                MathContext.DECIMAL32);
        aplicador.aplicar(FormatGeral.formatPorcentagem(percentual));
        item.setLinhaAlterada(true);
    }

    /**
     * Shared by the cost edit, the price edit and the restore, so the displayed margin always
     * tracks the last price and cost written.
     */
    private void calcularMargem(AlterarProdutoTabelaItem item, BigDecimal preco,
            BigDecimal custo) {
        item.setMargem(
                FormatGeral.formatPorcentagem(FuncaoMargem.margemProdutoAtravesPrecoCusto(preco,
                        custo)));
    }

    /**
     * Compares the row's quantity with the DAO's lot total. compareTo ignores scale, so 5.000 and
     * 5 pass. A negative quantity and any other mismatch throw different messages. Both carry the
     * row and QUANTIDADE so the caller can point at the cell.
     */
    private void validarLote(AlterarProdutoTabelaItem item) throws Exception {
        BigDecimal estoqueLote = dao.somarLotes(item.getIdProduto());
        BigDecimal estoqueAtual = parseNumero(item.getQuantidade());

        if (estoqueAtual.compareTo(estoqueLote) == 0) {
            return;
        }

        if (estoqueAtual.compareTo(BigDecimal.ZERO) < 0) {
            throw new ValidacaoProdutoException(item, Campo.QUANTIDADE,
                    "Produto " + item.getProduto()
                            + " com controle de Lote/validade com estoque negativo,\npor gentileza corrigir o estoque!");
        }

        throw new ValidacaoProdutoException(item, Campo.QUANTIDADE,
                "Produto " + item.getProduto()
                        + " esta com divergencia de dados!\nAjuste as quantidades disponiveis em lote e validade");
    }

    /**
     * Each constant holds the column name that listarProdutos sends to the DAO for ordering.
     */
    public enum Ordenacao {
        PRODUTO("grupoproduto"),
        QUANTIDADE("quantidade"),
        CUSTO("customedio"),
        PRECO("preco");

        private final String sql;

        Ordenacao(String sql) {
            this.sql = sql;
        }
    }

    /**
     * Identifies which cell aplicarEdicao edits; each constant has its own branch in that switch.
     */
    public enum Campo {
        CODIGO_BARRAS,
        CODIGO_PRODUTO,
        PRODUTO,
        CARACTERISTICA,
        UN_COM,
        QUANTIDADE,
        CUSTO_MEDIO,
        PRECO,
        NCM,
        CEST,
        CFOP_SAIDA,
        ORIGEM,
        CST,
        ICMS,
        RED_BC,
        ICMS_ST,
        RED_BC_ST,
        ADIC_BC_ST,
        CST_PIS,
        PIS,
        CST_COFINS,
        COFINS,
        CST_IBS_CBS,
        CCLASS_TRIB_IBS_CBS
    }

    /**
     * Carries the failing row and field along with the message, so the caller can locate the cell.
     */
    public static final class ValidacaoProdutoException extends Exception {
        private final AlterarProdutoTabelaItem item;
        private final Campo campo;

        public ValidacaoProdutoException(AlterarProdutoTabelaItem item, Campo campo,
                String mensagem) {
            super(mensagem);
            this.item = item;
            this.campo = campo;
        }

        public AlterarProdutoTabelaItem getItem() {
            return item;
        }

        public Campo getCampo() {
            return campo;
        }
    }

    /**
     * Usually a setter reference of the row, letting the shared editors write into whichever field
     * the switch selects.
     */
    @FunctionalInterface
    private interface AplicadorTexto {
        void aplicar(String valor);
    }

    /**
     * Resets only the identification, quantity, cost and price fields plus the margin, and clears
     * the changed flag. The fiscal fields keep their current values.
     */
    private void restaurarLinhaBasica(AlterarProdutoTabelaItem item,
            ProdutoTabelaOriginal original) {
        item.setLinhaAlterada(false);
        item.setCodigoBarras(original.getCodigoBarra());
        item.setCodigoProduto(original.getCodigoProduto());
        item.setProduto(original.getProduto());
        item.setCaracteristica(original.getCaracteristica());
        item.setUnCom(original.getUnCom());
        item.setQuantidade(FormatGeral.format3CasasVirgula(original.getQuantidade()));
        item.setCustoMedio(FormatGeral.formatDinheiro().format(original.getCusto()));
        item.setPreco(FormatGeral.formatDinheiro().format(original.getPreco()));
        calcularMargem(item, original.getPreco(), original.getCusto());
    }

    private static String textoSimples(String valor) {
        return texto(valor).trim();
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor;
    }

    private static String soNumeros(String valor) {
        return texto(valor).replaceAll("[^0-9]", "");
    }

    /**
     * Reads Brazilian-formatted text. Example: "R$ 1.234,56" loses "R$" and, because a comma is
     * present, its dots are removed and the comma becomes a dot, giving 1234.56. Without a comma,
     * "1.5" stays 1.5. Null, blank, "abc" or a lone "-" give zero.
     */
    private static BigDecimal parseNumero(String texto) {
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO;
        }
        String normalizado = texto.replace("R$", "").replace("%", "").trim();
        if (normalizado.contains(",")) {
            normalizado = normalizado.replace(".", "").replace(",", ".");
        }
        // Anything except digits, dot and minus is removed. Leftovers such as "1.2.3" still reach
        // BigDecimal and throw NumberFormatException.
        normalizado = normalizado.replaceAll("[^0-9.-]", "");
        if (normalizado.isBlank() || "-".equals(normalizado)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(normalizado);
    }
}
