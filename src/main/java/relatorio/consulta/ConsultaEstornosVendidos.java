/*
 * Lists returns of sold products in a date range, loaded by RelatorioEstornoProdutoVendidoDao, and
 * totals their value and quantity. The list keeps items in every situation, but only items whose
 * situation is exactly CONCLUIDA contribute to the two totals. Both dates reach the DAO as ISO
 * text.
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
import java.util.List;
import java.util.Set;

import relatorio.estornoprodutovendido.dao.RelatorioEstornoProdutoVendidoDao;
import relatorio.estornoprodutovendido.model.RelatorioEstornoProdutoVendidoObjeto;

public final class ConsultaEstornosVendidos
        extends ConsultaJdbc<ConsultaEstornosVendidos.Parametros, ConsultaEstornosVendidos.Resultado> {

    public static final String PERMISSAO = "relatorio.estornos-vendidos";

    public record Parametros(LocalDate inicio, LocalDate fim) {}

    /**
     * itens covers all situations. valorConcluido and quantidadeConcluida count CONCLUIDA items
     * only.
     */
    public record Resultado(
            List<RelatorioEstornoProdutoVendidoObjeto> itens,
            BigDecimal valorConcluido,
            BigDecimal quantidadeConcluida) {

        public Resultado {
            itens = List.copyOf(itens);
        }
    }

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("vendas.estornos.v1", Parametros.class, Resultado.class);

    public ConsultaEstornosVendidos() {
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaEstornosVendidos(ConexaoConsulta.Abertura conexoes) {
        super(
                new Consulta.Descritor(
                        CHAVE,
                        "Devoluções de produtos vendidos",
                        List.of(
                                new Consulta.Parametro("inicio", "LocalDate", true, "Inclusivo, 00:00."),
                                new Consulta.Parametro("fim", "LocalDate", true, "Dia inteiro; próximo dia exclusivo.")),
                        Set.of(PERMISSAO),
                        "Lista todas as situações; totais apenas CONCLUIDA. "
                                + "Não cancela devoluções."),
                conexoes);
    }

    @Override
    public void validar(Parametros parametros) throws FalhaConsulta {
        // Requiring fim before LocalDate.MAX keeps the day after fim representable.
        exigir(
                parametros.inicio() != null
                        && parametros.fim() != null
                        && !parametros.inicio().isAfter(parametros.fim())
                        && parametros.fim().isBefore(LocalDate.MAX));
    }

    @Override
    protected Resultado ler(Connection cx, Parametros parametros) throws SQLException {
        // The range is passed as the two ISO dates unchanged, and the DAO applies it.
        List<RelatorioEstornoProdutoVendidoObjeto> itens =
                new RelatorioEstornoProdutoVendidoDao()
                        .carregarTabelaEstorno(cx, parametros.inicio().toString(), parametros.fim().toString());
        BigDecimal valor = BigDecimal.ZERO;
        BigDecimal quantidade = BigDecimal.ZERO;
        // The comparison is exact and case-sensitive, and calling equals on the constant means a
        // null situation is simply not counted. For example, a CONCLUIDA item of value 10 and
        // quantity 1 plus an item in any other situation with value 5 gives valor 10 and
        // quantidade 1.
        for (RelatorioEstornoProdutoVendidoObjeto i : itens) {
            if ("CONCLUIDA".equals(i.getSituacao())) {
                valor = valor.add(i.getValorEstorno());
                quantidade = quantidade.add(i.getQuantidade());
            }
        }
        return new Resultado(itens, valor, quantidade);
    }

    @Override
    public long quantidadeRegistros(Resultado resultado) {
        // Counts every listed item, including those left out of the totals.
        return resultado.itens().size();
    }
}
