/*
 * Loads card receivables for a date range, keyed on either due date or posting date and optionally
 * limited to one card group. ler turns the parameters into two text fragments, a period condition
 * and a group condition, and hands both to the DAO. It returns the DAO object with its client list
 * swapped for an unmodifiable copy. validar guards the required arguments before ler builds
 * anything, and the nested ConsultaGrupos lists group names under its own key.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;
import consultas.contrato.ParametroOpcional;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import relatorio.fluxocartao.dao.RelatorioCartaoDao;
import relatorio.model.RelatorioCartaoTotalObjeto;

/** Fluxo de cartões por vencimento ou lançamento, preservando os limites de data legados. */
public final class ConsultaFluxoCartoes
        extends ConsultaJdbc<ConsultaFluxoCartoes.Parametros, RelatorioCartaoTotalObjeto> {

    public static final String PERMISSAO = "relatorio.fluxo-cartoes";

    /**
     * Chooses which column, vencimento or lancamento, the period condition filters on.
     */
    public enum DataBase { VENCIMENTO, LANCAMENTO }

    public record Parametros(LocalDate inicio, LocalDate fim, DataBase dataBase,
                             @ParametroOpcional String grupo) {
        /**
         * Null or blank grupo becomes null, so ler treats "" and "  " the same as no group.
         */
        public Parametros { grupo = grupo == null || grupo.isBlank() ? null : grupo; }
    } // fim do registro

    public static final Consulta.Chave<Parametros, RelatorioCartaoTotalObjeto> CHAVE =
            new Consulta.Chave<>("financeiro.fluxo-cartoes.v1", Parametros.class, RelatorioCartaoTotalObjeto.class);

    public ConsultaFluxoCartoes() { this(ConexaoConsulta::abrirAtual); }

    public ConsultaFluxoCartoes(ConexaoConsulta.Abertura conexoes) {
        super(new Consulta.Descritor(CHAVE, "Fluxo de recebimento dos cartões",
                        List.of(new Consulta.Parametro("inicio", "LocalDate", true, "Primeiro dia 00:01; corte legado."),
                                new Consulta.Parametro("fim", "LocalDate", true, "Último dia 23:59."),
                                new Consulta.Parametro("dataBase", "DataBase", true, "Vencimento ou lançamento."),
                                new Consulta.Parametro("grupo", "String", false, "Máquina; null inclui todas.")),
                        Set.of(PERMISSAO), "Totais e parcelamentos legados; compensação não faz parte da consulta."),
                conexoes);
    } // fim do metodo ConsultaFluxoCartoes

    @Override public void validar(Parametros p) throws FalhaConsulta {
        // grupo is not checked here; null means every group.
        exigir(p.inicio() != null && p.fim() != null && !p.inicio().isAfter(p.fim()) && p.dataBase() != null);
    } // fim do metodo validar

    @Override protected RelatorioCartaoTotalObjeto ler(Connection cx, Parametros p) throws SQLException {
        String coluna = p.dataBase() == DataBase.VENCIMENTO ? "vencimento" : "lancamento";
        // LocalDate prints as ISO year-month-day, so inicio X and fim Y with VENCIMENTO give "
        // WHERE vencimento >= 'X 00:01' AND vencimento <= 'Y 23:59' "; rows timed before 00:01 on
        // the first day fall outside.
        String periodo = " WHERE " + coluna + " >= '" + p.inicio() + " 00:01' AND " + coluna
                + " <= '" + p.fim() + " 23:59' ";
        // With no group a single space is passed; otherwise each single quote in the name is
        // doubled so the SQL string literal stays closed around it.
        String grupo = p.grupo() == null ? " "
                : " AND grupocartao = '" + p.grupo().replace("'", "''") + "' ";
        RelatorioCartaoTotalObjeto r = new RelatorioCartaoDao().carregarFluxoCartao(cx, periodo, grupo);
        // The returned object stays mutable apart from its client list; List.copyOf throws if that
        // list holds a null.
        r.setListaClientes(List.copyOf(r.getListaClientes()));
        return r;
    } // fim do metodo ler

    @Override public long quantidadeRegistros(RelatorioCartaoTotalObjeto r) {
        // Counts client rows only.
        return r.getListaClientes().size();
    }

    public record SemParametros() {}
    public record Grupos(List<String> nomes) {
        /**
         * Unlike List.copyOf, this copy keeps null names while still blocking changes.
         */
        public Grupos { nomes = Collections.unmodifiableList(new ArrayList<>(nomes)); }
    } // fim do registro

    public static final Consulta.Chave<SemParametros, Grupos> GRUPOS =
            new Consulta.Chave<>("financeiro.fluxo-cartoes.grupos.v1", SemParametros.class, Grupos.class);

    public static final class ConsultaGrupos extends ConsultaJdbc<SemParametros, Grupos> {
        public ConsultaGrupos() {
            super(new Consulta.Descritor(GRUPOS, "Grupos de cartões", List.of(),
                    Set.of(PERMISSAO), "Grupos ativos."));
        }
        @Override public void validar(SemParametros p) {}
        @Override protected Grupos ler(Connection cx, SemParametros p) throws SQLException {
            // Group names come straight from the DAO with no filtering in this class.
            return new Grupos(new RelatorioCartaoDao().carregarGrupoCartao(cx));
        }
        @Override public long quantidadeRegistros(Grupos r) { return r.nomes().size(); }
    } // fim de classe interna
} // fim da classe ConsultaFluxoCartoes
