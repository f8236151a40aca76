/*
 * Runs ExportaNfeDAO against a throwaway database. One test checks that an email configuration
 * that was never saved loads as empty strings, the other that an NF-e with several events is
 * counted and summed once.
 */
package financeiro.extrairnfe.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import financeiro.BancoDeTeste;
import financeiro.extrairnfe.model.EmailConfiguracaoModel;
import financeiro.extrairnfe.model.ResultadoExportaNfe;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** Na primeira abertura a tela recebe os endereços como texto vazio, que ela apara ao salvar e ao enviar. */
class ExportaNfeDAOTest {

    @Test
    void primeiraLeituraDoEmailDaEnderecosVazios() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("exporta_nfe_email");
        try {
            // Set before the DAO calls so they read this throwaway database.
            banco.usarNoPrograma();

            EmailConfiguracaoModel email = new ExportaNfeDAO().carregarEmail();

            assertEquals("", email.getEmailContador());
            assertEquals("", email.getEmailCopia());
        } finally {
            // The database is removed even when an assertion fails.
            banco.apagar();
        }
    }

    @Test
    void notaComVariosEventosEhContadaESomadaUmaVez() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("exporta_nfe_eventos");
        try {
            banco.usarNoPrograma();
            // One note of 150.00 with two events; if the events multiplied the note rows, the
            // count would be 2 and the total 300.00.
            banco.executar(
                    "INSERT INTO tbl_nfe (id_nfe, serie, numero, status, tipo, valornota, xmlenvio, salvo) VALUES (1, 1, 10, 4, 1, 150.00, '<NFe/>', now())",
                    "INSERT INTO tbl_nfeevento (id_nfe, seguencia, xml) VALUES (1, 1, '<cce1/>'), (1, 2, '<cce2/>')");

            ResultadoExportaNfe r = new ExportaNfeDAO().carregarTabela(LocalDate.now(), LocalDate.now());

            assertEquals(1, r.getNfeE());
            assertEquals(0, new BigDecimal("150.00").compareTo(r.getTotalNF()));
        } finally {
            banco.apagar();
        }
    }
}
