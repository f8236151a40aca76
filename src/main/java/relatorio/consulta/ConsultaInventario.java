/*
 * Serves the current stock inventory report and the supplier and category lists used to fill its
 * filters, as two JDBC queries that share one permission. ConsultaInventario turns the flags, the
 * chosen names and the sort order into string fragments, hands them to RelatorioInventarioDao, and
 * then sums the positive quantities itself. ConsultaOpcoes takes no input and returns both filter
 * lists at once.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import relatorio.inventariorel.dao.RelatorioInventarioDao;
import relatorio.inventariorel.model.RelatorioInventarioTotalObjeto;
import relatorio.model.RegistroInventarioObjeto;

/** Inventário atual e suas duas listas de filtro. */
public final class ConsultaInventario
        extends ConsultaJdbc<ConsultaInventario.Parametros, ConsultaInventario.Resultado> {

    /**
     * Both descriptors list this single permission, so anyone who can run the report can also load
     * its filter options.
     */
    public static final String PERMISSAO = "relatorio.inventario";

    public enum Ordem { PRODUTO, QUANTIDADE, CUSTO, PRECO }

    /**
     * A null categoria or fornecedor means no filter on that field; ordem must not be null, which
     * validar checks.
     */
    public record Parametros(boolean somentePositivos, boolean somenteControleEstoque, boolean somenteAtivos,
                             boolean ignorarVinculos, String categoria, String fornecedor, Ordem ordem) {}

    public record Resultado(List<RegistroInventarioObjeto> itens, BigDecimal quantidadePositiva,
                            BigDecimal custoTotal, BigDecimal precoTotal) {
        /**
         * List.copyOf throws on a null list or on any null element, so every item the DAO returns
         * must be non-null.
         */
        public Resultado { itens = List.copyOf(itens); }
    } // fim do registro

    public record SemParametros() {}
    public record Opcoes(List<String> fornecedores, List<String> categorias) {
        public Opcoes {
            // Unlike Resultado, this copy still accepts null entries, but a null list throws.
            fornecedores = Collections.unmodifiableList(new ArrayList<>(fornecedores));
            categorias = Collections.unmodifiableList(new ArrayList<>(categorias));
        }
    } // fim do registro

    /**
     * Keys pair a query name with its parameter and result types.
     */
    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("estoque.inventario.v1", Parametros.class, Resultado.class);
    public static final Consulta.Chave<SemParametros, Opcoes> OPCOES =
            new Consulta.Chave<>("estoque.inventario.opcoes.v1", SemParametros.class, Opcoes.class);

    /**
     * Opens the current connection through ConexaoConsulta.abrirAtual when no other connection
     * source is given.
     */
    public ConsultaInventario() { this(ConexaoConsulta::abrirAtual); }

    public ConsultaInventario(ConexaoConsulta.Abertura conexoes) {
        super(new Consulta.Descritor(CHAVE, "Inventário de estoque atual",
                        List.of(new Consulta.Parametro("somentePositivos", "boolean", true, "Quantidade maior que zero."),
                                new Consulta.Parametro("somenteControleEstoque", "boolean", true, "Grupo 15."),
                                new Consulta.Parametro("somenteAtivos", "boolean", true, "Estatística 1; desmarcado exclui apenas 10."),
                                new Consulta.Parametro("ignorarVinculos", "boolean", true, "Referência de estoque nula."),
                                new Consulta.Parametro("categoria", "String", false, "Nome selecionado; nulo significa todos."),
                                new Consulta.Parametro("fornecedor", "String", false, "Nome selecionado; nulo significa todos."),
                                new Consulta.Parametro("ordem", "Ordem", true, "Produto, quantidade, custo ou preço.")),
                        Set.of(PERMISSAO), "Itens e resumos atuais; somas seguem exatamente os ajustes de sinal da tela."),
                conexoes);
    } // fim do metodo ConsultaInventario

    /**
     * Passes exigir the check that an order was chosen, since the switch in ler has no branch for
     * null.
     */
    @Override public void validar(Parametros p) throws FalhaConsulta { exigir(p.ordem() != null); }

    @Override protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        RelatorioInventarioDao dao = new RelatorioInventarioDao();
        // Stays a single space when neither categoria nor fornecedor is set; otherwise the DAO's
        // string for each chosen name is appended, category first.
        String filtro = " ";
        if (p.categoria() != null) filtro += dao.carregarCategoriaPorCategoria(cx, p.categoria());
        if (p.fornecedor() != null) filtro += dao.carregarFornecedorPjPorFantasia(cx, p.fornecedor());
        // Maps each enum constant to the column name handed to the DAO; a switch expression over
        // an enum with no default must cover every constant.
        String ordem = switch (p.ordem()) {
            case PRODUTO -> "grupoproduto"; case QUANTIDADE -> "quantidade";
            case CUSTO -> "customedio"; case PRECO -> "preco";
        };
        // Every optional fragment ends in AND, and the status clause is always non-empty: either
        // only status 1, or everything except status 10.
        RelatorioInventarioTotalObjeto inventario = dao.carregarInventario(cx,
                p.somentePositivos() ? " quantidade > 0 AND " : "",
                p.somenteControleEstoque() ? " id_grupo = 15 AND " : "",
                p.ignorarVinculos() ? " id_referencia isnull AND" : "",
                p.somenteAtivos() ? " estatistica = 1" : " estatistica <> 10",
                filtro, ordem);
        ArrayList<RegistroInventarioObjeto> itens = inventario.getLista();
        BigDecimal quantidade = BigDecimal.ZERO;
        // Only positive quantities count, and a null quantity counts as zero, so items with 5, -2,
        // null and 3 give 8.
        for (RegistroInventarioObjeto item : itens) {
            BigDecimal qtd = seguro(item.getQuantidade());
            if (qtd.signum() > 0) quantidade = quantidade.add(qtd);
        } // fim do laco
        // Custo e preço totais já vêm somados pelo DAO, com o mesmo ajuste de sinal.
        return new Resultado(itens, quantidade, inventario.getCustoTotal(), inventario.getPrecoTotal());
    } // fim do metodo ler

    /**
     * Treats a missing quantity as zero so the sum never meets a null.
     */
    private static BigDecimal seguro(BigDecimal valor) { return valor == null ? BigDecimal.ZERO : valor; }
    /**
     * Reports the number of inventory rows, not the summed quantity.
     */
    @Override public long quantidadeRegistros(Resultado r) { return r.itens().size(); }

    public static final class ConsultaOpcoes extends ConsultaJdbc<SemParametros, Opcoes> {
        public ConsultaOpcoes() {
            super(new Consulta.Descritor(OPCOES, "Opções de filtro do inventário", List.of(),
                    Set.of(PERMISSAO), "Fornecedores PJ ativos e categorias em ordem alfabética."));
        }
        @Override public void validar(SemParametros p) {}
        @Override protected Opcoes ler(Connection cx, SemParametros p) throws SQLException {
            RelatorioInventarioDao dao = new RelatorioInventarioDao();
            // Fornecedores is loaded before categorias, matching the record's field order.
            return new Opcoes(dao.carregarFornecedorPJ(cx), dao.carregarCategoria(cx));
        }
        @Override public long quantidadeRegistros(Opcoes r) {
            // Counts entries in both lists together, so 4 suppliers and 6 categories report 10.
            return r.fornecedores().size() + r.categorias().size();
        }
    } // fim de classe interna
} // fim da classe ConsultaInventario
