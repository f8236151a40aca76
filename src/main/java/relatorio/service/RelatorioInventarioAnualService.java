/*
 * Loads inventory years, versions, items and company data through RelatorioInventarioAnualDao, and
 * saves a new version from a copied item list. Three methods edit the caller's item list in place:
 * one removes items, one rewrites average costs and one scales quantities. Each calls
 * recalcularTotais on the items it changes, and recalcular sums those totals into a
 * RelatorioInventarioAnualTotalObjeto. gerarRegistro74 turns the items and company data into
 * fixed-width 126-character lines through private helpers that strip, truncate and pad fields.
 */
package relatorio.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.dao.RelatorioInventarioAnualDao;
import relatorio.model.RelatorioInventarioAnualDadosEmpresaObjeto;
import relatorio.model.RelatorioInventarioAnualItemObjeto;
import relatorio.model.RelatorioInventarioAnualTotalObjeto;

public class RelatorioInventarioAnualService {
    /**
     * Costs are compared by value, so 0.01, 0.010 and 0.0100 all count as one cent in the removal
     * and proration methods.
     */
    private static final BigDecimal CUSTO_CENTAVO = new BigDecimal("0.01");
    private final RelatorioInventarioAnualDao dao;

    public RelatorioInventarioAnualService() {
        this(new RelatorioInventarioAnualDao());
    }

    RelatorioInventarioAnualService(RelatorioInventarioAnualDao dao) {
        this.dao = dao;
    }

    /**
     * Like the loaders below, passes its arguments straight to the DAO and lets SQLException reach
     * the caller.
     */
    public int garantirFotografiaInicial(String ano) throws SQLException {
        return dao.garantirFotografiaInicial(ano);
    }

    public List<String> carregarAnos() throws SQLException {
        return dao.carregarAnoInventario();
    }

    public List<Integer> carregarVersoes(String ano) throws SQLException {
        return dao.carregarVersoesInventario(ano);
    }

    public RelatorioInventarioAnualTotalObjeto carregarInventario(String ano, int versao,
                                                                  boolean somentePositivos,
                                                                  RelatorioInventarioAnualDao.Ordem ordem) throws SQLException {
        return dao.carregarInventario(ano, versao, somentePositivos, ordem);
    }

    /**
     * The DAO receives new objects with null quantity, price and average cost replaced by zero and
     * with totals recomputed, so the caller's own items are not handed to it.
     */
    public int salvarNovaVersao(String ano, List<RelatorioInventarioAnualItemObjeto> itens) throws SQLException {
        return dao.salvarNovaVersao(ano, copiar(itens));
    }

    public RelatorioInventarioAnualDadosEmpresaObjeto carregarDadosEmpresa() throws SQLException {
        return dao.carregarDadosEmpresa();
    }

    /**
     * Recomputes each item first so the sums use current totals. The result holds the same list,
     * not a copy, and an empty list yields zero totals.
     */
    public RelatorioInventarioAnualTotalObjeto recalcular(List<RelatorioInventarioAnualItemObjeto> itens) {
        RelatorioInventarioAnualTotalObjeto total = new RelatorioInventarioAnualTotalObjeto();
        BigDecimal custo = BigDecimal.ZERO;
        BigDecimal preco = BigDecimal.ZERO;
        for (RelatorioInventarioAnualItemObjeto item : itens) {
            item.recalcularTotais();
            custo = custo.add(item.getCustoTotal());
            preco = preco.add(item.getPrecoTotal());
        }
        total.setListaItem(itens);
        total.setCustoTotal(custo);
        total.setPrecoTotal(preco);
        return total;
    }

    /**
     * Removes every item whose average cost equals one cent from the caller's list, which must be
     * mutable, and returns how many were removed. A null cost counts as zero, so that item is
     * kept.
     */
    public int removerCustosDeUmCentavo(List<RelatorioInventarioAnualItemObjeto> itens) {
        int tamanho = itens.size();
        itens.removeIf(item -> zero(item.getCustoMedio()).compareTo(CUSTO_CENTAVO) == 0);
        return tamanho - itens.size();
    }

    /**
     * Replaces each one-cent average cost with a percentage of the item's price and returns how
     * many items changed. Zero is accepted and sets those costs to zero, while null or negative is
     * rejected.
     */
    public int ratearCustosDeUmCentavo(List<RelatorioInventarioAnualItemObjeto> itens,
                                       BigDecimal percentual) {
        if (percentual == null || percentual.signum() < 0) {
            throw new IllegalArgumentException("Informe uma porcentagem válida.");
        }
        // Example: percentual 30 gives fator 0.3000000000, so a price of 12.50 becomes a cost of
        // 3.7500 after rounding to four places.
        BigDecimal fator = percentual.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
        int alterados = 0;
        for (RelatorioInventarioAnualItemObjeto item : itens) {
            if (zero(item.getCustoMedio()).compareTo(CUSTO_CENTAVO) == 0) {
                item.setCustoMedio(zero(item.getPreco()).multiply(fator).setScale(4, RoundingMode.HALF_UP));
                item.recalcularTotais();
                alterados++;
            }
        }
        return alterados;
    }

    /**
     * Scales every quantity by the ratio of novoTotal to the current summed cost total and
     * recomputes each item. It rejects an empty list, a null or negative target, and a zero
     * current total, since that would mean dividing by zero.
     */
    public void ajustarCustoTotal(List<RelatorioInventarioAnualItemObjeto> itens, BigDecimal novoTotal) {
        if (itens == null || itens.isEmpty()) {
            throw new IllegalArgumentException("Não há produtos para ratear.");
        }
        if (novoTotal == null || novoTotal.signum() < 0) {
            throw new IllegalArgumentException("Informe um custo total válido.");
        }
        BigDecimal atual = recalcular(itens).getCustoTotal();
        if (atual.signum() == 0) {
            throw new IllegalArgumentException("O custo atual é zero e não pode ser rateado.");
        }
        // Example: a current total of 200 and novoTotal 150 give 0.750000000000, so a quantity of
        // 10 becomes 7.500.
        BigDecimal fator = novoTotal.divide(atual, 12, RoundingMode.HALF_UP);
        for (RelatorioInventarioAnualItemObjeto item : itens) {
            BigDecimal quantidade = zero(item.getQuantidade()).multiply(fator).setScale(3, RoundingMode.HALF_UP);
            // If the current total is negative, the factor is negative, and this clamp sets every
            // positive quantity to zero.
            item.setQuantidade(quantidade.max(BigDecimal.ZERO));
            item.recalcularTotais();
        }
    }

    /**
     * Builds one line per item, each followed by the platform line separator, so an empty list
     * gives an empty string. A null empresa yields a zero-filled cnpj and blank ie and uf.
     */
    public String gerarRegistro74(String ano,
                                  List<RelatorioInventarioAnualItemObjeto> itens,
                                  RelatorioInventarioAnualDadosEmpresaObjeto empresa) {
        if (ano == null || !ano.matches("\\d{4}")) {
            throw new IllegalArgumentException("Selecione um ano válido.");
        }
        // The inventory date is December 31 of the year before ano, written as that year followed
        // by 1231.
        int anoReferencia = Integer.parseInt(ano) - 1;
        String dataInventario = anoReferencia + "1231";
        String cnpj = preencherEsquerda(somenteNumeros(empresa == null ? null : empresa.getCnpj()), 14, '0');
        String ie = preencherDireita(somenteLetrasNumeros(empresa == null ? null : empresa.getIe()), 14, ' ');
        String uf = preencherDireita(somenteLetras(empresa == null ? null : empresa.getUf()).toUpperCase(), 2, ' ');

        StringBuilder arquivo = new StringBuilder();
        for (RelatorioInventarioAnualItemObjeto item : itens) {
            String codigo = preencherDireita(somenteLetrasNumeros(item.getCodigoBarra()), 14, ' ');
            String quantidade = numeroSemSeparador(zero(item.getQuantidade()), 3, 13);
            // The value field uses the item's cost total, not its price total.
            String valor = numeroSemSeparador(zero(item.getCustoTotal()), 2, 13);
            // Widths: 2 type + 8 date + 14 code + 13 quantity + 13 value + 1 + 14 cnpj + 14 ie + 2
            // uf + 45 blanks = 126.
            String linha = "74"
                    + dataInventario
                    + codigo
                    + quantidade
                    + valor
                    + "1"
                    + cnpj
                    + ie
                    + uf
                    + " ".repeat(45);
            // Any change to a field width above fails here with IllegalStateException instead of
            // writing a misaligned line.
            if (linha.length() != 126) {
                throw new IllegalStateException("Registro 74 gerado com tamanho inválido: " + linha.length());
            }
            arquivo.append(linha).append(System.lineSeparator());
        }
        return arquivo.toString();
    }

    public String periodo(String ano) {
        if (ano == null || !ano.matches("\\d{4}")) {
            return "TODOS";
        }
        int anterior = Integer.parseInt(ano) - 1;
        return "01/01/" + anterior + " A 31/12/" + anterior;
    }

    /**
     * Negatives become zero, the value is rounded HALF_UP to escala places, and the decimal point
     * is dropped. Example: 12.345 with escala 2 becomes 12.35, then 1235, then 0000000001235 at
     * width 13. More than tamanho digits throws.
     */
    private static String numeroSemSeparador(BigDecimal valor, int escala, int tamanho) {
        BigDecimal positivo = valor.max(BigDecimal.ZERO).setScale(escala, RoundingMode.HALF_UP);
        String digitos = positivo.movePointRight(escala).toBigInteger().toString();
        if (digitos.length() > tamanho) {
            throw new IllegalArgumentException("Valor excede o tamanho permitido no Registro 74.");
        }
        return preencherEsquerda(digitos, tamanho, '0');
    }

    /**
     * In both padding helpers, overlong text keeps its leftmost characters and is then filled to
     * exactly tamanho.
     */
    private static String preencherEsquerda(String texto, int tamanho, char caractere) {
        String valor = limitar(texto, tamanho);
        return String.valueOf(caractere).repeat(tamanho - valor.length()) + valor;
    }

    private static String preencherDireita(String texto, int tamanho, char caractere) {
        String valor = limitar(texto, tamanho);
        return valor + String.valueOf(caractere).repeat(tamanho - valor.length());
    }

    private static String limitar(String texto, int tamanho) {
        String valor = texto == null ? "" : texto;
        return valor.length() > tamanho ? valor.substring(0, tamanho) : valor;
    }

    private static String somenteNumeros(String texto) {
        return texto == null ? "" : texto.replaceAll("[^0-9]", "");
    }

    private static String somenteLetrasNumeros(String texto) {
        return texto == null ? "" : texto.replaceAll("[^A-Za-z0-9]", "");
    }

    private static String somenteLetras(String texto) {
        return texto == null ? "" : texto.replaceAll("[^A-Za-z]", "");
    }

    /**
     * Copies only these fields. The cost and price totals come from recalcularTotais rather than
     * from the source item.
     */
    private static List<RelatorioInventarioAnualItemObjeto> copiar(List<RelatorioInventarioAnualItemObjeto> itens) {
        List<RelatorioInventarioAnualItemObjeto> copia = new ArrayList<>();
        for (RelatorioInventarioAnualItemObjeto origem : itens) {
            RelatorioInventarioAnualItemObjeto item = new RelatorioInventarioAnualItemObjeto();
            item.setIdProduto(origem.getIdProduto());
            item.setQuantidade(zero(origem.getQuantidade()));
            item.setPreco(zero(origem.getPreco()));
            item.setCustoMedio(zero(origem.getCustoMedio()));
            item.setAno(origem.getAno());
            item.setVersao(origem.getVersao());
            item.setGrupoProduto(origem.getGrupoProduto());
            item.setCodigoBarra(origem.getCodigoBarra());
            item.recalcularTotais();
            copia.add(item);
        }
        return copia;
    }

    private static BigDecimal zero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
