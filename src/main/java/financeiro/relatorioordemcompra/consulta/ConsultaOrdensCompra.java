/*
 * Exposes a parameterless query that returns the order list loaded by
 * RelatorioOrdemCompraDAO.carregar, wrapped in an unmodifiable result. The descriptor text and
 * abrangencia both report the list as capped by a legacy limit rather than as the database total.
 * Callers should therefore not read quantidadeRegistros as the number of orders that exist.
 */
package financeiro.relatorioordemcompra.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;

import financeiro.relatorioordemcompra.dao.RelatorioOrdemCompraDAO;
import financeiro.relatorioordemcompra.model.OrdemCompraModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/** Listagem legada limitada; não é o total do banco. */
public final class ConsultaOrdensCompra
        extends ConsultaJdbc<ConsultaOrdensCompra.Parametros, ConsultaOrdensCompra.Resultado> {

    /**
     * ConsultaDetalhesOrdemCompra repeats this value as a literal in its descriptor, so both must
     * change together.
     */
    public static final String PERMISSAO = "financeiro.ordens-compra.relatorio";

    public record Parametros() {}
    public record Resultado(List<OrdemCompraModel> ordens) {
        public Resultado { ordens = List.copyOf(ordens); }
    }

    public static final Consulta.Chave<Parametros, Resultado> CHAVE = new Consulta.Chave<>(
            "financeiro.ordens-compra.listagem.v1",
            Parametros.class, Resultado.class);

    public ConsultaOrdensCompra() {
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaOrdensCompra(ConexaoConsulta.Abertura conexoes) {
        super(new Consulta.Descritor(
                CHAVE,
                "Relatório de ordens de compra",
                List.of(),
                Set.of(PERMISSAO),
                "Até 300 ordens mais recentes, ordem por data DESC; limite legado, não total do banco."),
                conexoes);
    }

    @Override
    public void validar(Parametros parametros) { }

    @Override
    protected Resultado ler(Connection c, Parametros p) throws SQLException {
        return new Resultado(new RelatorioOrdemCompraDAO().carregar(c));
    }

    @Override
    public long quantidadeRegistros(Resultado r) {
        return r.ordens().size();
    }

    @Override
    public String abrangencia(Resultado r) {
        // Returns the same tag for every result, even one with fewer than 300 orders, matching the
        // limit stated in the descriptor.
        return "LIMITE_LEGADO_300";
    }
}
