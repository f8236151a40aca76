package operacional.sangria.dao;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SangriaDAOTest {

    @Test
    void comprovanteDaSangriaTrazNumeroResponsavelEValor() {
        String xml = SangriaDAO.criarXML(5, "TROCA DE TURNO", "MARIA", "JOAO", "150,00");

        assertTrue(xml.startsWith("<caixa>"), xml);
        assertTrue(xml.contains("SANGRIA N.5"), xml);
        assertTrue(xml.contains("MARIA") && xml.contains("JOAO") && xml.contains("150,00"), xml);
        assertTrue(xml.contains("TROCA DE TURNO"), xml);
        assertTrue(SangriaDAO.criarXML(0, "", "", "", "0").contains(">SANGRIA<"));
    }
}
