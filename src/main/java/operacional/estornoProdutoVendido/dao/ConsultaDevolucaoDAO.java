/*
 * Reads sales orders for the product-return screen: it loads one order with its sold items and the
 * quantity of each still open for return, and pages through orders in a period that still have
 * something to return, optionally narrowed by a search term. buscarPedido reads the header first,
 * rejecting missing orders and statuses that do not allow a return, then fills the same model with
 * its items on the same connection. Returned quantities count only return lines whose return is in
 * situation CONCLUIDA, in both queries. The static helpers for price, status and filter rules need
 * no database.
 */
package operacional.estornoProdutoVendido.dao;

import conexao.ConexaoBD;

import core.model.StatusPedido;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import operacional.estornoProdutoVendido.model.ItemEstorno;
import operacional.estornoProdutoVendido.model.PedidoDevolucaoModel;
import operacional.estornoProdutoVendido.model.PedidoDisponivelDevolucao;

/** Leitura operacional para montar a tela de devolução. */
public class ConsultaDevolucaoDAO {

    /**
     * Throws SQLException when the order is missing, its status is unknown or not returnable, or
     * it has no sale rows. The emptiness check is on rows, not availability, so an order whose
     * items are all fully returned still loads, with every item at zero available.
     */
    public PedidoDevolucaoModel buscarPedido(int idPedido) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PedidoDevolucaoModel pedido = carregarCabecalho(cx, idPedido);
            carregarItens(cx, pedido);
            if (pedido.getItens().isEmpty()) {
                throw new SQLException("O pedido não possui itens disponíveis para devolução.");
            }
            return pedido;
        }
    }

    /**
     * LEFT JOINs keep the order row even without a seller or client. The client name prefers the
     * individual's name, then the company trade name, then an empty string; a missing seller
     * becomes id 0 and an empty name.
     */
    private static final String SQL_PEDIDO = """
            SELECT p.id_pedido,
                   p.datahora,
                   p.status,
                   p.id_clientepf,
                   p.id_clientepj,
                   COALESCE(pf.nome, pj.fantasia, '') AS nome_cliente,
                   COALESCE(p.id_vendedor, 0) AS id_vendedor,
                   COALESCE(f.nome, '') AS nome_vendedor,
                   COALESCE(p.valorliq, 0) AS valor_pedido
              FROM tbl_pedido p
              LEFT JOIN tbl_funcionario f ON f.id_funcionario = p.id_vendedor
              LEFT JOIN tbl_clientepf pf ON pf.id_clientepf = p.id_clientepf
              LEFT JOIN tbl_clientepj pj ON pj.id_clientepj = p.id_clientepj
             WHERE p.id_pedido = ?
            """;

    /**
     * Only stock rows of the order with funcao = 2 are read. The subquery sums completed return
     * quantities pointing at each row, or 0 when there are none. Ordering by id_estoque keeps the
     * item order stable between loads.
     */
    private static final String SQL_ITENS = """
            SELECT e.id_estoque,
                   e.id_produto,
                   e.quantidade AS quantidade_vendida,
                   e.precototal,
                   COALESCE(e.descontoreal, 0) AS desconto_real,
                   p.codigobarra,
                   p.codigofabricante,
                   p.grupoproduto,
                   p.caracteristicaproduto,
                   COALESCE((
                       SELECT SUM(di.quantidade)
                         FROM tbl_devolucao_item di
                         JOIN tbl_devolucao d ON d.id_devolucao = di.id_devolucao
                        WHERE di.id_estoque_original = e.id_estoque
                          AND d.situacao = 'CONCLUIDA'
                   ), 0) AS quantidade_devolvida
              FROM tbl_estoque e
              JOIN tbl_produto p ON p.id_produto = e.id_produto
             WHERE e.id_pedido = ?
               AND e.funcao = 2
             ORDER BY e.id_estoque
            """;

    private PedidoDevolucaoModel carregarCabecalho(
            Connection cx, int idPedido) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(SQL_PEDIDO)) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Pedido " + idPedido + " não encontrado.");
                }
                // The status is checked before any model is built, so a rejected order never
                // yields a partial model.
                StatusPedido status = statusPedido(rs.getInt("status"));
                if (!statusPermiteDevolucao(status)) {
                    throw new SQLException(mensagemStatusInvalido(idPedido, status));
                }

                PedidoDevolucaoModel pedido = new PedidoDevolucaoModel();
                pedido.setIdPedido(rs.getInt("id_pedido"));
                pedido.setIdVendedor(rs.getInt("id_vendedor"));
                pedido.setNomeVendedor(rs.getString("nome_vendedor"));
                // Client ids go through inteiroOuNull so a NULL stays null instead of becoming 0;
                // an order has an individual or a company id depending on the join that matched.
                pedido.setIdClientePf(inteiroOuNull(rs, "id_clientepf"));
                pedido.setIdClientePj(inteiroOuNull(rs, "id_clientepj"));
                pedido.setNomeCliente(rs.getString("nome_cliente"));
                // Rounded to two decimals with HALF_UP, e.g. 10.005 becomes 10.01.
                pedido.setValorPedido(zeroSeNulo(rs.getBigDecimal("valor_pedido"))
                        .setScale(2, RoundingMode.HALF_UP));
                // A NULL datahora leaves dataHora unset rather than failing on toLocalDateTime.
                if (rs.getTimestamp("datahora") != null) {
                    pedido.setDataHora(rs.getTimestamp("datahora").toLocalDateTime());
                }
                return pedido;
            }
        }
    }

    /**
     * Appends one ItemEstorno per sale row to the order's item list, carrying sold, returned and
     * available quantities and the unit price used later by valorDevolucao.
     */
    private void carregarItens(Connection cx, PedidoDevolucaoModel pedido) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(SQL_ITENS)) {
            ps.setInt(1, pedido.getIdPedido());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal vendida = zeroSeNulo(rs.getBigDecimal("quantidade_vendida"));
                    BigDecimal devolvida = zeroSeNulo(rs.getBigDecimal("quantidade_devolvida"));
                    // Available is sold minus returned, floored at zero: sold 5 and returned 2
                    // gives 3; sold 3 and returned 5 gives 0 instead of -2.
                    BigDecimal disponivel = vendida.subtract(devolvida).max(BigDecimal.ZERO);
                    ItemEstorno item = new ItemEstorno();
                    item.setIdEstoqueOriginal(rs.getInt("id_estoque"));
                    item.setIdProduto(rs.getInt("id_produto"));
                    item.setProduto(nomeProduto(rs.getString("grupoproduto")));
                    item.setCaracteristica(rs.getString("caracteristicaproduto"));
                    item.setCodigoBarras(rs.getString("codigobarra"));
                    item.setCodigoProduto(rs.getString("codigofabricante"));
                    item.setQuantidadeVendida(vendida);
                    item.setQuantidadeDevolvida(devolvida);
                    item.setQuantidadeDisponivel(disponivel);
                    // The quantity chosen for return starts at zero and its total at 0.00 with
                    // scale 2.
                    item.setQuantidade(BigDecimal.ZERO);
                    item.setPreco(precoUnitarioLiquido(
                            vendida, rs.getBigDecimal("precototal"), rs.getBigDecimal("desconto_real")));
                    item.setPrecoTotal(BigDecimal.ZERO.setScale(2));
                    pedido.getItens().add(item);
                }
            }
        }
    }

    /**
     * The real discount is added back to the line total and the sum divided by the quantity with
     * six decimals, HALF_UP: total 90.00, discount 10.00, quantity 3 gives 100 / 3 = 33.333333. A
     * null or non-positive quantity returns 0 to avoid dividing by zero; null amounts count as
     * zero. The listing query's valor_unitario follows the same formula.
     */
    static BigDecimal precoUnitarioLiquido(
            BigDecimal quantidade, BigDecimal precoTotal, BigDecimal descontoReal) {
        if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return zeroSeNulo(precoTotal).add(zeroSeNulo(descontoReal))
                .divide(quantidade, 6, RoundingMode.HALF_UP);
    }

    /**
     * Unit price times quantity, rounded to cents HALF_UP: 33.333333 × 2 = 66.666666 becomes
     * 66.67. A null on either side counts as zero, giving 0.00.
     */
    public static BigDecimal valorDevolucao(
            BigDecimal precoUnitario, BigDecimal quantidade) {
        return zeroSeNulo(precoUnitario).multiply(zeroSeNulo(quantidade))
                .setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * If fromCodigo throws IllegalArgumentException for the code, it is wrapped in SQLException
     * with the cause kept, so callers of buscarPedido handle a single exception type.
     */
    static StatusPedido statusPedido(int codigo) throws SQLException {
        try {
            return StatusPedido.fromCodigo(codigo);
        } catch (IllegalArgumentException e) {
            throw new SQLException("Status de pedido desconhecido: " + codigo + ".", e);
        }
    }

    /**
     * EM_ANDAMENTO and ABERTO get a message asking to finish the sale first; every other status
     * gets the generic refusal. Both texts use the status description.
     */
    static String mensagemStatusInvalido(int idPedido, StatusPedido status) {
        if (status == StatusPedido.EM_ANDAMENTO || status == StatusPedido.ABERTO) {
            return "Pedido " + idPedido + " está " + status.getDescricao()
                    + ". Finalize a venda antes de realizar a devolução.";
        }
        return "Pedido " + idPedido + " está " + status.getDescricao()
                + " e não pode ser devolvido.";
    }

    /**
     * Only FATURADO and FINALIZADO allow a return. listarPedidosDisponiveis binds these same two
     * codes, so both places must change together.
     */
    static boolean statusPermiteDevolucao(StatusPedido status) {
        return status == StatusPedido.FATURADO || status == StatusPedido.FINALIZADO;
    }

    /**
     * Passes an empty filter, which makes the blank-term check in the query true for every row.
     */
    public List<PedidoDisponivelDevolucao> listarPedidosDisponiveis(
            LocalDate dataInicial, LocalDate dataFinal, int limite, int offset) throws SQLException {
        return listarPedidosDisponiveis(dataInicial, dataFinal, "", limite, offset);
    }

    public List<PedidoDisponivelDevolucao> listarPedidosDisponiveis(
            LocalDate dataInicial, LocalDate dataFinal, String filtro,
            int limite, int offset) throws SQLException {
        // Both dates are required and the start may not be after the end; the same day for both is
        // allowed.
        if (dataInicial == null || dataFinal == null || dataInicial.isAfter(dataFinal)) {
            throw new IllegalArgumentException("Informe um período válido.");
        }
        if (limite <= 0 || offset < 0) {
            throw new IllegalArgumentException("Paginação inválida.");
        }
        // The term is accent-free, lowercased and trimmed, so whitespace alone becomes empty and
        // matches everything.
        String termo = normalizarFiltro(filtro);
        String termoParcial = "%" + termo + "%";
        String digitos = somenteDigitos(filtro);
        // With no digits, "%%" would match every CPF/CNPJ and defeat the filter; the placeholder
        // has no wildcard and contains non-digits, so it cannot match the digits-only column.
        String digitosParcial = digitos.isBlank() ? "#SEM_DIGITOS#" : "%" + digitos + "%";
        List<PedidoDisponivelDevolucao> pedidos = new ArrayList<>();
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQL_PEDIDOS_DISPONIVEIS)) {
            // Parameter order must follow the placeholders: 1–2 statuses, 3–4 period, 5 blank-term
            // check, 6 order id, 7 client, 8 CPF/CNPJ digits, 9 products, 10–11 limit and offset.
            ps.setInt(1, StatusPedido.FATURADO.getCodigo());
            ps.setInt(2, StatusPedido.FINALIZADO.getCodigo());
            ps.setTimestamp(3, Timestamp.valueOf(dataInicial.atStartOfDay()));
            // The upper bound is exclusive at the next midnight, so a period from day D to day D
            // covers D 00:00 up to D+1 00:00 and includes the whole final day.
            ps.setTimestamp(4, Timestamp.valueOf(dataFinal.plusDays(1).atStartOfDay()));
            ps.setString(5, termo);
            ps.setString(6, termoParcial);
            ps.setString(7, termoParcial);
            ps.setString(8, digitosParcial);
            ps.setString(9, termoParcial);
            ps.setInt(10, limite);
            ps.setInt(11, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PedidoDisponivelDevolucao pedido = new PedidoDisponivelDevolucao();
                    pedido.setIdPedido(rs.getInt("id_pedido"));
                    if (rs.getTimestamp("datahora") != null) {
                        pedido.setDataHora(rs.getTimestamp("datahora").toLocalDateTime());
                    }
                    pedido.setCliente(rs.getString("cliente"));
                    pedido.setCpfCnpj(rs.getString("cpf_cnpj"));
                    pedido.setProdutos(rs.getString("produtos"));
                    pedido.setValorPedido(zeroSeNulo(rs.getBigDecimal("valor_pedido"))
                            .setScale(2, RoundingMode.HALF_UP));
                    pedidos.add(pedido);
                }
            }
        }
        return pedidos;
    }

    /**
     * pedidos_periodo limits orders by status and the half-open period; quantidades_devolvidas
     * sums completed returns per stock row of those orders; itens_disponiveis computes each sale
     * row's availability floored at zero. pedidos_disponiveis keeps only orders with an item still
     * available and builds a sorted, de-duplicated summary such as "2x Name, 1.5x Other" from the
     * sold quantity, where RTRIM drops the trailing point FM leaves on whole numbers. The final
     * filter matches the term against id, client, digits and summary, and sorts newest first with
     * id as tiebreak for stable paging.
     */
    private static final String SQL_PEDIDOS_DISPONIVEIS = """
            WITH pedidos_periodo AS (
                SELECT *
                  FROM tbl_pedido
                 WHERE status IN (?, ?)
                   AND datahora >= ?
                   AND datahora < ?
            ),
            quantidades_devolvidas AS (
                SELECT di.id_estoque_original,
                       SUM(di.quantidade) AS quantidade
                  FROM tbl_devolucao_item di
                  JOIN tbl_devolucao d ON d.id_devolucao = di.id_devolucao
                  JOIN tbl_estoque eo ON eo.id_estoque = di.id_estoque_original
                  JOIN pedidos_periodo pp ON pp.id_pedido = eo.id_pedido
                 WHERE d.situacao = 'CONCLUIDA'
                 GROUP BY di.id_estoque_original
            ),
            itens_disponiveis AS (
                SELECT e.id_pedido,
                       pr.grupoproduto,
                       e.quantidade AS quantidade_vendida,
                       GREATEST(e.quantidade - COALESCE(qd.quantidade, 0), 0) AS quantidade_disponivel,
                       CASE
                           WHEN e.quantidade > 0 THEN
                               (COALESCE(e.precototal, 0) + COALESCE(e.descontoreal, 0))
                               / e.quantidade
                           ELSE 0
                       END AS valor_unitario
                  FROM tbl_estoque e
                  JOIN pedidos_periodo pp ON pp.id_pedido = e.id_pedido
                  JOIN tbl_produto pr ON pr.id_produto = e.id_produto
                  LEFT JOIN quantidades_devolvidas qd
                    ON qd.id_estoque_original = e.id_estoque
                 WHERE e.funcao = 2
            ),
            pedidos_disponiveis AS (
                SELECT p.id_pedido,
                       p.datahora,
                       COALESCE(pf.nome, pj.fantasia, 'Não identificado') AS cliente,
                       COALESCE(pf.cpf, pj.cnpj, '') AS cpf_cnpj,
                       STRING_AGG(
                           DISTINCT RTRIM(TO_CHAR(id.quantidade_vendida, 'FM999999990.999'), '.')
                               || 'x ' || id.grupoproduto,
                           ', ' ORDER BY RTRIM(TO_CHAR(id.quantidade_vendida, 'FM999999990.999'), '.')
                               || 'x ' || id.grupoproduto
                       ) AS produtos,
                       COALESCE(p.valorliq, 0) AS valor_pedido
                  FROM pedidos_periodo p
                  JOIN itens_disponiveis id ON id.id_pedido = p.id_pedido
                  LEFT JOIN tbl_clientepf pf ON pf.id_clientepf = p.id_clientepf
                  LEFT JOIN tbl_clientepj pj ON pj.id_clientepj = p.id_clientepj
                 WHERE id.quantidade_disponivel > 0
                 GROUP BY p.id_pedido, p.datahora, p.valorliq,
                          pf.nome, pj.fantasia, pf.cpf, pj.cnpj
            )
            SELECT *
              FROM pedidos_disponiveis
             WHERE ? = ''
                OR CAST(id_pedido AS VARCHAR) LIKE ?
                OR TRANSLATE(LOWER(cliente),
                       'áàâãäéèêëíìîïóòôõöúùûüç',
                       'aaaaaeeeeiiiiooooouuuuc') LIKE ?
                OR REGEXP_REPLACE(cpf_cnpj, '[^0-9]', '', 'g') LIKE ?
                OR TRANSLATE(LOWER(produtos),
                       'áàâãäéèêëíìîïóòôõöúùûüç',
                       'aaaaaeeeeiiiiooooouuuuc') LIKE ?
             ORDER BY datahora DESC, id_pedido DESC
             LIMIT ? OFFSET ?
            """;

    /**
     * NFD splits accented letters into base letter plus combining mark and removing \p{M} drops
     * the marks, so " Ação " becomes "acao". The query strips accents with TRANSLATE over a fixed
     * letter list, so both sides compare accent-free lowercase text.
     */
    static String normalizarFiltro(String texto) {
        if (texto == null) {
            return "";
        }
        String semAcentos = Normalizer.normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return semAcentos.toLowerCase().trim();
    }

    /**
     * Keeps only ASCII digits: "123.456.789-00" becomes "12345678900"; null gives an empty string.
     */
    static String somenteDigitos(String texto) {
        return texto == null ? "" : texto.replaceAll("[^0-9]", "");
    }

    /**
     * A null product group becomes an empty name; otherwise surrounding spaces are removed.
     */
    private static String nomeProduto(String produto) {
        return produto == null ? "" : produto.trim();
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull must be checked right after this read to tell NULL
     * apart from a real 0.
     */
    private static Integer inteiroOuNull(ResultSet rs, String coluna) throws SQLException {
        int valor = rs.getInt(coluna);
        return rs.wasNull() ? null : valor;
    }
}
