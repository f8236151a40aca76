/*
 * Calls the private carregandoDados method of ElvaVel through reflection, using a fresh ConexaoBD
 * each time, after changing tbl_dadosdaempresa in a throwaway database. The method changes
 * JVM-wide state: the default TimeZone and the printer logo in ParametrosImpressora. Each test
 * saves that state first and restores it in finally.
 */
package br.com.elvavel.elvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import conexao.ConexaoBD;
import core.permissao.ParametrosImpressora;

import financeiro.BancoDeTeste;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.HexFormat;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** A partida lê os dados da empresa: fuso pela UF (MT em UTC-4, as outras em UTC-3) e a logo. */
class ElvaVelDadosEmpresaTest {

    @Test
    void ufDaEmpresaNulaVaziaOuMtDefineOFuso() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("fuso_partida");
        // carregandoDados replaces the JVM default time zone, so the previous one is kept and
        // restored for other tests.
        TimeZone fuso = TimeZone.getDefault();
        try {
            banco.usarNoPrograma();
            banco.executar("update tbl_dadosdaempresa set uf = null");
            carregarDados();
            // getRawOffset is in milliseconds; dividing by 3_600_000 gives whole hours. For
            // example, -10_800_000 / 3_600_000 = -3.
            assertEquals(-3, TimeZone.getDefault().getRawOffset() / 3_600_000);
            banco.executar("update tbl_dadosdaempresa set uf = ''");
            carregarDados();
            assertEquals(-3, TimeZone.getDefault().getRawOffset() / 3_600_000);
            banco.executar("update tbl_dadosdaempresa set uf = 'MT'");
            carregarDados();
            assertEquals(-4, TimeZone.getDefault().getRawOffset() / 3_600_000);
        } finally {
            TimeZone.setDefault(fuso);
            banco.apagar();
        }
    }

    @Test
    void logoDaEmpresaCarregaSemJurosEMultaDeBoleto() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("logo_partida");
        // The logo is static, so the previous image is kept and restored in finally.
        BufferedImage anterior = ParametrosImpressora.getImagemlogo();
        try {
            banco.usarNoPrograma();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 4x4 RGB image encoded as PNG, the smallest valid input that makes a non-null logo.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            // The PNG bytes are turned into hex text, and PostgreSQL's decode(..., 'hex') turns
            // them back into bytes in imagembyte.
            banco.executar("update tbl_dadosdaempresa set imagembyte = decode('"
                    + HexFormat.of().formatHex(png.toByteArray()) + "', 'hex')");
            // Cleared first, so the assertNotNull below proves the image came from this load.
            ParametrosImpressora.setImagemlogo(null);
            carregarDados();
            assertNotNull(ParametrosImpressora.getImagemlogo());
        } finally {
            ParametrosImpressora.setImagemlogo(anterior);
            banco.apagar();
        }
    }

    /**
     * getDeclaredMethod reaches the private method, and setAccessible allows the call. Exceptions
     * thrown inside it arrive wrapped in InvocationTargetException. try-with-resources closes the
     * connection after the call.
     */
    private void carregarDados() throws Exception {
        Method dados = ElvaVel.class.getDeclaredMethod("carregandoDados", ConexaoBD.class);
        dados.setAccessible(true);
        try (ConexaoBD cx = new ConexaoBD()) {
            dados.invoke(new ElvaVel(), cx);
        }
    }
}
