/*
 * Checks that XMLDuplicatas.gerarXML carries each Dup of a Comprovante into its output.
 */
package impressao.pdv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XMLDuplicatasTest {

    @Test
    void cadaDuplicataDoComprovanteViraUmaDup() {
        // The input has two instalments of 50.00, numbered 10 and 11 and marked 1/2 and 2/2, with
        // a total of 100.00.
        String xml = new XMLDuplicatas("<impressao.compxml.Comprovante>"
                + "<dup><impressao.compxml.Dup><NDuplicata>10</NDuplicata><valor>50.00</valor><parcela>1/2</parcela></impressao.compxml.Dup>"
                + "<impressao.compxml.Dup><NDuplicata>11</NDuplicata><valor>50.00</valor><parcela>2/2</parcela></impressao.compxml.Dup></dup>"
                + "<valorTotal>100.00</valorTotal></impressao.compxml.Comprovante>").gerarXML();

        // The exact substring requires both Dup entries in their input order, inside a single dup
        // element, with fields in the order NDuplicata, valor, parcela. The xml argument prints
        // the full output if the check fails.
        assertTrue(xml.contains("<dup><impressao.compxml.Dup><NDuplicata>10</NDuplicata><valor>50.00</valor><parcela>1/2</parcela>"
                + "</impressao.compxml.Dup><impressao.compxml.Dup><NDuplicata>11</NDuplicata><valor>50.00</valor><parcela>2/2</parcela>"
                + "</impressao.compxml.Dup></dup>"), xml);
    }
}
