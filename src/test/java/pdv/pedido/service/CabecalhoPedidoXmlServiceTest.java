/*
 * Checks that CabecalhoPedidoXmlService.completar replaces the titulo inside the stored emit block
 * with the title it is given and leaves the other emitter fields as they were.
 */
package pdv.pedido.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CabecalhoPedidoXmlServiceTest {

    @Test
    void tituloDoDocumentoSubstituiODoXmlGravado() {
        String emit = "<emit><titulo>PEDIDO</titulo><xNome>Loja</xNome><xFat>Loja</xFat><CNPJ>1</CNPJ><IE>2</IE>"
                + "<xLgr>Rua</xLgr><nro>3</nro><xBairro>B</xBairro><xMun>C</xMun><fone>4</fone><fone2>5</fone2></emit>";
        String xml = CabecalhoPedidoXmlService.completar("<CFe><infCFe>" + emit + "</infCFe></CFe>", "ORCAMENTO");
        assertTrue(xml.contains("<titulo>ORCAMENTO</titulo>"));
        assertTrue(xml.contains("<xNome>Loja</xNome>"));
        // An unparseable fragment such as "<x" must come back unchanged instead of throwing.
        assertEquals("<x", CabecalhoPedidoXmlService.completar("<x", "PEDIDO"));
    }
}
