/*
 * Feeds an order-of-service XML to ExibirOS through an anonymous subclass whose execultar captures
 * what was put into the list model. Top-level fields come first as "name: value"; each nested
 * group then adds a blank line and its name in upper case, followed by its fields, and repeated
 * service entries follow one another with no separator. Empty fields such as datSai are left out.
 * Malformed XML must fail during construction, before execultar is reached.
 */
package cadastro.equipamento_veiculo.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.Test;

class ExibirOSTest {

    private static final String XML = """
            <OSXml.OS><numero>42</numero><dataEnt>01/02/2025</dataEnt><datSai></datSai>
            <dest><nome>MARIA</nome></dest>
            <servicos><OSXml.Servicos><quantidade>1</quantidade><servico>TROCA DE TELA</servico><valor>150.00</valor></OSXml.Servicos>
            <OSXml.Servicos><quantidade>2</quantidade><servico>PELICULA</servico></OSXml.Servicos></servicos>
            </OSXml.OS>""";

    @Test
    void listaCamposPreenchidosPorGrupoEDepoisExibe() throws Exception {
        DefaultListModel<String> model = new DefaultListModel<>();
        List<String> exibidas = new ArrayList<>();
        // Construction alone fills the model and calls execultar, so the list is complete as soon
        // as this expression ends.
        new ExibirOS(model, XML) {
            @Override
            public void execultar() {
                exibidas.addAll(Collections.list(model.elements()));
            }
        };

        assertEquals(List.of("numero: 42", "dataEnt: 01/02/2025",
                "", "DEST", "nome: MARIA",
                "", "SERVICOS", "quantidade: 1", "servico: TROCA DE TELA", "valor: 150.00",
                "quantidade: 2", "servico: PELICULA"), exibidas);
    }

    @Test
    void xmlInvalidoFalhaSemExibir() {
        DefaultListModel<String> model = new DefaultListModel<>();
        // An unclosed root element makes construction throw; the AssertionError would show if
        // execultar ran anyway.
        assertThrows(Exception.class, () -> new ExibirOS(model, "<OS>") {
            @Override
            public void execultar() {
                throw new AssertionError("não deveria exibir");
            }
        });
    }
}
