/*
 * Records losses of defective products and reads the lots a product can be written off from.
 * baixar processes every item inside one transaction on one connection: it validates the item,
 * locks the product's active lots with FOR UPDATE, inserts the loss into tbl_produtovicio and an
 * outgoing movement into tbl_estoque, then, when a lot was chosen, reads the movement back and
 * moves the debit onto the chosen lot. Any failure rolls back every item already processed.
 * carregarLotes and carregarPrimeiroLote each open their own connection and only read tbl_lote.
 */
package operacional.prodDefeituoso.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import operacional.prodDefeituoso.model.BaixarProdDefeituosoModel;
import operacional.prodDefeituoso.model.LoteModel;
import operacional.prodDefeituoso.model.MotivoPerdaLorlanex;

public class BaixarProdDefeituosoDAO {
    /**
     * Registra a perda de cada item e gera o movimento de saida no estoque.
     * Quando o usuario escolhe um lote, o movimento e o saldo sao ajustados
     * para o lote escolhido, mesmo que o gatilho tenha baixado outro lote.
     */
    public void baixar(List<BaixarProdDefeituosoModel> itens, int idFuncionario) throws Exception {
        final String sql_it = "INSERT INTO tbl_produtovicio (id_produto, quantidade, relatorio, id_funcionario, status, prejuizo) VALUES (?, ?, ?, ?, 1, ?)";
        // funcao is fixed at 2 for this outgoing movement, and RETURNING id_estoque gives the new
        // row's id so sincronizarMovimentoESaldo can re-read and correct it.
        final String sql_mov = "INSERT INTO tbl_estoque (id_produto, quantidade, funcao, id_func, id_lote, evento_lorlanex, obs) VALUES (?, ?, 2, ?, ?, ?, ?) RETURNING id_estoque";

        try (Connection cx = new ConexaoBD().conexao_2) {
            // Autocommit is turned off so the inserts and lot adjustments of all items commit
            // together or not at all; the finally block restores it before the connection is
            // closed.
            cx.setAutoCommit(false);

            try (
                    PreparedStatement ps_it = cx.prepareStatement(sql_it);
                    PreparedStatement ps_mv = cx.prepareStatement(sql_mov)
            ) {
                // Each item goes through validation, lot locking, both inserts and reconciliation
                // before the next one starts; the two prepared statements are reused with new
                // parameters per item.
                for (BaixarProdDefeituosoModel itb : itens) {
                    validarItem(itb);
                    // Null for items without a chosen lot; otherwise the locked lots stay locked
                    // until commit or rollback, so no other transaction can change their balance
                    // between the check and the movement.
                    LotesBloqueados lotes = bloquearLotes(cx, itb);
                    BigDecimal prejuizoItem = itb.getCustoTotal();
                    //insere prod vicio
                    ps_it.setInt(1, itb.getIdProduto());
                    ps_it.setBigDecimal(2, itb.getQuantidade());
                    ps_it.setString(3, itb.getOcorrencia());
                    ps_it.setInt(4, idFuncionario);
                    ps_it.setBigDecimal(5, prejuizoItem);
                    ps_it.executeUpdate();
                    //insere movimento estoque pq eh o que baixa estoque
                    ps_mv.setInt(1, itb.getIdProduto());
                    ps_mv.setBigDecimal(2, itb.getQuantidade());
                    ps_mv.setInt(3, idFuncionario);
                    // With no chosen lot, id_lote is bound as a typed SQL NULL and the movement is
                    // inserted without a lot.
                    ps_mv.setObject(4, lotes == null ? null : Integer.valueOf(lotes.idLoteEscolhido()), Types.INTEGER);
                    MotivoPerdaLorlanex motivo = itb.getMotivoPerdaLorlanex();
                    // The motive's event text goes to evento_lorlanex, and the random PERDA tag goes
                    // to obs, so each loss movement gets a distinct note.
                    ps_mv.setString(5, motivo == null ? null : motivo.getEvento());
                    // Without a motive, obs is left null as well.
                    String eventoLorlanex = motivo == null ? null : "PERDA:" + UUID.randomUUID();
                    ps_mv.setString(6, eventoLorlanex);

                    int idEstoque;
                    // executeQuery is used because RETURNING makes the insert produce a result
                    // set; an empty result aborts the whole list.
                    try (ResultSet rs = ps_mv.executeQuery()) {
                        if (!rs.next()) {
                            throw new SQLException("A baixa nao retornou a linha de movimento criada.");
                        }
                        idEstoque = rs.getInt("id_estoque");
                    }
                    // Runs after the insert so it sees the id_lote and quantidade already stored
                    // on the movement row.
                    sincronizarMovimentoESaldo(cx, itb, lotes, idEstoque);
                }
                cx.commit();
            } catch (Exception ex) {
                // Rolls back every item of the list, not only the failing one, then rethrows the
                // original exception.
                cx.rollback();
                throw ex;
            } finally {
                try {
                    cx.setAutoCommit(true);
                } catch (SQLException ignored) {
                    // Conexao sera fechada pelo try-with-resources.
                }
            }
        }
    }

    /**
     * Rejects a null item and a quantity that is null, zero or negative, such as 0 or -1. It
     * throws IllegalArgumentException, which the catch in baixar turns into a rollback.
     */
    private static void validarItem(BaixarProdDefeituosoModel itb) {
        if (itb == null) {
            throw new IllegalArgumentException("Item da baixa nao informado.");
        }
        if (itb.getQuantidade() == null
                || itb.getQuantidade().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Quantidade da baixa deve ser maior que zero.");
        }
        // Controlled products (idLorlanex > 0) need both a regulatory motive and a chosen lot. Other
        // products may omit both.
        if (itb.getIdLorlanex() > 0 && itb.getMotivoPerdaLorlanex() == null) {
            throw new IllegalArgumentException(
                    "Motivo regulatorio da perda e obrigatorio para produto controlado."
            );
        }
        if (itb.getIdLorlanex() > 0 && itb.getIdLoteEscolhidoUsuario() <= 0) {
            throw new IllegalArgumentException(
                    "Lote e obrigatorio para a perda de produto controlado."
            );
        }
    }

    /**
     * Returns null when no lot was chosen, which validarItem allows only for non-controlled items.
     * Otherwise it locks all active lots of the product with a positive balance, in expiry order
     * with id_lote as tie-break, and requires that the chosen lot is among them, that it holds at
     * least the requested quantity, and that the first lot in that order also covers it. Example:
     * lots A (earliest, 3) and B (10), chosen B: quantity 2 returns (A, B); quantity 5 fails
     * because A holds only 3.
     */
    private LotesBloqueados bloquearLotes(Connection cx, BaixarProdDefeituosoModel itb)
            throws SQLException {
        int escolhido = itb.getIdLoteEscolhidoUsuario();
        if (escolhido <= 0) {
            return null;
        }

        // This filter and ORDER BY decide which lot counts as first, so changing them changes
        // which quantities are refused.
        final String sql = "SELECT id_lote, quant FROM tbl_lote "
                + "WHERE status = 1 AND id_produto = ? AND quant > 0 "
                + "ORDER BY validade, id_lote FOR UPDATE";
        Integer primeiro = null;
        BigDecimal quantidadePrimeiro = null;
        BigDecimal quantidadeEscolhido = null;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, itb.getIdProduto());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int idLote = rs.getInt("id_lote");
                    BigDecimal quantidade = rs.getBigDecimal("quant");
                    // Only the first row of the ordered result is kept as the first lot.
                    if (primeiro == null) {
                        primeiro = idLote;
                        quantidadePrimeiro = quantidade;
                    }
                    if (idLote == escolhido) {
                        quantidadeEscolhido = quantidade;
                    }
                }
            }
        }

        // Null here means the chosen lot is inactive, belongs to another product, has no balance
        // or does not exist.
        if (quantidadeEscolhido == null) {
            throw new SQLException("O lote escolhido nao esta disponivel para baixa.");
        }
        if (quantidadeEscolhido.compareTo(itb.getQuantidade()) < 0) {
            throw new SQLException("Quantidade insuficiente no lote escolhido para a baixa.");
        }
        if (quantidadePrimeiro != null
                && quantidadePrimeiro.compareTo(itb.getQuantidade()) >= 0) {
            return new LotesBloqueados(primeiro, escolhido);
        }

        // Se o primeiro lote nao cobre a quantidade, o gatilho dividiria o
        // movimento entre lotes; esse caso e recusado.
        throw new SQLException(
                "A baixa dividiria o movimento entre lotes pelo gatilho legado; "
                        + "selecione uma quantidade menor e tente novamente."
        );
    }

    /**
     * Does nothing when no lot was chosen. Otherwise it locks the movement row and checks that it
     * carries the full requested quantity and some lot; a different quantity is taken as a split
     * movement and aborts the transaction. If the stored lot differs from the chosen one, the
     * quantity goes back to the stored lot and is debited from the chosen one, e.g. stored A,
     * chosen B, quantity 2: A gains 2, B loses 2. The movement's id_lote is then set to the chosen
     * lot in every case.
     */
    private void sincronizarMovimentoESaldo(Connection cx, BaixarProdDefeituosoModel itb,
                                            LotesBloqueados lotes, int idEstoque) throws SQLException {
        if (lotes == null) {
            return;
        }

        Integer loteGravado;
        BigDecimal quantidadeGravada;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_lote, quantidade FROM tbl_estoque WHERE id_estoque = ? FOR UPDATE"
        )) {
            ps.setInt(1, idEstoque);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Movimento de perda nao encontrado apos a baixa.");
                }
                // getObject keeps a NULL id_lote as null rather than 0, which the check below
                // relies on.
                loteGravado = (Integer) rs.getObject("id_lote");
                quantidadeGravada = rs.getBigDecimal("quantidade");
            }
        }
        if (quantidadeGravada == null || quantidadeGravada.compareTo(itb.getQuantidade()) != 0) {
            throw new SQLException("O gatilho dividiu a perda em mais de um movimento; operacao revertida.");
        }
        if (loteGravado == null) {
            throw new SQLException("O gatilho nao vinculou lote ao movimento de perda.");
        }

        if (loteGravado.intValue() != lotes.idLoteEscolhido()) {
            // Desfaz a baixa aplicada no lote gravado pelo gatilho e re-baixa no lote escolhido.
            ajustarSaldoLote(cx, loteGravado, itb.getQuantidade(), false);
            ajustarSaldoLote(cx, lotes.idLoteEscolhido(), itb.getQuantidade(), true);
        }
        // This update runs even when the lots already match, and anything but exactly one affected
        // row aborts.
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_estoque SET id_lote = ? WHERE id_estoque = ?"
        )) {
            ps.setInt(1, lotes.idLoteEscolhido());
            ps.setInt(2, idEstoque);
            if (ps.executeUpdate() != 1) {
                throw new SQLException("Nao foi possivel preservar o lote da perda.");
            }
        }
    }

    /**
     * Adds the quantity to one active lot when baixar is false and subtracts it when true. The
     * subtraction matches only when the balance is at least the quantity, so it never drives a lot
     * negative: balance 3 and quantity 5 update no row. Any count other than one row throws, which
     * rolls back the transaction.
     */
    private void ajustarSaldoLote(Connection cx, int idLote, BigDecimal quantidade, boolean baixar)
            throws SQLException {
        String sql = baixar
                ? "UPDATE tbl_lote SET quant = quant - ? WHERE status = 1 AND id_lote = ? AND quant >= ?"
                : "UPDATE tbl_lote SET quant = quant + ? WHERE status = 1 AND id_lote = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setBigDecimal(1, quantidade);
            ps.setInt(2, idLote);
            // Only the debit statement has a third placeholder, used by the balance guard.
            if (baixar) {
                ps.setBigDecimal(3, quantidade);
            }
            if (ps.executeUpdate() != 1) {
                throw new SQLException("Falha ao reconciliar o saldo do lote " + idLote + ".");
            }
        }
    }

    /**
     * Pair built by bloquearLotes: the first lot in expiry order and the lot the user chose, both
     * locked at that point.
     */
    private record LotesBloqueados(int idLoteFefo, int idLoteEscolhido) {}
    /**
     * Opens its own connection, outside any baixa transaction, and returns the product's lots with
     * a positive balance in expiry order; the list is empty when there are none. Unlike the other
     * lot queries here, it does not filter on status.
     */
    public List<LoteModel> carregarLotes(int idProduto) throws SQLException {
        //cria lista
        List<LoteModel> lista = new ArrayList<>();
        //sql para puxar lotes
        String sql = sqlCarregarLotes();

        //conecta e executa query
        try (Connection conn = new ConexaoBD().conexao_2; PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            ResultSet rs = ps.executeQuery();

            //Criar model modelLotes e adicionar a lista
            while (rs.next()) {
                LoteModel m = new LoteModel();
                m.setIdLote(rs.getInt("id_lote"));
                m.setLote(rs.getString("lote"));
                m.setQuantidade(rs.getBigDecimal("quant"));

                //Tratamento de Validade
                if (rs.getDate("validade") != null) {
                    // A null expiry stays null in the model, since toLocalDate cannot be called on
                    // null.
                    m.setValidade(rs.getDate("validade").toLocalDate());
                } else {
                    m.setValidade(null);
                }
                lista.add(m);
            }
        }
        return lista;
    }

    /**
     * SQL de {@link #carregarLotes(int)}: lotes do produto com saldo positivo,
     * ordenados por validade.
     */
    static String sqlCarregarLotes() {
        return "SELECT id_lote, lote, quant, validade FROM tbl_lote WHERE id_produto = ? AND quant > 0 ORDER BY validade";
    }
//calcula lote fefo
    public LoteModel carregarPrimeiroLote(int idProduto) throws Exception {
        //regra fefo = validade quanto antes melhor, primeiro a vencer primeiro a dar baixa
        // e nao considerar lotes com saldo 0
        final String sql = "SELECT id_lote, quant, lote, validade FROM tbl_lote WHERE status = 1 AND id_produto = ? AND quant <> 0 ORDER BY validade LIMIT 1";
        //realiza a conexao
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)
        ) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                //se achou
                if (rs.next()) {
                    LoteModel lote = new LoteModel();
                    lote.setIdLote(rs.getInt("id_lote"));
                    lote.setQuantidade(rs.getBigDecimal("quant"));
                    lote.setLote(rs.getString("lote"));
                    Date dataVal = rs.getDate("validade");
                    if (dataVal != null) {
                        lote.setValidade(dataVal.toLocalDate());
                    }
                    return lote;
                }
            }
        } catch (Exception e) {
            // Any failure, including SQLException, is rethrown as a plain Exception holding only
            // the original message.
            throw new Exception("Erro ao carregar lote: " + e.getMessage());
        }
        // Reached only when the query returned no row.
        return null;
    }
}
