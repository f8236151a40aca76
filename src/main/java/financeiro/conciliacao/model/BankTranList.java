/*
 * Holds the OFX period bounds as strings and the Stmttrn entries, whose list stays null until it
 * is set.
 */
package financeiro.conciliacao.model;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/** Lista de transacoes do extrato OFX (BANKTRANLIST); datas no formato yyyyMMdd. */
@Getter
@Setter
public class BankTranList {
    private String dtStart;
    private String dtEnd;
    private ArrayList<Stmttrn> listStmttrn;
}
