/*
 * Reports stock entries in a date range through RelatorioObdeViaDao. ler resolves the optional
 * category name into a filter string, loads item lines and notes with the same dates and filter,
 * and sums the notes' values into valorNotas. Dates reach the DAO as ISO text, with the upper date
 * being the day after fim. The nested ConsultaCategorias lists the category names that can be
 * chosen, under the same permission.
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
import java.util.Collections;
import java.util.List;
import java.util.Set;

import relatorio.entradaestoque.dao.RelatorioObdeViaDao;
import relatorio.entradaestoque.model.RelatorioEntradaEstoqueObjeto;

public final class ConsultaEntradasEstoque
        extends ConsultaJdbc<ConsultaEntradasEstoque.Parametros, ConsultaEntradasEstoque.Resultado> {

    public static final String PERMISSAO = "relatorio.entradas-estoque";

    /**
     * categoria is a category name; null means no category filter.
     */
    public record Parametros(LocalDate inicio, LocalDate fim, String categoria) {}

    /**
     * valorNotas is the sum of getValor over notas, computed in ler.
     */
    public record Resultado(
            List<RelatorioEntradaEstoqueObjeto> itens,
            List<RelatorioEntradaEstoqueObjeto> notas,
            BigDecimal valorNotas) {

        public Resultado {
            itens = List.copyOf(itens);
            notas = List.copyOf(notas);
        }
    }

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("estoque.entradas.v1", Parametros.class, Resultado.class);

    public ConsultaEntradasEstoque() {
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaEntradasEstoque(ConexaoConsulta.Abertura conexoes) {
        super(
                new Consulta.Descritor(
                        CHAVE,
                        "Entradas de estoque",
                        List.of(
                                new Consulta.Parametro("inicio", "LocalDate", true, "Primeiro dia 04:00."),
                                new Consulta.Parametro(
                                        "fim",
                                        "LocalDate",
                                        true,
                                        "Último dia; corte 04:00 do dia seguinte, inclusivo legado."),
                                new Consulta.Parametro(
                                        "categoria",
                                        "String",
                                        false,
                                        "Nome selecionado; null inclui todas.")),
                        Set.of(PERMISSAO),
                        "Itens e notas na mesma transação. Categoria filtra os itens "
                                + "e seleciona notas que os contêm; valorNotas soma o valor integral "
                                + "de cada nota, sem duplicação."),
                conexoes);
    }

    @Override
    public void validar(Parametros parametros) throws FalhaConsulta {
        // Requiring fim before LocalDate.MAX guarantees that fim.plusDays(1) in ler cannot run
        // past the last representable date.
        exigir(
                parametros.inicio() != null
                        && parametros.fim() != null
                        && !parametros.inicio().isAfter(parametros.fim())
                        && parametros.fim().isBefore(LocalDate.MAX));
    }

    @Override
    protected Resultado ler(Connection cx, Parametros parametros) throws SQLException {
        RelatorioObdeViaDao dao = new RelatorioObdeViaDao();
        // With no category the filter is a single space; otherwise it is whatever the DAO builds
        // from the category name. The same string feeds both loads, so items and notes are
        // filtered the same way.
        String filtro =
                parametros.categoria() == null
                        ? " "
                        : dao.carregarIdCategoria(cx, parametros.categoria());
        // The DAO gets the day after fim as its upper date, which is how the last selected day is
        // covered.
        String fim = parametros.fim().plusDays(1).toString();
        List<RelatorioEntradaEstoqueObjeto> itens =
                dao.carregarItensEntrada(cx, parametros.inicio().toString(), fim, filtro);
        List<RelatorioEntradaEstoqueObjeto> notas =
                dao.carregarNotasEntrada(cx, parametros.inicio().toString(), fim, filtro);
        return new Resultado(
                itens,
                notas,
                notas.stream()
                        .map(RelatorioEntradaEstoqueObjeto::getValor)
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    @Override
    public long quantidadeRegistros(Resultado resultado) {
        // Counts item lines plus notes, not distinct entries.
        return resultado.itens().size() + resultado.notas().size();
    }

    /**
     * Empty parameter type for the parameterless category lookup.
     */
    public record SemParametros() {}

    public record Categorias(List<String> nomes) {
        public Categorias {
            // Copies into an unmodifiable list. Unlike List.copyOf, this path accepts null names.
            nomes = Collections.unmodifiableList(new ArrayList<>(nomes));
        }
    }

    public static final Consulta.Chave<SemParametros, Categorias> CATEGORIAS =
            new Consulta.Chave<>(
                    "estoque.entradas.categorias.v1", SemParametros.class, Categorias.class);

    /**
     * Separate query that returns category names from the registry. It uses the single-argument
     * superclass constructor, so it takes no ConexaoConsulta.Abertura.
     */
    public static final class ConsultaCategorias
            extends ConsultaJdbc<SemParametros, Categorias> {

        public ConsultaCategorias() {
            super(
                    new Consulta.Descritor(
                            CATEGORIAS,
                            "Categorias de entrada",
                            List.of(),
                            Set.of(PERMISSAO),
                            "Categorias do cadastro."));
        }

        @Override
        public void validar(SemParametros parametros) {}

        @Override
        protected Categorias ler(Connection cx, SemParametros parametros) throws SQLException {
            return new Categorias(new RelatorioObdeViaDao().carregarCategoria(cx));
        }

        @Override
        public long quantidadeRegistros(Categorias resultado) {
            return resultado.nomes().size();
        }
    }
}
