/*
 * Loads bank statement rows for a date range, bank and status by building an InformacaoBanco with
 * the fixed ESCOLHA value 2 and a zero in its fourth argument.
 */
package financeiro.entrada.model;

import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.conciliacao.model.InformacaoBanco;

import java.time.LocalDate;
import java.util.ArrayList;

public class metodosEntrada {

    private int ESCOLHA = 2;

    public ArrayList<ExtratoBancario> carregarTabela(LocalDate dataInicio, LocalDate dataFim, String bancoSelecionado, int status) {
        // Each call builds a new InformacaoBanco, so the returned list reflects only these
        // arguments.
        InformacaoBanco infBanco = new InformacaoBanco(dataInicio, dataFim, bancoSelecionado, 0, status, ESCOLHA);
        return infBanco.getExtratoBancario();
    }
}
