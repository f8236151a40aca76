/*
 * Covers custom label layouts. The first test saves a layout to a numbered slot and reloads it.
 * The second checks that logo files with the same name in two slots stay distinct. The third
 * compiles a generated layout with Jasper and fills it from item XML, checking that each unit of
 * quantity becomes one printed label.
 */
package operacional.etiqueta.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import operacional.etiqueta.model.EtiquetaItem;
import operacional.etiqueta.model.EtiquetaLayout;
import operacional.etiqueta.model.EtiquetaLayoutCampo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EtiquetaLayoutServiceTest {

    /**
     * JUnit supplies a new temporary directory for each test.
     */
    @TempDir
    Path pasta;

    /**
     * The field at index 0 has width 200 and font 14, which the round-trip test reads back. So in
     * EtiquetaLayoutCampo's constructor the third number is the width and the last is the font.
     * Text wrapping is on and bold is off, so both flags are checked against non-default-looking
     * values.
     */
    private static EtiquetaLayout layout() {
        EtiquetaLayout layout = new EtiquetaLayout();
        layout.setLarguraMm(60);
        layout.setAlturaMm(30);
        layout.setColunas(2);
        EtiquetaLayoutCampo produto = new EtiquetaLayoutCampo("produto", 8, 4, 200, 28, 14);
        produto.setQuebrarLinha(true);
        produto.setNegrito(false);
        layout.addCampo(produto);
        layout.addCampo(new EtiquetaLayoutCampo("codProduto", 8, 40, 120, 20, 10));
        return layout;
    }

    @Test
    void layoutSalvoNoSlotEhCarregadoDeVoltaComJasperCompilado() throws Exception {
        EtiquetaLayoutService service = new EtiquetaLayoutService(pasta);
        service.salvar(layout(), 2);

        // Saving to slot 2 must produce a non-empty compiled custom file and a compatibility file,
        // both addressed by slot number.
        assertTrue(Files.size(service.arquivoJasperPersonalizado(2)) > 0);
        assertTrue(Files.exists(service.arquivoJasperCompatibilidade(2)));
        // Width, column count, field count and per-field flags must all survive the save and
        // reload.
        EtiquetaLayout lido = service.carregar(2);
        assertEquals(60, lido.getLarguraMm());
        assertEquals(2, lido.getColunas());
        assertEquals(2, lido.getCampos().size());
        EtiquetaLayoutCampo produto = lido.getCampos().get(0);
        assertEquals("produto", produto.getTipo());
        assertEquals(200, produto.getLargura());
        assertEquals(14, produto.getFonte());
        assertTrue(produto.isQuebrarLinha());
        assertFalse(produto.isNegrito());
    }

    @Test
    void logosDeMesmoNomeEmSlotsDiferentesNaoSeSobrescrevem() throws Exception {
        // Both logos are named logo.png and differ only in their directory and content.
        Path logoA = Files.createDirectories(pasta.resolve("a")).resolve("logo.png");
        Path logoB = Files.createDirectories(pasta.resolve("b")).resolve("logo.png");
        Files.writeString(logoA, "LOGO A");
        Files.writeString(logoB, "LOGO B");
        EtiquetaLayoutService service = new EtiquetaLayoutService(pasta.resolve("layouts"));
        for (int slot = 1; slot <= 2; slot++) {
            EtiquetaLayout layout = layout();
            // The logo is added after produto and codProduto, so it is at index 2 when the layout
            // is reloaded.
            EtiquetaLayoutCampo logo = new EtiquetaLayoutCampo("logo", 8, 60, 80, 40, 12);
            logo.setArquivoLogo((slot == 1 ? logoA : logoB).toString());
            layout.addCampo(logo);
            service.salvar(layout, slot);
        }

        // Each slot's reloaded logo path must lead to that slot's own content, so saving slot 2
        // must not overwrite slot 1's file.
        assertEquals("LOGO A", Files.readString(Path.of(service.carregar(1).getCampos().get(2).getArquivoLogo())));
        assertEquals("LOGO B", Files.readString(Path.of(service.carregar(2).getCampos().get(2).getArquivoLogo())));
    }

    @Test
    void cadaUnidadeDaQuantidadeViraUmaEtiquetaPreenchidaNoLayout() throws Exception {
        EtiquetaJasperLayoutGenerator gerador = new EtiquetaJasperLayoutGenerator();
        // The layout goes to JRXML and then to compiled bytes in memory, without using
        // EtiquetaLayoutService.
        byte[] jasper = gerador.compilarJasper(gerador.gerarJrxml(layout()));

        EtiquetaItem item = new EtiquetaItem();
        item.setProduto("ARROZ TIPO 1");
        item.setCodProduto("789");
        item.setPreco(new BigDecimal("21.90"));
        // A quantity of 2 must produce two labels from the single item.
        item.setQuantidade(2);
        EtiquetaService service = new EtiquetaService(null);
        String xml = service.criaXML(FXCollections.observableArrayList(item), true, false);
        // "/etiqueta/item" selects the record nodes of the generated XML for the report.
        JasperPrint print = service.gerarRelatorioXml(xml, new ByteArrayInputStream(jasper), new HashMap<>(),
                "/etiqueta/item");

        List<String> textos = new ArrayList<>();
        // Collects the text of every text element on every page, in page and element order.
        print.getPages().forEach(p -> {
            for (JRPrintElement e : p.getElements()) {
                if (e instanceof JRPrintText t) {
                    textos.add(t.getFullText());
                }
            }
        });
        // Each label prints only the layout's two fields, produto then codProduto, so the price
        // 21.90 produces no text. Two units give the pair twice.
        assertEquals(List.of("ARROZ TIPO 1", "789", "ARROZ TIPO 1", "789"), textos);
    }
}
