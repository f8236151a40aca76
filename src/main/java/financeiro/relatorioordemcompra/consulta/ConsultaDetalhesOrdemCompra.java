/*
 * Registers a read-only query that, given an order identifier, loads that order's items through
 * OrdemCompraDAO on the connection passed to ler and wraps them in an immutable result. The
 * descriptor given to the base class declares the key callers look it up by, one required int
 * parameter and the permission set. Validation accepts only positive identifiers, and the record
 * count reported is the size of the item list.
 */
package financeiro.relatorioordemcompra.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import financeiro.relatorioordemcompra.dao.OrdemCompraDAO;
import financeiro.relatorioordemcompra.model.OrdemCompraDetalhesItemModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public final class ConsultaDetalhesOrdemCompra
        extends ConsultaJdbc<ConsultaDetalhesOrdemCompra.Parametros, ConsultaDetalhesOrdemCompra.Resultado> {

    public record Parametros(int ordem) {}

    public record Resultado(List<OrdemCompraDetalhesItemModel> itens) {
        public Resultado {
            // List.copyOf makes the item list unmodifiable and throws NullPointerException if the
            // list or any element is null.
            itens = List.copyOf(itens);
        }
    }

    public static final Consulta.Chave<Parametros, Resultado> CHAVE = new Consulta.Chave<>(
            "financeiro.ordens-compra.detalhes.v1",
            Parametros.class,
            Resultado.class
    );

    public ConsultaDetalhesOrdemCompra() {
        // Opens connections with ConexaoConsulta::abrirAtual by default; the other constructor
        // accepts a different Abertura.
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaDetalhesOrdemCompra(ConexaoConsulta.Abertura conexoes) {
        super(new Consulta.Descritor(
                CHAVE,
                "Itens da ordem de compra",
                List.of(new Consulta.Parametro("ordem", "int", true,
                        "Identificador da ordem.")),
                Set.of("financeiro.ordens-compra.relatorio"),
                "Itens existentes sem limite adicional; não altera ordem."), conexoes);
    }

    @Override
    public void validar(Parametros parametros) throws FalhaConsulta {
        // Example: ordem 0 or -5 fails this check, while 1 passes.
        exigir(parametros.ordem() > 0);
    }

    @Override
    protected Resultado ler(Connection c, Parametros p) throws SQLException {
        return new Resultado(new OrdemCompraDAO().listarItens(c, p.ordem()));
    }

    @Override
    public long quantidadeRegistros(Resultado r) {
        return r.itens().size();
    }
}
