/*
 * Checks that BalancaFileDAO round-trips scale settings through a text file. Reading before the
 * file exists gives fixed defaults. A save followed by another read returns every field that was
 * set.
 */
package ajuste.balanca.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ajuste.balanca.model.BalancaConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BalancaFileDAOTest {

    @TempDir
    Path pasta;

    @Test
    void configuracaoGravadaEhLidaDeVoltaEArquivoAusenteDaOPadrao() throws Exception {
        // The "sub" folder does not exist yet, so a passing salvar must also create the missing
        // parent directory.
        Path arquivo = pasta.resolve("sub").resolve("balanca.txt");
        BalancaFileDAO dao = new BalancaFileDAO(arquivo);

        // Reading a missing file gives defaults rather than an error: disabled, model TOLEDO, 9600
        // baud.
        BalancaConfig padrao = dao.ler();
        assertFalse(padrao.isHabilitada());
        assertEquals("TOLEDO", padrao.getModelo());
        assertEquals(9600, padrao.getBaudrate());

        BalancaConfig c = new BalancaConfig();
        c.setHabilitada(true);
        c.setModelo("FILIZOLA");
        c.setPorta("COM3");
        c.setBaudrate(4800);
        c.setDataBits(7);
        c.setParity("EVEN");
        c.setStopBits(2.0);
        c.setComandoLeitura(null);
        dao.salvar(c);

        assertTrue(Files.exists(arquivo));
        BalancaConfig lida = dao.ler();
        assertTrue(lida.isHabilitada());
        assertEquals("FILIZOLA", lida.getModelo());
        assertEquals("COM3", lida.getPorta());
        assertEquals(4800, lida.getBaudrate());
        assertEquals(7, lida.getDataBits());
        assertEquals("EVEN", lida.getParity());
        // The stop bits are a double, so the value 2.0 has to survive the text round trip as a
        // number.
        assertEquals(2.0, lida.getStopBits());
        assertEquals("", lida.getComandoLeitura());
    }
}
