/*
 * Checks the cash withdrawal receipt XML built by SangriaDAO.criarXML. Against a test database, it
 * also checks that carregar subtracts withdrawals already made from the cash available to the
 * current employee.
 */
package operacional.sangria.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import financeiro.BancoDeTeste;

import java.math.BigDecimal;

import operacional.OperacionalContext;

import org.junit.jupiter.api.Test;

class SangriaDAOTest {

    @Test
    void comprovanteDaSangriaTrazNumeroResponsavelEValor() {
        String xml = SangriaDAO.criarXML(5, "TROCA DE TURNO", "MARIA", "JOAO", "150,00");

        assertTrue(xml.startsWith("<caixa>"), xml);
        assertTrue(xml.contains("SANGRIA N.5"), xml);
        assertTrue(xml.contains("MARIA") && xml.contains("JOAO") && xml.contains("150,00"), xml);
        assertTrue(xml.contains("TROCA DE TURNO"), xml);
        // With number 0, the title carries no number.
        assertTrue(SangriaDAO.criarXML(0, "", "", "", "0").contains(">SANGRIA<"));
    }

    @Test
    void sangriaJaFeitaSaiDoDinheiroDisponivel() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("sangria_disponivel");
        try {
            // 100,00 vendidos e 20,00 de troco, menos uma sangria de 30,00.
            banco.executar("INSERT INTO tbl_fluxocx (id_opcaopg, valor, id_funcionario, status) "
                    + "VALUES (1, 100, 1, 1), (1, 20, 1, 2), (1, 30, 1, 4)");
            banco.usarNoPrograma();
            // The static employee id is set to match the rows' id_funcionario before carregar
            // runs.
            OperacionalContext.idFunc = 1;
            assertEquals(new BigDecimal("90"), new SangriaDAO().carregar());
        } finally {
            banco.apagar();
        }
    }
}
