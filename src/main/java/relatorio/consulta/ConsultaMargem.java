/*
 * Builds the product margin report and the two lookups that support it, all under the same
 * permission. The main query validates the period and filters, then asks the DAO for the rows with
 * the filters rendered as an SQL fragment. It collapses consecutive rows of the same product into
 * one running-total row. The report totals are taken as the DAO returned them. Detalhes reuses the
 * same period and filter rules to load the rows of one barcode. ConsultaOpcoes loads the category,
 * employee and supplier lists used to fill the filters.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import relatorio.mragemcontribuicao.dao.RelatorioFatPorItensDao;
import relatorio.mragemcontribuicao.model.CategoriaMar;
import relatorio.mragemcontribuicao.model.FornecedorMar;
import relatorio.mragemcontribuicao.model.FuncionarioMar;
import relatorio.mragemcontribuicao.model.RelatorioFatPorItensDetalhesObjeto;
import relatorio.mragemcontribuicao.model.RelatorioFatPorItensObjeto;
import relatorio.mragemcontribuicao.model.RelatorioFatPorItensTotalObjeto;

/** Consulta somente de leitura reunindo listagem, detalhes e filtros. */
public final class ConsultaMargem
        extends ConsultaJdbc<ConsultaMargem.Parametros, ConsultaMargem.Resultado> {
    public static final String PERMISSAO = "relatorio.margem-produtos";

    /**
     * Each id is optional: zero means no restriction on that column.
     */
    public record Filtros(int funcionario, int categoria, int fornecedor) {
        /**
         * Each nonzero id appends its own AND clause, and a zero id adds nothing, so all zeros
         * give an empty fragment. For example, Filtros(5, 0, 12) yields " AND
         * tbl_pedido.id_funcionario = 5 AND tbl_produto.id_fornecedor = 12". The ids are
         * concatenated as integers, and validarPeriodo rejects negative ones.
         */
        String sql() {
            return (funcionario == 0 ? "" :
                            " AND tbl_pedido.id_funcionario = " + funcionario)
                    + (categoria == 0 ? "" :
                    " AND tbl_produto.id_categoria = " + categoria)
                    + (fornecedor == 0 ? "" :
                    " AND tbl_produto.id_fornecedor = " + fornecedor);
        }
    }

    public record Parametros(LocalDate inicio, LocalDate fim, Filtros filtros) {}

    /**
     * The four totals describe the whole report, not just one row.
     */
    public record Resultado(List<RelatorioFatPorItensObjeto> itens,
            BigDecimal quantidade, BigDecimal custo, BigDecimal faturamento, BigDecimal margem) {
        /**
         * List.copyOf makes the rows unmodifiable, and it throws NullPointerException on a null
         * list or a null element.
         */
        public Resultado {
            itens = List.copyOf(itens);
        }
    }

    /**
     * The key names the query and binds its parameter and result types; Detalhes and
     * ConsultaOpcoes declare their own keys.
     */
    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("vendas.margem-produtos.v1",
                    Parametros.class, Resultado.class);

    /**
     * Uses ConexaoConsulta::abrirAtual as the connection source.
     */
    public ConsultaMargem() {
        this(ConexaoConsulta::abrirAtual);
    }

    /**
     * The descriptor declares all three parameters required and requires only PERMISSAO.
     */
    public ConsultaMargem(ConexaoConsulta.Abertura conexoes) {
        super(new Consulta.Descritor(CHAVE, "Margem dos produtos vendidos",
                        List.of(new Consulta.Parametro("inicio", "LocalDate", true,
                                        "Primeiro dia 00:00."),
                                new Consulta.Parametro("fim", "LocalDate", true,
                                        "Último dia 23:59; corte legado."),
                                new Consulta.Parametro("filtros", "Filtros", true,
                                        "IDs de funcionário, categoria e fornecedor; zero inclui todos.")),
                        Set.of(PERMISSAO),
                        "Status 3 ou 6. Quantidades e sinais de custo preservados; sem alteração fiscal."),
                conexoes);
    }

    /**
     * Shared with Detalhes so both queries accept the same periods and filters. It requires
     * non-null dates with inicio not after fim, so a single day with inicio equal to fim passes.
     * It also requires non-null filters whose three ids are each zero or positive. The whole
     * condition is handed to exigir as a single boolean.
     */
    static void validarPeriodo(Parametros p) throws FalhaConsulta {
        exigir(p != null && p.inicio() != null && p.fim() != null
                && !p.inicio().isAfter(p.fim()) && p.filtros() != null
                && p.filtros().funcionario() >= 0
                && p.filtros().categoria() >= 0
                && p.filtros().fornecedor() >= 0);
    }

    @Override
    public void validar(Parametros p) throws FalhaConsulta {
        validarPeriodo(p);
    }

    @Override
    protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // The dates travel as ISO strings from LocalDate.toString, together with the WHERE
        // fragment built by Filtros.sql.
        RelatorioFatPorItensTotalObjeto totalObjeto = new RelatorioFatPorItensDao().carregarEstoque(cx,
                p.inicio().toString(), p.fim().toString(), p.filtros().sql());
        ArrayList<RelatorioFatPorItensObjeto> linhas = new ArrayList<>();
        String idAtual = "";
        BigDecimal somaQtd = BigDecimal.ZERO;
        BigDecimal somaCusto = BigDecimal.ZERO;
        BigDecimal somaFat = BigDecimal.ZERO;
        BigDecimal somaMargem = BigDecimal.ZERO;
        RelatorioFatPorItensObjeto linhaAgrupada = null;
        // Grouping only merges adjacent rows, so rows of one product must arrive together. If they
        // do not, the product appears once per run.
        for (RelatorioFatPorItensObjeto rel : totalObjeto.getListaRelatorio()) {
            // A new product id closes the previous group and opens a new one. The new group resets
            // the sums and copies the descriptive fields from the group's first row.
            if (!rel.getIdProduto().equals(idAtual)) {
                if (linhaAgrupada != null) linhas.add(linhaAgrupada);
                idAtual = rel.getIdProduto();
                somaQtd = BigDecimal.ZERO;
                somaCusto = BigDecimal.ZERO;
                somaFat = BigDecimal.ZERO;
                somaMargem = BigDecimal.ZERO;
                linhaAgrupada = new RelatorioFatPorItensObjeto();
                linhaAgrupada.setIdProduto(rel.getIdProduto());
                linhaAgrupada.setCodBarras(rel.getCodBarras());
                linhaAgrupada.setCodProduto(rel.getCodProduto());
                linhaAgrupada.setGrupoproduto(rel.getGrupoproduto());
                linhaAgrupada.setCaracteristica(rel.getCaracteristica());
                linhaAgrupada.setNomeCategoria(rel.getNomeCategoria());
            }
            // A funcao of 2 adds the quantity, and any other value subtracts it. For example, 5
            // with funcao 2 followed by 2 with funcao 1 gives 3.
            if (rel.getFuncao() == 2)
                somaQtd = somaQtd.add(rel.getQuantidade());
            else
                somaQtd = somaQtd.subtract(rel.getQuantidade());
            // Cost, revenue and margin are always added, whatever the funcao.
            somaCusto = somaCusto.add(rel.getCustoTotal());
            somaFat = somaFat.add(rel.getFaturamento());
            somaMargem = somaMargem.add(rel.getMargem());
            // The group object is updated on every row, so it already holds its final totals when
            // the next product closes it.
            linhaAgrupada.setQuantidade(somaQtd);
            linhaAgrupada.setCustoTotal(somaCusto);
            linhaAgrupada.setFaturamento(somaFat);
            linhaAgrupada.setMargem(somaMargem);
        }
        // Flushes the last open group; with no rows the list stays empty.
        if (linhaAgrupada != null) linhas.add(linhaAgrupada);
        // The header totals come straight from the DAO and are not summed from the grouped rows.
        return new Resultado(linhas, totalObjeto.getQuantidadeTotal(),
                totalObjeto.getSomatoriaCusto(), totalObjeto.getFaturamentoTotal(),
                totalObjeto.getMargemTotal());
    }

    @Override
    public long quantidadeRegistros(Resultado r) {
        // Counts grouped products, not the raw rows the DAO returned.
        return r.itens().size();
    }

    /**
     * Wraps the listing's parameters so the detail inherits the same period and filters.
     */
    public record DetalheParametros(Parametros periodo, String codigoBarras) {}

    /**
     * Copies the rows into an unmodifiable list, with the same null rejection as Resultado.
     */
    public record DetalheResultado(List<RelatorioFatPorItensDetalhesObjeto> itens) {
        public DetalheResultado {
            itens = List.copyOf(itens);
        }
    }

    public static final Consulta.Chave<DetalheParametros, DetalheResultado> DETALHE =
            new Consulta.Chave<>("vendas.margem-produtos.detalhes.v1",
                    DetalheParametros.class, DetalheResultado.class);

    public static final class Detalhes
            extends ConsultaJdbc<DetalheParametros, DetalheResultado> {
        public Detalhes() {
            this(ConexaoConsulta::abrirAtual);
        }

        public Detalhes(ConexaoConsulta.Abertura conexoes) {
            super(new Consulta.Descritor(DETALHE, "Detalhes da margem por produto",
                            List.of(new Consulta.Parametro("periodo", "Parametros", true,
                                            "Período e filtros do relatório."),
                                    new Consulta.Parametro("codigoBarras", "String", true,
                                            "Produto selecionado.")),
                            Set.of(PERMISSAO),
                            "Mesmos filtros da listagem; nenhuma emissão ou escrita."),
                    conexoes);
        }

        @Override
        public void validar(DetalheParametros p) throws FalhaConsulta {
            // The period goes through the same check as the listing; the barcode only has to be
            // non-null.
            validarPeriodo(p.periodo());
            exigir(p.codigoBarras() != null);
        }

        @Override
        protected DetalheResultado ler(Connection cx, DetalheParametros p)
                throws SQLException {
            var periodo = p.periodo();
            // Passes the selected barcode plus the same filter fragment, so the detail matches the
            // listing row it expands.
            return new DetalheResultado(new RelatorioFatPorItensDao()
                    .carregarEstoqueDetalhes(cx, periodo.inicio().toString(),
                            periodo.fim().toString(), p.codigoBarras(),
                            periodo.filtros().sql()));
        }

        @Override
        public long quantidadeRegistros(DetalheResultado r) {
            return r.itens().size();
        }
    }

    public record SemParametros() {}

    /**
     * Each of the three lists is copied unmodifiable and must be non-null with no null elements.
     */
    public record Opcoes(List<CategoriaMar> categorias,
            List<FuncionarioMar> funcionarios, List<FornecedorMar> fornecedores) {
        public Opcoes {
            categorias = List.copyOf(categorias);
            funcionarios = List.copyOf(funcionarios);
            fornecedores = List.copyOf(fornecedores);
        }
    }

    public static final Consulta.Chave<SemParametros, Opcoes> OPCOES =
            new Consulta.Chave<>("vendas.margem-produtos.opcoes.v1",
                    SemParametros.class, Opcoes.class);

    public static final class ConsultaOpcoes
            extends ConsultaJdbc<SemParametros, Opcoes> {
        public ConsultaOpcoes() {
            // Declares an empty parameter list and no connection source argument.
            super(new Consulta.Descritor(OPCOES, "Filtros da margem",
                    List.of(), Set.of(PERMISSAO),
                    "Opções ativas conforme cadastro legado."));
        }

        @Override
        public void validar(SemParametros p) {
            // Sem parâmetros.
        }

        @Override
        protected Opcoes ler(Connection cx, SemParametros p)
                throws SQLException {
            var dao = new RelatorioFatPorItensDao();
            // The three lists load in sequence on the same connection.
            return new Opcoes(dao.carregarCategoria(cx),
                    dao.carregarFuncionario(cx), dao.carregarFornecedorPJ(cx));
        }

        @Override
        public long quantidadeRegistros(Opcoes r) {
            // The count adds the three sizes: 4 categories, 3 employees and 2 suppliers give 9.
            return r.categorias().size() + r.funcionarios().size()
                    + r.fornecedores().size();
        }
    }
}
