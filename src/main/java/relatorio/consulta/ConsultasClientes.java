/*
 * Groups two client report queries that share one permission and one sort option. Ordem turns a
 * sort choice into a column name and swaps NOME for the trade-name column on legal-entity rows,
 * while doLegado maps old text values onto it. Cadastro reads individual clients and then
 * legal-entity clients into one list, and Aniversariantes reads individual clients for one month
 * or for all months. registrar hands out both queries for registration.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import relatorio.dao.RelatorioClienteAniversarioDao;
import relatorio.dao.RelatorioClienteCadastroDao;
import relatorio.model.RelatorioClienteAniversarioObjeto;
import relatorio.model.RelatorioClienteCadastroObjeto;

public final class ConsultasClientes {
    public static final String PERMISSAO = "relatorio.clientes";
    public enum Ordem {
        /**
         * Each constant holds the column passed to the DAOs as the sort key, and doLegado matches
         * against these strings.
         */
        NOME("nome"), LOGRADOURO("logadouro"), BAIRRO("bairro"), CIDADE("cidade"), UF("uf"); private final String coluna;
        /**
         * Only NOME changes for legal entities: NOME.coluna(true) yields "fantasia", while
         * UF.coluna(true) stays "uf".
         */
        Ordem(String c) { coluna = c; } public String coluna(boolean pj) { return pj && this == NOME ? "fantasia" : coluna; }
        public static Ordem doLegado(String v) {
            // A null value becomes an empty string, which matches no constant and so ends in the
            // exception. The value " Cidade " trims and lowercases to "cidade" and returns CIDADE.
            // Matching uses the stored column, so "fantasia" is rejected.
            String c = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
            for (Ordem o : values()) if (o.coluna.equals(c)) return o;
            throw new IllegalArgumentException("Ordenação inválida."); }
    }
    public record CadastroParametros(Ordem ordem) {}
    /**
     * The compact constructor stores a copy, so later changes to the list passed in do not reach
     * the result; List.copyOf also rejects a null list or null elements.
     */
    public record CadastroResultado(List<RelatorioClienteCadastroObjeto> clientes) { public
        CadastroResultado { clientes = List.copyOf(clientes); } }
    public record AniversarioParametros(Ordem ordem, int mes) {}
    public record AniversarioResultado(List<RelatorioClienteAniversarioObjeto> clientes) { public
        AniversarioResultado { clientes = List.copyOf(clientes); } }
    public static final Consulta.Chave<CadastroParametros, CadastroResultado> CADASTRO = new Consulta.Chave<>(
            "clientes.cadastro.v1", CadastroParametros.class, CadastroResultado.class);
    public static final Consulta.Chave<AniversarioParametros, AniversarioResultado> ANIVERSARIANTES = new Consulta.Chave<>(
            "clientes.aniversariantes.v1", AniversarioParametros.class, AniversarioResultado.class);
    private ConsultasClientes() {}
    /**
     * Each call builds new instances that open connections with the default opener.
     */
    public static List<Consulta<?, ?>> registrar() { return List.of(new Cadastro(), new Aniversariantes()); }

    public static final class Cadastro extends ConsultaJdbc<CadastroParametros, CadastroResultado> {
        public Cadastro() { this(ConexaoConsulta::abrirAtual); }
        public Cadastro(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CADASTRO, "Cadastro de clientes ativos PF e PJ",
                List.of(new Consulta.Parametro("ordem", "Ordem", true, "Nome, logradouro, bairro, cidade ou UF.")),
                Set.of(PERMISSAO), "Clientes ativos; PF primeiro, PJ depois; última compra status 3."), c); }
        @Override public void validar(CadastroParametros p) throws FalhaConsulta { exigir(p.ordem() != null); }
        @Override protected CadastroResultado ler(Connection cx, CadastroParametros p) throws SQLException {
            RelatorioClienteCadastroDao d = new RelatorioClienteCadastroDao();
            // Individual clients load first and legal-entity clients are appended after them, so
            // every PF row comes before any PJ row; the DAO decides the order inside each group.
            ArrayList<RelatorioClienteCadastroObjeto> lista = new ArrayList<>(d.carregarClientePF(cx, p.ordem().coluna(false)));
            lista.addAll(d.carregarClientePJ(cx, p.ordem().coluna(true))); return new CadastroResultado(lista); }
        @Override public long quantidadeRegistros(CadastroResultado r) { return r.clientes().size(); }
    }

    public static final class Aniversariantes extends ConsultaJdbc<AniversarioParametros, AniversarioResultado> {
        public Aniversariantes() { this(ConexaoConsulta::abrirAtual); }
        public Aniversariantes(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(ANIVERSARIANTES, "Aniversariantes PF ativos",
                List.of(new Consulta.Parametro("ordem", "Ordem", true, "Desempate após mês/dia."),
                        new Consulta.Parametro("mes", "int", true, "0 todos os meses; 1 a 12 mês selecionado.")),
                Set.of(PERMISSAO), "PF ativos ordenados por aniversário e opção selecionada; última compra status 3."), c); }
        @Override public void validar(AniversarioParametros p) throws FalhaConsulta {
            // A mes of 0 asks for all months and 1 to 12 picks one month; 13 or a negative value
            // fails validation.
            exigir(p.ordem() != null && p.mes() >= 0 && p.mes() <= 12); }
        @Override protected AniversarioResultado ler(Connection cx, AniversarioParametros p) throws SQLException {
            // Only individual clients are read here, so the non-PJ column is used.
            return new AniversarioResultado(new RelatorioClienteAniversarioDao().carregarClientes(cx, p.ordem().coluna(false), p.mes())); }
        @Override public long quantidadeRegistros(AniversarioResultado r) { return r.clientes().size(); }
    }
}
