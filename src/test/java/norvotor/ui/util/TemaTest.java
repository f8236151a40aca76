/*
 * Checks that the default theme stylesheet, Tema.ESTILO_PADRAO read as a file URI, resolves to the
 * same absolute file that the layout and colour editors write.
 */
package norvotor.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;

import org.junit.jupiter.api.Test;

class TemaTest {

    @Test
    void folhaDoTemaEOArquivoQueOLayoutDoSistemaGrava() {
        // EditarLayoutController e EditarCorController gravam em "C:/ElvaVel/estilo.css".
        assertEquals(new File("C:/ElvaVel/estilo.css").getAbsoluteFile(), new File(URI.create(Tema.ESTILO_PADRAO)));
    }
}
