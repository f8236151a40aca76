/*
 * Imports closed cash-register sessions from tbl_fechamentocx into conc_movimentacao as income
 * entries, and it does so as a side effect of constructing the DAO. The constructor runs
 * execultandoAutomacao, which opens one transaction, reads the control row of conc_receita_sistema
 * and, when its regra is 1, passes the stored fechamentocx id to copiandoFechamentoCX. That method
 * collects each closing with a higher id and status 1, and criandoRegistro batches one insert per
 * positive amount. atualizarControle then stores the highest id read, so the next run starts after
 * it. All statements share one connection and commit or roll back together.
 */
package financeiro.despesa.dao;

import conexao.ConexaoBD;
import conexao.ConexaoConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

public class AutomatizacaoDAO {

    /**
     * Source of connections; each run opens one and closes it when the import ends.
     */
    private final ConexaoConsulta.Abertura abertura;

    public AutomatizacaoDAO() {
        // The default wiring takes the connection from ConexaoBD's conexao_2.
        this(() -> new ConexaoBD().conexao_2);
    }

    /**
     * Accepts any opener, so code in this package can supply another connection source. A null
     * opener is rejected before any database work. The import runs during construction, so a
     * failure surfaces as an IllegalStateException thrown by the constructor.
     */
    AutomatizacaoDAO(ConexaoConsulta.Abertura abertura) {
        this.abertura = Objects.requireNonNull(abertura);
        execultandoAutomacao();
    }

    private void execultandoAutomacao() {

        try (Connection cx = abertura.abrir()) {

            // The original auto-commit mode is saved and restored in finally, so the connection is
            // handed back in the mode it arrived with.
            boolean autoCommit = cx.getAutoCommit();
            cx.setAutoCommit(false);

            try {

                // FOR UPDATE locks the control row until commit, so a concurrent run waits and
                // then reads the already advanced fechamentocx instead of importing the same
                // closings again.
                try (PreparedStatement ps = cx.prepareStatement("select * from conc_receita_sistema for update");
                        ResultSet rs = ps.executeQuery()) {

                    // Only the first row is consulted; with no row, or with any regra other than
                    // 1, nothing is imported and the empty transaction is simply committed.
                    if (rs.next() && rs.getInt("regra") == 1) {
                        copiandoFechamentoCX(cx, rs.getInt("fechamentocx"));
                    }

                }

                cx.commit();

            } catch (Exception e) {
                // Any failure, including one in the batch insert, undoes both the inserts and the
                // control update before the exception is rethrown and then wrapped below.
                cx.rollback();
                throw e;

            } finally {
                cx.setAutoCommit(autoCommit);
            }

        } catch (Exception e) {
            throw new IllegalStateException(
                    "Não foi possível importar os fechamentos de caixa: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the closings after controleFechamento in ascending id order, so id ends up holding the
     * largest id read; with no rows it stays 0.
     */
    private void copiandoFechamentoCX(Connection cx, int controleFechamento) throws SQLException {

        String sql = """
        select troconocaixa, retiradasuper, fechamento, id_fechamentocx,
               dcheque, dcredito, dvr, dcartao, ddinheiro
        from tbl_fechamentocx where id_fechamentocx > ? and status = 1 order by id_fechamentocx
        """;

        PreparedStatement ps = cx.prepareStatement(sql);
        ps.setInt(1, controleFechamento);
        ResultSet rs = ps.executeQuery();

        ArrayList<ObjetoFechamento> fx = new ArrayList<>();

        int id = 0;

        while (rs.next()) {

            ObjetoFechamento obF = new ObjetoFechamento();

            id = rs.getInt("id_fechamentocx");

            // Cash income is the counted cash minus the change float plus the withdrawals:
            // ddinheiro 500, troconocaixa 100 and retiradasuper 200 give 600. Null columns count
            // as zero through valor.
            obF.setDinheiro(valor(rs, "ddinheiro")
                    .subtract(valor(rs, "troconocaixa"))
                    .add(valor(rs, "retiradasuper")));
            obF.setDebito(valor(rs, "dcartao"));
            obF.setCredito(valor(rs, "dcredito"));
            obF.setBanco(valor(rs, "dcheque"));
            obF.setVr(valor(rs, "dvr"));
            obF.setData(rs.getDate("fechamento"));
            obF.setIdfechamento(id);

            fx.add(obF);
        }

        // Só avança o controle quando há fechamentos novos e alguma receita foi registrada
        if (controleFechamento < id) {
            // If every amount is zero or negative, nothing is inserted and the control stays put,
            // so those closings are read again on the next run.
            if (criandoRegistro(cx, fx)) {
                atualizarControle(cx, id);
            }
        }
    }

    /**
     * Adds one insert to the batch for each positive amount of each closing and executes the batch
     * once at the end. It returns whether anything was batched, which is the signal
     * copiandoFechamentoCX uses to advance the control.
     */
    private boolean criandoRegistro(Connection cx, ArrayList<ObjetoFechamento> fx) throws SQLException {
        boolean encontrouReceita = false;

        try (PreparedStatement psInsert = cx.prepareStatement("""
                insert into conc_movimentacao (id_banco, obs, valor, data, tipo, escolha)
                values
                (?, ?, ?, ?, ?, 2)
                """)) {

            for (ObjetoFechamento objetoFechamento : fx) {
                if (positivo(objetoFechamento.getDinheiro())) {
                    // Each payment kind goes to a fixed id_banco: cash -1, cheque -2, card
                    // (dcartao) -3, credit -4, vr -5.
                    registrando(psInsert, objetoFechamento, objetoFechamento.getDinheiro(), -1);
                    encontrouReceita = true;
                }

                if (positivo(objetoFechamento.getBanco())) {
                    registrando(psInsert, objetoFechamento, objetoFechamento.getBanco(), -2);
                    encontrouReceita = true;
                }

                if (positivo(objetoFechamento.getDebito())) {
                    registrando(psInsert, objetoFechamento, objetoFechamento.getDebito(), -3);
                    encontrouReceita = true;
                }

                if (positivo(objetoFechamento.getCredito())) {
                    registrando(psInsert, objetoFechamento, objetoFechamento.getCredito(), -4);
                    encontrouReceita = true;
                }

                if (positivo(objetoFechamento.getVr())) {
                    registrando(psInsert, objetoFechamento, objetoFechamento.getVr(), -5);
                    encontrouReceita = true;
                }
            }

            if (encontrouReceita) {
                psInsert.executeBatch();
            }
        }

        return encontrouReceita;
    }

    private void atualizarControle(Connection cx, int id) throws SQLException {

        // The update has no WHERE clause, so every row of conc_receita_sistema gets the new id and
        // the current timestamp.
        try (PreparedStatement ps = cx.prepareStatement("update conc_receita_sistema set fechamentocx = ?, datahora = now()")) {

            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Null, zero and negative amounts are all skipped, so no zero-valued entries are written.
     */
    private boolean positivo(BigDecimal valor) {
        return valor != null && valor.signum() > 0;
    }

    private BigDecimal valor(ResultSet rs, String coluna) throws SQLException {
        BigDecimal valor = rs.getBigDecimal(coluna);
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Fills one batched row: obs carries the closing id (for id 42, "Fechamento cx 42"), data is
     * the closing date, tipo is always ENTRADA, and escolha is fixed at 2 in the SQL.
     */
    private void registrando(PreparedStatement psInsert, ObjetoFechamento objetoFechamento, BigDecimal valor, int idBanco) throws SQLException {

        psInsert.setInt(1, idBanco);
        psInsert.setString(2, "Fechamento cx " + objetoFechamento.idfechamento);
        psInsert.setBigDecimal(3, valor);
        psInsert.setDate(4, objetoFechamento.getData());
        psInsert.setString(5, "ENTRADA");
        psInsert.addBatch();
    }

    /**
     * Holds one closing between reading and inserting: its amount per payment kind, with cash
     * already adjusted, plus its date and id.
     */
    private class ObjetoFechamento {

        BigDecimal dinheiro, banco, debito, credito, vr, sangria;
        Date data;
        int idfechamento;

        public Date getData() {
            return data;
        }

        public void setData(Date data) {
            this.data = data;
        }

        public int getIdfechamento() {
            return idfechamento;
        }

        public void setIdfechamento(int idfechamento) {
            this.idfechamento = idfechamento;
        }

        public BigDecimal getDinheiro() {
            return dinheiro;
        }

        public void setDinheiro(BigDecimal dinheiro) {
            this.dinheiro = dinheiro;
        }

        public BigDecimal getBanco() {
            return banco;
        }

        public void setBanco(BigDecimal banco) {
            this.banco = banco;
        }

        public BigDecimal getDebito() {
            return debito;
        }

        public void setDebito(BigDecimal debito) {
            this.debito = debito;
        }

        public BigDecimal getCredito() {
            return credito;
        }

        public void setCredito(BigDecimal credito) {
            this.credito = credito;
        }

        public BigDecimal getVr() {
            return vr;
        }

        public void setVr(BigDecimal vr) {
            this.vr = vr;
        }

        public BigDecimal getSangria() {
            return sangria;
        }

        public void setSangria(BigDecimal sangria) {
            this.sangria = sangria;
        }
    }
}
