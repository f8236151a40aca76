/*
 * Checks the bank-transfer query over one day, filtered by a bank name that contains an apostrophe
 * and also unfiltered.
 */
package relatorio.tranferenciabanc.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import financeiro.BancoDeTeste;

import java.math.BigDecimal;
import java.time.LocalDate;

import relatorio.consulta.ConsultasHistoricos;

import org.junit.jupiter.api.Test;

class RelatorioChequeDaoTest {

    /** Transferências do dia: o banco com apóstrofo no nome filtra só as suas; sem banco vêm todas. */
    @Test
    void transferenciasFiltramPeloNomeDoBanco() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("transferencias_banco");
        try {
            // The doubled quote in the SQL literal stores the name as BANCO D'OESTE.
            banco.executar("INSERT INTO tbl_cheque (banco, valor, donocheque, data, datahora) VALUES "
                    + "('BANCO D''OESTE', 150.00, 'JOAO', '2026-03-10', '2026-03-10 10:00'), "
                    + "('ITAU', 80.00, 'MARIA', '2026-03-10', '2026-03-10 11:00')");
            // The query gets its connections through banco::abrir rather than from a shared
            // connection.
            ConsultasHistoricos.TransferenciasBancarias consulta = new ConsultasHistoricos.TransferenciasBancarias(banco::abrir);
            LocalDate dia = LocalDate.of(2026, 3, 10);
            ConsultasHistoricos.Transferencias doBanco =
                    consulta.executar(new ConsultasHistoricos.BancoParametros(dia, dia, "BANCO D'OESTE"));
            assertEquals(1, doBanco.itens().size());
            assertEquals(new BigDecimal("150.00"), doBanco.total());
            // A null bank disables the filter, so the total is 150.00 + 80.00 = 230.00.
            assertEquals(new BigDecimal("230.00"),
                    consulta.executar(new ConsultasHistoricos.BancoParametros(dia, dia, null)).total());
        } finally {
            banco.apagar();
        }
    }
}
