/*
 * Builds SPED block text from a note held in GerarSped's static list and checks the C lines, the
 * C190 summary, the E block for an ST sale and the register counts of block 9. The blocks share
 * static lists and a line counter, so each test starts from cleared state.
 */
package financeiro.sped.blocos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import financeiro.sped.GerarSped;
import financeiro.sped.objeto.NotaFiscal;
import financeiro.sped.objeto.Produto;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BlocoCTest {

    /**
     * Every item gets CST 000, CFOP 1102 and an 18% rate, so all of them fall into one C190 group.
     */
    private static Produto item(String numero, String valor, String icms) {
        Produto prod = new Produto();
        prod.setNumItem(numero);
        prod.setCodItem("P" + numero);
        prod.setCstIcms("000");
        prod.setCfop("1102");
        prod.setAliqIcms(new BigDecimal("18.00"));
        prod.setVlItem(new BigDecimal(valor));
        prod.setVlOpr(new BigDecimal(valor));
        prod.setVlBcIcms(new BigDecimal(valor));
        prod.setVlIcms(new BigDecimal(icms));
        return prod;
    }

    /**
     * GerarSped and BlocoC170a197 keep static state; without clearing it, one test's notes and
     * counts would leak into the next.
     */
    @AfterEach
    void limpar() {
        GerarSped.listNF.clear();
        GerarSped.qtdLinhaBlC = 0;
        BlocoC170a197.listC190.clear();
    }

    @Test
    void notaDeEntradaTemItensEResumoPorCstCfopEAliquota() {
        NotaFiscal nf = new NotaFiscal();
        nf.setIndOper(0);
        nf.setIndEmit(1);
        nf.setCodPart("7");
        nf.setCodMod("55");
        nf.setCodSit("00");
        nf.setDtDoc("10/01/2024");
        nf.getListProd().add(item("1", "100.00", "18.00"));
        nf.getListProd().add(item("2", "50.00", "9.00"));
        GerarSped.listNF.put(1, nf);

        // Blocks are generated in file order because the later ones read lists and counts the
        // earlier ones fill.
        String arquivo = new BlocoC001a165().getInfSalvas() + new BlocoC170a197().getInfSalvas()
                + new BlocoC300a495().getInfSalvas() + new BlocoC500a990().getInfSalvas();

        // The date 10/01/2024 is written without separators as 10012024.
        assertTrue(arquivo.startsWith("|C001|0|\n|C100|0|1|7|55|00||||10012024|"), arquivo);
        assertEquals(2, arquivo.split("\\|C170\\|", -1).length - 1, arquivo);
        // The single C190 adds both items: base 100.00 + 50.00 = 150.00 and ICMS 18.00 + 9.00 =
        // 27.00.
        assertTrue(arquivo.contains("|C190|000|1102|18,00|150,00|150,00|27,00|0|0|0|0||\n"), arquivo);
        // C990 counts 6 lines: C001, C100, two C170, C190 and C990 itself.
        assertTrue(arquivo.endsWith("|C990|6|\n"), arquivo);
        assertEquals(new BigDecimal("27.00"), BlocoC170a197.listC190.get(0).getVlIcms());
    }

    @Test
    void blocoEComSaidaComStDeclaraDadosEMovimentoSt() {
        Produto prod = item("1", "100.00", "0.00");
        prod.setCfop("5405");
        prod.setIndEmit(0);
        prod.setCodSit("00");
        prod.setUf("SP");
        prod.setVlIcmsSt(new BigDecimal("10.00"));
        // Put straight into listC190, which block E reads, with SP registered as a state to
        // declare.
        BlocoC170a197.listC190.add(prod);
        BlocoE.addListUF("SP");

        String arquivo = new BlocoE().getInfSalvas();

        assertTrue(arquivo.startsWith("|E001|0|\n"), arquivo);
        assertTrue(arquivo.contains("|E210|1|"), arquivo);
    }

    @Test
    void bloco9ContaCadaRegistroEOTotalDeLinhas() {
        // Block 9 counts the registers in the text it receives.
        String arquivo = new Bloco9().getInfSalvas("|C001|1|\n|C990|2|\n");

        // 9900 counts 6 lines: for C001, C990, 9001, 9900, 9990 and 9999.
        assertTrue(arquivo.contains("|9900|C001|1|\n|9900|C990|1|\n|9900|9001|1|\n|9900|9900|6|\n"), arquivo);
        // Block 9 has 9 lines (9001, six 9900, 9990, 9999), and the whole file has 11, adding the
        // 2 input lines.
        assertTrue(arquivo.endsWith("|9990|9|\n|9999|11|\n"), arquivo);
    }
}
