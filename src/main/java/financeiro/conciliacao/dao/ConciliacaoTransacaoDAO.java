/*
 * Records and undoes reconciliation links between bank-statement rows in conc_movimentacao and
 * payables in tbl_contaspg. It also handles receipt pairing, grouping of rows under a new parent
 * row, and transfer pairs. Each public operation runs its work through executar on one connection
 * as a single transaction, which is rolled back on any exception; exigirUmaLinha turns an
 * unexpected row count into such an exception. Links are held in the id_despesa and id_mov integer
 * arrays and in the pai, id_mae and id_transferencia columns, and the linking operations first
 * check that these are null or empty, locking rows with SELECT ... FOR UPDATE. Before a payable is
 * marked paid, its previous pagou and valorpg are copied into conc_despesa_estado_anterior, and
 * the undo paths delete those copies.
 */
package financeiro.conciliacao.dao;

import conexao.ConexaoBD;
import conexao.ConexaoConsulta;

import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.despesa.model.ContasPGObjeto;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Persiste operações financeiras de conciliação e preserva o estado anterior
 * das despesas.
 */
public class ConciliacaoTransacaoDAO {

    /**
     * Lets the transactional lambdas passed to executar throw checked exceptions such as
     * SQLException, which a plain java.util.function type would not allow.
     */
    @FunctionalInterface
    private interface Operacao<T> { T executar(Connection cx) throws Exception; }
    /**
     * Source of connections; executar asks it for a fresh connection for every public operation
     * and closes it at the end.
     */
    private final ConexaoConsulta.Abertura abertura;

    /**
     * Each call to abrir constructs a new ConexaoBD and returns its conexao_2 field, so every
     * operation gets the connection of a newly built object.
     */
    public ConciliacaoTransacaoDAO() {
        // Usa a fonte de conexão padronizada do projeto.
        this(() -> new ConexaoBD().conexao_2);
    }

    /**
     * Package-private so another Abertura can be supplied; a null argument fails here rather than
     * at the first operation.
     */
    ConciliacaoTransacaoDAO(ConexaoConsulta.Abertura abertura) {
        this.abertura = Objects.requireNonNull(abertura);
    }

    /**
     * Marks every given payable as paid and links all of them to one bank movement in a single
     * transaction. The movement must be completely unlinked, so calling this again for a movement
     * that already holds expenses fails instead of adding to its array.
     */
    public void conciliarDespesas(int idMovimentacao, List<ContasPGObjeto> despesas) {
        if (despesas == null || despesas.isEmpty())
            throw new IllegalArgumentException("Informe ao menos uma despesa para conciliar.");

        executar(cx -> {
            // Runs first so the payable rows and the movement row are locked and validated before
            // any write; if it throws, nothing has been changed yet.
            exigirVinculosDisponiveis(cx, idMovimentacao, despesas);
            try (PreparedStatement pagamento = cx.prepareStatement(
                    "UPDATE tbl_contaspg SET pagou = ?, valorpg = ? WHERE id_contaspg = ?")) {
                for (ContasPGObjeto despesa : despesas) {
                    // The date written into pagou is the payment date carried by the expense
                    // object; a missing date aborts the whole batch, including rows already
                    // updated in earlier iterations.
                    LocalDate dataAntiga = exigirData(despesa.getDtPagamento(),
                            "A data de pagamento é obrigatória.");
                    // Must run before the UPDATE below, because it copies the current pagou and
                    // valorpg from the table; running it afterwards would store the new values as
                    // the previous ones.
                    salvarEstadoAnterior(cx, idMovimentacao, despesa.getId(),
                            dataAntiga, despesa.getValorPg());
                    pagamento.setDate(1, Date.valueOf(dataAntiga));
                    pagamento.setBigDecimal(2, despesa.getValorPg());
                    pagamento.setInt(3, despesa.getId());
                    exigirUmaLinha(pagamento.executeUpdate(),
                            "Despesa não encontrada: " + despesa.getId());
                }
            }
            // Replaces the whole id_despesa array in one write after the loop; for despesas with
            // ids 12 and 15 the movement ends up with {12,15}.
            atualizarArray(cx, "id_despesa", idMovimentacao,
                    despesas.stream().map(ContasPGObjeto::getId).toList());
            return null;
        });
    }

    /**
     * Validates a batch before conciliation and leaves the payable rows and the bank row locked
     * until the transaction ends. It throws if an id repeats, a payable is missing, the bank
     * movement is missing or already linked, or any payable already appears in some movement's
     * id_despesa array.
     */
    private void exigirVinculosDisponiveis(Connection cx, int idMovimentacao,
                                           List<ContasPGObjeto> despesas) throws SQLException {
        // Sorting makes overlapping batches lock payable rows in the same ascending order.
        // Duplicates are detected by size: ids 5, 3, 5 become [3, 5], which has 2 entries against
        // 3 given, so the call throws.
        List<Integer> ids = despesas.stream().map(ContasPGObjeto::getId)
                .distinct().sorted().toList();
        if (ids.size() != despesas.size())
            throw new IllegalArgumentException("A mesma despesa foi informada mais de uma vez.");
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_contaspg FROM tbl_contaspg WHERE id_contaspg = ? FOR UPDATE")) {
            for (Integer id : ids) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next())
                        throw new IllegalStateException("Despesa não encontrada: " + id);
                }
            }
        }
        // Only the bank-side row, with escolha 1, is accepted. A non-empty id_despesa or id_mov
        // array, or any of pai, id_mae or id_transferencia set, counts as already linked.
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_despesa, id_mov, pai, id_mae, id_transferencia "
                        + "FROM conc_movimentacao WHERE id_movimentacao = ? AND escolha = 1 FOR UPDATE")) {
            ps.setInt(1, idMovimentacao);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new IllegalStateException("Movimentação bancária não encontrada: " + idMovimentacao);
                if (!inteiros(rs.getArray("id_despesa")).isEmpty()
                        || !inteiros(rs.getArray("id_mov")).isEmpty()
                        || rs.getObject("pai") != null || rs.getObject("id_mae") != null
                        || rs.getObject("id_transferencia") != null) {
                    throw new IllegalStateException("Esta movimentação bancária já está vinculada.");
                }
            }
        }
        // Reads every movement holding expenses without a row lock and checks each stored id
        // against the batch. This is a full scan that grows with the table.
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_despesa FROM conc_movimentacao WHERE id_despesa IS NOT NULL");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                for (Integer vinculada : inteiros(rs.getArray(1))) {
                    if (ids.contains(vinculada))
                        throw new IllegalStateException("A despesa #" + vinculada
                                + " já está conciliada com outro movimento.");
                }
            }
        }
    }

    /**
     * Links one or more receipt rows (escolha 2) to a bank entry (escolha 1) and stores the
     * difference as taxa. The given taxa must equal the sum of the receipts minus the bank value
     * exactly. For example, receipts of 100.00 and 50.00 against a bank value of 147.00 need taxa
     * 3; compareTo treats 3 and 3.00 as equal.
     */
    public void conciliarReceitas(int idMovimentacaoBanco, List<Integer> idsReceitas, BigDecimal taxa) {
        if (idsReceitas == null || idsReceitas.isEmpty())
            throw new IllegalArgumentException("Informe ao menos uma receita para conciliar.");

        executar(cx -> {
            // Locks and validates the bank row and then each receipt, and reads their values; each
            // must be free and have a positive valor.
            BigDecimal valorBanco = valorDisponivelParaReceita(cx, idMovimentacaoBanco, 1);
            BigDecimal totalReceitas = BigDecimal.ZERO;
            for (Integer idReceita : idsReceitas)
                totalReceitas = totalReceitas.add(valorDisponivelParaReceita(cx, idReceita, 2));

            BigDecimal taxaCalculada = totalReceitas.subtract(valorBanco);
            // A bank value larger than the receipts gives a negative difference and is always
            // rejected, whatever taxa was passed.
            if (taxaCalculada.signum() < 0 || taxa == null || taxa.compareTo(taxaCalculada) != 0)
                throw new IllegalStateException("A taxa/diferença não confere com as receitas e a entrada bancária.");

            // The WHERE clause repeats the availability rules, so the single-row check also fails
            // if the row changed after it was read. A receipt id repeated in the list is counted
            // twice in the total above, and then fails here on its second UPDATE because pai is
            // already set.
            try (PreparedStatement filho = cx.prepareStatement(
                    """
                    UPDATE conc_movimentacao SET pai = ?
                     WHERE id_movimentacao = ? AND escolha = 2 AND pai IS NULL
                       AND (id_mov IS NULL OR cardinality(id_mov) = 0)
                       AND (id_despesa IS NULL OR cardinality(id_despesa) = 0)
                       AND id_mae IS NULL AND id_transferencia IS NULL
                    """)) {
                for (Integer idReceita : idsReceitas) {
                    filho.setInt(1, idMovimentacaoBanco);
                    filho.setInt(2, idReceita);
                    exigirUmaLinha(filho.executeUpdate(), "Receita não encontrada: " + idReceita);
                }
            }
            try (PreparedStatement banco = cx.prepareStatement(
                    """
                    UPDATE conc_movimentacao SET id_mov = ?, taxa = ?
                     WHERE id_movimentacao = ? AND escolha = 1 AND pai IS NULL
                       AND (id_mov IS NULL OR cardinality(id_mov) = 0)
                       AND (id_despesa IS NULL OR cardinality(id_despesa) = 0)
                       AND id_mae IS NULL AND id_transferencia IS NULL
                    """)) {
                // Stores the receipt ids in the order given as the id_mov array of the bank row;
                // the same availability guard makes this fail if the bank row has already been
                // linked.
                banco.setArray(1, arrayInteiros(cx, idsReceitas));
                banco.setBigDecimal(2, taxa == null ? BigDecimal.ZERO : taxa);
                banco.setInt(3, idMovimentacaoBanco);
                exigirUmaLinha(banco.executeUpdate(),
                        "Movimentação bancária não encontrada: " + idMovimentacaoBanco);
            }
            return null;
        });
    }

    /**
     * Locks the row with the given id and escolha and returns its valor, but only if the value is
     * positive and the row has no pai, no id_mov or id_despesa entries, no id_mae and no
     * id_transferencia. A missing row and an unavailable row raise the same message.
     */
    private BigDecimal valorDisponivelParaReceita(Connection cx, int idMovimentacao, int escolha)
            throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                """
                SELECT valor, pai, id_mov, id_despesa, id_mae, id_transferencia
                  FROM conc_movimentacao
                 WHERE id_movimentacao = ? AND escolha = ? FOR UPDATE
                """)) {
            ps.setInt(1, idMovimentacao);
            ps.setInt(2, escolha);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getBigDecimal("valor") == null
                        || rs.getBigDecimal("valor").signum() <= 0
                        || rs.getObject("pai") != null || possuiIds(rs.getArray("id_mov"))
                        || possuiIds(rs.getArray("id_despesa")) || rs.getObject("id_mae") != null
                        || rs.getObject("id_transferencia") != null) {
                    throw new IllegalStateException("O movimento #" + idMovimentacao
                            + " não está disponível para conciliação.");
                }
                return rs.getBigDecimal("valor");
            }
        }
    }

    /**
     * Counts raw array elements, so an array holding only NULL elements still counts as having
     * ids, unlike inteiros, which drops them.
     */
    private boolean possuiIds(Array valores) throws SQLException {
        return valores != null && ((Object[]) valores.getArray()).length > 0;
    }

    /**
     * Applies a batch of suggested one-to-one links in one transaction: each expense to its bank
     * movement, then each receipt to its bank entry with taxa 0. Null lists are treated as empty,
     * but at least one suggestion is required. If any pair fails, the earlier pairs are rolled
     * back too.
     */
    public void conciliarAutomaticamente(List<VinculoDespesa> despesas, List<VinculoReceita> receitas) {
        List<VinculoDespesa> vinculosDespesa = despesas == null ? List.of() : List.copyOf(despesas);
        List<VinculoReceita> vinculosReceita = receitas == null ? List.of() : List.copyOf(receitas);
        if (vinculosDespesa.isEmpty() && vinculosReceita.isEmpty())
            throw new IllegalArgumentException("Nenhuma sugestão foi informada para conciliar.");

        executar(cx -> {
            try (PreparedStatement pagamento = cx.prepareStatement(
                    "UPDATE tbl_contaspg SET pagou = ?, valorpg = ? WHERE id_contaspg = ?")) {
                for (VinculoDespesa vinculo : vinculosDespesa) {
                    // A bare ContasPGObjeto holding only the id is enough here, because
                    // exigirVinculosDisponiveis reads nothing but getId from it.
                    ContasPGObjeto despesa = new ContasPGObjeto();
                    despesa.setId(vinculo.idDespesa());
                    // Checking one pair at a time means two suggestions aimed at the same bank
                    // movement cannot both succeed. The first one fills id_despesa through
                    // atualizarArray, so the check for the second one finds the movement linked
                    // and throws.
                    exigirVinculosDisponiveis(cx, vinculo.idMovimentacaoBanco(), List.of(despesa));
                    LocalDate dataPagamento = exigirData(vinculo.dataPagamento(),
                            "A data de pagamento é obrigatória.");
                    salvarEstadoAnterior(cx, vinculo.idMovimentacaoBanco(), vinculo.idDespesa(),
                            dataPagamento, vinculo.valorPago());
                    pagamento.setDate(1, Date.valueOf(dataPagamento));
                    pagamento.setBigDecimal(2, vinculo.valorPago());
                    pagamento.setInt(3, vinculo.idDespesa());
                    exigirUmaLinha(pagamento.executeUpdate(),
                            "Despesa não encontrada: " + vinculo.idDespesa());
                    // Writes a one-element array for this pair; the movement was just verified to
                    // be unlinked, so nothing is overwritten.
                    atualizarArray(cx, "id_despesa", vinculo.idMovimentacaoBanco(),
                            List.of(vinculo.idDespesa()));
                }
            }
            // Each pair is checked for availability and equal values (taxa 0) under lock, and
            // each UPDATE must hit exactly one row.
            try (PreparedStatement filho = cx.prepareStatement(
                    "UPDATE conc_movimentacao SET pai = ? WHERE id_movimentacao = ? AND escolha = 2");
                 PreparedStatement banco = cx.prepareStatement(
                         "UPDATE conc_movimentacao SET id_mov = ?, taxa = 0 "
                                 + "WHERE id_movimentacao = ? AND escolha = 1")) {
                // Requires the receipt value to equal the bank value exactly; a receipt of 100.00
                // against a bank value of 99.50 is rejected instead of recording a taxa of 0.50. A
                // second pair reusing a bank or receipt id fails inside
                // valorDisponivelParaReceita, because the first pair already set id_mov or pai.
                for (VinculoReceita vinculo : vinculosReceita) {
                    BigDecimal valorBanco = valorDisponivelParaReceita(cx, vinculo.idMovimentacaoBanco(), 1);
                    if (valorDisponivelParaReceita(cx, vinculo.idReceita(), 2).compareTo(valorBanco) != 0)
                        throw new IllegalStateException("A taxa/diferença não confere com as receitas e a entrada bancária.");
                    filho.setInt(1, vinculo.idMovimentacaoBanco());
                    filho.setInt(2, vinculo.idReceita());
                    exigirUmaLinha(filho.executeUpdate(),
                            "Receita não encontrada: " + vinculo.idReceita());
                    banco.setArray(1, arrayInteiros(cx, List.of(vinculo.idReceita())));
                    banco.setInt(2, vinculo.idMovimentacaoBanco());
                    exigirUmaLinha(banco.executeUpdate(),
                            "Movimentação bancária não encontrada: " + vinculo.idMovimentacaoBanco());
                }
            }
            return null;
        });
    }

    /**
     * Copies the row's current pagou and valorpg, together with the values about to be written,
     * into the history table in one INSERT ... SELECT. Exactly one row must be inserted, so a
     * missing payable aborts the transaction.
     */
    private void salvarEstadoAnterior(Connection cx, int idMovimentacao, int idContasPg,
                                      LocalDate dataConciliada, BigDecimal valorConciliado)
            throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
                INSERT INTO conc_despesa_estado_anterior
                    (id_movimentacao, id_contaspg, pagou_anterior, valorpg_anterior,
                     pagou_conciliado, valorpg_conciliado)
                SELECT ?, id_contaspg, pagou, valorpg, ?, ?
                  FROM tbl_contaspg WHERE id_contaspg = ?
                """)) {
            ps.setInt(1, idMovimentacao);
            ps.setDate(2, Date.valueOf(dataConciliada));
            ps.setBigDecimal(3, valorConciliado);
            ps.setInt(4, idContasPg);
            exigirUmaLinha(ps.executeUpdate(), "Despesa não encontrada: " + idContasPg);
        }
    }

    /**
     * Creates a parent row marked mae TRUE with origem 'AGRUPAMENTO' from novoExtrato, points at
     * least two existing rows of the same escolha to it through id_mae, and returns the new id.
     * Any child that is already linked, or a child listed twice, fails the single-row check, and
     * the rollback also removes the parent row.
     */
    public int juntarRegistros(ExtratoBancario novoExtrato,
                               List<ExtratoBancario> filhos,
                               int escolha) {
        if (filhos == null || filhos.size() < 2)
            throw new IllegalArgumentException("Informe ao menos dois registros para agrupar.");

        return executar(cx -> {
            int idMae;
            try (PreparedStatement mae = cx.prepareStatement("""
                    INSERT INTO conc_movimentacao (id_banco, obs, valor, data, tipo, mae, escolha, origem)
                    VALUES (?, ?, ?, ?, ?, TRUE, ?, 'AGRUPAMENTO')
                    """, Statement.RETURN_GENERATED_KEYS)) {
                mae.setInt(1, novoExtrato.getIdBanco());
                mae.setString(2, novoExtrato.getDescricao());
                mae.setBigDecimal(3, novoExtrato.getValor());
                mae.setDate(4, Date.valueOf(exigirData(novoExtrato.getData(),
                        "A data do agrupamento é obrigatória.")));
                mae.setString(5, novoExtrato.getTipo());
                mae.setInt(6, escolha);
                exigirUmaLinha(mae.executeUpdate(), "Não foi possível criar o registro agrupador.");
                // The generated key is read right after the insert so the child updates can
                // reference it; a driver that returns no key makes the grouping fail.
                try (ResultSet rs = mae.getGeneratedKeys()) {
                    if (!rs.next()) throw new SQLException("Não foi possível criar o registro agrupador.");
                    idMae = rs.getInt(1);
                }
            }
            // id_despesa and id_mov are tested only with IS NULL here, so a child whose array is
            // present but empty does not match and is reported as already linked.
            try (PreparedStatement filho = cx.prepareStatement("""
                    UPDATE conc_movimentacao
                       SET id_mae = ?
                     WHERE id_movimentacao = ? AND escolha = ?
                       AND id_despesa IS NULL AND id_mov IS NULL
                       AND pai IS NULL AND id_mae IS NULL AND id_transferencia IS NULL
                    """)) {
                for (ExtratoBancario item : filhos) {
                    filho.setInt(1, idMae);
                    filho.setInt(2, item.getIdRegistro());
                    filho.setInt(3, escolha);
                    exigirUmaLinha(filho.executeUpdate(), "O registro " + item.getIdRegistro()
                            + " já possui vínculo e não pode ser agrupado.");
                }
            }
            return idMae;
        });
    }

    /**
     * Stores a payment on the payable and, unless ControleExtratoDAO.importacao returns true for
     * the bank, also creates an outgoing movement already linked to it. Returns the new movement
     * id, or 0 when no movement was created.
     */
    public int pagarECriarMovimento(int idContasPg, BigDecimal valorBruto, BigDecimal valorPago,
                                    String observacaoDespesa, LocalDate dataPagamento,
                                    int idBanco, String descricaoMovimento) {
        return executar(cx -> {
            // The date is checked inside the transaction, before any statement runs, so a null
            // date leaves the database untouched.
            exigirData(dataPagamento, "A data de pagamento é obrigatória.");
            boolean somentePagamento = ControleExtratoDAO.importacao(cx, idBanco);
            int idMovimentacao = 0;
            if (!somentePagamento) {
                try (PreparedStatement movimento = cx.prepareStatement("""
                        INSERT INTO conc_movimentacao (id_banco, obs, valor, data, tipo, escolha, id_despesa)
                        VALUES (?, ?, ?, ?, 'SAÍDA', 1, ?)
                        """, Statement.RETURN_GENERATED_KEYS)) {
                    movimento.setInt(1, idBanco);
                    movimento.setString(2, descricaoMovimento == null ? "" : descricaoMovimento.trim());
                    // The amount is always stored as a negative number: a valorPago of 120.00 or
                    // of -120.00 both become -120.00.
                    movimento.setBigDecimal(3, valorPago.abs().negate());
                    movimento.setDate(4, Date.valueOf(dataPagamento));
                    movimento.setArray(5, arrayInteiros(cx, List.of(idContasPg)));
                    exigirUmaLinha(movimento.executeUpdate(),
                            "Não foi possível criar a movimentação bancária.");
                    try (ResultSet rs = movimento.getGeneratedKeys()) {
                        if (!rs.next()) throw new SQLException("Não foi possível criar a movimentação bancária.");
                        idMovimentacao = rs.getInt(1);
                    }
                }
                // Runs after the insert because the history row needs the new movement id, and
                // before the tbl_contaspg update so the previous values are still in the table.
                // When only the payment is recorded, no history row is written.
                salvarEstadoAnterior(cx, idMovimentacao, idContasPg, dataPagamento, valorPago);
            }
            // Overwrites valor, valorpg, texto and pagou in one statement; a null observation is
            // stored as an empty string and a non-null one is trimmed.
            try (PreparedStatement despesa = cx.prepareStatement("""
                    UPDATE tbl_contaspg
                       SET valor = ?, valorpg = ?, texto = ?, pagou = ?
                     WHERE id_contaspg = ?
                    """)) {
                despesa.setBigDecimal(1, valorBruto);
                despesa.setBigDecimal(2, valorPago);
                despesa.setString(3, observacaoDespesa == null ? "" : observacaoDespesa.trim());
                despesa.setDate(4, Date.valueOf(dataPagamento));
                despesa.setInt(5, idContasPg);
                exigirUmaLinha(despesa.executeUpdate(), "Despesa não encontrada: " + idContasPg);
            }
            return idMovimentacao;
        });
    }

    /**
     * Pairs two movements by pointing each row's id_transferencia at the other. The same guarded
     * statement is reused with the parameters swapped; if the second row is taken, the rollback
     * also undoes the first update.
     */
    public void marcarTransferencia(int primeiro, int segundo) {
        if (primeiro == segundo)
            throw new IllegalArgumentException("Selecione duas movimentações diferentes.");
        executar(cx -> {
            try (PreparedStatement ps = cx.prepareStatement(
                    """
                    UPDATE conc_movimentacao SET id_transferencia = ?
                     WHERE id_movimentacao = ?
                       AND id_despesa IS NULL AND id_mov IS NULL
                       AND pai IS NULL AND id_mae IS NULL AND id_transferencia IS NULL
                    """)) {
                ps.setInt(1, segundo);
                ps.setInt(2, primeiro);
                exigirUmaLinha(ps.executeUpdate(), "A primeira movimentação já possui vínculo.");
                ps.setInt(1, primeiro);
                ps.setInt(2, segundo);
                exigirUmaLinha(ps.executeUpdate(), "A segunda movimentação já possui vínculo.");
            }
            return null;
        });
    }

    /**
     * Removes the payable from every movement array, clears its payment columns and deletes all of
     * its history rows. It does not fail when the payable is linked nowhere.
     */
    public void removerPagamento(int idContasPg) {
        executar(cx -> {
            removerDespesaDosVinculos(cx, idContasPg);
            limparPagamento(cx, idContasPg);
            limparEstadoAnteriorDaDespesa(cx, idContasPg);
            return null;
        });
    }

    /**
     * Finds the one movement whose id_despesa contains the payable and unlinks only that payable,
     * returning the movement id. The search scans all linked rows without locks;
     * desconciliarVinculos locks and re-reads before writing.
     */
    public int desconciliarDespesa(int idContasPg) {
        return executar(cx -> {
            Integer idMovimentacao = null;
            try (PreparedStatement ps = cx.prepareStatement(
                    "SELECT id_movimentacao, id_despesa FROM conc_movimentacao "
                            + "WHERE id_despesa IS NOT NULL");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (inteiros(rs.getArray("id_despesa")).contains(idContasPg)) {
                        // A payable found in two arrays is refused rather than unlinked from one
                        // of them arbitrarily.
                        if (idMovimentacao != null)
                            throw new IllegalStateException("A despesa está vinculada a mais de um movimento.");
                        idMovimentacao = rs.getInt("id_movimentacao");
                    }
                }
            }
            if (idMovimentacao == null)
                throw new IllegalStateException("A despesa não está conciliada.");
            desconciliarVinculos(cx, idMovimentacao, List.of(idContasPg), false);
            return idMovimentacao;
        });
    }

    /**
     * Unlinks every payable of a movement and returns their ids. The ids are first read without a
     * lock; movimentoCompleto true makes desconciliarVinculos fail if the locked re-read shows a
     * different set.
     */
    public List<Integer> desconciliarMovimento(int idMovimentacao) {
        return executar(cx -> {
            List<Integer> ids = carregarDespesasDoMovimento(cx, idMovimentacao, false);
            if (ids.isEmpty())
                throw new IllegalStateException("Este movimento não possui despesas conciliadas.");
            desconciliarVinculos(cx, idMovimentacao, ids, true);
            return ids;
        });
    }

    /**
     * Locks the payables in ascending id order, then the movement row, and checks that the links
     * still match what the caller saw. It then deletes the history rows for those pairs and writes
     * back the remaining ids. The pagou and valorpg columns of tbl_contaspg are not changed here.
     */
    private void desconciliarVinculos(Connection cx, int idMovimentacao,
                                      List<Integer> ids, boolean movimentoCompleto)
            throws SQLException {
        List<Integer> idsOrdenados = ids.stream().distinct().sorted().toList();
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_contaspg FROM tbl_contaspg WHERE id_contaspg = ? FOR UPDATE")) {
            for (Integer id : idsOrdenados) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new IllegalStateException("Despesa não encontrada: " + id);
                }
            }
        }
        List<Integer> vinculadas = carregarDespesasDoMovimento(cx, idMovimentacao, true);
        // With stored ids [7, 9, 12], a request for [9] passes only in partial mode; a full
        // request must contain all three, so any id added since the unlocked read makes it fail.
        if (!vinculadas.containsAll(ids)
                || (movimentoCompleto && vinculadas.size() != ids.size())) {
            throw new IllegalStateException(
                    "O vínculo bancário mudou. Atualize a tabela e tente novamente.");
        }

        try (PreparedStatement limparHistorico = cx.prepareStatement(
                "DELETE FROM conc_despesa_estado_anterior "
                        + "WHERE id_movimentacao = ? AND id_contaspg = ?")) {
            for (Integer id : idsOrdenados) {
                limparHistorico.setInt(1, idMovimentacao);
                limparHistorico.setInt(2, id);
                limparHistorico.executeUpdate();
            }
        }
        // For the same example, removing [9] leaves [7, 12]; removing all three stores NULL rather
        // than an empty array.
        List<Integer> restantes = vinculadas.stream().filter(id -> !ids.contains(id)).toList();
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE conc_movimentacao SET id_despesa = ? "
                        + "WHERE id_movimentacao = ? AND escolha = 1")) {
            if (restantes.isEmpty()) ps.setNull(1, Types.ARRAY);
            else ps.setArray(1, arrayInteiros(cx, restantes));
            ps.setInt(2, idMovimentacao);
            exigirUmaLinha(ps.executeUpdate(),
                    "Movimentação bancária não encontrada: " + idMovimentacao);
        }
    }

    /**
     * Returns the id_despesa ids of the bank-side row, or an empty list when the array is NULL.
     * bloquear adds FOR UPDATE so the caller can re-read under a lock.
     */
    private List<Integer> carregarDespesasDoMovimento(Connection cx, int idMovimentacao,
                                                      boolean bloquear) throws SQLException {
        String sql = "SELECT id_despesa FROM conc_movimentacao "
                + "WHERE id_movimentacao = ? AND escolha = 1" + (bloquear ? " FOR UPDATE" : "");
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idMovimentacao);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new IllegalStateException(
                            "Movimentação bancária não encontrada: " + idMovimentacao);
                return inteiros(rs.getArray("id_despesa"));
            }
        }
    }

    /**
     * Deletes a payable after detaching it from every movement and removing its history rows, so
     * no array or history row still refers to the deleted id. Exactly one row must be deleted.
     */
    public void excluirTitulo(int idContasPg) {
        executar(cx -> {
            removerDespesaDosVinculos(cx, idContasPg);
            limparEstadoAnteriorDaDespesa(cx, idContasPg);
            try (PreparedStatement ps = cx.prepareStatement(
                    "DELETE FROM tbl_contaspg WHERE id_contaspg = ?")) {
                ps.setInt(1, idContasPg);
                exigirUmaLinha(ps.executeUpdate(), "Despesa não encontrada: " + idContasPg);
            }
            return null;
        });
    }

    /**
     * Deletes the given movements along with the parents they were grouped under, and undoes every
     * link that touches them first. An empty or null collection returns without opening a
     * connection.
     */
    public void excluirMovimentacoes(Collection<Integer> ids) {
        if (ids == null || ids.isEmpty()) return;
        executar(cx -> {
            // LinkedHashSet drops repeated ids while keeping their order; the ids are used both
            // for the cleanup loop and for the IN lists below.
            LinkedHashSet<Integer> alvos = new LinkedHashSet<>(ids);
            for (int id : alvos) ControleExtratoDAO.protegerMovimento(cx, id);
            adicionarRegistrosMaeDosFilhos(cx, alvos);
            List<MovimentoVinculos> movimentos = carregarVinculos(cx, alvos);
            for (MovimentoVinculos movimento : movimentos) {
                for (Integer idDespesa : movimento.idsDespesas()) limparPagamento(cx, idDespesa);
                limparVinculoReceitasDoBanco(cx, movimento.id());
                // When a deleted row is a receipt child, the whole pairing of its bank row is
                // undone, which also releases the other receipts that point to that bank.
                if (movimento.pai() != null) limparVinculoReceitasDoBanco(cx, movimento.pai());
                if (movimento.idTransferencia() != null) {
                    try (PreparedStatement ps = cx.prepareStatement(
                            "UPDATE conc_movimentacao SET id_transferencia = NULL WHERE id_movimentacao = ?")) {
                        ps.setInt(1, movimento.idTransferencia());
                        ps.executeUpdate();
                    }
                }
                // Children grouped under this row are released so they stay in the table without a
                // parent.
                try (PreparedStatement ps = cx.prepareStatement(
                        "UPDATE conc_movimentacao SET id_mae = NULL WHERE id_mae = ?")) {
                    ps.setInt(1, movimento.id());
                    ps.executeUpdate();
                }
            }
            // Builds one placeholder per target: three targets give "?,?,?", bound in the set's
            // iteration order.
            String marcadores = String.join(",", Collections.nCopies(alvos.size(), "?"));
            try (PreparedStatement ps = cx.prepareStatement(
                    "DELETE FROM conc_despesa_estado_anterior WHERE id_movimentacao IN (" + marcadores + ")")) {
                int indice = 1;
                for (Integer id : alvos) ps.setInt(indice++, id);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = cx.prepareStatement(
                    "DELETE FROM conc_movimentacao WHERE id_movimentacao IN (" + marcadores + ")")) {
                int indice = 1;
                for (Integer id : alvos) ps.setInt(indice++, id);
                ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Adds, in place, the id_mae parent of every target and repeats the pass until a full pass
     * adds nothing. For example, target 10 with parent 4 adds 4 in the first pass; the second pass
     * finds nothing new and stops. Because add returns false for ids already present, a cycle of
     * parents also ends the loop.
     */
    private void adicionarRegistrosMaeDosFilhos(Connection cx, LinkedHashSet<Integer> alvos)
            throws SQLException {
        boolean encontrou;
        do {
            encontrou = false;
            // Iterates over a copy because adding to the set while iterating over it directly
            // would throw ConcurrentModificationException.
            for (Integer id : List.copyOf(alvos)) {
                try (PreparedStatement ps = cx.prepareStatement(
                        "SELECT id_mae FROM conc_movimentacao WHERE id_movimentacao = ? FOR UPDATE")) {
                    ps.setInt(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) continue;
                        Integer idMae = inteiroNulo(rs, "id_mae");
                        if (idMae != null && alvos.add(idMae)) encontrou = true;
                    }
                }
            }
        } while (encontrou);
    }

    /**
     * Locks each row and reads its links; ids without a row are skipped, so the result can be
     * shorter than the input.
     */
    private List<MovimentoVinculos> carregarVinculos(Connection cx, Collection<Integer> ids)
            throws SQLException {
        List<MovimentoVinculos> resultado = new ArrayList<>();
        for (Integer id : ids) {
            try (PreparedStatement ps = cx.prepareStatement(
                    """
                    SELECT id_movimentacao, id_despesa, pai, id_transferencia
                      FROM conc_movimentacao WHERE id_movimentacao = ? FOR UPDATE
                    """)) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        resultado.add(new MovimentoVinculos(
                                rs.getInt("id_movimentacao"),
                                inteiros(rs.getArray("id_despesa")),
                                inteiroNulo(rs, "pai"),
                                inteiroNulo(rs, "id_transferencia")));
                    }
                }
            }
        }
        return resultado;
    }

    /**
     * Undoes a receipt pairing centred on the given bank row: every child whose pai is that id is
     * released, and the row's id_mov is cleared with taxa reset to 0.
     */
    private void limparVinculoReceitasDoBanco(Connection cx, int idBanco) throws SQLException {
        try (PreparedStatement filhos = cx.prepareStatement(
                "UPDATE conc_movimentacao SET pai = NULL WHERE pai = ?")) {
            filhos.setInt(1, idBanco);
            filhos.executeUpdate();
        }
        try (PreparedStatement banco = cx.prepareStatement(
                "UPDATE conc_movimentacao SET id_mov = NULL, taxa = 0 WHERE id_movimentacao = ?")) {
            banco.setInt(1, idBanco);
            banco.executeUpdate();
        }
    }

    /**
     * Locks every row with linked expenses, removes the payable id from each array, and writes
     * back only the rows that changed. The two lists are index-aligned, so entry i of
     * vinculosRestantes belongs to movement i.
     */
    private void removerDespesaDosVinculos(Connection cx, int idContasPg) throws SQLException {
        List<Integer> movimentos = new ArrayList<>();
        List<List<Integer>> vinculosRestantes = new ArrayList<>();
        try (PreparedStatement consulta = cx.prepareStatement(
                """
                SELECT id_movimentacao, id_despesa
                  FROM conc_movimentacao
                 WHERE id_despesa IS NOT NULL
                 FOR UPDATE
                """);
             ResultSet rs = consulta.executeQuery()) {
            while (rs.next()) {
                List<Integer> ids = new ArrayList<>(inteiros(rs.getArray("id_despesa")));
                // Removes every occurrence of the id: [3, 8, 3] without 3 becomes [8], and a row
                // that ends up empty gets NULL.
                if (ids.removeIf(id -> id == idContasPg)) {
                    movimentos.add(rs.getInt("id_movimentacao"));
                    vinculosRestantes.add(ids);
                }
            }
        }
        try (PreparedStatement atualizacao = cx.prepareStatement(
                "UPDATE conc_movimentacao SET id_despesa = ? WHERE id_movimentacao = ?")) {
            for (int indice = 0; indice < movimentos.size(); indice++) {
                List<Integer> ids = vinculosRestantes.get(indice);
                if (ids.isEmpty()) atualizacao.setNull(1, Types.ARRAY);
                else atualizacao.setArray(1, arrayInteiros(cx, ids));
                atualizacao.setInt(2, movimentos.get(indice));
                exigirUmaLinha(atualizacao.executeUpdate(),
                        "Movimentação bancária não encontrada: " + movimentos.get(indice));
            }
        }
    }

    /**
     * Clears the payment columns without checking the row count, so a missing payable is silently
     * ignored.
     */
    private void limparPagamento(Connection cx, int idContasPg) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_contaspg SET pagou = NULL, valorpg = NULL WHERE id_contaspg = ?")) {
            ps.setInt(1, idContasPg); ps.executeUpdate();
        }
    }

    private void limparEstadoAnteriorDaDespesa(Connection cx, int idContasPg)
            throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "DELETE FROM conc_despesa_estado_anterior WHERE id_contaspg = ?")) {
            ps.setInt(1, idContasPg); ps.executeUpdate();
        }
    }

    /**
     * The column name is concatenated into the SQL, so only "id_despesa" is accepted. The whole
     * array of the bank-side row is replaced, not appended to.
     */
    private void atualizarArray(Connection cx, String coluna, int idMovimentacao,
                                List<Integer> ids) throws SQLException {
        if (!"id_despesa".equals(coluna)) throw new IllegalArgumentException("Coluna de vínculo inválida.");
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE conc_movimentacao SET " + coluna
                        + " = ? WHERE id_movimentacao = ? AND escolha = 1")) {
            ps.setArray(1, arrayInteiros(cx, ids));
            ps.setInt(2, idMovimentacao);
            exigirUmaLinha(ps.executeUpdate(),
                    "Movimentação bancária não encontrada: " + idMovimentacao);
        }
    }

    /**
     * Builds a JDBC array of SQL type INTEGER in the list's order.
     */
    private Array arrayInteiros(Connection cx, List<Integer> ids) throws SQLException {
        return cx.createArrayOf("INTEGER", ids.toArray(Integer[]::new));
    }

    /**
     * Returns an empty list for a NULL array or an unexpected element type; elements that are not
     * numbers, such as NULL entries, are dropped.
     */
    private List<Integer> inteiros(Array array) throws SQLException {
        if (array == null) return List.of();
        Object valor = array.getArray();
        if (valor instanceof Object[] objetos) {
            List<Integer> resultado = new ArrayList<>(objetos.length);
            for (Object objeto : objetos)
                if (objeto instanceof Number numero) resultado.add(numero.intValue());
            return resultado;
        }
        return List.of();
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull tells a real 0 apart from a missing value.
     */
    private Integer inteiroNulo(ResultSet rs, String coluna) throws SQLException {
        int valor = rs.getInt(coluna);
        return rs.wasNull() ? null : valor;
    }

    private LocalDate exigirData(LocalDate data, String mensagem) {
        if (data == null) throw new IllegalArgumentException(mensagem);
        return data;
    }

    /**
     * Any count other than exactly one, including zero or several rows, throws; executar then
     * rolls back everything done so far in the operation.
     */
    private void exigirUmaLinha(int quantidade, String mensagem) throws SQLException {
        if (quantidade != 1) throw new SQLException(mensagem);
    }

    /**
     * Runs the operation with autocommit off and commits only if it returns normally. Any
     * exception triggers a rollback: runtime exceptions are rethrown as they are, and checked
     * ones, including SQL errors from the operation, are wrapped in IllegalStateException with the
     * same message. The outer catch covers only failures to open, configure or close the
     * connection.
     */
    private <T> T executar(Operacao<T> operacao) {
        try (Connection cx = abertura.abrir()) {
            boolean autoCommit = cx.getAutoCommit();
            cx.setAutoCommit(false);
            try {
                T resultado = operacao.executar(cx);
                cx.commit();
                return resultado;
            } catch (Exception e) {
                try { cx.rollback(); } catch (SQLException rollback) { e.addSuppressed(rollback); }
                if (e instanceof RuntimeException runtime) throw runtime;
                throw new IllegalStateException(e.getMessage(), e);
            } finally {
                // Restores the connection's original autocommit mode before try-with-resources
                // closes it; a failure here is ignored so it cannot hide the result or the
                // original exception.
                try { cx.setAutoCommit(autoCommit); } catch (SQLException ignored) {}
            }
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "Não foi possível concluir a operação financeira: " + e.getMessage(), e);
        }
    }

    /**
     * One suggested expense link: the payable is marked paid on dataPagamento with valorPago and
     * linked to the bank movement.
     */
    public record VinculoDespesa(int idMovimentacaoBanco, int idDespesa,
                                 LocalDate dataPagamento, BigDecimal valorPago) {}

    /**
     * One suggested receipt link, which is accepted only when both rows hold the same value.
     */
    public record VinculoReceita(int idMovimentacaoBanco, int idReceita) {}

    /**
     * Links read under lock for a movement being deleted; pai and idTransferencia are null when
     * the columns are NULL.
     */
    private record MovimentoVinculos(int id, List<Integer> idsDespesas,
                                     Integer pai, Integer idTransferencia) {}
}
