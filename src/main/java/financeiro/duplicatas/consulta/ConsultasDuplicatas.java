/*
 * Wraps each duplicate-receivables lookup as a nested ConsultaJdbc subclass, twelve in all. Each
 * pairs a Consulta.Chave (id string plus parameter and result classes) with a Descritor holding
 * its title, declared parameters, the single PERMISSAO and a shared note. validar checks the
 * parameter record, ler receives a Connection, creates a fresh DuplicatasReceberDao and returns
 * its result, wrapped in a record where needed, and quantidadeRegistros reports how many records
 * that result holds. The three Periodo queries share periodoValido. The search builds an SQL date
 * clause with filtro and turns DAO rows into Duplicata records through dadosPesquisa.
 */
package financeiro.duplicatas.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;
import consultas.contrato.ResultadoConsulta;

import financeiro.duplicatas.dao.DuplicatasReceberDao;
import financeiro.duplicatas.model.ClienteInadimplenteModel;
import financeiro.duplicatas.model.DadosClienteDuplicataModel;
import financeiro.duplicatas.model.DuplicataDeletadaModel;
import financeiro.duplicatas.model.DuplicatasPesquisaResultado;
import financeiro.duplicatas.model.DuplicatasReceberJuros;
import financeiro.duplicatas.model.DuplicatasReceberTotais;
import financeiro.duplicatas.model.DuplicatasResumoResultado;
import financeiro.duplicatas.model.PagamentosDuplicataResultado;
import financeiro.duplicatas.model.ReferenciaPedidoDuplicataModel;
import financeiro.duplicatas.model.RenegociacaoDuplicataModel;
import financeiro.duplicatas.model.TotalListaResultado;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class ConsultasDuplicatas {
    /**
     * Sole entry of the permission set given to every descriptor in this class, so changing this
     * string changes the requirement of all twelve queries together.
     */
    public static final String PERMISSAO = "financeiro.duplicatas.consulta";

    /**
     * Private and empty, so the class is never instantiated; it only groups static helpers,
     * records and the nested query classes.
     */
    private ConsultasDuplicatas() { }

    /** Ausência intencional de critérios em consultas exatas fixas. */
    public record SemParametros() { }
    /** Identificador positivo do registro existente. */
    public record Id(int valor) { }
    /** Intervalo completo exatamente como informado. */
    public record Periodo(LocalDateTime inicio, LocalDateTime fim) { }
    /** Base de data usada no filtro da pesquisa. */
    public enum DataBase { SEM_PERIODO, EMISSAO, VENCIMENTO, EMISSAO_E_VENCIMENTO }
    /** Parâmetros da pesquisa; a referência é o instante usado no cálculo. */
    public record PesquisaParametros(int cliente, DataBase base, LocalDate inicio,
            LocalDate fim, Instant referencia) { }
    /** Resultado textual como retornado pelo DAO. */
    public record Texto(String valor) { }

    /** Linha da pesquisa de duplicatas. */
    public record Duplicata(
            int idDuplicata,
            String cliente,
            String cpf,
            String parcela,
            BigDecimal valor,
            LocalDate vencimento,
            String status,
            String filtroStatus,
            LocalDate dataPagamento,
            BigDecimal valorPagamento,
            int idCliente,
            String referencia,
            LocalDateTime emissao,
            String obs) { }

    /** Linhas da pesquisa e os totais correspondentes. */
    public record PesquisaResultado(List<Duplicata> itens, DuplicatasReceberTotais totais) {
        /**
         * Compact constructor replaces itens with List.copyOf, which returns an unmodifiable list
         * and throws NullPointerException for a null list or a null element, so later changes to
         * the caller's list cannot reach the record; totais is stored as given.
         */
        public PesquisaResultado { itens = List.copyOf(itens); }
    }

    /**
     * Converts the DAO's DuplicatasPesquisaResultado into the public PesquisaResultado: each DAO
     * row becomes a Duplicata built positionally from fourteen getters, row order is kept, and the
     * totals object is passed through unchanged.
     */
    private static PesquisaResultado dadosPesquisa(DuplicatasPesquisaResultado r) {
        // Argument order must match the Duplicata component order exactly; neighbours share types
        // (cliente, cpf and parcela are String; valor and valorPagamento are BigDecimal), so a
        // swapped pair would still compile.
        return new PesquisaResultado(r.getDuplicatas().stream()
                .map(i -> new Duplicata(i.getIdDuplicata(), i.getCliente(), i.getCpf(), i.getParcela(),
                        i.getValor(), i.getVencimento(), i.getStatus(), i.getFiltroStatus(),
                        i.getDataPagamento(), i.getValorPagamento(), i.getIdCliente(), i.getReferencia(),
                        i.getEmissao(), i.getObs())).toList(), r.getTotais());
    }

    /**
     * This and the next two records give each TotalListaResultado variant a class of its own,
     * because a class literal cannot carry type arguments and each Consulta.Chave needs a concrete
     * Class for its result.
     */
    public record RenegociacoesResultado(TotalListaResultado<RenegociacaoDuplicataModel> dados) { }
    public record DeletadasResultado(TotalListaResultado<DuplicataDeletadaModel> dados) { }
    public record InadimplentesResultado(TotalListaResultado<ClienteInadimplenteModel> dados) { }

    /**
     * Shared check for the Pagamentos, Renegociacoes and Deletadas queries: both ends must be
     * present and inicio must not be after fim; equal values pass and form a one-instant window.
     */
    private static void periodoValido(Periodo p) throws FalhaConsulta {
        if (p.inicio() == null || p.fim() == null || p.inicio().isAfter(p.fim())) {
            // Violations end here with PARAMETROS_INVALIDOS, before ler would pass a null to
            // Timestamp.valueOf, which throws NullPointerException on null.
            throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);
        }
    }

    /**
     * Builds the search's date condition as SQL text. SEM_PERIODO yields an empty string, so no
     * date clause is added and inicio and fim are never read. Otherwise each date is written
     * through LocalDate.toString in ISO yyyy-MM-dd form with fixed times: from 00:01 on inicio to
     * 23:59 on fim, both bounds inclusive.
     */
    private static String filtro(PesquisaParametros p, boolean porCliente) {
        if (p.base() == DataBase.SEM_PERIODO) return "";
        String emissao = "emissao >= '" + p.inicio() + " 00:01' and emissao <= '" + p.fim() + " 23:59'";
        String vencimento = "vencimento >= '" + p.inicio() + " 00:01' and vencimento <= '" + p.fim() + " 23:59'";
        // porCliente picks the joining word: true prefixes " and " for the per-client DAO call,
        // false prefixes " where " for the all-clients call, matching the two calls in
        // Pesquisa.ler.
        return (porCliente ? " and " : " where ") + switch (p.base()) {
            case EMISSAO -> emissao;
            case VENCIMENTO -> vencimento;
            // Both conditions are joined with and, so a row must have its emission date and its
            // due date inside the same window.
            case EMISSAO_E_VENCIMENTO -> emissao + " and " + vencimento;
            // SEM_PERIODO already returned above and validar rejects a null base, so this branch
            // is not reached with validated parameters.
            default -> throw new IllegalArgumentException();
        };
    }

    /**
     * Parameterless query returning the current rates object; the record count is fixed at 1
     * whatever the DAO returns.
     */
    public static final class Juros extends ConsultaJdbc<SemParametros, DuplicatasReceberJuros> {
        /**
         * Each CHAVE ties a distinct id string to the parameter and result classes; its generic
         * types must equal those given to ConsultaJdbc in the class header.
         */
        public static final Consulta.Chave<SemParametros, DuplicatasReceberJuros> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.parametros.v1", SemParametros.class, DuplicatasReceberJuros.class);
        /**
         * The no-argument constructor opens connections through ConexaoConsulta::abrirAtual; the
         * other constructor accepts any Abertura, so a caller can supply its own connection
         * source. Every query below follows this pattern.
         */
        public Juros() { this(ConexaoConsulta::abrirAtual); }
        /**
         * Descriptor arguments in order: key, title, declared parameters (empty here, matching
         * SemParametros), required permissions and the note text repeated in every query of this
         * class.
         */
        public Juros(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "Taxas atuais de duplicatas", List.of(), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        /**
         * Nothing to check, since SemParametros carries no data.
         */
        @Override public void validar(SemParametros p) { }
        @Override protected DuplicatasReceberJuros ler(Connection cx, SemParametros p) throws SQLException {
            // A new DAO is built on each call, so no DAO instance or its state outlives a single
            // execution.
            DuplicatasReceberDao dao = new DuplicatasReceberDao(); return dao.carregarJuros(cx);
        }
        @Override public long quantidadeRegistros(DuplicatasReceberJuros r) { return 1; }
    }

    /**
     * Parameterless complete debt summary; the record count is the number of clients in the
     * result, not the number of duplicates.
     */
    public static final class ResumoCompleto extends ConsultaJdbc<SemParametros, DuplicatasResumoResultado> {
        public static final Consulta.Chave<SemParametros, DuplicatasResumoResultado> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.resumo-completo.v1", SemParametros.class, DuplicatasResumoResultado.class);
        public ResumoCompleto() { this(ConexaoConsulta::abrirAtual); }
        public ResumoCompleto(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "Resumo completo de débitos", List.of(), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        @Override public void validar(SemParametros p) { }
        @Override protected DuplicatasResumoResultado ler(Connection cx, SemParametros p) throws SQLException {
            DuplicatasReceberDao dao = new DuplicatasReceberDao(); return dao.carregarResumoCompleto(cx);
        }
        @Override public long quantidadeRegistros(DuplicatasResumoResultado r) { return r.getClientes().size(); }
    }

    /**
     * Same shape and result class as ResumoCompleto but with carregarResumoSimples; only the key
     * id and title tell the two apart.
     */
    public static final class ResumoSimples extends ConsultaJdbc<SemParametros, DuplicatasResumoResultado> {
        public static final Consulta.Chave<SemParametros, DuplicatasResumoResultado> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.resumo-simples.v1", SemParametros.class, DuplicatasResumoResultado.class);
        public ResumoSimples() { this(ConexaoConsulta::abrirAtual); }
        public ResumoSimples(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "Resumo simples de débitos", List.of(), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        @Override public void validar(SemParametros p) { }
        @Override protected DuplicatasResumoResultado ler(Connection cx, SemParametros p) throws SQLException {
            DuplicatasReceberDao dao = new DuplicatasReceberDao(); return dao.carregarResumoSimples(cx);
        }
        @Override public long quantidadeRegistros(DuplicatasResumoResultado r) { return r.getClientes().size(); }
    }

    /**
     * Payments received within an inclusive Periodo; the record count is the size of the returned
     * payment list.
     */
    public static final class Pagamentos extends ConsultaJdbc<Periodo, PagamentosDuplicataResultado> {
        public static final Consulta.Chave<Periodo, PagamentosDuplicataResultado> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.pagamentos.v1", Periodo.class, PagamentosDuplicataResultado.class);
        public Pagamentos() { this(ConexaoConsulta::abrirAtual); }
        /**
         * Declares a single parameter named parametros of type Periodo, described as exact
         * inclusive instants from the screen.
         */
        public Pagamentos(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "Recebimentos de duplicatas", List.of(new Consulta.Parametro("parametros", "Periodo", true,
                "Instantes civis inclusivos exatos da tela.")), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        /**
         * Delegates to periodoValido, so null ends and reversed periods are rejected the same way
         * as in the other period queries.
         */
        @Override public void validar(Periodo p) throws FalhaConsulta { periodoValido(p); }
        @Override protected PagamentosDuplicataResultado ler(Connection cx, Periodo p) throws SQLException {
            DuplicatasReceberDao dao = new DuplicatasReceberDao();
            // Timestamp.valueOf keeps the LocalDateTime field values, year through nanoseconds, so
            // the window reaches the DAO as entered; it relies on validar having rejected null
            // ends.
            return dao.carregarPagamentos(cx, Timestamp.valueOf(p.inicio()), Timestamp.valueOf(p.fim()));
        }
        @Override public long quantidadeRegistros(PagamentosDuplicataResultado r) { return r.getPagamentos().size(); }
    }

    /**
     * Renegotiations within a period: the DAO's TotalListaResultado is wrapped in
     * RenegociacoesResultado and the count is the size of its item list.
     */
    public static final class Renegociacoes extends ConsultaJdbc<Periodo, RenegociacoesResultado> {
        public static final Consulta.Chave<Periodo, RenegociacoesResultado> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.renegociacoes.v1", Periodo.class, RenegociacoesResultado.class);
        public Renegociacoes() { this(ConexaoConsulta::abrirAtual); }
        public Renegociacoes(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "Renegociações de duplicatas", List.of(new Consulta.Parametro("parametros", "Periodo", true,
                "Instantes civis inclusivos exatos da tela.")), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        @Override public void validar(Periodo p) throws FalhaConsulta { periodoValido(p); }
        @Override protected RenegociacoesResultado ler(Connection cx, Periodo p) throws SQLException {
            DuplicatasReceberDao dao = new DuplicatasReceberDao();
            return new RenegociacoesResultado(dao.carregarRenegociacoes(cx, Timestamp.valueOf(p.inicio()), Timestamp.valueOf(p.fim())));
        }
        @Override public long quantidadeRegistros(RenegociacoesResultado r) { return r.dados().getItens().size(); }
    }

    /**
     * Deleted receipts within a period, following the same validation, timestamp conversion,
     * wrapping and counting as Renegociacoes but with carregarDeletadas.
     */
    public static final class Deletadas extends ConsultaJdbc<Periodo, DeletadasResultado> {
        public static final Consulta.Chave<Periodo, DeletadasResultado> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.deletadas.v1", Periodo.class, DeletadasResultado.class);
        public Deletadas() { this(ConexaoConsulta::abrirAtual); }
        public Deletadas(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "Recebimentos deletados", List.of(new Consulta.Parametro("parametros", "Periodo", true,
                "Instantes civis inclusivos exatos da tela.")), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        @Override public void validar(Periodo p) throws FalhaConsulta { periodoValido(p); }
        @Override protected DeletadasResultado ler(Connection cx, Periodo p) throws SQLException {
            DuplicatasReceberDao dao = new DuplicatasReceberDao();
            return new DeletadasResultado(dao.carregarDeletadas(cx, Timestamp.valueOf(p.inicio()), Timestamp.valueOf(p.fim())));
        }
        @Override public long quantidadeRegistros(DeletadasResultado r) { return r.dados().getItens().size(); }
    }

    /**
     * Parameterless list of blocked clients with debt; the DAO result is wrapped in
     * InadimplentesResultado and counted by its items.
     */
    public static final class Inadimplentes extends ConsultaJdbc<SemParametros, InadimplentesResultado> {
        public static final Consulta.Chave<SemParametros, InadimplentesResultado> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.inadimplentes.v1", SemParametros.class, InadimplentesResultado.class);
        public Inadimplentes() { this(ConexaoConsulta::abrirAtual); }
        public Inadimplentes(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "Clientes bloqueados com débito", List.of(), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        @Override public void validar(SemParametros p) { }
        @Override protected InadimplentesResultado ler(Connection cx, SemParametros p) throws SQLException {
            DuplicatasReceberDao dao = new DuplicatasReceberDao();
            return new InadimplentesResultado(dao.carregarInadimplentes(cx));
        }
        @Override public long quantidadeRegistros(InadimplentesResultado r) { return r.dados().getItens().size(); }
    }

    /**
     * Fetches the XML text stored for the given Id and returns it unchanged inside Texto.
     */
    public static final class Xml extends ConsultaJdbc<Id, Texto> {
        public static final Consulta.Chave<Id, Texto> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.xml.v1", Id.class, Texto.class);
        public Xml() { this(ConexaoConsulta::abrirAtual); }
        public Xml(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "XML existente da duplicata", List.of(new Consulta.Parametro("parametros", "Id", true,
                "Identificador do registro selecionado.")), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        /**
         * Passes exigir the condition that the id is positive; the Id record itself accepts any
         * int, so this is where 0 and negatives are checked.
         */
        @Override public void validar(Id p) throws FalhaConsulta { exigir(p.valor() > 0); }
        @Override protected Texto ler(Connection cx, Id p) throws SQLException {
            DuplicatasReceberDao dao = new DuplicatasReceberDao(); return new Texto(dao.buscarXmlDuplicata(cx, p.valor()));
        }
        /**
         * Null or empty text counts as 0 records, anything else as 1; a string of only spaces
         * still counts 1, because isEmpty does not trim.
         */
        @Override public long quantidadeRegistros(Texto r) { return r.valor() == null || r.valor().isEmpty() ? 0 : 1; }
    }

    /**
     * Order referenced by a duplicate; the count is 1 only when getPedido() is positive, so a
     * model holding pedido 0 reports zero records.
     */
    public static final class Referencia extends ConsultaJdbc<Id, ReferenciaPedidoDuplicataModel> {
        public static final Consulta.Chave<Id, ReferenciaPedidoDuplicataModel> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.referencia-pedido.v1", Id.class, ReferenciaPedidoDuplicataModel.class);
        public Referencia() { this(ConexaoConsulta::abrirAtual); }
        public Referencia(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "Pedido referenciado pela duplicata", List.of(new Consulta.Parametro("parametros", "Id", true,
                "Identificador do registro selecionado.")), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        @Override public void validar(Id p) throws FalhaConsulta { exigir(p.valor() > 0); }
        @Override protected ReferenciaPedidoDuplicataModel ler(Connection cx, Id p) throws SQLException {
            DuplicatasReceberDao dao = new DuplicatasReceberDao();
            return dao.buscarReferenciaPedido(cx, p.valor());
        }
        @Override public long quantidadeRegistros(ReferenciaPedidoDuplicataModel r) { return r.getPedido() > 0 ? 1 : 0; }
    }

    /**
     * Contact phone looked up by the Id value; it uses the same positive-id check and the same
     * Texto counting as Xml.
     */
    public static final class Telefone extends ConsultaJdbc<Id, Texto> {
        public static final Consulta.Chave<Id, Texto> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.telefone-cliente.v1", Id.class, Texto.class);
        public Telefone() { this(ConexaoConsulta::abrirAtual); }
        public Telefone(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "Contato do cliente da duplicata", List.of(new Consulta.Parametro("parametros", "Id", true,
                "Identificador do registro selecionado.")), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        @Override public void validar(Id p) throws FalhaConsulta { exigir(p.valor() > 0); }
        @Override protected Texto ler(Connection cx, Id p) throws SQLException {
            DuplicatasReceberDao dao = new DuplicatasReceberDao(); return new Texto(dao.buscarTelefoneCliente(cx, p.valor()));
        }
        @Override public long quantidadeRegistros(Texto r) { return r.valor() == null || r.valor().isEmpty() ? 0 : 1; }
    }

    /**
     * Client data for a report, looked up by the Id value; the count is fixed at 1 regardless of
     * what the model contains.
     */
    public static final class Cliente extends ConsultaJdbc<Id, DadosClienteDuplicataModel> {
        public static final Consulta.Chave<Id, DadosClienteDuplicataModel> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.dados-cliente.v1", Id.class, DadosClienteDuplicataModel.class);
        public Cliente() { this(ConexaoConsulta::abrirAtual); }
        public Cliente(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "Dados do cliente para relatório", List.of(new Consulta.Parametro("parametros", "Id", true,
                "Identificador do registro selecionado.")), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        @Override public void validar(Id p) throws FalhaConsulta { exigir(p.valor() > 0); }
        @Override protected DadosClienteDuplicataModel ler(Connection cx, Id p) throws SQLException {
            DuplicatasReceberDao dao = new DuplicatasReceberDao();
            return dao.buscarDadosCliente(cx, p.valor());
        }
        @Override public long quantidadeRegistros(DadosClienteDuplicataModel r) { return 1; }
    }

    /**
     * Duplicate search over one client or all clients, with an optional date filter chosen by
     * DataBase and an explicit reference instant handed to the DAO.
     */
    public static final class Pesquisa extends ConsultaJdbc<PesquisaParametros, PesquisaResultado> {
        public static final Consulta.Chave<PesquisaParametros, PesquisaResultado> CHAVE =
                new Consulta.Chave<>("financeiro.duplicatas.pesquisa.v1", PesquisaParametros.class, PesquisaResultado.class);
        public Pesquisa() { this(ConexaoConsulta::abrirAtual); }
        public Pesquisa(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE,
                "Duplicatas por cliente ou todos", List.of(new Consulta.Parametro("parametros", "PesquisaParametros", true,
                "Identidade legada do cliente, ordenação fixa, datas e referência do cálculo explícitas.")), Set.of(PERMISSAO),
                "Preserva agrupamentos, status e identificação PF/PJ legados. Resumo completo usa CURRENT_DATE do banco. Nenhum recebimento, exclusão, envio ou restauração."), c); }
        /**
         * cliente may be 0 but not negative, and base and referencia are always required; inicio
         * and fim are only checked when base selects a period, so SEM_PERIODO accepts null dates.
         */
        @Override public void validar(PesquisaParametros p) throws FalhaConsulta {
            exigir(p.cliente() >= 0 && p.base() != null && p.referencia() != null);
            // Example: base VENCIMENTO with inicio equal to fim passes, and filtro then selects
            // due dates from 00:01 to 23:59 of that single day.
            if (p.base() != DataBase.SEM_PERIODO) exigir(p.inicio() != null && p.fim() != null && !p.inicio().isAfter(p.fim()));
        }
        /**
         * Date.from converts referencia to java.util.Date at millisecond precision, dropping finer
         * fractions; filtro is called with false for the all-clients DAO method and true for the
         * per-client one.
         */
        @Override protected PesquisaResultado ler(Connection cx, PesquisaParametros p) throws SQLException {
            DuplicatasReceberDao dao = new DuplicatasReceberDao();
            // Cliente 0 pesquisa todos os clientes
            return dadosPesquisa(p.cliente() == 0
                    ? dao.pesquisarDuplicatasTodosClientes(cx, filtro(p, false), Date.from(p.referencia()))
                    : dao.pesquisarDuplicatasPorCliente(cx, p.cliente(), filtro(p, true), Date.from(p.referencia())));
        }
        /**
         * Counts only the mapped Duplicata rows; the totals object adds nothing to the count.
         */
        @Override public long quantidadeRegistros(PesquisaResultado r) { return r.itens().size(); }
    }
}
