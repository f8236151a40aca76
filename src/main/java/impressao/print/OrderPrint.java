/*
 * Fills the PedidoIfood71 Jasper template from the order XML and sends the filled report to the
 * JavaFX print dialog as soon as an instance is built.
 */
package impressao.print;

import core.impressao.PreparacaoJasper;

import impressao.service.DialogoImpressaoJavaFx;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

/**
 * Imprime o pedido
 */
public class OrderPrint {
    
    private String xml;
    private Component component;
    
    private JasperPrint jasper = new JasperPrint();
    
    public OrderPrint(Component component, String xml) {
        this.xml = xml;
        this.component = component;
        // Printing starts inside the constructor, so building the object is what prints; component
        // is assigned first because the error dialog in print uses it.
        print(xml);
    }

    
    private void print(String xml) {
        
        try {
        	// The XML is encoded as UTF-8 bytes so that JRXmlDataSource can read the report rows
        	// from a stream.
        	InputStream inputStream = new ByteArrayInputStream(xml.getBytes("utf-8"));
            Map m = new HashMap<>();
                JRXmlDataSource dataSource = new JRXmlDataSource(inputStream);
                jasper = JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(getClass()
                    	.getResourceAsStream("/ireport/PedidoIfood71.jasper")),
                    m,
                    dataSource);
            DialogoImpressaoJavaFx.imprimir(jasper);
        } catch (Exception ex) {
            // Any failure while reading, filling or printing ends here as a message dialog on
            // component, and nothing is thrown to the caller.
            JOptionPane.showMessageDialog(component, "Erro ao imprimir o pedido: " + ex.getMessage());
        }
    }
}
