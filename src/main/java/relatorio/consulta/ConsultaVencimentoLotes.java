/*
 * Lists lots with a positive balance whose expiry date falls in a requested window, one page at a
 * time. After validation, ler reuses the ConsultaLotesValidades read on the same connection, keeps
 * only the matching rows, sorts them and cuts out a page through Agregados. The full filtered
 * count travels alongside the page, and quantidadeRegistros reports that count.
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
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ConsultaVencimentoLotes extends ConsultaJdbc<ConsultaVencimentoLotes.Parametros, ConsultaVencimentoLotes.Resultado> {
    public record Parametros(LocalDate inicio, LocalDate fim, int pagina, int tamanho) {}
    public record Item(int idProduto, String produto, String codigoBarras, String lote, LocalDate validade, BigDecimal quantidade, String situacao) {}
    public record Resultado(List<Item> itens, int totalLotes, int pagina, int tamanho, boolean temMais) {}
    public static final Consulta.Chave<Parametros, Resultado> CHAVE = new Consulta.Chave<>("estoque.lotes-vencimento-periodo.v1", Parametros.class, Resultado.class);
    public ConsultaVencimentoLotes() { this(ConexaoConsulta::abrirAtual); }
    public ConsultaVencimentoLotes(ConexaoConsulta.Abertura c) { super(new Consulta.Descritor(CHAVE, "Lotes com saldo e vencimento em uma janela de datas", List.of(
            new Consulta.Parametro("inicio", "LocalDate", true, "Primeiro dia de validade, inclusive."),
            new Consulta.Parametro("fim", "LocalDate", true, "Último dia de validade, inclusive."),
            new Consulta.Parametro("pagina", "int", true, "Primeira página 0."),
            new Consulta.Parametro("tamanho", "int", true, "1 a 50.")), Set.of("relatorio.lotes-validade"), "Filtra antes de paginar. Lotes com quantidade positiva; validade nula não é tratada como vencida. Usa o painel de lotes atual."), c); }
    /**
     * Both dates are inclusive, so inicio equal to fim asks for a single day; a reversed window, a
     * negative page, or a size of 0 or above 50 is rejected through exigir.
     */
    @Override public void validar(Parametros p) throws FalhaConsulta { exigir(p != null && p.inicio() != null && p.fim() != null
            && !p.inicio().isAfter(p.fim()) && p.pagina() >= 0 && p.tamanho() > 0 && p.tamanho() <= 50); }
    @Override protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // The source read receives only inicio, and this filter enforces both ends of the window;
        // it keeps lots with status 1 and a quantity above zero and drops rows without a validade.
        // Ties on date are broken by product id and then by lote, with a null lote sorted as an
        // empty string, so pages stay stable between calls.
        List<Item> itens = new ConsultaLotesValidades().ler(cx, new ConsultaLotesValidades.Parametros(p.inicio())).itens().stream()
                .filter(i -> i.getValidade() != null && i.getStatusLote() == 1 && i.getQuant().signum() > 0
                        && !i.getValidade().toLocalDate().isBefore(p.inicio()) && !i.getValidade().toLocalDate().isAfter(p.fim()))
                .map(i -> new Item(i.getIdProduto(), i.getGrupoProduto(), i.getCodigoBarra(), i.getLote(),
                        i.getValidade().toLocalDate(), i.getQuant(), i.getSituacao()))
                .sorted(Comparator.comparing(Item::validade).thenComparingInt(Item::idProduto)
                        .thenComparing(i -> Objects.toString(i.lote(), ""))).toList();
        // totalLotes counts every filtered lot, not just this page, while the page index and size
        // are echoed back.
        return new Resultado(Agregados.pagina(itens, p.pagina(), p.tamanho()), itens.size(), p.pagina(), p.tamanho(), Agregados.mais(itens.size(), p.pagina(), p.tamanho()));
    }
    @Override public long quantidadeRegistros(Resultado r) { return r.totalLotes(); }
}
