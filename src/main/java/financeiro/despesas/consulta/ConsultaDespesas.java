/*
 * Defines two JDBC queries published under Consulta keys with one shared permission.
 * ConsultaDespesas returns the filtered expense titles together with status totals, and
 * ConsultaOpcoes returns the name-to-id map for one level of the group, subgroup and expense
 * hierarchy. Each subclass of ConsultaJdbc supplies a descriptor, a validar that passes its whole
 * parameter check to exigir, a ler that hands the given connection to a fresh DAO, and a record
 * count. The result records copy their list or map when built, so callers cannot change them
 * afterwards.
 */
package financeiro.despesas.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import financeiro.despesas.dao.JLancamentoDespesaDAO;
import financeiro.despesas.dao.LancamentoDespesasDAO;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Consulta JDBC dos títulos de despesas.
///
/// Representa todos os status (`0`), vencidos (`1`), a vencer (`2`) e pagos
/// (`3`), com grupo, subgrupo ou despesa opcionais, o período e uma data de
/// referência explícitos. A leitura não compensa nem exclui títulos.
public final class ConsultaDespesas
        extends ConsultaJdbc<ConsultaDespesas.Parametros, ConsultaDespesas.Resultado> {

    public static final String PERMISSAO = "financeiro.despesas.consulta";

    public record Parametros(LocalDate inicio, LocalDate fim, Integer grupo,
            Integer subgrupo, Integer despesa, int status, LocalDate referencia) {}

    public record Item(int id, String grupo, String subgrupo, String despesa, String observacao,
            LocalDate vencimento, BigDecimal valor, LocalDate pagamento, BigDecimal valorPago) {}

    public record Resultado(List<Item> itens, BigDecimal vencidas, BigDecimal aVencer,
            BigDecimal pago) {
        /**
         * List.copyOf gives an unmodifiable copy, and it rejects a null list or any null item with
         * NullPointerException.
         */
        public Resultado {
            itens = List.copyOf(itens);
        }

        /**
         * Sums the three buckets, for example 100 vencidas + 50 aVencer + 30 pago = 180. Each of
         * the three must be non-null.
         */
        public BigDecimal total() {
            return vencidas.add(aVencer).add(pago);
        }
    }

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("financeiro.despesas.v1", Parametros.class, Resultado.class);

    public ConsultaDespesas() {
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaDespesas(ConexaoConsulta.Abertura abertura) {
        super(new Consulta.Descritor(CHAVE, "Despesas e contas a pagar",
                List.of(new Consulta.Parametro("parametros", "Parametros", true,
                        "Datas 00:00–23:59:59; IDs opcionais; status 0 todos, 1 vencidas, "
                                + "2 a vencer, 3 pagas; referência explícita.")),
                Set.of(PERMISSAO),
                "Mesmos totais e vencimentos; resultado sem propriedades ou formatação JavaFX. "
                        + "Não compensa nem exclui títulos."), abertura);
    }

    @Override
    public void validar(Parametros p) throws FalhaConsulta {
        // inicio equal to fim is allowed, while a reversed period, a missing reference date or a
        // status outside 0 to 3 is rejected.
        exigir(p.inicio() != null && p.fim() != null && !p.inicio().isAfter(p.fim())
                && p.referencia() != null && p.status() >= 0 && p.status() <= 3);
        // Each optional id must be either null or positive. A grupo of 0 is rejected here, unlike
        // the aggregated query, where 0 means all.
        exigir((p.grupo() == null || p.grupo() > 0) && (p.subgrupo() == null || p.subgrupo() > 0)
                && (p.despesa() == null || p.despesa() > 0));
    }

    @Override
    protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // The DAO builds the whole Resultado, including the three status totals, from the
        // connection it is given.
        return new LancamentoDespesasDAO().pesquisar(cx, p.inicio(), p.fim(), p.grupo(),
                p.subgrupo(), p.despesa(), p.status(), p.referencia());
    }

    @Override
    public long quantidadeRegistros(Resultado r) {
        // Counts only the item rows, not the totals.
        return r.itens().size();
    }

    public record OpcoesParametros(int nivel, Integer pai) {}
    public record Opcoes(Map<String, Integer> nomes) {
        /**
         * Copying into a LinkedHashMap keeps the order in which the DAO returned the names, and
         * the wrapper blocks later changes.
         */
        public Opcoes { nomes = Collections.unmodifiableMap(
                new LinkedHashMap<>(nomes)); }
    }
    public static final Consulta.Chave<OpcoesParametros, Opcoes> OPCOES =
            new Consulta.Chave<>("financeiro.despesas.opcoes.v1", OpcoesParametros.class,
                    Opcoes.class);

    /// Lê um nível da hierarquia de despesas.
    ///
    /// Apenas os níveis 1 e 2 exigem `pai`.
    public static final class ConsultaOpcoes
            extends ConsultaJdbc<OpcoesParametros, Opcoes> {
        public ConsultaOpcoes() {
            super(new Consulta.Descritor(OPCOES, "Grupos de despesas",
                    List.of(new Consulta.Parametro("parametros", "OpcoesParametros", true,
                            "Nível 0 grupos; 1 subgrupos; 2 despesas; pai obrigatório nos dois "
                                    + "últimos.")), Set.of(PERMISSAO),
                    "Hierarquia existente."));
        }
        @Override
        public void validar(OpcoesParametros p) throws FalhaConsulta {
            // Level 0 ignores pai, so OpcoesParametros(0, null) passes. Levels 1 and 2 need a
            // positive pai, so OpcoesParametros(1, 0) fails.
            exigir(p.nivel() >= 0 && p.nivel() <= 2 && (p.nivel() == 0
                    || p.pai() != null && p.pai() > 0));
        }
        @Override
        protected Opcoes ler(Connection cx, OpcoesParametros p) throws SQLException {
            JLancamentoDespesaDAO dao = new JLancamentoDespesaDAO();
            // validar limits nivel to 0 through 2, so once validated only level 2 reaches the
            // default branch. That branch reads expenses through a different DAO class than the
            // first two levels use.
            LinkedHashMap<String, Integer> mapa = switch (p.nivel()) {
                case 0 -> dao.carregarGrupoDespesa(cx);
                case 1 -> dao.carregarSubGrupoPorGrupo(cx, p.pai());
                default -> new LancamentoDespesasDAO()
                    .carregarDespesasPorSubGrupo(cx, p.pai());
            };
            return new Opcoes(mapa);
        }

        @Override
        public long quantidadeRegistros(Opcoes r) {
            return r.nomes().size();
        }
    }
}
