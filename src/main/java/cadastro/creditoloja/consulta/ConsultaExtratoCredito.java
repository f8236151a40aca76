/*
 * Answers a store-credit statement request for one client. Given a type (PF or PJ) and a client
 * id, ler reads that client's movements and accumulated balance through CreditoLojaDAO, on the
 * connection that ConsultaJdbc supplies, and wraps both in an immutable Resultado. The paginated
 * query calls ler directly, and the controller requests this query by CHAVE.
 */
package cadastro.creditoloja.consulta;

import cadastro.creditoloja.dao.CreditoLojaDAO;
import cadastro.creditoloja.model.MovimentoCreditoLoja;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public final class ConsultaExtratoCredito
        extends ConsultaJdbc<ConsultaExtratoCredito.Parametros, ConsultaExtratoCredito.Resultado> {
    public static final String PERMISSAO = "cadastro.credito-loja.extrato";

    public enum Tipo { PF, PJ }

    public record Parametros(Tipo tipo, int cliente) {}

    public record Resultado(List<MovimentoCreditoLoja> movimentos, BigDecimal saldo) {
        /**
         * List.copyOf makes a list that cannot be changed after construction; it throws on a null
         * list or on null elements.
         */
        public Resultado { movimentos = List.copyOf(movimentos); }
    }

    public static final Consulta.Chave<Parametros, Resultado> CHAVE = new Consulta.Chave<>(
            "financeiro.credito-loja.extrato-cliente.v1", Parametros.class, Resultado.class);

    public ConsultaExtratoCredito() { this(ConexaoConsulta::abrirAtual); }

    public ConsultaExtratoCredito(ConexaoConsulta.Abertura c) {
        super(new Consulta.Descritor(CHAVE, "Extrato de crédito de um cliente",
                List.of(new Consulta.Parametro("tipo", "Tipo", true, "PF ou PJ, sem confundir IDs."),
                        new Consulta.Parametro("cliente", "int", true, "Identificador do cliente.")),
                Set.of(PERMISSAO),
                "Histórico completo descendente; saldo acumulado desde o primeiro movimento. Nenhum débito/crédito é registrado."), c);
    }

    @Override
    public void validar(Parametros p) throws FalhaConsulta { exigir(p.tipo() != null && p.cliente() > 0); }

    @Override
    protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        CreditoLojaDAO dao = new CreditoLojaDAO();
        // Exactly one of pf and pj carries the id and the other stays null; for PJ 42, pf is null
        // and pj is 42, so the DAO reads the PJ client.
        Integer pf = p.tipo() == Tipo.PF ? p.cliente() : null;
        Integer pj = p.tipo() == Tipo.PJ ? p.cliente() : null;
        return new Resultado(dao.listar(cx, pf, pj), dao.saldoCliente(cx, pf, pj));
    }

    @Override public long quantidadeRegistros(Resultado r) { return r.movimentos().size(); }
}
