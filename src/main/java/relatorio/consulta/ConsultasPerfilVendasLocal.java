/*
 * Registers one read-only query that returns a weekly and hourly sales profile together with the
 * company header. Dados validates the date range and employee, then ler sets the connection to a
 * read-only repeatable-read transaction and delegates to PerfilVendasDao. ResultadoPerfil copies
 * every list, so the result does not change after it is built.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import relatorio.perfilvendas.dao.PerfilVendasDao;

/** Casos de uso internos do perfil semanal e horário. */
public final class ConsultasPerfilVendasLocal {
    private ConsultasPerfilVendasLocal() { }
    /** Dados do perfil e cabeçalho da empresa, guardados em cópias imutáveis. */
    public record ResultadoPerfil(ConsultaPerfilVendas.Resultado dados, List<String> cabecalhoEmpresa) {
        /**
         * Rebuilds dados with copied dias and horas lists; a null dados, null lists or null
         * elements throw NullPointerException.
         */
        public ResultadoPerfil {
            dados = new ConsultaPerfilVendas.Resultado(Objects.requireNonNull(dados).faturamento(),
                    dados.pedidos(), dados.ticketMedio(), List.copyOf(dados.dias()), List.copyOf(dados.horas()));
            cabecalhoEmpresa = List.copyOf(cabecalhoEmpresa);
        }
    }
    public static final Consulta.Chave<ConsultaPerfilVendas.Parametros, ResultadoPerfil>
            DADOS = new Consulta.Chave<>("vendas.perfil-semanal-horario.local.v1",
            ConsultaPerfilVendas.Parametros.class, ResultadoPerfil.class);
    public static List<Consulta<?,?>> registrarInternas() { return List.of(new Dados()); }
    public static final class Dados extends ConsultaJdbc<ConsultaPerfilVendas.Parametros, ResultadoPerfil> {
        public Dados() { this(ConexaoConsulta::abrirAtual); }
        public Dados(ConexaoConsulta.Abertura abrir) { super(new Consulta.Descritor<>(DADOS,
                "Perfil semanal e horário completo com cabeçalho do mesmo snapshot", List.of(
                new Consulta.Parametro("inicio", "LocalDate", true, "Início às 00:00:00."),
                new Consulta.Parametro("fim", "LocalDate", true, "Final às 23:59:59, inclusive."),
                new Consulta.Parametro("funcionario", "int", true, "ID do funcionário; zero inclui todos.")),
                Set.of("relatorio.faturamento"), "Somente leitura. Status 3 e 6, excluindo valor líquido nulo. "
                + "Quantidade inclui ambos. Sete dias e 24 horas independentes, com sinais originais."), abrir); }
        /**
         * A single-day range (inicio equal to fim) is accepted; funcionario 0 selects all
         * employees.
         */
        @Override public void validar(ConsultaPerfilVendas.Parametros p) throws FalhaConsulta {
            exigir(p != null && p.inicio() != null && p.fim() != null && !p.inicio().isAfter(p.fim())
                    && p.funcionario() >= 0); }
        /**
         * Interruption is checked before the connection is changed. The transaction settings come
         * before consultar so the profile and header are read from the same snapshot.
         */
        @Override protected ResultadoPerfil ler(Connection cx, ConsultaPerfilVendas.Parametros p)
                throws SQLException { if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            cx.setReadOnly(true); cx.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            cx.setAutoCommit(false); return new PerfilVendasDao().consultar(cx, p); }
        /**
         * Counts day and hour rows; with seven days and 24 hours, as the descriptor states, this
         * is 31.
         */
        @Override public long quantidadeRegistros(ResultadoPerfil r) { return r.dados().dias().size() + r.dados().horas().size(); }
    }
}
