/*
 * Imports a parsed OFX statement into the reconciliation tables. After the access check, one
 * connection and one transaction cover four steps: finding or creating the account from the OFX
 * account block, locking it, turning its transactions into MovimentoImportado values for
 * ImportacaoExtratoDAO, and logging the history row. Any exception rolls everything back, and the
 * connection's auto-commit setting is restored before the connection closes.
 */
package financeiro.conciliacao.dao;

import norvotor.ui.metodos.FabioUtil;

import conexao.ConexaoBD;
import conexao.ConexaoConsulta;

import financeiro.conciliacao.api.MovimentoImportado;
import financeiro.conciliacao.model.BankTranList;
import financeiro.conciliacao.model.Ofx;
import financeiro.conciliacao.model.Stmttrn;
import financeiro.conciliacao.servico.AcessoConciliacaoBancaria;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class OfxDAO {

    /**
     * Supplies a fresh connection for each importar call; that connection is closed by
     * try-with-resources.
     */
    private final ConexaoConsulta.Abertura abertura;

    public OfxDAO() {
        // The lambda runs on every opening, taking conexao_2 from a new ConexaoBD each time.
        this(() -> new ConexaoBD().conexao_2);
    }

    /**
     * Lets another connection source be injected; null is rejected at construction.
     */
    OfxDAO(ConexaoConsulta.Abertura abertura) {
        this.abertura = Objects.requireNonNull(abertura);
    }

    public void salvar(Ofx ofx) throws Exception {
        // Both salvar forms discard the counts and end in importar.
        salvar(ofx, Map.of());
    }

    public void salvar(Ofx ofx, Map<String, Integer> revisados) throws Exception {
        importar(ofx);
    }

    public ImportacaoExtratoDAO.Resultado importar(Ofx ofx) throws Exception {
        // Access is checked before any connection is opened.
        AcessoConciliacaoBancaria.exigirAssinatura();
        try (Connection cx = abertura.abrir()) {
            // Auto-commit is switched off so the account, movements and history commit together,
            // and the caller's value is put back in finally.
            boolean autoCommit = cx.getAutoCommit();
            cx.setAutoCommit(false);
            try {
                // Order matters: the account must exist before it can be locked, and the lock must
                // be held before days are claimed and lines written.
                int id = salvarBanco(ofx, cx);
                ImportacaoExtratoDAO.travar(cx, id);
                ImportacaoExtratoDAO.Resultado n = salvarMovimentacao(ofx, id, cx);
                cx.commit();
                return n;
            } catch (Exception erro) {
                try {
                    // A rollback failure is attached as suppressed so the original error is the
                    // one thrown.
                    cx.rollback();
                } catch (SQLException desfazer) {
                    erro.addSuppressed(desfazer);
                }
                throw erro;
            } finally {
                try {
                    cx.setAutoCommit(autoCommit);
                } catch (SQLException ignorar) { /* original já propagado */ }
            }
        }
    }


    /**
     * Derives agency and account from the OFX account block. Without BRANCHID, an ACCTID longer
     * than four characters is split, so 12345678 becomes agency 1234 and account 5678. A shorter
     * one uses agency 0. Both values go through the same normalising helper before lookup and
     * insert, so matching and storage agree.
     */
    private int salvarBanco(Ofx ofx, Connection conexao) throws SQLException {
        String agencia, conta;

        String idConta = ofx.getBankMsgRsV1().getBankAcctFrom().getAcctId();

        if (ofx.getBankMsgRsV1().getBankAcctFrom().getBranchId() == null) {
            if (idConta.length() > 4) {
                agencia = idConta.substring(0, 4);
                conta = idConta.substring(4);
            } else {
                agencia = "0";
                conta = idConta;
            }
        } else {
            agencia = (ofx.getBankMsgRsV1().getBankAcctFrom().getBranchId());
            conta = idConta;
        }
        agencia = FabioUtil.soNumeros(agencia);
        conta = FabioUtil.soNumeros(conta);

        // Reuses the active account with the same agency and account. Otherwise a new one is
        // registered below.
        try (PreparedStatement psSelect = conexao.prepareStatement(
                "SELECT id_banco FROM conc_banco WHERE agencia = ? AND conta = ? AND escolha = 1")) {

            psSelect.setString(1, agencia);
            psSelect.setString(2, conta);

            try (ResultSet rs = psSelect.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("id_banco");
                }
            }
        }

        String sqlInsert = "INSERT INTO conc_banco (banco, cod_banco, agencia, conta, status, tipo, escolha) VALUES (?, ?, ?, ?, ?, ?, 1)";
        try (PreparedStatement psInsert = conexao.prepareStatement(sqlInsert, Statement.RETURN_GENERATED_KEYS)) {

            String org = ofx.getSignonMsgsRsV1().getOrg();

            // The account name is the OFX ORG in upper case, or BANCO - followed by the account
            // when ORG is absent.
            if (org == null)
                psInsert.setString(1, ("BANCO - " + conta).toUpperCase().trim());
            else psInsert.setString(1, org.toUpperCase().trim());

            psInsert.setString(2, ofx.getBankMsgRsV1().getBankAcctFrom().getBankId());
            psInsert.setString(3, agencia);
            psInsert.setString(4, conta);
            psInsert.setInt(5, 1);
            psInsert.setString(6, ofx.getBankMsgRsV1().getBankAcctFrom().getAcctType().toUpperCase().trim());

            // Anything other than exactly one inserted row aborts the import.
            if (psInsert.executeUpdate() != 1)
                throw new SQLException("O banco do OFX não foi cadastrado.");
            try (ResultSet generatedKeys = psInsert.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getInt(1);
                }
            }
            throw new SQLException("Erro ao obter ID do banco inserido");
        }
    }

    private ImportacaoExtratoDAO.Resultado salvarMovimentacao(Ofx ofx, int idBanco, Connection conexao) throws Exception {
        BankTranList bankTranList = ofx.getBankMsgRsV1().getBankTranList();
        ArrayList<MovimentoImportado> recebidos = new ArrayList<>();
        // Balance lines whose memo contains SALDO ANTERIOR or SALDO TOTAL in any case are skipped.
        // A null memo becomes empty text. The FITID becomes the reference, and an amount that
        // BigDecimal cannot parse throws and rolls back.
        for (Stmttrn m : bankTranList.getListStmttrn()) {
            String memo = m.getMemo() == null ? "" : m.getMemo();
            if (memo.toUpperCase(Locale.ROOT).contains("SALDO ANTERIOR")
                    || memo.toUpperCase(Locale.ROOT).contains("SALDO TOTAL"))
                continue;
            recebidos.add(new MovimentoImportado(m.getFitId(),
                    stringParaSqlDate(m.getDtPosted()).toLocalDate(),
                    new BigDecimal(FabioUtil.tirarCifrao(m.getTrNamt())), memo));
        }
        LocalDate inicio = bankTranList.getDtStart() == null ? null : stringParaSqlDate(bankTranList.getDtStart()).toLocalDate();
        LocalDate fim = bankTranList.getDtEnd() == null ? null : stringParaSqlDate(bankTranList.getDtEnd()).toLocalDate();
        // If any line falls outside DTSTART..DTEND, the declared period is dropped. Only days that
        // carry lines are then claimed, and the history row stores no period.
        if (inicio != null && fim != null) {
            for (MovimentoImportado m : recebidos)
                if (m.data().isBefore(inicio) || m.data().isAfter(fim)) {
                    inicio = fim = null;
                    break;
                }
        }
        ImportacaoExtratoDAO.Resultado n = ImportacaoExtratoDAO.importar(conexao, idBanco, "OFX", recebidos, inicio, fim);
        // The history row is written in the same transaction, so a failed import leaves no log
        // entry.
        ImportacaoExtratoDAO.historico(conexao, idBanco, "OFX", inicio, fim, n);
        return n;
    }

    private static Date stringParaSqlDate(String dataString) {
        // Expects exactly yyyyMMdd. LocalDate.parse rejects any extra characters with
        // DateTimeParseException, which rolls back the import.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        LocalDate localDate = LocalDate.parse(dataString, formatter);
        return Date.valueOf(localDate);
    }
}
