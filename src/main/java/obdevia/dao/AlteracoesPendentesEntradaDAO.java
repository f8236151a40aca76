/*
 * Applies the pending product changes carried by manual-entry items, using a connection whose
 * transaction the caller owns; nothing here commits or rolls back. bloquearParaAplicacao takes row
 * locks on every affected product and advisory locks on every barcode in sorted order, before
 * aplicar runs for each item. aplicar locks and reads the product again, then checks that the row
 * still matches the state captured on the item and that lot balances agree with stock. It then
 * runs each update step in a fixed order. Each step runs only when its pending flag is set and
 * must touch exactly one row, so any conflict or failure surfaces as an exception the caller can
 * roll back.
 */
package obdevia.dao;

import obdevia.model.ItemObdeVia;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

final class AlteracoesPendentesEntradaDAO {

    /**
     * Collects product ids and trimmed barcodes into TreeSets so each is locked once and in
     * ascending order; for example, items for products 7, 3 and 7 lock 3 then 7. Concurrent
     * transactions that take locks in the same order cannot deadlock on each other. Only barcodes
     * of items with a pending registration change are taken, which are the same barcodes
     * atualizarCadastro locks again later.
     */
    void bloquearParaAplicacao(Connection cx, Iterable<ItemObdeVia> itens) throws SQLException {
        Set<Integer> produtos = new TreeSet<>();
        Set<String> codigosBarras = new TreeSet<>();

        for (ItemObdeVia item : itens) {
            // Null and non-manual items are skipped here, with the same test aplicar uses, so the
            // two calls agree on which items are affected.
            if (item == null || !item.isEntradaManual()) {
                continue;
            }
            produtos.add(item.getIdProduto());
            if (item.isAtualizacaoCadastroPendente() && item.getCodigoBarras() != null && !item.getCodigoBarras().isBlank()) {
                codigosBarras.add(item.getCodigoBarras().trim());
            }
        }

        // The ProdutoAtual snapshots are discarded here; only the row locks taken by
        // bloquearProduto matter at this point.
        for (int idProduto : produtos) {
            bloquearProduto(cx, idProduto);
        }
        for (String codigoBarras : codigosBarras) {
            bloquearCodigoBarras(cx, codigoBarras);
        }
    }

    /**
     * Order matters: the snapshot is read under lock, checked against the captured original state
     * and against the lot balances, and only then written. Every later step reads that same
     * pre-update snapshot. Exceptions propagate without cleanup, including NumberFormatException
     * from origin parsing, so the caller must roll back.
     */
    void aplicar(Connection cx, int idFornecedor, int idFuncionario, ItemObdeVia item) throws Exception {
        if (item == null || !item.isEntradaManual()) {
            return;
        }

        // Locking again within the same transaction is harmless when bloquearParaAplicacao already
        // ran. It also keeps this method correct when called on its own, because the row cannot
        // change until the transaction ends.
        ProdutoAtual produtoAtual = bloquearProduto(cx, item.getIdProduto());
        validarEstadoOriginal(item, produtoAtual);
        // The item's Anvisa code is always overwritten with the stored value, so after this call
        // the item reflects the database.
        item.setCodigoAnvisa(produtoAtual.codigoAnvisa());
        // Runs before atualizarControleLote, so it sees the stored lot flag from before any
        // change, alongside the requested flag on the item.
        validarConsistenciaLotes(cx, item, produtoAtual);

        atualizarControleLote(cx, idFuncionario, item);
        atualizarTributos(cx, idFuncionario, item);
        atualizarCfopVenda(cx, idFuncionario, item);
        atualizarCadastro(cx, idFuncionario, item);
        atualizarPreco(cx, idFuncionario, item, produtoAtual);
        atualizarProporcao(cx, idFornecedor, item);
    }

    /**
     * The inner join means a product without a tbl_controleestoque row is reported as not found.
     * Both joined rows are locked. JDBC getInt returns 0 for SQL NULL, so null integer columns
     * read as 0 and a null lote reads as no lot control; null decimals become zero through
     * zeroSeNulo.
     */
    private ProdutoAtual bloquearProduto(Connection cx, int idProduto) throws SQLException {
        String sql = """
                select p.preco, p.lote, p.ncm, p.cest, p.cfop, p.origem, p.codigobarra, p.codigofabricante,
                       p.grupoproduto, p.classesngpc, p.tiposngpc, p.codanvisa, ce.quantidade, ce.customedio
                from tbl_produto p
                join tbl_controleestoque ce on ce.id_produto = p.id_produto
                where p.id_produto = ?
                for update of p, ce
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Produto não encontrado: " + idProduto);
                }
                return new ProdutoAtual(
                        zeroSeNulo(rs.getBigDecimal("preco")),
                        rs.getInt("lote") == 1,
                        rs.getString("ncm"),
                        rs.getString("cest"),
                        rs.getString("cfop"),
                        rs.getInt("origem"),
                        rs.getString("codigobarra"),
                        rs.getString("codigofabricante"),
                        rs.getString("grupoproduto"),
                        rs.getInt("classesngpc"),
                        rs.getInt("tiposngpc"),
                        rs.getString("codanvisa"),
                        zeroSeNulo(rs.getBigDecimal("quantidade")),
                        zeroSeNulo(rs.getBigDecimal("customedio")));
            }
        }
    }

    /**
     * Runs only when an original state was captured. Lot control and LORLANEX class are always
     * compared. Other fields are compared only when their change is pending. Texts are trimmed and
     * null equals blank. A non-numeric original origin throws NumberFormatException.
     */
    private void validarEstadoOriginal(ItemObdeVia item, ProdutoAtual atual) throws SQLException {
        if (!item.isEstadoOriginalCapturado()) {
            return;
        }
        // compareTo ignores scale, so a stored 10.00 matches a captured 10.0; with no captured
        // price the check is skipped.
        if (item.isAtualizacaoPrecoPendente()
                && item.getPrecoBD() != null
                && atual.preco().compareTo(item.getPrecoBD()) != 0) {
            conflitoConcorrente("preco");
        }
        if (atual.loteValidade() != item.isLoteValidadeCadastroOriginal()) {
            conflitoConcorrente("controle de lote");
        }
        // The LORLANEX type matters only when a class is set (greater than 0).
        if (atual.classeLorlanex() != item.getClasseLorlanexOriginal()
                || (atual.classeLorlanex() > 0 && atual.tipoLorlanex() != item.getTipoLorlanexOriginal())) {
            conflitoConcorrente("classificacao LORLANEX");
        }
        // A null or blank original origin becomes 0 through inteiroOuZero, so it matches a stored
        // origem of 0.
        if (item.isAtualizacaoTributosPendente()
                && (!textoIgual(atual.ncm(), item.getNcmOriginal())
                || !textoIgual(atual.cest(), item.getCestOriginal())
                || atual.origem() != inteiroOuZero(item.getOrigemOriginal()))) {
            conflitoConcorrente("tributos");
        }
        if (item.isAtualizacaoCfopVendaPendente()
                && !textoIgual(atual.cfop(), item.getCfopOriginal())) {
            conflitoConcorrente("CFOP de venda");
        }
        // codigoProduto holds column codigofabricante and produto holds grupoproduto, the same
        // columns atualizarCadastro writes.
        if (item.isAtualizacaoCadastroPendente()
                && (!textoIgual(atual.codigoBarras(), item.getCodigoBarrasOriginal())
                || !textoIgual(atual.codigoProduto(), item.getCodigoProdutoOriginal())
                || !textoIgual(atual.produto(), item.getProdutoOriginal()))) {
            conflitoConcorrente("cadastro");
        }
    }

    /**
     * Skipped only when both the stored and the requested lot flags are off. Active lots are
     * locked in id_lote order and their balances summed; a null or negative balance aborts.
     */
    private void validarConsistenciaLotes(Connection cx, ItemObdeVia item, ProdutoAtual atual) throws SQLException {
        if (!atual.loteValidade() && !item.isLoteValidade()) {
            return;
        }
        BigDecimal totalLotes = BigDecimal.ZERO;
        String sql = "select quant from tbl_lote where id_produto = ? and status = 1 order by id_lote for update";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, item.getIdProduto());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal saldo = rs.getBigDecimal("quant");
                    if (saldo == null || saldo.signum() < 0) {
                        throw new SQLException("Existe lote ativo com saldo invalido para o produto " + item.getProduto() + ".");
                    }
                    totalLotes = totalLotes.add(saldo);
                }
            }
        }
        // For a product already under lot control, the lot sum must equal stock exactly: lots of 4
        // and 6 pass with stock 10 but fail with stock 9.
        if (atual.loteValidade() && totalLotes.compareTo(atual.quantidade()) != 0) {
            throw new SQLException("O estoque do produto " + item.getProduto()
                    + " mudou ou esta divergente da soma dos lotes. Reconcilie antes de salvar.");
        }
        // Turning lot control on is allowed only when stock is zero; any positive or negative
        // quantity aborts.
        if (!atual.loteValidade()
                && item.isLoteValidade()
                && atual.quantidade().signum() != 0) {
            throw new SQLException("O produto " + item.getProduto()
                    + " possui saldo. Ative o controle de lote no cadastro e reconcilie o saldo antes desta entrada.");
        }
    }

    /**
     * Turning lot control off is refused if any active lot holds a nonzero balance, with null
     * counted as zero, and those lot rows are locked. The enabling path has no check here and
     * relies on validarConsistenciaLotes.
     */
    private void atualizarControleLote(Connection cx, int idFuncionario, ItemObdeVia item) throws SQLException {
        if (!item.isAtualizacaoControleLotePendente()) {
            return;
        }
        if (!item.isLoteValidade()) {
            String sqlSaldo = "select id_lote from tbl_lote where id_produto = ? and status = 1 and coalesce(quant, 0) <> 0 for update";
            try (PreparedStatement ps = cx.prepareStatement(sqlSaldo)) {
                ps.setInt(1, item.getIdProduto());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        throw new SQLException("Não é possível desativar lote/validade com saldo em lote.");
                    }
                }
            }
        }
        try (PreparedStatement ps = cx.prepareStatement("""
                update tbl_produto set lote = ?, id_funcionario = ?, atualizacao = now()
                where id_produto = ?
                """)) {
            // Written as 1 or 0 to match bloquearProduto, which treats only 1 as enabled.
            ps.setInt(1, item.isLoteValidade() ? 1 : 0);
            ps.setInt(2, idFuncionario);
            ps.setInt(3, item.getIdProduto());
            exigirUmaLinha(ps.executeUpdate(), "controle de lote");
        }
    }

    private void atualizarTributos(Connection cx, int idFuncionario, ItemObdeVia item) throws SQLException {
        if (!item.isAtualizacaoTributosPendente()) {
            return;
        }
        String sql = """
                update tbl_produto set ncm = ?, cest = ?, origem = ?, id_funcionario = ?, atualizacao = now()
                where id_produto = ?
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, item.getNcm());
            ps.setString(2, item.getCest());
            // A blank origin is stored as 0; non-numeric text throws NumberFormatException before
            // the update runs.
            ps.setInt(3, inteiroOuZero(item.getOrigem()));
            ps.setInt(4, idFuncionario);
            ps.setInt(5, item.getIdProduto());
            exigirUmaLinha(ps.executeUpdate(), "tributos do produto");
        }
    }

    private void atualizarCfopVenda(Connection cx, int idFuncionario, ItemObdeVia item) throws SQLException {
        if (!item.isAtualizacaoCfopVendaPendente()) {
            return;
        }
        String sql = """
                update tbl_produto set cfop = ?, id_funcionario = ?, atualizacao = now()
                where id_produto = ?
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, item.getCfop());
            ps.setInt(2, idFuncionario);
            ps.setInt(3, item.getIdProduto());
            exigirUmaLinha(ps.executeUpdate(), "CFOP de venda do produto");
        }
    }

    /**
     * The barcode is checked and locked before it is trimmed and written back onto the item, so
     * the item and the row hold the same value. A blank barcode skips the check and is stored as
     * the empty string after trimming; null stays null.
     */
    private void atualizarCadastro(Connection cx, int idFuncionario, ItemObdeVia item) throws SQLException {
        if (!item.isAtualizacaoCadastroPendente()) {
            return;
        }
        validarCodigoBarrasDisponivel(cx, item);
        String codigoBarras = item.getCodigoBarras() == null ? null : item.getCodigoBarras().trim();
        item.setCodigoBarras(codigoBarras);
        String sql = """
                update tbl_produto set id_funcionario = ?, codigobarra = ?, codigofabricante = ?,
                grupoproduto = ?, atualizacao = now()
                where id_produto = ?
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idFuncionario);
            ps.setString(2, codigoBarras);
            ps.setString(3, item.getCodigoProduto());
            ps.setString(4, item.getProduto());
            ps.setInt(5, item.getIdProduto());
            exigirUmaLinha(ps.executeUpdate(), "cadastro do produto");
        }
    }

    /**
     * The advisory lock makes check-then-write atomic across transactions: a second transaction
     * with the same barcode waits here until the first commits, then sees its row. Any other
     * product holding the barcode rejects it, whatever that product's status.
     */
    private void validarCodigoBarrasDisponivel(Connection cx, ItemObdeVia item) throws SQLException {
        if (item.getCodigoBarras() == null || item.getCodigoBarras().isBlank()) {
            return;
        }
        bloquearCodigoBarras(cx, item.getCodigoBarras().trim());
        String sql = "select id_produto from tbl_produto where codigobarra = ? and id_produto <> ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, item.getCodigoBarras().trim());
            ps.setInt(2, item.getIdProduto());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new SQLException("Já existe registro com o código de barras informado.");
                }
            }
        }
    }

    /**
     * pg_advisory_xact_lock is released only when the transaction ends. The key pairs a fixed
     * first number with hashtext of the barcode, so two different barcodes with the same hash
     * simply wait on each other.
     */
    private void bloquearCodigoBarras(Connection cx, String codigoBarras) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("select pg_advisory_xact_lock(450002, hashtext(?))")) {
            ps.setString(1, codigoBarras);
            ps.execute();
        }
    }

    /**
     * Skipped when no price was entered or it equals the locked price under compareTo, so 5.0
     * against 5.00 writes nothing. The old price comes from the snapshot, which stays current
     * because the row is locked and earlier steps never write preco.
     */
    private void atualizarPreco(Connection cx, int idFuncionario, ItemObdeVia item, ProdutoAtual produtoAtual)
            throws SQLException {
        if (!item.isAtualizacaoPrecoPendente()) {
            return;
        }
        BigDecimal novoPreco = item.getPrecoInformado();
        if (novoPreco == null || produtoAtual.preco().compareTo(novoPreco) == 0) {
            return;
        }
        try (PreparedStatement ps = cx.prepareStatement("""
                update tbl_produto set preco = ?, id_funcionario = ?, atualizacao = now() where id_produto = ?
                """)) {
            ps.setBigDecimal(1, novoPreco);
            ps.setInt(2, idFuncionario);
            ps.setInt(3, item.getIdProduto());
            exigirUmaLinha(ps.executeUpdate(), "preço do produto");
        }
        // Quantity and average cost go into both the initial and final columns, because only the
        // price changes; status is always 2.
        try (PreparedStatement ps = cx.prepareStatement("""
                insert into tbl_ajusteestoque
                (precovendai, precovenda, quantidadei, customedioi, id_produto, quantidade, customedio, id_usuario, status)
                values (?,?,?,?,?,?,?,?,2)
                """)) {
            ps.setBigDecimal(1, produtoAtual.preco());
            ps.setBigDecimal(2, novoPreco);
            ps.setBigDecimal(3, produtoAtual.quantidade());
            ps.setBigDecimal(4, produtoAtual.custoMedio());
            ps.setInt(5, item.getIdProduto());
            ps.setBigDecimal(6, produtoAtual.quantidade());
            ps.setBigDecimal(7, produtoAtual.custoMedio());
            ps.setInt(8, idFuncionario);
            exigirUmaLinha(ps.executeUpdate(), "auditoria do preco do produto");
        }
    }

    /**
     * An optimistic check, because the tbl_distribuidor row is not locked beforehand: the update
     * applies only while proporcao still equals the captured original. IS NOT DISTINCT FROM lets a
     * null original match a null column. Zero rows, whether from a changed value or a missing
     * link, throws.
     */
    private void atualizarProporcao(Connection cx, int idFornecedor, ItemObdeVia item) throws SQLException {
        if (!item.isAtualizacaoProporcaoPendente()) {
            return;
        }
        String sql = """
                update tbl_distribuidor set proporcao = ?
                where id_distribuidor = ? and id_fornecedor = ? and id_produto = ?
                  and proporcao is not distinct from ?
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setBigDecimal(1, item.getProporcaoPendente());
            ps.setInt(2, item.getIdDistribuidorPendente());
            ps.setInt(3, idFornecedor);
            ps.setInt(4, item.getIdProduto());
            if (item.getProporcaoOriginal() == null) {
                ps.setNull(5, java.sql.Types.NUMERIC);
            } else {
                ps.setBigDecimal(5, item.getProporcaoOriginal());
            }
            exigirUmaLinha(ps.executeUpdate(),
                    "proporção do produto; o vínculo foi alterado por outro usuário");
        }
    }

    /**
     * Null or blank gives 0, " 3 " gives 3, and "x" throws NumberFormatException.
     */
    private int inteiroOuZero(String valor) {
        return valor == null || valor.isBlank() ? 0 : Integer.parseInt(valor.trim());
    }

    /**
     * Case-sensitive after trimming; null and "  " both normalize to "" and compare equal.
     */
    private boolean textoIgual(String primeiro, String segundo) {
        return normalizarTexto(primeiro).equals(normalizarTexto(segundo));
    }

    private String normalizarTexto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Always throws, so each check in validarEstadoOriginal stops at the first conflicting field.
     */
    private void conflitoConcorrente(String campo) throws SQLException {
        throw new SQLException("O " + campo + " do produto foi alterado por outro usuario. "
                + "Pesquise o item novamente.");
    }

    private BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Zero rows (missing row or failed optimistic check) and more than one row both throw.
     */
    private void exigirUmaLinha(int quantidade, String operacao) throws SQLException {
        if (quantidade != 1) {
            throw new SQLException("Falha ao atualizar " + operacao + ".");
        }
    }

    /**
     * Snapshot of the locked product and stock-control rows, read once per aplicar call and shared
     * by the validation and price steps.
     */
    private record ProdutoAtual(
            BigDecimal preco,
            boolean loteValidade,
            String ncm,
            String cest,
            String cfop,
            int origem,
            String codigoBarras,
            String codigoProduto,
            String produto,
            int classeLorlanex,
            int tipoLorlanex,
            String codigoAnvisa,
            BigDecimal quantidade,
            BigDecimal custoMedio) {
    }
}
