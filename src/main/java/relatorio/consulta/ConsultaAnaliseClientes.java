/*
 * Builds a client sales analysis from the PF and PJ client tables and their completed orders, plus
 * a separate list of active clients to pick from. ConsultaAnaliseClientes checks Parametros in
 * validar. ler then runs one SQL query per client table chosen by tipo and turns each row into a
 * Base record. calcular filters those rows by modo, sorts them, cuts one page and computes period
 * totals. ConsultaOpcoes reads active PF and PJ clients and merges them into one name-sorted list.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ConsultaAnaliseClientes
        extends ConsultaJdbc<ConsultaAnaliseClientes.Parametros, ConsultaAnaliseClientes.Resultado> {
    /**
     * Chooses both the row filter and the sort order in calcular.
     */
    public enum Modo {
        RANKING_VALOR, FREQUENCIA, RECOMPRA, INATIVOS, NOVOS, ANIVERSARIANTES, BUSCAR
    }

    public enum Tipo {
        TODOS, PF, PJ
    }

    public record SemParametros() {
    }

    public record OpcaoCliente(Tipo tipo, int id, String nome) {
    }

    public record Opcoes(List<OpcaoCliente> clientes) {
        public Opcoes {
            // List.copyOf makes the stored list unmodifiable and rejects a null list or null
            // elements.
            clientes = List.copyOf(clientes);
        }
    }

    public record Parametros(LocalDate inicio, LocalDate fim, LocalDate referencia, Modo modo, Tipo tipo,
            int cliente, String busca, int diasInativo, int mesAniversario, int pagina, int tamanho) {
    }

    /**
     * One output row. diasSemCompra is null for a client with no completed order up to referencia,
     * and the two birthday fields are filled only in ANIVERSARIANTES mode.
     */
    public record Item(String tipo, int id, String nome, LocalDate cadastro, LocalDate ultimaCompra,
            Long diasSemCompra, long pedidos, BigDecimal valor, BigDecimal participacaoPercentual,
            Integer diaAniversario, Integer mesAniversario) {
    }

    /**
     * Buyer counts, taxaRecompraPercentual and totalVendasClientes cover every loaded client
     * before the modo filter. totalClientesFiltrados follows the filter, and valorPagina with its
     * share follows the page cut.
     */
    public record Resultado(List<Item> itens, int totalClientesFiltrados, long compradoresPeriodo,
            long compradoresRecorrentes, BigDecimal taxaRecompraPercentual, BigDecimal totalVendasClientes,
            BigDecimal valorPagina, BigDecimal participacaoPaginaPercentual, int pagina, int tamanho, boolean temMais,
            String regra) {
    }

    /**
     * Versioned keys tie a query name to its parameter and result types; OPCOES belongs to
     * ConsultaOpcoes.
     */
    public static final Consulta.Chave<Parametros, Resultado> CHAVE = new Consulta.Chave<>(
            "clientes.analise-comercial.v1", Parametros.class, Resultado.class);
    public static final Consulta.Chave<SemParametros, Opcoes> OPCOES = new Consulta.Chave<>(
            "clientes.analise-comercial.opcoes.v1", SemParametros.class, Opcoes.class);

    public ConsultaAnaliseClientes() {
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaAnaliseClientes(ConexaoConsulta.Abertura abertura) {
        super(new Consulta.Descritor(CHAVE,
                "Ranking de clientes, frequência e valor, recompra, inativos, novos, aniversariantes e identificação",
                List.of(new Consulta.Parametro("inicio", "LocalDate", true,
                        "Período das vendas; para NOVOS também período do cadastro."),
                        new Consulta.Parametro("fim", "LocalDate", true,
                                "Último dia inclusivo."),
                        new Consulta.Parametro("referencia", "LocalDate", true,
                                "Referência para inatividade; deve ser igual ou posterior ao fim."),
                        new Consulta.Parametro("modo", "Modo", true,
                                "RANKING_VALOR, FREQUENCIA, RECOMPRA, INATIVOS, NOVOS, ANIVERSARIANTES ou BUSCAR."),
                        new Consulta.Parametro("tipo", "Tipo", true,
                                "TODOS, PF ou PJ; ID só faz sentido junto com tipo."),
                        new Consulta.Parametro("cliente", "int", true,
                                "Zero inclui todos; para selecionar use ID retornado pela busca."),
                        new Consulta.Parametro("busca", "String", true,
                                "Nome ou parte do nome; vazio inclui todos. Homônimos exigem escolha."),
                        new Consulta.Parametro("diasInativo", "int", true,
                                "Limiar de dias sem compra; geralmente 90."),
                        new Consulta.Parametro("mesAniversario", "int", true,
                                "ANIVERSARIANTES: 1 a 12. Nos demais modos use 0 (não se aplica)."),
                        new Consulta.Parametro("pagina", "int", true,
                                "Primeira página 0."),
                        new Consulta.Parametro("tamanho", "int", true,
                                "1 a 50; para top dez use 10 e página 0.")),
                Set.of("relatorio.clientes"),
                "Vendas status 3, dias completos. Exclui cliente ID 0 e pedidos sem cliente. "
                        + "RFM fornece recência, frequência e valor observados, não LTV previsto. "
                        + "Recompra: compradores com pelo menos 2 pedidos no período / compradores "
                        + "no período. Inativos: clientes ativos com compra anterior; nunca "
                        + "compradores separados por última compra nula em BUSCAR."), abertura);
    }

    @Override
    public void validar(Parametros p) throws FalhaConsulta {
        // All three dates must be present and ordered inicio ≤ fim ≤ referencia, with equal dates
        // allowed.
        exigir(p != null && p.inicio() != null && p.fim() != null && p.referencia() != null
                && !p.inicio().isAfter(p.fim()) && !p.fim().isAfter(p.referencia()));
        // A nonzero cliente needs tipo PF or PJ, because IDs come from two separate tables and one
        // number can match a row in each. busca is capped at 100 characters. mesAniversario must
        // lie in 0 to 12 and be at least 1 in ANIVERSARIANTES. pagina starts at 0, and tamanho
        // runs from 1 to 50.
        exigir(p.modo() != null && p.tipo() != null && p.cliente() >= 0
                && (p.cliente() == 0 || p.tipo() != Tipo.TODOS) && p.busca() != null
                && p.busca().length() <= 100 && p.diasInativo() >= 0 && p.mesAniversario() >= 0
                && p.mesAniversario() <= 12
                && (p.modo() != Modo.ANIVERSARIANTES || p.mesAniversario() >= 1)
                && p.pagina() >= 0 && p.tamanho() > 0 && p.tamanho() <= 50);
    }

    /**
     * One client row as loaded. pedidos and valor cover completed orders in the period, ultima is
     * the latest completed order up to referencia, and nascimento is always null for PJ.
     */
    record Base(String tipo, int id, String nome, int status, LocalDate cadastro, LocalDate nascimento,
            LocalDate ultima, long pedidos, BigDecimal valor) {
    }

    @Override
    protected Resultado ler(Connection c, Parametros p) throws SQLException {
        List<Base> base = new ArrayList<>();
        if (p.tipo() != Tipo.PJ) {
            carregar(c, p, false, base);
        }
        if (p.tipo() != Tipo.PF) {
            carregar(c, p, true, base);
        }
        return calcular(base, p);
    }

    private static void carregar(Connection c, Parametros p, boolean pj, List<Base> base)
            throws SQLException {
        // Table and column names come from these fixed literals, chosen by pj. Every caller value
        // is bound through the six placeholders.
        String tabela = pj ? "tbl_clientepj" : "tbl_clientepf";
        String id = pj ? "id_clientepj" : "id_clientepf";
        String nome = pj ? "fantasia" : "nome";
        // The PJ query selects a typed NULL here, so both tables yield the same columns and
        // nascimento is null for every PJ row.
        String nasc = pj ? "CAST(NULL AS date)" : "c.nascimento";
        // Subquery s counts orders and sums valorliq for status 3 orders inside the period.
        // Subquery u takes each client's latest status 3 order up to the end of referencia. Both
        // are LEFT JOINs, so clients without orders still appear, with nulls. The WHERE clause
        // drops IDs of 0 and below, narrows to one client only when cliente is nonzero, and keeps
        // names containing busca, compared in lower case.
        String sql = "SELECT c." + id + " AS id,c." + nome + " AS nome,c.status,c.datahora AS cadastro,"
                + nasc + " AS nascimento,s.pedidos,s.valor,u.ultima FROM " + tabela + " c "
                + "LEFT JOIN (SELECT " + id + " AS id,count(*) AS pedidos,sum(valorliq) AS valor "
                + "FROM tbl_pedido WHERE status=3 AND datahora>=? AND datahora<? GROUP BY " + id + ") s ON s.id=c." + id + " "
                + "LEFT JOIN (SELECT " + id + " AS id,max(datahora) AS ultima FROM tbl_pedido "
                + "WHERE status=3 AND datahora<? GROUP BY " + id + ") u ON u.id=c." + id + " "
                + "WHERE c." + id + ">0 AND (?=0 OR c." + id + "=?) "
                + "AND position(lower(?) in lower(coalesce(c." + nome + ",'')))>0";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // Upper bounds are the exclusive midnight of the following day, so fim and referencia
            // count as whole days: a fim on day D admits orders before D+1 at 00:00.
            ps.setTimestamp(1, Timestamp.valueOf(p.inicio().atStartOfDay()));
            ps.setTimestamp(2, Timestamp.valueOf(p.fim().plusDays(1).atStartOfDay()));
            ps.setTimestamp(3, Timestamp.valueOf(p.referencia().plusDays(1).atStartOfDay()));
            // Bound twice because the filter reads (?=0 OR id=?).
            ps.setInt(4, p.cliente());
            ps.setInt(5, p.cliente());
            ps.setString(6, p.busca().trim());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // getLong yields 0 for a null count from the LEFT JOIN, and Agregados.zero
                    // turns a null sum into zero. Clients without sales therefore carry 0 orders
                    // and 0 value.
                    base.add(new Base(pj ? "PJ" : "PF", rs.getInt("id"), rs.getString("nome"),
                            rs.getInt("status"), data(rs, "cadastro"), data(rs, "nascimento"),
                            data(rs, "ultima"), rs.getLong("pedidos"), Agregados.zero(rs.getBigDecimal("valor"))));
                }
            }
        }
    }

    static LocalDate data(ResultSet rs, String coluna) throws SQLException {
        // A timestamp column such as ultima loses its time of day here, and SQL NULL stays null.
        Date d = rs.getDate(coluna);
        return d == null ? null : d.toLocalDate();
    }

    static Resultado calcular(List<Base> base, Parametros p) {
        // pedidos counts only orders inside the period, so a recurring buyer has two or more
        // completed orders between inicio and fim.
        long compradores = base.stream().filter(x -> x.pedidos() > 0).count();
        long recorrentes = base.stream().filter(x -> x.pedidos() >= 2).count();
        BigDecimal total = base.stream().map(Base::valor).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<Base> filtrados = new ArrayList<>();
        for (Base x : base) {
            boolean ok = switch (p.modo()) {
                // The three sales modes share this filter: at least one order in the period.
                // RANKING_VALOR and RECOMPRA also share a sort.
                case RANKING_VALOR, FREQUENCIA, RECOMPRA -> x.pedidos() > 0;
                // Requires an active client (status 1) with a purchase up to referencia and a gap
                // strictly longer than diasInativo. With 90, a last purchase 91 days before
                // referencia qualifies, but one 90 days before does not.
                case INATIVOS -> x.status() == 1 && x.ultima() != null
                        && ChronoUnit.DAYS.between(x.ultima(), p.referencia()) > p.diasInativo();
                // The registration date must fall between inicio and fim, both ends inclusive.
                case NOVOS -> x.status() == 1 && x.cadastro() != null
                        && !x.cadastro().isBefore(p.inicio()) && !x.cadastro().isAfter(p.fim());
                // Matches active PF clients by birth month alone.
                case ANIVERSARIANTES -> x.status() == 1 && x.tipo().equals("PF")
                        && x.nascimento() != null && x.nascimento().getMonthValue() == p.mesAniversario();
                // BUSCAR keeps every loaded client, including those with no purchase, who show
                // ultimaCompra as null.
                case BUSCAR -> true;
            };
            if (ok) {
                filtrados.add(x);
            }
        }
        Comparator<Base> ordem = switch (p.modo()) {
            // Comparing on valor cannot meet null, because carregar replaced null sums with zero.
            case RANKING_VALOR, RECOMPRA -> Comparator.comparing(Base::valor).reversed();
            case FREQUENCIA -> Comparator.comparingLong(Base::pedidos).reversed()
                    .thenComparing(Base::valor, Comparator.reverseOrder());
            // Oldest last purchase first. ultima is non-null here because the INATIVOS filter
            // required it.
            case INATIVOS -> Comparator.comparing(Base::ultima);
            case ANIVERSARIANTES -> Comparator.comparingInt(x -> x.nascimento().getDayOfMonth());
            // NOVOS and BUSCAR sort by name; Objects.toString keeps a null name from breaking the
            // comparison.
            default -> Comparator.comparing(x -> Objects.toString(x.nome(), ""));
        };
        // Tipo, then ID, break ties, so clients with equal keys keep the same order between calls
        // and pages do not shift.
        filtrados.sort(ordem.thenComparing(Base::tipo).thenComparingInt(Base::id));
        // Paging happens in memory, after filtering and sorting; a pagina beyond the end returns
        // no items.
        List<Item> itens = Agregados.pagina(filtrados, p.pagina(), p.tamanho()).stream().map(x -> new Item(
                x.tipo(), x.id(), x.nome(), x.cadastro(), x.ultima(),
                x.ultima() == null ? null : ChronoUnit.DAYS.between(x.ultima(), p.referencia()), x.pedidos(),
                x.valor(), Agregados.percentual(x.valor(), total),
                p.modo() == Modo.ANIVERSARIANTES ? x.nascimento().getDayOfMonth() : null,
                p.modo() == Modo.ANIVERSARIANTES ? x.nascimento().getMonthValue() : null)).toList();
        // Sums only the clients on this page; its share of total follows the same null-when-zero
        // rule.
        BigDecimal valorPagina = itens.stream().map(Item::valor).reduce(BigDecimal.ZERO, BigDecimal::add);
        // taxaRecompraPercentual is recorrentes over compradores: 4 of 10 gives 40.000000, and no
        // buyers gives null. temMais checks the filtered count against the start of the next page.
        return new Resultado(itens, filtrados.size(), compradores, recorrentes,
                Agregados.percentual(BigDecimal.valueOf(recorrentes), BigDecimal.valueOf(compradores)), total,
                valorPagina, Agregados.percentual(valorPagina, total), p.pagina(), p.tamanho(),
                Agregados.mais(filtrados.size(), p.pagina(), p.tamanho()),
                "Totais calculados antes da página, no recorte de tipo/cliente/busca. Vendas de clientes "
                        + "identificados status 3; não é o faturamento geral status 3/6. Novos/inativos/"
                        + "aniversariantes usam cadastro atualmente ativo. Recência é a última compra até referência.");
    }

    @Override
    public long quantidadeRegistros(Resultado r) {
        return r.totalClientesFiltrados();
    }

    public static final class ConsultaOpcoes extends ConsultaJdbc<SemParametros, Opcoes> {
        public ConsultaOpcoes() {
            this(ConexaoConsulta::abrirAtual);
        }

        public ConsultaOpcoes(ConexaoConsulta.Abertura abertura) {
            super(new Consulta.Descritor(OPCOES, "Opções de clientes ativos para a análise comercial",
                    List.of(), Set.of("relatorio.clientes"),
                    "Clientes PF e PJ ativos; retorna apenas tipo, ID e nome para seleção."), abertura);
        }

        @Override
        public void validar(SemParametros parametros) throws FalhaConsulta {
            // With no parameters, the only check is that the argument object exists.
            exigir(parametros != null);
        }

        @Override
        protected Opcoes ler(Connection c, SemParametros parametros) throws SQLException {
            ArrayList<OpcaoCliente> itens = new ArrayList<>();
            carregarOpcoes(c, Tipo.PF, "tbl_clientepf", "id_clientepf", "nome", itens);
            carregarOpcoes(c, Tipo.PJ, "tbl_clientepj", "id_clientepj", "fantasia", itens);
            // The final order comes from this sort, not from the SQL ORDER BY: names compared
            // case-insensitively, then PF before PJ by enum order, then ID.
            itens.sort(Comparator.comparing(OpcaoCliente::nome, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(OpcaoCliente::tipo).thenComparingInt(OpcaoCliente::id));
            return new Opcoes(itens);
        }

        private static void carregarOpcoes(Connection c, Tipo tipo, String tabela, String id, String nome,
                List<OpcaoCliente> itens) throws SQLException {
            // Reads only active clients (status 1) with positive IDs. The statement is built from
            // the fixed literals passed by ler.
            String sql = "SELECT " + id + " AS id," + nome + " AS nome FROM " + tabela
                    + " WHERE status=1 AND " + id + ">0 ORDER BY " + nome + "," + id;
            try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Objects.toString replaces a null name, so the name comparator in ler never
                    // receives null.
                    itens.add(new OpcaoCliente(tipo, rs.getInt("id"), Objects.toString(rs.getString("nome"), "")));
                }
            }
        }

        @Override
        public long quantidadeRegistros(Opcoes r) {
            return r.clientes().size();
        }
    }
}
