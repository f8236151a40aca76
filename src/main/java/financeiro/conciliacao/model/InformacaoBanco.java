/*
 * Loads statement movements for a date range from conc_movimentacao joined with conc_banco. Each
 * row becomes an ExtratoBancario whose status depends on which link columns are filled. The
 * constructor opens a connection, delegates to consultar and keeps the resulting list. consultar
 * can also be called directly with a connection the caller owns. Rows are filtered in SQL by
 * period, bank name and escolha, then in Java by the tipo and status codes.
 */
package financeiro.conciliacao.model;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

public class InformacaoBanco {

    /**
     * Set once by the constructor. getExtratoBancario returns this same list, so a caller that
     * changes it changes the stored result.
     */
    private final ArrayList<ExtratoBancario> extratoBancario;

    public InformacaoBanco(
            LocalDate inicio,
            LocalDate fim,
            String bancoSelecionado,
            int tipo,
            int status,
            int escolha
    ) {
        // try-with-resources closes the connection after consultar returns or throws. An
        // SQLException is rethrown as IllegalStateException, so construction either stores a list
        // or fails.
        try (Connection cx = new ConexaoBD().conexao_2) {
            this.extratoBancario = consultar(
                    cx, inicio, fim, bancoSelecionado, tipo, status, escolha);
        } catch (SQLException e) {
            throw new IllegalStateException("Não foi possível consultar a conciliação.", e);
        }
    }

    /** Carrega os extratos do período e banco informados, filtrados por tipo (entrada/saída) e status. */
    public static ArrayList<ExtratoBancario> consultar(Connection cx,
                                                       LocalDate dataInicio,
                                                       LocalDate dataFim,
                                                       String bancoSelecionado,
                                                       int tipo,
                                                       int status,
                                                       int escolha) throws SQLException {

        ArrayList<ExtratoBancario> extratoBancario = new ArrayList<>();

        // The bank name is bound twice. Placeholder 3 lets either of the two all-banks labels skip
        // the name match; otherwise placeholder 4 requires an exact banco match. BETWEEN includes
        // both ends of the period, and rows are ordered by date, then id.
        String select = """
        SELECT conc_movimentacao.origem, taxa, pai, id_mov, id_mae, mae, id_transferencia, banco, data, obs, valor,
               conc_movimentacao.tipo, conc_movimentacao.id_banco, id_movimentacao, id_despesa
        FROM conc_movimentacao
        INNER JOIN conc_banco ON conc_banco.id_banco = conc_movimentacao.id_banco
        WHERE data BETWEEN ? AND ?
          AND (? IN ('Todos bancos', 'Todos os bancos') OR banco = ?)
          AND conc_movimentacao.escolha = ?
        ORDER BY data, id_movimentacao
        """;

        PreparedStatement ps = cx.prepareStatement(select);
        ps.setDate(1, Date.valueOf(dataInicio));
        ps.setDate(2, Date.valueOf(dataFim));
        ps.setString(3, bancoSelecionado);
        ps.setString(4, bancoSelecionado);
        ps.setInt(5, escolha);

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {

            ExtratoBancario ex = new ExtratoBancario();
            boolean registrar = true;
            ex.setBanco(rs.getString("banco"));
            // Requires a non-null data column, because toLocalDate is called directly on the
            // returned value.
            ex.setData(rs.getDate("data").toLocalDate() );
            ex.setDescricao(rs.getString("obs"));
            ex.setOrigem(rs.getString("origem"));
            ex.setValor(rs.getBigDecimal("valor"));
            ex.setIdBanco(rs.getInt("id_banco"));
            ex.setIdRegistro(rs.getInt("id_movimentacao"));
            BigDecimal valor = rs.getBigDecimal("valor");
            // Strictly positive values are ENTRADA; zero and negative values are SAÍDA. tipo 1
            // keeps only entries, tipo 2 keeps only outflows, and any other tipo keeps both.
            if (valor.compareTo(BigDecimal.ZERO) > 0) {
                ex.setTipo("ENTRADA");
                if (tipo == 2) registrar = false;
            } else {
                ex.setTipo("SAÍDA");
                if (tipo == 1) registrar = false;
            }
            Array idDespesaArray     = rs.getArray("id_despesa");
            Array idMovArray     = rs.getArray("id_mov");
            boolean isMae = rs.getBoolean("mae");

            // An array counts only when it is present and non-empty, so an empty array is treated
            // like a missing one.
            boolean temDespesa = idDespesaArray != null && ((Object[]) idDespesaArray.getArray()).length > 0;
            // Testing for null through getBigDecimal or getString detects SQL NULL, which getInt
            // would report as 0.
            boolean temTransferencia = rs.getBigDecimal("id_transferencia") != null;
            boolean temMae = rs.getBigDecimal("id_mae") != null;
            boolean temPai = rs.getString("pai") != null;
            boolean temMov = idMovArray != null && ((Object[]) idMovArray.getArray()).length > 0;

            // The branches are tried in priority order, so a row with both id_despesa and
            // id_transferencia is classified only by despesa. status 1 drops every reconciled or
            // transfer row, status 2 drops the two unreconciled kinds, and any other value keeps
            // all rows.
            if (temDespesa) {
                ex.setStatus(isMae
                        ? ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_MAE
                        : ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO);
                ex.setId_despesa((Integer[]) idDespesaArray.getArray());
                ex.setMae(isMae);
                if (status == 1) registrar = false;

            } else if (temTransferencia) {
                ex.setStatus(ExtratoBancario.StatusConciliacaoBancaria.TRANSFERENCIA_ENTRE_CONTA);
                ex.setId_transferencia(rs.getInt("id_transferencia"));
                if (status == 1) registrar = false;

            } else if (temMae) {
                ex.setStatus(ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_FILHO);
                ex.setId_mae(rs.getInt("id_mae"));
                if (status == 1) registrar = false;

            } else if (temPai) {
                ex.setStatus(ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO);
                ex.setPai(rs.getInt("pai"));
                if (status == 1) registrar = false;

            } else if (temMov) {
                ex.setStatus(isMae
                        ? ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_MAE
                        : ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO);

                ex.setId_mov((Integer[]) idMovArray.getArray());
                // Only this branch loads taxa. Rows conciliated through id_despesa keep the
                // default zero, so their net value equals valor.
                ex.setTaxa(rs.getBigDecimal("taxa"));
                ex.setMae(isMae);
                if (status == 1) registrar = false;

            } else if (isMae) {
                ex.setStatus(ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE);
                ex.setMae(true);
                if (status == 2) registrar = false;

            } else {
                ex.setStatus(ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO);
                if (status == 2) registrar = false;
            }

            // registrar collects the tipo and status filters; a row is added only if neither of
            // them rejected it.
            if (registrar) {
                extratoBancario.add(ex);
            }

        }
        return extratoBancario;
    }

    public ArrayList<ExtratoBancario> getExtratoBancario() {
        return extratoBancario;
    }
}
