/*
 * Sets the shared cash-register status for the logged-in employee from tbl_fluxocx. A status 2 row
 * marks the register ABERTO and builds a summary text of those rows and any status 12 rows;
 * otherwise the register is FECHADO with empty text.
 */
package main.dao;

import norvotor.ui.metodos.FormatGeral;

import conexao.ConexaoBD;

import core.model.SessaoAplicacao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import main.model.LoginParametrosStatic;

import operacional.caixa.model.StatusCaixa;

public class TelaPrincipalDAO {

    public void retornoStatusAberturaCaixa() throws Exception {

        // The connection is closed when this try block ends.
        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("select * from tbl_fluxocx where id_funcionario = ? and status = 2");
            ps.setInt(1, SessaoAplicacao.idFunc);
            ResultSet rs = ps.executeQuery();

            // A single status 2 row for the employee is enough to count the register as open.
            if (rs.next()) {
                LoginParametrosStatic.aberturaDeCaixaStatus.setStatus(StatusCaixa.ABERTO);
                String informa = "";

                PreparedStatement ps2 = cx.prepareStatement("select  status, valor, TO_CHAR(datahora, 'DD/MM/YYYY HH24:MI') as data from tbl_fluxocx where id_funcionario = ?  and (status = 2 or status = 12)");
                ps2.setInt(1, SessaoAplicacao.idFunc);
                ResultSet rs2 = ps2.executeQuery();

                while (rs2.next()) {
                    // Status is compared as text. The query returns only 2 or 12, so the else
                    // branch handles the status 12 rows.
                    if (("2").equals(rs2.getString("status"))) {
                        informa = informa + "Abertura de cx:  " + rs2.getString("data") + " valor " + FormatGeral.formatDinheiro().format(rs2.getBigDecimal("valor"));
                    } else {
                        // Each status 12 entry starts on a new line, with the date formatted by
                        // TO_CHAR as DD/MM/YYYY HH24:MI and the value formatted as money.
                        informa = informa + "\nReforço  de cx:  " + rs2.getString("data") + " valor " + FormatGeral.formatDinheiro().format(rs2.getBigDecimal("valor"));
                    }
                }
                LoginParametrosStatic.aberturaDeCaixaStatus.setInformacao(informa);
            } else {
                LoginParametrosStatic.aberturaDeCaixaStatus.setStatus(StatusCaixa.FECHADO);
                // Clearing the text keeps an earlier open register's summary from remaining in the
                // shared status.
                LoginParametrosStatic.aberturaDeCaixaStatus.setInformacao("");
            }
        }
    }

}
