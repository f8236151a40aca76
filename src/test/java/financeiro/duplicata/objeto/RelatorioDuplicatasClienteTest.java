/*
 * Builds a customer with two duplicates and a total, serializes it with XStream and fills the
 * compiled RelatDuplicata report from that XML. It then collects every printed text on the first
 * page to check that both duplicates, the customer name and the total appear.
 */
package financeiro.duplicata.objeto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import impressao.compxml.Emit;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.junit.jupiter.api.Test;

/** O relatorio de duplicatas do cliente le o XML que a tela de duplicatas monta com o XStream. */
class RelatorioDuplicatasClienteTest {

    @Test
    void imprimeCadaDuplicataEOsTotais() throws Exception {
        RelatDuplicatasPorCLienteObjeto relatorio = new RelatDuplicatasPorCLienteObjeto();
        ClienteObjeto cliente = new ClienteObjeto();
        relatorio.addCliente(cliente);
        cliente.setNome("MARIA DA SILVA");
        for (String numero : new String[]{"41", "42"}) {
            DuplicataObjeto duplicata = new DuplicataObjeto();
            cliente.addDuplicata(duplicata);
            duplicata.setnDuplicata(numero);
            // Values become 41.50 and 42.50, so each duplicate number also shows up inside its own
            // amount.
            duplicata.setValor(new BigDecimal(numero + ".50"));
            duplicata.setStatus("EM ABERTO");
        }
        // The total is set directly rather than summed; 84.00 is 41.50 + 42.50.
        relatorio.setTotal(new BigDecimal("84.00"));
        XStream xStream = new XStream(new StaxDriver());
        // The aliases fix the XML element names the report reads; without them XStream would write
        // full class names.
        xStream.alias("duplicata", DuplicataObjeto.class);
        xStream.alias("relatorio", RelatDuplicatasPorCLienteObjeto.class);
        xStream.alias("cliente", ClienteObjeto.class);
        xStream.alias("emit", Emit.class);
        byte[] xml = xStream.toXML(relatorio).getBytes(StandardCharsets.UTF_8);

        // No parameters are passed; all data comes from the XML data source.
        JasperPrint impresso = JasperFillManager.fillReport(getClass().getResourceAsStream("/ireport/RelatDuplicata.jasper"),
                new HashMap<>(), new JRXmlDataSource(new ByteArrayInputStream(xml)));

        // Texts are joined with "|", so "|41|" only matches a field whose whole text is 41, not
        // one that merely contains it, such as 41.50.
        String texto = textos(impresso.getPages().get(0).getElements().stream()).collect(Collectors.joining("|"));
        assertTrue(texto.contains("|41|") && texto.contains("|42.50|") && texto.contains("MARIA DA SILVA")
                && texto.contains("84.00"), texto);
    }

    /** As linhas da lista ficam dentro de quadros (JRPrintFrame) da pagina. */
    private static Stream<String> textos(Stream<JRPrintElement> elementos) {
        // Frames are walked recursively because list rows sit inside them; elements that are
        // neither frames nor text are dropped.
        return elementos.flatMap(e -> e instanceof JRPrintFrame quadro ? textos(quadro.getElements().stream())
                : e instanceof JRPrintText texto ? Stream.of(texto.getFullText()) : Stream.empty());
    }
}
